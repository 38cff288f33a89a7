// A plain stand-in for the Huawei wear SDK, which can't be had: the callback that sample data goes to.
package com.a.a.a;

/**
 * What the wear service sends sleep sample data and counts to. com.wear.service.aidl.DataCallback
 * is of this type.
 */
public interface a_2 {
}
