/*
 * Carries one subtitle cue in public mutable fields: its index, text, start and end times and an
 * optional marker. SubtitlesServiceImpl fills these fields, sorts by them and appends to them.
 */
package com.ralrino.service.subtitles;

import com.ralrino.service.transcribe.MarkerType;

import java.io.Serializable;

public class SubtitleLineDto implements Serializable {

    public Integer index;
    public String value;
    public MarkerType marker;
    public Double start, end;

    public SubtitleLineDto() {
    }

    public SubtitleLineDto(Integer index, String value, Double start, Double end, MarkerType marker) {
        this.index = index;
        this.value = value;
        this.start = start;
        this.end = end;
        this.marker = marker;

    }

    /**
     * Leaves marker null; used when reading .srt files, which store no marker.
     */
    public SubtitleLineDto(Integer index, String value, Double start, Double end) {
        this.index = index;
        this.value = value;
        this.start = start;
        this.end = end;

    }
}
