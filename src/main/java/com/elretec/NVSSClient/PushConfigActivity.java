/*
 * Lets the user pick one push-capable device from a spinner and edit its push settings. The
 * settings are a master switch, disk-error and disconnect switches, and three per-channel flag
 * strings for sensor, motion and video-lost events. Selecting a device loads these from a
 * SharedPreferences file named after the device. Tapping a category opens PushDetailActivity with
 * that category's flags as a 256-entry boolean array, and onActivityResult writes the edited array
 * back as a '0'/'1' string. Save stores everything to the same preferences file, builds a
 * per-channel int matrix and a type bit mask, passes them to the device's asynchronous push-config
 * call and closes the screen.
 */
package com.elretec.NVSSClient;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PushConfigActivity extends AppCompatActivity {
    /**
     * Null until a device is selected; every click handler and save checks it first.
     * setSelectedDeviceObject fills the three flag strings at the same moment, so they are
     * non-null whenever this is.
     */
    private DeviceObject selectedDeviceObject = null;
    /**
     * Names of devices that report push support, in the order the client lists them; a spinner
     * position indexes this list, and the name is then resolved back to a device.
     */
    private List<String> listDeviceName = new ArrayList<String>();
    private LinearLayout layoutConfigDetail;
    private Switch switchDeviceEnable;

    /**
     * One character per channel position, '1' enabled and anything else disabled; a position past
     * the end of the string counts as enabled wherever it is decoded.
     */
    private String sensorsEnable = null;
    private String motionsEnable = null;
    private String videoLostsEnable = null;

    private Switch switchDiskErrorEnable;
    private Switch switchDisconnectEnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_config);

        layoutConfigDetail = (LinearLayout)findViewById(R.id.linearLayoutConfigInfo);

        switchDeviceEnable = (Switch)findViewById(R.id.switchSelectDevice);
        switchDeviceEnable.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Hides the per-category settings while pushes for the device are switched off.
                layoutConfigDetail.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        switchDiskErrorEnable = (Switch)findViewById(R.id.switchDisk);
        switchDisconnectEnable = (Switch)findViewById(R.id.switchDisconnect);

        final TextView textViewSensor = (TextView)findViewById(R.id.textViewSensor);
        textViewSensor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != selectedDeviceObject) {
                    // Expands the sensor string to the fixed 256 slots the detail screen expects;
                    // for example "101" gives true, false, true, and every slot from 3 to 255 is
                    // true because it lies past the string's end.
                    boolean[] channelsEnable = new boolean[256];
                    for (int i=0; i<256; i++) {
                        channelsEnable[i] = i >= sensorsEnable.length() || '1' == sensorsEnable.charAt(i);
                    }

                    Intent intent = new Intent(PushConfigActivity.this, PushDetailActivity.class);
                    intent.putExtra("title", textViewSensor.getText());
                    intent.putExtra("name", selectedDeviceObject.getName());
                    // Type 0 selects sensor channels; the detail screen returns this value so
                    // onActivityResult knows which string to replace.
                    intent.putExtra("type", 0);
                    intent.putExtra("channelsEnable", channelsEnable);

                    // All three categories use this same request code; the returned type, not the
                    // code, tells them apart.
                    startActivityForResult(intent, 10086);
                }
            }
        });

        final TextView textViewMotion = (TextView)findViewById(R.id.textViewMotion);
        textViewMotion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != selectedDeviceObject) {
                    boolean[] channelsEnable = new boolean[256];
                    for (int i=0; i<256; i++) {
                        channelsEnable[i] = i >= motionsEnable.length() || '1' == motionsEnable.charAt(i);
                    }

                    Intent intent = new Intent(PushConfigActivity.this, PushDetailActivity.class);
                    intent.putExtra("title", textViewMotion.getText());
                    intent.putExtra("name", selectedDeviceObject.getName());
                    // Type 1 is motion; the detail screen lists the device's preview channels for
                    // it.
                    intent.putExtra("type", 1);
                    intent.putExtra("channelsEnable", channelsEnable);

                    startActivityForResult(intent, 10086);
                }
            }
        });

        final TextView textViewVideoLost = (TextView)findViewById(R.id.textViewLost);
        textViewVideoLost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != selectedDeviceObject) {
                    boolean[] channelsEnable = new boolean[256];
                    for (int i=0; i<256; i++) {
                        channelsEnable[i] = i >= videoLostsEnable.length() || '1' == videoLostsEnable.charAt(i);
                    }

                    Intent intent = new Intent(PushConfigActivity.this, PushDetailActivity.class);
                    intent.putExtra("title", textViewVideoLost.getText());
                    intent.putExtra("name", selectedDeviceObject.getName());
                    intent.putExtra("type", 2);
                    intent.putExtra("channelsEnable", channelsEnable);

                    startActivityForResult(intent, 10086);
                }
            }
        });

        // Only devices that support push configuration are offered for selection.
        for (int i=0; i<NVSSClient.getInstance().getDeviceObjectsCount(); i++) {
            DeviceObject deviceObject = NVSSClient.getInstance().getDeviceObjectByIndex(i);
            if (deviceObject.isSupportPushConfig()) {
                listDeviceName.add(deviceObject.getName());
            }
        }

        if (listDeviceName.size() > 0) {
            Spinner spinner = (Spinner)findViewById(R.id.spinnerSelectDevice);
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listDeviceName);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(arrayAdapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    setSelectedDeviceObject(NVSSClient.getInstance().getDeviceObjectByName(listDeviceName.get(position)));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            spinner.setSelection(0);

            // The explicit call loads the first device's settings right away instead of depending
            // on when the spinner delivers its selection callback.
            setSelectedDeviceObject(NVSSClient.getInstance().getDeviceObjectByName(listDeviceName.get(0)));
        }
        else {
            // With no eligible device the details stay hidden and selectedDeviceObject stays null,
            // so category clicks and save do nothing.
            layoutConfigDetail.setVisibility(View.GONE);
        }

        final TextView textViewCleanMessage = (TextView)findViewById(R.id.textViewCleanMessage);
        textViewCleanMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears stored push messages, then hands the starting intent back with needReload
                // set so the caller can refresh what it shows.
                NVSSClient.getInstance().cleanPushMessages();

                Intent intent = getIntent();
                intent.putExtra("needReload", true);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a save from the detail screen (RESULT_OK) replaces a string; a back press there
        // returns RESULT_CANCELED and the stored flags stay as they were.
        if (RESULT_OK == resultCode) {
            int type = data.getIntExtra("type", 0);
            boolean[] channelsEnable = data.getBooleanArrayExtra("channelsEnable");
            switch (type) {
                case 0:
                    // Rebuilds the string one character per array entry, so [true, false, true]
                    // becomes "101"; the detail screen sends 256 entries, giving a 256-character
                    // string.
                    sensorsEnable = "";
                    for (int i=0; i<channelsEnable.length; i++) {
                        sensorsEnable += channelsEnable[i] ? "1" : "0";
                    }
                    break;
                case 1:
                    motionsEnable = "";
                    for (int i=0; i<channelsEnable.length; i++) {
                        motionsEnable += channelsEnable[i] ? "1" : "0";
                    }
                    break;
                case 2:
                    videoLostsEnable = "";
                    for (int i=0; i<channelsEnable.length; i++) {
                        videoLostsEnable += channelsEnable[i] ? "1" : "0";
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void onClickBack(View view) {
        finish();
    }

    public void onClickSave(View view) {
        if (null != selectedDeviceObject) {
            // Each device has its own preferences file keyed by its name; these keys must match
            // the ones read in setSelectedDeviceObject, including the spelling deskErrorEnable.
            SharedPreferences sharedPreferences = getSharedPreferences(selectedDeviceObject.getName(), MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean("deviceEnable", switchDeviceEnable.isChecked());
            edit.putBoolean("deskErrorEnable", switchDiskErrorEnable.isChecked());
            edit.putBoolean("disconnectEnable", switchDisconnectEnable.isChecked());
            edit.putString("sensor", sensorsEnable);
            edit.putString("motion", motionsEnable);
            edit.putString("videoLost", videoLostsEnable);
            edit.apply();

            // Rows 0, 1 and 2 hold sensor, motion and video-lost flags as 1 or 0 for 256 channel
            // indexes.
            int[][] channelsEnable = new int[3][256];
            for (int i=0; i<256; i++) {
                // Sensor flags use the string position directly as the channel index, and
                // positions beyond the string count as 1, the same decoding used before opening
                // the detail screen.
                channelsEnable[0][i] = (i < sensorsEnable.length() && '1' != sensorsEnable.charAt(i)) ? 0 : 1;
                channelsEnable[1][i] = 0;
                channelsEnable[2][i] = 0;
            }
            // Only indexes of the device's preview channels get motion and video-lost flags; every
            // other index stays 0. The strings hold one flag per list position, as the detail
            // screen writes them.
            for (int i=0; i<selectedDeviceObject.getPreviwChannelObjectsCount(); i++) {
                ChannelObject channelObject = selectedDeviceObject.getPreviwChannelObjectByIndex(i);
                int index = channelObject.getIndex();
                // For preview channels with indexes 0 and 2 and motionsEnable "01", row 1 gets 0
                // at index 0 and 1 at index 2; a position past the string's end yields 1.
                channelsEnable[1][index] = (i < motionsEnable.length() && '1' != motionsEnable.charAt(i)) ? 0 : 1;
                channelsEnable[2][index] = (i < videoLostsEnable.length() && '1' != videoLostsEnable.charAt(i)) ? 0 : 1;
            }

            // The three lowest bits are set unconditionally; 0x08 follows the disk-error switch
            // and 0x10 the disconnect switch, so both on gives 0x1F (31) and both off gives 0x07.
            int type = 0x01 | 0x02 | 0x04;
            if (switchDiskErrorEnable.isChecked()) {
                type |= 0x08;
            }
            if (switchDisconnectEnable.isChecked()) {
                type |= 0x10;
            }
            selectedDeviceObject.asyncSetPushConfigInformaiton(switchDeviceEnable.isChecked(), type, channelsEnable);
            // The screen closes right after the asynchronous call is started; its outcome is not
            // waited for here.
            finish();
        }
    }

    /**
     * Switches the edited device and loads its saved settings; with nothing saved, the master
     * switch starts off, disk-error and disconnect start on, and every channel decodes as enabled.
     */
    private void setSelectedDeviceObject(DeviceObject deviceObject) {
        selectedDeviceObject = deviceObject;

        SharedPreferences sharedPreferences = getSharedPreferences(selectedDeviceObject.getName(), MODE_PRIVATE);
        switchDeviceEnable.setChecked(sharedPreferences.getBoolean("deviceEnable", false));
        switchDiskErrorEnable.setChecked(sharedPreferences.getBoolean("deskErrorEnable", true));
        switchDisconnectEnable.setChecked(sharedPreferences.getBoolean("disconnectEnable", true));
        sensorsEnable = sharedPreferences.getString("sensor", "");
        motionsEnable = sharedPreferences.getString("motion", "");
        videoLostsEnable = sharedPreferences.getString("videoLost", "");

        // setChecked notifies the listener only when the state actually changes, so visibility is
        // set here too for when the switch already held the loaded value.
        layoutConfigDetail.setVisibility(switchDeviceEnable.isChecked() ? View.VISIBLE : View.GONE);
    }
}
