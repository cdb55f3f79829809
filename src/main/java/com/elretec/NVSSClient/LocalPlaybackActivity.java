/*
 * Runs the local recording playback screen: the user picks a recording file for a video window,
 * the file plays in the shared VideoWindowManagerFragment, and a seek bar follows the playback
 * time. onActivityResult receives the chosen file, stores its channel in NVSSClient's
 * channelForPlayback, reads the clip's start and end times from the file name, and starts a timer.
 * The timer task reads the playing window's current time twice a second and moves the seek bar
 * forward on the UI thread. A left sliding menu switches to other screens, and landscape
 * orientation hides the controls to show the video full screen.
 */
package com.elretec.NVSSClient;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.Timer;
import java.util.TimerTask;

public class LocalPlaybackActivity extends AppCompatActivity
        implements VideoWindowManagerFragment.OnFragmentInteractionListener {

    private VideoWindowManagerFragment videoWindowManagerFragment;

    private SeekBar seekBar;
    private TextView textViewTimeRange;
    /**
     * Clip start and end as seconds since midnight, parsed from the file name; seek bar progress
     * is the current play time minus beginSecond.
     */
    private int beginSecond = 0;
    private int endSecond = 0;

    /**
     * Both are null while no progress polling runs; startTimer creates them and stopTimer cancels
     * and clears them.
     */
    private Timer timer = null;
    private TimerTask timerTask = null;

    private SlidingMenu slidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_playback);

        this.seekBar = (SeekBar) findViewById(R.id.seekBar);
        this.textViewTimeRange = (TextView) findViewById(R.id.textViewTimeRange);
        this.videoWindowManagerFragment =
                (VideoWindowManagerFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentVideoWindowManager);
        videoWindowManagerFragment.setPlayType(2);

        this.slidingMenu = new SlidingMenu(this);
        this.slidingMenu.setMode(SlidingMenu.LEFT);
        this.slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        this.slidingMenu.setShadowWidthRes(R.dimen.slidingMenu_shadow_width);
        this.slidingMenu.setShadowDrawable(R.drawable.shadow);
        this.slidingMenu.setBehindOffsetRes(R.dimen.slidingMenu_offset);
        this.slidingMenu.setFadeDegree(0.35f);
        this.slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        this.slidingMenu.setMenu(R.layout.function_menu_left);
        ListView listViewFunction = (ListView) this.findViewById(R.id.listViewFunction);
        final FunctionMenuAdapter functionMenuAdapter = new FunctionMenuAdapter(this);
        listViewFunction.setAdapter(functionMenuAdapter);
        listViewFunction.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // 2 是本地回放自身的菜单项
                if (2 != position) {
                    // The video windows are released before the other screen starts, and this
                    // activity finishes, so it does not stay on the back stack.
                    videoWindowManagerFragment.exitVideoWindowManager();
                    Intent intent = new Intent(LocalPlaybackActivity.this, functionMenuAdapter.getActivity(position));
                    startActivity(intent);
                    LocalPlaybackActivity.this.finish();
                } else {
                    LocalPlaybackActivity.this.slidingMenu.showContent();
                }
            }
        });

        // Applies the layout for the orientation the activity starts in, since
        // onConfigurationChanged only reports later changes.
        int orientation = getResources().getConfiguration().orientation;
        updateScreenOrientation(orientation);
    }

    /**
     * Landscape sets the full-screen window flags and hides the toolbar, time bar and video
     * controls; portrait clears those flags and shows them again. Any other orientation value
     * leaves the window unchanged. Each view is null-checked, so a layout that lacks one of them
     * is tolerated.
     */
    private void updateScreenOrientation(int orientation) {
        final Toolbar toolbarNavigation = (Toolbar) findViewById(R.id.toolbarNavigation);
        final RelativeLayout timeBar = (RelativeLayout) findViewById(R.id.timeBar);
        final LinearLayout videoControl = (LinearLayout) findViewById(R.id.videoControl);

        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            // 全屏
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(lp);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            if (null != toolbarNavigation) toolbarNavigation.setVisibility(View.GONE);
            if (null != timeBar) timeBar.setVisibility(View.GONE);
            if (null != videoControl) videoControl.setVisibility(View.GONE);
        } else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            // 取消全屏
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attr);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            if (null != toolbarNavigation) toolbarNavigation.setVisibility(View.VISIBLE);
            if (null != timeBar) timeBar.setVisibility(View.VISIBLE);
            if (null != videoControl) videoControl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-applies the full-screen or normal layout whenever the device rotates while this activity
     * handles the change itself.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateScreenOrientation(newConfig.orientation);
    }

    /**
     * Each time the window gains focus, the video windows are laid out again from the count,
     * selected index and full-state flag kept in the NVSSClient singleton, and then re-entered.
     * This pairs with the exitVideoWindowManager call in selectChannelToPlay: after returning from
     * the file list, focus comes back and playback windows are rebuilt.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            this.videoWindowManagerFragment.layoutVideoWindows(
                    NVSSClient.getInstance().numberAtLocalPlaybackVideoView,
                    NVSSClient.getInstance().indexOfSelectedAtLocalPlayback,
                    NVSSClient.getInstance().isFullStateAtLocalPlayback);
            this.videoWindowManagerFragment.enterVideoWindowManager();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {}

    /**
     * Only a RESULT_OK reply carrying a "fileName" extra is used; a missing "windowIndex" falls
     * back to window 0. The channel is stored in channelForPlayback, which the timer task reads.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (RESULT_OK == resultCode) {
            String fileName = data.getStringExtra("fileName");
            if (null != fileName) {
                int windowIndex = data.getIntExtra("windowIndex", 0);
                ChannelObject channelObject = new ChannelObject(0, fileName, true, true);
                videoWindowManagerFragment.setAssociateWindowAndChannelObject(windowIndex, channelObject);
                videoWindowManagerFragment.getSelectedVideoWindow().setActivity(this);
                NVSSClient.getInstance().channelForPlayback = channelObject;
                // A name that fails the format check still plays, but the seek bar, the time range
                // text and the timer are left untouched.
                if (isStandardFileName(fileName)) {
                    int length = fileName.length();
                    // 2016_03_22_20-51-23-09-25-07.stm
                    int hours = Integer.parseInt(fileName.substring(length - 21, length - 19));
                    int mins = Integer.parseInt(fileName.substring(length - 18, length - 16));
                    int seconds = Integer.parseInt(fileName.substring(length - 15, length - 13));
                    beginSecond = hours * 3600 + mins * 60 + seconds;
                    int endHours = Integer.parseInt(fileName.substring(length - 12, length - 10));
                    int endMins = Integer.parseInt(fileName.substring(length - 9, length - 7));
                    int endSeconds = Integer.parseInt(fileName.substring(length - 6, length - 4));
                    endSecond = endHours * 3600 + endMins * 60 + endSeconds;
                    // The bar starts again at 0, since its progress only moves forward.
                    seekBar.setProgress(0);
                    seekBar.setMax(endSecond - beginSecond);
                    textViewTimeRange.setText(
                            String.format("%02d:%02d:%02d - %02d:%02d:%02d",
                                    hours, mins, seconds,
                                    endHours, endMins, endSeconds));
                    startTimer();
                }
            }
        }
    }

    /**
     * Accepts a name longer than 21 characters that contains at least two underscores and at least
     * four hyphens. The parse in onActivityResult depends on the last 21 characters having that
     * fixed layout.
     */
    private boolean isStandardFileName(String fileName) {
        boolean isStandard = false;
        if (21 < fileName.length()) {
            int underline = 0;
            int line = 0;
            // The last character is not examined.
            for (int i = 0; i < fileName.length() - 1; i++) {
                String character = fileName.substring(i, i + 1);
                if (character.equals("_")) underline++;
                else if (character.equals("-")) line++;
            }
            if (2 <= underline && 4 <= line) isStandard = true;
        }
        return isStandard;
    }

    /**
     * Each call reuses an existing timer and task, so calling it again while polling runs
     * schedules nothing new. The first poll comes after 1000 ms, and later polls follow every 500
     * ms.
     */
    private void startTimer() {
        if (null == this.timer) this.timer = new Timer();
        if (null == this.timerTask) {
            this.timerTask = new TimerTask() {
                @Override
                public void run() {
                    ChannelObject channelObject = NVSSClient.getInstance().channelForPlayback;
                    if (null != channelObject && null != channelObject.getVideoWindow()) {
                        int[] result = channelObject.getVideoWindow().getCurrentPlayTime();
                        // Converts the hours, minutes and seconds in the first three elements to
                        // seconds since midnight, the same scale as beginSecond.
                        int second = result[0] * 3600 + result[1] * 60 + result[2];
                        // The bar is updated only when the fourth element is 0.
                        if (0 == result[3]) {
                            final int progress = second - beginSecond;
                            // Progress only moves forward and never past the clip length. The
                            // change is posted to the seek bar because the task runs on the
                            // Timer's own thread, not the UI thread.
                            if (seekBar.getProgress() < progress &&
                                    seekBar.getMax() >= progress) {
                                seekBar.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekBar.setProgress(progress);
                                    }
                                });
                            }
                        }
                    }
                }
            };
            // 已在运行的任务不能再次调度
            this.timer.schedule(this.timerTask, 1000, 500);
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so both fields are set to null, and the
     * next startTimer creates a fresh timer and task.
     */
    private void stopTimer() {
        if (null != this.timer) {
            this.timer.cancel();
            this.timer = null;
        }
        if (null != this.timerTask) {
            this.timerTask.cancel();
            this.timerTask = null;
        }
    }

    /**
     * Cancelling the timer ends its background thread, so polling stops once the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.stopTimer();
    }

    /**
     * Releases the video windows before opening the recording file list. The chosen window index
     * travels there and comes back in the result for onActivityResult.
     */
    public void selectChannelToPlay(int windowIndex) {
        this.videoWindowManagerFragment.exitVideoWindowManager();
        Intent intent = new Intent(this, RecordFilesActivity.class);
        intent.putExtra("windowIndex", windowIndex);
        startActivityForResult(intent, 10086);
    }

    public void onClickMenu(View view) {
        this.slidingMenu.toggle();
    }

    /**
     * Clearing channelForPlayback makes any poll still in flight skip its update; the timer is
     * stopped and the progress and time range are reset.
     */
    public void onClickCloseOne(View view) {
        this.videoWindowManagerFragment.closeSelectedChannel();
        NVSSClient.getInstance().channelForPlayback = null;
        this.stopTimer();
        this.seekBar.setProgress(0);
        this.textViewTimeRange.setText("");
    }

    public void onClickCapture(View view) {
        this.videoWindowManagerFragment.captureSelectedChannel();
    }

    /**
     * The view's tag holds the state: null means playing, so a tap pauses, shows the play icon and
     * sets the tag to 1. A non-null tag resumes playback and clears it.
     */
    public void onClickPauseAndPlay(View view) {
        if (null == view.getTag()) {
            view.setBackgroundResource(R.drawable.play);
            view.setTag(1);
            this.videoWindowManagerFragment.pauseOrRecoverPlaySelectedChannel(true);
        } else {
            view.setBackgroundResource(R.drawable.pause);
            view.setTag(null);
            this.videoWindowManagerFragment.pauseOrRecoverPlaySelectedChannel(false);
        }
    }

    public void onClickNextFrame(View view) {
        this.videoWindowManagerFragment.nextVideoFrameSelectedChannel();
    }
}
