/*
 * Maps a score to one of ten levels and to the thresholds around it, and maps a level number to
 * its name string and icon drawable. Names come from a 1-based array read at lv - 1 and clamped to
 * levels 1 through 10. Icons come from a switch that falls back to level 10.
 */
package com.ralsavik.tcm.util;

import android.content.Context;

import com.ralsavik.tcm.R;

public class LevelUtils {

    //----------------------------------------------------------------------//
    // Level Name
    //
    private static int LEVEL_NAME_RES[] = {
            R.string.level_1,  //  1
            R.string.level_2,  //  2
            R.string.level_3,  //  3
            R.string.level_4,  //  4
            R.string.level_5,  //  5
            R.string.level_6,  //  6
            R.string.level_7,  //  7
            R.string.level_8,  //  8
            R.string.level_9,  //  9
            R.string.level_10, // 10
    };

    /**
     * Lookup level and thresholds by given score.
     *
     * The return value is an integer array containing:
     * 0.  Level
     * 1.  Score
     * 2.  Score threshold of the next level (0 at the top level)
     * 3.  Threshold
     * 4.  Score threshold of this level
     *
     * @param score The score
     * @return Level expression.
     */
    public static int[] getLevelThresholds(final int score) {
        // Thresholds are exclusive lower bounds, tested from the highest down, and the first match
        // wins. A score of 546 is not > 546, so it is level 3 with the next threshold 546. A score
        // of 547 gives {4, 547, 2690, 200, 546}. At level 10 the next threshold is 0 because there
        // is no higher level.
        if (score > 114355) {
            return new int[] { 10, score,      0,  0, 114355, };
        } else if (score > 85135) {
            return new int[] {  9, score, 114355, 6000,  85135, };
        } else if (score > 58255) {
            return new int[] {  8, score,  85135, 6000,  58255, };
        } else if (score > 30511) {
            return new int[] {  7, score,  58255, 5550,  30511, };
        } else if (score > 12142) {
            return new int[] {  6, score,  30511, 3725,  12142, };
        } else if (score > 2690) {
            return new int[] {  5, score,  12142, 2000,   2690, };
        } else if (score > 546) {
            return new int[] {  4, score,   2690,  200,    546, };
        } else if (score > 182) {
            return new int[] {  3, score,    546,   40,    182, };
        } else if (score > 10) {
            return new int[] {  2, score,    182,   20,     10, };
        } else {
            // Every score of 10 or less, including zero and negatives, lands here with a lower
            // threshold of 0.
            return new int[] {  1, score,     10,    0,      0, };
        }
    }

    /**
     * Returns name of specific level value.
     * @param ctx   The context.
     * @param lv    The level value.
     * @return The string representation.
     */
    public static String getLevelName(Context ctx, int lv) {
        // Out-of-range values are clamped: 0 or below gives the level 1 name, and 10 or above
        // gives the level 10 name. Level 4 reads index 3.
        if (lv <= 1) {
            return ctx.getString(LEVEL_NAME_RES[0]);
        } else if (lv >= LEVEL_NAME_RES.length) {
            return ctx.getString(LEVEL_NAME_RES[LEVEL_NAME_RES.length - 1]);
        }
        return ctx.getString(LEVEL_NAME_RES[lv - 1]);
    }

    //----------------------------------------------------------------------//
    // Level Badges
    //
    public static int[] getLevelBadges(Context ctx, int lv) {
        return new int[] {};
    }

    //----------------------------------------------------------------------//
    // Level Rewards
    //
    public static int[] getLevelRewards(Context ctx, int lv) {
        return new int[] {};
    }

    //----------------------------------------------------------------------//
    // Level Icon
    //
    public static int getLevelIconRes(int lv) {
        switch (lv) {
            case 1:
                return R.drawable.ic_level_01;
            case 2:
                return R.drawable.ic_level_02;
            case 3:
                return R.drawable.ic_level_03;
            case 4:
                return R.drawable.ic_level_04;
            case 5:
                return R.drawable.ic_level_05;
            case 6:
                return R.drawable.ic_level_06;
            case 7:
                return R.drawable.ic_level_07;
            case 8:
                return R.drawable.ic_level_08;
            case 9:
                return R.drawable.ic_level_09;
            case 10:
                return R.drawable.ic_level_10;
            // Any value outside 1 through 10, including 0, gets the level 10 icon, unlike
            // getLevelName, which maps low values to level 1.
            default:
                return R.drawable.ic_level_10;
        }
    }
}
