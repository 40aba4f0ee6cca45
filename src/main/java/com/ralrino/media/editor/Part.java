/*
 * Holds a time span as two observable timestamps plus a live emptiness flag that recomputes
 * whenever either end changes.
 */
package com.ralrino.media.editor;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;

/**
 * A part of a media file between two timestamps, in microseconds (a selection or a deleted part).
 */
public class Part {
    private final LongProperty begin = new SimpleLongProperty(0);
    private final LongProperty end = new SimpleLongProperty(0);
    /**
     * Empty when end <= begin, so both 5..5 and the reversed 9..5 count as empty.
     */
    private final BooleanExpression empty = end.lessThanOrEqualTo(begin);

    public Part() {
    }

    /**
     * Both ends go through the properties, so the empty binding is current as soon as the
     * constructor returns.
     */
    public Part(long begin, long end) {
        setBegin(begin);
        setEnd(end);
    }

    public Part(Part part) {
        this(part.getBegin(), part.getEnd());
    }

    public long getBegin() {
        return begin.get();
    }

    public void setBegin(long begin) {
        this.begin.set(begin);
    }

    public long getEnd() {
        return end.get();
    }

    public void setEnd(long end) {
        this.end.set(end);
    }

    /**
     * Negative when end lies before begin; for example, 9..5 gives -4.
     */
    public long getLength() {
        return getEnd() - getBegin();
    }

    /**
     * Both ends are inclusive, so a part contains another part that has exactly the same ends.
     */
    public boolean contains(Part part) {
        return getBegin() <= part.getBegin() && part.getEnd() <= getEnd();
    }

    /**
     * Inclusive at both ends, so 100..200 contains timestamps 100 and 200.
     */
    public boolean contains(long timestamp) {
        return getBegin() <= timestamp && timestamp <= getEnd();
    }

    public boolean isEmpty() {
        return empty.get();
    }

    public BooleanExpression emptyProperty() {
        return empty;
    }
}
