/*
 * Callbacks fired when a call's transcript is saved or its PayPal payment is approved.
 */
package com.ralrino.service.transcribe;

import com.ralrino.dao.Call;

public interface TranscribeListener {

    void onTranscribe(Call call);
    void onPayPalPayment(Call call, Long paymentId);
}
