package com.xuggle.xuggler;

import java.util.concurrent.TimeUnit;

/**
 * Stands in for Xuggler's ITimeValue (com.xuggle.xuggler, served by no registry): an amount of time in a unit.
 */
public class ITimeValue {

    public enum Unit {
        /**
         * Only microseconds in this stub; Xuggler has more units.
         */
        MICROSECONDS(TimeUnit.MICROSECONDS);

        private final TimeUnit timeUnit;

        Unit(TimeUnit timeUnit) {
            this.timeUnit = timeUnit;
        }
    }

    private final long microseconds;

    private ITimeValue(long microseconds) {
        this.microseconds = microseconds;
    }

    public static ITimeValue make(long value, Unit unit) {
        return new ITimeValue(unit.timeUnit.toMicros(value));
    }

    public long get(Unit unit) {
        return unit.timeUnit.convert(microseconds, TimeUnit.MICROSECONDS);
    }
}
