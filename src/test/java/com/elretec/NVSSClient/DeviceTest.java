/*
 * Robolectric tests for device management: each test starts from a fresh process with the live
 * screen running, then drives AddDeviceActivity, DeviceManagerActivity, DOControlActivity and the
 * play list against the shadow native recorder. Checks read the DEVICELIST table of DeviceList.db,
 * NVSSClient's device objects, and the names and icons in the list views. Activities started for a
 * result are started by hand from the recorded intent, and results are handed back with
 * receiveResult.
 */
package com.elretec.NVSSClient;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import nativelib.ShadowNativeAPI;

import static com.elretec.NVSSClient.TestSupport.child;
import static com.elretec.NVSSClient.TestSupport.field;
import static com.elretec.NVSSClient.TestSupport.group;
import static com.elretec.NVSSClient.TestSupport.name;
import static com.elretec.NVSSClient.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private LiveStreamActivity live;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        live = TestSupport.start(LiveStreamActivity.class);
    }

    /**
     * Returns the DEVICELIST row whose Name matches, every column as a string in table order, or
     * null when no row matches; try-with-resources closes the cursor on both paths.
     */
    private static String[] row(String name) {
        SQLiteDatabase db = TestSupport.context().openOrCreateDatabase("DeviceList.db", 0, null);
        try (Cursor cursor = db.rawQuery("SELECT * FROM DEVICELIST WHERE Name = ?", new String[]{name})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            String[] row = new String[cursor.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = cursor.getString(i);
            }
            return row;
        }
    }

    /**
     * Finds which drawable resource a row's icon was created from, through Robolectric's drawable
     * shadow.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId();
    }

    /** Fills the add-device form: name, address, port, user, password. */
    private static void fill(AddDeviceActivity form, String... values) {
        // Values go to adapter positions 1 onward, so position 0 is never filled. Passing fewer
        // than five values leaves the later fields as they were.
        for (int i = 0; i < values.length; i++) {
            field(form.listViewAdapter, i + 1).setText(values[i]);
        }
    }

    @Test
    public void firstStartLoadsSavedDevicesSavesLanguageAndRegistersPush() throws Exception {
        // On a first start, the saved language equals the system language, the push client id has
        // 32 characters, and both cube faces show 4 of their 16 windows.
        assertEquals(Locale.getDefault().getLanguage(), NVSSClient.getInstance().getLanguage(live));
        assertEquals(32, NVSSClient.getInstance().getPushCID().length());
        for (int id : new int[]{R.id.fragmentVideoWindowManager0, R.id.fragmentVideoWindowManager1}) {
            VideoWindowManagerFragment face = (VideoWindowManagerFragment) live.getSupportFragmentManager().findFragmentById(id);
            int shown = 0;
            for (int i = 0; i < 16; i++) {
                shown += ((android.view.ViewGroup) face.getView()).getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
            }
            assertEquals(4, shown);
        }
        TestSupport.addSampleDevice();
        // The device and the language are set before a new process to check that both are
        // persisted: the restarted app uses fr, loads the one device, connects it and lists its 3
        // preview channels.
        NVSSClient.getInstance().setLanguage("fr", live);

        TestSupport.newProcess();
        LiveStreamActivity again = TestSupport.start(LiveStreamActivity.class);
        assertEquals("fr", again.getResources().getConfiguration().locale.getLanguage());
        assertEquals(1, NVSSClient.getInstance().getDeviceObjectsCount());
        DeviceObject device = NVSSClient.getInstance().getDeviceObjectByIndex(0);
        waitFor("saved device connected", () -> 1 == device.getConnectState());
        assertEquals(3, device.getPreviwChannelObjectsCount());
    }

    @Test
    public void addDeviceSavesConnectsAndListsIt() {
        DeviceManagerActivity manager = TestSupport.start(DeviceManagerActivity.class);
        manager.onClickAddDevice(null);
        Intent intent = shadowOf(manager).getNextStartedActivityForResult().intent;
        AddDeviceActivity form = TestSupport.start(AddDeviceActivity.class, intent);
        fill(form, "NVR", "127.0.0.1", "8000", "admin", "1234");
        form.onClickSave(null);
        assertTrue(form.isFinishing());
        // The saved row reads 0, name, address, port, user, password, 1, in column order.
        assertEquals("[0, NVR, 127.0.0.1, 8000, admin, 1234, 1]", java.util.Arrays.toString(row("NVR")));

        DeviceObject device = NVSSClient.getInstance().getDeviceObjectByName("NVR");
        waitFor("connected", () -> 1 == device.getConnectState());
        // Hands the manager the result a closed form would give. The group then shows the name
        // with a count of 3 in parentheses, while the device reports 2 DI channels.
        shadowOf(manager).receiveResult(intent, AddDeviceActivity.RESULT_OK, null);
        ExpandableListView list = (ExpandableListView) manager.findViewById(R.id.expandableListView);
        assertEquals("NVR(3)", name(group(list, 0)));
        assertEquals(2, device.getDIChannelObjectsCount());
        // Clicking the group expands it; its children are channels, with Gate first and Garage
        // third.
        TestSupport.clickGroup(list, 0);
        assertTrue(list.isGroupExpanded(0));
        assertEquals("Gate", name(child(list, 0, 0)));
        assertEquals("Garage", name(child(list, 0, 2)));
    }

    @Test
    public void deviceFormAlertsOnMissingFieldsAndDuplicateName() {
        TestSupport.addSampleDevice();
        AddDeviceActivity form = TestSupport.start(AddDeviceActivity.class);
        // Each case fills four values and leaves the password as it was. An empty name, address,
        // port or user each gets its own alert; the port 80a gets the same alert as an empty port;
        // an existing name gets alert 6. In every case the form stays open, and the device count
        // stays at 1.
        String[][] cases = {{"", "127.0.0.1", "8000", "admin"}, {"A", "", "8000", "admin"},
                {"A", "127.0.0.1", "", "admin"}, {"A", "127.0.0.1", "80a", "admin"}, {"A", "127.0.0.1", "8000", ""},
                {"NVR", "127.0.0.1", "8000", "admin"}};
        int[] messages = {R.string.AddDevice_AlertMessage1, R.string.AddDevice_AlertMessage2, R.string.AddDevice_AlertMessage3,
                R.string.AddDevice_AlertMessage3, R.string.AddDevice_AlertMessage4, R.string.AddDevice_AlertMessage6};
        for (int i = 0; i < cases.length; i++) {
            fill(form, cases[i]);
            form.onClickSave(null);
            assertEquals(form.getString(messages[i]), TestSupport.latestAlertMessage());
            assertFalse(form.isFinishing());
        }
        assertEquals(1, NVSSClient.getInstance().getDeviceObjectsCount());
    }

    @Test
    public void editDeviceUpdatesRowAndReconnectsWithNewSettings() {
        DeviceObject device = TestSupport.addSampleDevice();
        // The old handle is kept to show that a reconnect replaces it.
        long oldHandle = device.objectHandle;
        DeviceManagerActivity manager = TestSupport.start(DeviceManagerActivity.class);
        ExpandableListView list = (ExpandableListView) manager.findViewById(R.id.expandableListView);
        group(list, 0).findViewById(R.id.edit).performClick();
        Intent intent = shadowOf(manager).getNextStartedActivityForResult().intent;
        AddDeviceActivity form = TestSupport.start(AddDeviceActivity.class, intent);
        // In edit mode the form is prefilled and the name field is disabled.
        assertEquals("NVR", field(form.listViewAdapter, 1).getText().toString());
        assertFalse(field(form.listViewAdapter, 1).isEnabled());
        assertEquals("8000", field(form.listViewAdapter, 3).getText().toString());

        // A wrong password is saved and used at once: the password column reads "wrong", a new
        // handle is made, the connect state becomes -1 and no channels are loaded.
        field(form.listViewAdapter, 5).setText("wrong");
        form.onClickSave(null);
        waitFor("reconnect attempt", () -> -1 == device.getConnectState());
        assertEquals("wrong", row("NVR")[5]);
        assertNotEquals(oldHandle, device.objectHandle);
        assertEquals(0, device.getChannelObjectsCount());
    }

    @Test
    public void deleteDeviceAfterConfirmRemovesAndLogsOut() {
        DeviceObject device = TestSupport.addSampleDevice();
        DeviceManagerActivity manager = TestSupport.start(DeviceManagerActivity.class);
        ExpandableListView list = (ExpandableListView) manager.findViewById(R.id.expandableListView);
        group(list, 0).findViewById(R.id.delete).performClick();
        AlertDialog confirm = TestSupport.latestAlert();
        // The confirmation is the alert string followed by the device name and a question mark.
        // Confirming it removes the device from NVSSClient, from the list and from the table, and
        // leaves its handle at 0.
        assertEquals(manager.getString(R.string.DeviceManager_AlertMessage) + "NVR?", TestSupport.latestAlertMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(0, NVSSClient.getInstance().getDeviceObjectsCount());
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        assertEquals(null, row("NVR"));
        assertEquals(0, device.objectHandle);
    }

    @Test
    public void tapConnectsADisconnectedDeviceAndStatusChangesChannelIcons() {
        // The device is disconnected first, so its group starts with the list_ico_b icon.
        DeviceObject device = TestSupport.addDevice("NVR", 0, "127.0.0.1", 8000, "admin", "1234");
        device.disconnectAndCleanInformation();
        // The play list is opened beforehand so its channel icons can also be checked after the
        // status change.
        PlayListActivity playList = TestSupport.start(PlayListActivity.class,
                new Intent(TestSupport.context(), PlayListActivity.class).putExtra("playType", 0));
        DeviceManagerActivity manager = TestSupport.start(DeviceManagerActivity.class);
        ExpandableListView list = (ExpandableListView) manager.findViewById(R.id.expandableListView);
        assertEquals(R.drawable.list_ico_b, icon(group(list, 0)));
        // Tapping a disconnected group starts a connect. At state 1 the group icon is list_ico,
        // Gate shows ip_camera and Garage shows ip_camera_dis.
        TestSupport.clickGroup(list, 0);
        waitFor("connected by the tap", () -> 1 == device.getConnectState());
        assertEquals(R.drawable.list_ico, icon(group(list, 0)));
        assertEquals(R.drawable.ip_camera, icon(child(list, 0, 0)));
        assertEquals(R.drawable.ip_camera_dis, icon(child(list, 0, 2)));

        // The recorder reports Gate offline and Garage back online.
        NativeAPI.NativeExceptionNotificationCallBack(-3, 4, new int[]{1, 0, 0, 0}, device.objectHandle);
        // Running queued main-looper work applies the status change before the icons are read.
        TestSupport.idle();
        assertEquals(R.drawable.ip_camera_dis, icon(child(list, 0, 0)));
        assertEquals(R.drawable.ip_camera, icon(child(list, 0, 2)));
        ExpandableListView plays = (ExpandableListView) playList.findViewById(R.id.expandableListView);
        // The play list's Gate icon changes as well.
        assertEquals(R.drawable.ip_camera_dis, icon(child(plays, 0, 0)));
    }

    @Test
    public void doSwitchSetsTheRecorderOutputAndKeepsItsState() {
        DeviceObject device = TestSupport.addSampleDevice();
        DOControlActivity screen = TestSupport.start(DOControlActivity.class);
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.expandableListView);
        // The group shows the device name with its 2 outputs in parentheses; Light is the second
        // output and starts off.
        assertEquals("NVR(2)", name(group(list, 0)));
        assertEquals("Light", name(child(list, 0, 1)));
        Switch light = (Switch) child(list, 0, 1).findViewById(R.id.switchEnable);
        assertFalse(light.isChecked());
        light.performClick();
        // The switch reaches the recorder later, so the test waits for the channel object to
        // report on, then checks the recorder's stored state for output 1.
        waitFor("output switched", () -> device.getDOChannelObjectByIndex(1).isSwitchDO());
        assertTrue(ShadowNativeAPI.recorders().get(0).doStates.get(1));

        // After a disconnect and a reconnect, the switches show the states read back from the
        // recorder: Light on, the first output off.
        device.disconnectAndCleanInformation();
        device.asyncConnectAndGetInformation();
        waitFor("reconnected", () -> device.getDOChannelObjectsCount() == 2);
        assertTrue(((Switch) child(list, 0, 1).findViewById(R.id.switchEnable)).isChecked());
        assertFalse(((Switch) child(list, 0, 0).findViewById(R.id.switchEnable)).isChecked());
    }
}
