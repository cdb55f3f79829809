/*
 * Lists the devices held by the NVSSClient singleton as groups whose children are preview
 * channels, with each channel's icon reflecting its status, and lets the user add, edit and delete
 * devices or, for some devices, add a P2P device. While this screen is open, every device is
 * registered with setActivityForChannelStatus(this, 0), and each is reset to (null, 0) when a menu
 * entry leads away and again in onDestroy. Adding and editing both start AddDeviceActivity with
 * request code 10086; an OK result refreshes the list, registers every device again and collapses
 * every group. Group clicks follow the same connect-state rule as the digital-output screen.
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
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class DeviceManagerActivity extends AppCompatActivity {    
    /**
     * Created in onCreate and toggled by onClickMenu, so onClickMenu depends on onCreate having
     * run.
     */
    private SlidingMenu			slidingMenu;
    private ExpandableListView	expandableListView;
    private ExpandableListViewAdapter expandableListViewAdapter;	
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);    	    	
    	setContentView(R.layout.activity_device_manager);
	    
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		slidingMenu.setShadowWidthRes(R.dimen.slidingMenu_shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingMenu_offset);
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		slidingMenu.setMenu(R.layout.function_menu_left);			
	
		ListView listViewFunction = (ListView)findViewById(R.id.listViewFunction);   
		final FunctionMenuAdapter functionMenuAdapter = new FunctionMenuAdapter(this);  	
		listViewFunction.setAdapter(functionMenuAdapter);  
		listViewFunction.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {			
				// Position 1 keeps this screen and only closes the menu; every other position
				// first clears each device's channel-status activity, because this activity is
				// finished right after the next one starts.
				if (1 != position) {
					for (int i=0; i<NVSSClient.getInstance().getDeviceObjectsCount(); i++) {
						DeviceObject deviceObject = NVSSClient.getInstance().getDeviceObjectByIndex(i);
						deviceObject.setActivityForChannelStatus(null, 0);
					}
					Intent intent = new Intent(DeviceManagerActivity.this, functionMenuAdapter.getActivity(position));
			        startActivity(intent);
			        DeviceManagerActivity.this.finish();
				} else {
					slidingMenu.showContent();
				}				
			}
		});
		
		// Registers this activity with every device that exists now; devices added later are
		// registered in onActivityResult.
		for (int i=0; i<NVSSClient.getInstance().getDeviceObjectsCount(); i++) {
			DeviceObject deviceObject = NVSSClient.getInstance().getDeviceObjectByIndex(i);
			deviceObject.setActivityForChannelStatus(this, 0);
		}
		
		expandableListView = (ExpandableListView)findViewById(R.id.expandableListView);  		
        expandableListView.setGroupIndicator(null);
        expandableListViewAdapter = new ExpandableListViewAdapter(); 
        expandableListView.setAdapter(expandableListViewAdapter);
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {  
	        @Override  
	        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {  
	        	boolean result = true;
	        	final DeviceObject deviceObject = NVSSClient.getInstance().getDeviceObjectByIndex(groupPosition);
	        	final ImageView imageView = (ImageView)v.findViewById(R.id.imageView);
        		// A connected device toggles normally (result false) with its icon updated first;
        		// any other state consumes the click and starts an asynchronous connect, so the
        		// group changes only on a later click.
        		if (1 == deviceObject.getConnectState()) {
        			if (parent.isGroupExpanded(groupPosition))
        				imageView.setImageResource(R.drawable.list_ico_d);
        			else
        				imageView.setImageResource(R.drawable.list_ico);        				
        			result = false;
        		} else { // disconnected or connecting
        			deviceObject.asyncConnectAndGetInformation();        			
        		}
				return result;
			}
        });    
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// As the menu handler does, for Back or a recreated activity.
		for (int i=0; i<NVSSClient.getInstance().getDeviceObjectsCount(); i++) {
			NVSSClient.getInstance().getDeviceObjectByIndex(i).setActivityForChannelStatus(null, 0);
		}
	}

	/**
	 * Opens or closes the left function menu.
	 */
	public void onClickMenu(View v) {
		slidingMenu.toggle();
	}
	
	/**
	 * Starts AddDeviceActivity without a deviceIndex extra, whereas the edit button passes one;
	 * both use request code 10086, so onActivityResult treats them alike.
	 */
	public void onClickAddDevice(View view) {
    	Intent intent = new Intent(this, AddDeviceActivity.class);
        startActivityForResult(intent, 10086);
    }
    
    /**
     * The refresh is posted to the list view, so it runs on the UI thread even when this method is
     * called from another thread.
     */
    public void reloadListView() {
    	expandableListView.post(new Runnable() {  
            public void run() {  
            	expandableListViewAdapter.notifyDataSetChanged();
            }  
   		});
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
		// After an add or edit, all groups are collapsed, and a group reopens only through a
		// click, which first checks the connection. getGroupCount is read after the refresh, so
		// the loop covers the new device count, and a new device is registered for channel status.
		if (RESULT_OK == resultCode) {
			// A result for request code 10000 from the P2P button is not handled by this branch,
			// so the list is not refreshed for it here.
			if (10086 == requestCode) {
				expandableListViewAdapter.notifyDataSetChanged();
				for(int i=0; i<expandableListViewAdapter.getGroupCount(); i++) {
					NVSSClient.getInstance().getDeviceObjectByIndex(i).setActivityForChannelStatus(this, 0);
            		expandableListView.collapseGroup(i);
            	}
			} 
        }        
    }     
	
	/**
	 * Groups are device indexes in the singleton, and children are that device's preview channels.
	 */
	private class ExpandableListViewAdapter extends BaseExpandableListAdapter {  
        public ExpandableListViewAdapter(){}  
  
        @Override  
        public int getGroupCount() {  
            return NVSSClient.getInstance().getDeviceObjectsCount();
        }
  
        @Override  
        public int getChildrenCount(int groupPosition) {
            // Children here are preview channels, not the digital-output channels used by the
            // other screen.
            return NVSSClient.getInstance().getDeviceObjectByIndex(groupPosition).getPreviwChannelObjectsCount();
        }
  
        @Override  
        public Object getGroup(int groupPosition) {    
            return NVSSClient.getInstance().getDeviceObjectByIndex(groupPosition);
        }
  
        @Override  
        public Object getChild(int groupPosition, int childPosition) { 
            return NVSSClient.getInstance().getDeviceObjectByIndex(groupPosition).getPreviwChannelObjectByIndex(childPosition);
        }
  
        @Override  
        public long getGroupId(int groupPosition) {  
            // Follows the device, not its position, so a delete keeps each group's expanded state.
            return System.identityHashCode(NVSSClient.getInstance().getDeviceObjectByIndex(groupPosition));
        }
  
        @Override  
        public long getChildId(int groupPosition, int childPosition) {  
            // Child ids are positions within the group.
            return childPosition;
        }
  
        @Override  
        public boolean hasStableIds() {  
            return true;
        }
        
        @Override  
        public View getGroupView(final int groupPosition, boolean isExpanded, View view, ViewGroup parent) {  
        	// A cell is inflated only when none is recycled; everything below is set again on each
        	// call because a recycled view keeps its earlier listeners and visibility.
        	if (null == view) {
        		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        		view = layoutInflater.inflate(R.layout.cell_device, null);  
        	}
        	DeviceObject deviceObject = NVSSClient.getInstance().getDeviceObjectByIndex(groupPosition);
        	ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
        	if (isExpanded)
        		imageView.setImageResource(R.drawable.list_ico_d);
        	else {
        		// Collapsed groups show list_ico_b for state -1 or 0 and list_ico for 1; any other
        		// state leaves the recycled image in place.
        		if (-1 == deviceObject.getConnectState() || 0 == deviceObject.getConnectState()) // disconnected or connecting
    				imageView.setImageResource(R.drawable.list_ico_b);
    			else if (1 == deviceObject.getConnectState()) // connected
    				imageView.setImageResource(R.drawable.list_ico);
        	}
        	TextView textViewName = (TextView)view.findViewById(R.id.name);
        	// A device named "Cam" with 4 preview channels shows as "Cam(4)".
        	textViewName.setText(deviceObject.getName() + "(" + deviceObject.getPreviwChannelObjectsCount() + ")");
        	Button buttonAddP2P = (Button)view.findViewById(R.id.addP2P);        	
        	// The P2P button appears only when the user is exactly "admin" and the server type is
        	// 1; getUser() must not return null here or equals throws.
        	if (deviceObject.getUser().equals("admin") && 1 == deviceObject.getServerType()) {
        		// The buttons in the row are made non-focusable so that the row itself still
        		// receives clicks for expanding and collapsing.
        		buttonAddP2P.setFocusable(false);
        		buttonAddP2P.setClickable(true);
        		buttonAddP2P.setOnClickListener(new View.OnClickListener() {  
        			public void onClick(View view) {  
        				Intent intent = new Intent(DeviceManagerActivity.this, AddP2PDeviceActivity.class);
                		// groupPosition is captured when the cell is bound, so the index sent is
                		// the one the row had at that time.
                		intent.putExtra("deviceIndex", groupPosition);
        				DeviceManagerActivity.this.startActivityForResult(intent, 10000);
                    }
                });
        		buttonAddP2P.setVisibility(android.view.View.VISIBLE);
        	} else
        		buttonAddP2P.setVisibility(android.view.View.GONE);        		
        	ImageButton imageButtonEdit = (ImageButton)view.findViewById(R.id.edit);
        	imageButtonEdit.setFocusable(false);
        	imageButtonEdit.setClickable(true);
        	imageButtonEdit.setOnClickListener(new View.OnClickListener() {  
    			@Override
    			public void onClick(View view) {  
    				Intent intent = new Intent(DeviceManagerActivity.this, AddDeviceActivity.class);
            		intent.putExtra("deviceIndex", groupPosition);
                    // Edit uses the same request code as add, so an OK result follows the same
                    // refresh, re-register and collapse path.
                    startActivityForResult(intent, 10086);
                }
        	});
        	ImageButton imageButtonDelete = (ImageButton)view.findViewById(R.id.delete);
        	imageButtonDelete.setFocusable(false);
        	imageButtonDelete.setClickable(true);
        	imageButtonDelete.setOnClickListener(new View.OnClickListener() {  
    			@Override
    			public void onClick(View view) {
    				// The device is looked up again at click time using the position captured at
    				// bind time, and its name is appended to the confirmation message.
    				final DeviceObject deviceObject = NVSSClient.getInstance().getDeviceObjectByIndex(groupPosition);				    				
    				new AlertDialog.Builder(DeviceManagerActivity.this).setTitle(R.string.DeviceManager_AlertTitle).setIcon(android.R.drawable.ic_dialog_alert).
    				setMessage(DeviceManagerActivity.this.getApplication().getString(R.string.DeviceManager_AlertMessage) + deviceObject.getName() + "?").
    				setPositiveButton(R.string.DeviceManager_AlertYes, new DialogInterface.OnClickListener() {
    				@Override
    					public void onClick(DialogInterface dialog, int which) {
    						// Removal happens only on the positive button; the negative button has
    						// no listener, so it just closes the dialog.
    						NVSSClient.getInstance().removeDeviceObject(deviceObject);
    						// Called on the adapter itself, so the list rebuilds its groups from
    						// the updated singleton.
    						notifyDataSetChanged();
    					}
    				}).setNegativeButton(R.string.DeviceManager_AlertNo, null).show();
    			}
        	});
        	// Channel select button
        	ImageButton imageButtonSelect = (ImageButton)view.findViewById(R.id.select);
        	imageButtonSelect.setVisibility(View.GONE); 
            Switch switchEnable = (Switch)view.findViewById(R.id.switchEnable);
            switchEnable.setVisibility(View.GONE);          	
			return view;  
        }
        
        @Override  
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        	if (null == view) {
        		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        		view = layoutInflater.inflate(R.layout.cell_channel, null);
        	}         	
        	ChannelObject channelObject = NVSSClient.getInstance().getDeviceObjectByIndex(groupPosition).getPreviwChannelObjectByIndex(childPosition);        	
        	ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
    		// Status 0 shows ip_camera; any other value shows ip_camera_dis.
    		if (channelObject.getStatus() == 0)
    			imageView.setImageResource(R.drawable.ip_camera);
    		else
    			imageView.setImageResource(R.drawable.ip_camera_dis);
        	TextView textViewName = (TextView)view.findViewById(R.id.name);
        	textViewName.setText(channelObject.getName());
            // Channel select button
        	ImageButton imageButtonSelect = (ImageButton)view.findViewById(R.id.select);
        	// Channel cells in this screen hide the select, delete and enable controls, so they
        	// only display the name and status icon.
        	imageButtonSelect.setVisibility(View.GONE);
        	ImageButton imageButtonDelete = (ImageButton)view.findViewById(R.id.delete);
        	imageButtonDelete.setVisibility(View.GONE);
            Switch switchEnable = (Switch)view.findViewById(R.id.switchEnable);
            switchEnable.setVisibility(View.GONE);          	
			return view;
        }

        @Override  
        public boolean isChildSelectable(int groupPosition, int childPosition) {  
            return true;
        } 	
	} 
}
