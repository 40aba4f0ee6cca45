/*
 * Runs a modal dialog that prices the transcription of one recorded call and lets the user pay for
 * it, choosing the transcription service and the call's language. After FXML injection runs
 * initialize, the caller passes a map to initData, which turns the call length into billable
 * minutes, loads the Call, computes the cost from the chosen service's rate and free minutes, and
 * queues updatePopupLayout and initLanguageBox on the JavaFX thread. updatePopupLayout picks the
 * texts and the OK button's handler from the cost, paymentType and profile ids. Each handler saves
 * the chosen language on the call, then charges, opens PayPal or opens the payment-profile page,
 * and closes. The outcome is exposed through status and paymentId.
 */
package com.ralrino.ui;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.i18n.GoogleSpeechLanguages;
import com.ralrino.i18n.Language;
import com.ralrino.i18n.LanguagesUtil;
import com.ralrino.i18n.WatsonLanguages;
import com.ralrino.service.CallService;
import com.ralrino.service.StatusService;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.service.transcribe.BillingType;
import com.ralrino.service.transcribe.ServiceType;
import com.ralrino.service.transcribe.TranscribeService;

import java.awt.Desktop;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TranscribePaymentDialogEditCallController extends AbstractController implements Initializable {

    @FXML
    private Label languageLbl;
    @FXML
    private ComboBox<LanguagesUtil> languagesBox;
    @FXML
    private Button paymentCancelButton;
    @FXML
    private HBox buttonContainer;
    @FXML
    private Label transcribeCost;
    @FXML
    private RadioButton googleSpeechButton;
    @FXML
    private RadioButton watsonButton;
    @FXML
    private Label headerLabel;
    @FXML
    private Label transcribeLabel;
    @FXML
    private Button paymentProfileButton;
    @FXML
    private VBox dialogPanel;
    @FXML
    private ToolBar headerBar;
    @FXML
    private Label titleLabel;
    @FXML
    private Label listTitleLabel;

    @Autowired
    private StatusService statusService;

    @Autowired
    private TranscribeService transcribeService;

    @Autowired
    private CallService callService;

    @Autowired
    private LocaleMessageSource messageSource;

    @Value("${app.name}")
    private String appName;

    /**
     * Divisor that turns callLength from milliseconds into minutes.
     */
    private final Integer MILLIS_IN_MINUTE = 60000;

    // cost of transcription
    private BigDecimal cost;
    //status True - transaction approved, False - transaction cancelled or declined
    private Boolean status = false;
    //payment transaction id
    private String paymentId = "";
    //Type of transcribe service: Google Speech or IBM Watson
    private ServiceType serviceType;
    //length of conversation in minutes
    private BigDecimal minutes;
    // rate for IBM Watson per minute
    private Double transcribeRateWatson;
    // rate for Google Speech per minute
    private Double transcribeRateGoogle;
    /**
     * Minutes deducted before the rate applies; unboxed in the cost comparisons, so initData must
     * receive a value for the selected service.
     */
    private Integer freeMinutesGoogle;
    private Integer freeMinutesWatson;
    //payment type profile or paypal
    private String paymentType;
    /**
     * Created in fillTranscriptionPanel so that the two service buttons exclude each other.
     */
    private ToggleGroup transcriptionGroup;
    //length of conversation in milliseconds
    private Long callLength;
    // paypal url
    private String payPalUrl;

    /**
     * Both profile ids must be non-empty for the authorize path to show the cost; otherwise the
     * dialog offers to create a payment profile.
     */
    private String customerProfileId;
    private String customerPaymentProfileId;

    /**
     * Id used to load the call in initData; the loaded call is where the chosen language is
     * written.
     */
    private Long callId;
    private Call call;

    private static final Logger LOGGER = Logger.getLogger(StageFactory.class);

    private void setPayPalUrl(String payPalUrl) {
        this.payPalUrl = payPalUrl;
    }

    private void setMinutes(BigDecimal minutes) {
        this.minutes = minutes;
    }

    public String getPaymentType() {
        return paymentType;
    }

    private void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // make draggable modal dialog
        setDraggable(headerBar);

        toUpperCase(paymentProfileButton);
        toUpperCase(paymentCancelButton);

        // Runs before the listener below is attached, so the initial selection made there does not
        // trigger a recalculation before initData has set minutes and rates.
        fillTranscriptionPanel();

        // recalculate the cost and refresh the dialog when the transcription service changes
        transcriptionGroup.selectedToggleProperty().addListener(
                (ChangeListener<Toggle>) (observable, oldValue, newValue) -> {
                    // The selected toggle of the group is newValue itself; it is cast to reach its
                    // style classes.
                    RadioButton chk = (RadioButton) newValue.getToggleGroup().getSelectedToggle(); // Cast object to radio button
                    chk.getStyleClass().add("selected");
                    String serviceType = setTranscriptionButtonSelect(chk);

                    // Maps the string from setTranscriptionButtonSelect back to the enum.
                    setServiceType(serviceType.equalsIgnoreCase("google_speech") ? ServiceType.GOOGLE_SPEECH : ServiceType.WATSON);
                    if (this.serviceType.equals(ServiceType.GOOGLE_SPEECH)) {
                        // Minutes up to the allowance are free; beyond it the excess is billed,
                        // e.g. 7 minutes, 5 free and a rate of 0.02 give (7 - 5) * 0.02 = 0.04.
                        if (minutes.intValue() <= freeMinutesGoogle) {
                            setCost(new BigDecimal(0));
                        } else {
                            setCost(minutes.subtract(BigDecimal.valueOf(freeMinutesGoogle)).multiply(BigDecimal.valueOf(transcribeRateGoogle)));
                        }
                    } else {
                        if (minutes.intValue() <= freeMinutesWatson) {
                            setCost(new BigDecimal(0));
                        } else {
                            setCost(minutes.subtract(BigDecimal.valueOf(freeMinutesWatson)).multiply(BigDecimal.valueOf(transcribeRateWatson)));
                        }
                    }

                    // Both are queued, so they run after this event, with the new cost and service
                    // in place.
                    Platform.runLater(this::updatePopupLayout);
                    Platform.runLater(this::initLanguageBox);
                }
        );
    }

    /**
     * Must be called after initialize, since the cost branches and the queued layout read
     * serviceType set by fillTranscriptionPanel.
     */
    public void initData(HashMap map) {

        // A missing length defaults to 0, which yields 0 minutes and so a zero cost and the
        // free-transcription layout.
        setCallLength((Long) map.getOrDefault("callLength", 0L));
        // Rounds up to whole minutes, e.g. 90,000 ms / 60,000 = 1.5, which becomes 2; exactly
        // 60,000 ms stays 1.
        setMinutes(new BigDecimal((double) callLength / MILLIS_IN_MINUTE).setScale(0, RoundingMode.CEILING));

        setCustomerProfileId((String) map.getOrDefault("customerProfileId", ""));
        setCustomerPaymentProfileId((String) map.getOrDefault("customerPaymentProfileId", ""));
        // Without a payment type the authorize billing path is used.
        setPaymentType((String) map.getOrDefault("paymentType", BillingType.AUTHORIZE.getType()));
        setTranscribeRateWatson((Double) map.get("transcribeRateWatson"));
        setTranscribeRateGoogle((Double) map.get("transcribeRateGoogle"));
        setFreeMinutesGoogle((Integer) map.get("freeMinutesGoogle"));
        setFreeMinutesWatson((Integer) map.get("freeMinutesWatson"));
        setCallId((Long) map.get("callId"));
        try {
            // If loading fails, the error is reported, the dialog closes and no cost is computed.
            setCall(callService.getCallById(String.valueOf(getCallId())));
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            statusService.appendError(e.getMessage());
            close();
            return;
        }

        Platform.runLater(this::initLanguageBox);

        // Follows the same setting as fillTranscriptionPanel, so the cost matches the toggle
        // selected there.
        if (settingService.getTranscriptionMethod().equals("google_speech")) {
            if (minutes.intValue() <= freeMinutesGoogle) {
                setCost(new BigDecimal(0));
            } else {
                setCost(minutes.subtract(BigDecimal.valueOf(freeMinutesGoogle)).multiply(BigDecimal.valueOf(transcribeRateGoogle)));
            }
            // Any value other than "true" in any letter case, including a missing key (which
            // becomes the string "null"), disables the Watson button.
            if (Boolean.parseBoolean(String.valueOf(map.get("language")))) {
                watsonButton.disableProperty().setValue(false);
            } else {
                watsonButton.disableProperty().setValue(true);
            }
        } else {
            if (minutes.intValue() <= freeMinutesWatson) {
                setCost(new BigDecimal(0));
            } else {
                setCost(minutes.subtract(BigDecimal.valueOf(freeMinutesWatson)).multiply(BigDecimal.valueOf(transcribeRateWatson)));
            }
        }
        Platform.runLater(this::updatePopupLayout);
    }

    /**
     * Rebuilds the combo box with the current service's languages, preselecting the call's stored
     * language or English (US) when it has none.
     */
    private void initLanguageBox() {
        // Empties the box so that languages from the previously selected service do not remain.
        languagesBox.getItems().remove(0, languagesBox.getItems().size());
        Language language;
        Language[] languages;
        if (serviceType.equals(ServiceType.WATSON)) {
            language = WatsonLanguages.ENGLISH_US;
            if (getCall().getLanguage() != null) {
                language = WatsonLanguages.parse(getCall().getLanguage());
            }
            languages = WatsonLanguages.values();
        } else {
            language = GoogleSpeechLanguages.ENGLISH_US;
            if (getCall().getLanguage() != null) {
                language = GoogleSpeechLanguages.parse(getCall().getLanguage());
            }
            languages = GoogleSpeechLanguages.values();
        }
        LanguagesUtil languagesUtil = new LanguagesUtil(language.getName(), messageSource);
        ArrayList<LanguagesUtil> list = new ArrayList<LanguagesUtil>();
        // The matching entry's instance is kept in languagesUtil, so the selection below refers to
        // an item actually in the box.
        for (Language lang : languages) {
            if (language.equals(lang)) {
                languagesUtil = new LanguagesUtil(lang.getName(), messageSource);
                list.add(languagesUtil);
            } else {
                list.add(new LanguagesUtil(lang.getName(), messageSource));
            }
        }
        languagesBox.getItems().addAll(list);
        languagesBox.getSelectionModel().select(languagesUtil);

        // store the chosen language on the call
        languagesBox.valueProperty().addListener((ChangeListener<LanguagesUtil>) (observable, oldValue, newValue) -> {
            // Ignores null values, so no language is written for an empty selection.
            if (newValue == null) {
                return;
            }
            getCall().setLanguage(languagesBox.getValue().getName().getName());

            try {
                callService.saveOrUpdate(getCall());
            } catch (SQLException e) {
                LOGGER.error(e.getMessage(), e);
                statusService.appendError(e.getMessage());
                close();
            }
        });
    }

    private void updatePopupLayout() {

        // By default OK charges the stored profile; the branches below may replace this handler.
        paymentProfileButton.setText(transcribeService.getOkButton());
        paymentProfileButton.setOnAction((event) -> handlePaymentProfileButtonAction());
        paymentCancelButton.setVisible(true);

        // A positive cost picks a payment layout by billing type; a zero cost shows the free
        // layout and keeps the charge handler.
        if (cost.compareTo(new BigDecimal(0)) > 0) {
            // Authorize with both profile ids shows the cost and charges the stored profile; with
            // either id empty, OK instead opens profile creation.
            if (paymentType.toLowerCase().equals(BillingType.AUTHORIZE.getType())) {
                if (customerProfileId.length() > 0 && customerPaymentProfileId.length() > 0) {
                    headerLabel.setText(transcribeService.getTranscribeCostTitle());
                    transcribeLabel.setText(transcribeService.getTranscribeCostMessage());
                } else {
                    headerLabel.setText(transcribeService.getNewProfileTitle());
                    transcribeLabel.setText(transcribeService.getNewProfileMessage());
                    paymentProfileButton.setOnAction((event) -> handleCreatePaymentButtonAction());
                }

            } else if (paymentType.toLowerCase().equals(BillingType.PAYPAL.getType())) {
                headerLabel.setText(transcribeService.getPayPalPaymentTitle());
                transcribeLabel.setText(transcribeService.getPayPalPaymentMessage());
                paymentProfileButton.setOnAction((event) -> handleCreatePayPalButtonAction());
            }
        } else {
            // There is nothing to cancel when the transcription is free.
            paymentCancelButton.setVisible(false);
            headerLabel.setText(transcribeService.getFreeTranscribeTitle());
            transcribeLabel.setText(transcribeService.getFreeTranscribeMessage());
            paymentProfileButton.setText(transcribeService.getTranscribeCostButton());
        }

        // The footer shows the cost with the per-minute rate of the selected service.
        if (serviceType.equals(ServiceType.GOOGLE_SPEECH)) {
            transcribeCost.setText(transcribeService.getTranscribeCostFooter(cost, transcribeRateGoogle));
        } else {
            transcribeCost.setText(transcribeService.getTranscribeCostFooter(cost, transcribeRateWatson));
        }
    }

    public void handleCloseButtonAction() {
        // Status false tells the caller that no transcription was approved.
        status = false;
        close();
    }

    public void handlePaymentProfileButtonAction() {
        try {
            // The language is saved before charging; languagesBox must have a value at this point.
            getCall().setLanguage(languagesBox.getValue().getName().getName());
            callService.saveOrUpdate(getCall());
            paymentId = licenseService.chargeTranscribePayment(getCallLength(), serviceType);
            // A non-empty transaction id means approval; an empty one switches the dialog to a
            // decline screen whose button only closes.
            if (paymentId.length() > 0) {
                this.status = true;
                close();
            } else {
                paymentProfileButton.setText(transcribeService.getDeclinePaymentButtonMessage());
                headerLabel.setText(transcribeService.getDeclinePaymentMessageTitle());
                transcribeLabel.setText(transcribeService.getDeclinePaymentMessageBody());
                paymentCancelButton.setVisible(false);
                this.status = false;
                paymentProfileButton.setOnAction((event) -> close());
            }
        } catch (ConnectException | SQLException e) {
            LOGGER.error(e.getMessage(), e);
            statusService.appendError(e.getMessage());
            close();
        }
    }

    public void handleCreatePayPalButtonAction() {
        try {
            getCall().setLanguage(languagesBox.getValue().getName().getName());
            callService.saveOrUpdate(getCall());
            // The URL is built from the raw call length in milliseconds, the service's short name,
            // the configured e-mail and the call id.
            setPayPalUrl(transcribeService.getPayPalURL(callLength, serviceType.getShortName(), settingService.getEmail(), getCallId()));
            // off the JavaFX thread, where the desktop never returns on Linux; the order waits for PayPal's answer
            new Thread(() -> {
                try {
                    Desktop.getDesktop().browse(java.net.URI.create(payPalUrl));
                } catch (IOException | RuntimeException e) {
                    LOGGER.error(e.getMessage(), e);
                    statusService.appendError(e.getMessage());
                }
            }).start();
            // Status is set to true right after the browser launch is started, without waiting for
            // PayPal.
            this.status = true;
            close();
        } catch (ConnectException | SQLException e) {
            LOGGER.error(e.getMessage(), e);
            statusService.appendError(e.getMessage());
            close();
        }
    }

    /**
     * Opens the page for creating a payment profile; no charge is made here, so status stays
     * false.
     */
    public void handleCreatePaymentButtonAction() {
        try {
            getCall().setLanguage(languagesBox.getValue().getName().getName());
            callService.saveOrUpdate(getCall());
            Desktop.getDesktop().browse(java.net.URI.create(licenseService.getCreatePaymentProfileUrl()));
            this.status = false;
            close();
        } catch (IOException | SQLException e) {
            LOGGER.error(e.getMessage(), e);
            statusService.appendError(e.getMessage());
            close();
        }
    }

    public BigDecimal getCost() {
        return cost;
    }

    public void setCost(BigDecimal cost) {
        this.cost = cost;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public Long getCallLength() {
        return callLength;
    }

    public void setCallLength(Long callLength) {
        this.callLength = callLength;
    }

    /**
     * Selects Watson by default, or Google Speech when the configured transcription method is
     * "google_speech". serviceType is set directly because the change listener is not attached
     * yet.
     */
    private void fillTranscriptionPanel() {

        transcriptionGroup = new ToggleGroup();

        watsonButton.setToggleGroup(transcriptionGroup);
        googleSpeechButton.setToggleGroup(transcriptionGroup);

        transcriptionGroup.selectToggle(watsonButton);
        serviceType = ServiceType.WATSON;

        if (settingService.getTranscriptionMethod().equals("google_speech")) {
            transcriptionGroup.selectToggle(googleSpeechButton);
            serviceType = ServiceType.GOOGLE_SPEECH;
        }

        setTranscriptionButtonSelect((RadioButton) transcriptionGroup.getSelectedToggle());
    }

    /**
     * Keeps the "selected" style class on the chosen button only and removes it from the other;
     * the contains check avoids adding it twice. Returns "google_speech" or "watson" for
     * comparison by the caller.
     */
    private String setTranscriptionButtonSelect(RadioButton radioButton) {
        String transcriptionMethod = "watson";
        if (radioButton.equals(googleSpeechButton)) {
            transcriptionMethod = "google_speech";
            if (!googleSpeechButton.getStyleClass().contains("selected")) {
                googleSpeechButton.getStyleClass().add("selected");
            }
            watsonButton.getStyleClass().remove("selected");
        } else {
            if (!watsonButton.getStyleClass().contains("selected")) {
                watsonButton.getStyleClass().add("selected");
            }
            googleSpeechButton.getStyleClass().remove("selected");
        }
        return transcriptionMethod;

    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public void setCustomerProfileId(String customerProfileId) {
        this.customerProfileId = customerProfileId;
    }

    public void setCustomerPaymentProfileId(String customerPaymentProfileId) {
        this.customerPaymentProfileId = customerPaymentProfileId;
    }

    public void setTranscribeRateWatson(Double transcribeRateWatson) {
        this.transcribeRateWatson = transcribeRateWatson;
    }

    public void setTranscribeRateGoogle(Double transcribeRateGoogle) {
        this.transcribeRateGoogle = transcribeRateGoogle;
    }

    public void setFreeMinutesGoogle(Integer freeMinutesGoogle) {
        this.freeMinutesGoogle = freeMinutesGoogle;
    }

    public void setFreeMinutesWatson(Integer freeMinutesWatson) {
        this.freeMinutesWatson = freeMinutesWatson;
    }

    public Long getCallId() {
        return callId;
    }

    public void setCallId(Long callId) {
        this.callId = callId;
    }

    public Call getCall() {
        return call;
    }

    public void setCall(Call call) {
        this.call = call;
    }
}
