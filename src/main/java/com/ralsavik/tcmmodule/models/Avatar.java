/*
 * Models a chosen avatar as five string arrays (avatar, acc, pet, suit, background), each set
 * either as one item or as a whole array. An instance can start empty, be copied from another, or
 * be parsed from JSON with Gson. It is written out either as JSON through toJsonStr or as a
 * comma-joined flat list through toFlatString, which uses itemsToString to tag each item with its
 * category.
 */
package com.ralsavik.tcmmodule.models;

import com.google.gson.Gson;

public class Avatar {

    /**
     * getAvatarChar reads element 0. The no-argument constructor sets this to a single empty
     * string, and so does the JSON constructor when parsing fails.
     */
    public String[] avatar;

    public String[] acc;
    public String[] pet;
    public String[] suit;
    public String[] background;

    public final static String SEP_CHAR = ",";

    public Avatar() {
        avatar = new String[]{""};
    }

    /**
     * Shares the same array objects with origin instead of cloning them, so changing an element in
     * one Avatar shows in the other.
     */
    public Avatar(Avatar origin) {
        avatar = origin.avatar;
        acc = origin.acc;
        pet = origin.pet;
        suit = origin.suit;
        background = origin.background;
    }

    public Avatar(String jsonStr) {
        Avatar tmp = null;
        // Any Gson exception is swallowed. A failed parse or a null result leaves avatar as a
        // single empty string and the other arrays null.
        try {
            tmp = new Gson().fromJson(jsonStr, Avatar.class);
        } catch (Exception e) {}
        if (tmp != null) {
            avatar = tmp.avatar;
            acc = tmp.acc;
            pet = tmp.pet;
            suit = tmp.suit;
            background = tmp.background;
        } else {
            avatar = new String[]{""};
        }
    }

    public void setAvatar(String ch) {
        avatar = new String[]{ch};
    }

    public void setAvatars(String[] avatar) {
        this.avatar = avatar;
    }

    public String getAvatarChar() {
        String ch = "";
        if (avatar.length > 0) {
            ch = avatar[0];
        }
        return ch;
    }

    public void setAccessory(String ch) {
        acc = new String[]{ch};
    }

    public void setAccessories(String[] acc) {
        this.acc = acc;
    }

    public void setPet(String ch) {
        pet = new String[]{ch};
    }

    public void setPets(String[] pet) {
        this.pet = pet;
    }

    public void setSuit(String ch) {
        suit = new String[]{ch};
    }

    public void setSuits(String[] suit) {
        this.suit = suit;
    }

    public void setBackground(String ch) {
        background = new String[]{ch};
    }

    public void setBackgrounds(String[] background) {
        this.background = background;
    }

    public String toJsonStr() {
        return new Gson().toJson(this);
    }

    /**
     * Joins the categories in the fixed order avatar, acc, pet, suit, background and skips any
     * that are null or empty. For example, avatar {"jeff"}, acc {"a","b"} and pet null give
     * "avatar.jeff,acc.a,acc.b".
     */
    public String toFlatString() {
        StringBuilder sb = new StringBuilder();

        String avatarStr = itemsToString(avatar, "avatar");
        if (avatarStr.length() > 0) {
            sb.append(avatarStr);
        }

        String accStr = itemsToString(acc, "acc");
        if (accStr.length() > 0) {
            sb.append("," + accStr);
        }

        String petStr = itemsToString(pet, "pet");
        if (petStr.length() > 0) {
            sb.append("," + petStr);
        }

        String suitStr = itemsToString(suit, "suit");
        if (suitStr.length() > 0) {
            sb.append("," + suitStr);
        }

        String backgroundStr = itemsToString(background, "background");
        if (backgroundStr.length() > 0) {
            sb.append("," + backgroundStr);
        }

        return sb.toString();
    }

    /**
     * Prefixes each item with prefix and a dot and joins them with commas, so {"x","y"} under
     * "pet" becomes "pet.x,pet.y", and an avatar of {""} becomes "avatar.".
     */
    private String itemsToString(String[] items, String prefix) {
        if (items == null) {
            return "";
        }
        if (items.length <= 0) {
            return "";
        } else if (items.length == 1) {
            return prefix + "." + items[0];
        } else {
            StringBuilder pSb = new StringBuilder();
            pSb.append(prefix + "." + items[0]);
            for (int i = 1; i < items.length; i++) {
                pSb.append("," + prefix + "." + items[i]);
            }

            return pSb.toString();
        }
    }

}
