/*
 * Holds one channel of a DeviceObject: its index, name, rights, selection and DO switch state,
 * plus its record files and preset positions. It starts live preview, remote playback or local
 * record file playback through NativeAPI, passing itself so decoded frames come back through
 * inputImageData. Each start first records the target VideoWindow, then makes the native call on a
 * new thread and clears the window if that call fails. Frames reach the window only while it still
 * shows this channel. setParent must be called before preview, playback or preset calls, since
 * those read the parent device's connection settings.
 */
package com.elretec.NVSSClient;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ChannelObject {
    /**
     * Public native-side handles; they are not read or written in this class's own code.
     */
    public long objectHandle;
    public long playerHandle;

    private int index;
    private String name;
    /**
     * Starts at 0 and changes only through setStatus.
     */
    private int status = 0;
    private boolean haveRight;
    private boolean selected = false;
    private boolean switchDO;

    /**
     * The window this channel is drawing into; null when nothing is playing or a start failed.
     */
    private VideoWindow videoWindow = null;

    private DeviceObject parent;

    /**
     * Package-visible list that addVirtualFileObject fills and the index getters read.
     */
    List<VirtualFileObject> listForRecordFile = new ArrayList<>();
    List<PresetObject> presetObjectList = new ArrayList<>();

    public ChannelObject(int index, String name, boolean haveRight, boolean isOn) {
        this.index = index;
        this.name = name;
        this.haveRight = haveRight;
        this.switchDO = isOn;
    }

    public void setParent(DeviceObject parent) {
        this.parent = parent;
    }                           // 设置父对象
    public DeviceObject getParent() {
        return parent;
    }                                       // 获取父对象

    public int getIndex() {
        return index;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public int getStatus() {
        return status;
    }
    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isHaveRight() {
        return haveRight;
    }                                   // 查询当前用户是否具有访问此频道的权限

    public void setSelected(boolean selected) {
        this.selected = selected;
    }                                   // 设置通道是否被选择
    public boolean isSelected() {
        return selected;
    }                                           // 查询通道是否被选择

    public void setSwitchDO(boolean isOn) {
        this.switchDO = isOn;
    }                                       // 设置此通道绑定的DO的开关状态
    public boolean isSwitchDO() {
        return switchDO;
    }                                               // 查询此通道绑定的DO的开关状态

    public VideoWindow getVideoWindow() {
        return videoWindow;
    }                           // 获取通道所在的视频窗口对象，若没有，将返回null

    public void addVirtualFileObject(VirtualFileObject virtualFileObject) {
        listForRecordFile.add(virtualFileObject);
    }
    public int getVirtualFileObjectsCount() {
        return listForRecordFile.size();
    }
    public VirtualFileObject getVirtualFileObjectByIndex(int index) {
        return listForRecordFile.get(index);
    }

    // 增加预置位
    public boolean addPresetObject(PresetObject presetObject) {
        // Returns the result of List.add, which for ArrayList is always true.
        return presetObjectList.add(presetObject);
    }
    // 获取对应索引的预置点
    public PresetObject getPresetObjectByLocation(int location) {
        return presetObjectList.get(location);
    }
    // 返回预置点列表
    public List<String> getPresetObjectNameList()
    {
        // Names come out in preset order, so a name's position here is the location accepted by
        // getPresetObjectByLocation.
        List<String> list =  new ArrayList<>();
        for (int i = 0; i < presetObjectList.size(); i++) {
            PresetObject presetObject = presetObjectList.get(i);
            list.add(presetObject.getName());
        }
        return  list;
    }
    // 在视频窗口中开始预览（异步）
    public void asyncStartPreviewAtVideoWindow(final VideoWindow videoWindow) {
        // Set before the thread starts so that frames arriving during or just after the native
        // start already find their window.
        this.videoWindow = videoWindow;


        // Inside the Runnable, "this" would mean the Runnable, so the channel is captured here.
        final ChannelObject object = this;

        (new Thread(new Runnable() {
            @Override
            public void run() {
                // The first argument is true only when the parent's connect type equals 1; the
                // stream type is the parent's live stream setting.
                int error = NativeAPI.startPreviewChannel(
                        (1 == parent.getConnectType()),
                        parent.getAddress(),
                        parent.getPort(),
                        index,
                        parent.getStreamType(),
                        parent,
                        object);

                if (0 != error) {
                    // On failure the window link is dropped, so inputImageData ignores this
                    // channel and stopPlayback skips its native call.
                    object.videoWindow = null;
                    Log.e("JST", object.getName() + " StartPreviewChannel() fail, return " + error);
                }
            }
        })).start();
    }
    // 停止预览
    public void stopPreview() {
        NativeAPI.stopPreviewChannel(this);
        // Cleared after the native stop, so frames still in flight are ignored.
        videoWindow = null;
    }
    // 获取预置位信息
    public boolean getPresetPositionInformation() {
        // Cleared first so a repeated query doesn't append presets to the old ones; the method
        // returns true only when the native call returns 0.
        presetObjectList.clear();
        return (0 == NativeAPI.getPresetPosition(parent.getUser(), parent.getPassword(), this));
    }
    // 在视频窗口中开始回放（异步）
    public void asyncStartPlaybackAtVideoWindow(final VideoWindow videoWindow, final int fileIndex, final int offset) {
        this.videoWindow = videoWindow;

        // The window index is read now, on the caller's thread, and passed to the native start as
        // the playback slot; stopPlayback later passes the same window's index.
        final int windowIndex = videoWindow.getIndex();

        final ChannelObject object = this;

        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Uses the parent's playback stream type, which is separate from the stream type
                // used for live preview.
                int error = NativeAPI.startPlaybackChannel(
                        object.getIndex(),
                        object.getParent().getPlaybackStreamType(),
                        windowIndex,
                        fileIndex,
                        offset,
                        object.getParent(),
                        object);

                if (0 != error) {
                    object.videoWindow = null;
                    Log.e("JST", object.getName() + " startPlaybackChannel fail, return " + error);
                }
            }
        })).start();
    }
    // 停止回放
    public void stopPlayback() {
        // Without a current video window (stopped already, or the start failed) there is nothing
        // to stop.
        if (null != videoWindow) {
            NativeAPI.stopPlaybackChannel(videoWindow.getIndex(), parent, this);
        }
        videoWindow = null;
    }
    // 在视频窗口中开始播放本地录像文件（异步）
    public void asyncStartPlayRecordFileAtVideoWindow(final VideoWindow videoWindow, final String path) {
        this.videoWindow = videoWindow;

        // The file is named after the channel. For example, directory "dir" and channel name
        // "cam1" give "dir/cam1".
        final String pathName = path + "/" + name;
        final ChannelObject object = this;

        (new Thread(new Runnable() {
            @Override
            public void run() {
                int error = NativeAPI.startPlayRecordFile(pathName, object);

                if (0 != error) {
                    object.videoWindow = null;
                    Log.e("JST", object.getName() + " startPlayRecordFile fail, return " + error);
                }
            }
        })).start();
    }
    // 停止播放本地录像文件
    public void stopPlayRecordFile() {
        NativeAPI.stopPlayRecordFile(this);
        // As with stopPreview, the window is cleared after the native stop.
        videoWindow = null;
    }

    public void inputImageData(byte[] buffer, int length, int width, int height) {
        // The identity check drops frames once the window has been given to another channel, even
        // when this channel never cleared its own reference.
        if ((null != videoWindow) && (this == videoWindow.getChannelObject())) {
            videoWindow.inputImageData(buffer, length, width, height);
        }
    }
}
