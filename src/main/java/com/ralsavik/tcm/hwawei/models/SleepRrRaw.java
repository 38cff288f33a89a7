/*
 * Holds status and RR payloads as lists of byte chunks and converts them to and from one framed
 * byte array. The frame is a 4-byte status length, then a 4-byte RR length, then the status bytes
 * and the RR bytes. The byte-array constructor reads that frame into one chunk each, and
 * getCombineRaw builds the same frame by joining every chunk, so for well-formed input the two
 * reverse each other.
 */
package com.ralsavik.tcm.hwawei.models;

import android.support.annotation.Keep;

import com.ralsavik.at202.util.ByteUtils;
import com.ralsavik.at202.util.DebugLog;
import com.ralsavik.tcmmodule.util.ByteArrayUtils;

@Keep
public class SleepRrRaw {
    private byte[][] mRRDataContent;
    private byte[][] mStatusContent;

    public SleepRrRaw(byte[][] rrContent, byte[][] statusContent){
        mRRDataContent = rrContent;
        mStatusContent = statusContent;
    }

    public SleepRrRaw(byte[] rawData){

        int rrDataLen = 0;
        int rrStatusLen = 0;
        // With 8 bytes or fewer the header is not read and both lengths stay 0.
        if(rawData.length > 8) {
            byte[] dataArray = new byte[4];

            dataArray[0] = rawData[0];
            dataArray[1] = rawData[1];
            dataArray[2] = rawData[2];
            dataArray[3] = rawData[3];
            rrStatusLen = ByteUtils.bytesToInt(dataArray, true);

            dataArray[0] = rawData[4];
            dataArray[1] = rawData[5];
            dataArray[2] = rawData[6];
            dataArray[3] = rawData[7];
            rrDataLen = ByteUtils.bytesToInt(dataArray, true);
        }

        // Requires the whole payload to be present. For example, 20 bytes with status length 4 and
        // RR length 8 pass (8 + 8 + 4 = 20): status is bytes 8 to 11 and RR is bytes 12 to 19.
        // Shorter input leaves both contents empty.
        if(rawData.length >= 8 + rrDataLen + rrStatusLen) {
            byte[] rrRaw = new byte[rrStatusLen];
            System.arraycopy(rawData, 8, rrRaw, 0, rrRaw.length);
            mStatusContent = new byte[][]{rrRaw};

            rrRaw = new byte[rrDataLen];
            System.arraycopy(rawData, 8 + rrStatusLen, rrRaw, 0, rrRaw.length);
            mRRDataContent = new byte[][]{rrRaw};
        }else{
            mRRDataContent = new byte[0][0];
            mStatusContent = new byte[0][0];
        }
    }

    public byte[] getRrDataRaw(){
        int dataLen = 0;
        if(mRRDataContent != null){
            for(byte[] x : mRRDataContent){
                dataLen += x.length;
            }
        }
        DebugLog.logDefault("mRRDataContent:" + dataLen);
        // Returns an empty array when there are no chunks or all of them are empty.
        return dataLen > 0 ? ByteUtils.concat(mRRDataContent) : new byte[0];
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
        return dataLen > 0 ? ByteUtils.concat(mStatusContent) : new byte[0];
    }

    public byte[] getCombineRaw(){
        byte[] statusRaw = getStatusDataRaw();
        byte[] rrDataRaw = getRrDataRaw();

        byte[] allData = ByteArrayUtils.concat(statusRaw, rrDataRaw);

        // Lengths are written with the same flag the constructor uses to read them, so the output
        // can be fed back into it.
        byte[] dataLens = ByteArrayUtils.concat(ByteUtils.intToBytes(statusRaw.length, true),
                ByteUtils.intToBytes(rrDataRaw.length, true));

        dataLens = ByteArrayUtils.concat(dataLens, allData);

        return dataLens;
    }

    @Override
    public String toString(){
        String str = "mRRDataContent dataLen:" + getRrDataRaw().length;
        str += "\nmStatusContent dataLen:" + getStatusDataRaw().length;

        return str;
    }
}
