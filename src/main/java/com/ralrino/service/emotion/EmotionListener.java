/*
 * A callback told when analysis of a call begins and when it ends, receiving the analysed Call
 * each time.
 */
package com.ralrino.service.emotion;

import com.ralrino.dao.Call;

public interface EmotionListener {

    void onAnalyseBegin(Call call);

    void onAnalyseEnd(Call call);
}
