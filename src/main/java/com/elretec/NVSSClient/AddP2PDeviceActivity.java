/*
 * Builds a form for adding a P2P channel to an existing device. It has five fixed rows: the target
 * device's name (read-only), channel name, UID, user and password. onCreate looks up the device by
 * the "deviceIndex" extra and gives it to the adapter, which inflates each row once and keeps it
 * in an array. The UID row's scan button starts a barcode scanner, whose text returns through
 * onActivityResult into the UID row and, if empty, the channel name row. onClickSave has the
 * adapter check the rows and call asyncAddP2PChannel on the device, and finishes with RESULT_OK
 * only when that call was made.
 */
package com.elretec.NVSSClient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.xys.libzxing.zxing.activity.CaptureActivity;

public class AddP2PDeviceActivity extends AppCompatActivity {

    ListView               listView;
    ListViewAdapter        listViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_p2p_pdevice);

        Intent intent = getIntent();
        int index = intent.getIntExtra("deviceIndex", -1);
        // The adapter constructor calls getName on this object at once, so the index is expected
        // to name an existing device.
        DeviceObject deviceObject = NVSSClient.getInstance().getDeviceObjectByIndex(index);

        listView = (ListView)findViewById(R.id.listView);
        listViewAdapter = new ListViewAdapter(deviceObject);
        listView.setAdapter(listViewAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 扫描二维码/条码回传
        if (resultCode == RESULT_OK) {

            // The scanned text goes to the UID row whatever its form.
            String content = data.getExtras().getString("result");
            if( content != null ) {
                listViewAdapter.updateInformation(content);
            }
        }
    }

    /**
     * Holds five pre-built rows by fixed index: 0 target device, 1 channel name, 2 UID, 3 user, 4
     * password. getView returns the same objects each time, and saveInformation reads them by
     * these indexes.
     */
    public class ListViewAdapter extends BaseAdapter {

        /**
         * The device the new channel is added to on save.
         */
        private DeviceObject deviceObject;

        private View[] views = new View[5];

        /**
         * Last touched row, or -1; getView gives it focus again on redraw.
         */
        private int touchedPosition = -1;

        private ListViewAdapter(DeviceObject deviceObject){

            this.deviceObject = deviceObject;

            // Row 0 is disabled and has no hint; it only shows which device will receive the
            // channel.
            initNormalType(0, getString(R.string.P2PChannel_Add_To), deviceObject.getName(), "", false);
            initNormalType(1, getString(R.string.P2PChannel_Channel_Name), "", getString(R.string.P2PChannel_Channel_Name_Hint), true);
            initNormalType(2, getString(R.string.P2PChannel_UID), "", getString(R.string.P2PChannel_UID_Hint), true);
            initNormalType(3, getString(R.string.P2PChannel_User), "", getString(R.string.P2PChannel_User_Hint), true);
            initNormalType(4, getString(R.string.P2PChannel_Password), "", getString(R.string.P2PChannel_Password_Hint), true);

        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public Object getItem(int position) {
            return views[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The same row objects are reused, so only the last touched row requests focus and the
            // rest drop it.
            if( touchedPosition == position ) {
                views[position].requestFocus();
            }
            else {
                views[position].clearFocus();
            }

            return views[position];
        }

        private void initNormalType(final int index, String typeName, String content, String hint, boolean enabled) {

            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.cell_add_device_normal, null);

            TextView textView = (TextView)view.findViewById(R.id.textView);
            textView.setText(typeName);

            EditText editText = (EditText)view.findViewById(R.id.editText);
            editText.setText(content);
            editText.setHint(hint);
            // Index 4 is the password row and hides its text.
            editText.setInputType(4 == index ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);

            editText.setEnabled(enabled);
            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if(event.getAction() == MotionEvent.ACTION_UP){
                        touchedPosition = index;
                    }

                    return false;
                }
            });

            ImageButton imageButton = (ImageButton)view.findViewById(R.id.imageButton);
            // Only the UID row keeps its scan button; every other row hides it.
            if( 2 == index ) {
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(AddP2PDeviceActivity.this, CaptureActivity.class);
                        startActivityForResult(intent, 10086);

                    }
                });
            }
            else {
                imageButton.setVisibility(View.GONE);
            }

            views[index] = view;

        }

        private void updateInformation(String address)
        {
            // The channel name is filled from the scan only when the user has left it empty.
            EditText editTextName = (EditText) views[1].findViewById(R.id.editText);
            if( editTextName.getText().toString().length() <= 0 ) {
                editTextName.setText(address);
            }

            EditText editTextAddress = (EditText)views[2].findViewById(R.id.editText);
            editTextAddress.setText(address);
        }

        /**
         * Checks the channel name, UID and user in that order; the first empty one shows an alert
         * and the method returns false. Password may be empty. It returns true right after calling
         * asyncAddP2PChannel, without looking at any result of that call.
         */
        private boolean saveInformation()
        {
            boolean isSaved = false;

            EditText editTextName = (EditText)views[1].findViewById(R.id.editText);
            if( editTextName.getText().toString().length() <= 0 ) {

                new AlertDialog.Builder(AddP2PDeviceActivity.this)
                        .setTitle(R.string.P2PChannel_AlertTitle)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(R.string.P2PChannel_AlertMessage1)
                        .setPositiveButton(R.string.P2PChannel_AlertButton, null)
                        .show();

            }
            else {

                EditText editTextUUID = (EditText) views[2].findViewById(R.id.editText);
                if( editTextUUID.getText().toString().length() <= 0 ) {

                    new AlertDialog.Builder(AddP2PDeviceActivity.this)
                            .setTitle(R.string.P2PChannel_AlertTitle)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setMessage(R.string.P2PChannel_AlertMessage2)
                            .setPositiveButton(R.string.P2PChannel_AlertButton, null)
                            .show();

                }
                else {

                    EditText editTextUser = (EditText) views[3].findViewById(R.id.editText);
                    if( editTextUser.getText().toString().length() <= 0 ) {

                        new AlertDialog.Builder(AddP2PDeviceActivity.this)
                                .setTitle(R.string.P2PChannel_AlertTitle)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setMessage(R.string.P2PChannel_AlertMessage3)
                                .setPositiveButton(R.string.P2PChannel_AlertButton, null)
                                .show();

                    }
                    else {

                        EditText editTextPassword = (EditText) views[4].findViewById(R.id.editText);

                        deviceObject.asyncAddP2PChannel(editTextName.getText().toString(), editTextUUID.getText().toString(), editTextUser.getText().toString(), editTextPassword.getText().toString());

                        isSaved = true;
                    }
                }
            }

            return isSaved;
        }


    }

    public void onClickBack( View view ){

        setResult(RESULT_CANCELED, null);
        finish();
    }

    public void onClickSave( View view ){

        // false means an alert is showing, so the screen stays open.
        boolean isOK = listViewAdapter.saveInformation();
        if( isOK ) {
            setResult(RESULT_OK, null);
            finish();
        }
    }
}
