/*
 * Builds eight fixed menu rows up front, each an inflated function_menu_item showing an icon, a
 * title and a detail string, and hands them out by position. getActivity maps the same positions 0
 * to 7 to the activity each row opens, so the order of the addItem calls must match the switch
 * cases. getView returns the prebuilt row and ignores convertView, so each row keeps a single View
 * for the adapter's whole life.
 */
package com.elretec.NVSSClient;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public final class FunctionMenuAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	/**
	 * Its length is the item count that getCount reports, so it must equal the number of addItem
	 * calls.
	 */
	private View[] views = new View[8];
	
	public FunctionMenuAdapter(AppCompatActivity activity) {
		layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int i = 0;
		
		addItem(i++, R.drawable.live, R.string.Menu_Item1_Title, R.string.Menu_Item1_Detail);
		addItem(i++, R.drawable.server, R.string.Menu_Item2_Title, R.string.Menu_Item2_Detail);
		addItem(i++, R.drawable.local, R.string.Menu_Item3_Title, R.string.Menu_Item3_Detail);
		addItem(i++, R.drawable.remote, R.string.Menu_Item4_Title, R.string.Menu_Item4_Detail);
		addItem(i++, R.drawable.docontrol, R.string.Menu_Item5_Title, R.string.Menu_Item5_Detail);
		addItem(i++, R.drawable.alarm, R.string.Menu_Item6_Title, R.string.Menu_Item6_Detail);
		addItem(i++, R.drawable.log, R.string.Menu_Item7_Title, R.string.Menu_Item7_Detail);
		addItem(i++, R.drawable.setting, R.string.Menu_Item8_Title, R.string.Menu_Item8_Detail);
	}
	
	@Override
	public int getCount() {
		return views.length;
	}

	@Override
	public View getItem(int position) {
		return views[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup group) {
		// Returning the stored view skips recycling; for eight rows each row is built only once.
		return views[position];
	}
	
	private void addItem(int index, int image, int title, int detail) {
		View viewItem = layoutInflater.inflate(R.layout.function_menu_item, null);

		ImageView imageView = (ImageView) viewItem.findViewById(R.id.image);
		imageView.setImageResource(image);
		
		TextView textViewTitle = (TextView) viewItem.findViewById(R.id.title);
		textViewTitle.setText(title);
		
		TextView textViewDetail = (TextView) viewItem.findViewById(R.id.detail);
		textViewDetail.setText(detail);
		
		views[index] = viewItem;
	}
	
	// 菜单项对应的Activity类。
	public Class getActivity(int index) {
		Class activity = null;
		
		switch(index) {
		case 0 :
			activity = LiveStreamActivity.class;
			break;
		case 1:
			activity = DeviceManagerActivity.class;
			break;
		case 2:
			activity = LocalPlaybackActivity.class;
			break;
		case 3:
			activity = RemoteSearchActivity.class;
			break;
		case 4:
			activity = DOControlActivity.class;
			break;
		case 5:
			activity = AlarmManagerActivity.class;
			break;
		case 6:
			activity = LogSearchActivity.class;
			break;
		case 7:
			activity = SystemSettingActivity.class;
			break;
		}
		
		return activity;
	}
}
