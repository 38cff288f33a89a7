/*
 * Manages the single profile picture stored as profile.png in the app's private files. It can
 * check that the file exists, delete it, write it from base64 data, and read it back as a Bitmap.
 * saveRawImage decodes an image file, scales it so the shorter side is at most MAX_SIZE, rotates
 * it by its EXIF orientation, crops the centre square, and stores the result through update.
 * update sets AccountHelper's photo-changed flag and deleteFile clears it.
 */
package com.ralsavik.tcmmodule.models.userprofile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;
import android.util.Log;

import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ProfilePhoto {
    public final static String PROFILE_IMAGE_FILENAME = "profile.png";
    /**
     * Upper limit in pixels for the shorter side of a saved photo. Smaller images are never
     * enlarged.
     */
    public static final int MAX_SIZE = 512;
    private static final String TAG = "ProfilePhoto";

    /**
     * An empty file counts as missing, because available() must be above zero. Any exception, such
     * as the file not existing, gives false.
     */
    private static boolean isExist(Context context) {
        boolean isExisted = false;
        try {
            InputStream in = context.openFileInput(PROFILE_IMAGE_FILENAME);
            int length = 0;
            length = in.available();
            isExisted = (length>0);
        }catch (Exception e){
            return(false);
        }
        return(isExisted);
    }

    /**
     * Returns null when the file is missing or empty, as judged by isExist.
     */
    public static File getFile(Context context){
        if(isExist(context))
            return new File(context.getFilesDir(), "/" + PROFILE_IMAGE_FILENAME);
        return(null);
    }

    /**
     * Clears the changed flag only when there was a file to delete.
     */
    public static void deleteFile(Context context){
        if(isExist(context)) {
            File userInfoFile = getFile(context);
            userInfoFile.delete();
            AccountHelper.setProfilePhotoChanged(context, false);
        }
    }

    /* decodedDataStr  : base64Str (String) */
    public static boolean saveBase64RawToFile(Context context, String decodedDataStr) {
        // Null input returns false without touching the stored file.
        if(decodedDataStr == null)
            return false;
        // The decoded bytes are written as they are, with no image decoding or resizing.
        byte[] decodedData = Base64.decode(decodedDataStr, Base64.DEFAULT);
        return FileUtils.writeBytes(context, decodedData, PROFILE_IMAGE_FILENAME);
    }

    /**
     * Returns null when the file cannot be opened, or when BitmapFactory cannot decode it.
     */
    public static Bitmap getBitmap(Context context){
        try{
            FileInputStream fis = context.openFileInput(PROFILE_IMAGE_FILENAME);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeStream(fis, null, options);
        }catch (Exception e){
            return(null);
        }
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect. The changed flag is set only after
     * compress returns; if an exception is thrown it is printed and the flag is left unchanged.
     */
    public static void update(Context context, Bitmap bitmap) {
        try{
            FileOutputStream fos = context.openFileOutput(PROFILE_IMAGE_FILENAME, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            AccountHelper.setProfilePhotoChanged(context, true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the final square bitmap, which has also been stored through update, or null when the
     * file cannot be decoded.
     */
    public static Bitmap saveRawImage(Context context, String filepath){
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(filepath);
        } catch (Exception e) {
            e.printStackTrace();
            return(null);
        }

        if (bitmap == null){
            return(null);
        }

        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();
        int degrees = 0;
        float ratio = 1.0f;
        // The shorter side decides the scale. For a 3000x4000 photo, width is shorter, so the
        // ratio is 512/3000, about 0.171, giving about 512x683. A square image takes the else
        // branch. Images whose shorter side is 512 or less keep ratio 1.
        if (imageWidth < imageHeight)
            ratio = (imageWidth > MAX_SIZE) ? (float)MAX_SIZE/imageWidth : 1.0f;
        else
            ratio = (imageHeight > MAX_SIZE) ? (float)MAX_SIZE/imageHeight : 1.0f;

        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);

        // If EXIF cannot be read, exif stays null and the image is only scaled, not rotated.
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filepath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(exif!=null) {
            Log.d(TAG, "exif=" + exif.toString());
            // Default 1 is ORIENTATION_NORMAL, used when the tag is missing.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    degrees = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
            }
            // Orientations not in the switch, such as flips, leave degrees at 0, so postRotate
            // adds no turn.
            if (orientation != ExifInterface.ORIENTATION_NORMAL)
                matrix.postRotate(degrees);
        }

        // Scaling and rotation are applied in one pass; the true flag turns on filtering while
        // scaling.
        Bitmap scaledBitmap = Bitmap.createBitmap (bitmap, 0, 0, imageWidth, imageHeight, matrix, true);
        // createBitmap may hand back its source unchanged, which must not be recycled then
        if (scaledBitmap != bitmap)
            bitmap.recycle();
        // The crop runs after rotation, so the square is centred on the image as it is displayed.
        Bitmap croppedBitmap = cropIntoSquare(scaledBitmap);
        if (croppedBitmap != scaledBitmap)
            scaledBitmap.recycle();

        // Stores the PNG and sets the changed flag before the bitmap is returned to the caller.
        update(context, croppedBitmap);

        return(croppedBitmap);
    }

    /**
     * Keeps the centred square whose side is the shorter dimension. For 683x512, x starts at 341 -
     * 256 = 85 and the result is 512x512. A square input takes the first branch with offset 0.
     */
    private static Bitmap cropIntoSquare(Bitmap bitmap) {
        if(bitmap.getWidth() >= bitmap.getHeight()){

            bitmap = Bitmap.createBitmap(
                    bitmap,
                    bitmap.getWidth()/2 - bitmap.getHeight()/2,
                    0,
                    bitmap.getHeight(),
                    bitmap.getHeight()
            );

        }else{

            bitmap = Bitmap.createBitmap(
                    bitmap,
                    0,
                    bitmap.getHeight()/2 - bitmap.getWidth()/2,
                    bitmap.getWidth(),
                    bitmap.getWidth()
            );
        }
        return bitmap;
    }
}
