/*
 * Runs a remote-search screen with a sliding side menu, a spinner of the devices held by the
 * NVSSClient singleton, and a 42-cell month calendar. Choosing a device stores it as NVSSClient's
 * deviceObjectOfRemoteSearch. It also asks the device, asynchronously, which days of the shown
 * month have recordings, and the callback redraws the calendar on the UI thread. Tapping a past
 * day with data opens a dialog for choosing an hour range and a main or sub stream, then starts an
 * async search on the device. A background thread polls the search percent once a second, then
 * either calls the device's abort cleanup, opens RemotePlaybackActivity when results exist, or
 * shows an alert. Months are zero-based throughout, as in java.util.Calendar.
 */
package com.elretec.NVSSClient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RemoteSearchActivity extends AppCompatActivity {

    /**
     * Opened and closed by onClickMenu; the list handler also uses it to close itself when the
     * entry for this screen is tapped again.
     */
    private SlidingMenu slidingMenu;

    private ImageButton imageButtonPrevious;
    private ImageButton imageButtonNext;
    private TextView textViewDate = null;
    private GridView gridViewDate = null;
    /**
     * Built in onCreate only after the four calendar views are looked up, because its constructor
     * attaches listeners to them and would fail on null fields.
     */
    private CalendarAdapter calendarAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_search);

        //配置滑动菜单
        slidingMenu = new SlidingMenu(RemoteSearchActivity.this);
        slidingMenu.setMode(SlidingMenu.LEFT);// 设置滑动菜单显示在左边
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);// 设置手势模式
        slidingMenu.setShadowWidthRes(R.dimen.slidingMenu_shadow_width);// 设置滑动菜单阴影的宽度
        slidingMenu.setShadowDrawable(R.drawable.shadow);// 设置滑动菜单阴影的图像资源
        slidingMenu.setBehindOffsetRes(R.dimen.slidingMenu_offset);// 设置滑动菜单的偏移量
        slidingMenu.setFadeDegree(0.35f);// 设置淡入淡出的比例
        // The menu is attached around this activity's content, so the whole screen slides to
        // reveal the menu on the left.
        slidingMenu.attachToActivity(RemoteSearchActivity.this, SlidingMenu.SLIDING_CONTENT);
        slidingMenu.setMenu(R.layout.function_menu_left);// 为侧滑菜单设置布局

        //填充设备选择器
        List<String> list = new ArrayList<String>();
        // Spinner positions follow device indices one to one, so a selected position maps straight
        // back through getDeviceObjectByIndex. With no devices the list is empty and nothing can
        // be selected.
        for (int i = 0; i < NVSSClient.getInstance().getDeviceObjectsCount(); ++i) {
            list.add(NVSSClient.getInstance().getDeviceObjectByIndex(i).getName());
        }
        Spinner spinner = (Spinner)findViewById(R.id.spinner);
        ArrayAdapter spinneradapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, list);
        spinneradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinneradapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This is the only place the search device is stored; it also triggers the
                // day-with-data query for the month on display.
                setSelectedDeviceObject(NVSSClient.getInstance().getDeviceObjectByIndex(position));
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //填充滑动菜单按钮
        ListView listViewFunction = (ListView)findViewById(R.id.listViewFunction);
        final FunctionMenuAdapter functionMenuAdapter = new FunctionMenuAdapter(this);
        listViewFunction.setAdapter(functionMenuAdapter);
        listViewFunction.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 3 是远程搜索自身在菜单中的位置
                if (3 != position) {
                    // Other menu entries open the activity the menu adapter maps to that position,
                    // and finish removes this screen so it is not left behind underneath.
                    Intent intent = new Intent(RemoteSearchActivity.this, functionMenuAdapter.getActivity(position));
                    startActivity(intent);
                    finish();
                } else {
                    // Tapping this screen's own entry only closes the menu and keeps the current
                    // state.
                    slidingMenu.showContent();
                }
            }
        });

        //填充日历控件
        imageButtonPrevious = (ImageButton)findViewById(R.id.imageButtonPrevious);
        imageButtonNext = (ImageButton)findViewById(R.id.imageButtonNext);
        textViewDate = (TextView)findViewById(R.id.textViewDate);
        gridViewDate = (GridView)findViewById(R.id.gridViewDate);
        // Its constructor also sets the calendar to today's month and draws it once, before any
        // device is chosen.
        calendarAdapter = new CalendarAdapter();
        gridViewDate.setAdapter(calendarAdapter);

        //选择默认显示
        if (0 == NVSSClient.getInstance().getDeviceObjectsCount()) {
            // With no devices the play button shows the add icon instead; the click still goes to
            // onClickPlayOrAdd.
            ImageButton imageButtonPlayOrAdd = (ImageButton)findViewById(R.id.imageButtonPlayOrAdd);
            imageButtonPlayOrAdd.setBackgroundResource(R.drawable.add);
        } else {
            // Reopening the screen restores the device chosen last time, because the choice lives
            // in the singleton rather than in this activity.
            if (null == NVSSClient.getInstance().deviceObjectOfRemoteSearch) {
                spinner.setSelection(0);
            } else {
                spinner.setSelection(NVSSClient.getInstance().getIndexOfDeviceObject(NVSSClient.getInstance().deviceObjectOfRemoteSearch));
            }
        }
    }

    //响应侧滑菜单按钮
    public void onClickMenu(View v) {
        slidingMenu.toggle();
    }

    //点击"对号"或"加号"后执行此事件，跳转到远程回放界面
    public void onClickPlayOrAdd(View v) {
        // A null view marks the call made from code after a search finds results, telling
        // RemotePlaybackActivity to go to its playlist. A real button click passes its view, which
        // gives false.
        Intent intent = new Intent(RemoteSearchActivity.this, RemotePlaybackActivity.class);
        if (null == v) {
            intent.putExtra("needGoToPlaylist", true);
        } else {
            intent.putExtra("needGoToPlaylist", false);
        }
        startActivity(intent);
    }

    //当选择设备发生改变时触发
    private void setSelectedDeviceObject(DeviceObject deviceObject) {
        // Stored in the singleton so updateCalendar, the search dialog and the progress thread all
        // read the same device.
        NVSSClient.getInstance().deviceObjectOfRemoteSearch = deviceObject;
        calendarAdapter.whichDaysHaveData(deviceObject);
    }

    //日历控件适配器
    private class CalendarAdapter extends BaseAdapter {

        /**
         * current* hold today's date and selected* hold the shown month and the chosen day, with
         * months zero-based. These starting values are replaced with today in the constructor.
         */
        private int currentYear = 2017;
        private int currentMonth = 1;
        private int currentDay = 1;
        private int selectedYear = 2017;
        private int selectedMonth = 1;
        private int selectedDay = 1;

        /**
         * 42 cells give six rows of seven days, enough for any month with leading and trailing
         * days from its neighbours.
         */
        private DayObject[] dayObjects;

        /**
         * Chosen with the dialog's switch and passed to the search; each new dialog resets it to
         * main stream.
         */
        private boolean isSearchSubStreamData = false;
        /**
         * hourRange holds the two ends of the chosen hours in either order, and rangeIndex is the
         * end written last.
         */
        private int[] hourRange;
        private int rangeIndex;
        private HourObject[] hourObjects;
        private int progressValue = 0;
        /**
         * Set on the UI thread by the abort button and read by the polling thread; volatile so the
         * thread sees the change.
         */
        private volatile boolean isAbort = false;

        private CalendarAdapter() {
            super();

            // Each grid cell gets one inflated view that is reused for every month and never
            // replaced.
            hourRange = new int[2]; rangeIndex = 0;
            dayObjects = new DayObject[42];
            for (int i=0; i<42; ++i) {
                dayObjects[i] = new DayObject(getLayoutInflater().inflate(R.layout.cell_day_or_hour, null));
            }
            hourObjects = new HourObject[24];
            for (int i=0; i<24; ++i) {
                hourObjects[i] = new HourObject(i, getLayoutInflater().inflate(R.layout.cell_day_or_hour, null));
            }

            //日历控件上的前一个按钮按下后，更新日历
            imageButtonPrevious.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // January (0) steps back to December (11) of the year before; for example
                    // 2024/0 becomes 2023/11.
                    if (0 >= selectedMonth) {
                        selectedYear--;
                        selectedMonth = 11;
                    } else {
                        selectedMonth--;
                    }
                    // The grid is first drawn from what the device already reports, then the query
                    // is sent; its callback redraws when the answer arrives. The selected day
                    // number is kept, so in a shorter month no cell may be highlighted.
                    updateCalendar(selectedYear, selectedMonth, selectedDay);
                    whichDaysHaveData(NVSSClient.getInstance().deviceObjectOfRemoteSearch, selectedYear, selectedMonth);
                }
            });
            //日历控件上的后一个按钮按下后，更新日历
            imageButtonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // December (11) steps on to January (0) of the next year; for example 2023/11
                    // becomes 2024/0.
                    if (11 <= selectedMonth) {
                        selectedYear++;
                        selectedMonth = 0;
                    } else {
                        selectedMonth++;
                    }
                    updateCalendar(selectedYear, selectedMonth, selectedDay);
                    whichDaysHaveData(NVSSClient.getInstance().deviceObjectOfRemoteSearch, selectedYear, selectedMonth);
                }
            });
            //日历控件上的天数按钮按下后，弹出搜索视频信息的对话框或更新日历
            gridViewDate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switch (dayObjects[position].getAttribute()) {
                        // Today or an earlier day of the shown month becomes the selection, and
                        // the search dialog opens only when the cell is marked as having data.
                        case DayObject.CURRENT_MONTH_BEFORE:
                            selectedDay = dayObjects[position].getDay();
                            if (dayObjects[position].getHaveData()) {
                                popupSearchDialog(selectedYear, selectedMonth, selectedDay);
                            }
                            break;
                        // A day after today can be selected but never searched.
                        case DayObject.CURRENT_MONTH_AFTER:
                            selectedDay = dayObjects[position].getDay();
                            break;
                        // A leading cell moves the calendar to the month before, with that day
                        // selected. For example, March 2024 starts on a Friday, so cells 0..4 show
                        // February 25..29; tapping 27 switches to February 2024 with day 27
                        // chosen.
                        case DayObject.PREVIOUS_MONTH:
                            selectedDay = dayObjects[position].getDay();
                            if (0 >= selectedMonth) {
                                selectedYear--;
                                selectedMonth = 11;
                            } else {
                                selectedMonth--;
                            }
                            whichDaysHaveData(NVSSClient.getInstance().deviceObjectOfRemoteSearch, selectedYear, selectedMonth);
                            break;
                        // A trailing cell moves on to the next month in the same way, with the
                        // tapped day number selected.
                        case DayObject.NEXT_MONTH:
                            selectedDay = dayObjects[position].getDay();
                            if (11 <= selectedMonth) {
                                selectedYear++;
                                selectedMonth = 0;
                            } else {
                                selectedMonth++;
                            }
                            whichDaysHaveData(NVSSClient.getInstance().deviceObjectOfRemoteSearch, selectedYear, selectedMonth);
                            break;
                    }
                    // Redraws after every tap, so the new selection turns red even when a dialog
                    // opened or only the day changed.
                    updateCalendar(selectedYear, selectedMonth, selectedDay);
                }
            });

            //更新成当前时间
            Calendar calendar = Calendar.getInstance();
            currentYear = selectedYear = calendar.get(Calendar.YEAR);
            currentMonth = selectedMonth = calendar.get(Calendar.MONTH);
            currentDay = selectedDay = calendar.get(Calendar.DATE);
            updateCalendar(selectedYear, selectedMonth, selectedDay);
        }

        @Override
        public int getCount() {
            return dayObjects.length;
        }

        @Override
        public Object getItem(int position) {
            return dayObjects[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored; each position always returns its own prebuilt cell view.
            return dayObjects[position].getView();
        }

        //异步查询哪些天有录像数据
        public void whichDaysHaveData(DeviceObject deviceObject) {
            // Queries the month currently on display for the given device.
            whichDaysHaveData(deviceObject, selectedYear, selectedMonth);
        }
        private void whichDaysHaveData(DeviceObject deviceObject, final int yearOfSearch, final int monthOfSearch) {
            // The query is skipped when there is no device, the month is after today's month, or
            // the device's connect state is not 1. For example, with today in March 2024, asking
            // for April 2024 returns at once and the cells keep their earlier state.
            if (null == deviceObject || currentYear < yearOfSearch ||
                    ((currentYear == yearOfSearch) && (currentMonth < monthOfSearch)) ||
                    1 != deviceObject.getConnectState()) {
                return;
            }
            // The answer may arrive after the user has moved to another month, so the callback
            // checks before redrawing.
            deviceObject.asyncWhichDaysHaveRecordData(yearOfSearch, monthOfSearch,
                    new CallbackInterface() {
                @Override
                public void haveRecordDataInYearAndMonth(final int year, final int month, int days) {
                    // Only a result for the year and month still shown redraws the calendar. The
                    // redraw is posted with runOnUiThread because views may only be touched on the
                    // UI thread.
                    if (selectedYear == year && selectedMonth == month) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // selectedDay is read when the runnable runs, so a day tapped in
                                // the meantime stays highlighted.
                                updateCalendar(year, month, selectedDay);
                            }
                        });
                    }
                }
            });
        }

        //更新日历控件信息
        private void updateCalendar(int year, int month, int daysOfSelected) {
            // month+1 turns the zero-based month into the number shown in the title.
            String titleText = String.valueOf(year) + " " + getString(R.string.RemoteSearch_Year) + " " + String.valueOf(month+1) + " " + getString(R.string.RemoteSearch_Month);
            textViewDate.setText(titleText);
            // The month before is needed to number the leading cells, wrapping January back to
            // December of the year before.
            int previousYear = year, previousMonth = month;
            if (0 >= month) {
                previousYear--;
                previousMonth = 11;
            } else {
                previousMonth--;
            }
            int days = getDaysOfMonth(year, month);
            int previousDays = getDaysOfMonth(previousYear, previousMonth);
            // weekday is 0 for Sunday through 6 for Saturday, and it is also the count of leading
            // cells from the previous month.
            int weekday = getWeekdayOfMonth(year, month, 1);
            for (int i=0; i<dayObjects.length; ++i) {
                if (i < weekday) {
                    // Leading cells count up to the last day of the previous month. For March
                    // 2024, weekday is 5 and February has 29 days, so cell i shows 29-(5-i)+1,
                    // giving 25..29.
                    dayObjects[i].setDay(previousDays-(weekday-i)+1, DayObject.PREVIOUS_MONTH);
                    dayObjects[i].setState(false, false);
                } else if (i >= weekday && i < weekday+days) {
                    // A day is in the future if its month is after today's month, or it is in
                    // today's month after today's date. For example, with today as March 10, cells
                    // for March 11..31 become CURRENT_MONTH_AFTER and are drawn gray.
                    if (currentYear < year ||
                            ((currentYear == year) && (currentMonth < month)) ||
                            ((currentYear == year) && (currentMonth == month) && (currentDay < i-weekday+1))) {
                        dayObjects[i].setDay(i-weekday+1, DayObject.CURRENT_MONTH_AFTER);
                        dayObjects[i].setState(false, false);
                    } else {
                        dayObjects[i].setDay(i-weekday+1, DayObject.CURRENT_MONTH_BEFORE);
                        if (null == NVSSClient.getInstance().deviceObjectOfRemoteSearch) {
                            dayObjects[i].setState(false, false);
                        } else {
                            // Past days and today turn blue when the device reports data for that
                            // date. This only reads what the device already knows, so it is
                            // refreshed by the async query's redraw.
                            dayObjects[i].setState(NVSSClient.getInstance().deviceObjectOfRemoteSearch.haveRecordData(year, month, dayObjects[i].getDay()), false);
                        }
                    }
                    // The selected day is drawn red but keeps its have-data flag, so the tap
                    // handler can still decide whether to open the search dialog.
                    if (daysOfSelected == i-weekday+1) {
                        dayObjects[i].setState(dayObjects[i].getHaveData(), true);
                    }
                } else {
                    // Trailing cells number the next month from 1. For March 2024 (weekday 5, 31
                    // days), cells 36..41 show 36-5-31+1 = 1 up to 6.
                    dayObjects[i].setDay(i-weekday-days+1, DayObject.NEXT_MONTH);
                    dayObjects[i].setState(false, false);
                }
            }
        }

        //根据是否闰年计算当月有多少天
        private boolean isLeapYear(int year) {
            boolean isLeapYear = false;
            // Gregorian rule: 2000 and 2024 are leap years, and 1900 is not.
            if (0 == year%400 || ((0 == year%4) && (0 != year%100))) {
                isLeapYear = true;
            }
            return isLeapYear;
        }
        private int getDaysOfMonth(int year, int month) {
            // Months outside 0..11 fall back to 30 days.
            int days = 30;
            // month+1 lets the cases use calendar month numbers, with 2 for February.
            switch (month+1) {
                case 4:
                case 6:
                case 9:
                case 11:
                    days = 30;
                    break;
                case 2:
                    days = 28;
                    if (isLeapYear(year)) {
                        days = 29;
                    }
                    break;
                case 1:
                case 3:
                case 5:
                case 7:
                case 8:
                case 10:
                case 12:
                    days = 31;
                    break;
            }
            return days;
        }

        //计算输入的日期是周几
        private int getWeekdayOfMonth(int year, int month, int day) {
            Calendar calendar = Calendar.getInstance();
            // set changes only the date fields and leaves the time of day from getInstance.
            // DAY_OF_WEEK counts Sunday as 1, so subtracting 1 gives 0..6 starting on Sunday.
            calendar.set(year, month, day);
            return calendar.get(Calendar.DAY_OF_WEEK)-1;
        }

        //弹出搜索视频信息的对话框
        public void popupSearchDialog(final int year, final int month, final int day) {
            String title = String.valueOf(year) + " " + getString(R.string.RemoteSearch_Year) + " " + String.valueOf(month+1) + " " + getString(R.string.RemoteSearch_Month) + " " + String.valueOf(day) + " " + getString(R.string.RemoteSearch_Day);
            // Every dialog starts on main stream, with both ends of the range at the current hour.
            isSearchSubStreamData = false;
            rangeIndex = 0;
            // For example, opened at 14:xx, both hourRange[0] and hourRange[1] become 14, and
            // rangeIndex 0 means the first hour click writes index 1.
            hourRange[rangeIndex] = hourRange[rangeIndex+1] = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);//获取当前小时数
            for (int i=0; i<hourObjects.length; ++i) {
                // Only the current hour starts highlighted, marked both as in range (yellow) and
                // as clicked (red).
                hourObjects[i].setIsSelected((i == hourRange[rangeIndex]), (i == hourRange[rangeIndex]));
            }
            View contentView = getLayoutInflater().inflate(R.layout.dialog_select_hour, null);
            //"全天"按钮按下后执行操作
            Button buttonAllDay = (Button)contentView.findViewById(R.id.buttonAllDay);
            buttonAllDay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Resetting rangeIndex to 0 means the next hour click overwrites index 1. For
                    // example, clicking 6 after "all day" gives the range 0..6.
                    rangeIndex = 0;
                    hourRange[rangeIndex] = hourObjects[0].getHour();
                    hourRange[rangeIndex+1] = hourObjects[hourObjects.length-1].getHour();
                    for (int i=0; i<hourObjects.length; ++i) {
                        // Every hour is marked in range, and only hour 0 shows as clicked.
                        hourObjects[i].setIsSelected(true, (i == 0));
                    }
                }
            });
            //"主码流"与"子码流"切换按钮按下后执行操作
            final Switch switchStream = (Switch)contentView.findViewById(R.id.switchStream);
            switchStream.setChecked(isSearchSubStreamData);
            // The label follows the switch: checked means sub stream, unchecked means main stream.
            switchStream.setText(switchStream.isChecked() ? R.string.RemoteSearch_SubStream : R.string.RemoteSearch_MainStream);
            switchStream.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    isSearchSubStreamData = isChecked;
                    switchStream.setText(isChecked ? R.string.RemoteSearch_SubStream : R.string.RemoteSearch_MainStream);
                }
            });
            //"时间选择"控件中的某个小时按钮按下后执行操作
            GridView gridView = (GridView)contentView.findViewById(R.id.gridView);
            // The hour grid shows the shared hourObjects, so highlights set by the handlers here
            // appear in the dialog directly.
            gridView.setAdapter(new TimeSelecterAdapter());
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Toggles which end of hourRange the click overwrites, starting with index 1
                    // after the dialog opens. For example, if the dialog opens at hour 14, both
                    // ends are 14. Clicking 9 gives 9..14, and then clicking 20 overwrites index
                    // 0, giving 9..20.
                    rangeIndex = ++rangeIndex % 2;
                    hourRange[rangeIndex] = hourObjects[position].getHour();
                    // The range is ordered whatever the click order, and both ends are inclusive.
                    int begin = 0, end = 23;
                    if (hourRange[0] < hourRange[1]) {
                        begin = hourRange[0];
                        end = hourRange[1];
                    } else {
                        begin = hourRange[1];
                        end = hourRange[0];
                    }
                    for (int i=0; i<hourObjects.length; ++i) {
                        // Hours inside begin..end turn yellow, and only the clicked cell gets red
                        // text.
                        hourObjects[i].setIsSelected((begin<=i) && (end>=i), (i == position));
                    }
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(RemoteSearchActivity.this);
            builder.setTitle(title)
                    .setView(contentView)
                    .setPositiveButton(R.string.RemoteSearch_Search, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Orders the two ends the same way as the hour clicks, so 20 then 9
                            // still searches 9..20 inclusive.
                            int begin = 0, end = 23;
                            if (hourRange[0] < hourRange[1]) {
                                begin = hourRange[0];
                                end = hourRange[1];
                            } else {
                                begin = hourRange[1];
                                end = hourRange[0];
                            }
                            // The search runs on the device asynchronously; the progress dialog
                            // below follows it by polling its percent.
                            NVSSClient.getInstance().deviceObjectOfRemoteSearch.asyncSearchRecordData(year, month, day, begin, end, isSearchSubStreamData);
                            popupProgressDialog();
                        }
                    })
                    .setNegativeButton(R.string.RemoteSearch_Cancel, null)
                    .show();
        }

        //弹出搜索进度对话框
        public void popupProgressDialog() {
            // Both flags are reset for the new polling thread; an abort or a 100 left over from
            // the last search would otherwise end the loop at once.
            isAbort = false; progressValue = 0;
            final AlertDialog alertDialog = new AlertDialog.Builder(RemoteSearchActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.RemoteSearch_Searching)
                    .setMessage(R.string.RemoteSearch_Wait)
                    .setNegativeButton(R.string.RemoteSearch_Abort, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Passes true here, while the polling loop passes false.
                            NVSSClient.getInstance().deviceObjectOfRemoteSearch.getSearchRecordDataProgressPercent(true);
                            // Setting both flags makes the polling loop stop at its next check and
                            // take the abort path.
                            progressValue = 100;
                            isAbort = true;
                        }
                    })
                    .show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // wait needs the monitor of the object it is called on. No code here calls
                    // notify on this runnable, so each wait(1000) is a one-second pause.
                    synchronized (this) {
                        try {
                            // Gives the search one second to start before the first poll.
                            wait(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // An abort also ends the loop, should the worker store a percent over it.
                        while (100 > progressValue && !isAbort) {
                            int tempPercent = NVSSClient.getInstance().deviceObjectOfRemoteSearch.getSearchRecordDataProgressPercent(false);
                            // A negative percent ends polling as 100. Zero and repeated values
                            // change nothing, so only a new positive value is shown. For example,
                            // polls of 0, 35, 35 and 100 show 35% and then 100%, and the loop
                            // ends.
                            if (0 <= tempPercent) {
                                if (tempPercent != progressValue && 0 < tempPercent) {
                                    progressValue = tempPercent;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // progressValue is read when the runnable runs, so it
                                            // can already be a later value than the one that
                                            // posted it.
                                            alertDialog.setMessage(String.format("%d%%", progressValue));
                                        }
                                    });
                                }
                            } else {
                                progressValue = 100;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        alertDialog.setMessage(String.format("%d%%", progressValue));
                                    }
                                });
                            }
                            try {
                                wait(1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs on the UI thread once polling ends, whether the search completed,
                        // reported a negative percent, or was aborted.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                alertDialog.dismiss();
                                if (isAbort) {
                                    // After an abort the device's playback channel objects are
                                    // removed, and no playback screen is opened.
                                    NVSSClient.getInstance().deviceObjectOfRemoteSearch.removePlaybackChannelObject();
                                } else {
                                    if (0 < NVSSClient.getInstance().deviceObjectOfRemoteSearch.getRemotePlaybackChannelObjectsCount()) {
                                        // When results exist, invalid channel objects are dropped
                                        // first, and then the playback screen is opened through
                                        // the null-view path so it goes to its playlist.
                                        NVSSClient.getInstance().deviceObjectOfRemoteSearch.removeInvalidPlaybackChannelObject();
                                        onClickPlayOrAdd(null);
                                    } else {
                                        // A finished search with no playback channels only shows
                                        // an information alert.
                                        new AlertDialog.Builder(RemoteSearchActivity.this)
                                                .setIcon(android.R.drawable.ic_dialog_info)
                                                .setTitle(R.string.RemoteSearch_AlertTitle)
                                                .setMessage(R.string.RemoteSearch_AlertMessage)
                                                .setNegativeButton(R.string.RemoteSearch_AlertNo, null)
                                                .show();
                                    }
                                }
                            }
                        });
                    }//synchronized (this) {
                }//public void run() {
            }).start();
        }

        //时间选择控件中每个小时按钮对应的类
        private class HourObject {
            /**
             * One cell of the hour grid; its view is inflated once in the CalendarAdapter
             * constructor and reused by every search dialog.
             */
            private int hour = 0;
            private View view = null;
            private TextView textView = null;
            private boolean isSelected = false;
            private HourObject(int h, View v) {
                hour = h; view = v;
                view.setBackgroundColor(Color.WHITE);
                textView = (TextView)view.findViewById(R.id.textView);
                textView.setText(String.valueOf(hour));
            }
            public View getView() {
                return view;
            }
            private void setIsSelected(boolean selected, boolean clicked) {
                // In-range hours get a yellow background and the clicked hour gets red text; the
                // two marks are set independently.
                if (selected) {
                    textView.setBackgroundColor(Color.YELLOW);
                } else {
                    textView.setBackgroundColor(Color.WHITE);
                }
                isSelected = selected;
                if (clicked) {
                    textView.setTextColor(Color.RED);
                } else {
                    textView.setTextColor(Color.BLACK);
                }
            }
            public boolean getIsSelected() {
                return isSelected;
            }
            private int getHour() {
                return hour;
            }
        }

        //日历控件中每天日期对应的类
        private class DayObject {
            /**
             * PREVIOUS_MONTH and NEXT_MONTH mark leading and trailing cells. CURRENT_MONTH_BEFORE
             * marks today or an earlier day of the shown month, and CURRENT_MONTH_AFTER marks a
             * later day.
             */
            private static final int PREVIOUS_MONTH = -1;
            private static final int CURRENT_MONTH_BEFORE = 0;
            private static final int CURRENT_MONTH_AFTER = 1;
            private static final int NEXT_MONTH = 2;
            private int day;
            private int attribute;
            View view = null;
            TextView textView = null;
            private boolean haveData;
            private DayObject(View v) {
                view = v;
                textView = (TextView)view.findViewById(R.id.textView);
            }
            public View getView() {
                return view;
            }
            private void setDay(int d, int a) {
                day = d;
                attribute = a;
                textView.setText(String.valueOf(day));
            }
            private int getDay() {
                return day;
            }
            private int getAttribute() {
                return attribute;
            }
            /**
             * Colour priority is red when clicked, then blue when it has data, then black for
             * today or earlier, and gray for any other cell. It reads attribute, so setDay must
             * run first.
             */
            private void setState(boolean hd, boolean clicked) {
                haveData = hd;
                if (clicked) {
                    textView.setTextColor(Color.RED);
                } else if (haveData) {
                    textView.setTextColor(Color.BLUE);
                } else {
                    if (CURRENT_MONTH_BEFORE == attribute) {
                        textView.setTextColor(Color.BLACK);
                    } else {
                        textView.setTextColor(Color.GRAY);
                    }
                }
            }
            private boolean getHaveData() {
                return haveData;
            }
        }

        //时间选择控件适配器
        private class TimeSelecterAdapter extends BaseAdapter {
            /**
             * Serves the 24 shared hour cells, one per hour from 0 to 23.
             */
            @Override
            public int getCount() {
                return hourObjects.length;
            }

            @Override
            public Object getItem(int position) {
                return hourObjects[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Like the calendar, it ignores convertView and returns the prebuilt cell view for
                // the position.
                return hourObjects[position].getView();
            }
        }
    }//private class CalendarAdapter extends BaseAdapter {
}
