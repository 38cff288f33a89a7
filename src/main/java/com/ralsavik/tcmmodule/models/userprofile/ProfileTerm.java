/*
 * Models one user-profile entry as a fixed Title paired with a free-text value that starts empty.
 * isRequired decides per profile level whether the entry must be filled, toJsonString renders it
 * as one quoted JSON key/value pair, and getTermsList builds a blank entry for every Title in
 * declaration order.
 */
package com.ralsavik.tcmmodule.models.userprofile;

import java.util.ArrayList;

public class ProfileTerm {

    public static final String STRINGRESOURCE_TAG = "profile_term_";
    public static final String STRINGRESOURCE_INPUTMSG_TAG = "profile_inputmsg_";

    public enum Title {
        Name, Sex, DoB, Address, Residence, Height, Weight, Phone, Mail, Marriage,
        SleepTime, WakeupTime, Energy, SportDays, SportTime, Food_Allergy, Med_Allergy,
        General_Allergy, Education, Occupation, Occ_Property, Chronic_Illness
    }

    private Title title;
    private String value;

    public ProfileTerm(Title title) {
        this.title = title;
        this.value = "";
    }

    public Title getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Required sets grow cumulatively with the level: any level requires Name, Sex and DoB; above
     * 0 adds Residence, Height and Weight; above 1 adds six more, so level 2 requires 12 titles
     * and a negative level only the first three.
     */
    public boolean isRequired(int profileLevel) {
        switch(this.title) {
            case Name:
            case Sex:
            case DoB:
                return true;
        }
        if (profileLevel > 0) {
            switch(this.title) {
                case Residence:
                case Height:
                case Weight:
                    return true;
            }
        }
        if (profileLevel > 1) {
            switch(this.title) {
                case SleepTime:
                case WakeupTime:
                case Energy:
                case Food_Allergy:
                case General_Allergy:
                case Chronic_Illness:
                    return true;
            }
        }
        return false;
    }

    /**
     * Compares by enum name, so two entries match when they carry the same Title whatever their
     * values; null never matches.
     */
    public boolean isSameTitle(ProfileTerm getter) {
        if (getter == null) return false;
        return (this.title.name() == getter.getTitle().name());
    }

    @Override
    public String toString() {
        return getTitle().name() + ":" + getValue();
    }

    /**
     * Yields only a fragment such as "Sex":"M" with no surrounding braces, so callers must join
     * fragments into an object themselves.
     */
    public String toJsonString() {
        return "\"" + getTitle().name() + "\":\"" + escapeJson(String.valueOf(getValue()))  + "\"";
    }

    private static String escapeJson(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append("\\u00").append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 0xF, 16));
            else sb.append(c);
        }
        return sb.toString();
    }

    public static ArrayList<ProfileTerm> getTermsList() {
        ArrayList<ProfileTerm> terms = new ArrayList<>();
        for (Title title: Title.values())
            terms.add(new ProfileTerm(title));
        return terms;
    }
}
