package com.ralrino.record;

import java.util.Date;

/**
 * A span of time, such as a pause of the recording
 */
public class DateSpan {
    private final Date start;
    private final Date end;

    public DateSpan(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    public Date getStart() {
        return start;
    }

    /**
     * @return the length of the span in milliseconds
     */
    public long getTimeSpan() {
        return end.getTime() - start.getTime();
    }
}
