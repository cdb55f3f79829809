/*
 * Unit-level checks of the app's rules, made without any screen: the mapping of dial seconds to
 * recordings, the building of channel slots from native search callbacks, the reach of status
 * callbacks, failed logins, and push messages without fields. Native callbacks are called directly
 * on NativeAPI and act on the device set as deviceObjectOfRemoteSearch or found by its handle.
 * setUp loads the device list after TestSupport.newProcess.
 */
package com.elretec.NVSSClient;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        NVSSClient.getInstance().loadDeviceObjects(TestSupport.context());
    }

    private static VirtualFileObject file(int beginMinute, int endMinute) {
        // Makes a recording in hour 0, from beginMinute to endMinute with zero seconds. file(10,
        // 20) covers 00:10:00 to 00:20:00, that is seconds 600 to 1200.
        return new VirtualFileObject(2026, 1, 1, 0, beginMinute, 0, 0, endMinute, 0, 0, 0, 0);
    }

    @Test
    public void dialSecondsFindTheRecordingHoldingThemOrNone() {
        ChannelObject channel = new ChannelObject(0, "Gate", true, true);
        channel.addVirtualFileObject(file(10, 20));
        channel.addVirtualFileObject(file(30, 40));
        channel.addVirtualFileObject(file(50, 55));
        RemotePlaybackActivity playback = new RemotePlaybackActivity();
        // Traced against the three recordings: 599 falls before the first (-1) and 600 is its
        // start (0). 1500 lies in the gap (-1). 1900 and 2400 fall in the second, so its end is
        // included (1). 3000 is the third's start (2), and 3301 is one second past its end (-1).
        int[] seconds = {599, 600, 1500, 1900, 2400, 3000, 3301};
        int[] expected = {-1, 0, -1, 1, 1, 2, -1};
        for (int i = 0; i < seconds.length; i++) {
            assertEquals("second " + seconds[i], expected[i], playback.findVirtualFileObjectIndex(seconds[i], channel));
        }
        // A recording over midnight counts from 0.
        assertEquals(3600, new VirtualFileObject(2026, 1, 1, 23, 0, 0, 1, 0, 0, 0, 0, 0).getTimeLength());
    }

    @Test
    public void searchResultsFillChannelSlotsUpToTheirPosition() {
        DeviceObject device = new DeviceObject(0, "NVR", "127.0.0.1", 8000, "admin", "1234", 0);
        device.addPreviewChannelObject(new ChannelObject(0, "Gate", true, true));
        NVSSClient.getInstance().deviceObjectOfRemoteSearch = device;
        // A result for slot 2 arrives first, so slots 0 to 2 are created. Slot 0 takes the preview
        // channel's name and slot 2 gets the default "CAMERA 02". The 7 passed here becomes that
        // file's index.
        NativeAPI.NativeRemoteSearchDataCallBack(2, 0, 2026, 1, 1, 0, 10, 0, 0, 20, 0, 0, 7, 1024);
        NativeAPI.NativeRemoteSearchDataCallBack(0, 0, 2026, 1, 1, 0, 30, 0, 0, 40, 0, 1, 8, 1024);
        assertEquals(3, device.getRemotePlaybackChannelObjectsCount());
        assertEquals("Gate", device.getRemotePlaybackChannelObjectByIndex(0).getName());
        assertEquals("CAMERA 02", device.getRemotePlaybackChannelObjectByIndex(2).getName());
        assertEquals(1, device.getRemotePlaybackChannelObjectByIndex(0).getVirtualFileObjectsCount());
        assertEquals(0, device.getRemotePlaybackChannelObjectByIndex(1).getVirtualFileObjectsCount());
        assertEquals(7, device.getRemotePlaybackChannelObjectByIndex(2).getVirtualFileObjectByIndex(0).getIndex());
        // Slot 1 received no recordings and is removed, leaving two slots.
        device.removeInvalidPlaybackChannelObject();
        assertEquals(2, device.getRemotePlaybackChannelObjectsCount());
    }

    @Test
    public void statusCallbackUpdatesOnlyTheChannelsItCovers() {
        DeviceObject device = TestSupport.addSampleDevice();
        // The first call's count of 2 reaches index 1 but not index 2. The second call has a
        // different first argument and leaves index 2 at 0, even though its count is 4.
        NativeAPI.NativeExceptionNotificationCallBack(-3, 2, new int[]{1, 1, 1, 1}, device.objectHandle);
        NativeAPI.NativeExceptionNotificationCallBack(-2, 4, new int[]{1, 1, 1, 1}, device.objectHandle);
        assertEquals(1, device.getChannelObjectByIndex(1).getStatus());
        assertEquals(0, device.getChannelObjectByIndex(2).getStatus());
    }

    @Test
    public void unknownRecorderOrWrongUserLeavesTheDeviceNotConnected() {
        // Port 9999 has no recorder behind it, and the guest login is refused. Both devices end
        // with connect state -1, and the refused one gets no channels and a handle of 0.
        DeviceObject unknown = TestSupport.addDevice("Nowhere", 0, "127.0.0.1", 9999, "admin", "1234");
        DeviceObject wrongUser = TestSupport.addDevice("Guest", 0, "127.0.0.1", 8000, "guest", "1234");
        assertEquals(-1, unknown.getConnectState());
        assertEquals(-1, wrongUser.getConnectState());
        assertEquals(0, wrongUser.getChannelObjectsCount());
        assertEquals(0, wrongUser.objectHandle);
    }

    @Test
    public void pushMessageWithoutFieldsIsNotifiedAsItCame() {
        // A message with no fields is shown with the app's title and the raw text, under
        // notification id 10086.
        GeTuiIntentService.showNotifictionMessage(TestSupport.context(), "hello");
        NotificationManager manager = (NotificationManager) TestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(10086);
        assertEquals("NVSS Client", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
