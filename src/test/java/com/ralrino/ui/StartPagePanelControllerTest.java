/*
 * Opens the licence window's start page and checks its sign-in: an empty email is refused at once
 * with the invalid-email message, while a well-formed one goes to the licence check, which refuses
 * it. After the refusal no email is saved and the page is still the scene's root.
 */
package com.ralrino.ui;

import static com.ralrino.RunningCallnote.bean;
import static com.ralrino.RunningCallnote.messages;
import static com.ralrino.RunningCallnote.onFx;
import static com.ralrino.RunningCallnote.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.ServerStandIn;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.service.SettingService;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

class StartPagePanelControllerTest {

    @Test
    void signInWantsAnEmailAndTheLicenceCheckRefusesIt() throws Exception {
        LocaleMessageSource messages = messages();
        Stage stage = onFx(() -> {
            Stage window = bean(StageFactory.class).getLicenseWindow(new Stage(), null);
            window.show();
            return window;
        });
        Parent page = stage.getScene().getRoot();
        Label error = (Label) page.lookup("#errorText");
        TextField email = (TextField) page.lookup("#emailField");
        Button signIn = (Button) page.lookup("#signInButton");

        onFx(() -> {
            email.setText("");
            signIn.fire();
            return null;
        });
        // The empty-email check is immediate here, so the label is read at once rather than
        // polled.
        assertEquals(messages.getMessage("start.page.invalid.email"), onFx(error::getText));

        onFx(() -> {
            email.setText("jane.doe@example.com");
            signIn.fire();
            return null;
        });
        String refusal = messages.getMessage("start.page.invalid.license");
        // The licence refusal arrives later, so the label is polled for it.
        waitFor(() -> refusal.equals(error.getText()));
        // The server side must have logged the licence check with exactly this email.
        ServerStandIn.awaitLogged("check-with-email-only-3tier", "jane.doe@example.com");
        // A refused licence leaves the stored email blank, and the unchanged root shows the page
        // did not move on.
        assertTrue(StringUtils.isBlank(bean(SettingService.class).getEmail()));
        assertEquals(page, onFx(() -> stage.getScene().getRoot()));
        onFx(() -> {
            stage.hide();
            return null;
        });
    }
}
