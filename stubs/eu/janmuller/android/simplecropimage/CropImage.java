// Stand-in for the simple-crop-image library's crop screen, which no registry here serves: a small activity that crops
// the picture at "image-path" centred to aspectX:aspectY, scales it to outputX x outputY when "scale" is set and
// writes it back to the same path as JPEG.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {

    /**
     * The library's screen lets the user place the crop; this one takes the centred crop and
     * finishes at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String path = intent.getStringExtra("image-path");
        Bitmap source = path != null ? BitmapFactory.decodeFile(path) : null;
        if (source == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int aspectX = intent.getIntExtra("aspectX", width);
        int aspectY = intent.getIntExtra("aspectY", height);
        if (width * aspectY > height * aspectX) {
            width = height * aspectX / aspectY;
        } else {
            height = width * aspectY / aspectX;
        }
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
        if (intent.getBooleanExtra("scale", false)) {
            cropped = Bitmap.createScaledBitmap(cropped, intent.getIntExtra("outputX", width), intent.getIntExtra("outputY", height), true);
        }
        boolean written;
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                written = cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            written = false;
        }
        if (written) {
            setResult(RESULT_OK, new Intent().putExtra("image-path", path));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
