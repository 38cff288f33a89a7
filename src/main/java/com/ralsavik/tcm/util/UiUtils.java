/*
 * Android UI helpers for permission prompts and app settings, capturing views as bitmaps and
 * sharing them as PNG files, slide transitions, grayscale rendering, dp conversion and the country
 * code list. The permission dialogs either explain and request again or, when no rationale should
 * be shown, send the user to the app's settings; Exit always finishes the activity. Capture draws
 * a background and then the view onto an ARGB_8888 bitmap. The share helpers write that bitmap to
 * a fixed file under external storage's Screenshots folder and open an ACTION_SEND chooser
 * pointing at it.
 */
package com.ralsavik.tcm.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import com.ralsavik.at202.model.KeyValue;
import com.ralsavik.tcm.R;

import java.io.File;
import java.io.FileOutputStream;

public class UiUtils {

    public static void openAppSettings(Context context) {
        final Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package" Uri with this app's package name opens this app's details screen.
        i.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(i);
    }

    /**
     * Requests only the first permission in array order that is not yet granted, using the request
     * code at the same index, so reqCodes must be at least as long as permissions. For example,
     * with {CAMERA, LOCATION} and camera already granted, it requests LOCATION with reqCodes[1].
     * Any later permissions have to be requested by calling again after the result arrives.
     */
    public static void requestPermissions(final Activity context, String[] permissions, int[] reqCodes) {
        for (int i=0; i<permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(context, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                int length = 1;
                String[] ps = new String[length];
                ps[0] = permissions[i];
                ActivityCompat.requestPermissions(context,ps, reqCodes[i]);
                break;
            }
        }
    }

