/*
 * Maps a band's firmware version to a fixed set of packet parameters. fromVersion picks one of two
 * presets, and create only forwards to it. The two presets differ only in ECG resolution and
 * real-time RR; rates, batch size and posture interval are the same in both.
 */
package com.ralsavik.at202.flash;

/**
 * What a band of a given firmware version sends: sample rates and resolutions of its ECG and
 * accelerometer, whether it streams real-time RR, how many data packets make one batch and how
 * many packets lie between two posture checks.
 */
public class PacketSettings {
    /** Bands up to this version stream ECG waves only (no real-time RR). */
    private static final int LAST_WAVE_ONLY_VERSION = 10;

    public final int ecgSampleRate;
    public final int ecgBits;
    public final int ecgChannels;
    public final int accSampleRate;
    public final int accBits;
    public final boolean rrEnabled;
    private final int packetCount;
    private final int sampleInterval;

    private PacketSettings(int ecgSampleRate, int ecgBits, int ecgChannels, int accSampleRate,
                           int accBits, boolean rrEnabled, int packetCount, int sampleInterval) {
        this.ecgSampleRate = ecgSampleRate;
        this.ecgBits = ecgBits;
        this.ecgChannels = ecgChannels;
        this.accSampleRate = accSampleRate;
        this.accBits = accBits;
        this.rrEnabled = rrEnabled;
        this.packetCount = packetCount;
        this.sampleInterval = sampleInterval;
    }

    public static PacketSettings fromVersion(int version) {
        // Versions up to and including 10 get the 12-bit wave-only preset. For example, version 10
        // gives ecgBits 12 and rrEnabled false, and version 11 gives 16 and true.
        if (version <= LAST_WAVE_ONLY_VERSION) {
            // Arguments follow constructor order: ECG rate, bits, channels, accelerometer rate,
            // bits, RR, packet count, sample interval.
            return new PacketSettings(250, 12, 1, 25, 8, false, 10, 25);
        }
        return new PacketSettings(250, 16, 1, 25, 8, true, 10, 25);
    }

    /** The decoders name the settings by the band's version. */
    public static PacketSettings create(int version) {
        return fromVersion(version);
    }

    public int getPacketCount() {
        return packetCount;
    }

    public int getSampleInterval() {
        return sampleInterval;
    }
}
