/*
 * Covers font loading through `TaggedHolder` and the background thread used for font work. `load`
 * builds a holder from an attribute set with one `fontFamily` value, loads font index 0 with a
 * callback that sets the test view's typeface, and recycles the holder. Successful loads post the
 * callback to the main looper and are cached, while values that are not fonts return null and may
 * post a failure. The last test runs tasks on a `CertificateBundle` thread with a timeout and
 * checks that the thread quits once it has been idle long enough.
 */
package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Typeface;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.TextView;

import app.async.HandlerCallback;
import app.typeface.TypefaceFactory;
import app.verify.CertificateBundle;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import widget.ExtensionHolder;

@RunWith(RobolectricTestRunner.class)
public class FontTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TextView view = new TextView(context);
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());

    /** android:fontFamily = value through a kind 6 holder; the callback sets view's typeface. */
    private Typeface load(String value) {
        TaggedHolder holder = TaggedHolder.obtain(context, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.fontFamily, value).build(), new int[] {android.R.attr.fontFamily}, 0, 0);
        Typeface typeface = holder.loadFont(0, Typeface.NORMAL, new ExtensionHolder(view, Typeface.NORMAL));
        // The holder is recycled after every load, so repeated loads in one test each get a fresh
        // holder.
        holder.recycle2();
        return typeface;
    }

    @Test
    public void loadFontReadsFilesAndFamiliesAndCachesThem() {
        Typeface file = load("@font/sample_font");
        main.idle();
        assertSame(file, view.getTypeface());
        // A second load of the same resource returns the cached `Typeface` instance.
        assertSame(file, load("@font/sample_font"));
        Typeface family = load("@font/sample_family");
        assertNotNull(family);
        assertSame(family, load("@font/sample_family"));
    }

    @Test
    public void loadFontReportsWhatIsNoFont() {
        Typeface before = view.getTypeface();
        assertNull(load("serif"));
        // A plain family name is not a resource, so nothing is posted. A string resource, in
        // contrast, posts a failure callback that leaves the view's typeface alone.
        assertTrue(main.isIdle());
        assertNull(load("@android:string/ok"));
        assertFalse(main.isIdle());
        main.idle();
        assertSame(before, view.getTypeface());
        // a provider family is fetched on the font thread; no provider answers
        assertNull(load("@font/provider_family"));
        // The provider request starts the shared font thread even though it returns null.
        assertNotNull(TypefaceFactory.fontThread.context);
    }

    @Test
    public void fontThreadRunsTasksAndQuitsWhenIdle() throws Exception {
        CertificateBundle thread = new CertificateBundle();
        assertEquals("done", thread.runWithTimeout(() -> "done", 1000));
        InterruptedException timeout = assertThrows(InterruptedException.class,
                () -> thread.runWithTimeout(() -> { Thread.sleep(300); return 1; }, 20));
        assertEquals("timeout", timeout.getMessage());
        HandlerThread running = (HandlerThread) thread.context;
        // The sleep lets the timed-out task finish first; then moving the clock by the idle limit
        // lets the thread quit and clear `context`.
        Thread.sleep(400);
        ShadowSystemClock.advanceBy(Duration.ofMillis(HandlerCallback.IDLE_MILLIS));
        running.join(2000);
        assertFalse(running.isAlive());
        assertNull(thread.context);
    }
}
