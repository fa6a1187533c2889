/*
 * Launches DMBPlayer through PlayerHost, lets it run for three seconds, prints the screen rendered
 * as text, and saves the decor view as a PNG. With NATIVE graphics mode, drawing produces real
 * pixels rather than an empty bitmap.
 */
package com.almero.app.tdmb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the phone does: DMBPlayer from the launcher, with what the file that
 * -Dtdmb.air names puts on air. Prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Unlike the tests, nothing is put on air here.
        DMBPlayer player = PlayerHost.launch().get();
        PlayerHost.runFor(3000);
        System.out.println("---- screen ----\n" + PlayerHost.screenText(player) + "----------------");
        View screen = player.getWindow().getDecorView();
        // Sized from the laid-out decor view; ARGB_8888 keeps full colour for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, since FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
