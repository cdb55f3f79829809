/*
 * Robolectric tests for alarm pushes: each test feeds text messages straight into
 * GeTuiIntentService.onReceiveMessageData and then checks what lands in the PUSHMESSAGELIST table
 * of DeviceList.db, in the notification, in the alarm list, in the push configuration screens and
 * in the log search. A message has the shape begin stamp, end stamp, device name, then one type:id
 * entry or more, all joined by dashes. The stamps are built from the current day, so the dates
 * shown in lists and logs can be compared with the date field. Activities that are started for a
 * result are started by hand from the recorded intent, and their results are handed back with
 * receiveResult.
 */
package com.elretec.NVSSClient;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.igexin.sdk.message.GTTransmitMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nativelib.Recorder;
import nativelib.ShadowNativeAPI;

import static com.elretec.NVSSClient.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * day is the compact form used inside messages, followed by HHmmss; date is the dashed form
     * that the screens print. Both are taken from the current day.
     */
    private final String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    private final String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

    /**
     * Every test starts from TestSupport.newProcess with the live screen running, so devices and
     * messages added by one test are not seen by the next.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.start(LiveStreamActivity.class);
    }

    /**
     * Calls the service's message callback directly with the UTF-8 bytes of the text, as a
     * delivered push would; "app" and "1" fill the other message fields and are never checked.
     */
    private static void push(String message) {
        new GeTuiIntentService().onReceiveMessageData(TestSupport.context(),
                new GTTransmitMessage("app", "1", message.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Builds a row view from the adapter with no recycled view, so the row reflects the adapter's
     * current data.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the row at this position using a freshly built view, passing the position as the item
     * id too.
     */
    private static void tap(ListView list, int position) {
        list.performItemClick(row(list, position), position, position);
    }

    @Test
    public void pushedMessageIsStoredAndNotified() {
        // Worked example: the entries 0:1 and 1:2 become the text "Sensor(1)  Motion(2)  ", each
        // entry a type name followed by its id in parentheses and two spaces, and the device name
        // NVR becomes the title. The notification is fetched by id 10086.
        push(day + "080000-" + day + "080500-NVR-0:1-1:2");
        Cursor cursor = TestSupport.context().openOrCreateDatabase("DeviceList.db", 0, null).rawQuery("SELECT * FROM PUSHMESSAGELIST", null);
        assertEquals(1, cursor.getCount());
        cursor.close();
        NotificationManager manager = (NotificationManager) TestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(10086);
        assertEquals("NVR", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Sensor(1)  Motion(2)  ", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Entries with a type that is no number or without an id are still shown, in the list too.
        push(day + "090000-" + day + "090500-NVR-x:1-2");
        // Type x is not a number, so its name is empty and only "(1)" shows; the entry 2 has no
        // id, so it shows the type-2 name with empty parentheses. The same notification id is used
        // again, so the second message replaces the first notification.
        String shown = "(1)  " + TestSupport.context().getString(R.string.AlarmManage_VideoLost) + "()  ";
        assertEquals(shown, shadowOf(manager).getNotification(10086).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The newest row of the alarm list must carry exactly the same content string as the
        // notification.
        ListView list = (ListView) TestSupport.start(AlarmManagerActivity.class).findViewById(R.id.listView);
        assertEquals(shown, text(row(list, 0), R.id.textViewContent));
    }

    @Test
    public void alarmListShowsNewestFirstAndTapsLeadWhereTheyShould() {
        // Four messages cover four cases: NVR is the sample device, Shop and Off are added with
        // different settings, and Gone names no device at all.
        DeviceObject nvr = TestSupport.addSampleDevice();
        TestSupport.addDevice("Shop", 1, "NVR-SN-0002", 6000, "admin", "1234");
        TestSupport.addDevice("Off", 0, "127.0.0.1", 9999, "admin", "1234");
        push(day + "000000-" + day + "001000-NVR-2:3");
        push(day + "080000-" + day + "080500-Shop-1:0");
        push(day + "090000-" + day + "090500-Off-3:1");
        push(day + "100000-" + day + "100500-Gone-4:0");

        AlarmManagerActivity alarms = TestSupport.start(AlarmManagerActivity.class);
        ListView list = (ListView) alarms.findViewById(R.id.listView);
        // Rows come newest first: Gone (10:00) at 0, Off (09:00) at 1, Shop (08:00) at 2 and NVR
        // (00:00) at 3.
        assertEquals(4, list.getAdapter().getCount());
        View newest = row(list, 0);
        assertEquals("Gone", text(newest, R.id.textViewWho));
        assertEquals(date + " 10:00:00", text(newest, R.id.textViewBeginDateTime));
        assertEquals(date + " 10:05:00", text(newest, R.id.textViewEndDateTime));
        // Type 4 with id 0 reads "Disconnect(0)"; begin and end stamps are printed as date plus
        // HH:mm:ss.
        assertEquals("Disconnect(0)  ", text(newest, R.id.textViewContent));

        // Tapping Gone, a name with no matching device, shows alert 1, and confirming it opens
        // AddDeviceActivity.
        tap(list, 0);
        assertEquals(alarms.getString(R.string.AlarmManage_AlertMessage1), TestSupport.latestAlertMessage());
        TestSupport.latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(AddDeviceActivity.class.getName(), shadowOf(alarms).getNextStartedActivity().getComponent().getClassName());
        // The Shop row gets alert 3 and the Off row gets alert 2; confirming alert 2 opens
        // DeviceManagerActivity.
        tap(list, 2);
        assertEquals(alarms.getString(R.string.AlarmManage_AlertMessage3), TestSupport.latestAlertMessage());
        tap(list, 1);
        assertEquals(alarms.getString(R.string.AlarmManage_AlertMessage2), TestSupport.latestAlertMessage());
        TestSupport.latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(DeviceManagerActivity.class.getName(), shadowOf(alarms).getNextStartedActivity().getComponent().getClassName());

        // The last tap is made on a newly started alarm screen.
        alarms = TestSupport.start(AlarmManagerActivity.class);
        list = (ListView) alarms.findViewById(R.id.listView);
        // The NVR row opens LogSearchActivity with the whole message in the "message" extra. List
        // position 3 matches index 3 in NVSSClient's store, so both keep the same order. The alarm
        // screen finishes itself, and NVR is connected (state 1) at that point.
        tap(list, 3);
        Intent intent = shadowOf(alarms).getNextStartedActivity();
        assertEquals(LogSearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(NVSSClient.getInstance().getPushMessageByIndex(3), intent.getStringExtra("message"));
        assertTrue(alarms.isFinishing());
        assertEquals(1, nvr.getConnectState());
    }

    @Test
    public void pushConfigIsKeptPerDeviceAndSentToTheRecorder() {
        // Two devices exist, yet the device spinner offers only one entry.
        TestSupport.addSampleDevice();
        TestSupport.addDevice("Shop", 1, "NVR-SN-0002", 6000, "admin", "1234");
        push(day + "000000-" + day + "001000-NVR-2:3");
        AlarmManagerActivity alarms = TestSupport.start(AlarmManagerActivity.class);
        // onClickSetting starts PushConfigActivity for a result; the test starts that screen from
        // the recorded intent.
        alarms.onClickSetting(null);
        Intent request = shadowOf(alarms).getNextStartedActivityForResult().intent;
        PushConfigActivity config = TestSupport.start(PushConfigActivity.class, request);
        assertEquals(1, ((Spinner) config.findViewById(R.id.spinnerSelectDevice)).getAdapter().getCount());
        View details = config.findViewById(R.id.linearLayoutConfigInfo);
        // The device's details stay GONE until the device's switch is turned on.
        assertEquals(View.GONE, details.getVisibility());
        ((Switch) config.findViewById(R.id.switchSelectDevice)).setChecked(true);
        assertEquals(View.VISIBLE, details.getVisibility());
        ((Switch) config.findViewById(R.id.switchDisk)).setChecked(false);

        config.findViewById(R.id.textViewMotion).performClick();
        Intent detailRequest = shadowOf(config).getNextStartedActivityForResult().intent;
        PushDetailActivity detail = TestSupport.start(PushDetailActivity.class, detailRequest);
        ExpandableListView channels = (ExpandableListView) detail.findViewById(R.id.expandableListView);
        // The Motion details list three channels under the first group; the second child, Hall,
        // starts enabled and is switched off by the click.
        assertEquals(3, channels.getExpandableListAdapter().getChildrenCount(0));
        Switch hall = (Switch) TestSupport.child(channels, 0, 1).findViewById(R.id.switchEnable);
        assertTrue(hall.isChecked());
        hall.performClick();
        detail.onClickSave(null);
        // The detail result reaches the config screen before the config is saved, so the Hall
        // change is part of what gets saved.
        shadowOf(config).receiveResult(detailRequest, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        config.onClickSave(null);
        assertTrue(config.isFinishing());

        Recorder recorder = ShadowNativeAPI.recorders().get(0);
        // The config reaches the recorder later, so the test polls the shadow recorder until
        // pushConfig is set.
        waitFor("config on the recorder", () -> recorder.pushConfig != null);
        assertTrue(recorder.pushConfig.isPush);
        // With the disk switch off, type must equal 0x07 | 0x10 and cid must be the client's push
        // id. In channels, [1][1] reads 0 after Hall was switched off, while [1][0] and [0][1]
        // stay at 1.
        assertEquals(0x07 | 0x10, recorder.pushConfig.type);
        assertEquals(NVSSClient.getInstance().getPushCID(), recorder.pushConfig.cid);
        assertEquals(1, recorder.pushConfig.channels[1][0]);
        assertEquals(0, recorder.pushConfig.channels[1][1]);
        assertEquals(1, recorder.pushConfig.channels[0][1]);

        // Started again without a request intent, the screen reloads the saved switches: the
        // device on, disk off, disconnect still on.
        PushConfigActivity again = TestSupport.start(PushConfigActivity.class);
        assertTrue(((Switch) again.findViewById(R.id.switchSelectDevice)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.switchDisk)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.switchDisconnect)).isChecked());

        // Clean message returns a result to the alarm screen, which then empties its list; the
        // stored message count drops to 0 as well.
        again.findViewById(R.id.textViewCleanMessage).performClick();
        shadowOf(alarms).receiveResult(request, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
        assertEquals(0, ((ListView) alarms.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals(0, NVSSClient.getInstance().getPushMessagesCount());
    }

    /**
     * Reads a log row's who, type, detail and time, in that order, so the row can be compared as
     * one string.
     */
    private static String[] logRow(ListView list, int position) {
        View row = row(list, position);
        return new String[]{text(row, R.id.textViewWho), text(row, R.id.textViewType), text(row, R.id.textViewDetail), text(row, R.id.textViewDateTime)};
    }

    @Test
    public void logSearchFindsTheRecordersLogsByTimeAndType() {
        TestSupport.addSampleDevice();
        LogSearchActivity search = TestSupport.start(LogSearchActivity.class);
        // The begin time defaults to 00:00:00.
        assertEquals("00:00:00", text(search.getWindow().getDecorView(), R.id.textViewSelectBeginTime));
        search.findViewById(R.id.textViewSelectEndTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Picking 23:59 shows 23:59:59, so the end time gets seconds 59 and covers the whole last
        // minute.
        picker.updateTime(23, 59);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("23:59:59", text(search.getWindow().getDecorView(), R.id.textViewSelectEndTime));
        search.findViewById(R.id.textViewSelectBeginDate).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, so month 0 is January and the field shows
        // 2020-01-05.
        datePicker.updateDate(2020, 0, 5);
        datePicker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("2020-01-05", text(search.getWindow().getDecorView(), R.id.textViewSelectBeginDate));

        ((Spinner) search.findViewById(R.id.spinnerType)).setSelection(2);
        View button = search.findViewById(R.id.buttonSearchLog);
        // The search button is disabled while the search runs and enabled again once it is over;
        // the test waits on exactly that.
        search.onClickSearchLog(button);
        assertFalse(button.isEnabled());
        waitFor("search over", button::isEnabled);
        ListView list = (ListView) search.findViewById(R.id.listView);
        // Type position 2 gives two rows, the first being the Hall motion start at 00:03:00 on the
        // current day.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("[Hall, Motion start, Motion in hall, " + date + " 00:03:00]", java.util.Arrays.toString(logRow(list, 0)));

        ((Spinner) search.findViewById(R.id.spinnerType)).setSelection(4);
        search.onClickSearchLog(button);
        waitFor("search over", button::isEnabled);
        assertEquals(2, list.getAdapter().getCount());
        // Type position 4 gives two disk rows, the write error first and No disk second.
        assertEquals("[NVR, Disk write error, Disk 1 write error, " + date + " 00:06:00]", java.util.Arrays.toString(logRow(list, 0)));
        assertEquals("No disk", logRow(list, 1)[1]);
    }

    @Test
    public void alarmMessageFillsTheLogSearchAndRunsIt() {
        TestSupport.addSampleDevice();
        // The message alone sets the search window: begin 000000 becomes the current day from
        // 00:00:00, and end 000430 shows as 00:04:30.
        Intent intent = new Intent(TestSupport.context(), LogSearchActivity.class)
                .putExtra("message", day + "000000-" + day + "000430-NVR-0:1");
        LogSearchActivity search = TestSupport.start(LogSearchActivity.class, intent);
        View screen = search.getWindow().getDecorView();
        assertEquals(date, text(screen, R.id.textViewSelectBeginDate));
        assertEquals("00:04:30", text(screen, R.id.textViewSelectEndTime));
        ListView list = (ListView) search.findViewById(R.id.listView);
        // The search runs by itself; the test waits for four rows and for the button to be enabled
        // again, and the last row is a Motion stop.
        waitFor("search ran", () -> list.getAdapter().getCount() == 4 && search.findViewById(R.id.buttonSearchLog).isEnabled());
        assertNotNull(logRow(list, 3));
        assertEquals("Motion stop", logRow(list, 3)[1]);

        // A message naming a device that is gone fills the times and searches nothing.
        intent.putExtra("message", day + "000000-" + day + "000500-Gone-0:1");
        LogSearchActivity gone = TestSupport.start(LogSearchActivity.class, intent);
        assertEquals("00:05:00", text(gone.getWindow().getDecorView(), R.id.textViewSelectEndTime));
    }
}
