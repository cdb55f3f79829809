/*
 * Lets the user pick a begin and end date and time, a log type and a device, asks the chosen
 * DeviceObject to search its logs asynchronously, and lists what it holds. onCreate builds a left
 * sliding navigation menu, four picker-backed text fields, a type spinner and a device spinner.
 * selectedDeviceObject is the shared state: the search, the saved search parameters and every
 * adapter call read from it. onClickSearchLog disables the search button and searchLogOver enables
 * it again. When the Intent carries a "message" extra, setInitParameters fills the fields from it
 * and starts a search after a delay.
 */
package com.elretec.NVSSClient;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LogSearchActivity extends AppCompatActivity {

	private SlidingMenu slidingMenu;
	
	/**
	 * Names of devices that support push config, in spinnerDevice's item order, so a spinner
	 * position indexes straight into this list.
	 */
	private List<String> listDeviceName = new ArrayList<String>();
	private TextView textViewSelectBeginDate;
	private TextView textViewSelectBeginTime;
	private TextView textViewSelectEndDate;
	private TextView textViewSelectEndTime;
	private Spinner spinnerType;
	/**
	 * Device whose logs are searched and listed; while null, the list is empty and the search
	 * button does nothing.
	 */
	private DeviceObject selectedDeviceObject = null;
	private ListView listView;
	private ListViewAdapter listViewAdapter;
	/**
	 * Assigned only when at least one device qualifies; otherwise it stays null.
	 */
	private Spinner spinnerDevice;
	/**
	 * Set when the screen opens from a "message" extra, so the first selection callback does not
	 * replace the device chosen by setInitParameters.
	 */
	private boolean comeFromAlarmManager = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_log_search);
        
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
        listViewFunction.setOnItemClickListener(new OnItemClickListener()
        	{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// position 6 is this screen's own menu entry
					if (6 != position)
					{
						// Every other entry opens the activity the adapter maps to that position
						// and closes this one.
						Intent intent = new Intent(LogSearchActivity.this, functionMenuAdapter.getActivity(position));
						startActivity(intent);
						finish();
					}
					else slidingMenu.showContent();
				}     		
        	});
        
        // One snapshot taken at creation; every dialog opens at this moment's date and time, not
        // at the value now shown, and choices never update it.
        final Calendar calendar = Calendar.getInstance();
        
        textViewSelectBeginDate = (TextView)findViewById(R.id.textViewSelectBeginDate);
        // Calendar.MONTH is zero-based, so a month index of 2 is shown as "03".
        textViewSelectBeginDate.setText(String.format("%04d-%02d-%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH)));
        textViewSelectBeginDate.setOnClickListener(new OnClickListener()
        	{
				@Override
				public void onClick(View view) {
					// No date listener is passed; the positive button reads the picker itself.
					final DatePickerDialog datePickerDialog = new DatePickerDialog(LogSearchActivity.this, null,
							calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
					datePickerDialog.setTitle(R.string.LogSearch_AlertTitle_BeginDate);
					datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.LogSearch_AlertYes0),
							new DialogInterface.OnClickListener()
	        	    			{
	        	    				public void onClick(DialogInterface dialog, int which)
	        	    				{
	        	    					DatePicker datePicker = datePickerDialog.getDatePicker();
	        	    					int year = datePicker.getYear();
	        	    					int month = datePicker.getMonth() + 1;
	        	    					int day = datePicker.getDayOfMonth();
	        	    					textViewSelectBeginDate.setText(String.format("%04d-%02d-%02d", year, month, day));  
	        	    				}
	        	    			});
					datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.LogSearch_AlertNo0),
							new DialogInterface.OnClickListener()
	        	    			{
	        	    				public void onClick(DialogInterface dialog, int which)
	        	    				{
	        	    					;	//do nothing;
	        	    				}
	        	    			});
					datePickerDialog.show();
				}
        	});
        
        textViewSelectBeginTime = (TextView)findViewById(R.id.textViewSelectBeginTime);
        // Begin time defaults to the start of the day.
        textViewSelectBeginTime.setText("00:00:00");
        textViewSelectBeginTime.setOnClickListener(new OnClickListener()
        	{
				// Per-listener flag. onTimeSet may fire without the positive button being pressed,
				// so only a positive press commits the time. It is reset after every callback. From
				// Android 8 the dialog's own positive button replaces the listener set below and is
				// then the only caller of onTimeSet.
				private boolean isPositive = false;
				
				@Override
				public void onClick(View view) {
					final TimePickerDialog timePickerDialog = new TimePickerDialog(LogSearchActivity.this, new OnTimeSetListener()
						{
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
								if (isPositive || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
								{
									// Seconds are fixed at 00, so hour 9 and minute 5 give
									// "09:05:00".
									textViewSelectBeginTime.setText(String.format("%02d:%02d:00", hourOfDay, minute));
								}
								isPositive = false;
							}
						}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
					timePickerDialog.setTitle(R.string.LogSearch_AlertTitle_BeginTime);
					timePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.LogSearch_AlertYes0),
							new DialogInterface.OnClickListener()
	        	    			{
								@Override
								public void onClick(DialogInterface dialog, int which) {
									isPositive = true;
									// Forwarding to the dialog's own handler makes
									// TimePickerDialog pass the picked time to onTimeSet; the flag
									// is set first so that call commits it.
									timePickerDialog.onClick(dialog, which);
								}
	        	    			});
					timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.LogSearch_AlertNo0),
							new DialogInterface.OnClickListener()
	        	    			{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// Clears the flag so that on older Android a later
										// onTimeSet is ignored.
										isPositive = false;
									}
	        	    			});
					timePickerDialog.show();
				}
        	});
        
        textViewSelectEndDate = (TextView)findViewById(R.id.textViewSelectEndDate);
        textViewSelectEndDate.setText(String.format("%04d-%02d-%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH)));
        textViewSelectEndDate.setOnClickListener(new OnClickListener()
        	{
				@Override
				public void onClick(View view) {
					final DatePickerDialog datePickerDialog = new DatePickerDialog(LogSearchActivity.this, null,
							calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
					datePickerDialog.setTitle(R.string.LogSearch_AlertTitle_EndDate);
					datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.LogSearch_AlertYes0),
							new DialogInterface.OnClickListener()
	        	    			{
	        	    				public void onClick(DialogInterface dialog, int which)
	        	    				{
	        	    					DatePicker datePicker = datePickerDialog.getDatePicker();
	        	    					int year = datePicker.getYear();
	        	    					int month = datePicker.getMonth() + 1;
	        	    					int day = datePicker.getDayOfMonth();
	        	    					textViewSelectEndDate.setText(String.format("%04d-%02d-%02d", year, month, day));  
	        	    				}
	        	    			});
					datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.LogSearch_AlertNo0),
							new DialogInterface.OnClickListener()
	        	    			{
	        	    				public void onClick(DialogInterface dialog, int which)
	        	    				{
	        	    					;	//do nothing;
	        	    				}
	        	    			});
					datePickerDialog.show();
				}
        	});
        
        textViewSelectEndTime = (TextView)findViewById(R.id.textViewSelectEndTime);
        // End time defaults to the current time, seconds included.
        textViewSelectEndTime.setText(String.format("%02d:%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)));
        textViewSelectEndTime.setOnClickListener(new OnClickListener()
    		{
				// Same commit-flag scheme as the begin-time listener, with its own flag.
				private boolean isPositive = false;
				
				@Override
				public void onClick(View view) {
					final TimePickerDialog timePickerDialog = new TimePickerDialog(LogSearchActivity.this, new OnTimeSetListener()
						{
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
								if (isPositive || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
								{
									// Seconds are forced to 59 so the whole chosen minute is
									// inside the range; hour 17 and minute 30 give "17:30:59".
									textViewSelectEndTime.setText(String.format("%02d:%02d:59", hourOfDay, minute));
								}
								isPositive = false;
							}
						}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
					timePickerDialog.setTitle(R.string.LogSearch_AlertTitle_EndTime);
					timePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.LogSearch_AlertYes0),
							new DialogInterface.OnClickListener()
	        	    			{
								@Override
								public void onClick(DialogInterface dialog, int which) {
									isPositive = true;
									timePickerDialog.onClick(dialog, which);
								}
	        	    			});
					timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.LogSearch_AlertNo0),
							new DialogInterface.OnClickListener()
	        	    			{
								@Override
								public void onClick(DialogInterface dialog, int which) {
									isPositive = false;
								}
	        	    			});
					timePickerDialog.show();
				}
    		});
        
        // The position of the selected entry, not its text, is what gets passed on as the log
        // type, so reordering this list changes the type sent with each search.
        List<String> listType = new ArrayList<String>();
        listType.add(getString(R.string.LogSearch_All_Alarm_Log));
        listType.add(getString(R.string.LogSearch_Sensor_Log));
        listType.add(getString(R.string.LogSearch_Motion_Log));
        listType.add(getString(R.string.LogSearch_Video_Lost_Log));
        listType.add(getString(R.string.LogSearch_Disk_ErrorLog));
        listType.add(getString(R.string.LogSearch_System_Restart_Log));
        spinnerType = (Spinner)findViewById(R.id.spinnerType);
        ArrayAdapter<String> arrayAdapterType = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listType);
        arrayAdapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerType.setAdapter(arrayAdapterType);
        
        for (int index=0; index<NVSSClient.getInstance().getDeviceObjectsCount(); index++)
        {
        	DeviceObject deviceObject = NVSSClient.getInstance().getDeviceObjectByIndex(index);
        	// Only devices reporting push-config support are offered.
        	if (deviceObject.isSupportPushConfig())
        	{
        		listDeviceName.add(deviceObject.getName());
        	}
        }
        // With no qualifying device, spinnerDevice stays null and no selection listener is set, so
        // selectedDeviceObject stays null and searches do nothing.
        if (listDeviceName.size() > 0)
        {
        	spinnerDevice = (Spinner)findViewById(R.id.spinnerDevice);
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listDeviceName);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		spinnerDevice.setAdapter(arrayAdapter);
    		
    		String message = getIntent().getStringExtra("message");
    		// The first device is selected, and the listener attached below then loads it.
    		if (message == null) spinnerDevice.setSelection(0);
    		else 
    		{
    			comeFromAlarmManager = true;
    			// setInitParameters chooses the device itself, so the flag makes the listener skip
    			// the selection callback this causes.
    			setInitParameters(message);
    		}
    		spinnerDevice.setOnItemSelectedListener(new OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					
					// The flag is consumed only once; from then on every selection loads the
					// device named at that position.
					if (comeFromAlarmManager)
					{
						comeFromAlarmManager = false;
					}
					else setSelectedDeviceObject(NVSSClient.getInstance().getDeviceObjectByName(listDeviceName.get(position)));				
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
        }
        listView = (ListView)findViewById(R.id.listView);
        listViewAdapter = new ListViewAdapter();
        listView.setAdapter(listViewAdapter);
    }
	
	/**
	 * Expects at least three "-"-separated parts: begin stamp, end stamp and device name; with
	 * fewer parts nothing changes. Only the first three parts are read.
	 */
	private void setInitParameters(String message)
	{
		if (message != null)
    	{
			String[] parameters = message.split("-");
			
			if (3 <= parameters.length)
			{
				StringBuilder dateTimeBuilder = new StringBuilder(parameters[0]);
				// A stamp shorter than 14 characters leaves the begin fields at their defaults.
				if (14 <= dateTimeBuilder.length())
				{
					// Separators are inserted from the highest offset down, so earlier inserts
					// don't shift later offsets; 14 digits become "dddd-dd-dd dd:dd:dd", with the
					// date in characters 0 to 9 and the time from character 11.
					dateTimeBuilder.insert(12, ":");
					dateTimeBuilder.insert(10, ":");
					dateTimeBuilder.insert(8, " ");
					dateTimeBuilder.insert(6, "-");
					dateTimeBuilder.insert(4, "-");
					
					textViewSelectBeginDate.setText(dateTimeBuilder.substring(0, 10));
					textViewSelectBeginTime.setText(dateTimeBuilder.substring(11));
				}
				
				dateTimeBuilder = new StringBuilder(parameters[1]);
				if (14 <= dateTimeBuilder.length())
				{
					dateTimeBuilder.insert(12, ":");
					dateTimeBuilder.insert(10, ":");
					dateTimeBuilder.insert(8, " ");
					dateTimeBuilder.insert(6, "-");
					dateTimeBuilder.insert(4, "-");
					
					textViewSelectEndDate.setText(dateTimeBuilder.substring(0, 10));
					textViewSelectEndTime.setText(dateTimeBuilder.substring(11));
				}
				
				// The device is looked up by name even if it is missing from the spinner list; in
				// that case the spinner selection is left unchanged.
				DeviceObject deviceObject = NVSSClient.getInstance().getDeviceObjectByName(parameters[2]);
				for (int n = 0; n<listDeviceName.size(); n++)
				{
					if (parameters[2].equals(listDeviceName.get(n)))
					{
						spinnerDevice.setSelection(n);
						break;
					}
				}
				
				spinnerType.setSelection(0);
				// Assigned directly rather than through setSelectedDeviceObject, so parameters
				// saved on the device cannot overwrite the fields just filled from the message.
				selectedDeviceObject = deviceObject;
				
				// The Handler is created on the thread running onCreate, and after 666 ms it runs
				// a search with the filled-in fields; onClickSearchLog never reads its view
				// argument, so null is passed.
				new Handler().postDelayed(new Runnable() 
				{
					@Override
					public void run() 
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run() 
							{
								onClickSearchLog(null);
							}
						});
					}
				}, 666);
			}
    	}
	}
	
	/**
	 * Opens the navigation menu if it is closed and closes it if it is open.
	 */
	public void onClickMenu(View view)
    {
    	slidingMenu.toggle();
    }
	
	/**
	 * Saves the current fields and type into the device, which setSelectedDeviceObject restores
	 * later, then starts an asynchronous search. The button stays disabled until searchLogOver.
	 */
	public void onClickSearchLog(View view)
	{
		if (selectedDeviceObject != null)
        {
			selectedDeviceObject.setActivity(this);
        	selectedDeviceObject.setLogSearchParameters(textViewSelectBeginDate.getText().toString(), textViewSelectBeginTime.getText().toString(), 
        			textViewSelectEndDate.getText().toString(), textViewSelectEndTime.getText().toString(), spinnerType.getSelectedItemPosition());
        	
        	// Both bounds take the form "yyyy-MM-dd HH:mm:ss", built from the date field, a space
        	// and the time field.
        	String beginDateTime = "" + textViewSelectBeginDate.getText() + " " + textViewSelectBeginTime.getText();
    		String endDateTime = "" + textViewSelectEndDate.getText() + " " + textViewSelectEndTime.getText();
    		selectedDeviceObject.asyncSearchLog(spinnerType.getSelectedItemPosition(), beginDateTime, endDateTime);	//search
        	listViewAdapter.notifyDataSetChanged();
        	((Button)findViewById(R.id.buttonSearchLog)).setEnabled(false);
        }
	}
	
	/**
	 * Fields are restored only when the device has a saved begin date, meaning it was searched
	 * from here before; otherwise the current field values stay.
	 */
	public void setSelectedDeviceObject(DeviceObject deviceObject)
	{
		selectedDeviceObject = deviceObject;
    	if (selectedDeviceObject != null && selectedDeviceObject.getLogSearchBeginDate() != null)
    	{
    		textViewSelectBeginDate.setText(selectedDeviceObject.getLogSearchBeginDate());
    		textViewSelectBeginTime.setText(selectedDeviceObject.getLogSearchBeginTime());
    		textViewSelectEndDate.setText(selectedDeviceObject.getLogSearchEndDate());
    		textViewSelectEndTime.setText(selectedDeviceObject.getLogSearchEndTime());
    		spinnerType.setSelection(selectedDeviceObject.getLogSearchType());
    	}
	}
	
	/**
	 * Counterpart to onClickSearchLog: shows the device's current log list and lets the user
	 * search again.
	 */
	public void searchLogOver()
	{
		listViewAdapter.notifyDataSetChanged();
    	((Button)findViewById(R.id.buttonSearchLog)).setEnabled(true);
	}
	
	/**
	 * Keeps no copy of the logs; each call reads selectedDeviceObject, so notifyDataSetChanged is
	 * enough to show a new result or a device change.
	 */
	public class ListViewAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			// Returns 0 without a device, so getItem and getView are not asked for rows then.
			return selectedDeviceObject == null ? 0 : selectedDeviceObject.getLogObjectsCount();
		}

		@Override
		public Object getItem(int position) {
			return selectedDeviceObject.getLogObjectByIndex(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled rows are reused and only new rows are inflated; each row's text is
			// rewritten below either way.
			if (convertView == null)  
	        {
	            LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	            convertView = layoutInflater.inflate(R.layout.cell_search_log, null);
	        }   
			
			LogObject logObject = selectedDeviceObject.getLogObjectByIndex(position);
			
			TextView textViewWho = (TextView)convertView.findViewById(R.id.textViewWho);
			textViewWho.setText(logObject.getName());
			
			TextView textViewType = (TextView)convertView.findViewById(R.id.textViewType);
			textViewType.setText(logObject.getType(LogSearchActivity.this));
			
			TextView textViewDetail = (TextView)convertView.findViewById(R.id.textViewDetail);
			textViewDetail.setText(logObject.getDetail());
			
			TextView textViewDateTime = (TextView)convertView.findViewById(R.id.textViewDateTime);
			textViewDateTime.setText(logObject.getDateTime());
			
			return convertView;
		}
	}

}
