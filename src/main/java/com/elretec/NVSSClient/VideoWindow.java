/*
 * One tile of a multi-window video view, made of a title bar, an open button and a GLVideoView.
 * Giving it a ChannelObject shows the channel's name, hides the open button and starts the video
 * view. Clearing the channel blanks the title, stops the view and shows the button, which asks
 * VideoWindowManagerFragment to open a channel for this tile's index. Playback controls forward to
 * NativeAPI for the held channel, and each one does nothing or returns a default result when no
 * channel is set.
 */
package com.elretec.NVSSClient;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class VideoWindow extends RelativeLayout {

    private TextView textViewTitle;
    private ImageButton imageButtonOpen;
    private GLVideoView glVideoView;

    private int index = 0;
    private ChannelObject channelObject = null;
    private AppCompatActivity activity = null;

    public VideoWindow(Context context) {
        super(context);
    }

    /**
     * Only this constructor inflates video_window and finds the child views that the other methods
     * use.
     */
    public VideoWindow(Context context, int index, final VideoWindowManagerFragment videoWindowManagerFragment) {
        super(context);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.video_window, this);

        glVideoView = (GLVideoView) findViewById(R.id.glSurfaceView);

        textViewTitle = (TextView) findViewById(R.id.textViewTitle);

        imageButtonOpen = (ImageButton) findViewById(R.id.imageButtonOpen);
        imageButtonOpen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The index is read at click time, so the listener sees the value assigned at the
                // end of the constructor.
                videoWindowManagerFragment.openChannelAtIndex(VideoWindow.this.index);
            }
        });

        this.index = index;
    }

    public VideoWindow(Context context, AttributeSet attrs) {
        super(context);
    }

    public int getIndex() {
        return index;
    }

    public void setTitle(String title) {
        textViewTitle.setText(title);
    }

    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    @Override
    public void setVisibility(int visibility) {
        // Any state other than VISIBLE stops the video view; becoming visible passes false to
        // setStopPlay.
        glVideoView.setStopPlay((visibility != View.VISIBLE));

        super.setVisibility(visibility);
    }

    /**
     * Status 0, 1 and 2 give the title a dark gray, gray or red background; other values leave the
     * colour unchanged.
     */
    public void setSelectStatus(int status) {
        switch (status) {
            case 0: {
                textViewTitle.setBackgroundColor(Color.DKGRAY);
                break;
            }
            case 1: {
                textViewTitle.setBackgroundColor(Color.GRAY);
                break;
            }
            case 2: {
                textViewTitle.setBackgroundColor(Color.RED);
                break;
            }
        }
    }

    public void setLayout(Rect rect) {
        // The cast needs the tile to sit inside a RelativeLayout already, so this must be called
        // after the tile is added. Example: Rect(10, 20, 110, 80) gives a 100 by 60 tile placed 10
        // from the left and 20 from the top.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        layoutParams.width = rect.width();
        layoutParams.height = rect.height();
        layoutParams.setMargins(rect.left, rect.top, 0, 0);

        setLayoutParams(layoutParams);
    }

    public void setChannelObject(ChannelObject channelObject) {
        this.channelObject = channelObject;

        if (channelObject != null) {
            if (channelObject.getParent() != null) {
                // When the channel has a parent, the title is the parent's name, a space, then the
                // channel name.
                textViewTitle.setText(channelObject.getParent().getName() + " " + channelObject.getName());
            } else {
                textViewTitle.setText(channelObject.getName());
            }

            imageButtonOpen.setVisibility(View.INVISIBLE);
            glVideoView.setStopPlay(false);
        } else {
            this.textViewTitle.setText("");
            glVideoView.setStopPlay(true);
            imageButtonOpen.setVisibility(View.VISIBLE);
        }
    }

    public ChannelObject getChannelObject() {
        return channelObject;
    }

    public int[] getCurrentPlayTime() {
        if (channelObject != null) {
            return NativeAPI.getCurrentPlayTime(channelObject);
        } else {
            // With no channel attached, this fixed four-value array is returned instead of calling
            // native code.
            return new int[]{0, 0, 0, -1};
        }
    }

    public void captureImage() {
        if (channelObject != null) {
            glVideoView.captureImage(channelObject.getName());
        }
    }

    public void nextVideoFrame() {
        if (channelObject != null) {
            NativeAPI.playNextVideoFrame(channelObject);
        }
    }

    public void pauseOrRecoverPlay(boolean isPause) {
        if (channelObject != null) {
            NativeAPI.pauseOrRecoverPlay(isPause, channelObject);
        }
    }

    public boolean savePlaybackStreamDataToFile(String path, boolean isStart) {
        // Starts at -1, so the method returns false when no channel is set. Only a native result
        // of 0 counts as success; any other value is logged with the channel name.
        int result = -1;
        if (channelObject != null) {
            result = NativeAPI.saveStreamToFile(path, channelObject.getName(), isStart, channelObject);

            if (result != 0) {
                Log.e("JST", channelObject.getName() + " saveStreamToFile fail, return " + result);
            }
        }

        return (result == 0);
    }

    public void inputImageData(byte[] buffer, int length, int width, int height) {
        if (channelObject != null) {
            glVideoView.inputData(buffer, length, width, height);
        }
    }
}
