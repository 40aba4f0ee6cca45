/*
 * Converts a count of seconds to and from colon-separated text for JavaFX: toString shows m:ss, or
 * h:mm:ss once hours are present, and fromString reads up to three numeric fields right to left as
 * seconds, minutes and hours.
 */
package com.ralrino.ui.converters;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.util.StringConverter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class DurationConverter extends StringConverter<Number> {

    public static final String SEPARATOR = ":";

    @Override
    public String toString(Number object) {
        long duration = object != null ? object.longValue() : 0;
        long seconds = TimeUnit.SECONDS.toSeconds(duration) % 60;
        long minutes = TimeUnit.SECONDS.toMinutes(duration) % 60;
        long hours = TimeUnit.SECONDS.toHours(duration);
        // Example: 3725 splits into 1 h, 2 min and 5 s and becomes 1:02:05, while 125 becomes
        // 2:05. Minutes are padded only when hours show, and null counts as 0, giving 0:00.
        String time =  (minutes < 10 && hours > 0 ? "0" : "") + minutes + SEPARATOR + (seconds < 10 ? "0" : "") + seconds;
        if (hours > 0) {
            time = hours + SEPARATOR + time;
        }
        return time;
    }

    @Override
    public Number fromString(String string) {
        if (StringUtils.isBlank(string)) {
            return 0;
        }
        List<TimeUnit> scale = Arrays.asList(TimeUnit.SECONDS, TimeUnit.MINUTES, TimeUnit.HOURS);
        // Reversing puts seconds first to line up with scale, so 1:02:05 sums 5 + 120 + 3600 =
        // 3725. Leftmost fields beyond three are ignored, and a non-number throws
        // NumberFormatException.
        List<String> parts = Lists.reverse(Arrays.asList(StringUtils.split(string, SEPARATOR)));
        long seconds = 0;
        for(int i=0;i<Math.min(scale.size(),parts.size());i++) {
            seconds+=scale.get(i).toSeconds(Long.parseLong(parts.get(i)));
        }
        return seconds;
    }
}
