package com.elretec.NVSSClient;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (not part of the test run): launches LiveStreamActivity with
 * the stand-ins, prints the texts the screen shows and saves target/live-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestSupport.newProcess();
        LiveStreamActivity activity = TestSupport.start(LiveStreamActivity.class);
        View screen = activity.getWindow().getDecorView();
        System.out.println("Live screen: " + TestSupport.texts(screen));
        System.out.println("Push client id: " + NVSSClient.getInstance().getPushCID());
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/live-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/live-screen.png");
    }
}
