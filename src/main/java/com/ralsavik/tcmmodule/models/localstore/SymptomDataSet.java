/*
 * Holds one symptom entry: a record timestamp, a date, a time index, an array of predefined
 * symptoms and an optional array of custom symptom codes. It can be built from a list of
 * SymptomRecord objects, which are split into predefined and custom symptoms. It can also be built
 * from a cursor row whose two symptom columns hold JSON arrays. getSymptomRecordList turns the
 * entry back into records, and the JSON helpers produce the strings that the cursor constructor
 * parses. compareTo orders entries by timestamp.
 */
package com.ralsavik.tcmmodule.models.localstore;

import com.google.gson.Gson;
import com.ralsavik.tcmmodule.models.symptom.SymptomData;
import com.ralsavik.tcmmodule.models.symptom.SymptomRecord;
import com.ralsavik.tcmmodule.provider.symptomrecord.SymptomRecordCursor;
import com.ralsavik.tcmmodule.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class SymptomDataSet implements Comparable {
    public static final String DATESTAMP_EXTRA = "DATESTAMP";
    public static final String TIMEINDEX_EXTRA = "TIMEINDEX";
    public static final String SYMPTOM_TIMESTAMP_EXTRA = "TIMESTAMP";
    private int timestamp;//record time, used for ordering
    private String date;
    private int time_index;
    private SymptomData[] symptoms;
    /**
     * Stays null unless custom records or a non-null cursor column supply codes.
     */
    private String[] manual_symptoms = null;
    /**
     * With null or empty records, symptoms stays null, so toJson returns "" and
     * getSymptomRecordList returns only what manual_symptoms holds.
     */
    public SymptomDataSet(int recordTimeStamp, String date, int time_idx, ArrayList<SymptomRecord> records){
        setRecordTimeStamp(recordTimeStamp);
        setDate(date);
        setTimeIndex(time_idx);
        if (records != null && records.size() > 0){
            setSymptoms(records);
        }
    }

    public SymptomDataSet(SymptomRecordCursor symptom_obj){
        setRecordTimeStamp(symptom_obj.getTimestamp());
        setDate(symptom_obj.getDate());
        setTimeIndex(symptom_obj.getTimeIndex());
        // Gson also returns null for a null or empty column string, so the fallback below covers a
        // missing value as well as a bad one.
        symptoms = new Gson().fromJson(symptom_obj.getSymptoms(), SymptomData[].class);
        if (symptoms == null) {
            //data deserialize error, fall back to a single empty symptom
            symptoms = new SymptomData[]{new SymptomData()};
        }
        if(symptom_obj.getManualSymptoms() != null){
            manual_symptoms = new Gson().fromJson(symptom_obj.getManualSymptoms(), String[].class);
        }
    }

    /**
     * Uses the current time as the timestamp; with empty records setDate is never called, so date
     * stays null instead of the "" the other setters would give, and time_index stays 0.
     */
    public SymptomDataSet(ArrayList<SymptomRecord> records){
        setRecordTimeStamp(DateUtils.currentUnixTime());
        if (records != null && records.size() > 0){
            setDate(records.get(0).getDate());
            setSymptoms(records);
        }
    }

    private void setSymptoms(ArrayList<SymptomRecord> records){
        List<SymptomData> symptomList = new ArrayList<>();
        List<String> manual_symptomList = new ArrayList<>();
        for (SymptomRecord record:records){
            // Custom records contribute only their code string, and every other record contributes
            // its SymptomData object.
            if (record.isCustomDefine()){
                manual_symptomList.add(record.getSymptomCode());
            }else{
                symptomList.add(record.getSymptomData());
            }
        }
        // After this point symptoms is never null; for example, two custom records and no
        // predefined ones give one empty SymptomData plus two manual codes.
        if (symptomList.size() > 0){
            this.symptoms = symptomList.toArray(new SymptomData[0]);
        }else{
            //no predefined symptom: fall back to a single empty symptom
            symptoms = new SymptomData[]{new SymptomData()};
        }

        if (manual_symptomList.size() > 0){
            this.manual_symptoms = manual_symptomList.toArray(new String[0]);
        }
    }

    public void setRecordTimeStamp(int time_in_second){
        timestamp = time_in_second;
    }


    public void setDate(String date){
        if (date == null){
            this.date = "";
        }else {
            this.date = date;
        }
    }

    public void setTimeIndex(Integer time_idx){
        if (time_idx == null){
            time_index = 0;
        }else {
            time_index = time_idx;
        }
    }


    public void setSymptoms(SymptomData[] symptoms) {
        this.symptoms = symptoms;
    }
    public void setManualSymptoms(String[] manualSymptoms) {
        manual_symptoms = manualSymptoms;
    }


    public int getRecordTimeStamp(){
        return timestamp;
    }
    public String getSymptomDate(){
        return date;
    }
    public int getTimeIndex(){
        return time_index;
    }

    public SymptomData[] getSymptomData(){
        return symptoms;
    }

    public String[] getManualSymptoms(){
        return manual_symptoms;

    }

    /**
     * Predefined symptoms come first, each paired with this entry's date, and then each manual
     * code paired with the literal "CUSTOM"; a fallback empty SymptomData also becomes a record
     * here.
     */
    public ArrayList<SymptomRecord> getSymptomRecordList(){
        ArrayList<SymptomRecord> symptomRecordList = new ArrayList<>();
        if (symptoms != null){
            for (SymptomData symptom: symptoms){
                symptomRecordList.add(new SymptomRecord(this.date, symptom));
            }
        }
        if (manual_symptoms != null){
            for (String manualSymptom: manual_symptoms){
                symptomRecordList.add(new SymptomRecord("CUSTOM", manualSymptom));
            }
        }
        return symptomRecordList;
    }

    /**
     * Serializes the whole object through Gson reflection, including timestamp, date and
     * time_index, but only once symptoms has been set.
     */
    public String toJson(){
        if(symptoms != null) {
            Gson gsonBuilder = new Gson();
            return gsonBuilder.toJson(this);
        }
        return "";
    }

    public String getSymptomsJsonStr(){
        if(symptoms != null) {
            Gson gsonBuilder = new Gson();
            return gsonBuilder.toJson(symptoms);
        }
        return "";
    }
    /**
     * Returns null rather than "" for null or empty arrays; the cursor constructor parses this
     * column only when it is non-null.
     */
    public String getManualSymptomsJsonStr(){
        if(manual_symptoms != null && manual_symptoms.length > 0) {
            Gson gsonBuilder = new Gson();
            return gsonBuilder.toJson(manual_symptoms);
        }
        return null;
    }
    /**
     * Hands out a new Gson only when symptoms is set, otherwise null.
     */
    public Gson getSymptomsGson(){
        if(symptoms != null) {
            return new Gson();
        }
        return null;
    }

    @Override
    public int compareTo(Object another) {
        // Casts the raw argument, so passing anything other than a SymptomDataSet throws
        // ClassCastException; equal timestamps compare as 0.
        if (this.timestamp > ((SymptomDataSet) another).timestamp)  //compare by time stamp
            return 1;
        else if (this.timestamp < ((SymptomDataSet) another).timestamp)
            return -1;
        else
            return 0;
    }
    @Override
    public String toString(){
        // Each code gets a leading comma, e.g. codes A and B give "\n code:,A,B".
        String codeStr ="\n code:";
        if (symptoms != null){
            for (SymptomData symptom : symptoms){
                codeStr+= ","+symptom.getSymptomCode();
            }
        }
        return "timestamp:"+timestamp+", date:"+date+",time_index:"+time_index+codeStr;
    }
}
