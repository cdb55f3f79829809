/*
 * Shared helpers for the Robolectric tests: they swap in a new NVSSClient singleton, start and end
 * activities through kept controllers, advance the main looper while polling for work done on
 * other threads, and read rows, dialogs and frames out of the app's views. start records each
 * controller in a map that newProcess empties, so destroy works only on activities started since
 * the last newProcess. waitFor is the way to wait for state changed off the main thread; idle only
 * runs what is already queued.
 */
package com.elretec.NVSSClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import android.widget.EditText;
import android.widget.ExpandableListView;

import java.lang.reflect.Field;
import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: a fresh app process, waiting on worker threads, reading screens. */
final class TestSupport {
    /**
     * Controllers of the activities started through start, keyed by activity, so destroy can drive
     * the same lifecycle; emptied by newProcess.
     */
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    private TestSupport() {
    }

    /** A new NVSSClient, as at a new process start; it also restarts the simulated recorder. */
    static void newProcess() throws Exception {
        // The constructor and the static ourInstance field are reached by reflection, and a new
        // instance is written into the field in place of the old one.
        Constructor<NVSSClient> constructor = NVSSClient.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field field = NVSSClient.class.getDeclaredField("ourInstance");
        field.setAccessible(true);
        field.set(null, constructor.newInstance());
        controllers.clear();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls for up to 10 s of real time. Each round advances the main looper's clock by 20 ms
        // so that posted and delayed tasks run, checks the condition, then sleeps 20 ms so that
        // worker threads get time.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the polling early, and the final check below then decides.
                break;
            }
        }
        // The condition is checked once more, so a state reached just at the deadline still
        // passes; otherwise the failure message names what was awaited.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts an activity as the system would, focused, with the given intent. */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // setup() drives the activity through resume and makes it visible; focus is then given by
        // hand, and idle runs the tasks those steps posted before the activity is returned.
        controller.get().onWindowFocusChanged(true);
        idle();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Ends a started activity as the system does after Back. */
    static void destroy(Activity activity) {
        // The activity must have come from start since the last newProcess; otherwise the lookup
        // gives null and this throws.
        controllers.get(activity).pause().stop().destroy();
    }

    /** How many Timer threads run now. */
    static long timers() {
        // java.util.Timer names its threads Timer-0, Timer-1 and so on, so this counts the live
        // Timer threads in the whole JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }

    static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(context(), type));
    }

    /** Adds a device of the sample recorder through the app and waits until it is connected. */
    static DeviceObject addDevice(String name, int connectType, String address, int port, String user, String password) {
        // The wait ends at any connect state other than 0, not at one particular value, and it
        // fails after 10 s.
        DeviceObject device = new DeviceObject(connectType, name, address, port, user, password, 0);
        NVSSClient.getInstance().addDeviceObject(device);
        waitFor(name + " connected", () -> 0 != device.getConnectState());
        return device;
    }

    static DeviceObject addSampleDevice() {
        return addDevice("NVR", 0, "127.0.0.1", 8000, "admin", "1234");
    }

    static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String latestAlertMessage() {
        return shadowOf(latestAlert()).getMessage().toString();
    }

    /** The rows of an AddDeviceActivity or AddP2PDeviceActivity form: the EditText of a row. */
    static EditText field(android.widget.Adapter form, int row) {
        // The adapter's items are the row views themselves, each holding an EditText with id
        // editText.
        return (EditText) ((View) form.getItem(row)).findViewById(R.id.editText);
    }

    /** A group row of an expandable list as the list would show it. */
    static View group(ExpandableListView list, int position) {
        // Passes the list's current expansion state and no recycled view, so the row is built as
        // it would show now.
        return list.getExpandableListAdapter().getGroupView(position, list.isGroupExpanded(position), null, list);
    }

    static View child(ExpandableListView list, int group, int position) {
        return list.getExpandableListAdapter().getChildView(group, position, false, null, list);
    }

    static View child(ExpandableListView list, int group, int position, boolean click) {
        View view = child(list, group, position);
        // Item clicks use flat positions, so the packed child position is mapped to the list's
        // flat position first; the child position is passed as the id.
        long packed = ExpandableListView.getPackedPositionForChild(group, position);
        list.performItemClick(view, list.getFlatListPosition(packed), position);
        return view;
    }

    /** The frame a video window holds now, or null. */
    static byte[] frame(VideoWindow window) {
        try {
            // The frame is the private byte array field "bytes" of the GLVideoView inside the
            // window; any reflection failure becomes an AssertionError, so the test fails.
            Field bytes = GLVideoView.class.getDeclaredField("bytes");
            bytes.setAccessible(true);
            return (byte[]) bytes.get(window.findViewById(R.id.glSurfaceView));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static VideoWindow window(VideoWindowManagerFragment face, int index) {
        // The windows are the direct children of the fragment's root view, in index order.
        return (VideoWindow) ((ViewGroup) face.getView()).getChildAt(index);
    }

    static String name(View row) {
        return ((TextView) row.findViewById(R.id.name)).getText().toString();
    }

    static void clickGroup(ExpandableListView list, int position) {
        // As for child clicks, the packed group position is mapped to a flat position, and the
        // group position is passed as the id.
        list.performItemClick(group(list, position), list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(position)), position);
    }

    /** Every text shown under the view, depth first. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree, so neither it nor its children add
        // texts; empty texts are skipped, and a view's own text comes before its children's.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }
}
