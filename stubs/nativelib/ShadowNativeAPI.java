// Stand-in for native-lib, the recorder SDK behind NativeAPI's native methods (the recorders are
// devices): a simulated network video recorder, put in for NativeAPI by Robolectric (shadows= in
// robolectric.properties). Its recorders come from the settings file named by the system property
// "nvss.recorders" (default stubs/recorders.json); every answer is computed from that file and the
// calls. Parameters are named for what the callers pass, not for NativeAPI's names.
package nativelib;

import com.elretec.NVSSClient.ChannelObject;
import com.elretec.NVSSClient.DeviceObject;
import com.elretec.NVSSClient.NativeAPI;
import com.elretec.NVSSClient.PresetObject;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(NativeAPI.class)
public class ShadowNativeAPI {
    private static final int ERROR_NOT_FOUND = -1;
    private static final int ERROR_NOT_LOGGED_IN = -2;
    private static final int ERROR_UNSUPPORTED = -3;
    private static final int ERROR_WRONG_PASSWORD = -14;

    private static final AtomicLong nextHandle = new AtomicLong(1000);
    private static final Map<Long, Recorder> sessions = new ConcurrentHashMap<>();
    private static final Map<Long, Player> players = new ConcurrentHashMap<>();
    private static final Map<Long, Search> searches = new ConcurrentHashMap<>();
    private static volatile List<Recorder> recorders = null;

    private static class Search {
        volatile int percent = 0;
        volatile boolean abort = false;
    }

    @Implementation
    protected static void __staticInitializer__() {
        // System.loadLibrary("native-lib") is skipped: this class is the library.
    }

    /** Loading the library starts it afresh: no sessions, no players, settings read again. */
    @Implementation
    public static synchronized String stringFromJNI() {
        for (Player player : players.values()) {
            player.finish();
        }
        players.clear();
        sessions.clear();
        searches.clear();
        recorders = Recorder.load();
        return "native-lib stand-in: simulated network video recorder 1.0";
    }

    /** The simulated recorders, in the order of the settings file. */
    public static List<Recorder> recorders() {
        if (null == recorders) {
            stringFromJNI();
        }
        return recorders;
    }

    private static Recorder find(boolean isP2P, String address, int port) {
        for (Recorder recorder : recorders()) {
            if (isP2P ? recorder.serial.equals(address) : (recorder.address.equals(address) && recorder.port == port)) {
                return recorder;
            }
        }
        return null;
    }

    private static Recorder recorderOf(DeviceObject device) {
        return null == device ? null : sessions.get(device.objectHandle);
    }

    @Implementation
    public static int login(boolean isP2P, String address, int port, String user, String password, DeviceObject device) {
        Recorder recorder = find(isP2P, address, port);
        if (null == recorder) {
            return ERROR_NOT_FOUND;
        }
        device.objectHandle = nextHandle.incrementAndGet();
        sessions.put(device.objectHandle, recorder);
        return 0;
    }

    @Implementation
    public static int logout(DeviceObject device) {
        if (null == sessions.remove(device.objectHandle)) {
            return ERROR_NOT_LOGGED_IN;
        }
        stopAll("device-" + device.objectHandle);
        device.objectHandle = 0;
        return 0;
    }

    /** Ends the players a session started. */
    private static void stopAll(String owner) {
        for (Player player : new ArrayList<>(players.values())) {
            if (player.getName().equals(owner)) {
                players.remove(player.handle);
                player.finish();
            }
        }
    }

    @Implementation
    public static int playbackLogin(boolean isP2P, String address, int port, String user, String password, DeviceObject device) {
        Recorder recorder = find(isP2P, address, port);
        if (null == recorder) {
            return ERROR_NOT_FOUND;
        }
        if (!recorder.accepts(user, password)) {
            return ERROR_WRONG_PASSWORD;
        }
        device.remoteHandle = nextHandle.incrementAndGet();
        sessions.put(device.remoteHandle, recorder);
        return 0;
    }

    @Implementation
    public static int playbackLogout(DeviceObject device) {
        sessions.remove(device.remoteHandle);
        stopAll("playback-" + device.remoteHandle);
        device.remoteHandle = 0;
        return 0;
    }

