/*
 * Loads native-lib and declares the native calls for login, channel listing, preview, PTZ, record
 * search, playback, log search and local file playback, each taking the DeviceObject or
 * ChannelObject it acts on. Its static callback methods receive results tagged with native
 * handles, find the matching DeviceObject or ChannelObject through the NVSSClient singleton, and
 * push channel status, video frames, search records or log entries into it. Callbacks that touch
 * an activity hand that work to its UI thread with runOnUiThread.
 */
package com.elretec.NVSSClient;

public class NativeAPI {
    static {
        // Runs once when the class initializes, before any native method can be called; the
        // NVSSClient constructor triggers it.
        System.loadLibrary("native-lib");
    }

    // notification code
    private static final int NETWORK_NOTIFICATION_CODE_CHANNEL_STATUS = -3;
    /**
     * Player message for a local record file reaching its end; NativePlayerMessageNotifyCallBack
     * closes the playback window when it arrives.
     */
    private static final int LOCAL_RECORD_FILE_PLAYER_OVER            = 1;


    public static native String stringFromJNI();


    public static native int login(final boolean isP2P, final String ip, final int port, final String userName, final String userPassword, DeviceObject deviceObject);
    public static native int logout(DeviceObject deviceObject);
    public static native int playbackLogin(final boolean isP2P, final String ip, final int port, final String userName, final String userPassword, DeviceObject deviceObject);
    public static native int playbackLogout(DeviceObject deviceObject);

    public static native int getDeviceChannelList(DeviceObject deviceObject);
    public static native int getDeviceDIAndDOList(DeviceObject deviceObject);
    public static native int addP2PChannel(final String channelName, final String uid, final String userName, final String userPassword, DeviceObject deviceObject);
    public static native int DOControl(int index, boolean isOpen, DeviceObject deviceObject);
    public static native int setPushConfigInformation(String uid, String cid, String deviceName, boolean isPush, int pushType, int[][] pushChannelConfigs, DeviceObject deviceObject);

    public static native int startPreviewChannel(boolean isP2P, String ip, int port, int channelIndex, int streamType, DeviceObject deviceObject, ChannelObject channelObject);
    public static native int stopPreviewChannel(ChannelObject channelObject);

    public static native int ptzControl(int channelIndex, int command, int stop, int speed, DeviceObject deviceObject);
    public static native int getPresetPosition(String userName, String userPassword, ChannelObject channelObject);

    public static native int whichDaysHaveRecordDataInMonth(int year, int month, DeviceObject deviceObject);
    public static native int searchRecordData(int year, int month, int day, int beginHour, int endHour, DeviceObject deviceObject);
    public static native int startPlaybackChannel(int channelIndex, int streamType, int windowIndex, int fileIndex, int offset, DeviceObject deviceObject, ChannelObject channelObject);
    public static native int stopPlaybackChannel(int windowIndex, DeviceObject deviceObject, ChannelObject channelObject);
    public static native int getSearchRecordDataProgressPercent(boolean isAbort, DeviceObject deviceObject);

    public static native int searchLog(int logType, String startTime, String endTime, DeviceObject deviceObject);

    public static native int startPlayRecordFile(String fileName, ChannelObject channelObject);
    public static native int stopPlayRecordFile(ChannelObject channelObject);
    public static native int playNextVideoFrame(ChannelObject channelObject);
    public static native int pauseOrRecoverPlay(boolean isPause, ChannelObject channelObject);
    public static native int saveStreamToFile(String path, String channelName, boolean isStart, ChannelObject channelObject);
    public static native int[] getCurrentPlayTime(ChannelObject channelObject);


    /**
     * Only the channel status code is handled. status holds one value per channel by position, and
     * the loop stops at the smaller of size and the device's channel count, so a device with 4
     * channels and size 2 only compares channels 0 and 1.
     */
    public static void NativeExceptionNotificationCallBack(int code, int size, int[] status, long objectHandle) {
        if (NETWORK_NOTIFICATION_CODE_CHANNEL_STATUS == code) {
            DeviceObject deviceObject = NVSSClient.getInstance().getDeviceObjectByHandle(objectHandle);
            if (null != deviceObject) {
                boolean isChanged = false;

                for (int i = 0; (i < deviceObject.getChannelObjectsCount()) && (i < size); i++) {
                    ChannelObject channelObject = deviceObject.getChannelObjectByIndex(i);

                    if (channelObject.getStatus() != status[i]) {
                        channelObject.setStatus(status[i]);

                        isChanged = true;
                    }
                }

                // channelStautsChanged runs at most once per call, and only when at least one
                // status actually differed.
                if (isChanged) {
                    deviceObject.channelStautsChanged();
                }
            }
        }
    }

