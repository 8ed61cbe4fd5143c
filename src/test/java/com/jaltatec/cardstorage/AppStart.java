package com.jaltatec.cardstorage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import drivestandin.DriveServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host: the Drive stand-in runs and the app points at it, then Robolectric
 * launches the manifest's application and launcher activity and the screen is saved to
 * target/start.png. Run by the README's start command, not by the test command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        DriveServer drive = DriveServer.start();
        // Set before the activity is built so the app points at the local Drive server from its
        // start.
        System.setProperty("drive.root.url", drive.rootUrl());
        CardStorageActivity activity = Robolectric.buildActivity(CardStorageActivity.class).setup().get();
        // Runs posted main-thread work so the captured screen is settled.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // The qualifiers give 360x640 dp at xhdpi's 2x density, so the bitmap is 720x1280 px.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/start.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        drive.stop();
    }
}
