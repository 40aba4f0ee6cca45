/*
 * Contract for sending call recordings to a remote transcription server and polling it for
 * results. It also supplies the localized texts for the status line and dialogs, and handles the
 * PayPal flow used to pay for a transcription. A call is added or tracked for payment first.
 * isTranscribing and isUploadingProcess then report its progress until a check completes it, and
 * registered listeners are told the outcome.
 */
package com.ralrino.service.transcribe;

import com.ralrino.dao.Call;
import com.ralrino.service.account.exceptions.ConnectException;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

public interface TranscribeService {

    /**
     * Ends each speaker header line in the built transcript.
     */
    String IDENTITY_SEPARATOR = ":";

    String LINE_SEPARATOR = "\n";
    /**
     * Prefix written before every phrase line of the built transcript.
     */
    String PHRASE_START = "- ";

    boolean isEnabled();

    String getUrl();

    String getAddUrl(String email);
    String getCheckUrl();

    String getCheckPayPalUrl(String email, String id);

    String getUploadingMessage(Call call);

    String getWaitingMessage(Call call);

    String getErrorMessage(Call call, String reason);

    String getFinishMessage(Call call);

    String getTranscribeCostTitle();

    String getTranscribeCostMessage();

    String getTranscribeCostButton();

    String getFreeTranscribeTitle();

    String getFreeTranscribeMessage();

    String getFreeTranscribeButton();

    void add(Call call, String paymentId) throws IOException;

    void check(String fileName) throws IOException;

    void addListener(String id, TranscribeListener listener);

    boolean isTranscribing(String fileName);
    boolean isTranscribing(Call call);

    String getFileName(Call call);

    boolean isUploadingProcess(Call call);

    String getOkButton();

    String getDeclinePaymentMessageTitle();

    String getDeclinePaymentMessageBody();

    String getDeclinePaymentButtonMessage();

    void addPayPalListener(Call call, Date date) throws IOException;

    String getNewProfileTitle();

    String getNewProfileMessage();

    String getPayPalPaymentTitle();

    String getPayPalPaymentMessage();

    String getTranscribeCostFooter(BigDecimal cost, Double transcribeRateGoogle);

    String getPayPalURL(Long callLength, String shortName, String email, Long callId) throws ConnectException;

}
