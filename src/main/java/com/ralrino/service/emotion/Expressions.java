/*
 * Holds twelve facial-expression scores for one face, fixed at construction with no setters.
 * LogReaderImpl fills it from fields 11 to 22 of a face record, each divided by 100, so a logged
 * 40 becomes 0.4. Together with Emotions it forms the per-face data held by Face.
 */
package com.ralrino.service.emotion;

public class Expressions {
    private float smile;
    private float cheekRaise;
    private float smirk;
    private float mouthOpen;
    private float lipPucker;
    private float lipPress;
    private float lipSuck;
    private float lipStretch;
    private float attention;
    private float eyeWiden;
    private float eyeClosure;
    private float browRaise;

    /**
     * Arguments are positional and must match LogReaderImpl's order, from SMILE_INDEX 11 to
     * BROW_RAISE_INDEX 22. Reordering these parameters without changing that caller would swap
     * values between expressions with no error.
     */
    public Expressions(float smile, float cheekRaise, float smirk, float mouthOpen, float lipPucker, float lipPress, float lipSuck, float lipStretch, float attention, float eyeWiden, float eyeClosure, float browRaise) {
        this.smile       = smile;
        this.cheekRaise  = cheekRaise;
        this.smirk       = smirk;
        this.mouthOpen   = mouthOpen;
        this.lipPucker   = lipPucker;
        this.lipPress    = lipPress;
        this.lipSuck     = lipSuck;
        this.lipStretch  = lipStretch;
        this.attention   = attention;
        this.eyeWiden    = eyeWiden;
        this.eyeClosure  = eyeClosure;
        this.browRaise   = browRaise;
    }

    public float getSmile() {
        return smile;
    }

    public float getCheekRaise() {
        return cheekRaise;
    }

    public float getSmirk() {
        return smirk;
    }

    public float getMouthOpen() {
        return mouthOpen;
    }

    public float getLipPucker() {
        return lipPucker;
    }

    public float getLipPress() {
        return lipPress;
    }

    public float getLipSuck() {
        return lipSuck;
    }

    public float getLipStretch() {
        return lipStretch;
    }

    public float getAttention() {
        return attention;
    }

    public float getEyeWiden() {
        return eyeWiden;
    }

    public float getEyeClosure() {
        return eyeClosure;
    }

    public float getBrowRaise() {
        return browRaise;
    }
}
