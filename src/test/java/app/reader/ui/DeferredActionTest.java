/*
 * Drives `DeferredAction` codes and the UI helpers they hand work to, on a Robolectric reader
 * screen and main looper. Each test builds a view or drawable, runs an action or posts work, then
 * idles the looper to show what happens before and after the next frame. Codes 3 and 4 cover
 * dialog dismissal, code 5 re-enables progress drawing and code 7 opens the toolbar overflow. The
 * remaining tests cover auto-scrolling while touched and the `ReaderUtils` pass-throughs to file
 * descriptors, animator updates, `WebView` scripts and GCM associated data.
 */
package app.reader.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.*;
import android.graphics.drawable.*;
import android.net.Uri;
import android.os.Looper;
import android.util.StateSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import compat.AnimationUpdateHandler;
import graphics.ProgressDrawable;
import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import javax.crypto.Cipher;
import javax.crypto.spec.*;
import jp.co.osstech.jeidreader.INReaderActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import scroll.AutoScroller;
import widget.StatefulView;

@RunWith(RobolectricTestRunner.class)
public class DeferredActionTest {
    private static final int[] ENABLED = {android.R.attr.state_enabled};
    /**
     * JUnit creates a fresh instance for every test, so each test gets a newly set-up activity.
     */
    private final INReaderActivity activity = Robolectric.buildActivity(INReaderActivity.class).setup().get();
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());

    @Test
    public void dialogDismissalWaitsForPendingTransactions() {
        InfoDialogFragment dialog = new InfoDialogFragment(0);
        dialog.show(activity.getFragmentManager(), "info");
        activity.getFragmentManager().executePendingTransactions();
        // Code 3 applied to the dialog itself leaves it attached.
        new DeferredAction(3, dialog).run();
        assertSame(dialog, activity.getFragmentManager().findFragmentByTag("info"));
        // Code 4 applied to the manager wrapper removes the dialog, because the wrapper executes
        // the pending transactions first.
        new DeferredAction(4, new FragmentManager(activity.getFragmentManager())).run();
        assertNull(activity.getFragmentManager().findFragmentByTag("info"));
    }

    @Test
    public void progressDrawsOnceEnabledAgain() {
        ProgressDrawable progress = new ProgressDrawable(0xFFFF0000);
        progress.setBounds(0, 0, 10, 2);
        progress.setLevel(5000);
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888));
        progress.draw(canvas);
        // Until code 5 runs, `draw` paints nothing.
        assertEquals(0, shadowOf(canvas).getRectPaintHistoryCount());
        new DeferredAction(5, progress).run();
        progress.draw(canvas);
        // The level 5000 out of 10000, over a width of 10, gives a filled rectangle ending at x =
        // 5.
        assertEquals(5f, shadowOf(canvas).getLastDrawnRect().right, 0f);
    }

    @Test
    public void hoverExitHoldsStateUntilTheNextFrame() {
        StatefulView list = new StatefulView(activity, null);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[0], new ColorDrawable());
        list.setBackground(background);
        activity.setContentView(list);
        main.idle();
        list.onHoverEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_EXIT, 0, 0, 0));
        list.setEnabled(false);
        // Straight after the hover exit and disable, the background still reports the enabled
        // state. The state refresh is deferred to the next frame.
        assertTrue(StateSet.stateSetMatches(ENABLED, background.getState()));
        main.idle();
        assertFalse(StateSet.stateSetMatches(ENABLED, background.getState()));
    }

    @Test
    public void toolbarShowsItsOverflow() {
        Toolbar toolbar = new Toolbar(activity);
        activity.setContentView(toolbar);
        toolbar.menuView.presenter.menu.add("一");
        // The overflow button exists only once the presenter rebuilds the menu view and the looper
        // lays it out.
        toolbar.menuView.presenter.updateMenuView();
        main.idle();
        new DeferredAction(7, toolbar).run();
        assertNotNull(toolbar.menuView.presenter.overflowPopup);
    }

    @Test
    public void autoScrollRunsWhileHeldAndStopsAtTheEnd() {
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Collections.nCopies(40, "行")));
        activity.setContentView(list);
        main.idle();
        AutoScroller scroller = new AutoScroller(list);
        list.setOnTouchListener(scroller);
        // The touch goes 2 pixels above the bottom edge, inside the edge zone that starts downward
        // scrolling.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, list.getHeight() - 2, 0));
        assertTrue(scroller.animating);
        main.idleFor(Duration.ofSeconds(1));
        // the reposted frames scroll to the end and stop there
        assertFalse(list.canScrollList(1));
        assertFalse(scroller.animating);
        // An idle looper shows that the scroller stopped reposting frames once it reached the end.
        assertTrue(main.isIdle());
    }

    @Test
    public void readerUtilsHandTheirWorkToTheFramework() throws Exception {
        File file = File.createTempFile("card", ".bin");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        Uri uri = Uri.fromFile(file);
        assertEquals(3, new FileInputStream(ReaderUtils.openReadDescriptor(activity.getContentResolver(), uri).getFileDescriptor()).readAllBytes().length);
        file.delete();
        // Once the file is deleted, opening it again throws rather than returning a null
        // descriptor.
        assertThrows(FileNotFoundException.class, () -> ReaderUtils.openReadDescriptor(activity.getContentResolver(), uri));

        FrameLayout parent = new FrameLayout(activity);
        View child = new View(activity);
        parent.addView(child);
        activity.setContentView(parent);
        main.idle();
        // Clearing the invalidated flag first means the later check can only pass if the update
        // listener invalidated the parent during the 50 ms animation.
        shadowOf(parent).clearWasInvalidated();
        ReaderUtils.setAnimatorUpdateListener(child.animate().translationX(5).setDuration(50), new AnimationUpdateHandler(child));
        main.idleFor(Duration.ofMillis(100));
        assertTrue(shadowOf(parent).wasInvalidated());

        WebView web = new WebView(activity);
        ReaderUtils.evaluateScript(web, "render({})");
        assertEquals("render({})", shadowOf(web).getLastEvaluatedJavascript());

        // only the first byte goes in as associated data
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"), new GCMParameterSpec(128, new byte[12]));
        ReaderUtils.addAuthData(gcm, new byte[] {7, 8, 9});
        byte[] sealed = gcm.doFinal(new byte[] {42});
        gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(new byte[16], "AES"), new GCMParameterSpec(128, new byte[12]));
        gcm.updateAAD(new byte[] {7});
        // The decrypting side passes only byte 7 as associated data, so the tag verifies only if
        // `addAuthData` passed nothing beyond the first byte.
        assertArrayEquals(new byte[] {42}, gcm.doFinal(sealed));
    }
}
