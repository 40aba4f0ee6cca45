package com.ralrino.ui;

import static com.ralrino.RunningCallnote.bean;
import static com.ralrino.RunningCallnote.onFx;
import static com.ralrino.RunningCallnote.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.ServerStandIn;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class ContactControllerTest {

    @Test
    void contactUsFromTheLicenceWindowChecksItsFieldsAndDeliversTheForm() throws Exception {
        Stage start = onFx(() -> {
            // The licence window gets a fresh owner stage and null as its second argument.
            Stage window = bean(StageFactory.class).getLicenseWindow(new Stage(), null);
            window.show();
            return window;
        });
        ContactController contact = open(start, start.getScene().getRoot(), "Contact us");
        Parent dialog = (Parent) contact.getView();
        Button ok = (Button) dialog.lookup("#okButton");
        // With every field empty, OK must show both the name error and the email error.
        onFx(() -> {
            ok.fire();
            return null;
        });
        assertTrue(onFx(() -> visible(dialog, "#nameErrorLabel") && visible(dialog, "#emailErrorLabel")));

        // "jane.doe@" has no domain, so the name error clears but the email error stays.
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

        // With a complete address the form is sent and the dialog closes.
        onFx(() -> {
            type(dialog, "#emailField", "jane.doe@example.com");
            ok.fire();
            return null;
        });
        // The dialog closing is what signals that the form was sent. Only after that is each typed
        // value looked for in the mailbox.
        waitFor(() -> !contact.getStage().isShowing());
        String mailbox = ServerStandIn.mailbox();
        for (String field : new String[]{"Jane Doe", "+15550100", "jane.doe@example.com", "The recording stops after a minute."}) {
            assertTrue(mailbox.contains(field), mailbox);
        }
        // The licence window is hidden so it does not remain open for later tests.
        onFx(() -> {
            start.hide();
            return null;
        });
    }

    @Test
    void contactUsFromTheMainWindowDeliversTheForm() throws Exception {
        Stage stage = onFx(() -> {
            Stage window = new Stage();
            // The library tab is opened so that the panel holding the contact link is in place
            // before the window shows.
            bean(StageFactory.class).getMainWindow(window).getLibraryTabButton().fire();
            window.show();
            return window;
        });
        // Here the link is searched inside the library panel, whose text differs from the licence
        // window's link.
        ContactController contact = open(stage, bean(LibraryPanelController.class).getRootPanel(), "Problems? Contact us");
        Parent dialog = (Parent) contact.getView();
        onFx(() -> {
            type(dialog, "#nameField", "John Roe");
            type(dialog, "#phoneField", "+15550199");
            type(dialog, "#emailField", "john.roe@example.com");
            type(dialog, "#commentsField", "Where are my recordings kept?");
            ((Button) dialog.lookup("#okButton")).fire();
            return null;
        });
        waitFor(() -> !contact.getStage().isShowing());
        assertTrue(ServerStandIn.mailbox().contains("Where are my recordings kept?"));
        onFx(() -> {
            stage.hide();
            return null;
        });
    }

    /** Follows the panel's link to the dialog, which shows the address that the server gives. */
    private static ContactController open(Stage window, Parent panel, String link) throws Exception {
        onFx(() -> {
            // findFirst().get() throws if no link has the text given. The cast assumes every node
            // with the hyperlink style class is a Hyperlink.
            Node shown = panel.lookupAll(".hyperlink").stream()
                    .filter(node -> link.equals(((Hyperlink) node).getText())).findFirst().get();
            ((Hyperlink) shown).fire();
            return null;
        });
        // The controller is a single bean, so both tests check the same dialog instance.
        ContactController contact = bean(ContactController.class);
        String address = ServerStandIn.setting("contact.email");
        // Checking the owner confirms that the dialog opened from the window given, not from a
        // window left over from another test.
        waitFor(() -> contact.getStage().isShowing() && contact.getStage().getOwner() == window
                && address.equals(((Labeled) ((Parent) contact.getView()).lookup("#contactUsEmailButton")).getText()));
        return contact;
    }

    private static boolean visible(Parent dialog, String id) {
        // lookup gives null for an id that is not present, so a missing node fails here with a
        // NullPointerException.
        return dialog.lookup(id).isVisible();
    }

    private static void type(Parent dialog, String id, String text) {
        ((TextInputControl) dialog.lookup(id)).setText(text);
    }
}
