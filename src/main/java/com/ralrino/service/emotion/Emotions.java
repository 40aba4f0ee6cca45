/*
 * Holds nine emotion scores for one face, fixed at construction with no setters. When
 * LogReaderImpl builds it, each score is the logged number divided by 100, so a logged 75 becomes
 * 0.75.
 */
package com.ralrino.service.emotion;

public class Emotions {
    private float anger;
    private float contempt;
    private float disgust;
    private float engagement;
    private float fear;
    private float joy;
    private float sadness;
    private float surprise;
    private float valence;

    /**
     * Arguments are positional and LogReaderImpl passes them in this order, from ANGER_INDEX 1 to
     * VALENCE_INDEX 9. Reordering the parameters without changing that caller would silently swap
     * scores.
     */
    public Emotions(float anger, float contempt, float disgust, float engagement, float fear, float joy, float sadness, float surprise, float valence) {
        this.anger      = anger;
        this.contempt   = contempt;
        this.disgust    = disgust;
        this.engagement = engagement;
        this.fear       = fear;
        this.joy        = joy;
        this.sadness    = sadness;
        this.surprise   = surprise;
        this.valence    = valence;
    }

    public float getAnger() {
        return anger;
    }

    public float getContempt() {
        return contempt;
    }

    public float getDisgust() {
        return disgust;
    }

    public float getEngagement() {
        return engagement;
    }

    public float getFear() {
        return fear;
    }

    public float getJoy() {
        return joy;
    }

    public float getSadness() {
        return sadness;
    }

    public float getSurprise() {
        return surprise;
    }

    public float getValence() {
        return valence;
    }
}
