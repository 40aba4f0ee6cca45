package com.xuggle.xuggler;

/**
 * Stands in for Xuggler's IRational (com.xuggle.xuggler, served by no registry): a fraction such as a frame rate or
 * an FFmpeg time base.
 */
public class IRational {

    private final int numerator;
    private final int denominator;

    private IRational(int numerator, int denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public static IRational make(int numerator, int denominator) {
        return new IRational(numerator, denominator);
    }

    public int getNumerator() {
        return numerator;
    }

    public int getDenominator() {
        return denominator;
    }
}
