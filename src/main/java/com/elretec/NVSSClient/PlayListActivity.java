/*
 * Lets the user pick channels to play from an expandable list whose groups are devices and whose
 * children are channels, all read from the NVSSClient singleton. With playType 0 every device and
 * its preview channels are listed. With playType 1 a single group, the remote search device, lists
 * its remote playback channels, and any other value yields an empty list. When windowIndex is 0 or
 * more, a tap on a channel returns windowIndex, deviceIndex and channelIndex and finishes;
 * otherwise select buttons mark devices and channels on the shared objects and the play button
 * returns. In preview mode the activity registers itself with each device for channel status and
 * unregisters on back and on destroy.
 */
package com.elretec.NVSSClient;

import android.app.AlertDialog;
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

public class PlayListActivity extends AppCompatActivity {
	private ExpandableListView expandableListView;
	private ExpandableListViewAdapter expandableListViewAdapter;
	/**
	 * Stays -1 when the extra is absent, in which case the adapter reports no groups.
	 */
	private int playType = -1;
	/**
	 * A value of 0 or more means a single channel is being chosen for that window; -1 enables
	 * multi-select with select buttons on every row.
	 */
	private int windowIndex = -1;
	// playType 0: live preview 
	// playType 1: remote playback 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_play_list);
		
		playType = this.getIntent().getIntExtra("playType", -1);
		windowIndex = this.getIntent().getIntExtra("windowIndex", -1);
		
		ImageButton imageButtonPlayOrAdd = (ImageButton) this.findViewById(R.id.imageButtonPlayOrAdd);
		// With no devices the button becomes an add button (see onClickPlayOrAdd); in single-pick
		// mode it is hidden because the result comes from a channel tap instead.
		if (NVSSClient.getInstance().getDeviceObjectsCount() == 0){
			imageButtonPlayOrAdd.setBackgroundResource(R.drawable.add);
		}else if (windowIndex >= 0){
			imageButtonPlayOrAdd.setVisibility(View.GONE);
		}
		
		expandableListView = (ExpandableListView) this.findViewById(R.id.expandableListView);
		expandableListView.setGroupIndicator(null);
		expandableListViewAdapter = new ExpandableListViewAdapter();
		expandableListView.setAdapter(expandableListViewAdapter);
		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning true consumes the click so the group does not toggle; false lets the
				// list expand or collapse it.
				boolean bReturnValue = true;
				// In playback mode the single group is the remote search device.
				DeviceObject deviceObject = (DeviceObject) expandableListViewAdapter.getGroup(groupPosition);
				ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
				// Only a connected device (state 1) can be opened; for any other state a connect
				// is started and the group stays closed.
				if (1 == deviceObject.getConnectState()) {
					// The icon is chosen from the expansion state before the default handler
					// toggles the group.
					if (parent.isGroupExpanded(groupPosition)) {
						imageView.setImageResource(R.drawable.list_ico_d);
					}else{
						imageView.setImageResource(R.drawable.list_ico);					
					}
					bReturnValue = false;
				}else{
					deviceObject.asyncConnectAndGetInformation();	
				}
				
