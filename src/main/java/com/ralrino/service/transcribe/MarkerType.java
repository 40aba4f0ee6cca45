/*
 * Names the recorded track a transcript line came from.
 */
package com.ralrino.service.transcribe;

public enum MarkerType {
    AUTHOR,
    PARTICIPANTS,
}
