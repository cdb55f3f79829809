/*
 * Robolectric tests for the live view: each test starts a fresh process, the live screen and the
 * sample device. Windows are then filled from the play list, laid out, double-tapped, flung
 * between the two cube faces, and driven with the PTZ, preset and capture buttons against the
 * shadow recorder. The face currently shown is read from LiveStreamActivity's private fields by
 * reflection, because the visible fragment changes with each fling. Play list round trips go
 * through the recorded startActivityForResult intent and receiveResult.
 */
package com.elretec.NVSSClient;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

import nativelib.Recorder;
import nativelib.ShadowNativeAPI;

import static com.elretec.NVSSClient.TestSupport.child;
import static com.elretec.NVSSClient.TestSupport.frame;
import static com.elretec.NVSSClient.TestSupport.group;
import static com.elretec.NVSSClient.TestSupport.waitFor;
import static com.elretec.NVSSClient.TestSupport.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    private LiveStreamActivity live;
    private DeviceObject device;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        live = TestSupport.start(LiveStreamActivity.class);
        device = TestSupport.addSampleDevice();
    }

    /** The face of the cube shown now. */
    private VideoWindowManagerFragment face() {
        // Reflection reads currentIndex and the videoWindowManagers array; the face shown is the
        // array entry at that index. Any reflective failure becomes an AssertionError, so the test
        // fails at that point.
        try {
            Field index = LiveStreamActivity.class.getDeclaredField("currentIndex");
            Field faces = LiveStreamActivity.class.getDeclaredField("videoWindowManagers");
            index.setAccessible(true);
            faces.setAccessible(true);
            return ((VideoWindowManagerFragment[]) faces.get(live))[index.getInt(live)];
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the action that opens the list, then starts PlayListActivity from the intent the live
     * screen asked a result for.
     */
    private PlayListActivity openPlayList(Runnable open) {
        open.run();
        Intent request = shadowOf(live).getNextStartedActivityForResult().intent;
        return TestSupport.start(PlayListActivity.class, request);
    }

    /**
     * Hands the list's result back to the live screen, then gives the live screen window focus
     * again.
     */
    private void returnFrom(PlayListActivity list) {
        shadowOf(live).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        live.onWindowFocusChanged(true);
    }

    /** Open button of a window, then the channel at that position of the play list. */
    private PlayListActivity pick(int window, int channel) {
        PlayListActivity list = openPlayList(() -> window(face(), window).findViewById(R.id.imageButtonOpen).performClick());
        // Picking a channel may finish the list; the result is passed back only when the list has
        // finished.
        child((ExpandableListView) list.findViewById(R.id.expandableListView), 0, channel, true);
        if (list.isFinishing()) {
            returnFrom(list);
        }
        return list;
    }

    /** Select button of each device, then play: every selected channel fills the windows. */
    private void playAllSelected() {
        PlayListActivity list = openPlayList(() -> live.onClickSelectChannels(null));
        ExpandableListView devices = (ExpandableListView) list.findViewById(R.id.expandableListView);
        for (int i = 0; i < devices.getExpandableListAdapter().getGroupCount(); i++) {
            group(devices, i).findViewById(R.id.select).performClick();
        }
        // Select is pressed on each device group, then play is pressed.
        list.onClickPlayOrAdd(null);
        returnFrom(list);
    }

    private int shownWindows() {
        int shown = 0;
        // Counts the visible windows among the 16 that each face holds.
        for (int i = 0; i < 16; i++) {
            shown += window(face(), i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return shown;
    }

    private static void touch(View view, int action, float x, float y, long downTime, long time) {
        // Metastate is 0; the event is recycled after dispatch because MotionEvent.obtain takes it
        // from a shared pool.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void doubleTap(VideoWindow window) throws InterruptedException {
        // The 400 ms sleep spaces this pair of taps from any earlier tap, so an earlier tap is not
        // counted as part of it.
        Thread.sleep(400);
        TestSupport.idle();
        View faceView = face().getView();
        // Two ACTION_DOWN events at the same point, 5 pixels inside the window's top-left corner,
        // are dispatched to the face view.
        for (int i = 0; i < 2; i++) {
            long now = SystemClock.uptimeMillis();
            touch(faceView, MotionEvent.ACTION_DOWN, window.getLeft() + 5, window.getTop() + 5, now, now);
        }
        TestSupport.idle();
    }

    private void fling(float fromX, float toX) {
        // A horizontal swipe at y 100 lasting 20 ms, fed to the activity's onTouchEvent; fromX
        // above toX swipes left, for example 300 to 100.
        long now = SystemClock.uptimeMillis();
        live.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        live.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        live.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    private void assertChannels(VideoWindowManagerFragment face, String... names) {
        for (int i = 0; i < names.length; i++) {
            // Checks windows from 0 onward against the names in order; windows past the last name
            // are not checked.
            assertEquals(names[i], window(face, i).getChannelObject().getName());
        }
    }

    @Test
    public void pickedChannelPlaysInItsWindowAndSelectedChannelsFillTheWindows() {
        pick(0, 0);
        VideoWindow first = window(face(), 0);
        // Frames arrive later. Each frame holds 160 by 120 pixels at 3 bytes each, 57600 bytes,
        // and the title joins the device and channel names.
        waitFor("frames in window 0", () -> frame(first) != null);
        assertEquals(160 * 120 * 3, frame(first).length);
        assertEquals("NVR Gate", ((TextView) first.findViewById(R.id.textViewTitle)).getText().toString());

        // A camera without the preview right joins the recorder but not the channels to pick.
        device.asyncAddP2PChannel("Porch", "P2PCAM0002", "admin", "cam123");
        // The recorder then has 5 channels but still only 3 preview channels.
        waitFor("Porch joins", () -> 5 == device.getChannelObjectsCount());
        assertEquals(3, device.getPreviwChannelObjectsCount());

        playAllSelected();
        // Playing all puts the first two preview channels in windows 0 and 1 and leaves window 2
        // empty.
        assertSame(device.getPreviwChannelObjectByIndex(0), window(face(), 0).getChannelObject());
        assertSame(device.getPreviwChannelObjectByIndex(1), window(face(), 1).getChannelObject());
        assertNull(window(face(), 2).getChannelObject());
        waitFor("frames in window 1", () -> frame(window(face(), 1)) != null);
    }

    @Test
    public void layoutsFullScreenCloseAndFlingToTheNextGroup() throws InterruptedException {
        // Each layout button shows that many windows: 9, then 16, then 4.
        live.onClick9Windows(null);
        assertEquals(9, shownWindows());
        live.onClick16Windows(null);
        assertEquals(16, shownWindows());
        live.onClick4Windows(null);
        assertEquals(4, shownWindows());

        // 5 selected channels (NVR: Gate, Hall, Porch; Shop: Shop, Store) in 4 windows
        device.asyncAddP2PChannel("Porch", "P2PCAM0001", "admin", "cam123");
        waitFor("Porch online", () -> 4 == device.getPreviwChannelObjectsCount() && 0 == device.getPreviwChannelObjectByIndex(3).getStatus());
        TestSupport.addDevice("Shop", 1, "NVR-SN-0002", 6000, "admin", "1234");
        playAllSelected();
        // A double tap makes the window fill the face (1 shown); a second double tap restores the
        // 4 windows.
        doubleTap(window(face(), 0));
        assertEquals(1, shownWindows());
        doubleTap(window(face(), 0));
        assertEquals(4, shownWindows());

        assertChannels(face(), "Gate", "Hall", "Porch", "Shop");
        CubeFrameLayout cube = (CubeFrameLayout) live.findViewById(R.id.cubeFrameLayout);
        VideoWindowManagerFragment before = face();
        // Swiping left from 300 to 100 turns to the other face. The old face's windows are
        // emptied, and the new face shows the next group, wrapping round: Store, then Gate, Hall,
        // Porch. The new face comes in with CubeRightInAnimation and the old face leaves with
        // CubeLeftOutAnimation. The new face's view becomes child 1 of the cube layout.
        fling(300, 100);
        assertNotEquals(before, face());
        assertNull(window(before, 0).getChannelObject());
        assertChannels(face(), "Store", "Gate", "Hall", "Porch");
        assertTrue(face().getView().getAnimation() instanceof CubeRightInAnimation);
        assertTrue(before.getView().getAnimation() instanceof CubeLeftOutAnimation);
        assertSame(face().getView(), cube.getChildAt(1));

        // Swiping right brings back the first face with its first group, entering with
        // CubeLeftInAnimation, again at child 1.
        fling(100, 300);
        assertSame(before, face());
        assertChannels(face(), "Gate", "Hall", "Porch", "Shop");
        assertTrue(face().getView().getAnimation() instanceof CubeLeftInAnimation);
        assertSame(face().getView(), cube.getChildAt(1));

        // Close one empties only the selected window, here window 0; close all empties the rest.
        live.onClickCloseOne(null);
        assertNull(window(face(), 0).getChannelObject());
        assertNotNull(window(face(), 1).getChannelObject());
        live.onClickCloseAll(null);
        assertNull(window(face(), 1).getChannelObject());
    }

    @Test
    public void ptzButtonsDriveTheSelectedChannelsCamera() {
        pick(0, 0);
        Recorder.Camera camera = ShadowNativeAPI.recorders().get(0).channels.get(0);
        // Buttons and values are paired by position: while a button is held, camera.state()[4]
        // must reach its value, and releasing the button must bring it back to 0.
        int[] buttons = {R.id.ptz_left, R.id.ptz_right, R.id.ptz_up, R.id.ptz_down, R.id.zoomout, R.id.zoomin, R.id.focusnear, R.id.focusfar};
        int[] commands = {8, 7, 5, 6, 16, 17, 1, 2};
        for (int i = 0; i < buttons.length; i++) {
            View button = live.findViewById(buttons[i]);
            long now = SystemClock.uptimeMillis();
            touch(button, MotionEvent.ACTION_DOWN, 1, 1, now, now);
            final int command = commands[i];
            waitFor("command " + command, () -> command == camera.state()[4]);
            // The release shares the press's downTime and comes 300 ms after it.
            touch(button, MotionEvent.ACTION_UP, 1, 1, now, now + 300);
            waitFor("stop " + command, () -> 0 == camera.state()[4]);
        }
        View auto = live.findViewById(R.id.ptz_auto);
        // The auto button toggles: the first click sets state()[5] to 1, the second sets it back
        // to 0.
        auto.performClick();
        waitFor("auto pan", () -> 1 == camera.state()[5]);
        auto.performClick();
        waitFor("auto pan stopped", () -> 0 == camera.state()[5]);
    }

    @Test
    public void presetDialogCallsTheChosenPreset() {
        pick(0, 0);
        live.onClickPreset(null);
        AlertDialog dialog = TestSupport.latestAlert();
        Spinner spinner = (Spinner) dialog.findViewById(R.id.spinner);
        // The dialog lists 2 presets for the channel, the second named Yard; confirming it moves
        // the camera to 0.6 and 0.4 in state()[0] and state()[1].
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("Yard", spinner.getAdapter().getItem(1));
        spinner.setSelection(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Recorder.Camera camera = ShadowNativeAPI.recorders().get(0).channels.get(0);
        waitFor("camera at Yard", () -> 0.6 == camera.state()[0] && 0.4 == camera.state()[1]);
    }

    @Test
    public void captureSavesThePictureShownAsPng() {
        pick(0, 0);
        waitFor("frames", () -> frame(window(face(), 0)) != null);
        live.onClickCapture(null);
        // The capture is a PNG in the files directory whose name starts with the channel name
        // Gate; it is 160 by 120 with a white centre pixel.
        File[] files = live.getFilesDir().listFiles((dir, name) -> name.startsWith("Gate") && name.endsWith(".png"));
        assertEquals(1, files.length);
        Bitmap picture = BitmapFactory.decodeFile(files[0].getAbsolutePath());
        assertEquals(160, picture.getWidth());
        assertEquals(120, picture.getHeight());
        assertEquals(Color.WHITE, picture.getPixel(80, 60));
        byte[] shown = frame(window(face(), 0));
        // Frame rows are stored bottom up with 3 bytes per pixel, so picture pixel (2, 2) comes
        // from row 120 - 1 - 2 = 117, at byte index (117 * 160 + 2) * 3 = 56166, read as red,
        // green, blue. The check against white shows that this corner holds real picture data.
        int i = ((120 - 1 - 2) * 160 + 2) * 3;
        assertEquals(Color.rgb(shown[i] & 0xff, shown[i + 1] & 0xff, shown[i + 2] & 0xff), picture.getPixel(2, 2));
        assertNotEquals(Color.WHITE, picture.getPixel(2, 2));
    }

    @Test
    public void layoutIsSavedWhenLeavingAndRestoredAtTheNextStart() throws Exception {
        // The state to save is the 9-window layout with window 3 filling the face.
        live.onClick9Windows(null);
        doubleTap(window(face(), 3));
        assertEquals(1, shownWindows());
        ListView menu = (ListView) live.findViewById(R.id.listViewFunction);
        // Menu item 1 closes the live screen, and the layout is saved on the way out.
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
        assertTrue(live.isFinishing());

        TestSupport.newProcess();
        live = TestSupport.start(LiveStreamActivity.class);
        // After a new process, one window is shown, and window 3 is both visible and selected; a
        // double tap brings back 9 windows, so the 9-window layout was kept as well.
        assertEquals(1, shownWindows());
        assertEquals(View.VISIBLE, window(face(), 3).getVisibility());
        assertSame(window(face(), 3), face().getSelectedVideoWindow());
        doubleTap(window(face(), 3));
        assertEquals(9, shownWindows());
    }
}
