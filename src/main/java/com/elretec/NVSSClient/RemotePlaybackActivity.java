/*
 * Remote playback screen: a time dial sits inside a horizontal scroll view, and the second under
 * the view's centre is the playback position of the searched day. onCreate builds the dial, either
 * for the whole current day or for the searched hour range. onWindowFocusChanged sizes the dial
 * once real widths are known. selectChannelToPlay opens PlayListActivity, and onActivityResult
 * binds the chosen channel and starts a timer that moves the dial and date-time label with the
 * stream. A user fling instead seeks playback to the file under the dial. These paths share
 * channelObject, isScrolling, needWait and the singleton's remotePlaybackCurrentSecond.
 */
package com.elretec.NVSSClient;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class RemotePlaybackActivity extends AppCompatActivity  implements VideoWindowManagerFragment.OnFragmentInteractionListener{

    TextView textViewDateTime = null;
    private MyHorizontalScrollView horizontalScrollView;
    DialPanelView dialPanelView = null;
    /**
     * Set when a finger lifts after a drag and cleared when the scroll settles. While set, the
     * timer leaves the dial alone and scroll changes update the label.
     */
    boolean isScrolling = false;
    VideoWindowManagerFragment videoWindowManagerFragment;
    /**
     * Placeholder values only; onCreate always replaces them from the calendar or from the search
     * object.
     */
    int yearOfSearched = 2017, monthOfSearched = 2, dayOfSearched = 4;
    /**
     * Time of day the whole-day dial scrolls to on open; only used when no specific day was
     * searched.
     */
    private int hourOfDisplay = 13, minuteOfDisplay = 32, secondOfDisplay = 52;
    /**
     * Read from the launching intent; consumed once in onWindowFocusChanged to open the playlist
     * automatically.
     */
    private boolean needGoToPlaylist = false;
    /**
     * Channel bound to the selected window; null means nothing is playing, and the dial then draws
     * no data bars.
     */
    ChannelObject channelObject = null;
    /**
     * Raised after a seek so the timer does not drag the dial back to the old play position before
     * the stream reports the new one.
     */
    boolean needWait = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_playback);

        horizontalScrollView = (MyHorizontalScrollView) findViewById(R.id.horizontalScrollView);
        // The listener returns false, so the scroll view still handles every touch itself; this
        // only watches for the end of a drag.
        horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
            // Scroll position seen at the previous 50 ms poll; it carries over from the last
            // gesture, so the first poll compares against where the last scroll stopped.
            int lastX = 0;
            private boolean isValid = false;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A move marks the gesture as a drag, so a plain tap (down then up) never triggers
                // a seek.
                if(MotionEvent.ACTION_MOVE == event.getAction()) {
                    isValid = true;
                }
                else if(isValid && MotionEvent.ACTION_UP == event.getAction()) {
                    // Only one polling chain runs at a time, even if several ups arrive during a
                    // fling.
                    if(!isScrolling) {
                        isScrolling = true;
                        handler.sendMessageDelayed(handler.obtainMessage(10086, v), 50);
                    }
                    isValid = false;
                }
                return false;
            }

            // polls the scroll position until it stops changing
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Position unchanged across one 50 ms interval means the fling has ended;
                    // otherwise poll again and remember the new position.
                    if(10086 == msg.what) {
                        MyHorizontalScrollView sv = (MyHorizontalScrollView)msg.obj;
                        if (sv.getScrollX() == lastX){
                            handleScrollStop(sv);
                            isScrolling = false;
                        } else {
                            handler.sendMessageDelayed(handler.obtainMessage(10086, sv), 50);
                            lastX = sv.getScrollX();
                        }
                    }
                }
            };

            // Converts the settled scroll position to a second of the day, finds the recorded file
            // covering it and starts playback there. Example: second 37800 (10:30:00) in a file
            // beginning at 36000 gives an offset of 1800 seconds into that file.
            final void handleScrollStop(MyHorizontalScrollView sv) {
                if(null == channelObject) {
                    return;
                }
                if (0 < channelObject.getVirtualFileObjectsCount()) {
                    int currentSecond = dialPanelView.getSecondByPositionX(sv.getScrollX());
                    int index = findVirtualFileObjectIndex(currentSecond, channelObject);
                    // An index of -1 means the second is before the first file, after the last or
                    // in a gap; no playback starts, but the label still shows the chosen time.
                    if (0 <= index) {
                        VirtualFileObject virtualFileObject = channelObject.getVirtualFileObjectByIndex(index);
                        int beginOffset = currentSecond - virtualFileObject.getBeginTimeSecond();
                        channelObject.asyncStartPlaybackAtVideoWindow(videoWindowManagerFragment.getSelectedVideoWindow(), virtualFileObject.getIndex(), beginOffset);

                        needWait = true;
                        // Storing the target second also makes the timer skip reports equal to it,
                        // since its update requires the reported second to differ.
                        NVSSClient.getInstance().remotePlaybackCurrentSecond = currentSecond;
                    }
                    textViewDateTime.setText(String.format( "%04d-%02d-%02d %02d:%02d:%02d",
                            yearOfSearched,
                            monthOfSearched,
                            dayOfSearched,
                            currentSecond / 3600,
                            (currentSecond % 3600) / 60,
                            currentSecond % 60));
                }
            }
        });

        horizontalScrollView.setScrollViewListener(new ScrollViewListener() {
            @Override
            public void onScrollChanged(MyHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {
                // Fires for every scroll, but the label only follows while isScrolling is set,
                // i.e. during the fling after the finger lifts, not during timer-driven smooth
                // scrolls.
                if(0 <= x && isScrolling) {
                    int currentSecond = dialPanelView.getSecondByPositionX(x);
                    textViewDateTime.setText(String.format( "%04d-%02d-%02d %02d:%02d:%02d",
                            yearOfSearched,
                            monthOfSearched,
                            dayOfSearched,
                            currentSecond / 3600,
                            (currentSecond % 3600) / 60,
                            currentSecond % 60));
                }
            }
        });

        textViewDateTime = (TextView)findViewById(R.id.textViewDateTime);
        Calendar c = Calendar.getInstance();
        yearOfSearched = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1 for display.
        monthOfSearched = c.get(Calendar.MONTH)+1;
        dayOfSearched = c.get(Calendar.DAY_OF_MONTH);
        LinearLayout ll = (LinearLayout)findViewById(R.id.linearLayoutScrollView);
        // A searched day of 0 means no day-specific search, so the dial spans all 24 hours of
        // today.
        if(0 == NVSSClient.getInstance().deviceObjectOfRemoteSearch.getDayOfSearched()) {

            hourOfDisplay = c.get(Calendar.HOUR_OF_DAY);
            minuteOfDisplay = c.get(Calendar.MINUTE);
            secondOfDisplay = c.get(Calendar.SECOND);
            textViewDateTime.setText(String.format("%04d-%02d-%02d %02d:%02d:%02d", yearOfSearched, monthOfSearched, dayOfSearched, hourOfDisplay, minuteOfDisplay, secondOfDisplay));

            dialPanelView = new DialPanelView(this, 0, 24);
            // Scrolls to the current time of day after 300 ms. Before layout, getWidth returns 0,
            // so positions computed at once would all be 0.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if(10086 == msg.what) {
                        MyHorizontalScrollView sv = (MyHorizontalScrollView)msg.obj;
                        // Local variable shadows the field; e.g. 13:32:52 becomes 13*3600 + 32*60
                        // + 52 = 48772.
                        int secondOfDisplay = RemotePlaybackActivity.this.hourOfDisplay * 3600 + RemotePlaybackActivity.this.minuteOfDisplay * 60 + RemotePlaybackActivity.this.secondOfDisplay;
                        sv.scrollTo(dialPanelView.getPositionXBySecond(secondOfDisplay), 0);
                    }
                }
            };
            handler.sendMessageDelayed(handler.obtainMessage(10086, horizontalScrollView), 300);
        }
        else {
            yearOfSearched = NVSSClient.getInstance().deviceObjectOfRemoteSearch.getYearOfSearched();
            monthOfSearched = NVSSClient.getInstance().deviceObjectOfRemoteSearch.getMonthOfSearched();
            dayOfSearched = NVSSClient.getInstance().deviceObjectOfRemoteSearch.getDayOfSearched();
            // The searched range starts on a whole hour, so minutes and seconds are shown as zero.
            textViewDateTime.setText(String.format("%04d-%02d-%02d %02d:00:00", yearOfSearched, monthOfSearched, dayOfSearched, NVSSClient.getInstance().deviceObjectOfRemoteSearch.getBeginHourOfSearched()));
            // Spans the searched begin to end hour; equal hours are widened by one in the
            // constructor.
            dialPanelView = new DialPanelView(this,
                    NVSSClient.getInstance().deviceObjectOfRemoteSearch.getBeginHourOfSearched(),
                    NVSSClient.getInstance().deviceObjectOfRemoteSearch.getEndHourOfSearched());
        }
        dialPanelView.setBackgroundColor(Color.WHITE);
        ll.addView(dialPanelView);

        videoWindowManagerFragment = (VideoWindowManagerFragment)getSupportFragmentManager().findFragmentById(R.id.fragmentVideoWindowManager);
        // The same play type value is passed as the playType extra to PlayListActivity in
        // selectChannelToPlay.
        videoWindowManagerFragment.setPlayType(1);
        // Applies the starting orientation, because onConfigurationChanged only runs on later
        // changes.
        updateScreenOrientation(getResources().getConfiguration().orientation);

        Intent intent = getIntent();
        needGoToPlaylist = intent.getBooleanExtra("needGoToPlaylist", false);
    }

    /**
     * Created and cleared together by startTimer and stopTimer; both are null whenever no timer
     * runs.
     */
    private Timer timer = null;
    private TimerTask timerTask = null;

    /**
     * Runs on the Timer's own thread, so view changes are posted to the UI thread. First run is
     * after 1 s, then every 500 ms. A timer already running is stopped first, since a scheduled
     * task cannot be scheduled again.
     */
    private void startTimer() {
        stopTimer();
        if (timer == null)
            timer = new Timer();
        if (timerTask == null)
            timerTask = new TimerTask() {
                public void run() {
                    // Local copies, since close-one clears both on the UI thread.
                    final ChannelObject channelObject = RemotePlaybackActivity.this.channelObject;
                    if(null == channelObject) {
                        return;
                    }

                    final VideoWindow videoWindow = channelObject.getVideoWindow();
                    if(null == videoWindow) {
                        return;
                    }

                    // Holds hour, minute, second and a flag at index 3; the time is only used when
                    // that flag is 0.
                    int[] currentPlayTimeArray = videoWindow.getCurrentPlayTime();
                    // Example: {10, 30, 5, 0} gives 36000 + 1800 + 5 = 37805.
                    final int second = 3600 * currentPlayTimeArray[0] + 60 * currentPlayTimeArray[1] + currentPlayTimeArray[2];

                    // Skips while the user is scrolling and when the second has not changed since
                    // the last update or seek.
                    if(0 == currentPlayTimeArray[3] && second != NVSSClient.getInstance().remotePlaybackCurrentSecond && !isScrolling) {
                        final int positionX = dialPanelView.getPositionXBySecond(second);
                        // Example: target x 400 with the scroll at 350 is still 50 px off, so the
                        // run returns and waiting continues; within 2 px the wait ends and normal
                        // tracking resumes.
                        if (needWait) {
                            if (3 <= Math.abs(positionX - horizontalScrollView.getScrollX()))
                                return;
                            needWait = false;
                        }
                        if(horizontalScrollView.getScrollX() != positionX) {
                            // smoothScrollTo must run on the UI thread, and this code runs on the
                            // Timer's thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    horizontalScrollView.smoothScrollTo(positionX, 0);
                                }
                            });
                        }

                        textViewDateTime.post(new Runnable() {
                            @Override
                            public void run() {
                                textViewDateTime.setText(String.format("%04d-%02d-%02d %02d:%02d:%02d", yearOfSearched, monthOfSearched, dayOfSearched, second / 3600, (second % 3600) / 60, second % 60));
                            }
                        });

                        NVSSClient.getInstance().remotePlaybackCurrentSecond = second;
                    }
                }
            };

        if ((timer != null) && (timerTask != null))
            timer.schedule(timerTask, 1000, 500);
    }

    /**
     * Cancelling a Timer cannot be undone, so both references are dropped and startTimer builds
     * fresh ones. Repeated calls do nothing once both are null.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Landscape makes the window full screen and hides the toolbar, time bar and playback
     * controls; portrait restores all of them. Any other orientation value changes nothing. Each
     * view is null-checked, so a layout without one of them is tolerated.
     */
    private void updateScreenOrientation(int orientation) {

        Toolbar toolbarNavigation = (Toolbar)findViewById(R.id.toolbarNavigation);
        RelativeLayout timeBar = (RelativeLayout)findViewById(R.id.timeBar);
        LinearLayout videoControl = (LinearLayout)findViewById(R.id.videoControl);

        if(Configuration.ORIENTATION_LANDSCAPE == orientation) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            if(null != toolbarNavigation)
                toolbarNavigation.setVisibility(View.GONE);
            if(null != timeBar)
                timeBar.setVisibility(View.GONE);
            if(null != videoControl)
                videoControl.setVisibility(View.GONE);
        }
        else if(Configuration.ORIENTATION_PORTRAIT == orientation) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            if(null != toolbarNavigation)
                toolbarNavigation.setVisibility(View.VISIBLE);
            if(null != timeBar)
                timeBar.setVisibility(View.VISIBLE);
            if(null != videoControl)
                videoControl.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Re-applies the full-screen state whenever the orientation changes while the activity
        // stays alive.
        updateScreenOrientation(newConfig.orientation);
    }

    /**
     * Runs on every focus gain, including return from PlayListActivity. The dial is laid out one
     * scroll-view width per hour plus one extra width. That extra half-width at each end lets the
     * first and last hour sit under the view's centre. Example: a search from 8 to 10 gives (2 +
     * 1) * W, and scroll X then ranges from 0 (8:00) to 2W (10:00).
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            int offset = 1, hours = 24;
            if(0 != NVSSClient.getInstance().deviceObjectOfRemoteSearch.getDayOfSearched()) {
                hours = NVSSClient.getInstance().deviceObjectOfRemoteSearch.getEndHourOfSearched() -
                        NVSSClient.getInstance().deviceObjectOfRemoteSearch.getBeginHourOfSearched();
                // Equal begin and end hours count as one hour, matching the DialPanelView
                // constructor.
                if(0 == hours) {
                    hours++;
                }
            }
            int sw = (hours + offset) * horizontalScrollView.getWidth(), sh = horizontalScrollView.getHeight();
            Rect rect = new Rect(0, 0, sw, sh);
            dialPanelView.setLayout(rect, horizontalScrollView.getWidth());

            // Restores the window count, selection and full-screen state kept on the singleton.
            videoWindowManagerFragment.layoutVideoWindows(
                    NVSSClient.getInstance().numberAtRemotePlaybackVideoView,
                    NVSSClient.getInstance().indexOfSelectedAtRemotePlayback,
                    NVSSClient.getInstance().isFullStateAtRemotePlayback);
            videoWindowManagerFragment.enterVideoWindowManager();
            // Opens the playlist for window 0 only the first time focus arrives after launch.
            if(needGoToPlaylist) {
                needGoToPlaylist = false;
                selectChannelToPlay(0);
            }
        }
    }

    @Override
    protected  void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick is handled; the request code is not checked, and 10086 is the
        // only one this activity uses. Missing extras default to -1.
        if(RESULT_OK == resultCode) {
            int windowIndex = data.getIntExtra("windowIndex", -1);
            int channelIndex = data.getIntExtra("channelIndex", -1);

            channelObject = NVSSClient.getInstance().deviceObjectOfRemoteSearch.getRemotePlaybackChannelObjectByIndex(channelIndex);
            videoWindowManagerFragment.setAssociateWindowAndChannelObject(windowIndex, channelObject);
            // Redraws the dial so the new channel's recorded files appear, then resets it to the
            // start before the timer takes over tracking.
            dialPanelView.postInvalidate();
            horizontalScrollView.smoothScrollTo(0, 0);

            startTimer();
        }
    }

    /**
     * Binary search for the file whose begin..end range contains the second; returns -1 outside
     * the first-to-last range or in a gap. Callers must ensure at least one file exists, and files
     * are expected in rising, non-overlapping order. Example with files 0-3600, 7200-10800 and
     * 14400-18000: second 9000 matches index 1. For second 5000, index 1 moves ie to 0, index 0
     * moves ib to 1, and the loop ends with -1.
     */
    final int findVirtualFileObjectIndex(int second, ChannelObject co) {
        int index = -1;
        VirtualFileObject vfo = co.getVirtualFileObjectByIndex(0);
        if(vfo.getBeginTimeSecond() <= second) {
            VirtualFileObject vfo1 = co.getVirtualFileObjectByIndex(co.getVirtualFileObjectsCount() - 1);
            if(vfo1.getEndTimeSecond() >= second) {
                index = (co.getVirtualFileObjectsCount() - 1) / 2;
                int ib = 0, ie = co.getVirtualFileObjectsCount() - 1;

                while( ib <= ie && index < co.getVirtualFileObjectsCount()) {
                    vfo = co.getVirtualFileObjectByIndex(index);
                    if(second < vfo.getBeginTimeSecond()) {
                        ie = index - 1;
                    }
                    else if(second > vfo.getEndTimeSecond()) {
                        ib = index + 1;
                    }
                    else {
                        break;
                    }

                    index = (ib + ie) / 2;
                }

                // Reaching here without the break means the range was exhausted, so the second
                // lies in a gap.
                if(!(ib <= ie && index < co.getVirtualFileObjectsCount())) {
                    index = -1;
                }
            }
        }
        return index;
    }

    /**
     * Leaves the video window manager before opening the playlist for that window. The pick comes
     * back through onActivityResult under request code 10086.
     */
    public void selectChannelToPlay(int windowIndex) {

        videoWindowManagerFragment.exitVideoWindowManager();
        Intent intent = new Intent(RemotePlaybackActivity.this, PlayListActivity.class);
        intent.putExtra("playType", 1);
        intent.putExtra("windowIndex", windowIndex);
        startActivityForResult(intent, 10086);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the Timer thread would keep running after the activity is gone.
        stopTimer();
    }

    /**
     * Stops updates first, then unbinds window 0 and closes the selected channel before finishing.
     */
    public void onClickBack(View view){
        stopTimer();
        videoWindowManagerFragment.setAssociateWindowAndChannelObject(0, null);
        videoWindowManagerFragment.closeSelectedChannel();
        finish();
    }

    public void onClickCloseOne(View view){
        videoWindowManagerFragment.setAssociateWindowAndChannelObject(0, null);
        videoWindowManagerFragment.closeSelectedChannel();
        if(null != channelObject) {
            channelObject = null;
            // The channel is cleared before the redraw, so the dial loses its data bars; the timer
            // is stopped only if a channel was bound.
            dialPanelView.postInvalidate();
            stopTimer();
        }
    }

    public void onClickCapture(View view){
        videoWindowManagerFragment.captureSelectedChannel();
    }

    public void onClickSaveStartAndStop(View view){
        if(null != channelObject) {
            // The button's tag holds the state: null means idle, 1 means saving. The icon only
            // switches when starting succeeds, while stopping always resets it. Data goes under
            // the app's internal files directory.
            if(null == view.getTag()) {
                boolean status = videoWindowManagerFragment.savePlaybackStreamDataToFile(getFilesDir().getAbsolutePath(), true);
                if(status) {
                    view.setBackgroundResource(R.drawable.btnsavestop);
                    view.setTag(Integer.valueOf(1));
                }
            }
            else {
                videoWindowManagerFragment.savePlaybackStreamDataToFile(getFilesDir().getAbsolutePath(), false);
                view.setBackgroundResource(R.drawable.btnsave);
                view.setTag(null);
            }
        }
    }

    public void onClickPauseAndPlay(View view) {
        if(null != channelObject) {
            // The tag works as for saving: null means playing, so a press pauses and shows the
            // play icon.
            if(null == view.getTag()) {
                view.setBackgroundResource(R.drawable.play);
                view.setTag(Integer.valueOf(1));
                videoWindowManagerFragment.pauseOrRecoverPlaySelectedChannel(true);
            }
            else {
                view.setBackgroundResource(R.drawable.pause);
                view.setTag(null);
                videoWindowManagerFragment.pauseOrRecoverPlaySelectedChannel(false);
            }
        }
    }

    public void onClickNextFrame(View view){
        videoWindowManagerFragment.nextVideoFrameSelectedChannel();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Draws the hour and minute scale and coloured bars for recorded files, and converts between a
     * second of the day and a pixel offset. The offset equals the scroll X at which that second
     * sits under the scroll view's centre.
     */
    protected class DialPanelView extends RelativeLayout {

        private Paint   paint = null;
        /**
         * Defaults describe a whole day; the field initialisers use them, so the constructors that
         * take no hours keep a 0 to 24 dial.
         */
        private int     beginHourForDial = 0, endHourForDial = 24;
        private int     beginSecond = beginHourForDial * 60 * 60, endSecond = endHourForDial * 60 * 60, timeSegment = endSecond - beginSecond;
        /**
         * Pixels per hour, equal to the scroll view width; it stays 0 until setLayout runs from
         * onWindowFocusChanged.
         */
        private float   unitWidth = 0.0f;
        /**
         * Seconds covered by one pixel; e.g. a 1080 px hour gives about 3.33 seconds per pixel.
         */
        private float   spp;

        public DialPanelView(Context context) {
            super(context);
        }

        public DialPanelView(Context context, int beginHour, int endHour) {
            super(context);
            // Example: 9 to 9 becomes 9 to 10, so timeSegment is not zero for equal hours.
            if (beginHour == endHour) {
                endHour++;
            }
            paint = new Paint();
            beginHourForDial = beginHour;
            endHourForDial = endHour;
            beginSecond = beginHourForDial * 60 * 60;
            endSecond = endHourForDial * 60 * 60;
            timeSegment = endSecond - beginSecond;
        }

        public DialPanelView(Context context, AttributeSet attrs) {
            super(context);
        }

        public void setLayout(Rect rect, int unitWidth) {
            this.unitWidth = unitWidth;

            // The cast relies on this view having been added to a LinearLayout in onCreate.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
            lp.width = rect.width();
            lp.height = rect.height();
            lp.setMargins(rect.left, rect.top, 0, 0);
            setLayoutParams(lp);
        }

        @Override
        protected void onDraw (Canvas canvas) {

            if (null != channelObject && 0 < channelObject.getVirtualFileObjectsCount()) {

                // A stroke as thick as the view makes each bar fill the full height.
                paint.setStrokeWidth((float)getHeight());
                spp = 3600.0f / unitWidth;

                // draw data sections
                int bsx = beginSecond;
                int esx = endSecond;
                int esy = getHeight() / 2;
                // -10086 marks that no run of files has started yet; a run is bsx..esx of one
                // mode.
                int validFileMode = -10086;

                for (int m = 0; m < channelObject.getVirtualFileObjectsCount(); m++) {
                    VirtualFileObject virtualFileObject = channelObject.getVirtualFileObjectByIndex(m);
                    int bt = virtualFileObject.getBeginTimeSecond();
                    int et = virtualFileObject.getEndTimeSecond();
                    if(bt > endSecond) {
                        break;
                    }
                    // A file running past the dial is drawn up to its end.
                    if(et > endSecond) {
                        et = endSecond;
                    }
                    // A file of the same mode starting exactly one second after the run ends
                    // extends the run.
                    if (virtualFileObject.getMode() == validFileMode && esx + 1 == bt) {
                        esx = et;
                        continue;
                    }
                    if(-10086 != validFileMode) {
                        // A run no wider than one pixel also absorbs the next file, of any mode,
                        // when that file touches it or starts at most one pixel's worth of seconds
                        // later. This keeps tiny slivers from being drawn. Example: with 3.3 s per
                        // pixel, a run 100-102 absorbs a file starting at 105.
                        if(spp >= esx - bsx && (esx + 1 == bt || bt - esx <= spp)) {
                            esx = et;
                            continue;
                        }
                    }

                    if(-10086 != validFileMode) {

                        // Pixel = (width - unitWidth) * (second - begin) / segment, plus half a
                        // unit. Example: 24-hour dial, W = 1080, width 27000; 12:00 (43200 s)
                        // gives 25920 * 0.5 + 540 = 13500.
                        float bsxPX = (((float) getWidth()) - unitWidth) * ((float) (bsx - beginSecond)) / ((float) timeSegment);
                        float esxPX = (((float) getWidth()) - unitWidth) * ((float) (esx - beginSecond)) / ((float) timeSegment);
                        drawData(canvas, validFileMode, unitWidth / 2.0f + bsxPX, esy, unitWidth / 2.0f + esxPX, esy);
                    }
                    bsx = bt;
                    esx = et;
                    validFileMode = virtualFileObject.getMode();
                }
                // Draws the last open run. If no file began before the dial's end, the mode is
                // still -10086 and drawData draws nothing.
                float bsxPX = (((float)getWidth()) - unitWidth) * ((float)(bsx - beginSecond)) / ((float) timeSegment);
                float esxPX = (((float)getWidth()) - unitWidth) * ((float)(esx - beginSecond)) / ((float)timeSegment);
                drawData(canvas, validFileMode, unitWidth / 2.0f + bsxPX, esy, unitWidth / 2.0f + esxPX, esy);
            }

            // draw dial
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth((float) 2.0);
            paint.setTextSize(25);
            paint.setAntiAlias(true);
            canvas.drawLine(0, 1, getWidth(), 1, paint);
            canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, paint);

            // draw hour and minute scales
            for (int m = beginHourForDial; m < endHourForDial; ++m) {
                // Every 10 minutes there is a labelled tick, 16 px on the hour and 10 px
                // otherwise, plus an 8 px tick at the 5-minute mark after it.
                for (int n = 0; n < 60; n += 10) {

                    float cx = unitWidth / 2.0f + ((m - beginHourForDial) * unitWidth + (float) n * unitWidth / 60.0f);
                    float ch = (0 == n) ? 16.0f : 10.0f;

                    canvas.drawLine(cx, 1, cx, ch, paint);
                    canvas.drawLine(cx, getHeight() - ch - 1, cx, getHeight() - 1, paint);
                    canvas.drawText(String.format("%02d:%02d", m, n), cx - 31, getHeight() / 2 + 10, paint);

                    cx = unitWidth / 2.0f + ((m - beginHourForDial) * unitWidth + (float) (n + 5) * unitWidth / 60.0f);
                    ch = 8.0f;
                    canvas.drawLine(cx, 1, cx, ch, paint);
                    canvas.drawLine(cx, getHeight() - ch - 1, cx, getHeight() - 1, paint);
                }
            }

            // draw last scale
            float cx = getWidth() - unitWidth / 2.0f;
            float ch = 16.0f;
            canvas.drawLine(cx, 1, cx, ch, paint);
            canvas.drawLine(cx, getHeight() - 14 - 1, cx, getHeight() - 1, paint);
            canvas.drawText(String.format("%02d:00", endHourForDial), cx - 31, getHeight() / 2 + 10, paint);

            super.onDraw(canvas);
        }

        /**
         * Bars ending at or left of 0, or of zero or negative length, are skipped, and starts left
         * of 0 are clamped. Only modes 0 to 3 have a colour; other modes draw nothing.
         */
        private void drawData(Canvas canvas, int type, float startX, float startY, float stopX, float stopY) {

            if(0.0f >= stopX || startX >= stopX) {
                return;
            }

            if(0.0f >= startX) {
                startX = 0.0f;
            }

            switch (type) {
                case 0:
                    paint.setARGB(255, 98, 253, 1);
                    canvas.drawLine(startX, startY, stopX, stopY, paint);
                    break;
                case 1:
                    paint.setARGB(255, 57, 209, 186);
                    canvas.drawLine(startX, startY, stopX, stopY, paint);
                    break;
                case 2:
                    paint.setARGB(255, 246, 67, 122);
                    canvas.drawLine(startX, startY, stopX, stopY, paint);
                    break;
                case 3:
                    paint.setARGB(255, 99, 121, 255);
                    canvas.drawLine(startX, startY, stopX, stopY, paint);
                    break;
            }
        }

        /**
         * Inverse of getPositionXBySecond. Example: x 12960 on the 24-hour dial above gives 86400
         * * 12960 / 25920 = 43200, i.e. 12:00.
         */
        public int getSecondByPositionX (int positionX) {
            return (int)(((float)(timeSegment) * positionX) / ((float)getWidth() - unitWidth) + beginSecond);
        }

        public int getPositionXBySecond(int second) {
            // Seconds before the dial's start are clamped to it; seconds after the end are not
            // clamped.
            int s = (second < beginSecond) ? beginSecond : second;
            return (int) ((getWidth() - unitWidth) * (s - beginSecond) / (float)timeSegment);
        }
    }
}
