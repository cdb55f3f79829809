/*
 * Holds one video device's connection settings, its camera, alarm-input, alarm-output,
 * remote-playback and log lists, and the state of its last record and log searches. Each NativeAPI
 * call is handed this object; the public handle fields and the add and update methods are how
 * channels, records and logs get attached to it. Login, alarm-output control, PTZ, push setup,
 * record search and log search all run on new threads. asyncConnectAndGetInformation logs in and
 * then loads the channel and alarm lists. Remote playback uses a separate playback login, opened
 * lazily by the record-day query and closed in disconnectAndCleanInformation.
 */
package com.elretec.NVSSClient;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DeviceObject {
	private int connectType;
	private String name;
	private String address;
	private int port;
	private String user;
	private String password;
	private int streamType;						// 0 : main stream, 1 : sub stream.
	private int connectState = 0;				// 0 : default, 1 : connected, -1 : connect fail.
	
	private boolean selected = false;
	/**
	 * Set while a login is queued or running and cleared at the end of connectAndGetInformation,
	 * so asyncConnectAndGetInformation starts at most one login at a time.
	 */
	private boolean isConnecting = false;
	
	private List<ChannelObject> listForAll = new ArrayList<ChannelObject>();					// 所有的摄像头通道列表。
	private List<ChannelObject> listForPreview = new ArrayList<ChannelObject>();				// 有预览权限的摄像头通道列表。

	private List<ChannelObject> listForDI = new ArrayList<ChannelObject>();						// 报警输入通道列表。
	private List<ChannelObject> listForDO = new ArrayList<ChannelObject>();						// 报警输出通道列表。
	
	private List<ChannelObject> listForRemotePlayback = new ArrayList<ChannelObject>();			// 远程回放通道列表。
	
	// 日志相关内容
	private List<LogObject> listForLog = new ArrayList<LogObject>();
	
	/**
	 * Year and zero-based month of the last successful record-day query; 0 means no cached result.
	 */
	private int yearOfSearched = 0;
	private int monthOfSearched = 0;
	private int dayOfSearched = 0;
	private int beginHourOfSearched = 0;
	/**
	 * Exclusive end hour; the default of 24 covers the whole day, and asyncSearchRecordData sets
	 * it to the requested end hour plus one.
	 */
	private int endHourOfSearched = 24;
	/**
	 * Bitmask from the native record-day query, with bit n-1 set when day n has recordings, or a
	 * negative error code when that query failed.
	 */
	private int days = 0;
	private boolean isSubStreamForPlayback = false;
	
	private String logSearchBeginDate = null;
	private String logSearchBeginTime = null;
	private String logSearchEndDate = null;
	private String logSearchEndTime = null;
	private int logSearchType = 0;
	
	private AppCompatActivity activity = null;
	private AppCompatActivity activityForChannelStatus = null;
	/**
	 * Picks the cast used when refreshing activityForChannelStatus: 0 for DeviceManagerActivity, 1
	 * for PlayListActivity, -1 when none is registered.
	 */
	private int activityWhere = -1;
	
	public long objectHandle = 0;		// JNI层设备句柄。
	public long remoteHandle = 0;		// JNI层设备远程回放句柄。
	
	public int serverFlag=0;			// 服务器标识
	public int pushFlag=0;				// 推送标识，0:表示该设备不支持推送功能，非0:表示该设备支持推送功能
	public int serverType=0;			// 服务器端类型
	
	/**
	 * Only stores settings; connectState starts at 0 and nothing connects until
	 * asyncConnectAndGetInformation.
	 */
	public DeviceObject(int theConnectType, String theName, String theAddress, int thePort, String theUser, String thePassword, int theStreamType) {
		connectType = theConnectType;
		name = theName;
		address = theAddress;
		port = thePort;
		user = theUser;
		password = thePassword;
		streamType = theStreamType;
	}

	// 参数改变以后，刷新参数。
	public void modifyDeviceObjectInformation(int theConnectType, String theAddress, int thePort, String theUser, String thePassword, int theStreamType) {
		connectType = theConnectType;
		address = theAddress;
		port = thePort;
		user = theUser;
		password = thePassword;
		streamType = theStreamType;
		
		// Only marks the device as not connected under its new settings; it neither logs out nor
		// clears the channel lists.
		connectState = 0;
	}
	
	public int getConnectType() {
		return connectType;
	}

	public String getName() {
		return name;
	}
	
	public String getAddress() {
		return address;
	}
	
	public int getPort() {
		return port;
	}
	
	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public int getStreamType() {
		return streamType;
	}
	
	public int getPlaybackStreamType() {
		// Maps the playback flag to the same codes as streamType, for example a sub-stream choice
		// gives 1.
		return isSubStreamForPlayback ? 1 : 0;
	}
	
	public int getConnectState() {
		return connectState;
	}
	
	public void setSelected(boolean isSelected) {
		selected = isSelected;
	}

	public boolean isSelected() {
		return selected;
	}
	
	public int getYearOfSearched() {
		return yearOfSearched;
	}
	
	public int getMonthOfSearched() {
		// The month is stored zero-based, so a stored 0 (January) returns 1; with no cached search
		// the result is also 1.
		return monthOfSearched + 1;
	}
	
	public int getDayOfSearched() {
		return dayOfSearched;
	}
	
	public int getBeginHourOfSearched() {
		return beginHourOfSearched;
	}
	
	public int getEndHourOfSearched() {
		return endHourOfSearched;
	}
	
	public boolean isSupportPushConfig() {
		return pushFlag != 0;
	}
	
	public int getServerType() {
		return serverType;
	}
	
	/**
	 * Play type 0 searches the preview list and play type 1 the remote playback list; the first
	 * channel whose playerHandle matches is returned, and any other play type or no match gives
	 * null.
	 */
	public ChannelObject getChannelObjectByPlayerHandle(long hanle) {
		ChannelObject channelObject = null;

		if(NVSSClient.getInstance().getPlayType() == 0) {
			for(int i=0; i<listForPreview.size(); i++) {
				channelObject = listForPreview.get(i);
				if(hanle == channelObject.playerHandle) {
					return channelObject;
				}
			}
		}
		else if(1 == NVSSClient.getInstance().getPlayType()) {
			for(int i=0; i<listForRemotePlayback.size(); i++) {
				channelObject = listForRemotePlayback.get(i);
				if(hanle == channelObject.playerHandle) {
					return channelObject;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Every channel joins the full list but only channels with the right join the preview list, so
	 * a position in one list is not a position in the other.
	 */
	public void addPreviewChannelObject(ChannelObject channelObject) {
		channelObject.setParent(this);
		
		listForAll.add(channelObject);				// All
		if(channelObject.isHaveRight()) {			// Preview
			listForPreview.add(channelObject);
		}
	}
	
	/**
	 * getIndex() is used as a list position in the list of all channels; the preview list holds
	 * only channels with the right, so its entry is found by getIndex(). An existing entry only
	 * takes the new name. An index at or past the end appends, so the channel lands at the end
	 * rather than at that index; a new channel joins the preview list only with the right.
	 */
	public void updateChannelObject(ChannelObject channelObject) {
		channelObject.setParent(this);
		channelObject.setStatus(2);
		
		if(channelObject.getIndex()<listForAll.size()) {
			ChannelObject oldChannelObject = listForAll.get(channelObject.getIndex());
			oldChannelObject.setName(channelObject.getName());
		}
		else {
			listForAll.add(channelObject);
		}

		// 也需要更新PreviewChannelObjects列表。
		int previewPosition = 0;
		// Linear search by channel index, because preview positions skip channels without the
		// right.
		while(previewPosition<listForPreview.size() && listForPreview.get(previewPosition).getIndex()!=channelObject.getIndex()) {
			previewPosition++;
		}
		if(previewPosition<listForPreview.size()) {
			ChannelObject oldChannelObject = listForPreview.get(previewPosition);
			oldChannelObject.setName(channelObject.getName());
		}
		else if(channelObject.isHaveRight()) {
			listForPreview.add(channelObject);
		}
	}
	
	public int getPreviwChannelObjectsCount() {
		return listForPreview.size();
	}
	
	/**
	 * The index is a position in the preview list, not the channel's own getIndex().
	 */
	public ChannelObject getPreviwChannelObjectByIndex(int index) {
		return listForPreview.get(index);
	}
	
	public int getChannelObjectsCount() {
		return listForAll.size();
	}
	
	public ChannelObject getChannelObjectByIndex(int index) {
		return listForAll.get(index);
	}
	
	public void addDIChannelObject(ChannelObject channelObject) {
		channelObject.setParent(this);
		
		listForDI.add(channelObject);
	}
	
	public ChannelObject getDIChannelObjectByIndex(int index) {
		return listForDI.get(index);
	}
	
	public int getDIChannelObjectsCount() {
		return listForDI.size();
	}

	public void addDOChannelObject(ChannelObject channelObject) {
		channelObject.setParent(this);
		
		listForDO.add(channelObject);
	}
	
	public ChannelObject getDOChannelObjectByIndex(int index) {
		return listForDO.get(index);
	}
	
	public int getDOChannelObjectsCount() {
		return listForDO.size();
	}

	public void addRemotePlaybackChannelObject(ChannelObject channelObject) {
		channelObject.setParent(this);
		
		listForRemotePlayback.add(channelObject);
	}
	
	public int getRemotePlaybackChannelObjectsCount() {
		return listForRemotePlayback.size();
	}

	public ChannelObject getRemotePlaybackChannelObjectByIndex(int index) {
		return listForRemotePlayback.get(index);
	}
	
	// 移除没有录像文件的回放通道。
	public void removeInvalidPlaybackChannelObject() {
		ChannelObject channelObject;
		// Walks backwards so remove(i) only shifts entries already checked.
		for(int i=listForRemotePlayback.size()-1; i>=0; i--) {
			channelObject = listForRemotePlayback.get(i);
			if(channelObject.getVirtualFileObjectsCount() <= 0) {
				listForRemotePlayback.remove(i);
			}
		}
	}

	public void removePlaybackChannelObject() {
		// Resetting dayOfSearched with the list marks that no day's records are loaded.
		dayOfSearched = 0;
		listForRemotePlayback.clear();
	}
	
	//-----------------------------log-------------------------------
	public void setLogSearchParameters(String theLogSearchBeginDate, String theLogSearchBeginTime, String theLogSearchEndDate, String theLogSearchEndTime, int theLogSearchType) {
		logSearchBeginDate = theLogSearchBeginDate;
		logSearchBeginTime = theLogSearchBeginTime;
		logSearchEndDate = theLogSearchEndDate;
		logSearchEndTime = theLogSearchEndTime;
		logSearchType = theLogSearchType;
	}
	
	public String getLogSearchBeginDate() { return logSearchBeginDate; }
	
	public String getLogSearchBeginTime() { return logSearchBeginTime; }
	
	public String getLogSearchEndDate() { return logSearchEndDate; }
	
	public String getLogSearchEndTime() { return logSearchEndTime; }
	
	public int getLogSearchType() { return logSearchType; }

	public void addLogObject(LogObject logObject) {
		listForLog.add(logObject);
	}
	
	public LogObject getLogObjectByIndex(int index) {
		return listForLog.get(index);
	}
	
	public int getLogObjectsCount() {
		return listForLog.size();
	}
	
	public void setActivity(AppCompatActivity curActtivity) {
		activity = curActtivity;
	}
	
	public AppCompatActivity getActivity() {
		return activity;
	}
	
	public void setActivityForChannelStatus(AppCompatActivity curActtivity, int which) {
		activityForChannelStatus = curActtivity;
		activityWhere = which;
	}
	
	/**
	 * Does nothing when no activity is registered or activityWhere is neither 0 nor 1.
	 */
	public void channelStautsChanged() {
		if(activityForChannelStatus != null) {
			if(activityWhere == 0) {
				((DeviceManagerActivity)activityForChannelStatus).reloadListView();
			}
			else if(1 == activityWhere) {
				((PlayListActivity)activityForChannelStatus).reloadListView();
			}
		}
	}
	
	//------------- 登录、获取信息 ----------------
	private void connectAndGetInformation() {
		// Steps run in order: login, then the camera channel list, then the alarm input and output
		// lists; a failure at the last step is only logged and connectState stays 1.
		int errorCode = 0;
		
		isConnecting = true;
		
		errorCode = NativeAPI.login((1==connectType), address, port, user, password, this);
		if(errorCode == 0) {
			errorCode = NativeAPI.getDeviceChannelList(this);
			
			if(errorCode == 0) {
				connectState = 1;
				errorCode = NativeAPI.getDeviceDIAndDOList(this);
				if(errorCode != 0) {
					Log.e("JST", name+" get device DO and DI list fail，"+" return error encode is "+errorCode);
				}
			}
			else {
				// Error -14 from the channel-list call is reported as a wrong password.
				if(-14 == errorCode) {
					Log.e("JST", name+" login fail, because password is wrong!");
				}
				else {
					Log.e("JST", name+" get device channel list fail, return error encode is "+errorCode);
				}
				
				// The teardown runs before connectState is set, because
				// disconnectAndCleanInformation resets it to 0 and would otherwise hide the
				// failure.
				disconnectAndCleanInformation();
				connectState = -1;
			}
		}
		else {
			connectState = -1;
			Log.e("JST", name+" login fail, return error encode is "+errorCode);
		}
		
		// Cleared on every path so a later asyncConnectAndGetInformation can try again.
		isConnecting = false;
	}
	
	public void asyncConnectAndGetInformation() {
		// isConnecting is set here as well, so a second call before the worker starts does not
		// start another login.
		if(!isConnecting) {
			isConnecting = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					connectAndGetInformation();
				}
			}).start();
		}
	}
	
	/**
	 * The playback session is closed only when remoteHandle is set, then the main session, and
	 * only then are the lists emptied.
	 */
	public void disconnectAndCleanInformation() {
		connectState = 0;
		serverType = 0;
		
		int errorCode = 0;
 		if(0L != remoteHandle) {
			errorCode = NativeAPI.playbackLogout(this);
			if(errorCode != 0) {
				Log.e("JST", name+" playback logout fail, return "+errorCode);
			}
		}
 		
 		// Zeroing the cached year and month makes the next record-day query miss the cache, since
 		// no real year equals 0.
 		dayOfSearched = 0;
 		monthOfSearched = 0;
 		yearOfSearched = 0;
		
		errorCode = NativeAPI.logout(this);
		if(errorCode != 0) {
			Log.e("JST", name+" logout fail, return "+errorCode);
		}

		listForAll.clear();
		listForPreview.clear();
		listForDO.clear();
		listForDI.clear();
		listForRemotePlayback.clear();
		
		listForLog.clear();
	}
	
	//============ 报警输入输出控制 =============
	public void asyncDOControl(final ChannelObject channelObject, final boolean isOn) {
		final DeviceObject object = this;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int errorCode = NativeAPI.DOControl(channelObject.getIndex(), isOn, object);
				if(errorCode != 0) {
					Log.e("JST", name+" "+channelObject.getName()+" DO control fail, return "+errorCode);
				}
				else {
					channelObject.setSwitchDO(isOn);
				}
			}
		}).start();
	}
	
	//============ 异步发送PTZ控制命令 =============
	public void asyncPTZControl(final ChannelObject channelObject, final int command, final int stop, final int speed) {
		final DeviceObject object = this;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int errorCode = NativeAPI.ptzControl(channelObject.getIndex(), command, stop, speed, object);
				if(errorCode != 0) {
					Log.e("JST", channelObject.getName() + " PTZ control fail, return " + errorCode);
				}
			}
		}).start();
	}

	//============ 添加P2P设备 =============
	public void asyncAddP2PChannel(final String name, final String uid, final String user, final String password) {
		final DeviceObject object = this;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int error = NativeAPI.addP2PChannel(name, uid, user, password, object);
				if(error != 0) {
					Log.e("JST", uid + " add fail, return " + error);
				} else {
					if(activityForChannelStatus != null) {
						// Unlike channelStautsChanged, any activityWhere other than 0 (including
						// -1) is cast to PlayListActivity here.
						if(activityWhere == 0) {
							((DeviceManagerActivity)activityForChannelStatus).reloadListView();
						}
						else {
							((PlayListActivity)activityForChannelStatus).reloadListView();
						}
					}
				}

			}
		}).start();

	}

	//============ 查询有录像数据的天 =============
	public void asyncWhichDaysHaveRecordData(final int curYear, final int curMonth, final CallbackInterface callbackInterface) {
		// A cached answer is given straight away on the caller's thread when a playback session
		// exists, the last query succeeded and both year and month match; otherwise the query runs
		// on a new thread.
		if(0L!=remoteHandle && days >= 0 && curYear == yearOfSearched && curMonth == monthOfSearched) {
			callbackInterface.haveRecordDataInYearAndMonth(yearOfSearched, monthOfSearched, days);
		}
		else {
			final DeviceObject pDeviceObject = this;
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					
					// Locking on this device serialises concurrent record-day queries, and the
					// cache is cleared first so a failed query leaves no stale month.
					synchronized(pDeviceObject) {
						int errorCode = 0;
						
						yearOfSearched = 0;
						monthOfSearched = 0;
						days = 0;
						
						// 首先登录。
						if(0L == remoteHandle) {
							// A failed playback login leaves remoteHandle at 0, so the query is
							// skipped and the callback still fires with days 0.
							errorCode = NativeAPI.playbackLogin((1==connectType), address, port, user, password, pDeviceObject);
							if(errorCode != 0) {
								Log.e("JST", name+" playback login fail, return "+errorCode);
							}
						}
						
						// 再查询。
						if(0L != remoteHandle) {
							// The native call takes a one-based month while the cache keeps the
							// caller's zero-based month.
							days = NativeAPI.whichDaysHaveRecordDataInMonth(curYear, (curMonth+1), pDeviceObject);
							if(days < 0) {
								Log.e("JST", name+" query record data in "+curYear+" year "+curMonth+" month fail, return "+days);
							}
							else {
								yearOfSearched = curYear;
								monthOfSearched = curMonth;
							}
						}
						
						// The callback fires on every path of the worker, with a negative days
						// value when the query failed.
						callbackInterface.haveRecordDataInYearAndMonth(curYear, curMonth, days);
					}
				}
			}).start();
		}
	}
	
	
	/* 
	 * 
	 * note : 作用，判断记录某时间是否有录像数据。
	 */
	//============ 获取远程设备有录像数据的天 =============
	public boolean haveRecordData(int year, int month, int day) {
		// Example: days 5 (binary 101) and day 3 give 1<<2 = 4 and 5 & 4 = 4, so true; day 2 gives
		// 5 & 2 = 0, so false. The month must be zero-based, as passed to
		// asyncWhichDaysHaveRecordData.
		if(year == yearOfSearched && month == monthOfSearched && (days & (1<<(day-1))) > 0) {
			return true;
		}
		return false;
	}
	
	//============ 搜索远程设备录像数据 =============
	public void asyncSearchRecordData(final int year, final int month, final int day, final int beginHour, final int endHour, final boolean isSubStream) {
		// The search window and stream choice are stored before the thread starts, and the
		// playback list is emptied so results from this search do not mix with older ones.
		dayOfSearched = day;
		beginHourOfSearched = beginHour;
		// The end hour is searched too, so the kept (exclusive) end lies one hour after it.
		endHourOfSearched = endHour + 1;
		
		isSubStreamForPlayback = isSubStream;

		listForRemotePlayback.clear();
		
		final DeviceObject pDeviceObject = this;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The native call gets the one-based month and the end hour as requested, not the
				// stored exclusive end.
				int errorCode = NativeAPI.searchRecordData(year, (month+1), day, beginHour, endHour, pDeviceObject);
				if(errorCode != 0) {
					Log.e("JST", name+" search record data fail, return "+errorCode);
				}
			}
		}).start();
	}

	public int getSearchRecordDataProgressPercent(boolean isAbort) {
		// Reads the native search progress; isAbort is passed through unchanged.
		return NativeAPI.getSearchRecordDataProgressPercent(isAbort, this);
	}
	
	//============ 设置推送配置信息 =============
	
	public void asyncSetPushConfigInformaiton(final boolean isOpenPush, final int pushType, final int[][] pushChannelConfigs) {
		final DeviceObject pDeviceObject = this;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The push identifiers come from the NVSSClient singleton, and the device name
				// travels with the configuration.
				int errorCode = NativeAPI.setPushConfigInformation(NVSSClient.getInstance().getPushUID(), NVSSClient.getInstance().getPushCID(), name, isOpenPush, pushType, pushChannelConfigs, pDeviceObject);
				if(errorCode != 0) {
					Log.e("JST", name+" set push config information fail, return "+errorCode);
				}
			}
		}).start();
	}

	//============ 异步搜索日志 =============
	public void asyncSearchLog(final int curLogSearchType, final String beginTime, final String endTime) {
		// Old results are dropped before the search starts.
		listForLog.clear();
		
		final DeviceObject object = this;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int errorCode = NativeAPI.searchLog(curLogSearchType, beginTime, endTime,object);
				if(errorCode != 0) {
					Log.e("JST", name+" search log fail, return "+errorCode);
					// Only the failure path calls searchLogOver, on the UI thread, and activity
					// must be a LogSearchActivity set through setActivity.
					final LogSearchActivity logSearchActivity = (LogSearchActivity) activity;
					logSearchActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							logSearchActivity.searchLogOver();
						}
					});
				}
			}
		}).start();
	}
}
