package com.ralrino.record.listener;

import com.ralrino.dao.Call;

public interface RecordListener {

    /**
     * The recorder has started and waits for a conversation
     */
    public void onStart();

    /**
     * The call of the recording has been created
     */
    public void onInitialized(Call call);

    /**
     * The recording has stopped; the call is null when nothing was recorded
     */
    public void onStop(Call call);
}
