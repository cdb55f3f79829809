/*
 * Holds one log entry from a device search and turns its numeric main and sub type codes into a
 * localized description string.
 */
package com.elretec.NVSSClient;

import android.content.Context;

public class LogObject {
	private String deviceName;
	private String channelName;
	private int mainType;
	private int subType;
	private String dateTime;
	private String detail;
	
	public LogObject (String deviceName, String channelName, int mainType, int subType, String dateTime, String detail) {
		this.deviceName = deviceName;
		this.channelName = channelName;
		this.mainType = mainType;
		this.subType = subType;
		this.dateTime = dateTime;
		this.detail = detail;
	}
	
	/**
	 * Returns the channel name, or the device name when the channel name is empty.
	 */
	public String getName () {
		return channelName.length() > 0 ? channelName : deviceName;
	}
	
	public String getDateTime () {
		return dateTime;
	}
	
	public String getDetail () {
		return detail;
	}
	
	/**
	 * Only main types 1 and 3 have descriptions, each chosen by subType from the string resources.
	 * Main type 0, any other main type and any unlisted subType all give an empty string. For
	 * example, mainType 1 with subType 5 gives the alarm-input-stop text.
	 */
	public String getType (Context context) {
		String stringSubType = "";
		if (0 == mainType) {
	        
        } else if (1 == mainType) {
        	switch (subType) {
        	case 0:
        		stringSubType = context.getString(R.string.LogSearch_Alarm_In);
        		break;
        	case 5:
        		stringSubType = context.getString(R.string.LogSearch_Alarm_In_Stop);
        		break;
        	case 1:
        		stringSubType = context.getString(R.string.LogSearch_Motion_Start);
        		break;
        	case 2:
        		stringSubType = context.getString(R.string.LogSearch_Motion_Stop);
        		break;
        	case 3:
        		stringSubType = context.getString(R.string.LogSearch_Analyse);
        		break;
        	case 4:
        		stringSubType = context.getString(R.string.LogSearch_Analyse_Stop);
        		break;
        	default:
        		break;
        	}
        } else if (3 == mainType) {
        	switch (subType) {
        	case 2:
        		stringSubType = context.getString(R.string.LogSearch_Device_Disconnect);
        		break;
        	case 0:
        		stringSubType = context.getString(R.string.LogSearch_No_Disk);
        		break;
        	case 1:
        		stringSubType = context.getString(R.string.LogSearch_Write_Disk_Error);
        		break;
        	case 3:
        		stringSubType = context.getString(R.string.LogSearch_Start_Stream_Error);
        		break;
        	case 4:
        		stringSubType = context.getString(R.string.LogSearch_Preview_Failed);
        		break;
        	case 5:
        		stringSubType = context.getString(R.string.LogSearch_Cannot_Receive_Stream);
        		break;
        	case 6:
        		stringSubType = context.getString(R.string.LogSearch_Restart_Software);
        		break;
        	case 7:
        		stringSubType = context.getString(R.string.LogSearch_Record_Data_Lost);
        		break;
        	default:
        		break;
        	}
        }
		return stringSubType;
	}
}