				return bReturnValue;
			}
		});
		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {	
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Only single-pick mode returns a channel; in multi-select mode a row tap does
				// nothing here.
				if (windowIndex >= 0) {
					DeviceObject deviceObject;
					ChannelObject channelObject;
					if (playType == 0) {
						deviceObject = NVSSClient.getInstance().getDeviceObjectByIndex(groupPosition);
						channelObject = deviceObject.getPreviwChannelObjectByIndex(childPosition);
						// In preview mode an offline channel (status not 0) is ignored and one
						// without the right raises a dialog; neither finishes the activity.
						// Playback mode skips both checks.
						if (channelObject.getStatus() != 0){
							return false;
						}
						if (channelObject.isHaveRight() == false) {
							 new AlertDialog.Builder(PlayListActivity.this)
								.setTitle(R.string.Live_AlertTitle1)
								.setIcon(android.R.drawable.ic_dialog_info)
								.setMessage(R.string.Live_AlertMessage1)
								.setPositiveButton(R.string.Live_AlertNo1, null)
								.show();	
							return false;
						}
						// Marks the picked channel, then sets the device flag to whether all of
						// its preview channels are now selected; for example, 3 of 4 selected
						// gives false.
						channelObject.setSelected(true);
						boolean allChannelHaveRightIsSelected = true;
						for (int i = 0; i < deviceObject.getPreviwChannelObjectsCount(); i++) {
							ChannelObject _channelObject = deviceObject.getPreviwChannelObjectByIndex(i);
							if (_channelObject.isSelected() == false) {
								allChannelHaveRightIsSelected = false;
								break;
							}
						}
						if (deviceObject.isSelected() != allChannelHaveRightIsSelected){
							deviceObject.setSelected(allChannelHaveRightIsSelected);
						}
					}
					// The launching intent is reused as the result, so its original extras such as
					// playType go back along with the three indices.
					Intent intent = PlayListActivity.this.getIntent();
					intent.putExtra("windowIndex", windowIndex);
					intent.putExtra("deviceIndex", groupPosition);
					intent.putExtra("channelIndex", childPosition);
					PlayListActivity.this.setResult(RESULT_OK, intent);
					PlayListActivity.this.finish();
				}
				return false;
			}
		});
		
		// Preview mode opens every device and registers this activity with each for channel
		// status; onClickBack and onDestroy undo the registration.
		if (playType == 0) {
			for (int i = 0; i < NVSSClient.getInstance().getDeviceObjectsCount(); i++){
				expandableListView.expandGroup(i);
				DeviceObject deviceObject = NVSSClient.getInstance().getDeviceObjectByIndex(i);
				deviceObject.setActivityForChannelStatus(this,1);
			}	
		}else if (1 == playType) {
			expandableListView.expandGroup(0);
		}
	}
	public void onClickBack(View view) { 
		// Unregisters from every device before cancelling, the same cleanup onDestroy does.
		for (int i = 0; i < NVSSClient.getInstance().getDeviceObjectsCount(); i++) {
			DeviceObject deviceObject = NVSSClient.getInstance().getDeviceObjectByIndex(i);
			deviceObject.setActivityForChannelStatus(null,1);
		}
		Intent intent = this.getIntent();
		intent.putExtra("windowIndex", windowIndex);
		this.setResult(RESULT_CANCELED, intent);
		this.finish();
	}
	public void onClickPlayOrAdd(View view) { 
		// With no devices this opens the add screen instead of returning; onActivityResult
		// refreshes the list afterwards.
		if (NVSSClient.getInstance().getDeviceObjectsCount() == 0) {
			Intent intent;
			intent = new Intent(this, AddDeviceActivity.class);
			this.startActivityForResult(intent,10086);
		}else{
			// Returns RESULT_OK with only windowIndex added; the chosen channels travel through
			// the selected flags on the shared device and channel objects.
			Intent intent = this.getIntent();
			intent.putExtra("windowIndex", windowIndex);
			this.setResult(RESULT_OK, intent);
			this.finish();
		}
	}
	/**
	 * Reads everything from the NVSSClient singleton on each call and keeps no copy, so
	 * notifyDataSetChanged is enough to show changes to the shared objects.
	 */
	private class ExpandableListViewAdapter extends BaseExpandableListAdapter {
		@Override
		public int getGroupCount() {
			int size = 0;
			// Playback mode always has exactly one group; an unknown playType gives 0 groups, so
			// no rows are ever built for it.
			if (playType == 0) {
				size = NVSSClient.getInstance().getDeviceObjectsCount();	
			}else if (1 == playType){
				size = 1;				
			}
			return size;
		}
		@Override
		public int getChildrenCount(int groupPosition) {
			int size = 0;
			if (playType == 0) {
				size = NVSSClient.getInstance().getDeviceObjectByIndex(groupPosition).getPreviwChannelObjectsCount();	
			}else if (1 == playType){
				size = NVSSClient.getInstance().deviceObjectOfRemoteSearch.getRemotePlaybackChannelObjectsCount();
			}
			return size;
		}
		@Override
		public Object getGroup(int groupPosition) {
			DeviceObject deviceObject = null;
			if (playType == 0) {
				deviceObject = NVSSClient.getInstance().getDeviceObjectByIndex(groupPosition);
			}else if (1 == playType){
				deviceObject = NVSSClient.getInstance().deviceObjectOfRemoteSearch;
			}
			return deviceObject;
		}
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			ChannelObject channelObject = null;
			if (playType == 0) {
				channelObject = NVSSClient.getInstance().getDeviceObjectByIndex(groupPosition).getPreviwChannelObjectByIndex(childPosition);
			}else if (1 == playType){
				channelObject = NVSSClient.getInstance().deviceObjectOfRemoteSearch.getRemotePlaybackChannelObjectByIndex(childPosition);
			}
			return channelObject;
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
		public View getGroupView(int groupPosition, boolean isExpanded,View view, ViewGroup parent) {
			// Recycled rows are reused as they are, so each widget state below is set again on
			// every call.
			if (view == null) {  
				LayoutInflater inflater = (LayoutInflater) PlayListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
				view = inflater.inflate(R.layout.cell_device, null);  
			} 
			final DeviceObject deviceObject;
			int itemCount = 0;
			if (playType == 0) {
				deviceObject = NVSSClient.getInstance().getDeviceObjectByIndex(groupPosition);
				itemCount = deviceObject.getPreviwChannelObjectsCount();
			}else if (1 == playType){
				deviceObject = NVSSClient.getInstance().deviceObjectOfRemoteSearch;
				itemCount = deviceObject.getRemotePlaybackChannelObjectsCount();
			}else {
				deviceObject = null;
			}
			ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
			// Expanded rows get one icon; collapsed rows show the connect state, -1 or 0 as not
			// connected and 1 as connected.
			if (isExpanded){
				imageView.setImageResource(R.drawable.list_ico_d);
			}else if (-1 == deviceObject.getConnectState() || 0 == deviceObject.getConnectState()) {
				imageView.setImageResource(R.drawable.list_ico_b);
			}else if (1 == deviceObject.getConnectState()) {
				imageView.setImageResource(R.drawable.list_ico);
			}
			TextView textViewName = (TextView) view.findViewById(R.id.name);
			// Shows the name plus the channel count, e.g. a device with 4 preview channels reads
			// Name(4).
			textViewName.setText(deviceObject.getName()+ "(" + itemCount + ")");
			Button buttonAddP2P = (Button) view.findViewById(R.id.addP2P);
			// The shared device cell carries edit controls that this list hides.
			buttonAddP2P.setVisibility(View.GONE);
			ImageButton imageButton_edit =(ImageButton) view.findViewById(R.id.edit);
			imageButton_edit.setVisibility(View.GONE);
			ImageButton imageButton_delete = (ImageButton) view.findViewById(R.id.delete);
			imageButton_delete.setVisibility(View.GONE);
			ImageButton imageButton_select = (ImageButton) view.findViewById(R.id.select);
			if (windowIndex < 0) {
				// Kept unfocusable so the row still receives group clicks while the button handles
				// its own taps.
				imageButton_select.setFocusable(false);
				imageButton_select.setClickable(true);
				imageButton_select.setBackgroundResource(deviceObject.isSelected()?R.drawable.select_yes: R.drawable.select_no);
				// The tag mirrors the selection, 1 when selected and null when not, and the click
				// handler toggles it.
				imageButton_select.setTag(deviceObject.isSelected()?1:null);
				imageButton_select.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						if(v.getTag() == null){
							v.setTag(1);
							v.setBackgroundResource(R.drawable.select_yes);
						}else{
							v.setTag(null);
							v.setBackgroundResource(R.drawable.select_no);
						}
						// The device choice is passed only to channels that have the right and
						// status 0, so offline or forbidden channels keep their state. The
						// channels are those shown: the remote playback ones in playback mode.
						deviceObject.setSelected(v.getTag() == null ? false : true);
				        for (int i = 0; i < getChildrenCount(groupPosition); i++) {
				        	final ChannelObject channelObject = (ChannelObject) getChild(groupPosition, i);
				        	if (channelObject.isHaveRight() && channelObject.getStatus() == 0) {
								channelObject.setSelected(deviceObject.isSelected());
							}
				        }
				        // The refresh redraws the child buttons from their new flags.
				        expandableListViewAdapter.notifyDataSetChanged();
					}
				});
			}else {
				imageButton_select.setVisibility(View.GONE);
			}
			Switch lockSwitch = (Switch)view.findViewById(R.id.switchEnable);
			lockSwitch.setVisibility(View.GONE);
			return view;
		}
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,View view, ViewGroup parent) {
			if (view == null) {  
				LayoutInflater inflater = (LayoutInflater) PlayListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
				view = inflater.inflate(R.layout.cell_channel, null);  
			} 
			DeviceObject deviceObject = null;
			ChannelObject channelObject = null;
			
			if (playType == 0) {
				deviceObject = NVSSClient.getInstance().getDeviceObjectByIndex(groupPosition);
				channelObject = deviceObject.getPreviwChannelObjectByIndex(childPosition);
				ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
				// Only preview mode sets the icon from the status; playback rows keep whatever
				// image the view already has.
				if(channelObject.getStatus() == 0){
					imageView.setImageResource(R.drawable.ip_camera);
				}else{
					imageView.setImageResource(R.drawable.ip_camera_dis);		
				}
			}else if (1 == playType) {
				deviceObject = NVSSClient.getInstance().deviceObjectOfRemoteSearch;	
				channelObject = deviceObject.getRemotePlaybackChannelObjectByIndex(childPosition);
			}
			TextView textViewName = (TextView) view.findViewById(R.id.name);
			textViewName.setText(channelObject.getName());
			final DeviceObject deviceObject_ = deviceObject;
			final ChannelObject channelObject_ = channelObject;
			ImageButton imageButton_select = (ImageButton) view.findViewById(R.id.select);
			if (windowIndex < 0) {
				imageButton_select.setFocusable(false);
				imageButton_select.setClickable(true);
				// Offline channels get no select button at all.
				imageButton_select.setVisibility(channelObject.getStatus() == 0 ? View.VISIBLE : View.GONE);
				imageButton_select.setBackgroundResource(channelObject.isSelected()?R.drawable.select_yes: R.drawable.select_no);
				imageButton_select.setTag(channelObject.isSelected()?1:null);
				imageButton_select.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A channel without the right is never toggled; the tap only shows the
						// dialog.
						if (channelObject_.isHaveRight()) {
							if(v.getTag() == null){
								v.setTag(1);
								v.setBackgroundResource(R.drawable.select_yes);
							}else{
								v.setTag(null);
								v.setBackgroundResource(R.drawable.select_no);
							}
							channelObject_.setSelected(v.getTag() == null ? false : true);
							boolean allChannelHaveRightIsSelected = true;
					        // Recomputes the device flag from all channels shown in this group
					        // after the toggle.
					        for (int i = 0; i < getChildrenCount(groupPosition); i++) {
					        	ChannelObject channelObject = (ChannelObject) getChild(groupPosition, i);
					        	// Offline channels are skipped, so a device counts as fully
					        	// selected once every status 0 channel is selected. The channels are
					        	// those shown: the remote playback ones in playback mode.
					        	if (channelObject.isSelected() == false && channelObject.getStatus() == 0) {
									allChannelHaveRightIsSelected = false;
									break;
								}
					        }
					        // The list is refreshed only when the device flag flips, so the group
					        // button is redrawn to match.
					        if (deviceObject_.isSelected() != allChannelHaveRightIsSelected){
					        	deviceObject_.setSelected(allChannelHaveRightIsSelected);
					        	expandableListViewAdapter.notifyDataSetChanged();
					        }
						}else{
							 new AlertDialog.Builder(PlayListActivity.this)
								.setTitle(R.string.Live_AlertTitle1)
								.setIcon(android.R.drawable.ic_dialog_info)
								.setMessage(R.string.Live_AlertMessage1)
								.setPositiveButton(R.string.Live_AlertNo1, null)
								.show();
						}
					}
				});
			}else {
				imageButton_select.setVisibility(View.GONE);
			}
			Switch lockSwitch = (Switch)view.findViewById(R.id.switchEnable);
			lockSwitch.setVisibility(View.GONE);
			ImageButton imageButton_delete = (ImageButton) view.findViewById(R.id.delete);
			imageButton_delete.setVisibility(View.GONE);
			return view;
		}
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
	public void reloadListView() {
		// Posting to the view runs the refresh on the UI thread, so this can be called from
		// another thread.
		expandableListView.post(new Runnable() {
			@Override
			public void run() {
				expandableListViewAdapter.notifyDataSetChanged();
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the status registration made in onCreate even when the activity ends without
		// onClickBack.
		for (int i = 0; i < NVSSClient.getInstance().getDeviceObjectsCount(); i++) {
			DeviceObject deviceObject = NVSSClient.getInstance().getDeviceObjectByIndex(i);
			deviceObject.setActivityForChannelStatus(null,1);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any request that returns RESULT_OK, such as the add screen, rebuilds the rows and
		// collapses groups from index 0 up to the number of row views currently attached.
		if (RESULT_OK == resultCode){
			expandableListViewAdapter.notifyDataSetChanged();
			for (int i = 0;  i < expandableListView.getChildCount();  i ++) {
				expandableListView.collapseGroup(i);
			}	
		}		
	}
}