    /**
     * An objectHandle of 0 marks local file playback, which belongs to no device; such frames go
     * to channelForPlayback only when its playerHandle matches. Otherwise the device is found by
     * handle and the channel by player handle, and frames with no match are dropped.
     */
    public static void NativeImageDataCallBack(long channelHandle, byte[] dataBytes, final int dataSize, final int width, final int height, long objectHandle) {
        if (0 == objectHandle) {
            ChannelObject channelObject = NVSSClient.getInstance().channelForPlayback;

            if (channelObject != null && channelHandle == channelObject.playerHandle) {
                channelObject.inputImageData(dataBytes, dataSize, width, height);
            }
        } else {
            DeviceObject deviceObject = NVSSClient.getInstance().getDeviceObjectByHandle(objectHandle);
            if (deviceObject != null) {
                ChannelObject channelObject = deviceObject.getChannelObjectByPlayerHandle(channelHandle);
                if (channelObject != null) {
                    channelObject.inputImageData(dataBytes, dataSize, width, height);
                }
            }
        }
    }

    public static void NativeRemoteSearchDataCallBack(final int index, long objectHandle, final int year, final int month, final int day, final int startHour, final int startMinute, final int startSecond, final int endHour, final int endMinute, final int endSecond, final int mode, final int id, final int size) {
        // Each call delivers one recorded segment for the remote playback channel at index, added
        // to deviceObjectOfRemoteSearch; nothing happens while that field is null.
        DeviceObject deviceObject = NVSSClient.getInstance().deviceObjectOfRemoteSearch;

        if (deviceObject != null) {
            VirtualFileObject virtualFileObject = new VirtualFileObject(year, month, day, startHour, startMinute, startSecond, endHour, endMinute, endSecond, mode, id, size);

            if (index < deviceObject.getRemotePlaybackChannelObjectsCount()) {
                deviceObject.getRemotePlaybackChannelObjectByIndex(index).addVirtualFileObject(virtualFileObject);
            } else {
                // When index lies past the existing remote playback channels, every missing slot
                // up to index is created so positions stay aligned. Slots with a live channel copy
                // its index and name; the rest get a generated CAMERA name from the current count.
                // Example: 1 existing remote channel, 2 live channels, index 3: slot 1 copies live
                // channel 1, slots 2 and 3 are generated, and only slot 3 receives the segment.
                for (int i = deviceObject.getRemotePlaybackChannelObjectsCount(); i <= index; i++) {
                    ChannelObject channelObject;

                    if (i < deviceObject.getChannelObjectsCount()) {
                        ChannelObject _channelObject = deviceObject.getChannelObjectByIndex(i);

                        channelObject = new ChannelObject(_channelObject.getIndex(), _channelObject.getName(), true, true);
                    } else {
                        channelObject = new ChannelObject(deviceObject.getRemotePlaybackChannelObjectsCount(), String.format("CAMERA %02d", deviceObject.getRemotePlaybackChannelObjectsCount()), true, true);
                    }

                    if (index == i) {
                        channelObject.addVirtualFileObject(virtualFileObject);
                    }

                    deviceObject.addRemotePlaybackChannelObject(channelObject);
                }
            }
        }
    }

    public static void NativePlayerMessageNotifyCallBack(long channelHandle, int message, long objectHandle) {
        switch (message) {
            // Only the end of a local record file is handled; every other message is ignored.
            case LOCAL_RECORD_FILE_PLAYER_OVER:
                ChannelObject channelObject = NVSSClient.getInstance().channelForPlayback;

                // The channel must still be the current local playback channel and be bound to a
                // window that has an activity; the cast below requires that activity to be a
                // LocalPlaybackActivity.
                if ((channelObject != null) && (channelHandle == channelObject.playerHandle)
                        && (channelObject.getVideoWindow() != null)
                        && (channelObject.getVideoWindow().getActivity() != null)) {
                    final LocalPlaybackActivity localPlaybackActivity = (LocalPlaybackActivity) channelObject.getVideoWindow().getActivity();

                    // Closing the window changes views, which Android allows only on the main
                    // thread.
                    localPlaybackActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            localPlaybackActivity.onClickCloseOne(null);
                        }
                    });
                }

                break;

            default:
                // do nothing
                break;
        }
    }

    public static void NativeRemoteLogInformationCallBack(final String deviceName, final String channelName, final int mainType, final int subType, final String dateTime, final String detail, boolean isOver, long objectHandle) {
        // Entries are appended to the device found by handle until a call with isOver true, which
        // instead tells the device's activity, cast to LogSearchActivity, that the search ended;
        // unknown handles are ignored.
        DeviceObject deviceObject = NVSSClient.getInstance().getDeviceObjectByHandle(objectHandle);

        if (deviceObject != null) {
            if (isOver) {
                final LogSearchActivity logSearchActivity = (LogSearchActivity) deviceObject.getActivity();

                logSearchActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        logSearchActivity.searchLogOver();
                    }
                });
            } else {
                LogObject logObject = new LogObject(deviceName, channelName, mainType, subType, dateTime, detail);
                deviceObject.addLogObject(logObject);
            }
        }
    }

}
