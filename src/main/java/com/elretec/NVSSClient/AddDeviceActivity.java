/*
 * Builds a form for creating or editing one device entry. The form is a fixed seven-row ListView
 * whose rows the inner adapter inflates once and keeps in an array instead of recycling them.
 * onCreate reads the "deviceIndex" extra; a non-negative index loads that DeviceObject from the
 * NVSSClient singleton and puts the activity in edit mode, which also locks the name row. The
 * connection-type row can start a barcode scanner, whose text comes back through onActivityResult
 * into the address, port, user and password rows. onClickSave asks the adapter to check the rows
 * and build a DeviceObject, then adds it to or modifies it on NVSSClient before finishing with
 * RESULT_OK.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.xys.libzxing.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

public class AddDeviceActivity extends AppCompatActivity {

    /**
     * Created in onCreate; onActivityResult and onClickSave both go through it, so they rely on
     * onCreate having run.
     */
    ListViewAdapter listViewAdapter;

    /**
     * Stays true unless onCreate finds a valid index. It decides whether the name row can be
     * edited, whether duplicate names are rejected on save, and whether save adds or modifies.
     */
    boolean isNewAdd = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);

        DeviceObject deviceObject = null;

        Intent intent = getIntent();
        // -1 is returned when the extra is absent, so a missing or negative index means a new
        // device.
        int index = intent.getIntExtra("deviceIndex", -1);
        if( index >= 0 ) {
            deviceObject = NVSSClient.getInstance().getDeviceObjectByIndex(index);
            // Must be set before the adapter is built below, because the adapter constructor reads
            // isNewAdd to decide whether the name row is enabled.
            isNewAdd = false;
        }

        listView = (ListView)findViewById(R.id.listView);

        // A null deviceObject gives blank text rows, with TCP and the sub stream preselected.
        listViewAdapter = new ListViewAdapter(deviceObject);
        listView.setAdapter(listViewAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 扫描二维码/条码回传
        if (resultCode == RESULT_OK) {

            // The scanner hands back its decoded text under the "result" key.
            String content = data.getExtras().getString("result");
            if( content != null ) {
                // Unless the text has the form below, the whole scanned text is the address or
                // serial.
                if( !content.matches("[^+]*\\+[^+]*\\+[^+]*\\+\\d{1,9}") ) {
                    listViewAdapter.updateInformation(content);
                }
                else {
                    // Expected form is sn+user+password+port, e.g. "AB12+admin+1234+8000" gives sn
                    // "AB12", user "admin", password "1234", port 8000.
                    int start = 0;
                    // Because the pattern matched, each of the three indexOf searches finds a '+',
                    // so end is never -1 here.
                    int end = content.indexOf('+');

                    String sn = content.substring(start, end);
                    start = end + 1;
                    end = content.indexOf('+', start);

                    String user = content.substring(start, end);
                    start = end + 1;
                    end = content.indexOf('+', start);

                    String password = content.substring(start, end);
                    start = end + 1;

                    // The last field has at most nine digits, so parseInt stays below the int
                    // limit.
                    int port = Integer.parseInt(content.substring(start));
                    // The serial number goes into the address row, the same row that holds P2P
                    // serials.
                    listViewAdapter.updateInformation(sn, port, user, password);
                }
            }
        }
    }

    /**
     * Holds seven pre-built rows by fixed index: 0 connection type, 1 name, 2 address or serial, 3
     * port, 4 user, 5 password, 6 stream switch. getView returns these same objects, so text the
     * user types survives scrolling. updateInformation and getDeviceObject read and write the rows
     * through the same indexes.
     */
    public class ListViewAdapter extends BaseAdapter {


        /**
         * Indexed by row position; its length must match getCount.
         */
        private View[] views = new View[7];

        /**
         * Row whose text field last got a touch-up, or -1 for none; getView uses it to hand focus
         * back to that row when the list redraws.
         */
        private int touchedPosition = -1;


        /**
         * Fills local values from deviceObject when one is given, otherwise keeps the defaults set
         * just below.
         */
        private ListViewAdapter(DeviceObject deviceObject){

            boolean isTCPConnect = true;
            boolean isSubStream = true;

            String name = "";
            String address = "";
            String port = "";
            String user = "";
            String password = "";

            if( deviceObject != null ) {

                // Connect type 0 selects TCP; any other value selects the P2P entry.
                if (deviceObject.getConnectType() == 0) {
                    isTCPConnect = true;
                } else {
                    isTCPConnect = false;
                }

                name = deviceObject.getName();
                address = deviceObject.getAddress();
                port = String.valueOf(deviceObject.getPort());
                user = deviceObject.getUser();
                password = deviceObject.getPassword();

                // Stream type 1 turns the switch on (sub stream); any other value turns it off.
                if (1 == deviceObject.getStreamType()) {
                    isSubStream = true;
                } else {
                    isSubStream = false;
                }
            }


            // Fills every index from 0 to 6, and views[2] must exist before the label code below
            // reads it.
            initConnectType(0, isTCPConnect);
            // The name row can be edited only when adding, so an existing entry keeps its name.
            initNormalType(1, getString(R.string.AddDevice_CustomName),           name,     getString(R.string.AddDevice_CustomName_Hint),      isNewAdd);
            initNormalType(2, getString(R.string.AddDevice_Address),              address,  getString(R.string.AddDevice_Address_Hint),         true);
            initNormalType(3, getString(R.string.AddDevice_Port),                 port,     getString(R.string.AddDevice_Port_Hint),            true);
            initNormalType(4, getString(R.string.AddDevice_UserName),             user,     getString(R.string.AddDevice_UserName_Hint),        true);
            initNormalType(5, getString(R.string.AddDevice_UserPassword),         password, getString(R.string.AddDevice_UserPassword_Hint),    true);
            initStreamType(6, isSubStream);

            // Sets the address row's label and hint to match the starting connection type; after
            // that, the spinner listener keeps them in step.
            TextView textViewAddress = (TextView) views[2].findViewById(R.id.textView);
            EditText editTextAddress = (EditText) views[2].findViewById(R.id.editText);
            if (isTCPConnect) {
                textViewAddress.setText(getString(R.string.AddDevice_Address));
                editTextAddress.setHint(getString(R.string.AddDevice_Address_Hint));
            }
            else {
                textViewAddress.setText(getString(R.string.AddDevice_Serial_Number));
                editTextAddress.setHint(getString(R.string.AddDevice_Serial_Number_Hint));
            }

        }

        @Override
        public int getCount() {
            // Fixed to the seven rows built in the constructor.
            return 7;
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

            // Because the same row objects come back on every redraw, focus is set explicitly: the
            // last touched row requests it and every other row drops it.
            if( touchedPosition == position ) {
                views[position].requestFocus();
            }
            else {
                views[position].clearFocus();
            }

            // convertView is ignored and the stored row is returned.
            return views[position];
        }


        /**
         * Builds row 0: a spinner with TCP at position 0 and P2P at position 1, plus a scan button
         * shown only for P2P. getDeviceObject later stores the selected position as the connect
         * type.
         */
        private void initConnectType(int index, boolean isTCPConnect) {

            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.cell_add_device_type, null);

            Spinner spinner = (Spinner)view.findViewById(R.id.spinner);

            List<String> list = new ArrayList<String>();
            list.add(getString(R.string.AddDevice_TCPConnect));
            list.add(getString(R.string.AddDevice_P2PConnect));
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(AddDeviceActivity.this, android.R.layout.simple_spinner_item, list);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(arrayAdapter);

            final ImageButton imageButton = (ImageButton)view.findViewById(R.id.imageButton);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(AddDeviceActivity.this, CaptureActivity.class);
                    // The scanner's answer arrives in this activity's onActivityResult.
                    startActivityForResult(intent, 10086);

                }
            });

            // Sets the starting selection and button visibility to the same state the listener
            // below would set for that position.
            if(isTCPConnect) {
                spinner.setSelection(0);
                imageButton.setVisibility(View.GONE);
            }
            else {
                spinner.setSelection(1);
                imageButton.setVisibility(View.VISIBLE);
            }


            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Row 2 is looked up when a selection happens, not when the listener is made,
                    // so this works even though row 2 is built after row 0.
                    TextView textViewAddress = (TextView) views[2].findViewById(R.id.textView);
                    EditText editTextAddress = (EditText) views[2].findViewById(R.id.editText);
                    // Position 0 (TCP) hides the scan button and labels row 2 as an address;
                    // position 1 (P2P) shows the button and labels it as a serial number.
                    if( position == 0 ) {
                        imageButton.setVisibility(View.GONE);
                        textViewAddress.setText(getString(R.string.AddDevice_Address));
                        editTextAddress.setHint(getString(R.string.AddDevice_Address_Hint));
                    }
                    else {
                        imageButton.setVisibility(View.VISIBLE);
                        textViewAddress.setText(getString(R.string.AddDevice_Serial_Number));
                        editTextAddress.setHint(getString(R.string.AddDevice_Serial_Number_Hint));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Stored by its position; getView returns it.
            views[index] = view;

        }
        /**
         * Builds a label-plus-text row. Index 5 gets password input. The touch listener records
         * the row as touchedPosition on finger-up and returns false, so the EditText still handles
         * the touch itself.
         */
        private void initNormalType(final int index, String typeName, String content, String hint, boolean enabled) {

            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.cell_add_device_normal, null);

            TextView textView = (TextView)view.findViewById(R.id.textView);
            textView.setText(typeName);

            EditText editText = (EditText)view.findViewById(R.id.editText);
            editText.setText(content);
            editText.setHint(hint);
            editText.setInputType(5 == index ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);

            editText.setEnabled(enabled);
            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if(event.getAction() == MotionEvent.ACTION_UP){
                        // Saved so that getView can give this row focus again on the next redraw.
                        touchedPosition = index;
                    }

                    return false;
                }
            });

            ImageButton imageButton = (ImageButton)view.findViewById(R.id.imageButton);
            // Text rows never show the scan button.
            imageButton.setVisibility(View.GONE);

            views[index] = view;

        }
        /**
         * Builds the stream row; an on switch means the sub stream (type 1) and an off switch the
         * main stream.
         */
        private void initStreamType(int index, boolean checked) {

            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.cell_add_device_stream, null);

            final Switch switchStream = (Switch)view.findViewById(R.id.switchStream);
            switchStream.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    switchStream.setText(isChecked ? R.string.AddDevice_SubType : R.string.AddDevice_MainType);

                }
            });
            switchStream.setChecked(checked);
            // setChecked calls the listener only when the state changes, and a new switch starts
            // off, so a false value would leave the text unset without this line.
            switchStream.setText(switchStream.isChecked() ? R.string.AddDevice_SubType : R.string.AddDevice_MainType);
            views[index] = view;
        }

        /**
         * Puts the scanned text in the address row and copies it to the name row only when the
         * name is empty, so a name the user typed is kept.
         */
        private void updateInformation(String address)
        {
            EditText editTextName = (EditText) views[1].findViewById(R.id.editText);
            if( editTextName.getText().toString().length() <= 0 ) {
                editTextName.setText(address);
            }

            EditText editTextAddress = (EditText)views[2].findViewById(R.id.editText);
            editTextAddress.setText(address);
        }

        /**
         * Writes all four scanned fields; the name row follows the same empty-only rule as the
         * single-value overload.
         */
        private void updateInformation(String address, int port, String user, String password)
        {
            updateInformation(address);

            EditText editTextPort = (EditText)views[3].findViewById(R.id.editText);
            editTextPort.setText(String.valueOf(port));

            EditText editTextUser = (EditText)views[4].findViewById(R.id.editText);
            editTextUser.setText(user);

            EditText editTextPassword = (EditText)views[5].findViewById(R.id.editText);
            editTextPassword.setText(password);
        }

        /**
         * Checks the rows in this order: name, address, port, user, then a duplicate name for new
         * entries. The first failure shows an alert and returns null, and onClickSave then keeps
         * the screen open. Password may be empty.
         */
        private DeviceObject getDeviceObject(){

            DeviceObject deviceObject;

            Spinner spinner = (Spinner)views[0].findViewById(R.id.spinner);

            EditText editTextName = (EditText)views[1].findViewById(R.id.editText);
            if( editTextName.getText().toString().length() <= 0 ) {

                deviceObject = null;

                new AlertDialog.Builder(AddDeviceActivity.this)
                        .setTitle(R.string.AddDevice_AlertTitle)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(R.string.AddDevice_AlertMessage1)
                        .setPositiveButton(R.string.AddDevice_AlertNo, null)
                        .show();
            }
            else {

                EditText editTextAddress = (EditText)views[2].findViewById(R.id.editText);
                if( editTextAddress.getText().toString().length() <= 0 ) {

                    deviceObject = null;

                    new AlertDialog.Builder(AddDeviceActivity.this)
                            .setTitle(R.string.AddDevice_AlertTitle)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setMessage(R.string.AddDevice_AlertMessage2)
                            .setPositiveButton(R.string.AddDevice_AlertNo, null)
                            .show();
                }
                else {

                    EditText editTextPort = (EditText)views[3].findViewById(R.id.editText);
                    // Accepts one to nine digits only, so "80a" or an empty field is rejected; any
                    // value from 0 to 999999999 passes.
                    if( !editTextPort.getText().toString().matches("\\d{1,9}") ) {

                        deviceObject = null;

                        new AlertDialog.Builder(AddDeviceActivity.this)
                                .setTitle(R.string.AddDevice_AlertTitle)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setMessage(R.string.AddDevice_AlertMessage3)
                                .setPositiveButton(R.string.AddDevice_AlertNo, null)
                                .show();
                    }
                    else {

                        EditText editTextUser = (EditText)views[4].findViewById(R.id.editText);
                        if( editTextUser.getText().toString().length() <= 0 ) {

                            deviceObject = null;

                            new AlertDialog.Builder(AddDeviceActivity.this)
                                    .setTitle(R.string.AddDevice_AlertTitle)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setMessage(R.string.AddDevice_AlertMessage4)
                                    .setPositiveButton(R.string.AddDevice_AlertNo, null)
                                    .show();
                        }
                        else {

                            EditText editTextPassword = (EditText)views[5].findViewById(R.id.editText);

                            // Checked only when adding; in edit mode the name row is disabled and
                            // already belongs to this entry.
                            if( isNewAdd && NVSSClient.getInstance().containsDeviceObjectName(editTextName.getText().toString()) ) {

                                deviceObject = null;

                                new AlertDialog.Builder(AddDeviceActivity.this)
                                        .setTitle(R.string.AddDevice_AlertTitle)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .setMessage(R.string.AddDevice_AlertMessage6)
                                        .setPositiveButton(R.string.AddDevice_AlertNo, null)
                                        .show();
                            }
                            else {

                                Switch switchStream = (Switch)views[6].findViewById(R.id.switchStream);

                                // Position 0 or 1 becomes the connect type, the same mapping the
                                // constructor reads back.
                                int connectType = spinner.getSelectedItemPosition();
                                String name = editTextName.getText().toString();
                                String address = editTextAddress.getText().toString();
                                // The port check above lets only decimal digits through.
                                int port = Integer.parseInt(editTextPort.getText().toString());
                                String user = editTextUser.getText().toString();
                                String password = editTextPassword.getText().toString();
                                // On is 1 and off is 0, mirroring the constructor's stream-type
                                // test.
                                int streamType = switchStream.isChecked() ? 1 : 0;

                                deviceObject = new DeviceObject(connectType, name, address, port, user, password, streamType);
                            }
                        }
                    }
                }
            }

            return deviceObject;
        }
    }

    ListView listView;

    public void onClickBack( View view ){

        // Lets the caller tell a cancel apart from a save.
        setResult(RESULT_CANCELED, null);
        finish();
    }

    public void onClickSave( View view ){

        // A null result means an alert is already on screen, so the activity stays open for
        // corrections.
        DeviceObject deviceObject = listViewAdapter.getDeviceObject();
        if( deviceObject != null ) {

            // Adding runs on the UI thread, while modifying runs on a new background thread that
            // the activity does not wait for before finishing.
            if( isNewAdd ) {
                //add new.
                NVSSClient.getInstance().addDeviceObject(deviceObject);
            }
            else {

                //modify.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        NVSSClient.getInstance().modifyDeviceObject(deviceObject);
                    }
                }).start();
            }

            setResult(RESULT_OK, null);
            finish();
        }
    }

}
