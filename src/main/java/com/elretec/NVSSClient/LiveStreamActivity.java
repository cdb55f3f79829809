/*
 * Shows live camera channels in two video-window-manager fragments inside a cube frame, with only
 * the fragment at currentIndex active at a time. A horizontal fling across the active fragment
 * closes its channels, flips currentIndex and rolls the cube to the other fragment, which then
 * switches group. On first init the activity applies the stored language, loads device objects and
 * the saved preview group, and starts the push service. Buttons send PTZ commands to the selected
 * window's channel through PTZControl. Before moving to the play list or to another menu screen,
 * the active manager is exited and the preview group is written to file.
 */
package com.elretec.NVSSClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.igexin.sdk.PushManager;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.Locale;

public class LiveStreamActivity extends AppCompatActivity implements VideoWindowManagerFragment.OnFragmentInteractionListener {

    /**
     * Rolled left or right on an accepted fling so that the other fragment comes into view.
     */
    private CubeFrameLayout cubeFrameLayout;
    /**
     * Layout changes go to both fragments, but channel actions go only to the one at currentIndex.
     */
    private VideoWindowManagerFragment[] videoWindowManagers = new VideoWindowManagerFragment[2];

    private SlidingMenu slidingMenu = null;
    /**
     * Index into videoWindowManagers of the active fragment; it starts at 1 and toggles between 0
     * and 1 on each accepted fling.
     */
    private int currentIndex = 1;
    /**
     * Set when the preset dialog is shown so that the next focus gain skips the relayout;
     * onWindowFocusChanged clears it again.
     */
    private boolean ignore = false;

