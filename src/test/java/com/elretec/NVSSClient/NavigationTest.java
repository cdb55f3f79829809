/*
 * Robolectric tests that drive the app's screens. They check the side menu on eight top-level
 * screens, that screens reached from those screens build their main views, and how three video
 * screens hide and restore their bars when the orientation changes. Every test begins from
 * TestSupport.newProcess followed by starting LiveStreamActivity, so each one sees the live stream
 * screen already started before it launches others.
 */
package com.elretec.NVSSClient;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * The order must match the rows of the side menu. The test clicks row i expecting to stay on
     * SCREENS[i], and clicks row i + 1 expecting SCREENS[i + 1] to start.
     */
    private static final Class<?>[] SCREENS = {LiveStreamActivity.class, DeviceManagerActivity.class,
            LocalPlaybackActivity.class, RemoteSearchActivity.class, DOControlActivity.class,
            AlarmManagerActivity.class, LogSearchActivity.class, SystemSettingActivity.class};

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.start(LiveStreamActivity.class);
    }

    private static void click(ListView list, int position) {
        // Builds a fresh row view from the adapter instead of using an on-screen child, so the
        // click works even before the list is laid out. The position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void sideMenuOpensEachScreenAndFinishesTheCurrentOne() {
        // Each pass starts the screen at index i, opens its menu, re-selects its own row, then
        // selects the following row.
        for (int i = 0; i < SCREENS.length; i++) {
            Activity activity = TestSupport.start((Class<Activity>) SCREENS[i]);
            ListView menu = (ListView) activity.findViewById(R.id.listViewFunction);
            // A freshly started screen must show its menu closed.
            assertFalse(menu.isShown());

            invokeMenu(activity);
            assertTrue(SCREENS[i].getSimpleName(), menu.isShown());
            // Clicking the current screen's own row only closes the menu and must not finish the
            // activity.
            click(menu, i);
            assertFalse(menu.isShown());
            assertFalse(activity.isFinishing());

            // Wraps around, so for i = 7 (SystemSettingActivity) next is (7 + 1) % 8 = 0 and row 0
            // must start LiveStreamActivity.
            int next = (i + 1) % SCREENS.length;
            click(menu, next);
            // getNextStartedActivity removes the intent it returns, so the next pass does not see
            // this one.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(SCREENS[next].getName(), started.getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }

    private static void invokeMenu(Activity activity) {
        try {
            // The handler is found by reflection so that one helper works for all eight screen
            // classes. The handler is passed a null View, so it must not rely on its argument.
            activity.getClass().getMethod("onClickMenu", View.class).invoke(activity, (View) null);
        } catch (ReflectiveOperationException e) {
            // A missing method or an exception thrown inside it fails the test instead of being
            // swallowed.
            throw new AssertionError(e);
        }
    }

    @Test
    public void screensOpenedFromTheMenuScreensShowTheirViews() {
        // The sample device is added before the screens that receive deviceIndex 0 are started.
        TestSupport.addSampleDevice();
        Intent intent = new Intent(TestSupport.context(), AddP2PDeviceActivity.class).putExtra("deviceIndex", 0);
        assertNotNull(TestSupport.start(AddP2PDeviceActivity.class, intent).findViewById(R.id.listView));
        assertNotNull(TestSupport.start(AddDeviceActivity.class).findViewById(R.id.listView));
        intent = new Intent(TestSupport.context(), PlayListActivity.class).putExtra("playType", 0);
        assertNotNull(TestSupport.start(PlayListActivity.class, intent).findViewById(R.id.expandableListView));
        assertNotNull(TestSupport.start(RecordFilesActivity.class).findViewById(R.id.listView));
        assertNotNull(TestSupport.start(PushConfigActivity.class).findViewById(R.id.switchSelectDevice));
        intent = new Intent(TestSupport.context(), PushDetailActivity.class).putExtra("name", "NVR")
                .putExtra("title", "Motion").putExtra("type", 1).putExtra("channelsEnable", new boolean[256]);
        // The title extra must reach the title view unchanged.
        assertEquals("Motion", ((android.widget.TextView) TestSupport.start(PushDetailActivity.class, intent)
                .findViewById(R.id.textViewTitle)).getText().toString());
        assertNotNull(TestSupport.start(SelectLanguageActivity.class).findViewById(R.id.listView));
    }

    private static void rotate(Activity activity, int orientation) {
        // Copies the current configuration so that only the orientation differs. Calling
        // onConfigurationChanged directly tests the activity's own handling without recreating it.
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        configuration.orientation = orientation;
        activity.onConfigurationChanged(configuration);
    }

    @Test
    public void landscapeHidesToolbarAndControlBars() {
        NVSSClient.getInstance().deviceObjectOfRemoteSearch = new DeviceObject(0, "NVR", "127.0.0.1", 8000, "admin", "1234", 0);
        Activity[] activities = {TestSupport.start(LiveStreamActivity.class),
                TestSupport.start(LocalPlaybackActivity.class), TestSupport.start(RemotePlaybackActivity.class)};
        for (Activity activity : activities) {
            // The live stream screen has a PTZ control bar where the two playback screens have a
            // time bar. All three must hide and show it the same way.
            int bar = activity instanceof LiveStreamActivity ? R.id.ptzControl : R.id.timeBar;
            rotate(activity, Configuration.ORIENTATION_LANDSCAPE);
            assertEquals(View.GONE, activity.findViewById(R.id.toolbarNavigation).getVisibility());
            assertEquals(View.GONE, activity.findViewById(bar).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.videoControl).getVisibility());
            // Turning back to portrait must make all three views VISIBLE again, not just leave
            // them as they were.
            rotate(activity, Configuration.ORIENTATION_PORTRAIT);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbarNavigation).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(bar).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.videoControl).getVisibility());
        }
    }
}
