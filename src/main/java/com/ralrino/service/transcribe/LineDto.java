/*
 * One transcript phrase, with its speaker track and its start and end in milliseconds.
 */
package com.ralrino.service.transcribe;

import java.io.Serializable;

public class LineDto implements Serializable {

    public String value;
    public MarkerType marker;
    public long timestamp;
    public long end;
}
