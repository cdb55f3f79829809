// Part of the stand-in for native-lib (the recorder SDK and the recorders are devices): one
// simulated network video recorder, read from the settings file named by the system property
// "nvss.recorders" (default stubs/recorders.json).
package nativelib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Recorder {
    public final String address;
    public final int port;
    public final String serial;
    public final String user;
    public final String password;
    public final int serverType;
    public final int push;
    public final List<Camera> channels = new ArrayList<>();
    public final List<String> di = new ArrayList<>();
    public final List<String> doNames = new ArrayList<>();
    public final List<Boolean> doStates = new ArrayList<>();
    public final List<JSONObject> p2pCameras = new ArrayList<>();
    public final List<Recording> recordings = new ArrayList<>();
    public final List<JSONObject> logs = new ArrayList<>();
    /** What setPushConfigInformation last sent; null until then. */
    public volatile PushConfig pushConfig = null;

    public static List<Recorder> load() {
        // Recorders come from this JSON file, not the network; a missing or malformed file ends in
        // IllegalStateException.
        String path = System.getProperty("nvss.recorders", "stubs/recorders.json");
        List<Recorder> recorders = new ArrayList<>();
        try {
            JSONArray array = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).getJSONArray("recorders");
            for (int i = 0; i < array.length(); i++) {
                recorders.add(new Recorder(array.getJSONObject(i)));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("recorder settings " + path + ": " + e.getMessage(), e);
        }
        return recorders;
    }

    private Recorder(JSONObject json) throws JSONException {
        address = json.optString("address", "");
        port = json.optInt("port", 0);
        serial = json.optString("serial", "");
        user = json.getString("user");
        password = json.getString("password");
        serverType = json.optInt("serverType", 0);
        push = json.optInt("push", 0);
        JSONArray array = json.getJSONArray("channels");
        for (int i = 0; i < array.length(); i++) {
            channels.add(new Camera(array.getJSONObject(i)));
        }
        array = json.optJSONArray("di");
        for (int i = 0; array != null && i < array.length(); i++) {
            di.add(array.getString(i));
        }
        array = json.optJSONArray("do");
        for (int i = 0; array != null && i < array.length(); i++) {
            doNames.add(array.getString(i));
            doStates.add(false);
        }
        array = json.optJSONArray("p2p");
        for (int i = 0; array != null && i < array.length(); i++) {
            p2pCameras.add(array.getJSONObject(i));
        }
        array = json.optJSONArray("recordings");
        for (int i = 0; array != null && i < array.length(); i++) {
            recordings.add(new Recording(recordings.size(), array.getJSONObject(i)));
        }
        // Sorted by channel, then time, so a channel's results go out in time order.
        recordings.sort((a, b) -> a.channel != b.channel ? a.channel - b.channel : Long.compare(a.beginMillis(), b.beginMillis()));
        array = json.optJSONArray("logs");
        for (int i = 0; array != null && i < array.length(); i++) {
            logs.add(array.getJSONObject(i));
        }
    }

    public boolean accepts(String user, String password) {
        return this.user.equals(user) && this.password.equals(password);
    }

    public Recording recording(int id) {
        for (Recording recording : recordings) {
            if (recording.id == id) {
                return recording;
            }
        }
        return null;
    }

    /** A calendar set to midnight daysAgo days before today. */
    static Calendar day(int daysAgo) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    static int seconds(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
    }

    /** One camera channel with its PTZ state: pan and tilt in -1..1, zoom 1..4, focus -1..1. */
    public static class Camera {
        public final String name;
        public final boolean right;
        public volatile boolean online;
        public final List<JSONObject> presets = new ArrayList<>();
        private double pan = 0, tilt = 0, zoom = 1, focus = 0;
        private int moving = 0;
        private boolean auto = false;
        private long since = System.currentTimeMillis();

        Camera(JSONObject json) throws JSONException {
            this(json.getString("name"), json.optBoolean("right", true), json.optBoolean("online", true));
            JSONArray array = json.optJSONArray("presets");
            for (int i = 0; array != null && i < array.length(); i++) {
                presets.add(array.getJSONObject(i));
            }
        }

        Camera(String name, boolean right, boolean online) {
            this.name = name;
            this.right = right;
            this.online = online;
        }

        /** Directions, zoom and focus move while held (mode 1) until stopped (mode 0). */
        public synchronized int control(int command, int mode) {
            settle();
            switch (command) {
                // The held commands only start or stop movement; settle() applies the movement on
                // the next call. Other unknown codes give -1.
                case 1: case 2: case 5: case 6: case 7: case 8: case 16: case 17:
                    moving = (1 == mode) ? command : 0;
                    return 0;
                case 13:
                    auto = (1 == mode);
                    return 0;
                case 19:
                    // Preset numbers start at 1, so mode 0 or a number above the preset count
                    // gives -1.
                    if (mode < 1 || mode > presets.size()) {
                        return -1;
                    }
                    pan = presets.get(mode - 1).optDouble("pan", 0);
                    tilt = presets.get(mode - 1).optDouble("tilt", 0);
                    return 0;
                default:
                    return -1;
            }
        }

        private void settle() {
            long now = System.currentTimeMillis();
            // Movement follows elapsed time: one unit per second for pan, tilt and focus, two for
            // zoom, then clamped; 0.3 s of command 7 adds 0.3 to pan.
            double step = (now - since) / 1000.0;
            since = now;
            switch (moving) {
                case 5: tilt -= step; break;
                case 6: tilt += step; break;
                case 7: pan += step; break;
                case 8: pan -= step; break;
                case 16: zoom -= step * 2; break;
                case 17: zoom += step * 2; break;
                case 1: focus -= step; break;
                case 2: focus += step; break;
            }
            if (auto) {
                pan += step / 2;
                if (pan > 1) {
                    pan -= 2;
                }
            }
            pan = Math.max(-1, Math.min(1, pan));
            tilt = Math.max(-1, Math.min(1, tilt));
            zoom = Math.max(1, Math.min(4, zoom));
            focus = Math.max(-1, Math.min(1, focus));
        }

        /** {pan, tilt, zoom, focus, moving command, auto 1/0} as of now. */
        public synchronized double[] state() {
            settle();
            return new double[]{pan, tilt, zoom, focus, moving, auto ? 1 : 0};
        }
    }

    /** One recording: channel position, day, begin and end second of that day, type 0-3. */
    public static class Recording {
        public final int id;
        public final int channel;
        public final Calendar date;
        public final int begin;
        public final int end;
        public final int type;

        Recording(int id, JSONObject json) throws JSONException {
            this.id = id;
            channel = json.getInt("channel");
            date = day(json.getInt("daysAgo"));
            begin = seconds(json.getString("begin"));
            end = seconds(json.getString("end"));
            type = json.getInt("type");
        }

        long beginMillis() {
            return date.getTimeInMillis() + begin * 1000L;
        }

        boolean isOn(int year, int month, int day) {
            return date.get(Calendar.YEAR) == year && date.get(Calendar.MONTH) + 1 == month && date.get(Calendar.DAY_OF_MONTH) == day;
        }
    }

    /** The push settings a recorder keeps: client, switches and per-channel flags. */
    public static class PushConfig {
        public final String uid, cid, name;
        public final boolean isPush;
        public final int type;
        public final int[][] channels;

        PushConfig(String uid, String cid, String name, boolean isPush, int type, int[][] channels) {
            this.uid = uid;
            this.cid = cid;
            this.name = name;
            this.isPush = isPush;
            this.type = type;
            this.channels = channels;
        }
    }
}
