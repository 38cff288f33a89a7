/*
 * Extends RelaxIndex with the RR samples from the last part of a measurement and a database id.
 * getAppendRtRelaxIndex merges a newer chunk into this one when the two are continuous. It decodes
 * both HR and relax series, drops the first three bytes of the new chunk's arrays, concatenates,
 * and re-encodes. It then returns a fresh object that runs from this start to the new end. If the
 * chunks are not continuous, the new chunk is returned unchanged.
 */
package com.ralsavik.tcmmodule.models.relaxindex;

import android.util.Base64;

import com.ralsavik.at202.flash.RrSample;
import com.ralsavik.tcmmodule.util.ByteArrayUtils;
import com.ralsavik.tcmmodule.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class RtRelaxIndex extends RelaxIndex {
    //RR samples from the last part of the measurement
    private List<RrSample> lastPartRrList;
    private long _dbId;

    public RtRelaxIndex(RelaxIndex inputObj,List<RrSample> lastPartRr){
        super(inputObj);
        // Every object built through this constructor has timestamp 0, and _dbId keeps its default
        // of 0.
        super.setTimestamp(0);
        setLastPartRr(lastPartRr);
    }
    public RtRelaxIndex(int timestamp, String dateString, String enddateString, int start, int end, int rate, String heartRateEncode, String relaxEncode, List<RrSample> lastPartRrList, long riId){
        super(timestamp, dateString, enddateString, start, end, rate, heartRateEncode, relaxEncode);
        this.lastPartRrList = lastPartRrList;
        this._dbId = riId;
    }
    public void setLastPartRr(List<RrSample> _lastPartRr){
        // Copies the list, so later changes to the caller's list do not affect this object.
        lastPartRrList = new ArrayList<>(_lastPartRr);
    }
    public List<RrSample> getLastPartRrList(){
        return lastPartRrList;
    }

    public void setDbId(long riId){
        _dbId = riId;
    }
    public long getDbid(){
        return _dbId;
    }

    public RtRelaxIndex getAppendRtRelaxIndex(RtRelaxIndex newRelaxIndex){
        Logger.logDebug("oStart:"+starttime+",oEnd:"+endtime+"\n"+"newStart:"+newRelaxIndex.starttime+",newEnd:"+newRelaxIndex.endtime);
        // Example: with this.endtime 1000, a new start of 1050 (gap 50) is merged, while 1070 (gap
        // 70) or any new endtime below 1000 returns newRelaxIndex.
        if (((newRelaxIndex.starttime - this.endtime) >60) || (newRelaxIndex.endtime < this.endtime)){
            //data is not continuous or new data ends earlier, 使用新資料取代
            return newRelaxIndex;
        }
        String appendHrEncode = hr;
        String appendRiEncode = relax;
        byte[] hrBytes = getHrBytes();
        byte[] newHrBytes = newRelaxIndex.getHrBytes();
        // The first three bytes of each new array are skipped before appending; an array of three
        // bytes or fewer leaves the existing encoding unchanged.
        if (newHrBytes.length >3){
            byte[] appendHrByte = new byte[newHrBytes.length -3];
            System.arraycopy(newHrBytes, 3, appendHrByte,0,appendHrByte.length);
            byte[] totalHrBytes = ByteArrayUtils.concat(hrBytes, appendHrByte);
            appendHrEncode = Base64.encodeToString(totalHrBytes,Base64.NO_WRAP);
        }
        byte[] riBytes = getRiBytes();
        byte[] newRiBytes = newRelaxIndex.getRiBytes();
        if (newRiBytes.length > 3){
            byte[] appendRiBytes = new byte[newRiBytes.length-3];
            System.arraycopy(newRiBytes,3,appendRiBytes,0,appendRiBytes.length);
            byte[] totalRiBytes = ByteArrayUtils.concat(riBytes,appendRiBytes);
            appendRiEncode = Base64.encodeToString(totalRiBytes,Base64.NO_WRAP);
        }
        // Keeps this object's date, starttime and rate and takes enddate and endtime from the new
        // chunk; the String constructor runs no sleep detection, and the wrapping constructor
        // below resets the timestamp to 0 and leaves the db id at 0.
        RelaxIndex appendRi = new RelaxIndex(newRelaxIndex.getTimestamp(),super.date,newRelaxIndex.enddate, super.starttime, newRelaxIndex.endtime, super.rate,appendHrEncode,appendRiEncode);
        return new RtRelaxIndex(appendRi,newRelaxIndex.getLastPartRrList());
    }
    @Override
    public String toString(){
        // Prints only the time span and the RR sample count, not the encoded series.
        String baseString = "starttime:"+starttime+"\n"
                +"endtime:"+endtime+"\n"
                +"lastRrSize:"+lastPartRrList.size();
        return baseString;
    }
}
