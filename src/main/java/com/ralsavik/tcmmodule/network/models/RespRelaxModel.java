/*
 * Response carrying a single relax model data object, using the inherited text form of code and
 * message.
 */
package com.ralsavik.tcmmodule.network.models;

import com.ralsavik.tcmmodule.analysis.models.RelaxModelData;

public class RespRelaxModel extends ResponseBasic {

    public final RelaxModelData modeldata;

    public RespRelaxModel(int errcode, String respmsg, RelaxModelData modeldata) {
        super(errcode, respmsg);

        this.modeldata = modeldata;
    }
}