    public static void showLocationPermissionDialog(final Activity context, final int reqCode) {
        // The rationale check is true only after an earlier denial that still allows asking.
        // Otherwise the dialog offers the app settings screen instead of a new request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(context,
                Manifest.permission.ACCESS_COARSE_LOCATION)) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.permission_location)
                    .setPositiveButton(R.string.permission_got_it, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                    new int[]{reqCode});
                        }
                    }).setNegativeButton(R.string.permission_exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Exit ends the calling activity.
                    context.finish();
                }
            }).show();
        } else {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.permission_location_denied)
                    .setPositiveButton(R.string.permission_setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UiUtils.openAppSettings(context);
                        }
                    })
                    .setNegativeButton(R.string.permission_exit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            context.finish();
                        }
                    })
                    .show();
        }
    }

    /**
     * Same flow as showLocationPermissionDialog, applied to WRITE_EXTERNAL_STORAGE.
     */
    public static void showStoragePermissionDialog(final Activity context, final int reqCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.permission_storage)
                    .setPositiveButton(R.string.permission_got_it, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    new int[]{reqCode});
                        }
                    }).setNegativeButton(R.string.permission_exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    context.finish();
                }
            }).show();
        } else {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.permission_storage_denied)
                    .setPositiveButton(R.string.permission_setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UiUtils.openAppSettings(context);
                        }
                    })
                    .setNegativeButton(R.string.permission_exit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            context.finish();
                        }
                    })
                    .show();
        }
    }

    public static void shareView(Context context, String subject, View v) {
        captureAndShareView(context, subject, v);
    }

    public static void captureAndShareView(Context context, String subject, View v) {
        // Generate bitmap of view.
        v.setDrawingCacheEnabled(true);
        Bitmap b = Bitmap.createBitmap( v.getDrawingCache());

        // Save to files.
        String fPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Screenshots";
        File dir = new File(fPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The fixed name means each share overwrites the previous image, and the receiving app
        // reads the file after this method returns.
        File imageFile = new File(fPath, "tcm-00001.png");
        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            // PNG is lossless, so Bitmap.compress ignores the quality value of 85.
            b.compress(Bitmap.CompressFormat.PNG, 85, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Frees the bitmap's pixel memory once it has been written; b must not be drawn after
        // this.
        b.recycle();
        b = null;
        v.setDrawingCacheEnabled(false);

        // Send intent for sharing image file.
        Uri uri = Uri.fromFile(imageFile);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("image/*");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject );
        sendIntent.putExtra(Intent.EXTRA_TEXT, "");
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        try {
            Intent shareIntent = Intent.createChooser(sendIntent, subject);
            // NEW_TASK lets startActivity work when context is not an Activity.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.share_failed), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Uses the first child's full size rather than the visible viewport, so content scrolled off
     * screen is captured too. The ScrollView must have at least one child.
     */
    public static void shareScrollView(Context context, String subject, ScrollView sv) {
        // Generate bitmap of view.
        Bitmap b = drawViewToBitmap(sv,
                sv.getChildAt(0).getHeight(),
                sv.getChildAt(0).getWidth());
        // Save to files.
        String fPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Screenshots";
        File dir = new File(fPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File imageFile = new File(fPath, "tcm-00001.png");
        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            b.compress(Bitmap.CompressFormat.PNG, 85, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        b.recycle();
        b = null;
        sv.setDrawingCacheEnabled(false);

        // Send intent for sharing image file.
        Uri uri = Uri.fromFile(imageFile);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("image/*");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject );
        sendIntent.putExtra(Intent.EXTRA_TEXT, "");
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        try {
            Intent shareIntent = Intent.createChooser(sendIntent, subject);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.share_failed), Toast.LENGTH_SHORT).show();
        }
    }

    public static Bitmap captureView(View v) {
        // Generate bitmap of view.
        v.setDrawingCacheEnabled(true);
        // A view that was never laid out reports zero size. Measuring it with UNSPECIFIED and
        // laying it out at its measured size gives drawable dimensions, for example for an
        // inflated view not yet attached to a window.
        if (v.getWidth() + v.getHeight() == 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        }
        Bitmap b;
        b = drawViewToBitmap(v, v.getHeight(), v.getWidth());
        v.setDrawingCacheEnabled(false);
        return b;
    }

    public static Bitmap drawViewToBitmap(View v, int height, int width) {
        // Bitmap.createBitmap throws IllegalArgumentException when width or height is 0, so the
        // view must have a nonzero size.
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        Drawable bg = v.getBackground();
        // The background is drawn first so transparent areas are not left empty, and they become
        // white when the view has no background. The drawable paints within its current bounds.
        if (bg != null) {
            bg.draw(c);
        } else {
            c.drawColor(Color.WHITE);
        }
        v.draw(c);
        return b;
    }

    public static Bitmap captureScrollView(ScrollView sv) {
        sv.setDrawingCacheEnabled(true);
        // Sizes the bitmap from the first child, so the whole scrollable content is drawn, as in
        // shareScrollView.
        Bitmap b = drawViewToBitmap(sv,
                sv.getChildAt(0).getHeight(),
                sv.getChildAt(0).getWidth());
        sv.setDrawingCacheEnabled(false);
        return b;
    }

    /**
     * Start animation of the activity.
     * @param context The activity.
     */
    public static void slideInTransition(Activity context) {
        // The new activity slides up from the bottom while the current one stays put. Call this
        // right after startActivity.
        context.overridePendingTransition(R.anim.move_from_bottom, R.anim.stay_300);
    }

    /**
     * Start animation of leaving the activity.
     * @param context The activity.
     */
    public static void slideOutTransition(Activity context) {
        // The leaving activity slides down while the one beneath stays. Call this right after
        // finish().
        context.overridePendingTransition(R.anim.stay_300, R.anim.move_to_bottom);
    }

    public static void setViewsGrayscale(View views[], boolean grayscale) {
        if (grayscale) {
            ColorMatrix colorMatrix = new ColorMatrix();
            // Saturation 0 turns the matrix into a grayscale filter, and the hardware layer
            // applies the paint's filter when the view is composited.
            colorMatrix.setSaturation(0);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            for (View v : views) {
                // Each view is also dimmed to 70% opacity when grayscale is turned on.
                v.setAlpha(0.7f);
                v.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
            }
        } else {
            for (View v : views) {
                v.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }
    }

    /**
     * Single-view variant that changes no alpha.
     */
    public static void setViewGrayscale(View view, boolean grayscale) {
        if (grayscale) {
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            view.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
        } else {
            view.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    /**
     * For example, 16 dp at density 2.0 gives 32 px. The int cast truncates, so 3 dp at density
     * 1.5 gives 4 rather than 4.5.
     */
    public static int dpToPx(Context context, float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dpValue, context.getResources().getDisplayMetrics());
    }

    /**
     * Returns the country code and name pairs.
     * @param ctx The context.
     * @return The key = code,
     *         value  = name
     */
    public static KeyValue[] getCountryCodes(Context ctx) {
        // Returned in order cn, then tw, each pairing a code string with a name string.
        KeyValue cnKv = new KeyValue(ctx.getString(R.string.cn_country_code),
                ctx.getString(R.string.cn_country_name));
        KeyValue twKv = new KeyValue(ctx.getString(R.string.tw_country_code),
                ctx.getString(R.string.tw_country_name));

        KeyValue cc[] = {
            cnKv, twKv
        };
        return cc;
    }
}
