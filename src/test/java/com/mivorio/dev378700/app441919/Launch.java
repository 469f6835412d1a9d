/*
 * Starts one screen, chosen by the screen system property, exactly as a launcher would, and lets
 * ScreenHost run the services and binding it triggers. It then prints the toolbar title, the
 * visible rows, the status line and the player state, and draws the window into a PNG. The layout
 * pass and the bitmap size match the 360x640 mdpi qualifier, where one dp is one pixel.
 */
package com.mivorio.dev378700.app441919;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts a screen as the launcher does, lets the service bind and the
 * list load, prints what the screen shows and writes target/&lt;screen&gt;.png. Not part of the suite:
 * run it with {@code mvn -q test -Dtest=Launch -Dscreen=Audio56127}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Launch {
    @Test
    public void launch() throws Exception {
        String screen = System.getProperty("screen", "Audio56127");
        // The host must exist before the activity so that the media player fake and the service
        // binding are in place when the screen binds.
        ScreenHost host = new ScreenHost();
        Class<? extends Activity> cls = Class.forName("com.mivorio.dev378700.app441919." + screen).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
                .setup().get();
        // Runs the looper work and the services the launch started, so the list and the playback
        // state are ready before anything is read.
        host.settle();

        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 360, 640);

        System.out.println("Screen:  " + screen);
        System.out.println("Title:   " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out are children, so tracks beyond the visible
        // height are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(String.format("Row %d:   %-2s %s - %s", i,
                    ((TextView) row.findViewById(R.id.row_marker)).getText(),
                    ((TextView) row.findViewById(R.id.row_title)).getText(),
                    ((TextView) row.findViewById(R.id.row_description)).getText()));
        }
        System.out.println("Status:  " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        System.out.println("Playing: " + (host.soundboard.isPlaying() ? host.soundboard.getNowPlayingText() : "nothing")
                + " (" + host.soundboard.getPlaybackState() + ")");

        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        // Real pixels come from the NATIVE graphics mode set on the class.
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the run has to start where a target
        // directory exists.
        String file = "target/" + screen + ".png";
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file);
    }
}
