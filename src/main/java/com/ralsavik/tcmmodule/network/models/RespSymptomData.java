/*
 * Response carrying an array of symptom data sets; toString prints only the inherited status code
 * and message, leaving the data out.
 */
package com.ralsavik.tcmmodule.network.models;

import com.ralsavik.tcmmodule.models.localstore.SymptomDataSet;

public class RespSymptomData extends ResponseBasic {
    public final SymptomDataSet[] symptom_data;

    public RespSymptomData(int errcode, String respmsg, SymptomDataSet[] symptom_data) {
        super(errcode, respmsg);
        this.symptom_data = symptom_data;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
