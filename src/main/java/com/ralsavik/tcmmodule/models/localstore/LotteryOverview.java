/*
 * Holds the list of gifts for a lottery, with icon_ver, lastSyncTime and an isUpToDate flag, and
 * turns the gifts into drawables for display. getAllGiftIconList passes the instance list to the
 * static getGiftIconList. That method asks getIconResourceByIconId for a bundled drawable and
 * otherwise falls back to a stored png or an empty-gift drawable. GiftInfo is a static nested
 * class compared by id alone.
 */
package com.ralsavik.tcmmodule.models.localstore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.ralsavik.tcmmodule.R;
import com.ralsavik.tcmmodule.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class LotteryOverview {

    public static final String FILEEXTENTION = ".png";

    public List<GiftInfo> gift_infos;
    public int icon_ver;
    public int lastSyncTime;
    public boolean isUpToDate = false;

    public LotteryOverview(){
        gift_infos = new ArrayList<>();
    }

    /**
     * Stores the caller's list reference, which may be null; getCount treats null as zero.
     */
    public LotteryOverview(List<GiftInfo> gifts){
        gift_infos = gifts;
    }

    /**
     * Copies the array elements into a new ArrayList, so later changes to the array do not affect
     * this list.
     */
    public LotteryOverview(GiftInfo[] gift_infos){
        this.gift_infos = new ArrayList<>();
        for (GiftInfo info : gift_infos) {
            this.gift_infos.add(info);
        }
    }

    public void setSyncTime(int time){
        lastSyncTime = time;
    }

    /**
     * Static, so instances can be created without an enclosing LotteryOverview.
     */
    public static class GiftInfo {
        public String id;
        public String name;
        public int status;
        public String iconId;
        public int taskId;

        public GiftInfo(String giftId, String giftName, int giftStatus, String iconId,int task_id){
            id = giftId;
            name = giftName;
            status = giftStatus;
            this.iconId = iconId;
            this.taskId=task_id;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;
            else if (!(obj instanceof GiftInfo))
                return false;
            else
                return this.id.equals(((GiftInfo) obj).id);
        }

        @Override
        public String toString(){
            return "id:" + this.id
                    + ",name:" + this.name
                    + ",status:" + this.status
                    + ",iconId:" + this.iconId
                    + ",taskId:" + this.taskId;
        }
    }

    /**
     * Returns 0 when the list is null.
     */
    public int getCount() {
        if (gift_infos != null) {
            return gift_infos.size();
        } else {
            return 0;
        }
    }

    /**
     * Delegates with this instance's gift_infos.
     */
    public List<Drawable> getAllGiftIconList (Context context) {
        return getGiftIconList(context, gift_infos);
    }

    /**
     * Gives one drawable per gift, in list order. Known ids map to bundled drawables. Other ids, and
     * a failed resource load, fall back to the downloaded iconId.png file, then to gift_empty.
     */
    public static List<Drawable> getGiftIconList (Context context, List<GiftInfo> infoList) {
        List<Drawable> result = new ArrayList<>();
        for (GiftInfo g : infoList) {
            Drawable resDrawable = getIconResourceByIconId(context, g.iconId);
            if (resDrawable == null) {
                // The file name is iconId plus ".png", so iconId "gift_a" reads "gift_a.png".
                Bitmap fileBitmap = FileUtils.readBitmap(context, g.iconId + FILEEXTENTION);
                if (fileBitmap != null) {
                    resDrawable = new BitmapDrawable(context.getResources(), fileBitmap);
                } else {
                    resDrawable = ContextCompat.getDrawable(context, R.drawable.gift_empty);
                }
            }
            result.add(resDrawable);
        }
        return result;
    }

    /**
     * A null iconId throws NullPointerException from the string switch. An id with no bundled
     * drawable, or a failed resource load, returns null so the caller can fall back.
     */
    private static Drawable getIconResourceByIconId(Context context, String iconId) {
        int resid;
        // Only the five ids red_envelope_00 to red_envelope_04 have bundled drawables. For
        // example, "red_envelope_02" maps to ic_gift_red_envelope_02, while "red_envelope_05"
        // reaches default.
        switch (iconId) {
            case "red_envelope_00":
                resid = R.drawable.ic_gift_red_envelope_00;
                break;
            case "red_envelope_01":
                resid = R.drawable.ic_gift_red_envelope_01;
                break;
            case "red_envelope_02":
                resid = R.drawable.ic_gift_red_envelope_02;
                break;
            case "red_envelope_03":
                resid = R.drawable.ic_gift_red_envelope_03;
                break;
            case "red_envelope_04":
                resid = R.drawable.ic_gift_red_envelope_04;
                break;
            default:
                return null;
        }
        Drawable result = null;
        try {
            result = ContextCompat.getDrawable(context, resid);
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Starts with icon_ver and adds each gift on its own line; gift_infos must be non-null
        // here.
        result.append("icon_ver:" + this.icon_ver);
        for (GiftInfo gi : gift_infos) {
            result.append("\n" + gi.toString());
        }
        return result.toString();
    }

}
