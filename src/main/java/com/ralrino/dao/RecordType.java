package com.ralrino.dao;

/**
 * What a call's media file holds.
 */
public enum RecordType {
    None, Audio, Video, Snapshot
}
