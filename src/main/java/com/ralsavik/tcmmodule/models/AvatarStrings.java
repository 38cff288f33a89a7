/*
 * Defines two string constants, "jeff" and "lisa", for avatar names.
 */
package com.ralsavik.tcmmodule.models;

public class AvatarStrings {

    public static final String AVATAR_JEFF = "jeff";
    public static final String AVATAR_LISA = "lisa";

}
