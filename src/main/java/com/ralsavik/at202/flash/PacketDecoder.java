/*
 * Base decoder that builds PacketSettings from an id and turns a flag byte into five has flags,
 * which subclasses check to choose what to decode: bit 0 RR, bit 1 ECG, bit 2 accel, bit 3 XYZ,
 * bit 4 wave.
 */
package com.ralsavik.at202.flash;

public abstract class PacketDecoder {
    protected PacketSettings settings;
    protected boolean hasRrData = false;
    protected boolean hasEcgData = false;
    protected boolean hasAccelData = false;
    protected boolean hasXyzData = false;
    protected boolean hasWaveData = false;

    public PacketDecoder(int settingsId) {
        settings = PacketSettings.create(settingsId);
    }

    /**
     * Flags are only set, never cleared, so calls add up: 0x03 then 0x04 leaves RR, ECG and accel
     * on.
     */
    public void applyFlags(byte dataFlags) {
        if ((dataFlags & 1) > 0) {
            hasRrData = true;
        }

        if ((dataFlags & 2) > 0) {
            hasEcgData = true;
        }

        if ((dataFlags & 4) > 0) {
            hasAccelData = true;
        }

        if ((dataFlags & 8) > 0) {
            hasXyzData = true;
        }

        if ((dataFlags & 16) > 0) {
            hasWaveData = true;
        }
    }

    /**
     * Ignores the packet; subclasses override it.
     */
    public void decode(byte[] packet) {
    }
}
