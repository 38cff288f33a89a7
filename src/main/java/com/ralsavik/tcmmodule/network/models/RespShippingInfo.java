/*
 * Response carrying four shipping contact strings, which can be converted into a ShippingInfo
 * model and are printed one labelled field per line after the status.
 */
package com.ralsavik.tcmmodule.network.models;

import com.ralsavik.tcmmodule.models.userprofile.ShippingInfo;

public class RespShippingInfo extends ResponseBasic {
    public final String name;
    public final String user_address;
    public final String phone_number;
    public final String wechat_ID;

    public RespShippingInfo(int errcode, String respmsg, String name, String user_address, String phone_number, String wechat) {
        super(errcode, respmsg);
        this.name = name;
        this.user_address = user_address;
        this.phone_number = phone_number;
        this.wechat_ID = wechat;
    }

    /**
     * Passes the fields positionally as name, address, phone, then wechat_ID, so this order must
     * stay aligned with the ShippingInfo constructor's parameters.
     */
    public ShippingInfo toShippingInfo() {
        return new ShippingInfo(name, user_address, phone_number, wechat_ID);
    }

    @Override
    public String toString() {
        return super.toString() + "\nname:" + name + "\nAddress:" + user_address +
                "\nphone:" + phone_number + "\nwechat:" + wechat_ID;
    }
}
