/*
 * Drives the contact form dialog. Name, phone, email and comments are checked again on every edit,
 * each showing or hiding its own error label, and all of them are checked on OK. A valid form is
 * sent as a map through `EmailService`. The contact address shown on the support button is fetched
 * on the injected executor and written back on the JavaFX thread. The support action opens the
 * system mail client for that address.
 */
package com.ralrino.ui;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.service.EmailService;
import com.ralrino.service.StatusService;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.VBox;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Contact dialog
 */
@Component
public class ContactController extends AbstractController implements Initializable {
    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Allows 3 to 30 characters, each a digit, "+", "-", "(" or ")". Spaces fail, so "+1 (555)" is
     * rejected, and an empty field is rejected as well.
     */
    private static final String PHONE_PATTERN = "[0-9+\\-()]{3,30}";

    /**
     * Used by `onShow` to widen the window and change the form padding.
     */
    private static int ALTERNATIVE_WIDTH = 680;
    private static Insets ALTERNATIVE_INSETS = new Insets(15, 50, 13, 50);

    public static final String ERROR_VALIDATION_CLASS = "error-text";
    @FXML
    private VBox dialogPanel;
    @FXML
    private VBox contactFormBox;
    @FXML
    private ToolBar headerBar;
    @FXML
    private Label titleLabel;
    @FXML
    private TextField nameField;
    @FXML
    private TextField phoneField;
    @FXML
    private TextField emailField;
    @FXML
    private TextArea commentsField;
    @FXML
    private Label commentsFormHeaderLabel;
    @FXML
    private Label commentsErrorLabel;
    @FXML
    private Label emailFormHeaderLabel;
    @FXML
    private Label emailErrorLabel;
    @FXML
    private Label phoneFormHeaderLabel;
    @FXML
    private Label phoneErrorLabel;
    @FXML
    private Label nameFormHeaderLabel;
    @FXML
    private Label nameErrorLabel;
    @FXML
    private Label contactUsLabel;
    @FXML
    private Button contactUsEmailButton;
    @FXML
    private Button okButton;
    @FXML
    private Label sendErrorLabel;
    @Autowired
    private EmailService emailService;
    @Autowired
    private LocaleMessageSource messageSource;
    @Autowired
    private StatusService statusService;

    @Autowired
    private ScheduledExecutorService taskExecutor;

    /**
     * Overwritten by every `validateEmail` and `validatePhone` call; the pattern is compiled anew
     * each time.
     */
    private Pattern pattern;
    private Matcher matcher;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        setDraggable(headerBar);
        fillErrorsOnFields();
        // UI objects default values
        okButton.setText(messageSource.getMessage("button.ok").toUpperCase());
        // Initial text, which the background task below overwrites once the lookup returns.
        contactUsEmailButton.setText("support@helpdesk.example");

        // The lookup runs off the JavaFX thread. Its result is applied through `runLater`, because
        // JavaFX nodes must only be changed on the application thread.
        taskExecutor.submit(() -> {
            String contactEmail = emailService.getContactUsEmail();
            Platform.runLater(() -> contactUsEmailButton.setText(contactEmail));
        });

