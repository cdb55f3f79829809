package com.elretec.NVSSClient;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    @Test
    public void firstStartShowsLiveView() {
        LiveStreamActivity activity = TestSupport.start(LiveStreamActivity.class);
        ListView menu = (ListView) activity.findViewById(R.id.listViewFunction);
        assertEquals(8, menu.getAdapter().getCount());
        System.out.println(TestSupport.texts(activity.getWindow().getDecorView()));
    }
}