    @Implementation
    public static int getDeviceChannelList(DeviceObject device) {
        Recorder recorder = recorderOf(device);
        if (null == recorder) {
            return ERROR_NOT_LOGGED_IN;
        }
        if (!recorder.accepts(device.getUser(), device.getPassword())) {
            return ERROR_WRONG_PASSWORD;
        }
        for (int i = 0; i < recorder.channels.size(); i++) {
            Recorder.Camera camera = recorder.channels.get(i);
            device.addPreviewChannelObject(new ChannelObject(i, camera.name, camera.right, true));
        }
        device.pushFlag = recorder.push;
        device.serverType = recorder.serverType;
        reportStatus(recorder, device.objectHandle);
        return 0;
    }

    /** Channel status through the notification callback: 0 online, 1 offline. */
    private static void reportStatus(Recorder recorder, long objectHandle) {
        int[] status = new int[recorder.channels.size()];
        for (int i = 0; i < status.length; i++) {
            status[i] = recorder.channels.get(i).online ? 0 : 1;
        }
        NativeAPI.NativeExceptionNotificationCallBack(-3, status.length, status, objectHandle);
    }

    @Implementation
    public static int getDeviceDIAndDOList(DeviceObject device) {
        Recorder recorder = recorderOf(device);
        if (null == recorder) {
            return ERROR_NOT_LOGGED_IN;
        }
        for (int i = 0; i < recorder.di.size(); i++) {
            device.addDIChannelObject(new ChannelObject(i, recorder.di.get(i), true, false));
        }
        for (int i = 0; i < recorder.doNames.size(); i++) {
            device.addDOChannelObject(new ChannelObject(i, recorder.doNames.get(i), true, recorder.doStates.get(i)));
        }
        return 0;
    }

    @Implementation
    public static int addP2PChannel(String channelName, String uid, String user, String password, DeviceObject device) {
        Recorder recorder = recorderOf(device);
        if (null == recorder) {
            return ERROR_NOT_LOGGED_IN;
        }
        for (JSONObject camera : recorder.p2pCameras) {
            if (camera.optString("uid").equals(uid)) {
                if (!camera.optString("user").equals(user) || !camera.optString("password").equals(password)) {
                    return ERROR_WRONG_PASSWORD;
                }
                int index;
                synchronized (recorder.channels) {
                    index = recorder.channels.size();
                    recorder.channels.add(new Recorder.Camera(channelName, camera.optBoolean("right", true), true));
                }
                device.updateChannelObject(new ChannelObject(index, channelName, camera.optBoolean("right", true), true));
                reportStatus(recorder, device.objectHandle);
                return 0;
            }
        }
        return ERROR_NOT_FOUND;
    }

    @Implementation
    public static int DOControl(int index, boolean isOpen, DeviceObject device) {
        Recorder recorder = recorderOf(device);
        if (null == recorder) {
            return ERROR_NOT_LOGGED_IN;
        }
        if (index < 0 || index >= recorder.doStates.size()) {
            return ERROR_NOT_FOUND;
        }
        recorder.doStates.set(index, isOpen);
        return 0;
    }

    @Implementation
    public static int setPushConfigInformation(String uid, String cid, String name, boolean isPush, int type, int[][] channels, DeviceObject device) {
        Recorder recorder = recorderOf(device);
        if (null == recorder) {
            return ERROR_NOT_LOGGED_IN;
        }
        if (0 == recorder.push) {
            return ERROR_UNSUPPORTED;
        }
        recorder.pushConfig = new Recorder.PushConfig(uid, cid, name, isPush, type, channels);
        return 0;
    }

    @Implementation
    public static int startPreviewChannel(boolean isP2P, String address, int port, int index, int streamType, DeviceObject device, ChannelObject channel) {
        Recorder recorder = recorderOf(device);
        if (null == recorder) {
            return ERROR_NOT_LOGGED_IN;
        }
        if (index < 0 || index >= recorder.channels.size() || !recorder.channels.get(index).online) {
            return ERROR_NOT_FOUND;
        }
        Player player = new Player(nextHandle.incrementAndGet(), device.objectHandle, index, recorder.channels.get(index), null, 0, 1 == streamType);
        return start(player, channel, "device-" + device.objectHandle);
    }

