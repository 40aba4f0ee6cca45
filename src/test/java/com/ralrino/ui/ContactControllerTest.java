package com.ralrino.ui;

import static com.ralrino.RunningCallnote.bean;
import static com.ralrino.RunningCallnote.messages;
import static com.ralrino.RunningCallnote.onFx;
import static com.ralrino.RunningCallnote.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.config.LocaleMessageSource;

import java.util.Arrays;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class ContactControllerTest {

    @Test
    void contactUsChecksItsFieldsAndSaysWhyItCannotSend() throws Exception {
        LocaleMessageSource messages = messages();
        Stage start = onFx(() -> {
            Stage window = bean(StageFactory.class).getLicenseWindow(new Stage(), null);
            window.show();
            Node link = window.getScene().getRoot().lookupAll(".hyperlink").stream()
                    .filter(node -> "Contact us".equals(((Hyperlink) node).getText())).findFirst().get();
            ((Hyperlink) link).fire();
            return window;
        });
        ContactController contact = bean(ContactController.class);
        Parent dialog = (Parent) contact.getView();
        assertTrue(onFx(() -> contact.getStage().isShowing() && contact.getStage().getOwner() == start));

        Button ok = (Button) dialog.lookup("#okButton");
        onFx(() -> {
            ok.fire();
            return null;
        });
        assertTrue(onFx(() -> visible(dialog, "#nameErrorLabel") && visible(dialog, "#emailErrorLabel")));

        onFx(() -> {
            type(dialog, "#nameField", "Jane Doe");
            type(dialog, "#phoneField", "+15550100");
            type(dialog, "#emailField", "jane.doe@");
            type(dialog, "#commentsField", "The recording stops after a minute.");
            ok.fire();
            return null;
        });
        assertFalse(onFx(() -> visible(dialog, "#nameErrorLabel")));
        assertTrue(onFx(() -> visible(dialog, "#emailErrorLabel")));

        Label sendError = (Label) dialog.lookup("#sendErrorLabel");
        onFx(() -> {
            type(dialog, "#emailField", "jane.doe@example.com");
            ok.fire();
            return null;
        });
        waitFor(() -> sendError.isVisible());
        assertTrue(Arrays.asList(messages.getMessage("no.internet.connection"), messages.getMessage("error.email.contact.us"))
                .contains(onFx(sendError::getText)));
        assertTrue(onFx(() -> contact.getStage().isShowing()));
        onFx(() -> {
            contact.handleCloseButtonAction();
            start.hide();
            return null;
        });
        assertFalse(onFx(() -> contact.getStage().isShowing()));
    }

    private static boolean visible(Parent dialog, String id) {
        return dialog.lookup(id).isVisible();
    }

    private static void type(Parent dialog, String id, String text) {
        ((TextInputControl) dialog.lookup(id)).setText(text);
    }
}
