// Part of the stand-in for native-lib: a player thread that sends RGB24 frames of a live camera,
// a recording or a saved file through NativeAPI.NativeImageDataCallBack, ten per second, and
// records what it shows into a saved file on request.
package nativelib;

import com.elretec.NVSSClient.NativeAPI;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

class Player extends Thread {
    static final int FRAME_MILLIS = 100;
    private static final String MAGIC = "NVSS-SIM-RECORD";

    final long handle;
    private final long objectHandle;
    private final int index;
    private final Recorder.Camera camera;
    private final Recorder.Recording recording;
    private final List<Frame> file;
    private final int width, height;
    private int tenths;
    private int position = 0;
    private boolean paused = false;
    private int steps = 0;
    private volatile boolean stopped = false;
    private volatile Frame shown = null;
    private Saver saver = null;

    /** Live (recording null) or remote playback from offset seconds into the recording. */
    Player(long handle, long objectHandle, int index, Recorder.Camera camera, Recorder.Recording recording, int offset, boolean subStream) {
        this.handle = handle;
        this.objectHandle = objectHandle;
        this.index = index;
        this.camera = camera;
        this.recording = recording;
        this.file = null;
        // The picture size is fixed here, 160 by 120 for the main stream and 80 by 60 for the sub
        // stream, whichever camera is asked for.
        this.width = subStream ? 80 : 160;
        this.height = subStream ? 60 : 120;
        // The position counts tenths of a second of the day, and a negative offset counts as zero;
        // offset 5 into a recording beginning at second 3600 starts at 36050.
        this.tenths = recording == null ? 0 : (recording.begin + Math.max(0, offset)) * 10;
        setDaemon(true);
    }

    /** Local playback of a saved file. */
    Player(long handle, List<Frame> file) {
        this.handle = handle;
        this.objectHandle = 0;
        this.index = 0;
        this.camera = null;
        this.recording = null;
        this.file = file;
        this.width = this.height = 0;
        setDaemon(true);
    }

    @Override
    public void run() {
        while (!stopped) {
            Frame frame;
            synchronized (this) {
                // While paused with no step pending, the thread waits up to one frame time;
                // pause(false) and step() wake it early through notifyAll.
                if (paused && 0 == steps) {
                    waitQuietly(FRAME_MILLIS);
                    continue;
                }
                if (steps > 0) {
                    steps--;
                }
                frame = next();
                if (null == frame) {
                    if (file != null) {
                        stopped = true;
                        NativeAPI.NativePlayerMessageNotifyCallBack(handle, 1, 0);
                    } else {
                        paused = true;
                    }
                    continue;
                }
                shown = frame;
                if (saver != null) {
                    saver.write(frame);
                }
            }
            NativeAPI.NativeImageDataCallBack(handle, frame.rgb, frame.rgb.length, frame.width, frame.height, objectHandle);
            sleepQuietly(FRAME_MILLIS);
        }
        synchronized (this) {
            if (saver != null) {
                saver.close();
            }
        }
    }