    private static int start(Player player, ChannelObject channel, String owner) {
        Player old = players.remove(channel.playerHandle);
        if (old != null) {
            old.finish();
        }
        player.setName(owner);
        channel.playerHandle = player.handle;
        players.put(player.handle, player);
        player.start();
        return 0;
    }

    private static int stop(ChannelObject channel) {
        Player player = players.remove(channel.playerHandle);
        if (null == player) {
            return ERROR_NOT_FOUND;
        }
        player.finish();
        return 0;
    }

    @Implementation
    public static int stopPreviewChannel(ChannelObject channel) {
        return stop(channel);
    }

    @Implementation
    public static int ptzControl(int index, int command, int mode, int speed, DeviceObject device) {
        Recorder recorder = recorderOf(device);
        if (null == recorder) {
            return ERROR_NOT_LOGGED_IN;
        }
        if (index < 0 || index >= recorder.channels.size()) {
            return ERROR_NOT_FOUND;
        }
        return recorder.channels.get(index).control(command, mode);
    }

    @Implementation
    public static int getPresetPosition(String user, String password, ChannelObject channel) {
        Recorder recorder = recorderOf(channel.getParent());
        if (null == recorder) {
            return ERROR_NOT_LOGGED_IN;
        }
        if (channel.getIndex() >= recorder.channels.size() || recorder.channels.get(channel.getIndex()).presets.isEmpty()) {
            return ERROR_NOT_FOUND;
        }
        List<JSONObject> presets = recorder.channels.get(channel.getIndex()).presets;
        for (int i = 0; i < presets.size(); i++) {
            channel.addPresetObject(new PresetObject(i + 1, presets.get(i).optString("name")));
        }
        return 0;
    }

    @Implementation
    public static int whichDaysHaveRecordDataInMonth(int year, int month, DeviceObject device) {
        Recorder recorder = sessions.get(device.remoteHandle);
        if (null == recorder) {
            return ERROR_NOT_LOGGED_IN;
        }
        int days = 0;
        for (Recorder.Recording recording : recorder.recordings) {
            if (recording.date.get(Calendar.YEAR) == year && recording.date.get(Calendar.MONTH) + 1 == month) {
                days |= 1 << (recording.date.get(Calendar.DAY_OF_MONTH) - 1);
            }
        }
        return days;
    }

    /** Sends the recordings of that day within the hours beginHour to endHour, both included. */
    @Implementation
    public static int searchRecordData(int year, int month, int day, int beginHour, int endHour, DeviceObject device) {
        Recorder recorder = sessions.get(device.remoteHandle);
        if (null == recorder) {
            return ERROR_NOT_LOGGED_IN;
        }
        Search search = new Search();
        searches.put(device.remoteHandle, search);
        List<Recorder.Recording> found = new ArrayList<>();
        for (Recorder.Recording recording : recorder.recordings) {
            if (recording.isOn(year, month, day) && recording.begin < (endHour + 1) * 3600 && recording.end >= beginHour * 3600) {
                found.add(recording);
            }
        }
        for (int i = 0; i < found.size() && !search.abort; i++) {
            Recorder.Recording r = found.get(i);
            NativeAPI.NativeRemoteSearchDataCallBack(r.channel, device.objectHandle, year, month, day,
                    r.begin / 3600, (r.begin % 3600) / 60, r.begin % 60, r.end / 3600, (r.end % 3600) / 60, r.end % 60,
                    r.type, r.id, (r.end - r.begin) * 1024);
            search.percent = (i + 1) * 100 / found.size();
            try {
                Thread.sleep(Player.FRAME_MILLIS);
            } catch (InterruptedException e) {
                break;
            }
        }
        search.percent = 100;
        return 0;
    }

    @Implementation
    public static int getSearchRecordDataProgressPercent(boolean isAbort, DeviceObject device) {
        Search search = searches.get(device.remoteHandle);
        if (null == search) {
            return 0;
        }
        if (isAbort) {
            search.abort = true;
        }
        return search.percent;
    }

