/*
 * One detected face in a frame: an integer id parsed from field 0 of its log record, plus its
 * emotion and expression scores.
 */
package com.ralrino.service.emotion;

public class Face {
    private int id;
    private Emotions emotions;
    private Expressions expressions;

    public Face(int id, Emotions emotions, Expressions expressions) {
        this.id = id;
        this.emotions = emotions;
        this.expressions = expressions;
    }

    public int getId() {
        return id;
    }

    public Emotions getEmotions() {
        return emotions;
    }

    public Expressions getExpressions() {
        return expressions;
    }
}
