/*
 * An image view that shows one of two avatar drawables, chosen by the stored avatar preference
 * when the view is built. It has the same enable and marker setters as HumanView, but here they
 * only trigger a redraw.
 */
package com.ralsavik.tcm.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.ralsavik.tcm.R;
import com.ralsavik.tcmmodule.models.SharePreference;

public class HumanView2 extends AppCompatImageView {

    public HumanView2(Context context) {
        super(context);
        updateAvatar(context);
    }

    public HumanView2(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        updateAvatar(context);
    }

    public HumanView2(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        updateAvatar(context);
    }

    /**
     * A stored value of 1 selects one image, and every other value, including a missing or default
     * one, selects the other. The value is read only in the constructors, so a later change shows
     * up only in a newly built view.
     */
    private void updateAvatar(Context context) {

        int avatar = SharePreference.getAvatar(context);
        if (avatar == 1) {
            setImageResource(R.drawable.ic_avatar_lisa);
        } else {
            setImageResource(R.drawable.ic_avatar_jeff);
        }
    }
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }


    /**
     * The argument is ignored, and the only effect is a redraw.
     */
    public void setEnabledBand(boolean enabledBand) {
        invalidate();
    }

    public void setEnabledEcg(boolean enabledEcg) {
        invalidate();
    }
}
