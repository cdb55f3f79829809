/*
 * Handles push-service callbacks: each payload becomes a string that is stored in the NVSSClient
 * singleton and shown as a notification, and the assigned client id is passed to NVSSClient. The
 * remaining callbacks do nothing.
 */
package com.elretec.NVSSClient;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public class GeTuiIntentService extends GTIntentService {

	@Override
	public void onReceiveServicePid(Context context, int pid) {

	}

	@Override
	public void onReceiveMessageData(Context context, GTTransmitMessage msg) {

		Log.d("JST","Appid:" + msg.getAppid() + ", MessageId:" + msg.getMessageId() + "||" + msg.toString());
		byte[] payload = msg.getPayload();
		if(payload != null){
			// Decoded with the platform default charset, which is UTF-8 on Android.
			String pushMessage = new String(payload);

			Log.d("JST", "PUSH:"+pushMessage);
			NVSSClient.getInstance().addPushMessage(pushMessage);

			showNotifictionMessage(context, pushMessage);
		}
	}

	@Override
	public void onReceiveClientId(Context context, String clientid) {
		Log.d("JST", "onReceiveClientId -> " + "clientid = " + clientid);
		NVSSClient.getInstance().setPushCID(clientid);
	}

	@Override
	public void onReceiveOnlineState(Context context, boolean online) {

	}

	@Override
	public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {

	}
	
	/**
	 * With fewer than three dash-separated parts the whole message is shown under "NVSS Client".
	 * Otherwise part 2 is the title and each later part is "code:id". Example: "a-b-Gate-1:3-4:7"
	 * gives title "Gate" and the motion label with "(3)", then the disconnect label with "(7)",
	 * each followed by two spaces. Exactly three parts give empty text.
	 */
	public static void showNotifictionMessage(Context context, String message){
		
		String  title = "NVSS Client";
		String content = message;
		String messages[] = message.split("-");
		if (3 <= messages.length)
		{
			title = messages[2];

			String messagesContent = "";
			for (int i = 3; i < messages.length; i++) {
				// Only one to nine digits are parsed, which keeps parseInt within int range.
				String sensorId[] = messages[i].split(":");
				String sensorType = "";
				// Codes 0 to 4 have labels; any other code, or a part that is no number, leaves the
				// label empty but still shows the id, empty when the part has no colon.
				switch (sensorId[0].matches("\\d{1,9}") ? Integer.parseInt(sensorId[0]) : -1) {
					case 0:
						sensorType = context.getString(R.string.AlarmManage_Sensor);
						break;
					case 1:
						sensorType = context.getString(R.string.AlarmManage_Motion);
						break;
					case 2:
						sensorType = context.getString(R.string.AlarmManage_VideoLost);
						break;
					case 3:
						sensorType = context.getString(R.string.AlarmManage_DiskError);
						break;
					case 4:
						sensorType = context.getString(R.string.AlarmManage_DeviceDisconnect);
						break;
				}
				messagesContent += sensorType + "(" + (1 < sensorId.length ? sensorId[1] : "") + ")" + "  ";
			}
			content = messagesContent;
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		Intent intent = new Intent(context, AlarmManagerActivity.class);
		builder.setAutoCancel(true);
		builder.setSmallIcon(R.drawable.appicon);
		builder.setDefaults(Notification.DEFAULT_SOUND);
		builder.setTicker(context.getText(R.string.app_name));
		builder.setContentText(content);
		builder.setContentTitle(title);

		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with this one, so a tap always
		// opens AlarmManagerActivity.
		PendingIntent intentPend = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		builder.setContentIntent(intentPend);

		NotificationManager notify = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id, so each new alarm replaces the previous notification instead of adding
		// another.
		notify.notify(10086, builder.build());

	}

}