    /**
     * Receives only the events passed in by onTouchEvent, and only onFling does any work.
     */
    private GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Language, device and push setup run only when the client reports its first init, so
        // recreating the activity does not repeat them.
        if (NVSSClient.getInstance().isFirstInit()) {
            String language = NVSSClient.getInstance().getLanguage(this);
            // A non-empty stored language overrides the system locale; an empty one means nothing
            // is saved, so the else branch stores the current system language instead.
            if (language.length() > 0) {
                // Only language codes are compared, so a stored "ru" with a system "en" triggers
                // the switch. A stored code outside the four cases leaves the locale as it is, but
                // updateConfiguration is still called.
                if (!language.equals(getResources().getConfiguration().locale.getLanguage())) {
                    Resources resources = getResources();
                    Configuration configuration = resources.getConfiguration();
                    switch (language) {
                        case "en":
                            configuration.locale = Locale.ENGLISH;
                            break;
                        case "zh":
                            configuration.locale = Locale.CHINESE;
                            break;
                        case "ru":
                            // Russian has no Locale constant, so it is built here with region RU.
                            configuration.locale = new Locale("ru", "RU");
                            break;
                        case "fr":
                            configuration.locale = Locale.FRENCH;
                            break;
                    }
                    DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                    // The configuration is updated before setContentView, so the layout inflates
                    // with the chosen language's strings.
                    resources.updateConfiguration(configuration, displayMetrics);
                }
            } else {
                NVSSClient.getInstance().setLanguage(getResources().getConfiguration().locale.getLanguage(), this);
            }

            NVSSClient.getInstance().loadDeviceObjects(this);
            NVSSClient.getInstance().readPreviewGroupFromFile(this);

            // Uses the application context, which outlives this activity.
            PushManager.getInstance().initialize(this.getApplicationContext(), GeTuiPushService.class);
            PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), GeTuiIntentService.class);
        }

        setContentView(R.layout.activity_live_stream);

        this.cubeFrameLayout = (CubeFrameLayout)this.findViewById(R.id.cubeFrameLayout);

        // Both fragments come from the layout and get play type 0, the same value this activity
        // passes as "playType" to the play list.
        this.videoWindowManagers[0] = (VideoWindowManagerFragment)this.getSupportFragmentManager().findFragmentById(R.id.fragmentVideoWindowManager0);
        this.videoWindowManagers[0].setPlayType(0);
        this.videoWindowManagers[1] = (VideoWindowManagerFragment)this.getSupportFragmentManager().findFragmentById(R.id.fragmentVideoWindowManager1);
        this.videoWindowManagers[1].setPlayType(0);

        this.slidingMenu = new SlidingMenu(this);
        this.slidingMenu.setMode(SlidingMenu.LEFT);
        // With touch mode NONE, swiping the content cannot open the menu, so horizontal flings
        // reach the gesture detector; the menu opens only through onClickMenu.
        this.slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        this.slidingMenu.setShadowWidthRes(R.dimen.slidingMenu_shadow_width);
        this.slidingMenu.setShadowDrawable(R.drawable.shadow);
        this.slidingMenu.setBehindOffsetRes(R.dimen.slidingMenu_offset);
        this.slidingMenu.setFadeDegree(0.35f);
        this.slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        this.slidingMenu.setMenu(R.layout.function_menu_left);

        // Looked up after setMenu, which inflates the menu layout that holds this list.
        final ListView listViewFunction = (ListView)this.findViewById(R.id.listViewFunction);
        final FunctionMenuAdapter functionMenuAdapter = new FunctionMenuAdapter(this);
        listViewFunction.setAdapter(functionMenuAdapter);
        listViewFunction.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 only returns to the live view. Any other row exits the active manager,
                // saves the preview group, starts that row's activity and finishes this one.
                if (position != 0) {
                    videoWindowManagers[currentIndex].exitVideoWindowManager();
                    NVSSClient.getInstance().writePreviewGroupToFile(LiveStreamActivity.this);
                    Intent intent = new Intent(LiveStreamActivity.this, functionMenuAdapter.getActivity(position));
                    startActivity(intent);
                    LiveStreamActivity.this.finish();
                } else {
                    slidingMenu.showContent();
                }
            }
        });

        // Applies fullscreen and control visibility for the starting orientation, since
        // onConfigurationChanged fires only on later changes.
        this.updateScreenOrientation(this.getResources().getConfiguration().orientation);

        this.initPTZControlUI();

        this.gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
             public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Positive when the finger moved left; a start x of 300 and an end x of 200 gives
                // 100, which leads to a left roll.
                float distanceX = e1.getX() - e2.getX();
                boolean result = false;
                // A fling counts only when the manager allows switching, the horizontal travel is
                // over 50 pixels, and both the start and end points lie vertically within the
                // active fragment's view.
                if (videoWindowManagers[currentIndex].canSwitchGroup() && Math.abs(distanceX) > 50.0f) {
                    if (e1.getY() >= videoWindowManagers[currentIndex].getView().getY() && e1.getY() <= videoWindowManagers[currentIndex].getView().getY() + videoWindowManagers[currentIndex].getView().getHeight()) {
                        if (e2.getY() >= videoWindowManagers[currentIndex].getView().getY() && e2.getY() <= videoWindowManagers[currentIndex].getView().getY() + videoWindowManagers[currentIndex].getView().getHeight()) {
                            // Runs before the index changes, so it closes the channels of the
                            // fragment being left; its list is kept.
                            videoWindowManagers[currentIndex].closeAllChannelButNotClearList();
                            // Toggles between the two fragments; 1 becomes 2 % 2 = 0, and 0
                            // becomes 1.
                            currentIndex = ++currentIndex % 2;
                            // A left fling rolls left and calls switchGroup(true) on the new
                            // fragment; a right fling uses rightRoll and false.
                            if (distanceX > 0) {
                                cubeFrameLayout.leftRoll();
                                videoWindowManagers[currentIndex].switchGroup(true);
                            } else {
                                cubeFrameLayout.rightRoll();
                                videoWindowManagers[currentIndex].switchGroup(false);
                            }
                            result = true;
                        }
                    }
                }
                return result;
            }
        });
    }

    /**
     * Hold-type buttons send mode 1 on ACTION_DOWN and mode 0 on ACTION_UP, so the command lasts
     * while the button is pressed; the auto button toggles on clicks instead.
     */
    private void initPTZControlUI() {
        ImageButton ptzLeft = (ImageButton)this.findViewById(R.id.ptz_left);
        ptzLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    PTZControl(8, 1);
                } else if (MotionEvent.ACTION_UP == event.getAction()) {
                    PTZControl(8, 0);
                }
                // Consuming ACTION_DOWN is what lets the following ACTION_UP reach this listener
                // to send mode 0.
                return true;
            }
        });
        ImageButton ptzRight = (ImageButton)this.findViewById(R.id.ptz_right);
        ptzRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    PTZControl(7, 1);
                } else if (MotionEvent.ACTION_UP == event.getAction()) {
                    PTZControl(7, 0);
                }
                return true;
            }
        });
        ImageButton ptzUp = (ImageButton)this.findViewById(R.id.ptz_up);
        ptzUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    PTZControl(5, 1);
                } else if (MotionEvent.ACTION_UP == event.getAction()) {
                    PTZControl(5, 0);
                }
                return true;
            }
        });
        ImageButton ptzDown = (ImageButton)this.findViewById(R.id.ptz_down);
        ptzDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    PTZControl(6, 1);
                } else if (MotionEvent.ACTION_UP == event.getAction()) {
                    PTZControl(6, 0);
                }
                return true;
            }
        });
        ImageButton ptzAuto = (ImageButton)this.findViewById(R.id.ptz_auto);
        ptzAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view's tag holds the toggle state, and null means off. Starting sets the tag
                // to 1 only if PTZControl found a channel, so a click with no channel leaves it
                // off; the next click sends mode 0 and clears it.
                if (null == v.getTag()) {
                    v.setTag((PTZControl(13, 1)) ? 1 : null);
                } else {
                    PTZControl(13, 0);
                    v.setTag(null);
                }
            }
        });
        ImageButton zoomout = (ImageButton)this.findViewById(R.id.zoomout);
        zoomout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    PTZControl(16, 1);
                } else if (MotionEvent.ACTION_UP == event.getAction()) {
                    PTZControl(16, 0);
                }
                return true;
            }
        });
        ImageButton zoomin = (ImageButton)this.findViewById(R.id.zoomin);
        zoomin.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    PTZControl(17, 1);
                } else if (MotionEvent.ACTION_UP == event.getAction()) {
                    PTZControl(17, 0);
                }
                return true;
            }
        });
        ImageButton focusNear = (ImageButton)this.findViewById(R.id.focusnear);
        focusNear.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    PTZControl(1, 1);
                } else if (MotionEvent.ACTION_UP == event.getAction()) {
                    PTZControl(1, 0);
                }
                return true;
            }
        });
        ImageButton focusFar = (ImageButton)this.findViewById(R.id.focusfar);
        focusFar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    PTZControl(2, 1);
                } else if (MotionEvent.ACTION_UP == event.getAction()) {
                    PTZControl(2, 0);
                }
                return true;
            }
        });
    }

    /**
     * Landscape makes the window fullscreen with no layout limits and hides the toolbar, PTZ and
     * video controls; portrait undoes both. Any other orientation value changes nothing. Each view
     * is null-checked, so a layout that lacks one of them is tolerated.
     */
    private void updateScreenOrientation(int orientation) {
        Toolbar toolbarNavigation = (Toolbar)this.findViewById(R.id.toolbarNavigation);
        LinearLayout ptzControl = (LinearLayout)this.findViewById(R.id.ptzControl);
        LinearLayout videoControl = (LinearLayout)this.findViewById(R.id.videoControl);
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            WindowManager.LayoutParams attr = this.getWindow().getAttributes();
            attr.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            this.getWindow().setAttributes(attr);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            if (null != toolbarNavigation) {
                toolbarNavigation.setVisibility(View.GONE);
            }
            if (null != ptzControl) {
                ptzControl.setVisibility(View.GONE);
            }
            if (null != videoControl) {
                videoControl.setVisibility(View.GONE);
            }
        } else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            WindowManager.LayoutParams attr = this.getWindow().getAttributes();
            // Clears only the fullscreen bit by ANDing with its complement, leaving the other
            // window flags intact.
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getWindow().setAttributes(attr);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            if (null != toolbarNavigation) {
                toolbarNavigation.setVisibility(View.VISIBLE);
            }
            if (null != ptzControl) {
                ptzControl.setVisibility(View.VISIBLE);
            }
            if (null != videoControl) {
                videoControl.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-applies the orientation layout when the configuration changes while the activity is
        // kept.
        super.onConfigurationChanged(newConfig);

        this.updateScreenOrientation(newConfig.orientation);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Each focus gain lays out both fragments from the client's stored preview count, selected
        // index and full-state flag, then enters the active one. While ignore is set, exactly one
        // gain is skipped.
        if (hasFocus) {
            if (this.ignore) {
                this.ignore = false;
            } else {
                this.videoWindowManagers[0].layoutVideoWindows(NVSSClient.getInstance().numberAtPreviewVideoView, NVSSClient.getInstance().indexOfSelectedAtPreview, NVSSClient.getInstance().isFullStateAtPreview);
                this.videoWindowManagers[1].layoutVideoWindows(NVSSClient.getInstance().numberAtPreviewVideoView, NVSSClient.getInstance().indexOfSelectedAtPreview, NVSSClient.getInstance().isFullStateAtPreview);
                this.videoWindowManagers[this.currentIndex].enterVideoWindowManager();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled, and requestCode is not checked.
        if (Activity.RESULT_OK == resultCode) {
            int windowIndex = data.getIntExtra("windowIndex", -1);
            // A windowIndex of 0 or more binds the chosen device channel to that window and adds
            // it to the preview list with false; a missing or negative index instead passes null
            // with true.
            if (windowIndex >= 0) {
                int deviceIndex = data.getIntExtra("deviceIndex", -1);
                int channelIndex = data.getIntExtra("channelIndex", -1);
                DeviceObject deviceObject = NVSSClient.getInstance().getDeviceObjectByIndex(deviceIndex);
                ChannelObject channelObject = deviceObject.getPreviwChannelObjectByIndex(channelIndex);
                this.videoWindowManagers[this.currentIndex].setAssociateWindowAndChannelObject(windowIndex, channelObject);
                this.videoWindowManagers[this.currentIndex].addChannelObjectToPreviewList(channelObject, false);
            } else {
                this.videoWindowManagers[this.currentIndex].addChannelObjectToPreviewList(null, true);
            }
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Opens the play list when index is negative or the selected window has no channel; otherwise
     * it does nothing, so a window that already has a channel keeps it. The active manager is
     * exited and the group saved before leaving, as on the menu path.
     */
    public void selectChannelToPlay(int index) {
        if ((index < 0) || (null == this.videoWindowManagers[this.currentIndex].getSelectedVideoWindow().getChannelObject())) {
            this.videoWindowManagers[this.currentIndex].exitVideoWindowManager();
            NVSSClient.getInstance().writePreviewGroupToFile(this);
            Intent intent = new Intent(this, PlayListActivity.class);
            intent.putExtra("playType", 0);
            intent.putExtra("windowIndex", index);
            this.startActivityForResult(intent, 10086);
        }
    }

    /**
     * Sends the command asynchronously through the channel's parent device. The result only tells
     * whether the selected window had a channel, not whether the command succeeded.
     */
    private boolean PTZControl(int command, int mode) {
        ChannelObject channelObject = this.videoWindowManagers[this.currentIndex].getSelectedVideoWindow().getChannelObject();
        if (null != channelObject) {
            // command 19 is a preset call
            int parameters = (19 == command) ? 1 : 128;
            channelObject.getParent().asyncPTZControl(channelObject, command, mode, parameters);
        }
        return (channelObject != null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch event the activity receives goes to the detector, and the detector's result
        // is returned, so anything other than an accepted fling reports false.
        return this.gestureDetector.onTouchEvent(event);
    }

    public void onClickMenu(View view) {
        // The only way to open the menu, since touch on the content is disabled.
        this.slidingMenu.toggle();
    }
    public void onClickSelectChannels(View view) {
        // Passing -1 always opens the play list, whatever the selected window holds.
        this.selectChannelToPlay(-1);
    }
    public void onClickPreset(View view) {
        final ChannelObject channelObject = this.videoWindowManagers[this.currentIndex].getSelectedVideoWindow().getChannelObject();
        // The dialog appears only when a channel is selected and getPresetPositionInformation
        // returns true.
        if ((null != channelObject) && channelObject.getPresetPositionInformation()) {
            View viewPreset = this.getLayoutInflater().inflate(R.layout.cell_preset, null);
            final Spinner spinner = (Spinner)viewPreset.findViewById(R.id.spinner);
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, channelObject.getPresetObjectNameList());
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(arrayAdapter);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.Live_DialogTitle)
                    .setView(viewPreset)
                    .setPositiveButton(R.string.Live_DialogYes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With an empty preset list, confirming the dialog sends nothing.
                            if (channelObject.getPresetObjectNameList().size() > 0) {
                                PresetObject presetObject = channelObject.getPresetObjectByLocation(spinner.getSelectedItemPosition());
                                // For command 19 the preset's index goes in the mode argument.
                                LiveStreamActivity.this.PTZControl(19, presetObject.getIndex());
                            }
                        }
                    })
                    .setNegativeButton(R.string.Live_DialogNo, null)
                    .show();
            // The dialog takes focus from the window, so this flag makes the focus gain on its
            // dismissal skip the relayout and the re-entry.
            this.ignore = true;
        }
    }
    public void onClickCloseOne(View view) {
        this.videoWindowManagers[this.currentIndex].closeSelectedChannel();
    }
    public void onClickCloseAll(View view) {
        this.videoWindowManagers[this.currentIndex].closeAllChannel();
    }
    public void onClickCapture(View view) {
        this.videoWindowManagers[this.currentIndex].captureSelectedChannel();
    }
    public void onClick4Windows(View view) {
        // Both fragments get the same window count, so the layout stays the same after a roll.
        this.videoWindowManagers[0].layoutVideoWindows(4);
        this.videoWindowManagers[1].layoutVideoWindows(4);
    }
    public void onClick9Windows(View view) {
        this.videoWindowManagers[0].layoutVideoWindows(9);
        this.videoWindowManagers[1].layoutVideoWindows(9);
    }
    public void onClick16Windows(View view) {
        this.videoWindowManagers[0].layoutVideoWindows(16);
        this.videoWindowManagers[1].layoutVideoWindows(16);
    }
}
