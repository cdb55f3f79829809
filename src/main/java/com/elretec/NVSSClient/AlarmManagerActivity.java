/*
 * Shows the push alarm messages kept by the NVSSClient singleton as a list, with a left sliding
 * function menu for moving to other screens. Each message is a "-"-separated string: begin time,
 * end time, device name, then any number of "type:value" alarm entries, which ListViewAdapter
 * splits and formats into one row. Tapping a row looks up the named device and shows a dialog if
 * it is missing, not in connect state 1, or without push config support. Otherwise it opens
 * LogSearchActivity with the raw message. The settings button opens PushConfigActivity and redraws
 * the list when that screen asks for a reload.
 */
package com.elretec.NVSSClient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Holds the drawer and the alarm list adapter so that the menu button and onActivityResult can
 * reach them after onCreate.
 */
public class AlarmManagerActivity extends AppCompatActivity {
    private SlidingMenu slidingMenu;

    private ListView listView;
    private ListViewAdapter listViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the drawer attaches and before the findViewById calls
        // below, which look up views in it.
        setContentView(R.layout.activity_alarm_manager);

        // 在Activity里面添加抽屉
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setTouchModeAbove(1);
        slidingMenu.setShadowWidthRes(R.dimen.slidingMenu_shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingMenu_offset);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        slidingMenu.setMenu(R.layout.function_menu_left);

