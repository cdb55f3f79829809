/*
 * Hosts a fixed pool of VideoWindow views inside its RelativeLayout and shows them either as a
 * square grid or with only the selected window filling the view. It routes open, close, capture
 * and playback commands to the selected window. Layout runs in two steps: assignVideoWindowsRect
 * computes rectVideoWindows, then videoWindowsControl applies visibility and those rects. Both
 * steps run when the view size changes and whenever layoutVideoWindows is called. playType (0, 1
 * or 2, default 0) chooses which NVSSClient group array, host activity class and ChannelObject
 * start/stop calls every switch uses. enterVideoWindowManager reopens channels from the NVSSClient
 * group arrays, and exitVideoWindowManager writes them back and closes every window.
 */
package com.elretec.NVSSClient;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

/****************************************************************************************/
// Manage all video windows in one view
/****************************************************************************************/
public class VideoWindowManagerFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Gap in pixels kept between neighbouring windows and between the windows and the view edges.
     */
    private static final int LINE_SPACE = 2;

    /**
     * Root view, which is the RelativeLayout that holds the windows; it stays null until
     * onCreateView has run.
     */
    private View selfView = null;

    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;

    /**
     * Target rectangle for each window slot. In full state only the selected slot's entry is
     * rewritten, so the other entries keep their last grid values.
     */
    private Rect[] rectVideoWindows = new Rect[NVSSClient.MAX_DIVIDED_NUMBER];
    /**
     * One VideoWindow per slot, created once in onCreateView. Slots beyond videoWindowNumber stay
     * attached to the layout but are kept GONE.
     */
    private VideoWindow[] videoWindows = new VideoWindow[NVSSClient.MAX_DIVIDED_NUMBER];

    private boolean isFullState = false;
    private int currentSelectedIndex = 0;

    private int playType;
    /**
     * Number of windows in use. The grid side is floor(sqrt(videoWindowNumber)), so the values 1,
     * 4, 9 and 16 give full square grids.
     */
    private int videoWindowNumber = 4;

    /**
     * Last measured view size, so that the global layout callback only lays the windows out again
     * when the size has actually changed.
     */
    private int selfWidth = 0, selfHeight = 0;
    /**
     * Time of the previous ACTION_DOWN in milliseconds, used for detecting a double tap.
     */
    private long lastTime = 0L;

    public VideoWindowManagerFragment() {
        // Required empty public constructor
    }

    /**
     * Stores both strings in the argument bundle, which onCreate reads back; the bundle also
     * survives fragment recreation.
     */
    public static VideoWindowManagerFragment newInstance(String param1, String param2) {
        VideoWindowManagerFragment fragment = new VideoWindowManagerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /******************************** Self initialization ***********************************/
        selfView = inflater.inflate(R.layout.fragment_video_window_manager, container, false);
        RelativeLayout relativeLayout = (RelativeLayout) selfView;

        /******************************** Initialize arrays *************************************/
        for (int nIndex = 0; nIndex < NVSSClient.MAX_DIVIDED_NUMBER; ++nIndex) {
            rectVideoWindows[nIndex] = new Rect(0, 0, 0, 0);
            // Each window receives its slot index and this fragment at construction.
            videoWindows[nIndex] = new VideoWindow(getActivity(), nIndex, this);
            relativeLayout.addView(videoWindows[nIndex]);                       // Register video window to VideoWindowManagerFragment
            // All windows start hidden. They only become visible when videoWindowsControl runs
            // after the first layout pass reports a size.
            videoWindows[nIndex].setVisibility(View.GONE);
        }
        // Marks slot 0 as selected directly. setCurrentSelectedIndex changes the marks only when
        // the index differs, so it would never mark the initial slot 0.
        videoWindows[currentSelectedIndex].setSelectStatus(1);

        /******************************** Set listener **********************************/
        selfView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Returns -1 when the touch lands outside every visible grid rectangle, for
                    // example in a gap between windows.
                    int nTmpIndex = getCurrentIndexByPoint((int) event.getX(), (int) event.getY());
                    long nowTime = System.currentTimeMillis();
                    // Double tap on the selected window toggles full state
                    if (350 > (nowTime - lastTime) && nTmpIndex == currentSelectedIndex) {
                        isFullState = !isFullState;
                        layoutVideoWindows(videoWindowNumber, currentSelectedIndex, isFullState);
                    }
                    // The time is updated on every down event, even after a toggle or a miss.
                    lastTime = nowTime;
                    // Selection changes only after the toggle check. As a result, a double tap
                    // whose first tap selects a window does not count, because that window was not
                    // yet selected.
                    if (0 <= nTmpIndex) {
                        setCurrentSelectedIndex(nTmpIndex);
                    }
                }
                // Returning false reports the event as not consumed; only ACTION_DOWN is handled.
                return false;
            }
        });
        ViewTreeObserver viewTreeObserver = selfView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // onGlobalLayout fires on many layout passes, so the rectangles are recomputed
                // only when the width or height has changed.
                if (selfView.getWidth() != selfWidth || selfView.getHeight() != selfHeight) {
                    selfWidth = selfView.getWidth();
                    selfHeight = selfView.getHeight();
                    assignVideoWindowsRect();
                    videoWindowsControl();
                }
            }
        });
        return selfView;
    }

    /**
     * Forwards the URI to the host only while a listener is attached; onDetach clears the
     * listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement OnFragmentInteractionListener, otherwise attaching
        // throws.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    // Get current selected video window which is just the only one video window when in full case
    public VideoWindow getSelectedVideoWindow() {
        return videoWindows[currentSelectedIndex];
    }

    /**************      Function of layout all video windows start      **************/
    private int getCurrentIndexByPoint(int nLocationX, int nLocationY) {
        // Full state always reports the selected slot. Otherwise the first visible rectangle
        // containing the point wins, where Rect.contains includes the left/top edge and excludes
        // the right/bottom edge.
        int nIndex = -1;
        if (isFullState) {
            nIndex = currentSelectedIndex;
        } else {
            for (nIndex = 0; nIndex < videoWindowNumber; ++nIndex) {
                if (rectVideoWindows[nIndex].contains(nLocationX, nLocationY)) {
                    break;
                }
            }
            // When the loop runs to the end without a hit, nIndex equals videoWindowNumber, which
            // is turned into -1.
            if (nIndex == videoWindowNumber) {
                nIndex = -1;
            }
        }
        return nIndex;
    }

    private void assignVideoWindowsRect() {
        // Rect.set takes left, top, right, bottom coordinates. For a 1000 px wide view the
        // full-state rectangle therefore spans x from 2 to 996.
        if (isFullState) {
            rectVideoWindows[currentSelectedIndex].set(LINE_SPACE, LINE_SPACE,
                    selfView.getWidth() - LINE_SPACE * 2, selfView.getHeight() - LINE_SPACE * 2);
        } else {
            // Example: 4 windows on a 1000x800 view give rowCount 2, width (1000-3*2)/2 = 497 and
            // height (800-6)/2 = 397. Only rowCount squared slots are assigned here, so a count
            // such as 6 fills only 4 slots.
            int rowCount = (int) Math.sqrt(videoWindowNumber);
            float tempVideoWindowWidth = (float) (selfView.getWidth() - (rowCount + 1) * LINE_SPACE) / rowCount;
            float tempVideoWindowHeight = (float) (selfView.getHeight() - (rowCount + 1) * LINE_SPACE) / rowCount;

            int nCurrentIndex = 0;
            for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
                for (int columnIndex = 0; columnIndex < rowCount; ++columnIndex) {
                    // Continuing the example, column 0 spans x from 2 to (int)(2+497)*1 = 499, and
                    // column 1 spans from 2*2+497 = 501 to 499*2 = 998.
                    rectVideoWindows[nCurrentIndex++].set(
                            (columnIndex + 1) * LINE_SPACE + ((int) (tempVideoWindowWidth * columnIndex)),
                            (rowIndex + 1) * LINE_SPACE + ((int) (tempVideoWindowHeight * rowIndex)),
                            (int) (LINE_SPACE + tempVideoWindowWidth) * (columnIndex + 1),
                            (int) (LINE_SPACE + tempVideoWindowHeight) * (rowIndex + 1));
                }
            }
        }
    }

    private void videoWindowsControl() {
        // Slots below videoWindowNumber are shown (in full state only the selected one) and
        // receive their rectangle; all other slots are hidden.
        for (int nWindowIndex = 0; nWindowIndex < videoWindows.length; ++nWindowIndex) {
            if (nWindowIndex < videoWindowNumber) {
                if (isFullState) {
                    videoWindows[nWindowIndex].setVisibility(nWindowIndex == currentSelectedIndex ? View.VISIBLE : View.GONE);
                } else {
                    videoWindows[nWindowIndex].setVisibility(View.VISIBLE);
                }
                videoWindows[nWindowIndex].setLayout(rectVideoWindows[nWindowIndex]);
            } else {
                videoWindows[nWindowIndex].setVisibility(View.GONE);
            }
        }
    }

    /**
     * Keeps the current selection when it fits the new count and always leaves full state.
     */
    public void layoutVideoWindows(int count) {
        layoutVideoWindows(count, currentSelectedIndex, false);
    }

    public void layoutVideoWindows(int count, int index, boolean isFull) {
        // A selection outside the new count falls back to slot 0; for example, slot 5 becomes 0
        // when switching to 4 windows. The selection is set before the rectangles are computed
        // because the full-state rectangle depends on it.
        int nTmpIndex = (index >= count ? 0 : index);
        videoWindowNumber = count;
        setCurrentSelectedIndex(nTmpIndex);
        isFullState = isFull;
        assignVideoWindowsRect();
        videoWindowsControl();
    }

    private void setCurrentSelectedIndex(int currentIndex) {
        // There is no bounds check, so the index must be a valid slot. Both the old and new
        // windows are updated, keeping exactly one window marked.
        if (currentSelectedIndex != currentIndex) {
            videoWindows[currentSelectedIndex].setSelectStatus(0);
            videoWindows[currentIndex].setSelectStatus(1);
            currentSelectedIndex = currentIndex;
        }
    }

    public void openChannelAtIndex(int index) {
        setCurrentSelectedIndex(index);
        // The host activity must match playType or the cast throws. Any other playType value only
        // changes the selection.
        switch (playType) {
            case 0:
                ((LiveStreamActivity) getActivity()).selectChannelToPlay(currentSelectedIndex);
                break;
            case 1:
                ((RemotePlaybackActivity) getActivity()).selectChannelToPlay(currentSelectedIndex);
                break;
            case 2:
                ((LocalPlaybackActivity) getActivity()).selectChannelToPlay(currentSelectedIndex);
                break;
        }
    }

    public void setAssociateWindowAndChannelObject(int nWindowIndex, ChannelObject channelObject) {
        // Records which channel belongs to a window slot in the NVSSClient group for the current
        // mode; the window itself is not touched.
        switch (playType) {
            case 0:
                NVSSClient.getInstance().previewGroup[nWindowIndex] = channelObject;
                break;
            case 1:
                NVSSClient.getInstance().remotePlaybackGroup[nWindowIndex] = channelObject;
                break;
            case 2:
                NVSSClient.getInstance().localPlaybackGroup[nWindowIndex] = channelObject;
                break;
        }
    }

    /**************      Function of layout all video windows end      **************/

    /**************      Function of preview function start      **************/
    public void addChannelObjectToPreviewList(ChannelObject channelObject, boolean isClearListFirst) {
        // When clearing, the channelObject argument is not used. The list is rebuilt from every
        // device's preview channels that report isSelected, and then the first windows are
        // assigned.
        if (isClearListFirst) {
            NVSSClient.getInstance().listPreviewChannelObjects.clear();
            NVSSClient.getInstance().indexForPreviewChannelObject = 0;
            for (int i = 0; i < NVSSClient.getInstance().getDeviceObjectsCount(); i++) {
                DeviceObject deviceObject = NVSSClient.getInstance().getDeviceObjectByIndex(i);
                for (int j = 0; j < deviceObject.getPreviwChannelObjectsCount(); j++) {
                    ChannelObject tmpChannelObject = deviceObject.getPreviwChannelObjectByIndex(j);
                    if (tmpChannelObject.isSelected()) {
                        NVSSClient.getInstance().listPreviewChannelObjects.add(tmpChannelObject);
                    }
                }
            }

            // In full state only the selected slot receives list item 0, and the other slots get
            // null. The loop stops at the list size, so the selected slot is assigned only if its
            // index is below that size.
            if (isFullState) {
                for (int j = 0; j < videoWindowNumber && j < NVSSClient.getInstance().listPreviewChannelObjects.size(); j++) {
                    if (j == currentSelectedIndex) {
                        ChannelObject tmpChannelObject = NVSSClient.getInstance().listPreviewChannelObjects.get(0);
                        setAssociateWindowAndChannelObject(j, tmpChannelObject);
                        NVSSClient.getInstance().indexForPreviewChannelObject = 0;
                    } else {
                        setAssociateWindowAndChannelObject(j, null);
                    }
                }
            } else {
                // Slot j receives item j, and the shared index ends at the last item assigned. For
                // example, 4 windows and 10 items leave it at 3, so switchGroup's pre-increment
                // continues from item 4.
                for (int j = 0; j < videoWindowNumber && j < NVSSClient.getInstance().listPreviewChannelObjects.size(); j++) {
                    ChannelObject tmpChannelObject = NVSSClient.getInstance().listPreviewChannelObjects.get(j);
                    setAssociateWindowAndChannelObject(j, tmpChannelObject);
                    NVSSClient.getInstance().indexForPreviewChannelObject = j;
                }
            }
        } else {
            // Without clearing, the channel is appended only if no equal entry is already in the
            // list.
            boolean bInsert = true;
            for (int j = 0; j < NVSSClient.getInstance().listPreviewChannelObjects.size(); j++) {
                ChannelObject tmpChannelObject = NVSSClient.getInstance().listPreviewChannelObjects.get(j);
                if (tmpChannelObject.equals(channelObject)) {
                    bInsert = false;
                    break;
                }
            }
            if (bInsert) {
                NVSSClient.getInstance().listPreviewChannelObjects.add(channelObject);
            }
        }
    }

    public void setPlayType(int playType) {
        // Also stores the mode in NVSSClient.
        this.playType = playType;
        NVSSClient.getInstance().setPlayType(playType);
    }

    private void openChannelObjectAtIndex(ChannelObject channelObject, int index) {
        // A null channel leaves the window untouched. The window is given its channel before the
        // asynchronous start is requested.
        if (null != channelObject) {
            videoWindows[index].setChannelObject(channelObject);
            switch (playType) {
                case 0:
                    channelObject.asyncStartPreviewAtVideoWindow(videoWindows[index]);
                    break;
                case 1:
                    // Remote playback always starts from the channel's first virtual file,
                    // identified by that file's index.
                    VirtualFileObject virtualFileObject = channelObject.getVirtualFileObjectByIndex(0);
                    channelObject.asyncStartPlaybackAtVideoWindow(videoWindows[index],
                            virtualFileObject.getIndex(), 0);
                    break;
                case 2:
                    channelObject.asyncStartPlayRecordFileAtVideoWindow(videoWindows[index],
                            getActivity().getFilesDir().getAbsolutePath());
                    break;
            }
        }
    }

    private void closeOneChannelAtIndex(int index) {
        // Empty windows are skipped. After stopping in the current mode, the window is cleared so
        // that a later close does nothing.
        ChannelObject channelObject = videoWindows[index].getChannelObject();
        if (null != channelObject) {
            switch (playType) {
                case 0:
                    channelObject.stopPreview();
                    break;
                case 1:
                    channelObject.stopPlayback();
                    break;
                case 2:
                    channelObject.stopPlayRecordFile();
                    break;
            }
            videoWindows[index].setChannelObject(null);
        }
    }

    public void closeSelectedChannel() {
        closeOneChannelAtIndex(currentSelectedIndex);
    }

    public void closeAllChannel() {
        // Every slot is closed, not just the visible ones, and only afterwards is the preview list
        // emptied.
        for (int i = 0; i < NVSSClient.MAX_DIVIDED_NUMBER; ++i) {
            closeOneChannelAtIndex(i);
        }
        NVSSClient.getInstance().listPreviewChannelObjects.clear();
    }

    public void captureSelectedChannel() {
        videoWindows[currentSelectedIndex].captureImage();
    }

    public boolean savePlaybackStreamDataToFile(String filePath, boolean isSave) {
        return videoWindows[currentSelectedIndex].savePlaybackStreamDataToFile(filePath, isSave);
    }

    public void nextVideoFrameSelectedChannel() {
        videoWindows[currentSelectedIndex].nextVideoFrame();
    }

    public void pauseOrRecoverPlaySelectedChannel(boolean isPause) {
        videoWindows[currentSelectedIndex].pauseOrRecoverPlay(isPause);
    }

    public void enterVideoWindowManager() {
        for (int i = 0; i < videoWindowNumber; i++) {
            switch (playType) {
                case 0:
                    openChannelObjectAtIndex(NVSSClient.getInstance().previewGroup[i], i);
                    break;
                case 1:
                    // Set playback ChannelObject
                    ChannelObject channelObject = NVSSClient.getInstance().remotePlaybackGroup[i];
                    if (null != channelObject) {
                        if (channelObject.getParent().equals(NVSSClient.getInstance().deviceObjectOfRemoteSearch)) {
                            openChannelObjectAtIndex(channelObject, i);
                        }
                    }
                    break;
                case 2:
                    openChannelObjectAtIndex(NVSSClient.getInstance().localPlaybackGroup[i], i);
                    break;
            }
        }
    }

    /**
     * The order is required: the channels are saved from the windows before closing them, because
     * closing sets each window's channel to null. Empty windows store null into the group.
     */
    public void exitVideoWindowManager() {
        switch (playType) {
            case 0:
                for (int i = 0; i < videoWindowNumber; i++) {
                    NVSSClient.getInstance().previewGroup[i] = videoWindows[i].getChannelObject();
                }
                NVSSClient.getInstance().numberAtPreviewVideoView = videoWindowNumber;
                NVSSClient.getInstance().indexOfSelectedAtPreview = currentSelectedIndex;
                NVSSClient.getInstance().isFullStateAtPreview = isFullState;
                break;
            case 1:
                for (int i = 0; i < videoWindowNumber; i++) {
                    NVSSClient.getInstance().remotePlaybackGroup[i] = videoWindows[i].getChannelObject();
                }
                NVSSClient.getInstance().numberAtRemotePlaybackVideoView = videoWindowNumber;
                NVSSClient.getInstance().indexOfSelectedAtRemotePlayback = currentSelectedIndex;
                NVSSClient.getInstance().isFullStateAtRemotePlayback = isFullState;
                break;
            case 2:
                for (int i = 0; i < videoWindowNumber; i++) {
                    NVSSClient.getInstance().localPlaybackGroup[i] = videoWindows[i].getChannelObject();
                }
                NVSSClient.getInstance().numberAtLocalPlaybackVideoView = videoWindowNumber;
                NVSSClient.getInstance().indexOfSelectedAtLocalPlayback = currentSelectedIndex;
                NVSSClient.getInstance().isFullStateAtLocalPlayback = isFullState;
                break;
        }
        for (int i = 0; i < NVSSClient.MAX_DIVIDED_NUMBER; ++i) {
            closeOneChannelAtIndex(i);
        }
    }

    public void closeAllChannelButNotClearList() {
        // Same as closeAllChannel, but the preview list is kept so switchGroup can continue from
        // it.
        for (int i = 0; i < NVSSClient.MAX_DIVIDED_NUMBER; ++i) {
            closeOneChannelAtIndex(i);
        }
    }

    /**************      Function of preview function end      **************/

    public boolean canSwitchGroup() {
        // True only when the list holds more channels than are shown. For example, with 4 grid
        // windows, 4 items give false and 5 give true; an empty list always gives false.
        return (isFullState && 1 < NVSSClient.getInstance().listPreviewChannelObjects.size()) ||
                (!isFullState && videoWindowNumber < NVSSClient.getInstance().listPreviewChannelObjects.size());
    }

    /**
     * The shared index points at the last opened list item. Forward steps pre-increment it modulo
     * the list size, so an empty list would make the modulo throw ArithmeticException.
     */
    public void switchGroup(boolean isNext) {
        // Going back: rewind two groups, then advance one group below
        if (!isNext) {
            // Example going back with 4 windows, 10 items and index 7 (showing 4..7): eight
            // decrements reach 0 and then wrap to 9. The forward pass then opens items 0, 1, 2 and
            // 3.
            for (int i = 0; i < 2; i++) {
                if (isFullState) {
                    NVSSClient.getInstance().indexForPreviewChannelObject =
                            NVSSClient.getInstance().indexForPreviewChannelObject > 0 ?
                                    --NVSSClient.getInstance().indexForPreviewChannelObject :
                                    NVSSClient.getInstance().listPreviewChannelObjects.size() - 1;
                } else {
                    for (int j = 0; j < videoWindowNumber; j++) {
                        NVSSClient.getInstance().indexForPreviewChannelObject =
                                NVSSClient.getInstance().indexForPreviewChannelObject > 0 ?
                                        --NVSSClient.getInstance().indexForPreviewChannelObject :
                                        NVSSClient.getInstance().listPreviewChannelObjects.size() - 1;
                    }
                }
            }
        }

        // Full state advances one item and opens it in the selected window. For example, index 9
        // with 10 items wraps to 0.
        if (isFullState) {
            NVSSClient.getInstance().indexForPreviewChannelObject =
                    ++NVSSClient.getInstance().indexForPreviewChannelObject %
                            NVSSClient.getInstance().listPreviewChannelObjects.size();
            ChannelObject channelObject = NVSSClient.getInstance().
                    listPreviewChannelObjects.get(NVSSClient.getInstance().indexForPreviewChannelObject);
            openChannelObjectAtIndex(channelObject, currentSelectedIndex);
        } else {
            // Grid mode opens the next videoWindowNumber items in slot order, wrapping to the
            // start of the list.
            for (int j = 0; j < videoWindowNumber; j++) {
                NVSSClient.getInstance().indexForPreviewChannelObject =
                        ++NVSSClient.getInstance().indexForPreviewChannelObject %
                                NVSSClient.getInstance().listPreviewChannelObjects.size();
                ChannelObject channelObject = NVSSClient.getInstance().
                        listPreviewChannelObjects.get(NVSSClient.getInstance().indexForPreviewChannelObject);
                openChannelObjectAtIndex(channelObject, j);
            }
        }
    }

    /**
     * Implemented by the host activity; onAttach checks for it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
