/*
 * Immutable holder of a recipient's name, address, phone and wechat id, serialized by Gson into a
 * JSON object keyed by those four field names or rendered as a labelled multi-line string.
 */
package com.ralsavik.tcmmodule.models.userprofile;

import com.google.gson.Gson;

public class ShippingInfo {
    public final String name;
    public final String address;
    public final String phone;
    public final String wechat_id;

    public ShippingInfo(String name, String address, String phone, String wechat_id) {
        this.name = name;
        this.address = address;
        this.phone = phone;
        this.wechat_id = wechat_id;
    }

    public String toJsonStr() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    @Override
    public String toString() {
        // One "label:value" line per field, with the wechat line last and no trailing newline.
        return "Name:" + name + "\n" +
                "Address:" + address + "\n" +
                "phone:" + phone + "\n" +
                "wechat:" + wechat_id;
    }
}