        ListView listViewFunction = (ListView)findViewById(R.id.listViewFunction);
        // 创建并设置功能列表适配器
        final FunctionMenuAdapter functionMenuAdapter = new FunctionMenuAdapter(this);
        listViewFunction.setAdapter(functionMenuAdapter);
        // 设置功能列表点击监听器
        listViewFunction.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 排除与当前Activity同名的项
                if (5 != position) {
                    // getActivity maps the menu position to the activity class to open; finishing
                    // keeps this screen off the back stack, so screens reached from the menu
                    // replace each other.
                    Intent intent = new Intent(AlarmManagerActivity.this, functionMenuAdapter.getActivity(position));
                    AlarmManagerActivity.this.startActivity(intent);
                    AlarmManagerActivity.this.finish();
                } else {
                    // The entry at position 5 only closes the drawer and shows this screen's
                    // content again.
                    slidingMenu.showContent();
                }
            }
        });

        // 创建并设置列表适配器
        listView = (ListView)findViewById(R.id.listView);
        // The adapter has no data of its own and asks the singleton on every call, so the list
        // always shows the store as it is when it is drawn.
        listViewAdapter = new ListViewAdapter();
        listView.setAdapter(listViewAdapter);

        // 设置列表点击监听器
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The device is found by the name shown in the tapped row, which getView took from
                // the third "-" field of the message.
                TextView textViewWho = (TextView)view.findViewById(R.id.textViewWho);
                DeviceObject deviceObject = NVSSClient.getInstance().getDeviceObjectByName(textViewWho.getText().toString());
                // 如果没有添加设备
                if (null == deviceObject) {
                    new AlertDialog.Builder(AlarmManagerActivity.this)
                            .setTitle(R.string.AlarmManage_AlertTitle1)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setMessage(R.string.AlarmManage_AlertMessage1)
                            .setPositiveButton(
                                    R.string.AlarmManage_AlertYes1,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // This activity is not finished here, so going back
                                            // after adding a device returns to the alarm list.
                                            Intent intent = new Intent(AlarmManagerActivity.this, AddDeviceActivity.class);
                                            startActivity(intent);
                                        }
                                    }
                            )
                            .setNegativeButton(R.string.AlarmManage_AlertNo1, null)
                            .show();
                } else if (1 != deviceObject.getConnectState()) {
                    // Reached when the device exists but its connect state is any value other than
                    // 1; this dialog's positive button finishes this activity, unlike the
                    // add-device one.
                    new AlertDialog.Builder(AlarmManagerActivity.this)
                            .setTitle(R.string.AlarmManage_AlertTitle2)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setMessage(R.string.AlarmManage_AlertMessage2)
                            .setPositiveButton(
                                    R.string.AlarmManage_AlertYes2,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(AlarmManagerActivity.this, DeviceManagerActivity.class);
                                            startActivity(intent);
                                            AlarmManagerActivity.this.finish();
                                        }
                                    }
                            )
                            .setNegativeButton(R.string.AlarmManage_AlertNo2, null)
                            .show();
                } else if (!deviceObject.isSupportPushConfig()) {
                    new AlertDialog.Builder(AlarmManagerActivity.this)
                            .setTitle(R.string.AlarmManage_AlertTitle3)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setMessage(R.string.AlarmManage_AlertMessage3)
                            .setPositiveButton(R.string.AlarmManage_AlertNo3, null)
                            .show();
                } else {
                    Intent intent = new Intent(AlarmManagerActivity.this, LogSearchActivity.class);
                    // The list position doubles as the push message index, matching getItem, so
                    // the raw message string is passed on unformatted.
                    intent.putExtra("message", NVSSClient.getInstance().getPushMessageByIndex(position));

                    AlarmManagerActivity.this.startActivity(intent);
                    AlarmManagerActivity.this.finish();
                }
            }
        });
    }

    // 点击Menu按钮事件处理函数
    public void onClickMenu(View view) {
        slidingMenu.toggle();
    }

    // 点击设置按钮事件处理函数
    public void onClickSetting(View view) {
        Intent intent = new Intent (this, PushConfigActivity.class);
        // onActivityResult below does not compare this request code, so any RESULT_OK result that
        // carries needReload set to true triggers a redraw.
        startActivityForResult(intent, 10086);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (RESULT_OK == resultCode) {
            // Defaults to false when the returned intent lacks the extra, so no redraw happens.
            boolean needReload = data.getBooleanExtra("needReload", false);

            if (needReload) {
                // Makes the list call getCount and getView again, which re-read the singleton's
                // current messages.
                listViewAdapter.notifyDataSetChanged();
            }
        }
    }

    /*
     *******************************************************
     *  ListViewAdapter Class
     */
    public class ListViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return NVSSClient.getInstance().getPushMessagesCount();
        }

        @Override
        public Object getItem(int position) {
            return NVSSClient.getInstance().getPushMessageByIndex(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, the same index used for the push message store.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                LayoutInflater inflater = (LayoutInflater) AlarmManagerActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Cells are inflated only when there is no recycled view, so all text views must
                // be reset below before new values are set.
                convertView = inflater.inflate(R.layout.cell_alarm_notify, null);
            }

            // Example: "B-E-W-1:2-3:" splits into B, E, W, "1:2" and "3:"; split drops trailing
            // empty strings, so a message ending in "-" gets no empty last field.
            String[] array = NVSSClient.getInstance().getPushMessageByIndex(position).split("-");

            // A recycled cell is cleared first, so a message with fewer than three fields, or a
            // short time field, leaves its text views empty.
            for (int id : new int[] {R.id.textViewBeginDateTime, R.id.textViewEndDateTime, R.id.textViewWho, R.id.textViewContent}) {
                ((TextView)convertView.findViewById(id)).setText("");
            }
            if (3 <= array.length) {
                // 设置起始时间（格式：yyyy-MM-dd HH:mm:ss）
                StringBuilder beginDateTime = new StringBuilder(array[0]);
                // Shorter time fields are left blank. Inserting from the highest index down keeps
                // the lower indices valid: 12345678901234 becomes 123456789012:34, then
                // 1234567890:12:34, 12345678 90:12:34, 123456-78 90:12:34 and finally 1234-56-78
                // 90:12:34. Characters beyond the fourteenth stay at the end.
                if (14 <= beginDateTime.length()) {
                    beginDateTime.insert(12, ":");
                    beginDateTime.insert(10, ":");
                    beginDateTime.insert(8, " ");
                    beginDateTime.insert(6, "-");
                    beginDateTime.insert(4, "-");

                    TextView textViewBeginDateTime = (TextView)convertView.findViewById(R.id.textViewBeginDateTime);
                    textViewBeginDateTime.setText(beginDateTime);
                }

                // 设置结束时间（格式：yyyy-MM-dd HH:mm:ss）
                StringBuilder endDateTime = new StringBuilder(array[1]);
                // Same rule and trace as the begin time, applied to the second field.
                if (14 <= endDateTime.length()) {
                    endDateTime.insert(12, ":");
                    endDateTime.insert(10, ":");
                    endDateTime.insert(8, " ");
                    endDateTime.insert(6, "-");
                    endDateTime.insert(4, "-");

                    TextView textViewEndDateTime = (TextView)convertView.findViewById(R.id.textViewEndDateTime);
                    textViewEndDateTime.setText(endDateTime);
                }

                // 设置报警设备
                TextView textViewWho = (TextView)convertView.findViewById(R.id.textViewWho);
                // This text is also the key used by the row click handler to find the device.
                textViewWho.setText(array[2]);

                // 设置报警内容
                String alarmInformation = "";
                // Every field from the fourth on is one "type:value" alarm entry.
                for (int i = 3; i < array.length; i++) {
                    String[] items = array[i].split(":");

                    String alarmType = "";
                    // A code outside 0 to 4, or a type that is no number, gives an empty label,
                    // but its "(value)" is still appended, empty when the entry has no colon.
                    switch (items[0].matches("\\d{1,9}") ? Integer.parseInt(items[0]) : -1) {
                        case 0: alarmType = getString(R.string.AlarmManage_Sensor); break;
                        case 1: alarmType = getString(R.string.AlarmManage_Motion); break;
                        case 2: alarmType = getString(R.string.AlarmManage_VideoLost); break;
                        case 3: alarmType = getString(R.string.AlarmManage_DiskError); break;
                        case 4: alarmType = getString(R.string.AlarmManage_DeviceDisconnect); break;
                    }

                    // Example: "1:2" adds the motion label followed by "(2)" and two spaces that
                    // separate the entries; "3:" splits into one item, so it adds the disk error
                    // label with "()".
                    alarmInformation += (alarmType + "(" + (1 < items.length ? items[1] : "") + ")  ");
                }

                TextView textViewContent = (TextView)convertView.findViewById(R.id.textViewContent);
                textViewContent.setText(alarmInformation);
            }

            return convertView;
        }
    }
}
