/*
 * Drives the QR scan path of the device forms under Robolectric. A test draws a QR code into a PNG
 * whose path goes into the system property nvss.qr.image, clicks a form's scan button, then runs
 * the queued CaptureActivity and feeds its result back to the form. The assertions check how the
 * scanned text is spread over the form's rows, the saving of a P2P device and of a P2P channel on
 * a recorder, and the device's channel lists afterward. showToCamera must come before the click
 * and scan after it, because scan takes the intent that the click queued.
 */
package com.elretec.NVSSClient;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.xys.libzxing.zxing.activity.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import nativelib.ShadowNativeAPI;

import static com.elretec.NVSSClient.TestSupport.field;
import static com.elretec.NVSSClient.TestSupport.group;
import static com.elretec.NVSSClient.TestSupport.name;
import static com.elretec.NVSSClient.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    @Before
    public void setUp() throws Exception {
        // Each test begins with a fresh NVSSClient and the live screen already started.
        TestSupport.newProcess();
        TestSupport.start(LiveStreamActivity.class);
    }

    /** Puts a QR code of the text before the stand-in's camera. */
    private static void showToCamera(String text) throws Exception {
        // The 200x200 matrix is copied one module per pixel, a set bit black and a clear one
        // white; every call writes over the same cache file, so only the last code shown is read.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File file = new File(TestSupport.context().getCacheDir(), "camera.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // CaptureActivity reads this property in its onCreate; the property stays set in the JVM
        // until the next call replaces it.
        System.setProperty("nvss.qr.image", file.getAbsolutePath());
    }

    /** Runs the scan the activity started and hands it the scan's result. */
    private static void scan(Activity activity) {
        // Takes, and removes from the shadow's queue, the intent that the last click started for a
        // result; with none queued the request is null and the next line throws.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), request.intent.getComponent().getClassName());
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request.intent).setup().get();
        // Hands that result to the form's onActivityResult, as the system would on return.
        shadowOf(activity).receiveResult(request.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    @Test
    public void qrCodeFillsTheP2PDeviceForm() throws Exception {
        AddDeviceActivity form = TestSupport.start(AddDeviceActivity.class);
        // Row 0 of the form is the type row; choosing entry 1 is what shows its scan button, and
        // idle lets the queued selection callback run before the visibility is checked.
        View typeRow = (View) form.listViewAdapter.getItem(0);
        ((Spinner) typeRow.findViewById(R.id.spinner)).setSelection(1);
        TestSupport.idle();
        View scanButton = typeRow.findViewById(R.id.imageButton);
        assertEquals(View.VISIBLE, scanButton.getVisibility());

        // Four parts separated by '+': the first fills both row 1 and row 2, the last ("6000")
        // goes to row 3, and the second and third ("admin", "1234") to rows 4 and 5.
        showToCamera("NVR-SN-0002+admin+1234+6000");
        scanButton.performClick();
        scan(form);
        assertEquals("NVR-SN-0002", field(form.listViewAdapter, 1).getText().toString());
        assertEquals("NVR-SN-0002", field(form.listViewAdapter, 2).getText().toString());
        assertEquals("6000", field(form.listViewAdapter, 3).getText().toString());
        assertEquals("admin", field(form.listViewAdapter, 4).getText().toString());
        assertEquals("1234", field(form.listViewAdapter, 5).getText().toString());

        // A text not of the full form is taken whole as the serial.
        showToCamera("NVR-SN-0002+admin");
        scanButton.performClick();
        scan(form);
        assertEquals("NVR-SN-0002+admin", field(form.listViewAdapter, 2).getText().toString());

        // A plain text is the serial only; a name already there is kept.
        field(form.listViewAdapter, 1).setText("Shop NVR");
        showToCamera("NVR-SN-0002");
        scanButton.performClick();
        scan(form);
        assertEquals("Shop NVR", field(form.listViewAdapter, 1).getText().toString());
        assertEquals("NVR-SN-0002", field(form.listViewAdapter, 2).getText().toString());

        // Saved with a null view; the device found by the kept name has connect type 1, the
        // spinner entry chosen above, and once its state is 1 it shows two preview channels.
        form.onClickSave(null);
        DeviceObject device = NVSSClient.getInstance().getDeviceObjectByName("Shop NVR");
        assertEquals(1, device.getConnectType());
        waitFor("P2P device connected", () -> 1 == device.getConnectState());
        assertEquals(2, device.getPreviwChannelObjectsCount());
    }

    @Test
    public void p2pChannelJoinsTheRecorderAndTheListReloads() throws Exception {
        // The sample recorder "NVR" is added and connected first, so it is group 0 of the
        // manager's list.
        DeviceObject device = TestSupport.addSampleDevice();
        DeviceManagerActivity manager = TestSupport.start(DeviceManagerActivity.class);
        ExpandableListView list = (ExpandableListView) manager.findViewById(R.id.expandableListView);
        View button = group(list, 0).findViewById(R.id.addP2P);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // Robolectric only records the start the manager asked for, so the form is started here
        // with the same intent; row 0 then shows the parent's name.
        Intent intent = shadowOf(manager).getNextStartedActivityForResult().intent;
        AddP2PDeviceActivity form = TestSupport.start(AddP2PDeviceActivity.class, intent);
        assertEquals("NVR", field(form.listViewAdapter, 0).getText().toString());

        // Each case leaves one of rows 1 to 3 empty; case i must raise alert message i and leave
        // the form open.
        int[] messages = {R.string.P2PChannel_AlertMessage1, R.string.P2PChannel_AlertMessage2, R.string.P2PChannel_AlertMessage3};
        String[][] cases = {{"", "P2PCAM0001", "admin"}, {"Porch", "", "admin"}, {"Porch", "P2PCAM0001", ""}};
        for (int i = 0; i < cases.length; i++) {
            for (int j = 0; j < 3; j++) {
                field(form.listViewAdapter, j + 1).setText(cases[i][j]);
            }
            form.onClickSave(null);
            assertEquals(form.getString(messages[i]), TestSupport.latestAlertMessage());
            assertFalse(form.isFinishing());
        }

        // The serial row is cleared so that only the scan can fill it.
        field(form.listViewAdapter, 2).setText("");
        showToCamera("P2PCAM0001");
        ((View) form.listViewAdapter.getItem(2)).findViewById(R.id.imageButton).performClick();
        scan(form);
        assertEquals("P2PCAM0001", field(form.listViewAdapter, 2).getText().toString());
        field(form.listViewAdapter, 3).setText("admin");
        field(form.listViewAdapter, 4).setText("cam123");
        form.onClickSave(null);
        assertTrue(form.isFinishing());

        // After saving, the preview count reaches 4 with the new channel at index 3 (status 0 once
        // online), the simulated recorder lists 5 channels, and the group label shows "NVR(4)".
        waitFor("channel added", () -> 4 == device.getPreviwChannelObjectsCount());
        waitFor("channel online", () -> 0 == device.getPreviwChannelObjectByIndex(3).getStatus());
        assertEquals(5, ShadowNativeAPI.recorders().get(0).channels.size());
        assertEquals("NVR(4)", name(group(list, 0)));
        assertEquals("Porch", device.getPreviwChannelObjectByIndex(3).getName());
        assertSame(device, device.getPreviwChannelObjectByIndex(3).getParent());

        // A new name reaches the channel's own preview entry; a new channel without the right stays out.
        device.updateChannelObject(new ChannelObject(3, "Back door", true, true));
        // A ChannelObject built with 3 updates preview index 2, while index 3, the P2P channel,
        // keeps "Porch".
        assertEquals("Back door", device.getPreviwChannelObjectByIndex(2).getName());
        assertEquals("Porch", device.getPreviwChannelObjectByIndex(3).getName());
        // A channel built with false as its third argument counts among all channels, now 6, but
        // the preview count stays 4.
        device.updateChannelObject(new ChannelObject(5, "Yard", false, true));
        assertEquals(4, device.getPreviwChannelObjectsCount());
        assertEquals(6, device.getChannelObjectsCount());
    }
}
