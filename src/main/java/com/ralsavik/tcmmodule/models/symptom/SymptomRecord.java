/*
 * Holds a dated symptom entry that Android can pass between components as a Parcelable. The date
 * and body-part name live on the record, while the time and code are delegated to an owned
 * SymptomData. A record is built in one of three ways: from a parcel; from a part name and code,
 * stamped with the current date and time; or from a stored date plus a SymptomData whose code
 * prefix is decoded into a part name.
 */
package com.ralsavik.tcmmodule.models.symptom;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.ralsavik.tcmmodule.util.DateUtils;

public class SymptomRecord implements Parcelable {
    public static final String DATESTAMPFORMAT = "yyyy-MM-dd";
    public static final String TIMESTAMPFORMAT = "hh:mm";
    public static final String SELECTEDSYMPTOM_EXTRA = "SELECEDTSYMPTOM";
    public static final String CUSTOM_TYPE_TAG = "CUSTOM";

    private String dateStamp;
    private String bodyPart;
    private SymptomData symptomData;

    //for parcelable only
    SymptomRecord(Parcel in){
        // Must exist before setTime and setSymptomCode, which write into it. Reads must follow
        // writeToParcel's order: date, body part, time, code.
        symptomData =new SymptomData();
        this.setDate(in.readString());
        this.setBodyPart(in.readString());
        this.setTime(in.readString());
        this.setSymptomCode(in.readString());
    }

    public SymptomRecord(String bodyPart,String code){
        Log.d("SymptomRecord","bodyPart="+bodyPart+", code="+code);
        symptomData = new SymptomData();
        this.setDate(DateUtils.formatCurrentTime(DATESTAMPFORMAT));
        this.setBodyPart(bodyPart);
        this.setTime(DateUtils.formatCurrentTime(TIMESTAMPFORMAT));
        this.setSymptomCode(code);
    }
    public SymptomRecord(String dateStamp,SymptomData symptomData){
        this.dateStamp = dateStamp;
        // Parses the first two code characters as hex, so "0D" gives 13, which is BELLY. An
        // unmatched value gives UNKNOW, and non-hex text throws NumberFormatException.
        this.bodyPart = Body.getBodyPartByCode(Integer.valueOf(symptomData.getBodyPartCode(),16)).name();
        this.symptomData = symptomData;
    }

    public static final Creator<SymptomRecord> CREATOR = new Creator<SymptomRecord>() {
        public SymptomRecord createFromParcel(Parcel in) {
            return new SymptomRecord(in);
        }

        public SymptomRecord[] newArray(int size) {
            return new SymptomRecord[size];
        }
    };

    public void setDate(String date){
        this.dateStamp = date;
    }

    public void setTime(String time){
        symptomData.setTime(time);
    }

    public void setBodyPart(String part){
        bodyPart = part;
    }

    public void setSymptomCode(String code){
        symptomData.setSymptomCode(code);
    }

    public String getDate(){
        return dateStamp;
    }

    public String getTime(){
        return symptomData.getTime();
    }

    public String getBodyPart(){
        return bodyPart;
    }

    public String getSymptomCode(){
        return symptomData.getSymptomCode();
    }

    public SymptomData getSymptomData(){
        return symptomData;
    }

    /**
     * Custom entries are marked by a bodyPart equal to CUSTOM_TYPE_TAG instead of a Body.Part
     * name.
     */
    public boolean isCustomDefine(){
        return bodyPart.equals(CUSTOM_TYPE_TAG);
    }

    public boolean isEmptyCode(){
        // True only when the body part string is literally "00" and the code is still the "0000"
        // default.
        return bodyPart.equals("00") && symptomData.isBlank();
    }

    public String toString(){
        String symptomRecordString="";
        if(symptomData!=null){
            symptomRecordString = getDate() + "/" + getTime() + " " + getSymptomCode();
        }
        return symptomRecordString;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel parcel, int i ) {
        parcel.writeString(getDate());
        parcel.writeString(getBodyPart());
        parcel.writeString(getTime());
        parcel.writeString(getSymptomCode());
    }
}
