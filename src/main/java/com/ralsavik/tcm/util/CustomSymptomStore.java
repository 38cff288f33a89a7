/*
 * Turns symptom codes into display names and back, using string resources named after each code.
 * All codes are built by walking the body parts and, through reflection, the symptom-type enum
 * nested in SymptomEnums for each part. Name lookups go through getLabel, and reverse lookups scan
 * the whole code list.
 */
package com.ralsavik.tcm.util;

import android.content.Context;

import com.ralsavik.tcmmodule.models.symptom.Body;
import com.ralsavik.tcmmodule.models.symptom.SymptomCode;
import com.ralsavik.tcmmodule.models.symptom.SymptomEnums;
import com.ralsavik.tcmmodule.util.ResourceUtils;

import java.util.ArrayList;

/**
 * Looks symptoms up by code and by name. A code is the body part and the symptom type in two
 * uppercase hex digits each, e.g. "0B05", and its name is the string resource "symptom_" plus
 * the type's constant name, e.g. "symptom_S0B05" (SymptomEnums). A custom symptom has no code:
 * its typed text is stored as its code.
 */
public class CustomSymptomStore {

    /**
     * The name of the code, or null when no name is known for it.
     */
    public static String getLabel(Context context, String code) {
        if (code == null || code.length() == 0) {
            return null;
        }
        // The code is prefixed with "S", so "0B05" resolves the resource named by
        // STRINGRESOURCE_TAG followed by "S0B05".
        String name = ResourceUtils.getStringByName(context, SymptomCode.STRINGRESOURCE_TAG + "S" + code);
        // An empty result is treated as having no name.
        return name.length() > 0 ? name : null;
    }

    /**
     * The name of the code; a code without a known name, such as a custom symptom's text, is
     * returned as it is.
     */
    public static String getSymptomName(Context context, String code) {
        String name = getLabel(context, code);
        return name != null ? name : code;
    }

    public static String pullCode(Context context, String code) {
        return getSymptomName(context, code);
    }

    /**
     * The code whose name is exactly the given text, or null when no symptom has that name.
     */
    public static String getSymptomCode(Context context, String name) {
        if (name == null) {
            return null;
        }
        // This is a linear scan that resolves one string resource per code; if two codes share a
        // name, the earlier one in body-part order is returned.
        for (String code : getAllCodes()) {
            if (name.equals(getLabel(context, code))) {
                return code;
            }
        }
        return null;
    }

    /**
     * The names of all symptoms that have one, in body part and type order.
     */
    public static ArrayList<String> getSymptomNames(Context context) {
        ArrayList<String> names = new ArrayList<>();
        for (String code : getAllCodes()) {
            String name = getLabel(context, code);
            if (name != null) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Every symptom code, from the enum in SymptomEnums named after each body part, leaving out
     * the UNKNOW entries.
     */
    private static ArrayList<String> getAllCodes() {
        ArrayList<String> codes = new ArrayList<>();
        for (Body.Part part : Body.Part.values()) {
            if (part == Body.Part.UNKNOW) {
                continue;
            }
            Object[] types;
            try {
                // A part without a matching nested class is skipped, and so is a class that is not
                // an enum, for which getEnumConstants gives null.
                types = Class.forName(SymptomEnums.class.getName() + "$" + part.name()).getEnumConstants();
            } catch (ClassNotFoundException e) {
                continue;
            }
            if (types == null) {
                continue;
            }
            for (Object type : types) {
                int ordinal = ((Enum) type).ordinal();
                // Ordinal 0 is skipped, so the first constant of each enum never gets a code.
                if (ordinal == 0) {
                    continue;
                }
                // Each ordinal is written as two uppercase hex digits, e.g. part ordinal 11 and
                // type ordinal 5 give "0B05".
                codes.add(String.format("%02X%02X", part.ordinal(), ordinal));
            }
        }
        return codes;
    }
}
