package com.xuggle.xuggler;

/**
 * Stands in for Xuggler's Utils (com.xuggle.xuggler, served by no registry): conversions between an amount of time
 * and a number of audio samples at a sample rate.
 */
public class Utils {

    public static long timeValueToSamples(ITimeValue time, int sampleRate) {
        return time.get(ITimeValue.Unit.MICROSECONDS) * sampleRate / 1000000L;
    }

    public static ITimeValue samplesToTimeValue(long numSamples, int sampleRate) {
        return ITimeValue.make(numSamples * 1000000L / sampleRate, ITimeValue.Unit.MICROSECONDS);
    }
}
