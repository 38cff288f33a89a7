/*
 * Groups shared enums; PhoneStatus has four states, starting with Unknown.
 */
package com.ralsavik.tcmmodule.models;

public class Enums {
    public enum PhoneStatus {
        Unknown, NotRegister, RegisterWithPW, RegisterWithoutPW
    }
}
