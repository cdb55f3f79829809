/*
 * Keeps one process-wide client holding the saved device list, push message history, push
 * identifiers and the video window layouts for preview and playback. loadDeviceObjects opens the
 * private SQLite database and must run before any method that writes to it, since db stays null
 * until then. Each device change is written to the DEVICELIST table first, then mirrored in
 * listDeviceObjects, where the device is reconnected in the background. NativeAPI callbacks reach
 * the same state through getInstance, finding devices by native handle and reading
 * channelForPlayback and deviceObjectOfRemoteSearch.
 */
package com.elretec.NVSSClient;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class NVSSClient {
    /**
     * Upper bound on video windows per layout and the size of the three ChannelObject group
     * arrays, so any window count used to index them must stay at or below 16.
     */
    public static final int MAX_DIVIDED_NUMBER = 16;
    private int playType;

    private boolean isFirstInit = true;
    private SQLiteDatabase db = null;
    private String pushUID = "";
    private String pushCID = "";
    private List<String> listPushMessages = new ArrayList<String>();
    private List<DeviceObject> listDeviceObjects = new ArrayList<DeviceObject>();

    /**
     * Created eagerly when the class is first used, so the constructor runs once per process.
     */
    private static NVSSClient ourInstance = new NVSSClient();

    public static NVSSClient getInstance() {
        return ourInstance;
    }

    private NVSSClient() {
        // Calling a native method forces NativeAPI to initialize, which loads native-lib before
        // any device is connected.
        NativeAPI.stringFromJNI();

        // The device serial number serves as the push user id returned by getPushUID.
        pushUID = android.os.Build.SERIAL;
        Log.d("JST", "UID: " + pushUID);
    }

    /**
     * Returns true only on the first call in the process and false afterwards, because the flag is
     * cleared as it is read.
     */
    public boolean isFirstInit() {
        boolean result = false;

        if (isFirstInit) {
            isFirstInit = false;
            result = true;
        }

        return result;
    }

    // initialize and load all device informations which have been added before
    public void loadDeviceObjects(Context context) {
        // load all device informations
        db = context.openOrCreateDatabase("DeviceList.db", Context.MODE_PRIVATE, null);

        if (db != null) {
            // Push messages are stored as a single text column, one row per message, in insertion
            // order.
            String sql = "CREATE TABLE IF NOT EXISTS " + "PUSHMESSAGELIST" + "(" + "Message" + " TEXT" + ")";
            db.execSQL(sql);

            sql = "SELECT * FROM " + "PUSHMESSAGELIST";
            Cursor cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                // Inserting at the front reverses the table order so the newest message comes
                // first: rows A, B, C load as C, B, A, the same order addPushMessage keeps.
                listPushMessages.add(0, cursor.getString(0));

                cursor.moveToNext();
            }
            cursor.close();


            // connect to every network device and get the information
            sql = "CREATE TABLE IF NOT EXISTS " + "DEVICELIST" + "("
                + "ConnectType" + " TEXT, "
                + "Name" + " TEXT, "
                + "Address" + " TEXT, "
                + "Port" + " TEXT, "
                + "UserName" + " TEXT, "
                + "UserPassword" + " TEXT, "
                + "StreamType" + " TEXT"
                + ")";
            // Every column is TEXT; addDeviceObject writes numbers as strings and this method
            // reads them back with getInt, relying on SQLite converting numeric text.
            db.execSQL(sql);

            sql = "SELECT * FROM " + "DEVICELIST";
            cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                // Column order must match the constructor arguments: connect type, name, address,
                // port, user, password, stream type.
                DeviceObject deviceObject = new DeviceObject(cursor.getInt(0), cursor.getString(1),
                    cursor.getString(2), cursor.getInt(3), cursor.getString(4), cursor.getString(5),
                    cursor.getInt(6));
                listDeviceObjects.add(deviceObject);

                // Each device starts connecting in the background, so this method returns before
                // any device is online.
                deviceObject.asyncConnectAndGetInformation();
                cursor.moveToNext();
            }
            cursor.close();
        }
    }


    // for push message
    public void addPushMessage(String messsage) {
        // Needs db opened by loadDeviceObjects; the message is bound as a parameter, so quotes in
        // it are stored as given.
        String sql = "INSERT INTO " + "PUSHMESSAGELIST" + " VALUES (?)";
        db.execSQL(sql, new Object[] { messsage });

        // Front insertion keeps the list newest first, matching the order loadDeviceObjects
        // builds.
        listPushMessages.add(0, messsage);
    }

    /**
     * Empties both the table and the list, so the count drops to zero and stays empty after a
     * restart.
     */
    public void cleanPushMessages() {
        String sql = "DELETE FROM " + "PUSHMESSAGELIST";
        db.execSQL(sql);

        listPushMessages.clear();
    }

    public int getPushMessagesCount() {
        return listPushMessages.size();
    }

    /**
     * Index 0 is the newest message; an index outside 0 to count minus one throws from List.get.
     */
    public String getPushMessageByIndex(int index) {
        return listPushMessages.get(index);
    }


    // for network device
    public void addDeviceObject(DeviceObject deviceObject) {
        // Values follow the table's column order, with numeric fields stored as decimal text;
        // later updates and deletes find this row by Name, so the name acts as its key.
        String sql = "INSERT INTO " + "DEVICELIST" + " VALUES (?, ?, ?, ?, ?, ?, ?)";
        db.execSQL(sql, new Object[] {
            String.valueOf(deviceObject.getConnectType()),
            deviceObject.getName(),
            deviceObject.getAddress(),
            String.valueOf(deviceObject.getPort()),
            deviceObject.getUser(),
            deviceObject.getPassword(),
            String.valueOf(deviceObject.getStreamType()) });

        // This exact instance is the one later returned by the lookups and changed in place by
        // modifyDeviceObject.
        listDeviceObjects.add(deviceObject);

        deviceObject.asyncConnectAndGetInformation();
    }

    /**
     * The argument only carries new values: the device already in the list is found by name and
     * updated in place, so references held elsewhere stay valid. An unknown name changes nothing,
     * and the name itself cannot be changed here since it is the match key.
     */
    public void modifyDeviceObject(DeviceObject deviceObject) {
        DeviceObject _deviceObject = getDeviceObjectByName(deviceObject.getName());
        if(_deviceObject != null){
            String sql = "UPDATE " + "DEVICELIST" + " SET "
                + "ConnectType = ?, "
                + "Address = ?, "
                + "Port = ?, "
                + "UserName = ?, "
                + "UserPassword = ?, "
                + "StreamType = ? "
                + "WHERE " + "Name = ?";
            db.execSQL(sql, new Object[] {
                String.valueOf(deviceObject.getConnectType()),
                deviceObject.getAddress(),
                String.valueOf(deviceObject.getPort()),
                deviceObject.getUser(),
                deviceObject.getPassword(),
                String.valueOf(deviceObject.getStreamType()),
                deviceObject.getName() });

            // Disconnecting before the fields change ends the session opened with the old address
            // and credentials; reconnecting afterwards uses the new ones.
            _deviceObject.disconnectAndCleanInformation();
            _deviceObject.modifyDeviceObjectInformation(deviceObject.getConnectType(),
                deviceObject.getAddress(), deviceObject.getPort(), deviceObject.getUser(),
                deviceObject.getPassword(), deviceObject.getStreamType());
            _deviceObject.asyncConnectAndGetInformation();
        }
    }

    /**
     * The row is deleted by name, while the list removal goes through List.remove, which matches
     * with equals.
     */
    public void removeDeviceObject(DeviceObject deviceObject) {
        String sql = "DELETE FROM " + "DEVICELIST" + " WHERE " + "Name = ?";
        db.execSQL(sql, new Object[] { deviceObject.getName() });

        deviceObject.disconnectAndCleanInformation();
        listDeviceObjects.remove(deviceObject);
    }

    /**
     * Indexes follow insertion order, the same order loadDeviceObjects reads rows in.
     */
    public DeviceObject getDeviceObjectByIndex(int index) {
        return listDeviceObjects.get(index);
    }

    public DeviceObject getDeviceObjectByName(String name) {
        for (int i = 0; i < listDeviceObjects.size(); i++) {
            DeviceObject deviceObject = listDeviceObjects.get(i);

            if (deviceObject.getName().equals(name)) {
                return deviceObject;
            }
        }

        return null;
    }

    /**
     * Matches the native handle stored on each device, as the NativeAPI callbacks need; returns
     * null when no device carries that handle.
     */
    public DeviceObject getDeviceObjectByHandle(long objectHandle) {
        for (int i = 0; i < listDeviceObjects.size(); i++) {
            DeviceObject deviceObject = listDeviceObjects.get(i);

            if (objectHandle == deviceObject.objectHandle) {
                return deviceObject;
            }
        }

        return null;
    }

    /**
     * Matches by name rather than identity, returning the first index with an equal name, or -1
     * when none matches.
     */
    public int getIndexOfDeviceObject(DeviceObject deviceObject) {
        int ret = -1;

        for (int i = 0; i < listDeviceObjects.size(); i++) {
            DeviceObject _deviceObject = listDeviceObjects.get(i);

            if (deviceObject.getName().equals(_deviceObject.getName())) {
                ret = i;
                break;
            }
        }

        return ret;
    }

    public int getDeviceObjectsCount() {
        return listDeviceObjects.size();
    }

    public boolean containsDeviceObjectName(String name) {
        for (int i = 0; i < listDeviceObjects.size(); i++) {
            DeviceObject deviceObject = listDeviceObjects.get(i);

            if (deviceObject.getName().equals(name)) {
                return true;
            }
        }

        return false;
    }


    public void setPlayType(int playType) {
        this.playType = playType;
    }

    public int getPlayType() {
        return playType;
    }


    public String getPushUID() {
        return pushUID;
    }

    public void setPushCID(String pushCID) {
        this.pushCID = pushCID;
    }

    public String getPushCID() {
        return pushCID;
    }


    public void setLanguage(String language, Context context) {
        SharedPreferences sp = context.getSharedPreferences("Language", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("language", language);
        // apply writes to disk asynchronously, but the in-memory preferences update at once, so
        // getLanguage right after sees the new value.
        editor.apply();
    }

    public String getLanguage(Context context) {
        SharedPreferences sp = context.getSharedPreferences("Language", Context.MODE_PRIVATE);
        // Returns an empty string when no language has been saved.
        return sp.getString("language", "");
    }


    // for previewGroup


    protected int numberAtPreviewVideoView = 4;
    /**
     * Together with the window count above, the selected window and full-screen flag describe the
     * preview layout; writePreviewGroupToFile persists all three.
     */
    protected int indexOfSelectedAtPreview = 0;
    protected boolean isFullStateAtPreview = false;

    /**
     * One slot per preview window; a null slot means that window shows no channel.
     */
    protected ChannelObject[] previewGroup = new ChannelObject[MAX_DIVIDED_NUMBER];


    public void writePreviewGroupToFile(Context context) {
        SharedPreferences sp = context.getSharedPreferences("PreviewGroup", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putInt("VideoViewNumber", numberAtPreviewVideoView);
        editor.putInt("CurrentSelectedIndex", indexOfSelectedAtPreview);
        editor.putBoolean("IsFullState", isFullStateAtPreview);

        // Only the first numberAtPreviewVideoView slots are written, each as its parent device
        // name and channel index, with an empty slot stored as "" and -1. Example: a count of 4
        // with only slot 1 filled stores four pairs, three of them empty.
        for (int i = 0; i < numberAtPreviewVideoView; i++) {
            editor.putString("PreviewGroupName[" + i + "]", previewGroup[i] == null ? "" : previewGroup[i].getParent().getName());
            editor.putInt("PreviewGroupIndex[" + i + "]", previewGroup[i] == null ? -1 : previewGroup[i].getIndex());
        }

        editor.apply();
    }

    public void readPreviewGroupFromFile(Context context) {
        SharedPreferences sp = context.getSharedPreferences("PreviewGroup", Context.MODE_PRIVATE);

        // Defaults of 4 windows, selection 0 and not full screen apply when nothing was saved.
        numberAtPreviewVideoView = sp.getInt("VideoViewNumber", 4);
        indexOfSelectedAtPreview = sp.getInt("CurrentSelectedIndex", 0);
        isFullStateAtPreview = sp.getBoolean("IsFullState", false);

        for (int i = 0; i < numberAtPreviewVideoView; i++) {
        }
    }


    // for local Playback Group


    protected int numberAtLocalPlaybackVideoView = 1;
    /**
     * Layout state for local playback of recorded files, starting from a single window.
     */
    protected int indexOfSelectedAtLocalPlayback = 0;
    protected boolean isFullStateAtLocalPlayback = false;

    protected ChannelObject[] localPlaybackGroup = new ChannelObject[MAX_DIVIDED_NUMBER];


    // for remote Playback Group


    protected int numberAtRemotePlaybackVideoView = 1;
    /**
     * Layout state for remote playback, also starting from a single window.
     */
    protected int indexOfSelectedAtRemotePlayback = 0;
    protected boolean isFullStateAtRemotePlayback = false;

    /**
     * Channel for local file playback; NativeAPI sends it frames tagged with objectHandle 0 and
     * the file-over message, matched by playerHandle.
     */
    protected ChannelObject channelForPlayback = null;

    /**
     * Device that receives remote search results in NativeAPI; results arriving while this is null
     * are dropped.
     */
    protected DeviceObject deviceObjectOfRemoteSearch = null;
    protected int remotePlaybackCurrentSecond = 0;

    protected ChannelObject[] remotePlaybackGroup = new ChannelObject[MAX_DIVIDED_NUMBER];


    // for slideshow preview


    protected List<ChannelObject> listPreviewChannelObjects = new ArrayList<>();
    /**
     * Position within listPreviewChannelObjects for the slideshow preview.
     */
    protected int indexForPreviewChannelObject = 0;
}
