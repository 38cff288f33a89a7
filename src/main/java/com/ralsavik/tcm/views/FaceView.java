/*
 * Draws a circular profile picture in a fixed 120 x 120 unit space; the clip oval, the white
 * backing rectangle and the value passed to setDataRange all share that size. onDraw clips to the
 * circle and fills it white. It then draws the stored photo stretched over the whole square or,
 * when there is none, the chosen avatar drawable shifted by avatarOffset. reloadImage refreshes
 * the photo and, if there is no photo, reloads the avatar choice from preferences. init calls it
 * last, so the avatar loaded earlier in init is replaced whenever no photo is found.
 */
package com.ralsavik.tcm.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.ralsavik.chart.views.VectorView;
import com.ralsavik.tcm.R;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.models.userprofile.ProfilePhoto;

public class FaceView extends VectorView {
    private Path clipPath = null;
    private RectF bounds = null;
    private Paint paint = null;
    private int avatar;
    private Drawable avatarDrawable = null;
    private Point avatarOffset = null;
    private Bitmap photo = null;
    private Rect photoBounds = null;

    public FaceView(Context context) {
        super(context);
        init(context);
    }

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        clipPath = new Path();
        clipPath.addOval(new RectF(0, 0, 120, 120), Path.Direction.CW);
        bounds = new RectF(0, 0, 120, 120);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        avatar = SharePreference.getAvatar(context);

        // An avatar preference of 1 selects one drawable; any other value selects the other.
        if(avatar==1) {
            avatarDrawable = loadAvatar(context, R.drawable.ic_avatar_lisa, 320, 548);
            // The 320 x 548 drawable is shifted by (-80, -20), so only the part under the 120-unit
            // circle shows. This offset is set only here; reloadImage reloads the drawable but
            // keeps the offset.
            avatarOffset = new Point(-80, -20);
        } else {
            avatarDrawable = loadAvatar(context, R.drawable.ic_avatar_jeff, 320, 548);
            avatarOffset = new Point(-80, -20);
        }


        setDataRange(120, 120);
        reloadImage(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        beginScaled(canvas);

        canvas.clipPath(clipPath);
        // The white fill lies under the image, so transparent parts of the photo or avatar show
        // white inside the circle.
        canvas.drawRect(bounds, paint);
        if (photo != null) {
            // The source is the whole bitmap and the target is the 120 x 120 square, so a
            // non-square photo is stretched rather than cropped.
            canvas.drawBitmap(photo, photoBounds, bounds, paint);
        } else {
            // The save and restore keep the avatar translation from affecting endScaled and later
            // drawing.
            canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                    Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
            canvas.translate(avatarOffset.x, avatarOffset.y);
            avatarDrawable.draw(canvas);
            canvas.restore();
        }

        endScaled(canvas);
    }

    private Drawable loadAvatar(Context context, int resId, int width, int height) {
        Drawable avatar = ContextCompat.getDrawable(context, resId);
        avatar.setBounds(0, 0, width, height);
        return avatar;
    }

    /**
     * photoBounds is non-null exactly when photo is, and onDraw relies on this when it draws the
     * bitmap.
     */
    public void reloadImage(Context context) {
        photo = ProfilePhoto.getBitmap(context);
        if (photo != null) {
            photoBounds = new Rect(0, 0, photo.getWidth(), photo.getHeight());
        } else {
            photoBounds = null;
            avatar = SharePreference.getAvatar(context);

            if(avatar==1) {
                avatarDrawable = loadAvatar(context, R.drawable.ic_avatar_lisa, 320, 548);
            } else {
                avatarDrawable = loadAvatar(context, R.drawable.ic_avatar_jeff, 320, 548);
            }
        }

        invalidate();
    }

    /**
     * Returns ProfilePhoto's bitmap directly; the photo this view draws is not updated.
     */
    public Bitmap getProfileBitmap(Context context)
    {
        return ProfilePhoto.getBitmap(context);
    }
}
