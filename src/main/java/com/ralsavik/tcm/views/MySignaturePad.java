/*
 * Extends SignaturePad with an export that puts the transparent signature onto a solid background
 * color.
 */
package com.ralsavik.tcm.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.annotation.Keep;
import android.util.AttributeSet;

import com.github.gcacace.signaturepad.views.SignaturePad;

@Keep
public class MySignaturePad extends SignaturePad {

    public MySignaturePad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Makes an ARGB_8888 bitmap the same size as the transparent signature, fills it with the
     * given color, and draws the signature over it at the origin.
     */
    public Bitmap getSignatureBitmap(int color) {
        Bitmap signaturePad = getTransparentSignatureBitmap();
        Bitmap outputPad = Bitmap.createBitmap(
                signaturePad.getWidth(),
                signaturePad.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputPad);
        canvas.drawColor(color);
        canvas.drawBitmap(signaturePad, 0, 0, null);
        return outputPad;
    }
}
