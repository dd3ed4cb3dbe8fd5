/*
 * Launches the main screen, prints the text of every TextView under the window's decor view, then
 * draws that view into an ARGB_8888 bitmap of its laid-out size and writes it as a PNG. Native
 * graphics mode is what makes the canvas drawing produce real pixels. The target folder must
 * already exist, or opening the output stream throws.
 */
package com.belvetra.updater;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start: launches the main screen as the launcher does, prints what it shows and saves
 * it as target/main-screen.png. Run by the README's start command, not by the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity main = launch();
        View screen = main.getWindow().getDecorView();
        for (TextView text : textViews(screen)) {
            System.out.println(text.getText());
        }
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/main-screen.png");
    }
}