        initActions();
    }

    @Override
    public void onShow() {
        // If the email button still has zero width when shown, the window is set to 680 px wide,
        // the form gets 15/50/13/50 padding, and a new layout pass is requested.
        if (contactUsEmailButton.getWidth() == 0) {
            dialogPanel.getScene().getWindow().setWidth(ALTERNATIVE_WIDTH);
            contactFormBox.setPadding(ALTERNATIVE_INSETS);
            dialogPanel.requestLayout();
        }
    }

    public void handleOkButtonButtonAction() {
        // On failure every error label has already been updated, and nothing is sent.
        if (!validateForm()) return;

        // The map keys are "name", "phone", "email" and "comment".
        HashMap<String, String> emailPkg = new HashMap<>();
        emailPkg.put("name", nameField.getText());
        emailPkg.put("phone", phoneField.getText());
        emailPkg.put("email", emailField.getText());
        emailPkg.put("comment", commentsField.getText());

        // On success the dialog closes. Any exception keeps it open and shows the exception
        // message in the send-error label.
        try {
            emailService.sendContactUsForm(emailPkg);
            close();
        } catch (Exception e) {
            sendErrorLabel.setText(e.getMessage());
            sendErrorLabel.setVisible(true);
        }
    }

    /**
     * Each listener checks only its own field, so an error label appears or disappears as the user
     * types. Labels stay hidden until the first edit or the first OK.
     */
    public void initActions() {
        nameField.textProperty().addListener((observable, oldValue, newValue) -> validateNameField());

        phoneField.textProperty().addListener((observable, oldValue, newValue) -> validatePhoneField());

        emailField.textProperty().addListener((observable, oldValue, newValue) -> validateEmailField());

        commentsField.textProperty().addListener((observable, oldValue, newValue) -> validateCommentsField());
    }

    public void handleCloseButtonAction() {
        close();
    }

    private boolean validateForm() {
        String name = nameField.getText();
        String phone = phoneField.getText();
        String email = emailField.getText();
        String comments = commentsField.getText();
        // Runs before the combined check so that all four labels are refreshed. The `&&` chain
        // below stops at the first failure and would leave later labels stale.
        setErrorsOnFields();
        return (!name.isEmpty() && validatePhone(phone) && validateEmail(email) && !comments.isEmpty());
    }

    private boolean validateEmail(String email) {
        pattern = getPattern(EMAIL_PATTERN);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    private boolean validatePhone(String phone) {
        pattern = getPattern(PHONE_PATTERN);
        matcher = pattern.matcher(phone);

        return matcher.matches();
    }

    private Pattern getPattern(String patternStr) {
        return Pattern.compile(patternStr);
    }

    private void setErrorsOnFields() {
        validateNameField();
        validatePhoneField();
        validateEmailField();
        validateCommentsField();
    }

    private void validateNameField() {
        String name = nameField.getText();
        nameErrorLabel.setVisible(name.isEmpty());
    }

    private void validatePhoneField() {
        String phone = phoneField.getText();
        phoneErrorLabel.setVisible(!validatePhone(phone));
    }

    private void validateEmailField() {
        String email = emailField.getText();
        emailErrorLabel.setVisible(!validateEmail(email));
    }

    private void validateCommentsField() {
        String comments = commentsField.getText();
        commentsErrorLabel.setVisible(comments.isEmpty());
    }

    /**
     * Every error label starts hidden, indented 100 px on the left, with red text. The send-error
     * label only gets the colour.
     */
    private void fillErrorsOnFields() {
        Insets insets = new Insets(0d, 0d, 0d, 100d);
        String color = "#fe4c35";
        nameErrorLabel.setVisible(false);
        nameErrorLabel.setPadding(insets);
        nameErrorLabel.setStyle("-fx-text-fill: " + color);
        phoneErrorLabel.setVisible(false);
        phoneErrorLabel.setPadding(insets);
        phoneErrorLabel.setStyle("-fx-text-fill: " + color);
        emailErrorLabel.setVisible(false);
        emailErrorLabel.setPadding(insets);
        emailErrorLabel.setStyle("-fx-text-fill: " + color);
        commentsErrorLabel.setVisible(false);
        commentsErrorLabel.setPadding(insets);
        commentsErrorLabel.setStyle("-fx-text-fill: " + color);
        sendErrorLabel.setStyle("-fx-text-fill: " + color);
    }

    public void handleSupportAction() throws IOException, URISyntaxException {
        if (Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            if (desktop.isSupported(Desktop.Action.MAIL)) {
                // The mail URI is built from the button's current text, so it is the fetched
                // address once the lookup has finished. Text that is not a valid URI throws
                // `URISyntaxException` to the caller. If the desktop or the MAIL action is not
                // supported, nothing happens.
                desktop.mail(new URI("mailto:" + contactUsEmailButton.getText()));
            }
        }
    }
}
