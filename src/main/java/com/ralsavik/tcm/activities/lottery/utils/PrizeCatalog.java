/*
 * Static lookups for the lottery screens. They read stored draw records from private preferences,
 * parse the account's shipping info from JSON with Gson, and give a prize's image and name from
 * fixed tables indexed by prize id.
 */
package com.ralsavik.tcm.activities.lottery.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.ralsavik.tcm.R;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.models.userprofile.ShippingInfo;

// Used for loading prize name, prize image or personal shipping information
// 1) getShippingInfo(context) : return ShippingInfo
// 2) getPrizeImage(prizeId)   : return image resource id of a prize
// 3) getPrizeName(prizeId)    : return name of a prize

public class PrizeCatalog {

    /**
     * Reads key "LOTTERY_" + item from the TCM_LOTTERY_RECORD preferences, so item 2 reads
     * "LOTTERY_2". Returns null when nothing is stored, otherwise the value split on ';', where
     * String.split drops trailing empty fields.
     */
    public static String[] getRecord(Context context, int item){
        String key = "LOTTERY_" + item;
        SharedPreferences prefs = context.getSharedPreferences("TCM_LOTTERY_RECORD", Context.MODE_PRIVATE);
        String value = prefs.getString(key, null);
        return value == null ? null : value.split(";");
    }

    public static ShippingInfo getShippingInfo(Context context){
        String shippingData = AccountHelper.getShippingInfo(context);
        // Null or empty stored data yields null without asking Gson to parse it.
        if(shippingData != null && shippingData.length() > 0){
            Gson gson = new Gson();
            return gson.fromJson(shippingData, ShippingInfo.class);
        } else return null;
    }

    /**
     * Id 0 means no prize. Ids 1 to 8 map to index id-1, so 3 gives prizeImages[2], and any other
     * id throws ArrayIndexOutOfBoundsException.
     */
    public static int getPrizeImage(int prizeId){
        if(prizeId == 0) return R.drawable.ic_lottery_card_lose;
        else return prizeImages[prizeId-1];
    }

    public static String getPrizeName(int prizeId){
        // Same indexing as getPrizeImage; id 0 gives an empty name.
        return prizeId == 0 ? "" : prizeNames[prizeId-1];
    }

    /********************
     * DECLARATION ZONE *
     ********************/

    private static final String[] prizeNames = {
            "棉花糖", "竹蜻蜓", "吹泡泡工具組", "金幣巧克力",
            "橡皮筋動力飛機", "旋轉木馬", "彩色氣球", "獨角仙"
    };

    /**
     * Kept the same length and order as prizeNames, since one prize id indexes both tables.
     */
    private static final int[] prizeImages = {
            R.drawable.ic_lottery_card_win,
            R.drawable.ic_lottery_card_win,
            R.drawable.ic_lottery_card_win,
            R.drawable.ic_lottery_card_win,

            R.drawable.ic_lottery_card_win,
            R.drawable.ic_lottery_card_win,
            R.drawable.ic_lottery_card_win,
            R.drawable.ic_lottery_card_win,
    };
}
