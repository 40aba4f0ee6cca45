/*
 * Mutable start/end pair with overlap and containment tests; UserAction delegates its timing to
 * one of these. Values from the no-argument constructor stay null, and any comparison or
 * getDuration call then throws NullPointerException on unboxing.
 */
package com.ralrino.media.editor.tool;

import com.ralrino.media.editor.Part;

public class TimeRange {
    private Long startTime;
    private Long endTime;

    public TimeRange() {

    }

    public TimeRange(Long startTime, Long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public Long getDuration() {
        return getEndTime() - getStartTime();
    }

    /**
     * Covers three cases: the other range ends inside this one, starts inside it, or strictly
     * spans it. Example: [10,20] against [20,30] fails all three, so ranges that only touch do not
     * intersect, while identical ranges do.
     */
    public boolean isIntersectWith(TimeRange comparedTimeRange) {
        return (comparedTimeRange.getEndTime() > getStartTime() && comparedTimeRange.getEndTime() <= getEndTime()) ||
                (comparedTimeRange.getStartTime() >= getStartTime() && comparedTimeRange.getStartTime() < getEndTime()) ||
                (comparedTimeRange.getStartTime() < getStartTime() && comparedTimeRange.getEndTime() > getEndTime());
    }

    public boolean isFullyInclude(TimeRange comparedTimeRange) {
        return getStartTime() <= comparedTimeRange.getStartTime() && getEndTime() >= comparedTimeRange.getEndTime();
    }

    public boolean isFullyIncluded(TimeRange comparedTimeRange) {
        return comparedTimeRange.isFullyInclude(this);
    }

    /**
     * Both endpoints are excluded here, unlike UserAction.isIncludeTimeStamp, which includes them.
     */
    public boolean isIncludeTimestamp(Long ts) {
        return ts > getStartTime() && ts < getEndTime();
    }

    /**
     * Expects the ranges to overlap. [0,10] with [5,15] gives [5,10], but disjoint [0,10] and
     * [20,30] falls to the third branch and gives [20,10], whose start lies after its end.
     */
    public TimeRange getIntersection(TimeRange comparedTimeRange) {
        if (isFullyInclude(comparedTimeRange))
            return new TimeRange(comparedTimeRange.getStartTime(), comparedTimeRange.getEndTime());
        else if (isFullyIncluded(comparedTimeRange))
            return new TimeRange(getStartTime(), getEndTime());
        else if (getStartTime() < comparedTimeRange.getStartTime()) {
            return new TimeRange(comparedTimeRange.getStartTime(), getEndTime());
        } else
            return new TimeRange(getStartTime(), comparedTimeRange.getEndTime());
    }

    public static TimeRange createFrom(Part part) {
        return new TimeRange(part.getBegin(), part.getEnd());
    }
}
