/*
 * Opens the running program's main window to check that its tabs switch panels and that the logout
 * dialog signs out. Exiting through that dialog is checked in a separate JVM started on this
 * class's main, and that run must end with exit code 0 within three minutes. Two shorter tests
 * check that the status service drops cleared messages from its renderers and that the version
 * service compares three-part version numbers.
 */
package com.ralrino.ui;

import static com.ralrino.RunningCallnote.bean;
import static com.ralrino.RunningCallnote.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.service.StatusService;
import com.ralrino.service.VersionService;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class MainControllerTest {

    @Test
    void tabsSwitchPanelsAndTheLogoutDialogSignsOut() throws Exception {
        Stage stage = onFx(Stage::new);
        MainController main = onFx(() -> {
            MainController controller = bean(StageFactory.class).getMainWindow(stage);
            stage.show();
            return controller;
        });

        // Each tab must show its panel, by id, in the main window's scene and mark the tab as
        // selected.
        assertShows(main, main.getLibraryTabButton(), "libraryPanel");
        assertShows(main, main.getAccountTabButton(), "accountPanel");
        assertShows(main, main.getRecordingTabButton(), "recordPanel");

        LogoutDialogController logout = bean(LogoutDialogController.class);
        onFx(() -> {
            button(main.getView(), "Sign out").fire();
            return null;
        });
        assertTrue(onFx(() -> logout.getStage().isShowing() && logout.getStage().getOwner() == stage));
        onFx(() -> {
            ((Button) logout.getView().lookup("#logoutButtonSignOut")).fire();
            return null;
        });
        // Signing out replaces the stage's root with the start page and closes the dialog, while
        // the window stays open.
        assertEquals("startPagePanel", onFx(() -> stage.getScene().getRoot().getId()));
        assertTrue(onFx(() -> !logout.getStage().isShowing() && stage.isShowing()));
        onFx(() -> {
            stage.hide();
            return null;
        });
    }

    @Test
    void theLogoutDialogExitsTheProgram() throws Exception {
        File log = File.createTempFile("callnote-exit", ".log");
        log.deleteOnExit();
        // The child JVM uses this JVM's java binary and class path, with its output and errors
        // written to the temporary log. The log's path is given in any failure message.
        Process program = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), MainControllerTest.class.getName())
                .redirectErrorStream(true).redirectOutput(log).start();
        assertTrue(program.waitFor(3, TimeUnit.MINUTES), log.getPath());
        // Exit code 0 can only come from the Exit button. If the program does not end, main exits
        // with code 3 after a minute.
        assertEquals(0, program.exitValue(), log.getPath());
    }

    @Test
    void clearedStatusMessagesAreRenderedAway() throws Exception {
        StatusService status = bean(StatusService.class);
        AtomicReference<List<String>> shown = new AtomicReference<>();
        status.addRenderer(messages -> shown.set(messages.stream().map(StatusService.Message::getMessage).collect(Collectors.toList())));
        // The renderer must be called as soon as a message is appended, since the next line reads
        // what it rendered without waiting.
        status.appendOk("Saved");
        assertTrue(shown.get().contains("Saved"));
        status.clearMessages();
        // After clearing, the renderer is called again with a list that no longer holds "Saved".
        assertFalse(shown.get().contains("Saved"), shown.get().toString());
    }

    @Test
    void aLaterBuildOfThreeNumbersIsANewVersion() throws Exception {
        VersionService version = bean(VersionService.class);
        version.setLatest("1.0.1", "https://recorder-server.example/callnote-1.0.1.dmg");
        // The test expects 1.0.1 to count as newer than the running version and 1.0.0 not to, so
        // the running version must be at least 1.0.0 and below 1.0.1.
        assertTrue(version.hasNewVersion().get());
        version.setLatest("1.0.0", "https://recorder-server.example/callnote-1.0.0.dmg");
        assertFalse(version.hasNewVersion().get());
    }

    /** Runs in a JVM of its own: opens the main window and its logout dialog, and presses Exit. */
    public static void main(String[] args) throws Exception {
        Stage stage = onFx(Stage::new);
        onFx(() -> {
            MainController main = bean(StageFactory.class).getMainWindow(stage);
            stage.show();
            button(main.getView(), "Sign out").fire();
            ((Button) bean(LogoutDialogController.class).getView().lookup("#logoutButtonExit")).fire();
            return null;
        });
        // If the Exit button does not end the program within a minute, the program exits with 3 so
        // the parent test fails instead of waiting.
        Thread.sleep(TimeUnit.MINUTES.toMillis(1));
        System.exit(3);
    }

    private static void assertShows(MainController main, Button tab, String panel) throws Exception {
        // The tab is fired and the current panel read in one FX task, so the panel read is the one
        // that tab chose.
        Node shown = onFx(() -> {
            tab.fire();
            return main.getCurrentPanel();
        });
        assertEquals(panel, shown.getId());
        assertTrue(onFx(() -> shown.isVisible() && shown.getScene() == main.getView().getScene()
                && tab.getStyleClass().contains("selected")));
    }

    static Button button(Node view, String text) {
        // Returns the first button whose text matches exactly. If none matches, get() throws
        // NoSuchElementException.
        return (Button) view.lookupAll(".button").stream().filter(node -> text.equals(((Button) node).getText()))
                .findFirst().get();
    }
}
