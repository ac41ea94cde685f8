/*
 * Runs the app once under Robolectric with native graphics against a StationServer serving the
 * stubs folder. It stores that server's stations URL in the preferences, builds RadioPlayer
 * through its lifecycle, prints each station button's label and writes a PNG of the whole window
 * to target/screenshot.png. The server is stopped in finally, so the fixed port is freed even when
 * setup or drawing throws.
 */
package com.brasabex.radio.radioapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import radioserver.StationServer;

// The start: mvn test -Dtest=RadioPlayerStart. Serves stubs/ and opens RadioPlayer as Android would.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadioPlayerStart {

    @Test
    public void start() throws Exception {
        StationServer server = new StationServer(new File("stubs"));
        try {
            // commit() writes synchronously, so the URL is already stored when the activity is
            // built on the next line.
            RuntimeEnvironment.getApplication().getSharedPreferences("preferences.dat", Context.MODE_PRIVATE).edit()
                    .putString("stationsurl", StationServer.STATIONS_URL).commit();
            RadioPlayer activity = Robolectric.buildActivity(RadioPlayer.class).setup().get();

            LinearLayout buttons = (LinearLayout) activity.findViewById(R.id.linearLayoutScrollArea);
            // Every child of the scroll area is cast to Button; a child of any other type would
            // throw ClassCastException.
            for (int i = 0; i < buttons.getChildCount(); i++) {
                System.out.println("Sender: " + ((Button) buttons.getChildAt(i)).getText());
            }

            View screen = activity.getWindow().getDecorView();
            // createBitmap throws if width or height is zero, so this relies on setup() having
            // laid out the window; ARGB_8888 keeps full colour and alpha.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The relative path resolves against the working directory, and FileOutputStream
            // throws FileNotFoundException if target/ does not exist.
            File file = new File("target/screenshot.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
