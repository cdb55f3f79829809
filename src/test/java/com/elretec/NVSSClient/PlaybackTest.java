/*
 * Tests of remote search, remote playback and local playback. They run against a sample device
 * whose recordings come from the first ShadowNativeAPI recorder, and expected values are read from
 * or matched to those recordings. The searches are started through async calls, so tests poll with
 * waitFor, and sometimes sleep, before they check anything. playGate chains the steps a user would
 * take: a month query, a search of hours 0 to 1, the playback screen, then pick to answer its
 * playlist request. The device field and today's date are shared by the helpers and the tests.
 */
package com.elretec.NVSSClient;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Set;
import java.util.TreeSet;

import nativelib.Recorder;
import nativelib.ShadowNativeAPI;

import static com.elretec.NVSSClient.TestSupport.frame;
import static com.elretec.NVSSClient.TestSupport.waitFor;
import static com.elretec.NVSSClient.TestSupport.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Set in setUp. playbackListActsOnTheSearchedDevice replaces it with a second sample device.
     */
    private DeviceObject device;
    /**
     * Read once, when the test instance is created, so every date a test derives comes from the
     * same instant.
     */
    private final Calendar today = Calendar.getInstance();

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.start(LiveStreamActivity.class);
        device = TestSupport.addSampleDevice();
    }

    private static TextView cell(GridView grid, int position) {
        // Builds a fresh cell from the adapter so its text color reflects the adapter's current
        // data.
        return (TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.textView);
    }

    /** Grid position of a day of the month shown, Sunday first. */
    private static int position(int year, int month, int day) {
        // The first day's weekday gives the number of leading cells, since Calendar numbers Sunday
        // as 1. For example, if the 1st is a Wednesday (4), day 10 sits at 4 - 1 + 10 - 1 = 12.
        Calendar first = Calendar.getInstance();
        first.set(year, month, 1);
        return first.get(Calendar.DAY_OF_WEEK) - 1 + day - 1;
    }

    /**
     * Month is zero-based, as in Calendar. The TreeSet keeps the days sorted, so iterator().next()
     * gives the earliest recorded day.
     */
    private static Set<Integer> recordedDays(int year, int month) {
        Set<Integer> days = new TreeSet<>();
        for (Recorder.Recording recording : ShadowNativeAPI.recorders().get(0).recordings) {
            if (recording.date.get(Calendar.YEAR) == year && recording.date.get(Calendar.MONTH) == month) {
                days.add(recording.date.get(Calendar.DAY_OF_MONTH));
            }
        }
        return days;
    }

    private static AlertDialog tapDay(GridView grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        // Returns the dialog the tap opened, the hour picker the tests work with.
        return TestSupport.latestAlert();
    }

    private static void clickHour(AlertDialog dialog, int hour) {
        GridView hours = (GridView) dialog.findViewById(R.id.gridView);
        // The hour is used as both the grid position and the row id, so cell 22 stands for 22
        // o'clock.
        hours.performItemClick(hours.getAdapter().getView(hour, null, hours), hour, hour);
    }

    @Test
    public void remoteSearchMarksDaysAndFindsRecordingsOrNone() throws InterruptedException {
        RemoteSearchActivity search = TestSupport.start(RemoteSearchActivity.class);
        GridView grid = (GridView) search.findViewById(R.id.gridViewDate);
        int year = today.get(Calendar.YEAR), month = today.get(Calendar.MONTH), day = today.get(Calendar.DAY_OF_MONTH);
        // Waits until today's month answer has arrived before navigating, so the two month queries
        // do not overlap.
        waitFor("this month's days", () -> device.haveRecordData(year, month, day));

        search.findViewById(R.id.imageButtonPrevious).performClick();
        Calendar previous = Calendar.getInstance();
        previous.add(Calendar.MONTH, -1);
        int pYear = previous.get(Calendar.YEAR), pMonth = previous.get(Calendar.MONTH);
        Set<Integer> expected = recordedDays(pYear, pMonth);
        // The recorder must hold at least one recording last month, or the colour loop below would
        // prove nothing.
        assertFalse(expected.isEmpty());
        waitFor("previous month's days", () -> device.haveRecordData(pYear, pMonth, expected.iterator().next()));
        // Colours are read only after TestSupport.idle, so the grid shows the previous month's
        // answer.
        TestSupport.idle();
        for (int d = 1; d <= previous.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
            int color = cell(grid, position(pYear, pMonth, d)).getCurrentTextColor();
            // A day must be blue exactly when it was recorded. The one exception is the day number
            // equal to today's, which is expected not blue even in the previous month. If today is
            // the 15th, the 15th of last month must not be blue even with a recording.
            assertEquals("day " + d, expected.contains(d) && d != day, Color.BLUE == color);
        }
        search.findViewById(R.id.imageButtonNext).performClick();
        waitFor("this month again", () -> device.haveRecordData(year, month, day));

        // No recordings from 22 to 23 o'clock: the no-data alert.
        AlertDialog dialog = tapDay(grid, position(year, month, day));
        clickHour(dialog, 22);
        clickHour(dialog, 23);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The alert text must be the RemoteSearch_AlertMessage string.
        waitFor("no-data alert", () -> search.getString(R.string.RemoteSearch_AlertMessage).equals(TestSupport.latestAlertMessage()));

        // Abort: no playback opens and the results are dropped.
        dialog = tapDay(grid, position(year, month, day));
        dialog.findViewById(R.id.buttonAllDay).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // The negative button of the alert shown after confirming is the one that aborts.
        TestSupport.latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Gives any late search results time to arrive, so the zero-count check is not passed too
        // early.
        Thread.sleep(1500);
        waitFor("results dropped", () -> 0 == device.getRemotePlaybackChannelObjectsCount());
        assertNull(shadowOf(search).getNextStartedActivity());

        // All day: remote playback opens with the channels found.
        dialog = tapDay(grid, position(year, month, day));
        dialog.findViewById(R.id.buttonAllDay).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("remote playback", () -> shadowOf(search).peekNextStartedActivity() != null);
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(RemotePlaybackActivity.class.getName(), intent.getComponent().getClassName());
        // needGoToPlaylist tells the playback screen to ask for the playlist first, as pick
        // expects.
        assertTrue(intent.getBooleanExtra("needGoToPlaylist", false));
        // These counts match the recorder's data for the whole day: two channels, Gate first with
        // three recordings.
        assertEquals(2, device.getRemotePlaybackChannelObjectsCount());
        assertEquals("Gate", device.getRemotePlaybackChannelObjectByIndex(0).getName());
        assertEquals(3, device.getRemotePlaybackChannelObjectByIndex(0).getVirtualFileObjectsCount());
        // All Day searches a span of 24 hours.
        assertEquals(24, device.getEndHourOfSearched() - device.getBeginHourOfSearched());

        // The answer for a month already left comes late and does not redraw it.
        TextView title = (TextView) search.findViewById(R.id.textViewDate);
        String shown = title.getText().toString();
        // Holding the device's lock during both clicks keeps any code that synchronizes on the
        // device from running until both clicks are done. The previous month's answer is therefore
        // handled only after the screen is back on this month.
        synchronized (device) {
            search.findViewById(R.id.imageButtonPrevious).performClick();
            search.findViewById(R.id.imageButtonNext).performClick();
        }
        waitFor("late answer", () -> device.haveRecordData(pYear, pMonth, expected.iterator().next()));
        // The sleep and idle let the late answer reach the UI before the title is compared.
        Thread.sleep(300);
        TestSupport.idle();
        assertEquals(shown, title.getText().toString());
    }

    /** Searches today's recordings of hours 0 to 1 as the search screen does, then opens playback of Gate. */
    private RemotePlaybackActivity playGate(boolean subStream) {
        NVSSClient.getInstance().deviceObjectOfRemoteSearch = device;
        int year = today.get(Calendar.YEAR), month = today.get(Calendar.MONTH);
        // The month query only starts the connection. Its result is taken from haveRecordData
        // instead of this empty callback.
        device.asyncWhichDaysHaveRecordData(year, month, (y, m, days) -> { });
        waitFor("playback login", () -> device.haveRecordData(year, month, today.get(Calendar.DAY_OF_MONTH)));
        // Searches hours 0 to 1 of today. subStream selects which stream the playback uses.
        device.asyncSearchRecordData(year, month, today.get(Calendar.DAY_OF_MONTH), 0, 1, subStream);
        waitFor("recordings found", () -> device.getRemotePlaybackChannelObjectsCount() == 2
                && device.getRemotePlaybackChannelObjectByIndex(0).getVirtualFileObjectsCount() == 3);
        RemotePlaybackActivity playback = TestSupport.start(RemotePlaybackActivity.class,
                new Intent(TestSupport.context(), RemotePlaybackActivity.class).putExtra("needGoToPlaylist", true));
        pick(playback, 0);
        // Window 0 is the one pick fills.
        waitFor("playback frames", () -> frame(window(playback.videoWindowManagerFragment, 0)) != null);
        return playback;
    }

    /** Picks a found channel in the playlist the playback screen opened, and plays it. */
    private static void pick(RemotePlaybackActivity playback, int channel) {
        // Takes the request the playback screen made for the playlist. It must be called after
        // such a request, or the ForResult lookup has nothing to return.
        Intent request = shadowOf(playback).getNextStartedActivityForResult().intent;
        // playType 1 marks the remote playlist.
        assertEquals(1, request.getIntExtra("playType", -1));
        PlayListActivity list = TestSupport.start(PlayListActivity.class, request);
        // Chooses the child row for the channel under group 0 of the found channels.
        TestSupport.child((ExpandableListView) list.findViewById(R.id.expandableListView), 0, channel, true);
        // Hands the playlist's result back to the playback screen as its activity result.
        shadowOf(playback).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        playback.onWindowFocusChanged(true);
    }

    private static int playedSecond(VideoWindow window) {
        int[] time = window.getCurrentPlayTime();
        // Hours, minutes and seconds become one count, so 0:10:00 gives 600. Index 3 is a state
        // flag: -1 once a window is closed and 0 while it plays.
        return time[0] * 3600 + time[1] * 60 + time[2];
    }

    private static View control(android.app.Activity activity, int index) {
        // The index is the child's position in the control bar. Remote playback uses 1 for save
        // and 2 for pause, and local playback uses 1 for pause.
        return ((ViewGroup) activity.findViewById(R.id.videoControl)).getChildAt(index);
    }

    @Test
    public void remotePlaybackPlaysSeeksPausesStepsAndCloses() throws InterruptedException {
        RemotePlaybackActivity playback = playGate(true);
        VideoWindow window = window(playback.videoWindowManagerFragment, 0);
        // The sub-stream frame of window 0 holds 80 * 60 * 3 = 14400 entries.
        assertEquals(80 * 60 * 3, frame(window).length);
        // Playback starts at 600 s, 00:10:00, the start of Gate's first recording.
        assertEquals(600, playedSecond(window));
        TextView time = (TextView) playback.findViewById(R.id.textViewDateTime);
        waitFor("time text follows", () -> time.getText().toString().endsWith("00:10:01"));

        View dial = playback.findViewById(R.id.horizontalScrollView);
        // 01:10:00, in a recording of the last searched hour: on the dial.
        dial.scrollTo(playback.dialPanelView.getPositionXBySecond(4200), 0);
        long now = SystemClock.uptimeMillis();
        // A move followed by an up at the same point ends the drag at the scrolled position, so
        // playback seeks to second 4200.
        dial.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 10, 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 10, 10, 0));
        // Allows two seconds of drift while the seek settles.
        waitFor("plays from the dragged second", () -> Math.abs(playedSecond(window) - 4200) <= 2);

        View pause = control(playback, 2);
        playback.onClickPauseAndPlay(pause);
        Thread.sleep(300);
        int paused = playedSecond(window);
        Thread.sleep(500);
        // While paused, the played second must not change over half a second.
        assertEquals(paused, playedSecond(window));
        for (int i = 0; i < 10; i++) {
            // Ten single-frame steps must add exactly one second to the shown time here.
            playback.onClickNextFrame(null);
        }
        waitFor("ten frames on", () -> paused + 1 == playedSecond(window));
        playback.onClickPauseAndPlay(pause);
        waitFor("plays again", () -> playedSecond(window) > paused + 1);

        playback.onClickCapture(null);
        // The capture is a PNG in the files directory whose name starts with the channel name.
        assertEquals(1, playback.getFilesDir().listFiles((dir, name) -> name.startsWith("Gate") && name.endsWith(".png")).length);
        playback.onClickCloseOne(null);
        assertNull(window.getChannelObject());
        // A closed window reports -1 in the state slot.
        assertEquals(-1, window.getCurrentPlayTime()[3]);

        // The recording is gone from the recorder: the start fails, and closing still works.
        ShadowNativeAPI.recorders().get(0).recordings.clear();
        // Opens a new playlist request for pick to answer.
        playback.selectChannelToPlay(0);
        pick(playback, 0);
        // A start that fails leaves the channel without a video window.
        waitFor("start failed", () -> null == device.getRemotePlaybackChannelObjectByIndex(0).getVideoWindow());
        playback.onClickCloseOne(null);
        assertNull(window.getChannelObject());
    }

    @Test
    public void anotherPickPlaysAtOnceAndLeavingEndsTheTimer() {
        // Counts timers before playback starts, so the end can check that none remain from this
        // screen.
        long timers = TestSupport.timers();
        RemotePlaybackActivity playback = playGate(false);
        VideoWindow window = window(playback.videoWindowManagerFragment, 0);
        playback.selectChannelToPlay(0);
        // Picking Hall while Gate still plays must switch at once. Hall starts at 1200 s,
        // 00:20:00.
        pick(playback, 1);
        waitFor("Hall plays", () -> Math.abs(playedSecond(window) - 1200) <= 2);
        TextView time = (TextView) playback.findViewById(R.id.textViewDateTime);
        waitFor("time text follows Hall", () -> time.getText().toString().contains(" 00:20:0"));
        TestSupport.destroy(playback);
        waitFor("timer ended", () -> TestSupport.timers() <= timers);
    }

    @Test
    public void playbackListActsOnTheSearchedDevice() {
        // The sample device is re-added after an unreachable one, so the searched device is no
        // longer first in the list. The playlist must act on the searched device, not on the first
        // device.
        NVSSClient.getInstance().removeDeviceObject(device);
        TestSupport.addDevice("Off", 0, "127.0.0.1", 9999, "admin", "1234");
        device = TestSupport.addSampleDevice();
        playGate(false);
        PlayListActivity list = TestSupport.start(PlayListActivity.class,
                new Intent(TestSupport.context(), PlayListActivity.class).putExtra("playType", 1));
        ExpandableListView channels = (ExpandableListView) list.findViewById(R.id.expandableListView);
        assertTrue(channels.isGroupExpanded(0));
        // The group starts expanded, and one click collapses it.
        TestSupport.clickGroup(channels, 0);
        assertFalse(channels.isGroupExpanded(0));
        // The group's select control marks every channel under it, here both found channels.
        TestSupport.group(channels, 0).findViewById(R.id.select).performClick();
        assertTrue(device.getRemotePlaybackChannelObjectByIndex(0).isSelected());
        assertTrue(device.getRemotePlaybackChannelObjectByIndex(1).isSelected());
    }

    private static File[] recordFiles(android.content.Context context) {
        File[] files = context.getFilesDir().listFiles((dir, name) -> name.endsWith(".mp4"));
        // Sorted so that the order of the listed files is stable.
        Arrays.sort(files);
        return files;
    }

    @Test
    public void saveRecordsTheStreamIntoANamedFile() throws InterruptedException {
        RemotePlaybackActivity playback = playGate(false);
        View save = control(playback, 1);
        playback.onClickSaveStartAndStop(save);
        // The save control's tag is 1 while saving and null once stopped.
        assertEquals(1, save.getTag());
        Thread.sleep(500);
        playback.onClickSaveStartAndStop(save);
        assertNull(save.getTag());
        File[] files = recordFiles(playback);
        assertEquals(1, files.length);
        // Calendar.MONTH is zero-based, so 1 is added for the file name.
        String date = String.format("%04d_%02d_%02d", today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        // Saving starts about 00:10:00 and lasts half a second, so both the begin and end times in
        // the name fall within 00:10:0x.
        assertTrue(files[0].getName(), files[0].getName().matches("Gate_" + date + "_00-10-0\\d-00-10-0\\d\\.mp4"));
    }

    @Test
    public void localPlaybackPlaysASavedFileUntilItsEnd() throws Exception {
        RemotePlaybackActivity playback = playGate(false);
        playback.onClickSaveStartAndStop(control(playback, 1));
        // Three seconds of recording give the seek bar a range of at least 2.
        Thread.sleep(3000);
        playback.onClickSaveStartAndStop(control(playback, 1));
        playback.onClickCloseOne(null);
        // An empty file with an older name makes the list show two entries, so deleting one can be
        // checked.
        File extra = new File(playback.getFilesDir(), "Old_2016_03_22_20-51-23-21-25-07.mp4");
        new FileOutputStream(extra).close();

        LocalPlaybackActivity local = TestSupport.start(LocalPlaybackActivity.class);
        long timers = TestSupport.timers();
        window(localFace(local), 0).findViewById(R.id.imageButtonOpen).performClick();
        Intent request = shadowOf(local).getNextStartedActivityForResult().intent;
        RecordFilesActivity files = TestSupport.start(RecordFilesActivity.class, request);
        ListView list = (ListView) files.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        // The list's order is not fixed, so the old file's row is found by its name.
        int old = ((File) list.getAdapter().getItem(0)).getName().startsWith("Old") ? 0 : 1;
        list.getAdapter().getView(old, null, list).findViewById(R.id.delete).performClick();
        // The negative button is the one that confirms the delete.
        TestSupport.latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertFalse(extra.exists());
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The pick of the remaining file is handed back to the local playback screen as its
        // activity result.
        shadowOf(local).receiveResult(request, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());

        TextView range = (TextView) local.findViewById(R.id.textViewTimeRange);
        SeekBar seekBar = (SeekBar) local.findViewById(R.id.seekBar);
        // The range shows the saved file's begin and end times, both within 00:10:0x.
        assertTrue(range.getText().toString(), range.getText().toString().matches("00:10:0\\d - 00:10:0\\d"));
        assertTrue(seekBar.getMax() >= 2);
        local.onWindowFocusChanged(true);
        VideoWindow window = window(localFace(local), 0);
        waitFor("file frames", () -> frame(window) != null);
        View pause = control(local, 1);
        local.onClickPauseAndPlay(pause);
        Thread.sleep(200);
        int paused = playedSecond(window);
        for (int i = 0; i < 10; i++) {
            local.onClickNextFrame(null);
        }
        waitFor("ten frames on", () -> paused + 1 == playedSecond(window));
        local.onClickPauseAndPlay(pause);
        waitFor("seek bar follows", () -> seekBar.getProgress() > 0);
        // The file chosen again: the bar starts over.
        local.selectChannelToPlay(0);
        shadowOf(local).receiveResult(shadowOf(local).getNextStartedActivityForResult().intent, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
        // Choosing the file again resets the seek bar to 0 before playback resumes.
        assertEquals(0, seekBar.getProgress());
        local.onWindowFocusChanged(true);
        // At the end of the file the range text is cleared and the window lets go of its channel.
        waitFor("end of file closes it", () -> range.getText().length() == 0);
        assertNull(window.getChannelObject());
        assertEquals(0, seekBar.getProgress());

        // Leaving while a file is paused ends the seek bar's timer.
        local.selectChannelToPlay(0);
        shadowOf(local).receiveResult(shadowOf(local).getNextStartedActivityForResult().intent, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
        local.onWindowFocusChanged(true);
        // A state value of 0 means the window is playing.
        waitFor("file plays", () -> 0 == window.getCurrentPlayTime()[3]);
        local.onClickPauseAndPlay(pause);
        TestSupport.destroy(local);
        // Destroying the screen while paused must bring the timer count back to the level it had
        // before local playback started.
        waitFor("timer ended", () -> TestSupport.timers() <= timers);
    }

    private static VideoWindowManagerFragment localFace(LocalPlaybackActivity local) {
        // Looks up the screen's video-window fragment by its container id.
        return (VideoWindowManagerFragment) local.getSupportFragmentManager().findFragmentById(R.id.fragmentVideoWindowManager);
    }
}