    private Frame next() {
        if (file != null) {
            return position < file.size() ? file.get(position++) : null;
        }
        if (recording == null) {
            Calendar now = Calendar.getInstance();
            double[] ptz = camera.state();
            int time = (now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND)) * 10;
            // Live frames are drawn from the camera's simulated PTZ state and the wall clock, not
            // from any received stream.
            return new Frame(time, width, height, picture(index, width, height, ptz[0], ptz[1], ptz[2]));
        }
        if (tenths > recording.end * 10) {
            return null;
        }
        // The marker crosses the picture once a minute of recorded time.
        double x = (tenths % 600) / 300.0 - 1;
        Frame frame = new Frame(tenths, width, height, picture(index, width, height, x, 0, 1));
        tenths++;
        return frame;
    }

    /**
     * A plain picture in the channel's colour with a white square at (x, y), both in -1..1, y down.
     * Rows are written bottom-up, as GLVideoView draws them.
     */
    static byte[] picture(int index, int width, int height, double x, double y, double zoom) {
        int rgb = java.awt.Color.HSBtoRGB((index * 0.27f) % 1.0f, 0.7f, 0.8f);
        byte[] bytes = new byte[width * height * 3];
        // The marker side is a sixth of the height times zoom, so 20 pixels at 120 rows and zoom
        // 1, and 80 at zoom 4.
        int size = (int) (height / 6 * zoom);
        int cx = (int) (width / 2 + x * width / 2), cy = (int) (height / 2 + y * height / 2);
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                boolean marker = Math.abs(column - cx) <= size / 2 && Math.abs(row - cy) <= size / 2;
                int i = ((height - 1 - row) * width + column) * 3;
                bytes[i] = marker ? (byte) 255 : (byte) (rgb >> 16);
                bytes[i + 1] = marker ? (byte) 255 : (byte) (rgb >> 8);
                bytes[i + 2] = marker ? (byte) 255 : (byte) rgb;
            }
        }
        return bytes;
    }

    void finish() {
        stopped = true;
        interrupt();
    }

    synchronized void pause(boolean isPause) {
        paused = isPause;
        notifyAll();
    }

    synchronized void step() {
        paused = true;
        steps++;
        notifyAll();
    }

    /** {hour, minute, second, 0} of the frame shown, {0, 0, 0, -1} before the first one. */
    int[] currentPlayTime() {
        Frame frame = shown;
        if (null == frame) {
            return new int[]{0, 0, 0, -1};
        }
        int second = frame.tenths / 10;
        return new int[]{second / 3600, (second % 3600) / 60, second % 60, 0};
    }

    synchronized boolean startSaving(String dir, String channelName) {
        if (saver != null) {
            return false;
        }
        Calendar date = recording == null ? Calendar.getInstance() : recording.date;
        try {
            saver = new Saver(new File(dir), channelName, date);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    synchronized boolean stopSaving() {
        if (null == saver) {
            return false;
        }
        boolean result = saver.close();
        saver = null;
        return result;
    }

    private void waitQuietly(long millis) {
        try {
            wait(millis);
        } catch (InterruptedException e) {
            // stopped
        }
    }

    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // stopped
        }
    }

    static class Frame {
        final int tenths, width, height;
        final byte[] rgb;

        Frame(int tenths, int width, int height, byte[] rgb) {
            this.tenths = tenths;
            this.width = width;
            this.height = height;
            this.rgb = rgb;
        }
    }

    /** Reads a file written by Saver; null when it is missing or not such a file. */
    static List<Frame> read(String path) {
        List<Frame> frames = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new InflaterInputStream(new FileInputStream(path)))) {
            if (!MAGIC.equals(in.readUTF())) {
                return null;
            }
            while (true) {
                int tenths;
                try {
                    tenths = in.readInt();
                } catch (EOFException e) {
                    break;
                }
                int width = in.readShort(), height = in.readShort();
                byte[] rgb = new byte[width * height * 3];
                in.readFully(rgb);
                frames.add(new Frame(tenths, width, height, rgb));
            }
        } catch (IOException e) {
            return null;
        }
        return frames;
    }

    /** The stand-in's own record format: a marker, then each frame's time, size and pixels. */
    private static class Saver {
        private final File dir;
        private final File part;
        private final String channelName;
        private final Calendar date;
        private final DataOutputStream out;
        private int first = -1, last = -1;

        Saver(File dir, String channelName, Calendar date) throws IOException {
            this.dir = dir;
            this.channelName = channelName;
            this.date = date;
            this.part = new File(dir, channelName + ".part");
            this.out = new DataOutputStream(new DeflaterOutputStream(new FileOutputStream(part)));
            out.writeUTF(MAGIC);
        }

        void write(Frame frame) {
            try {
                out.writeInt(frame.tenths);
                out.writeShort(frame.width);
                out.writeShort(frame.height);
                out.write(frame.rgb);
                first = first < 0 ? frame.tenths : first;
                last = frame.tenths;
            } catch (IOException e) {
                // the disk is full: the frame is lost
            }
        }

        boolean close() {
            try {
                out.close();
            } catch (IOException e) {
                return false;
            }
            if (first < 0) {
                // Nothing was shown while saving: no file.
                part.delete();
                return false;
            }
            // The name ends in .mp4, but the file holds the deflated frame format that read()
            // accepts.
            String name = String.format("%s_%04d_%02d_%02d_%s-%s.mp4", channelName, date.get(Calendar.YEAR),
                    date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH), time(first), time(last));
            return part.renameTo(new File(dir, name));
        }

        private static String time(int tenths) {
            int second = tenths / 10;
            return String.format("%02d-%02d-%02d", second / 3600, (second % 3600) / 60, second % 60);
        }
    }
}
