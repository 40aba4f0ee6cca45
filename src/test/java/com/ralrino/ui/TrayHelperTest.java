/*
 * Drives the tray's popup menu by calling its items' action listeners, since no tray icon exists
 * here: it hides and reopens the main window, starts and stops a recording of a running call app,
 * and answers No to the exit question. The menu is read from TrayHelper's private field, and items
 * are found by their localized labels. While recording, a listener on the library's list records
 * any change made off the JavaFX thread, and the test fails if there was one.
 */
package com.ralrino.ui;

import static com.ralrino.RunningCallnote.bean;
import static com.ralrino.RunningCallnote.messages;
import static com.ralrino.RunningCallnote.onFx;
import static com.ralrino.RunningCallnote.waitFor;
import static com.ralrino.ui.SharingPanelsTest.hide;
import static com.ralrino.ui.SharingPanelsTest.press;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.conversation.ConversationType;
import com.ralrino.dao.Call;
import com.ralrino.record.CallApp;
import com.ralrino.record.Recorder;
import com.ralrino.service.CallService;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/**
 * The tray menu of the running program (behind the licence gate). Under Xvfb no tray manager runs, so
 * SystemTray is unsupported and TrayHelper puts up no icon: its menu is driven here as the icon would show it, on a
 * call of the call app stand-in.
 */
class TrayHelperTest {

    @Test
    void trayMenuOpensStartsAndStopsRecordingAndAsksBeforeExit() throws Exception {
        // The menu is private, so reflection reads it from the TrayHelper bean.
        Field field = TrayHelper.class.getDeclaredField("menu");
        field.setAccessible(true);
        PopupMenu menu = (PopupMenu) field.get(bean(TrayHelper.class));
        Stage stage = onFx(() -> {
            Stage main = new Stage();
            bean(StageFactory.class).getMainWindow(main);
            main.show();
            return main;
        });
        try {
            // Hidden first so that the open item has a window to show again.
            onFx(() -> {
                stage.hide();
                return null;
            });
            click(menu, "tray.open");
            waitFor(stage::isShowing);

            // A call app process gives the recorder a call to record; it is hung up in the finally
            // below.
            Process app = CallApp.start(ConversationType.ZOOM, "zoomtray");
            Recorder recorder = bean(Recorder.class);
            Call call;
            // the library's table list is changed on the JavaFX thread only, while the call is recorded
            List<String> offFx = new CopyOnWriteArrayList<>();
            // Records the thread name of each list change that does not come from the JavaFX
            // thread.
            ListChangeListener<Call> watch = change -> {
                if (!Platform.isFxApplicationThread()) {
                    offFx.add(Thread.currentThread().getName());
                }
            };
            bean(LibraryPanelController.class).getData().addListener(watch);
            try {
                // The start item is polled until enabled before it is clicked.
                waitFor(() -> item(menu, "tray.start").isEnabled());
                click(menu, "tray.start");
                waitFor(() -> recorder.getCall() != null && recorder.getCall().isRecording());
                call = recorder.getCall();
                // Records for 1.5 s so the stopped call has a file and a stored length above zero.
                Thread.sleep(1500);
                click(menu, "tray.stop");
                waitFor(() -> !recorder.isStarted());
            } finally {
                // The listener is removed and the call hung up even when a step fails.
                bean(LibraryPanelController.class).getData().removeListener(watch);
                CallApp.hangUp(ConversationType.ZOOM, app);
            }
            assertTrue(offFx.isEmpty(), offFx.toString());
            // The file and stored length may come after the recorder stops, so they are waited
            // for.
            waitFor(() -> call.getFile().exists()
                    && bean(CallService.class).getCallById(call.getId().toString()).getLength() > 0);

            String exit = messages().getMessage("dialog.exit");
            click(menu, "tray.exit");
            // Answering No keeps the program running; the wait passes once the main window still
            // shows and no showing window has the exit question.
            press(exit, messages().getMessage("button.no"));
            waitFor(() -> stage.isShowing() && Window.getWindows().stream().noneMatch(window -> window.isShowing()
                    && window.getScene().getRoot().lookupAll(".label").stream()
                    .anyMatch(label -> exit.equals(((Labeled) label).getText()))));
        } finally {
            hide(stage);
        }
    }

    private static MenuItem item(PopupMenu menu, String key) throws Exception {
        String label = messages().getMessage(key);
        for (int i = 0; i < menu.getItemCount(); i++) {
            // Labels come from the message source, so the search matches the text the menu shows.
            if (label.equals(menu.getItem(i).getLabel())) {
                return menu.getItem(i);
            }
        }
        // A missing item fails the test with its label named.
        throw new AssertionError("No tray item " + label);
    }

    /** What a click on the item does: its action listeners get the event (they hand it on to the JavaFX thread). */
    private static void click(PopupMenu menu, String key) throws Exception {
        MenuItem item = item(menu, key);
        for (ActionListener listener : item.getActionListeners()) {
            // Each listener gets an action event with the item as source and its action command,
            // called on the test thread.
            listener.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
        }
    }
}
