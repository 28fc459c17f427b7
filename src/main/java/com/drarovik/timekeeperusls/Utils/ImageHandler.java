/*
 * Prepares camera photos. formatImage decodes the image bytes, drawTextToBitmap rotates and
 * shrinks the image and stamps a line of text on it, and the result is re-encoded as JPEG at
 * quality 100. getImageByPath loads a stored image file into the same JPEG byte form. fileExists
 * checks for a named file under the app's private image folder.
 */
package com.drarovik.timekeeperusls.Utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;

import com.drarovik.timekeeperusls.R;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ImageHandler {

    /**
     * Any failure, including bytes that do not decode, is logged and returns null rather than
     * throwing.
     */
    public static byte[] formatImage(byte[] imgBA, Context con, String addressText, int cameraorientation) {
        byte[] mValue = null;
        try {
            Bitmap bitmapIns = drawTextToBitmap(con, addressText, imgBA, cameraorientation);
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            bitmapIns.compress(Bitmap.CompressFormat.JPEG, 100, blob);
            mValue = blob.toByteArray();
            return mValue;
        } catch (Exception e) {
            Debugger.logD("formatImage "+e.getMessage());
            return null;
        }
    }

    public static Bitmap drawTextToBitmap(Context gContext, String gText, byte[] imgBA, int cameraorientation) {
        Resources resources = gContext.getResources();
        float scale = resources.getDisplayMetrics().density;

        Bitmap bitmap = BitmapFactory
                .decodeByteArray(imgBA, 0, imgBA.length);

        Matrix mat = new Matrix();
        // Rotation is applied before scaling. So when the angle is 90 or 270, scaleX and scaleY,
        // which come from the unrotated size, land on swapped axes.
        mat.postRotate(cameraorientation);
        int origWidth = bitmap.getWidth();
        int origHeight = bitmap.getHeight();

        // Targets 250×188 px. At angle 0, a 4000×3000 photo scales by 0.0625 and about 0.0627,
        // giving 250×188. At 90, the rotated 3000×4000 image comes out near 188×251.
        float scaleX = 250f / origWidth;
        float scaleY = 188f / origHeight;
        mat.postScale(scaleX, scaleY);

        Bitmap src = Bitmap.createBitmap(bitmap, 0, 0, origWidth,
                origHeight, mat, false);

        android.graphics.Bitmap.Config bitmapConfig = src.getConfig();
        // set default bitmap config if none
        if (bitmapConfig == null) {
            bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one

        bitmap = src.copy(bitmapConfig, true);

        // Canvas needs a mutable bitmap, which is why the copy above is made; drawing changes only
        // that copy.
        Canvas canvas = new Canvas(bitmap);
        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Align.CENTER);

        paint.setColor(gContext.getResources().getColor(R.color.white)); // text color

        // The text size scales with screen density: at density 3.0, 3.5 × 3.0 = 10.5, which the
        // cast cuts to 10 px.
        paint.setTextSize((int) (scale * 3.5)); // text size in pixels

        Rect bounds = new Rect();
        paint.getTextBounds(gText, 0, gText.length(), bounds);
        // With CENTER alignment, x marks the horizontal middle of the text. y is a fixed baseline
        // 250 px from the top, whatever the bitmap height.
        int x = bitmap.getWidth() / 2;
        int y = 250;
        // draw text to the Canvas center
        canvas.drawText(gText, x, y, paint);

        return bitmap;
    }
    /**
     * Decodes the file and re-encodes it as JPEG at quality 100. A file that cannot be decoded
     * gives a null bitmap, and the error that follows is rethrown, wrapped with its description.
     */
    public static byte[] getImageByPath(String path) throws Exception {
        try {
            @SuppressWarnings("deprecation")
            Bitmap b = BitmapFactory.decodeFile(path);
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 100, blob);
            byte[] value = blob.toByteArray();
            return value;
        } catch (Exception ex) {
            throw new Exception("Error getting image: \n" + ex.toString());
        }
    }

    /**
     * Looks in the "3sImage" subfolder inside the app's private "my_images" directory, which
     * getDir creates if it is absent. A missing subfolder returns false before the file itself is
     * checked.
     */
    public static boolean fileExists(Context context, final String filename) {

        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("my_images", Context.MODE_PRIVATE);
        File filepath = new File(directory, "3sImage");
        if (!filepath.exists()) {
            return false;
        }
        File file = new File(filepath, filename);
        return file.exists();
    }
}
