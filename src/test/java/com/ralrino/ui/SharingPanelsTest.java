/*
 * Drives the running program's main window through two sharing flows: the account panel, where a
 * connected GMAIL account is shown and disconnected, an EVERNOTE connection is tried and upload
 * and auto-send choices are ticked, and the library's stop handler, which with email auto-send on
 * leads through a confirmation and the share dialog to a written .eml file. Each test changes
 * settings on the shared SettingService and puts them back in its finally block, then hides the
 * window and every stage it owns. Status-bar messages reach the status list through a renderer
 * that showMainWindow adds, and awaitStatus polls that list; press and hide are also used by other
 * test classes.
 */
package com.ralrino.ui;

import static com.ralrino.RunningCallnote.bean;
import static com.ralrino.RunningCallnote.messages;
import static com.ralrino.RunningCallnote.onFx;
import static com.ralrino.RunningCallnote.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.conversation.ConversationType;
import com.ralrino.dao.Call;
import com.ralrino.dao.RecordType;
import com.ralrino.dao.SettingDao;
import com.ralrino.service.CallService;
import com.ralrino.service.SettingService;
import com.ralrino.service.StatusService;
import com.ralrino.service.account.AccountService;
import com.ralrino.service.account.AccountServiceResolver;
import com.ralrino.service.account.AccountType;
import com.ralrino.service.account.UploadType;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

/**
 * The account panel and the library's auto-send, in the running program's main window (behind the licence gate).
 */
class SharingPanelsTest {

    /**
     * Collects every message the status renderer is handed; a CopyOnWriteArrayList so the renderer
     * can add while awaitStatus reads from the test thread.
     */
    private final List<String> status = new CopyOnWriteArrayList<>();

    @Test
    void accountPanelShowsConnectsDisconnectsAndKeepsUploadChoices() throws Exception {
        LocaleMessageSource messages = messages();
        SettingService settings = bean(SettingService.class);
        // A stored token and account name make the panel show GMAIL as connected without any
        // sign-in step.
        settings.setSetting("gmail-token", "token");
        settings.setSetting("gmail-account", "me@gmail.example");
        Stage stage = showMainWindow();
        try {
            MainController main = bean(MainController.class);
            // Controls are touched only on the JavaFX thread, so the fire goes through onFx.
            onFx(() -> {
                main.getAccountTabButton().fire();
                return null;
            });
            AccountPanelController panel = bean(AccountPanelController.class);
            // Waits until the label reads the connected-as message built from the stored account
            // name, which shows the panel has loaded the settings.
            waitFor(() -> messages.getMessage("status.connected.as", "me@gmail.example").equals(panel.getStatusLabel(AccountType.GMAIL).getText()));
            // For each listed service only the connected one shows its status label, and every
            // other one shows its connect button instead.
            for (AccountService service : bean(AccountServiceResolver.class).getServices(true)) {
                boolean isGmail = service.getType() == AccountType.GMAIL;
                assertEquals(isGmail, onFx(() -> panel.getStatusLabel(service.getType()).isVisible()));
                assertEquals(!isGmail, onFx(() -> panel.getConnectButton(service.getType()).isVisible()));
            }

            // Disconnecting removes both stored GMAIL settings, so its connect button comes back;
            // connecting EVERNOTE puts up a dialog that is answered below.
            onFx(() -> {
                panel.getDisconnectButton(AccountType.GMAIL).fire();
                panel.getConnectButton(AccountType.EVERNOTE).fire();
                return null;
            });
            assertNull(settings.getSettingValue("gmail-token"));
            assertNull(settings.getSettingValue("gmail-account"));
            assertTrue(onFx(() -> panel.getConnectButton(AccountType.GMAIL).isVisible()));
            // The dialog is found by its service's own connect message and closed with OK, which
            // starts the connection attempt.
            press(bean(AccountServiceResolver.class).getService(AccountType.EVERNOTE).getDialogConnectMessage(), messages.getMessage("button.ok"));
            // the maker's server holds no Evernote token for this user
            awaitStatus(messages.getMessage("error.account.disconnected", messages.getMessage("evernote")));

            // Each box writes its setting as soon as it is ticked, so the stored values are read
            // straight after without waiting.
            onFx(() -> {
                panel.getUploadBox(AccountType.EVERNOTE, UploadType.TEXT).setSelected(true);
                panel.getUploadBox(AccountType.EVERNOTE, UploadType.AUDIO).setSelected(true);
                panel.getAutoSendBox(AccountType.EVERNOTE).setSelected(true);
                return null;
            });
            SettingDao stored = bean(SettingDao.class);
            // Upload types are kept as one pipe-joined string, here TEXT then AUDIO, and read back
            // as a list in that order; confirm was never set, so it stays false.
            assertEquals("TEXT|AUDIO", stored.queryForId("evernote-upload").getValue());
            assertTrue(stored.queryForId("evernote-auto-send").getValueBoolean());
            assertEquals(Arrays.asList(UploadType.TEXT, UploadType.AUDIO), settings.getUploads(AccountType.EVERNOTE, null));
            assertTrue(settings.getAutoSend(AccountType.EVERNOTE));
            assertFalse(settings.getConfirm(AccountType.EVERNOTE));
        } finally {
            // Puts the shared settings back so later tests in the same running program start with
            // no uploads and no auto-send.
            settings.setUploads(AccountType.EVERNOTE, null);
            settings.setSetting("evernote-auto-send", false);
            hide(stage);
        }
    }

