/*
 * Runs the start page, where the user signs in with an email address. On initialize it lays out
 * the header, the body with the login form, and the footer, sets upper-case, theme-dependent
 * labels and prefills the email saved in settings. Signing in works from the button or by pressing
 * Enter in the field. It trims and checks the address, stores it, shows the progress indicator and
 * runs licenseService.checkEmailOnly on taskExecutor. Success opens the main window on the FX
 * thread; failure clears the stored email, hides the progress indicator and shows an error. The
 * other handlers open licenseService URLs in the system browser or show the contact dialog.
 */
package com.ralrino.ui;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.service.LicenseValidationException;
import com.ralrino.service.SettingService;
import com.ralrino.service.account.exceptions.ConnectException;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class StartPagePanelController extends AbstractController implements Initializable {

    private static final Logger LOGGER = Logger.getLogger(StartPagePanelController.class);
    @FXML
    private VBox startPagePanel;

    @FXML
    private VBox footer;

    @FXML
    private VBox loginFormBox;

    @FXML
    private VBox headerLogoImageBox;

    @FXML
    private HBox headerLogoImageHBox;

    @FXML
    private HBox headerLogoImageHHBox;

    @FXML
    private VBox bodyVBox;

    @FXML
    private VBox faqBox;

    @FXML
    private HBox headerBox;

    @FXML
    private HBox loginFormHeaderBox;

    @FXML
    private HBox bodyHBox;

    @FXML
    private HBox errorBox;

    @FXML
    private HBox signInBox;

    @FXML
    private HBox contactUsBox;

    @FXML
    private Button upgradeButton;

    @FXML
    private Button registrationButton;

    @FXML
    private Button signInButton;

    @FXML
    private Label loginFormHeaderLabel;

    @FXML
    private Label errorText;

    @FXML
    private Label footerVersion;

    @FXML
    private Label freeLabel;

    @FXML
    private TextField emailField;

    @FXML
    private ProgressIndicator progress;


    @Autowired
    private SettingService settingService;

    @Autowired
    private LocaleMessageSource messageSource;

    @Autowired
    private StageFactory stageFactory;

    @Autowired
    private ScheduledExecutorService taskExecutor;
    @Autowired
    private ThemeResolver themeResolver;
    @Value("${app.name}")
    private String appName;
    @Value("${app.version}")
    private String appVersion;

	
	/**
	 * The progress indicator starts hidden and is shown only while a sign-in check is running.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
	    setDraggable(startPagePanel);
        progress.visibleProperty().setValue(false);
        fillHeader();
        fillBody();
        fillFooter();
    }

    /**
     * Any IOException from the desktop browser is only logged, and the page stays unchanged.
     */
    public void handleUpgradeButton() {
        String url = licenseService.getUpgradePayUrl();
        try {
            Desktop.getDesktop().browse(URI.create(url));
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    public void handleRegistrationButton() {
        String url = licenseService.getServerRegistrationUrl();
        try {
            Desktop.getDesktop().browse(URI.create(url));
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    public void handleSignInButton() {
	    signIn();
    }

    private void signIn() {
        // StringUtils.trim returns null for a null text, and isEmail rejects null and empty input
        // before the regex is applied.
        final String email = StringUtils.trim(emailField.getText());
        if (!isEmail(email)) {
            showError(messageSource.getMessage("start.page.invalid.email"));
            return;
        }
        // The address is saved before the background check runs, and every failure path resets it
        // to null, so a rejected address is not left in settings.
        settingService.setEmail(email);
        progress.visibleProperty().setValue(true);
        // The check runs off the FX thread so the UI stays responsive, and every UI change from
        // inside it goes through Platform.runLater. On success the progress indicator is not
        // hidden, because the window is replaced.
        taskExecutor.submit(() -> {
                try {
                    if (licenseService.checkEmailOnly()) {
                         Platform.runLater(this::goToMain);
                    } else {
                        settingService.setEmail(null);
                        LOGGER.error("Can not validate email :" + email);
                        // These are two separate runLater tasks, and they run in the order they
                        // are posted, so the spinner is hidden before the error appears.
                        Platform.runLater(() -> progress.visibleProperty().setValue(false));
                        Platform.runLater(() -> showError(messageSource.getMessage("start.page.invalid.license")));
                    }
                } catch (ConnectException | LicenseValidationException e) {
                    settingService.setEmail(null);
                    LOGGER.error(e.getMessage(), e);
                    Platform.runLater(() -> progress.visibleProperty().setValue(false));
                    // The exception's own message is shown; if it is null or blank, showError
                    // ignores it and only the spinner is hidden.
                    Platform.runLater(() -> showError(e.getMessage()));
                }
        });

	}

    /**
     * Blank or null text is ignored, and the error box is never hidden here, so once shown it
     * stays visible with the latest message.
     */
    public void showError(String error) {
        if (StringUtils.isNotBlank(error)) {
            errorBox.setVisible(true);
            errorText.setText(error);
        }
    }

    private void goToMain() {
        // The current window is cast to Stage and handed to the factory, which switches it to the
        // main window.
        stageFactory.getMainWindow((Stage) getWindow());
    }

    private boolean isEmail(String email) {
        if (StringUtils.isEmpty(email)) {
            return false;
        }
        final String EMAIL_PATTERN =
                "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-\\+]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    public void handleContactUsButton() {
        // The dialog is owned by the panel's window, so the panel must already be attached to a
        // scene.
        stageFactory.getContactUsDialog(startPagePanel.getScene().getWindow()).getStage().show();
    }

    private void fillHeader() {
        headerBox.setSpacing(5);
        headerBox.setAlignment(Pos.CENTER);
        upgradeButton.setText(messageSource.getMessage("start.page.header.upgrade.btn").toUpperCase());
        // The free label is upper-cased only in the LIGHT theme, and the upgrade button text is
        // upper-cased in every theme.
        if (Theme.LIGHT.equals(themeResolver.getTheme())) {
            freeLabel.setText(freeLabel.getText().toUpperCase());
        }
    }

    private void fillBody() {
        bodyVBox.setSpacing(30);
        bodyVBox.setAlignment(Pos.CENTER);
        bodyHBox.setAlignment(Pos.CENTER);
        // Example: a panel preferred height of 600 and a header preferred height of 50 give 600 -
        // 50 * 2 = 500 for the body row.
        bodyHBox.setPrefHeight(startPagePanel.getPrefHeight() - headerBox.getPrefHeight() * 2);
        // The two logo boxes may not be injected from the loaded layout, so each one is
        // null-checked before use. The negative spacing pulls the children closer together.
        if (headerLogoImageBox != null) {
            headerLogoImageBox.setAlignment(Pos.BASELINE_RIGHT);
            headerLogoImageBox.setSpacing(-10D);
        }
        if (headerLogoImageHBox != null) {
            headerLogoImageHBox.setAlignment(Pos.BASELINE_RIGHT);
            headerLogoImageHBox.setSpacing(-10D);
        }
        if (Theme.DARK.equals(themeResolver.getTheme())) {
            registrationButton.setText(messageSource.getMessage("dialog.license.click.here").toUpperCase());
        }
        contactUsBox.setAlignment(Pos.BASELINE_LEFT);
        contactUsBox.setSpacing(-5);
        faqBox.setAlignment(Pos.BASELINE_LEFT);
        faqBox.setSpacing(-10);
        fillForm();
    }

    private void fillForm() {
        loginFormBox.setSpacing(10);
        loginFormHeaderBox.setAlignment(Pos.BASELINE_LEFT);
        loginFormHeaderBox.setSpacing(-5);
        loginFormHeaderBox.setPadding(new Insets(0, 0, 10, 0));
        if (Theme.DARK.equals(themeResolver.getTheme())) {
            loginFormHeaderLabel.setText(messageSource.getMessage("dialog.license.not.registered").toUpperCase());
        }
        errorBox.setSpacing(5);
        errorBox.setAlignment(Pos.BASELINE_LEFT);
        // The error box starts visible only if the layout already put non-blank text into
        // errorText.
        errorBox.setVisible(StringUtils.isNotBlank(errorText.getText()));
        signInBox.setAlignment(Pos.BASELINE_RIGHT);
        signInButton.setText(messageSource.getMessage("start.page.login.sign.in").toUpperCase());
        // This prefills the last saved email; after a failed sign-in that value is null, so the
        // field comes up empty.
        emailField.setText(settingService.getEmail());
    }

    private void fillFooter() {
        footer.setAlignment(Pos.BOTTOM_CENTER);
        footerVersion.setText(appName + " " + appVersion);
    }

    /**
     * Pressing Enter in the email field goes through the same validation and check as the sign-in
     * button.
     */
    public void handleEmailFieldAction() {
	    signIn();
    }

    public void handleKandaAction() {
        String url = licenseService.getDeveloperSiteUrl();
        try {
            // Unlike the other link handlers, this one uses new URI, which throws the checked
            // URISyntaxException; that exception is logged like an IOException.
            Desktop.getDesktop().browse(new URI(url));
        } catch (IOException | URISyntaxException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }
}
