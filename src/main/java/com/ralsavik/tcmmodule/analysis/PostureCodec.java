/*
 * Converts between per-sample posture sequences and a run-length string such as "U2,L1", where
 * each comma-separated token is a one-letter posture code followed by how many consecutive samples
 * it lasts. The two encoders count runs the same way, one over Orientation values and one over
 * ordinals, and both use postureToCode. decodePostures expands the tokens back into ordinals
 * through parsePostureToken.
 */
package com.ralsavik.tcmmodule.analysis;

import com.ralsavik.at202.sample.OrientationDetector.Orientation;
import com.ralsavik.tcmmodule.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PostureCodec {

    /**
     * Encode a posture list into a string.
     * The string will consist of comma-separated alphabet-digit pairs, where each pair represents
     * a pose and it's occurring duration.
     * @param postureList input pose list
     * @return encoded string
     */
    public static String encodePostureList(List<Orientation> postureList){
        // Counts runs: [FACEUP, FACEUP, LEFTSIDE] gives U2 then L1, joined as "U2,L1". The input
        // needs at least one element, because the first is read before the loop.
        ArrayList<String> posturePairs = new ArrayList<String>();
        int lastPosture = postureList.get(0).ordinal();
        int duration = 1;
        for(int i = 1; i < postureList.size(); i++){
            if(postureList.get(i).ordinal() == lastPosture){
                duration++;
            }else{
                posturePairs.add(postureToCode(lastPosture) + String.valueOf(duration));
                lastPosture = postureList.get(i).ordinal();
                duration = 1;
            }
        }
        // The last run is closed only here, after the loop.
        posturePairs.add(postureToCode(lastPosture) + String.valueOf(duration));

        return StringUtils.joinStrings(posturePairs, ",");
    }

    /**
     * Encode a posture array into a string.
     * The string will consist of comma-separated alphabet-digit pairs, where each pair represents
     * a pose and it's occurring duration.
     * @param postureList input pose list
     * @return encoded string
     */
    public static String encodePostureArray(int[] postureList){
        // Same run counting over raw ordinals; an ordinal with no letter is written as N.
        ArrayList<String> posturePairs = new ArrayList<String>();
        int lastPosture = postureList[0];
        int duration = 1;
        for(int i = 1; i < postureList.length; i++){
            if(postureList[i] == lastPosture){
                duration++;
            }else{
                posturePairs.add(postureToCode(lastPosture) + String.valueOf(duration));
                lastPosture = postureList[i];
                duration = 1;
            }
        }
        posturePairs.add(postureToCode(lastPosture) + String.valueOf(duration));

        return StringUtils.joinStrings(posturePairs, ",");
    }

    /**
     * Decode a string text into posture list.
     * @param postureInString input string
     * @return decode pose list
     */
    public static int[] decodePostures(String postureInString){
        // A null string decodes to a single 0 rather than an empty array.
        if(postureInString != null) {
            String[] postures = postureInString.split(",");
            List<Orientation> postureList = new LinkedList<Orientation>();
            for (String s : postures) {

                // Empty tokens, such as the one after a trailing comma, are skipped.
                if(s.length()==0)
                    continue;
                String letter = s.substring(0, 1);
                int duration = 0;
                // A count that fails to parse leaves duration at 0, so that token adds nothing.
                try{
                    duration = Integer.parseInt(s.substring(1));
                }catch(Exception e){
                    e.printStackTrace();
                }

                // Each token expands to duration copies of its posture, so "U2,L1" gives FACEUP,
                // FACEUP, LEFTSIDE.
                for (int j = 0; j < duration; j++)
                    postureList.add(parsePostureToken(letter));
            }
            int[] postureArray = new int[postureList.size()];
            for(int i = 0; i < postureList.size(); i++)
                postureArray[i] = postureList.get(i).ordinal();

            return postureArray;
        }else{
            return new int[]{0};
        }
    }

    /**
     * Any letter without a match, including N, decodes to UNKOWN.
     */
    private static Orientation parsePostureToken(String s) {
        Orientation ret = Orientation.UNKOWN;
        if (s.equals("U")) {
            ret = Orientation.FACEUP;
        } else if (s.equals("D")) {
            ret = Orientation.FACEDOWN;
        } else if (s.equals("L")) {
            ret = Orientation.LEFTSIDE;
        } else if (s.equals("R")) {
            ret = Orientation.RIGHTSIDE;
        } else if (s.equals("S")) {
            ret = Orientation.STAND;
        } else if (s.equals("P")) {
            ret = Orientation.UPSIDEDOWN;
        }
        return ret;
    }

    /**
     * Left and right map to L and R, the same letters parsePostureToken reads back.
     */
    private static String postureToCode(int posture){
        String result =  "N";
        if(posture == Orientation.FACEUP.ordinal()){
            result = "U";
        }else if(posture == Orientation.FACEDOWN.ordinal()) {
            result = "D";
        }else if(posture == Orientation.RIGHTSIDE.ordinal()) {
            result = "R";
        }else if(posture == Orientation.LEFTSIDE.ordinal()) {
            result = "L";
        }else if(posture == Orientation.STAND.ordinal()) {
            result = "S";
        }else if(posture == Orientation.UPSIDEDOWN.ordinal()) {
            result = "P";
        }
        return result;
    }
}