    @Test
    void finishedCallIsHandedToEmailWhenAutoSendIsOn() throws Exception {
        LocaleMessageSource messages = messages();
        SettingService settings = bean(SettingService.class);
        // With email auto-send on, the library's stop handler asks whether to create an email for
        // the call.
        settings.setSetting("email-auto-send", true);
        Stage stage = showMainWindow();
        try {
            Call call = bean(CallService.class).create(RecordType.Video, ConversationType.ZOOM);
            // The call's file is written with 3000 zero bytes so it exists and is not empty when
            // the call is stopped.
            FileUtils.writeByteArrayToFile(call.getFile(), new byte[3000]);
            call.setNote("Agenda");

            bean(LibraryPanelController.class).onStop(call);
            press(messages.getMessage("dialog.email.create"), messages.getMessage("button.yes"));
            ShareController share = bean(ShareController.class);
            // The share controller is a bean, so the test waits until it is set to EMAIL and its
            // stage is showing, not just until it exists.
            waitFor(() -> share.getType() == AccountType.EMAIL && share.getStage().isShowing());
            onFx(() -> {
                // Ticks every enabled check box and unticks every disabled one, then confirms as
                // the OK button would.
                share.getView().lookupAll(".check-box").forEach(box -> ((CheckBox) box).setSelected(!box.isDisabled()));
                share.handleOkButtonButtonAction();
                return null;
            });

            // the .eml is written; opening it fails here, and the library says so
            awaitStatus(noEmailProgram());
            MimeMessage message;
            // The .eml sits beside the call's .mp4 under the same name; an empty-property Session
            // is enough to parse it and read its subject.
            try (InputStream input = new FileInputStream(call.getFilePath().replace(".mp4", ".eml"))) {
                message = new MimeMessage(Session.getInstance(new Properties()), input);
            }
            assertEquals(call.getTitle(), message.getSubject());
        } finally {
            settings.setSetting("email-auto-send", false);
            hide(stage);
        }
    }

    /**
     * Signs in with an email, registers the status renderer, and builds and shows the main window
     * on the JavaFX thread, returning its stage for hide.
     */
    private Stage showMainWindow() throws Exception {
        bean(SettingService.class).setEmail("me@example.org");
        bean(StatusService.class).addRenderer(messages -> messages.forEach(m -> status.add(m.getMessage())));
        return onFx(() -> {
            Stage stage = new Stage();
            bean(StageFactory.class).getMainWindow(stage);
            stage.show();
            return stage;
        });
    }

    /**
     * Hides every stage owned by the given one, such as dialogs a failed step left open, and then
     * the stage itself.
     */
    static void hide(Stage stage) throws Exception {
        onFx(() -> {
            // The window list is copied first because hiding a window removes it from the live
            // list being streamed.
            new ArrayList<>(Window.getWindows()).stream().filter(window -> window != stage && window instanceof Stage
                    && ((Stage) window).getOwner() == stage).forEach(Window::hide);
            stage.hide();
            return null;
        });
    }

    private void awaitStatus(String message) throws Exception {
        // Only an exact match of a whole status message counts.
        waitFor(() -> status.contains(message));
    }

    /** What the status bar says when the desktop has no program for the .eml written. */
    static String noEmailProgram() throws Exception {
        // The second message gets a lower-case first letter, so parts A and Bc give A: bc.
        return messages().getMessage("error.email.create") + ": "
                + StringUtils.uncapitalize(messages().getMessage("error.file-association"));
    }

    /** Presses the button of the dialog that shows the message, once it is shown. */
    static void press(String message, String button) throws Exception {
        // The condition fires at most one button and returns true only then, so the wait keeps
        // looking until the dialog has appeared.
        waitFor(() -> {
            // Windows are copied since the live list can change while a dialog is opening.
            for (Window window : new ArrayList<>(Window.getWindows())) {
                Node root = window.getScene().getRoot();
                if (window.isShowing() && root.lookupAll(".label").stream().anyMatch(label -> message.equals(((Labeled) label).getText()))) {
                    for (Node node : root.lookupAll(".button")) {
                        // Button text is matched ignoring case, so a caption shown in another case
                        // still matches.
                        if (button.equalsIgnoreCase(((Button) node).getText())) {
                            ((Button) node).fire();
                            return true;
                        }
                    }
                }
            }
            return false;
        });
    }
}
