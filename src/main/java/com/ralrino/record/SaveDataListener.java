/*
 * Callback through onSave(); Recorder implements it to start writing media.
 */
package com.ralrino.record;

public interface SaveDataListener {
    public void onSave();
}
