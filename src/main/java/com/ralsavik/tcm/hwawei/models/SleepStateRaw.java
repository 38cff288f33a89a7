/*
 * Builds status bytes from a JSON object whose mStatusContent key holds an array of integer
 * arrays, one chunk per inner array, and joins the chunks back into one array on request.
 */
package com.ralsavik.tcm.hwawei.models;

import android.support.annotation.Keep;

import com.ralsavik.at202.util.ByteUtils;
import com.ralsavik.at202.util.DebugLog;

import org.json.JSONArray;
import org.json.JSONObject;

@Keep
public class SleepStateRaw {
    private byte[][] mStatusContent;

    public SleepStateRaw(String jsonBundle){
        try {
            JSONObject jBundle = new JSONObject(jsonBundle);
            JSONArray statusArray = jBundle.optJSONArray("mStatusContent");

            if(statusArray != null) {

                byte[][] content = new byte[statusArray.length()][];

                for (int i = 0; i < statusArray.length(); i++) {
                    JSONArray statusItems = statusArray.optJSONArray(i);
                    content[i] = new byte[statusItems.length()];
                    for(int ii = 0; ii < statusItems.length(); ii++){
                        // The cast keeps the low 8 bits, so 200 becomes -56.
                        content[i][ii] = (byte)statusItems.getInt(ii);
                    }
                }
                // Assigned only after every chunk has been converted. Any exception during
                // parsing, including one from an element that is not an array, is printed and
                // leaves mStatusContent null.
                mStatusContent = content;
            }else{
                DebugLog.logVerbose("array = null");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    public byte[] getStatusDataRaw(){
        int dataLen = 0;
        if(mStatusContent != null){
            DebugLog.logDefault("mStatusContent.size = " + mStatusContent.length);
            for(byte[] x : mStatusContent){
                dataLen += x.length;
            }
        }
        else {
            DebugLog.logDefault("mStatusContent = null:");
        }
        DebugLog.logDefault("mStatusContent:" + dataLen);
        // Null or all-empty content yields an empty array.
        return dataLen > 0 ? ByteUtils.concat(mStatusContent) : new byte[0];
    }

    @Override
    public String toString(){
        String str = "mStatusContent dataLen:" + getStatusDataRaw().length;

        return str;
    }
}
