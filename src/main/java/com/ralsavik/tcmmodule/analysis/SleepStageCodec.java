/*
 * Converts between arrays of sleep stage codes and a run-length string made of one letter per
 * stage followed by the run length. encode walks the array once, counting repeats of the current
 * code, and decode expands each entry back into that many codes. Both rely on the paired letter
 * and code mappings at the bottom.
 */
package com.ralsavik.tcmmodule.analysis;

import com.ralsavik.tcmmodule.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Run-length encodes sleep stage codes as comma separated entries such as "W3,D2".
 */
public class SleepStageCodec {
    public SleepStageCodec() {
    }

    /**
     * Expects at least one element, since the first code seeds the current run before the loop.
     * For {1,1,1,3,3} it emits W3 when the code changes and D2 after the loop, giving W3,D2.
     */
    public static String encode(int[] wou) {
        ArrayList<String> sleepTimestrip = new ArrayList<String>();
        int temp = wou[0];
        int count = 1;

        for(int i = 1; i < wou.length; ++i) {
            if(wou[i] == temp) {
                ++count;
            } else {
                sleepTimestrip.add(codeToState(temp) + String.valueOf(count));
                temp = wou[i];
                count = 1;
            }
        }

        // The last run never meets a change inside the loop, so it is flushed here.
        sleepTimestrip.add(codeToState(temp) + String.valueOf(count));
        return StringUtils.joinStrings(sleepTimestrip, ",");
    }

    /**
     * Null or empty input yields the single code {0}; otherwise W3,D2 expands to {1,1,1,3,3}.
     */
    public static int[] decode(String sleepTimeStrip) {
        if(sleepTimeStrip != null && sleepTimeStrip.length() > 0) {
            ArrayList sleepList = new ArrayList();
            String[] strQueue = sleepTimeStrip.split(",");

            for(int i = 0; i < strQueue.length; ++i) {
                String sleepStatus = strQueue[i].substring(0, 1);
                String count = strQueue[i].substring(1);
                // Entries whose remainder is not numeric add nothing, so they are skipped rather
                // than failing.
                if(isNumber(count)) {
                    int repeat = Integer.valueOf(count).intValue();

                    for(int j = 0; j < repeat; ++j) {
                        sleepList.add(Byte.valueOf(stateToCode(sleepStatus)));
                    }
                }
            }

            int[] codes = new int[sleepList.size()];

            for(int i = 0; i < sleepList.size(); ++i) {
                codes[i] = ((Byte)sleepList.get(i)).byteValue();
            }

            return codes;
        } else {
            return new int[]{0};
        }
    }

    /**
     * Accepts anything Double.parseDouble can read, including signs and decimals.
     */
    public static boolean isNumber(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static byte stateToCode(String state) {
        byte retCode;
        if(state.equals("W")) {
            retCode = 1;
        } else if(state.equals("D")) {
            retCode = 3;
        } else if(state.equals("L")) {
            retCode = -1;
        } else if(state.equals("R")) {
            retCode = -2;
        } else if(state.equals("U")) {
            retCode = 0;
        } else {
            retCode = 0;
        }

        return retCode;
    }

    /**
     * Code 2 and any unlisted code write U, which stateToCode reads back as 0.
     */
    private static String codeToState(int code) {
        String retState;
        switch(code) {
            case -2:
                retState = "R";
                break;
            case -1:
                retState = "L";
                break;
            case 0:
                retState = "U";
                break;
            case 1:
                retState = "W";
                break;
            case 2:
            default:
                retState = "U";
                break;
            case 3:
                retState = "D";
        }

        return retState;
    }
}