    @Implementation
    public static int startPlaybackChannel(int index, int streamType, int windowIndex, int recordingId, int offset, DeviceObject device, ChannelObject channel) {
        Recorder recorder = sessions.get(device.remoteHandle);
        if (null == recorder) {
            return ERROR_NOT_LOGGED_IN;
        }
        Recorder.Recording recording = recorder.recording(recordingId);
        if (null == recording) {
            return ERROR_NOT_FOUND;
        }
        Recorder.Camera camera = recording.channel < recorder.channels.size() ? recorder.channels.get(recording.channel) : null;
        Player player = new Player(nextHandle.incrementAndGet(), device.objectHandle, recording.channel, camera, recording, offset, 1 == streamType);
        return start(player, channel, "playback-" + device.remoteHandle);
    }

    @Implementation
    public static int stopPlaybackChannel(int windowIndex, DeviceObject device, ChannelObject channel) {
        return stop(channel);
    }

    @Implementation
    public static int startPlayRecordFile(String path, ChannelObject channel) {
        List<Player.Frame> frames = Player.read(path);
        if (null == frames) {
            return ERROR_NOT_FOUND;
        }
        return start(new Player(nextHandle.incrementAndGet(), frames), channel, "file");
    }

    @Implementation
    public static int stopPlayRecordFile(ChannelObject channel) {
        return stop(channel);
    }

    @Implementation
    public static int playNextVideoFrame(ChannelObject channel) {
        Player player = players.get(channel.playerHandle);
        if (null == player) {
            return ERROR_NOT_FOUND;
        }
        player.step();
        return 0;
    }

    @Implementation
    public static int pauseOrRecoverPlay(boolean isPause, ChannelObject channel) {
        Player player = players.get(channel.playerHandle);
        if (null == player) {
            return ERROR_NOT_FOUND;
        }
        player.pause(isPause);
        return 0;
    }

    @Implementation
    public static int saveStreamToFile(String dir, String channelName, boolean isStart, ChannelObject channel) {
        Player player = players.get(channel.playerHandle);
        if (null == player) {
            return ERROR_NOT_FOUND;
        }
        return (isStart ? player.startSaving(dir, channelName) : player.stopSaving()) ? 0 : ERROR_UNSUPPORTED;
    }

    @Implementation
    public static int[] getCurrentPlayTime(ChannelObject channel) {
        Player player = players.get(channel.playerHandle);
        return null == player ? new int[]{0, 0, 0, -1} : player.currentPlayTime();
    }

    /** Log types in the search screen's order: all, sensor, motion, video lost, disk error, restart. */
    private static boolean isOfType(int type, int main, int sub) {
        switch (type) {
            case 0: return true;
            case 1: return 1 == main && (0 == sub || 5 == sub);
            case 2: return 1 == main && (1 == sub || 2 == sub);
            case 3: return 3 == main && (3 == sub || 4 == sub || 5 == sub);
            case 4: return 3 == main && (0 == sub || 1 == sub || 7 == sub);
            case 5: return 3 == main && 6 == sub;
            default: return false;
        }
    }

    @Implementation
    public static int searchLog(int type, String begin, String end, DeviceObject device) {
        Recorder recorder = recorderOf(device);
        if (null == recorder) {
            return ERROR_NOT_LOGGED_IN;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date from, to;
        try {
            from = format.parse(begin);
            to = format.parse(end);
        } catch (ParseException e) {
            return ERROR_UNSUPPORTED;
        }
        for (JSONObject log : recorder.logs) {
            Calendar time = Recorder.day(log.optInt("daysAgo"));
            time.add(Calendar.SECOND, Recorder.seconds(log.optString("time")));
            int channel = log.optInt("channel", -1);
            int main = log.optInt("main"), sub = log.optInt("sub");
            if (!time.getTime().before(from) && !time.getTime().after(to) && isOfType(type, main, sub)) {
                String channelName = channel >= 0 && channel < recorder.channels.size() ? recorder.channels.get(channel).name : "";
                NativeAPI.NativeRemoteLogInformationCallBack(device.getName(), channelName, main, sub,
                        format.format(time.getTime()), log.optString("detail"), false, device.objectHandle);
            }
        }
        NativeAPI.NativeRemoteLogInformationCallBack(device.getName(), "", 0, 0, "", "", true, device.objectHandle);
        return 0;
    }
}
