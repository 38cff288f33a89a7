package com.ralsavik.at202.nordicble;

/**
 * The callbacks of a {@link UARTManager}. They are those of {@link DeviceManagerCallbacks}; the
 * type names what a UARTManager talks to.
 */
public interface UARTManagerCallbacks extends DeviceManagerCallbacks {
}
