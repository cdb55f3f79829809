/*
 * Shows every device held by the NVSSClient singleton as an expandable group whose children are
 * its digital-output channels, each with a switch that sends the new on or off state through the
 * device's asyncDOControl. A left sliding menu lists functions: picking any entry but position 4
 * starts the activity FunctionMenuAdapter gives for that position and finishes this one, while
 * position 4 only closes the menu. A group click expands or collapses only a device whose connect
 * state is 1; any other device is asked to connect and fetch its information instead. The adapter
 * reads counts and objects from the singleton on every call, so it keeps no copy of the device
 * list.
 */
package com.elretec.NVSSClient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class DOControlActivity extends AppCompatActivity {
    /**
     * Created in onCreate and toggled by onClickMenu, so onClickMenu depends on onCreate having
     * run.
     */
    private SlidingMenu			slidingMenu;
    private ExpandableListView	expandableListView;
    /**
     * Holds no state of its own; every answer comes from the NVSSClient singleton at the time of
     * the call.
     */
    private ExpandableListViewAdapter expandableListViewAdapter;		
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_docontrol);
		
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		slidingMenu.setShadowWidthRes(R.dimen.slidingMenu_shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingMenu_offset);
		slidingMenu.setFadeDegree(0.35f);
		// The menu is attached after setContentView, and its layout is set before listViewFunction
		// is looked up, because that list is found through the activity's views.
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		slidingMenu.setMenu(R.layout.function_menu_left);			
		
		ListView listViewFunction = (ListView)findViewById(R.id.listViewFunction);   
		final FunctionMenuAdapter functionMenuAdapter = new FunctionMenuAdapter(this);  	
		listViewFunction.setAdapter(functionMenuAdapter);  
		listViewFunction.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	
				// Position 4 keeps this screen and just slides the menu shut; every other position
				// opens another screen, and finish() takes this one off the back stack.
				if (4 != position) {
					Intent intent = new Intent(DOControlActivity.this, functionMenuAdapter.getActivity(position));
			        startActivity(intent);
			        DOControlActivity.this.finish();
				} else {
					slidingMenu.showContent();
				}				
			}
		});	
		
		expandableListView = (ExpandableListView)findViewById(R.id.expandableListView); 
        // The default arrow is removed; the imageView in each group cell shows the expanded or
        // connection state instead.
        expandableListView.setGroupIndicator(null);
        expandableListViewAdapter = new ExpandableListViewAdapter(); 
        expandableListView.setAdapter(expandableListViewAdapter);
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {  
	        @Override  
	        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {  
	        	// Returning true consumes the click so the group neither expands nor collapses;
	        	// returning false lets the list's default toggle run.
	        	boolean result = true;
	        	DeviceObject deviceObject = NVSSClient.getInstance().getDeviceObjectByIndex(groupPosition);
	        	ImageView imageView = (ImageView)v.findViewById(R.id.imageView);
        		// For a connected device that is expanded, the icon is set to list_ico_d and the
        		// default handling then collapses the group; if it is collapsed, list_ico is set
        		// and the group expands.
        		if (1 == deviceObject.getConnectState()) {
        			if (parent.isGroupExpanded(groupPosition))
        				imageView.setImageResource(R.drawable.list_ico_d);
        			else
        				imageView.setImageResource(R.drawable.list_ico);        				
        			result = false;
        		} else {
        			// For any state other than 1 the click is consumed and the group stays as it
        			// is, so after the connection completes the user must click again to toggle
        			// it.
        			deviceObject.asyncConnectAndGetInformation();
        		}
				return result;
			}
        });
		// Every group starts expanded, including devices that are not connected, because the
		// connect-state check only guards clicks; the count is read again on each pass.
		for(int i=0; i<NVSSClient.getInstance().getDeviceObjectsCount(); i++) {
        	expandableListView.expandGroup(i);
        }		
	}

	public void onClickMenu(View v) {
		slidingMenu.toggle();
	}
	
	/**
	 * Groups are device indexes in the singleton, and children are the digital-output channels of
	 * that device.
	 */
	private class ExpandableListViewAdapter extends BaseExpandableListAdapter   
    {   
		public ExpandableListViewAdapter(){}

		@Override  
		public int getGroupCount() {  
			return NVSSClient.getInstance().getDeviceObjectsCount();
		}

		@Override  
		public int getChildrenCount(int groupPosition) {  
			return NVSSClient.getInstance().getDeviceObjectByIndex(groupPosition).getDOChannelObjectsCount();
		}

		@Override  
		public Object getGroup(int groupPosition) {  
			return NVSSClient.getInstance().getDeviceObjectByIndex(groupPosition);
		}

		@Override  
		public Object getChild(int groupPosition, int childPosition) {  
			return NVSSClient.getInstance().getDeviceObjectByIndex(groupPosition).getDOChannelObjectByIndex(childPosition);
		}

		@Override  
		public long getGroupId(int groupPosition) {  
			// Group and child ids are simply their positions.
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
		public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
			// A new cell is inflated only when no recycled view is passed in; every icon, text and
			// visibility below is set on each call because a recycled view keeps whatever it
			// showed before.
			if (null == view) {
				LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = layoutInflater.inflate(R.layout.cell_device, null);  
        	}
        	DeviceObject deviceObject = NVSSClient.getInstance().getDeviceObjectByIndex(groupPosition);
        	ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
        	// Expanded gives list_ico_d; collapsed gives list_ico_b for state -1 or 0 and list_ico
        	// for 1, and any other state leaves the recycled view's image unchanged.
        	if (isExpanded)
        		imageView.setImageResource(R.drawable.list_ico_d);
        	else {
        		if (-1 == deviceObject.getConnectState() || 0 == deviceObject.getConnectState()) // disconnected or connecting
    				imageView.setImageResource(R.drawable.list_ico_b);
    			else if (1 == deviceObject.getConnectState()) // connected
    				imageView.setImageResource(R.drawable.list_ico);
        	}
        	TextView textViewName = (TextView)view.findViewById(R.id.name);
        	// A device named "Cam" with 3 digital-output channels shows as "Cam(3)".
        	textViewName.setText(deviceObject.getName() + "(" + deviceObject.getDOChannelObjectsCount() + ")");
        	Button buttonAddP2P = (Button)view.findViewById(R.id.addP2P);
        	// Both screens inflate cell_device, but in this one the P2P, edit, delete, select and
        	// enable controls are all hidden.
        	buttonAddP2P.setVisibility(View.GONE);
        	ImageButton imageButtonEdit = (ImageButton)view.findViewById(R.id.edit);
        	imageButtonEdit.setVisibility(View.GONE);
        	ImageButton imageButtonDelete = (ImageButton)view.findViewById(R.id.delete);
        	imageButtonDelete.setVisibility(View.GONE);
            // Channel select button
        	ImageButton imageButtonSelect = (ImageButton)view.findViewById(R.id.select);
        	imageButtonSelect.setVisibility(View.GONE);   
            Switch switchEnable = (Switch)view.findViewById(R.id.switchEnable);
            switchEnable.setVisibility(View.GONE);      	
			return view;  
		}

		@Override  
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup parent) {
			if (null == view) { 
				LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = layoutInflater.inflate(R.layout.cell_channel, null);  
        	} 
        	ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
        	// Channel cells in this list show no icon.
        	imageView.setVisibility(View.GONE);
        	final DeviceObject deviceObject = NVSSClient.getInstance().getDeviceObjectByIndex(groupPosition);
        	final ChannelObject channelObject = deviceObject.getDOChannelObjectByIndex(childPosition);        	
        	TextView textViewName = (TextView)view.findViewById(R.id.name);
        	textViewName.setText(channelObject.getName());
            // Channel select button
        	ImageButton imageButtonSelect = (ImageButton)view.findViewById(R.id.select);
        	imageButtonSelect.setVisibility(View.GONE);
        	ImageButton imageButtonDelete = (ImageButton)view.findViewById(R.id.delete);
        	imageButtonDelete.setVisibility(View.GONE);
            // Switches the digital output of this channel
            final Switch switchEnable = (Switch)view.findViewById(R.id.switchEnable);
            // The switch starts from the channel's stored state, and its listener is replaced on
            // every bind, so a recycled cell sends commands only for the channel it shows now.
            switchEnable.setChecked(channelObject.isSwitchDO());
            // A click listener rather than a checked-change listener means the setChecked call
            // above sends nothing during binding; only a user tap does, and isChecked then returns
            // the new state.
            switchEnable.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    deviceObject.asyncDOControl(channelObject, switchEnable.isChecked());
                }
            });            
			return view;  
		}

		@Override  
		public boolean isChildSelectable(int groupPosition, int childPosition) {  
			return true;
		} 
		
    } 
}
