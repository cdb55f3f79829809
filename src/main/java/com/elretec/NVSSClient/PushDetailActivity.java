/*
 * Edits one category's per-channel push flags for a single device and returns them to the caller.
 * The caller supplies a title, a device name, a category type and a 256-entry boolean array; type
 * 0 lists the device's DI channels, other types its preview channels, and list position i maps to
 * array entry i. An expandable list shows the device as its only group with one switch per
 * channel. The group switch sets all 256 entries at once, while the field enable tracks whether
 * any entry is on so the group switch stays in step. Save returns the array with RESULT_OK, back
 * with RESULT_CANCELED.
 */
package com.elretec.NVSSClient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

public class PushDetailActivity extends AppCompatActivity {
    private DeviceObject deviceObject;
    private int type;
    /**
     * Shared by the group and child switches; replaced by the caller's array in onCreate and then
     * edited in place.
     */
    private boolean[] channelsEnable;

    /**
     * True when at least one entry of channelsEnable is set; drives the group switch.
     */
    private boolean enable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_detail);

        type = 0;
        channelsEnable = new boolean[256];

        TextView textViewTitle = (TextView)findViewById(R.id.textViewTitle);
        textViewTitle.setText(getIntent().getStringExtra("title"));

        String name = getIntent().getStringExtra("name");
        deviceObject = NVSSClient.getInstance().getDeviceObjectByName(name);

        type = getIntent().getIntExtra("type", 0);
        channelsEnable = getIntent().getBooleanArrayExtra("channelsEnable");
        // Needs an array of at least 256 entries, which PushConfigActivity always sends; an
        // all-false array leaves enable false and the group switch off.
        for (int i=0; i<256; i++) {
            if (channelsEnable[i]) {
                enable = true;
                break;
            }
        }

        ExpandableListView expandableListView = (ExpandableListView)findViewById(R.id.expandableListView);
        expandableListView.setGroupIndicator(null);
        ExpandableListViewAdapter expandableListViewAdapter = new ExpandableListViewAdapter();
        expandableListView.setAdapter(expandableListViewAdapter);
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes the click so the group neither expands nor collapses;
                // only a connected device lets the list toggle it.
                boolean needClose = true;
                ImageView imageView = (ImageView)v.findViewById(R.id.imageView);
                // 1: connected
                if (1 == deviceObject.getConnectState()) {
                    needClose = false;
                    if (parent.isGroupExpanded(groupPosition)) {
                        // The icon is picked from the state before this click toggles the group.
                        imageView.setImageResource(R.drawable.list_ico_d);
                    }
                    else {
                        imageView.setImageResource(R.drawable.list_ico);
                    }
                }
                return needClose;
            }
        });
        // Starts expanded so the channel switches can be reached even when the device is not
        // connected and clicks cannot expand the group.
        expandableListView.expandGroup(0);
    }

    private class ExpandableListViewAdapter extends BaseExpandableListAdapter {
        public ExpandableListViewAdapter() {
        }

        @Override
        public int getGroupCount() {
            return 1;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Type 0 counts DI channels and any other type preview channels; getChild and
            // getChildView make the same choice, so counts and rows agree.
            return 0 == type ? deviceObject.getDIChannelObjectsCount() : deviceObject.getPreviwChannelObjectsCount();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return deviceObject;
        }

        @Override
        public Object getChild(int groupPosition, final int childPosition) {
            return 0 == type ? deviceObject.getDIChannelObjectByIndex(childPosition) : deviceObject.getPreviwChannelObjectByIndex(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Reuses a recycled row when given one; cell_device is a shared layout, so its buttons
            // unrelated to push settings are hidden below.
            View view = convertView;
            if (null == view) {
                LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.cell_device, null);
            }

            ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
            // Expanded shows list_ico_d; when collapsed the icon follows connection state, and a
            // state other than -1, 0 or 1 leaves the image as it was.
            if (isExpanded) {
                imageView.setImageResource(R.drawable.list_ico_d);
            }
            else {
                // -1: invalid, 0: disconnected, 1: connected
                if (-1 == deviceObject.getConnectState() || 0 == deviceObject.getConnectState()) {
                    imageView.setImageResource(R.drawable.list_ico_b);
                }
                else if (1 == deviceObject.getConnectState()) {
                    imageView.setImageResource(R.drawable.list_ico);
                }
            }

            TextView textView = (TextView)view.findViewById(R.id.name);
            if (0 == type) {
                // The label shows the device name followed by the channel count for the current
                // type, for example Name(8).
                textView.setText(deviceObject.getName() + "(" + deviceObject.getDIChannelObjectsCount() + ")");
            }
            else {
                textView.setText(deviceObject.getName() + "(" + deviceObject.getPreviwChannelObjectsCount() + ")");
            }

            Button buttonP2PEdit = (Button)view.findViewById(R.id.addP2P);
            buttonP2PEdit.setVisibility(View.GONE);

            ImageButton imageButtonEdit = (ImageButton)view.findViewById(R.id.edit);
            imageButtonEdit.setVisibility(View.GONE);

            ImageButton imageButtonDelete = (ImageButton)view.findViewById(R.id.delete);
            imageButtonDelete.setVisibility(View.GONE);

            ImageButton imageButtonSelect = (ImageButton)view.findViewById(R.id.select);
            imageButtonSelect.setVisibility(View.GONE);

            final Switch switchEnable = (Switch)view.findViewById(R.id.switchEnable);
            switchEnable.setChecked(enable);
            // A click listener is used rather than a checked-change listener, so the setChecked
            // call during binding does not rewrite the flags.
            switchEnable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enable = switchEnable.isChecked();
                    // Sets all 256 entries, including those beyond the listed channels, then
                    // redraws so every child switch shows the new value.
                    for (int i=0; i<256; i++) {
                        channelsEnable[i] = enable;
                    }

                    notifyDataSetChanged();
                }
            });

            return view;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = convertView;
            if (null == view) {
                LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.cell_channel, null);
            }

            ChannelObject channelObject;
            // DI channel rows hide the image; preview channel rows keep it.
            if (0 == type) {
                ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
                imageView.setVisibility(View.GONE);
                channelObject = deviceObject.getDIChannelObjectByIndex(childPosition);
            }
            else {
                channelObject = deviceObject.getPreviwChannelObjectByIndex(childPosition);
            }

            TextView textView = (TextView)view.findViewById(R.id.name);
            textView.setText(channelObject.getName());

            ImageButton imageButtonSelect = (ImageButton)view.findViewById(R.id.select);
            imageButtonSelect.setVisibility(View.GONE);

            ImageButton imageButtonDelete = (ImageButton)view.findViewById(R.id.delete);
            imageButtonDelete.setVisibility(View.GONE);

            final Switch switchEnable = (Switch)view.findViewById(R.id.switchEnable);
            // The child position indexes the flag array directly, matching the string positions
            // PushConfigActivity encodes and decodes.
            switchEnable.setChecked(channelsEnable[childPosition]);
            switchEnable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    channelsEnable[childPosition] = switchEnable.isChecked();

                    // Recomputes whether any flag is on and redraws only when that changes; for
                    // example, turning on one channel while all were off sets enable and flips the
                    // group switch on.
                    boolean isEnable = false;
                    for (int i=0; i<256; i++) {
                        if (channelsEnable[i]) {
                            isEnable = true;
                            break;
                        }
                    }

                    if (isEnable != enable) {
                        enable = isEnable;
                        notifyDataSetChanged();
                    }
                }
            });

            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * The array is still attached, but PushConfigActivity reads the extras only on RESULT_OK, so
     * edits made here are dropped.
     */
    public void onClickBack(View view) {
        Intent intent = getIntent();
        intent.putExtra("type", type);
        intent.putExtra("channelsEnable", channelsEnable);
        setResult(RESULT_CANCELED, intent);

        finish();
    }

    /**
     * Returns the type and the edited array through the starting intent for the caller's
     * onActivityResult.
     */
    public void onClickSave(View view) {
        Intent intent = getIntent();
        intent.putExtra("type", type);
        intent.putExtra("channelsEnable", channelsEnable);
        setResult(RESULT_OK, intent);

        finish();
    }
}
