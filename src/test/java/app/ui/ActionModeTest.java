/*
 * Runs action modes through the app's action-bar code and checks their callbacks, views and
 * animations. `Recorder` counts prepare and destroy calls and records the clicked item, so each
 * test can check how many times the framework reached it. `passportScreen` opens the passport
 * screen the way a user would, by clicking the main screen's button. `idle` lets fades and other
 * posted frames finish. The tests cover a mode shown in the screen's context view, one mode
 * replacing another, and a mode on the decor action bar whose destruction waits for the hide
 * animation, where a finish from a stale mode must change nothing.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.ActionBarContextView;

import app.menu.wrapper.MenuItemWrapper;
import app.menu.wrapper.MenuWrapper;

import g.ActionBarMode;
import g.ActionModeWrapper;

import java.time.Duration;

import jp.co.osstech.jeidreader.EPReaderActivity;
import jp.co.osstech.jeidreader.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class ActionModeTest {
    /**
     * It adds three items on creation so that the third one overflows in the context bar.
     */
    static class Recorder implements ActionMode.Callback {
        Menu menu;
        MenuItem clicked;
        int prepared;
        int destroyed;

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            this.menu = menu;
            menu.add(0, 1, 0, "a");
            menu.add(0, 2, 0, "b");
            menu.add(0, 3, 0, "c");
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            prepared++;
            // Returning false reports that the menu did not change, and the tests only count the
            // calls.
            return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            clicked = item;
            return true;
        }

        public void onDestroyActionMode(ActionMode mode) {
            destroyed++;
        }
    }

    private static void idle() {
        // Two seconds covers the show and hide animations, so visibility and alpha checks see
        // their final values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The passport screen, opened from the main screen's button. */
    private static EPReaderActivity passportScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < form.getChildCount(); i++) {
            View child = form.getChildAt(i);
            // The button is found by its label among the form's direct children, and clicking it
            // queues the intent that is replayed below.
            if (child instanceof Button && "パスポート".contentEquals(((Button) child).getText())) {
                child.performClick();
            }
        }
        return Robolectric.buildActivity(EPReaderActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static ActionBarContextView contextView(Activity screen) {
        // The context view is the second child of the content frame, after the form.
        return (ActionBarContextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(1);
    }

    @Test
    public void fieldModeRunsInContextViewAndEndsOnce() {
        EPReaderActivity screen = passportScreen();
        Recorder callback = new Recorder();
        ActionMode mode = screen.primaryField.startActionMode(callback);
        ActionBarContextView bar = contextView(screen);
        // The mode handed back wraps an `ActionBarMode`, and the callback's menu is wrapped too,
        // so clicks arrive as `MenuItemWrapper`.
        assertTrue(((ActionModeWrapper) mode).actionMode instanceof ActionBarMode);
        assertTrue(callback.menu instanceof MenuWrapper);
        idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        mode.setTitle("t");
        mode.setSubtitle("s");
        View custom = new View(screen);
        mode.setCustomView(custom);
        assertEquals("t", bar.getTitle());
        assertEquals("s", bar.getSubtitle());
        assertSame(custom, bar.customView);
        mode.invalidate();
        // One prepare comes from starting the mode and one from `invalidate`.
        assertEquals(2, callback.prepared);

        bar.menuView.getChildAt(0).performClick();
        assertTrue(callback.clicked instanceof MenuItemWrapper);
        assertEquals(1, callback.clicked.getItemId());
        // The third item waits in the overflow: the menu-mode change prepares again and shows it.
        bar.menuView.getChildAt(2).performClick();
        assertEquals(3, callback.prepared);
        assertEquals("c", ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getTitle().toString());

        bar.close.performClick();
        // Closing through the bar and then calling `finish` must destroy the mode only once.
        mode.finish();
        assertEquals(1, callback.destroyed);
        idle();
        assertEquals(View.GONE, bar.getVisibility());
        // After the hide finishes, the bar is gone and all its views are removed.
        assertEquals(0, bar.getChildCount());
    }

    @Test
    public void newModeEndsOldOnceAndStaleFinishDoesNothing() {
        EPReaderActivity screen = passportScreen();
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        ActionMode old = screen.primaryField.startActionMode(first);
        idle();
        screen.secondaryField.startActionMode(second);
        // The first mode was already ended when the second one started, so its `finish` here must
        // not touch the second mode or the bar.
        old.finish();
        idle();
        assertEquals(1, first.destroyed);
        assertEquals(0, second.destroyed);
        assertEquals(View.VISIBLE, contextView(screen).getVisibility());
        // Full alpha shows that the stale finish started no fade-out.
        assertEquals(1.0f, contextView(screen).getAlpha(), 0.0f);
    }

    @Test
    public void decorModeDestroysAtHideEndOnceAndStaleFinishDoesNothing() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        ActionBarDelegate delegate = new ActionBarDelegate(controller.get());
        delegate.setContentView(new TextView(controller.get()));
        controller.start().resume().visible();
        idle();
        DecorActionBar bar = delegate.decorActionBar;
        bar.hide();
        idle();
        Recorder first = new Recorder();
        ActionMode mode = delegate.onWindowStartingActionMode(first);
        assertTrue(((ActionModeWrapper) mode).actionMode instanceof ActionModeImpl);
        assertEquals(View.VISIBLE, bar.containerView.getVisibility());
        idle();
        mode.finish();
        mode.finish();
        // Two `finish` calls still destroy nothing until the hide animation runs.
        assertEquals(0, first.destroyed);
        idle();
        // After the looper idles, the mode is destroyed exactly once and the container is gone.
        assertEquals(1, first.destroyed);
        assertEquals(View.GONE, bar.containerView.getVisibility());

        Recorder second = new Recorder();
        ActionMode next = delegate.onWindowStartingActionMode(second);
        mode.finish();
        // A stale `finish` must not clear the bar's current mode, which still belongs to the newer
        // mode.
        assertSame(((ActionModeWrapper) next).actionMode, bar.actionMode);
        assertEquals(0, second.destroyed);

        // A mode finished before its fade-in has run: the latest swap wins.
        bar.show();
        idle();
        next.finish();
        delegate.onWindowStartingActionMode(new Recorder()).finish();
        idle();
        assertEquals(View.VISIBLE, bar.decorToolbar.toolbar.getVisibility());
        assertEquals(1.0f, bar.decorToolbar.toolbar.getAlpha(), 0.0f);
        // Several show and hide requests before the fade-in leave the state of the last one: the
        // toolbar fully shown and the context view gone.
        assertEquals(View.GONE, bar.contextView.getVisibility());
    }
}
