/*
 * Runs under Robolectric and checks the app's shared pieces: starting all launcher screens, the
 * base screen's toolbar and delayed ad load, the parent check, screen ids, the interstitial flow
 * and the timing of its pending action, the audio broadcast receiver, the detaching list and the
 * Glide setup. TimedHelper fixes the interstitial timing and showing for each test. Action records
 * when a closing action runs, compared with ad reloads, by reading AdBannerLoader's static count.
 * The static helper and ChildScreen's parents are shared across tests, so restoreTheAppsHelper
 * resets both after each one.
 */
package us.belberen.angolamaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start, the base activity, the interstitial helper and the widgets. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** A screen whose parent class names a test sets */
    public static class ChildScreen extends Map34630 {
        /**
         * Static so that the screen, which Robolectric builds itself, reads whatever the test set
         * before building it; it is reset after each test.
         */
        static String[] parents = new String[0];

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }
    }

    /** An interstitial network that answers the timing and showing a test gives */
    static class TimedHelper extends InterstitialHelperBase {
        /**
         * The PendingActionTiming value that getState answers.
         */
        final int state;
        /**
         * One flag drives canShowFor, isLoaded, isShowing and onInterstitialReady together, so a
         * case is either showing on every check or on none.
         */
        final boolean showing;

        TimedHelper(int state, boolean showing) {
            this.state = state;
            this.showing = showing;
        }

        @Override protected boolean canShowFor(Activity pActivity) { return showing; }
        @Override protected boolean isLoaded() { return showing; }
        @Override protected void load() {}
        @Override protected boolean isShowing() { return showing; }
        @Override protected boolean onInterstitialReady() { return showing; }
        @Override protected int getState() { return state; }
    }

    /** Counts its runs and the ad reloads before its first run */
    static class Action implements Runnable {
        int runs;
        /**
         * -1 marks an action that never ran, which the case table expects for ON_RESUME.
         */
        int reloadsBefore = -1;

        @Override
        public void run() {
            // Post-increment compares the old count, so only the first run records the reload
            // count; later runs only add to runs.
            if (runs++ == 0) {
                reloadsBefore = AdBannerLoader.reloads;
            }
        }
    }

    @After
    public void restoreTheAppsHelper() {
        // Clearing the static helper makes the next screen's onCreate build a new one, so a
        // TimedHelper set in one test never carries over into another.
        AndromoActivity.interstitialHelper = null;
        ChildScreen.parents = new String[0];
    }

    @Test
    public void launcherStartsTheFourScreens() throws Exception {
        // Launcher order is expected to run from Map34630 to Map34633, the i-th titled Angola Map
        // i+1, each loading its own asset page, with the toolbar shown and the Up flag not set.
        List<Activity> screens = Start.launchAll();
        assertEquals(4, screens.size());
        for (int i = 0; i < 4; i++) {
            Activity screen = screens.get(i);
            assertEquals("Map3463" + i, screen.getClass().getSimpleName());
            assertEquals("Angola Map " + (i + 1), screen.getTitle().toString());
            assertEquals("file:///android_asset/Map3463" + i + "/map.html",
                    shadowOf((WebView) screen.findViewById(R.id.webViewMap)).getLastLoadedUrl());
            ActionBar bar = ((AndromoActivity) screen).getSupportActionBar();
            assertTrue(bar.isShowing());
            assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        }
    }

    @Test
    public void delayedAdLoadRunsOnceTheScreenIsLaidOut() {
        ActivityController<Map34631> controller = Robolectric.buildActivity(Map34631.class).create();
        // Cleared after create, so only the run posted to the decor view, which idle drains below,
        // can set it again.
        AdBannerLoader.bannerLayout = null;
        controller.start().postCreate(null).resume().visible();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(controller.get().findViewById(R.id.contentAdLayout), AdBannerLoader.bannerLayout);
    }

    @Test
    public void parentIsReachableOnlyWhenAnotherDeclaredActivityIsNamed() {
        // Naming another declared screen as the parent turns Up on during onCreate.
        ChildScreen.parents = new String[] {Map34631.class.getName()};
        ChildScreen child = Robolectric.buildActivity(ChildScreen.class).setup().get();
        assertTrue((child.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Registers the child itself as an activity, so its own name would resolve; the checker
        // must skip it by class name. String resolves to no activity, so the first list gives
        // false.
        ActivityInfo self = new ActivityInfo();
        self.packageName = child.getPackageName();
        self.name = ChildScreen.class.getName();
        shadowOf(child.getPackageManager()).addOrUpdateActivity(self);
        AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
        ChildScreen.parents = new String[] {ChildScreen.class.getName(), String.class.getName()};
        assertFalse(checker.isParentReachable(child, "material"));
        // One declared screen after the skipped self name is enough for true.
        ChildScreen.parents = new String[] {ChildScreen.class.getName(), Map34633.class.getName()};
        assertTrue(checker.isParentReachable(child, "material"));
    }

    @Test
    public void activityIdsAreSetAndDistinct() {
        Activity screen = Robolectric.buildActivity(Map34632.class).setup().get();
        int id = ActivityIdProvider.getActivityId(screen);
        // Ids start at 0 and only grow, so -1 never comes back and two calls in a row differ.
        assertTrue(id != -1);
        assertTrue(ActivityIdProvider.getActivityId(screen) != id);
    }

    @Test
    public void backClosesTheScreenThroughTheHelper() {
        ActivityController<Map34633> controller = Robolectric.buildActivity(Map34633.class).setup();
        // With the app's own helper nothing shows, so the close runs at once and the screen
        // finishes.
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());

        // A showing helper whose timing is ON_RESUME holds the close back until the screen resumes
        // again.
        AndromoActivity.interstitialHelper = new TimedHelper(PendingActionTiming.ON_RESUME, true);
        controller = Robolectric.buildActivity(Map34633.class).setup();
        controller.get().onBackPressed();
        assertFalse(controller.get().isFinishing());
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void showInterstitialRunsTheActionOnceAtItsTimingAndThenReloads() {
        // timing, showing, whether it runs now, reloads before it runs, reloads after the call
        int[][] cases = {
            {PendingActionTiming.BEFORE_SHOW, 1, 1, 0, 1},
            {PendingActionTiming.BEFORE_SHOW, 0, 1, 0, 2},
            {PendingActionTiming.AFTER_SHOW, 1, 1, 0, 1},
            {PendingActionTiming.ON_RESUME, 1, 0, -1, 0},
            {PendingActionTiming.ON_RESUME_OR_CLOSE, 0, 1, 0, 1},
        };
        // Traced through the table: BEFORE_SHOW while showing runs the action before any reload,
        // then reloads once. When not showing it reloads twice. ON_RESUME while showing holds the
        // action, so it does not run and nothing reloads. ON_RESUME_OR_CLOSE when not showing runs
        // it at once and reloads once.
        for (int[] c : cases) {
            // Reset for each case, since the count is static and Action reads it too.
            AdBannerLoader.reloads = 0;
            Action action = new Action();
            boolean showing = new TimedHelper(c[0], c[1] == 1).showInterstitial(action);
            assertEquals(c[1] == 1, showing);
            assertEquals(c[2], action.runs);
            assertEquals(c[3], action.reloadsBefore);
            assertEquals(c[4], AdBannerLoader.reloads);
        }
    }

    @Test
    public void pendingActionRunsOnResumeOrCloseAsItsTimingSays() {
        // A showing helper queues the action, then reloads are counted from zero.
        for (int timing : new int[] {PendingActionTiming.ON_RESUME, PendingActionTiming.ON_RESUME_OR_CLOSE}) {
            TimedHelper helper = new TimedHelper(timing, true);
            Action action = new Action();
            helper.showInterstitial(action);
            AdBannerLoader.reloads = 0;
            // Closing runs the held action only for ON_RESUME_OR_CLOSE. For ON_RESUME the first
            // resume runs it, and the second resume never runs it again. Across the close and both
            // resumes, three reloads are counted for either timing.
            helper.onActivityClosed();
            assertEquals(timing == PendingActionTiming.ON_RESUME_OR_CLOSE ? 1 : 0, action.runs);
            helper.onActivityResumed();
            helper.onActivityResumed();
            assertEquals(1, action.runs);
            assertEquals(3, AdBannerLoader.reloads);
        }
    }

    @Test
    public void audioReceiverKeepsOnlyAPausedBroadcastWhileAudioIsPending() {
        // A screen is set up first; the broadcasts below then reach audioServiceReceiver.
        Robolectric.buildActivity(Map34630.class).setup();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());

        // While audio is pending, a Playing state, a Paused state under a different action, and a
        // direct call with a null intent all leave the flag set. Only a Paused state sent with the
        // first broadcast's action and extra key clears it.
        InterstitialHelperBase.audioPending = true;
        broadcasts.sendBroadcastSync(new Intent("").putExtra("", AudioService.PlaybackState.Playing.name()));
        broadcasts.sendBroadcastSync(new Intent("another").putExtra("", AudioService.PlaybackState.Paused.name()));
        InterstitialHelperBase.audioServiceReceiver.onReceive(RuntimeEnvironment.getApplication(), null);
        assertTrue(InterstitialHelperBase.audioPending);

        broadcasts.sendBroadcastSync(new Intent("").putExtra("", AudioService.PlaybackState.Paused.name()));
        assertFalse(InterstitialHelperBase.audioPending);
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        // The list needs a live screen, so that adding it to the content view attaches it to a
        // window.
        Activity screen = Robolectric.buildActivity(Map34630.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(screen);
        list.setLayoutManager(new LinearLayoutManager(screen));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}
            @Override public int getItemCount() { return 1; }
        });
        ViewGroup content = screen.findViewById(android.R.id.content);
        content.addView(list);
        assertTrue(list.isAttachedToWindow());
        // Detaching from the window is expected to drop the adapter, so getAdapter returns null.
        content.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideAppliesTheAppsModule() throws Exception {
        // tearDown is private, so reflection is used to reset Glide's singleton. Glide.get then
        // builds it anew and applies the app's module, which the test expects to prefer ARGB_8888
        // decoding.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
