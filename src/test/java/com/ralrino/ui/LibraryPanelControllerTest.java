/*
 * Drives the library panel of a newly opened main window through JavaFX lookups and button fires,
 * on calls each test creates in the program's CallService, and checks both the rows shown and the
 * data stored. Each test opens its window with showLibrary, whose stage puts the temporary licence
 * back when hidden, and hides that stage in a finally block. The helpers row, check and cellButton
 * find a call's rendered row and scroll it into view when it is not built yet, so callers poll
 * them through waitFor. Tests that change the sort order or page size set the recorded-descending
 * order back before they end, so the next test finds the library in that order.
 */
package com.ralrino.ui;

import static com.ralrino.RunningCallnote.bean;
import static com.ralrino.RunningCallnote.messages;
import static com.ralrino.RunningCallnote.onFx;
import static com.ralrino.RunningCallnote.waitFor;
import static com.ralrino.ui.SharingPanelsTest.hide;
import static com.ralrino.ui.SharingPanelsTest.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.ServerStandIn;
import com.ralrino.conversation.ConversationType;
import com.ralrino.dao.Call;
import com.ralrino.dao.Order;
import com.ralrino.dao.Page;
import com.ralrino.dao.RecordType;
import com.ralrino.entities.LicenseType;
import com.ralrino.entities.Message;
import com.ralrino.service.CallService;
import com.ralrino.service.SettingService;
import com.ralrino.service.account.LicenseService;
import com.ralrino.service.security.AccessCheckerObserver;
import com.ralrino.ui.table.cell.DateCell;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.web.HTMLEditor;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.junit.jupiter.api.Test;

/**
 * The library panel, its edit-info dialog and its share popup in the running program's main window (behind the
 * licence gate), driven through their buttons on calls made through the program's CallService.
 */
class LibraryPanelControllerTest {

    @Test
    void listsSortsSelectsReviewsAndDeletesCalls() throws Exception {
        // The three calls last 5, 65 and 125 seconds and are created a second apart. Only the
        // first is a video with a chat line and a snapshot.
        List<Call> calls = calls(3);
        Stage stage = showLibrary();
        try {
            LibraryPanelController library = bean(LibraryPanelController.class);
            TableView<Call> table = node(library, "#libraryTable");
            Call first = calls.get(0);
            // The first poll may only scroll the table, because row returns null until the row is
            // built.
            waitFor(() -> row(table, first) != null);
            String shown = onFx(() -> texts(row(table, first)));
            assertTrue(shown.contains(DateCell.DATE_FORMAT_LIGHT.format(first.getDate())), shown);
            // The participants "Ann0" and "Bob (bob0)" show as "Ann0, bob0", and the 5-second
            // length shows as 0:05.
            assertTrue(shown.contains("Ann0, bob0") && shown.contains("0:05"), shown);

            onFx(() -> {
                // Column index 3 is taken as the duration column, and sorting it must reach the
                // controller's page order, not just the table.
                TableColumn<Call, ?> duration = table.getColumns().get(3);
                duration.setSortType(TableColumn.SortType.DESCENDING);
                table.getSortOrder().setAll(Collections.singletonList(duration));
                return null;
            });
            // The table's descending sort is expected as the "length" field with a false flag in
            // the page's order.
            assertEquals(new Order("length", false), library.getPage().order);
            List<Call> order = onFx(() -> new ArrayList<>(table.getItems()));
            // Descending by length, 125 s comes before 65 s and 65 s before 5 s, so the calls
            // appear in the order 2, 1, 0.
            assertTrue(order.indexOf(calls.get(2)) < order.indexOf(calls.get(1))
                    && order.indexOf(calls.get(1)) < order.indexOf(first));

            fire(library, "#selectAllButton");
            // Select-all must check every call made here and raise the all-selected flag.
            // Deselect-all must clear both selection flags.
            waitFor(() -> library.getSelectedCalls().containsAll(calls) && library.hasAllSelection().get());
            fire(library, "#deselectAllButton");
            waitFor(() -> library.getSelectedCalls().isEmpty() && !library.hasSelection().get());

            waitFor(() -> row(table, first) != null);
            // The review button sits in the first call's row, so that row has to be rendered
            // first, which the wait above ensures.
            fx(() -> cellButton(table, first, "review").fire());
            PopupWindow review = (PopupWindow) onFx(() -> bean(LibraryPopupReviewController.class).getPopupStage());
            waitFor(review::isShowing);
            // Only the visible buttons are counted. The first call has a video, a chat message and
            // a snapshot, so all three kinds are offered.
            assertEquals(Arrays.asList("Video", "Chat", "Snapshots"), onFx(() -> review.getScene().getRoot()
                    .lookupAll(".button").stream().filter(Node::isVisible).map(button -> ((Button) button).getText())
                    .collect(Collectors.toList())));
            // the popup is placed for its paddings of 25 and 40 a button shown
            assertEquals(170, (int) onFx(bean(LibraryPopupReviewController.class)::setWindowWidth));
            onFx(() -> {
                // Both buttons are fired in one FX task. Chat writes the call's messages to a .txt
                // file, and the directory button is fired while the popup is still up.
                MainControllerTest.button(review.getScene().getRoot(), "Chat").fire();
                cellButton(table, first, "directory").fire();
                return null;
            });
            // the chat is written beside the recording and handed to the desktop, which refuses here (no desktop)
            File chat = new File(first.getFilePath().replace(".mp4", ".txt"));
            // The chat file is written later, so the test waits for it to exist and hold the
            // message before reading it in full.
            waitFor(() -> !review.isShowing() && chat.exists()
                    && FileUtils.readFileToString(chat, StandardCharsets.UTF_8).contains("hello"));
            // The chat line is written as the sender in brackets followed by the text.
            assertTrue(FileUtils.readFileToString(chat, StandardCharsets.UTF_8).contains("[Ann0] hello there"));

            Call deleted = calls.get(2);
            waitFor(() -> row(table, deleted) != null);
            // The 125-second call is deleted through its row's delete button, which asks for
            // confirmation by the single-call message.
            fx(() -> cellButton(table, deleted, "delete").fire());
            press(messages().getMessage("dialog.delete.selected.single"), messages().getMessage("button.yes"));
            // A confirmed delete takes the row out of the table and removes the recording file
            // from disk.
            waitFor(() -> !table.getItems().contains(deleted) && !deleted.getFile().exists());
            // After the delete, the service returns null when asked for the call's id.
            assertEquals(null, bean(CallService.class).getCallById(deleted.getId().toString()));
        } finally {
            onFx(() -> {
                // Puts back the recorded-descending order and clears the table's sort columns, so
                // later tests do not see rows sorted by length.
                bean(LibraryPanelController.class).getPage().order = new Order("recorded", false);
                return ((TableView<?>) node(bean(LibraryPanelController.class), "#libraryTable")).getSortOrder().setAll();
            });
            hide(stage);
        }
    }

    @Test
    void editButtonsNeedOneCheckedCallShareAndDeleteAny() throws Exception {
        List<Call> calls = calls(2);
        Stage stage = showLibrary();
        try {
            LibraryPanelController library = bean(LibraryPanelController.class);
            TableView<Call> table = node(library, "#libraryTable");
            fire(library, "#deselectAllButton");
            waitFor(() -> row(table, calls.get(1)) != null && library.getSelectedCalls().isEmpty());
            // The edit buttons need exactly one checked call. Forward and delete need at least
            // one.
            String[] edits = {"#editAudioButton", "#editInfoButton"};
            String[] any = {"#forwardButton", "#deleteButton"};
            awaitEnabled(library, false, edits);
            awaitEnabled(library, false, any);
            // With one checked call all four buttons are enabled. Checking a second call leaves
            // only forward and delete enabled.
            check(table, calls.get(1));
            awaitEnabled(library, true, edits);
            awaitEnabled(library, true, any);
            check(table, calls.get(0));
            awaitEnabled(library, false, edits);
            awaitEnabled(library, true, any);
            fire(library, "#deselectAllButton");
        } finally {
            hide(stage);
        }
    }

    @Test
    void aPageEmptiedByDeleteGivesWayToThePreviousOneAndThePagesAreCountedAgain() throws Exception {
        // Only the newest of the two new calls is kept. It is the last one created, a second after
        // the other.
        Call newest = calls(2).get(1);
        LibraryPanelController library = bean(LibraryPanelController.class);
        Stage stage = showLibrary();
        try {
            // the record panel in front: the library, out of sight, keeps its page size (once a growth it had
            // scheduled while in sight is done)
            fx(bean(MainController.class).getRecordingTabButton()::fire);
            Thread.sleep(3000);
            onFx(() -> {
                ((TableView<?>) node(library, "#libraryTable")).scrollTo(0);
                // The page size is one less than the number of stored calls, so in ascending
                // recorded order every call but the newest fits on page 0. The newest is left
                // alone on page 1. For example, 10 stored calls give pages of 9 and 1.
                Page page = library.getPage(0, bean(CallService.class).count(null) - 1);
                page.order = new Order("recorded", true);
                library.fill(page);
                return null;
            });
            // Two pages are expected from that size, whatever the number of calls stored.
            waitFor(() -> library.getPage().getCount() == 2);
            fx(library::handleLastButtonAction);
            // The last page must hold the newest call and nothing else. The page moves below go
            // back and forth between pages 0 and 1.
            waitFor(() -> library.getPage().getNumber() == 1 && library.getData().equals(Collections.singletonList(newest)));
            fx(library::handlePreviousButtonAction);
            waitFor(() -> library.getPage().getNumber() == 0 && !library.getData().contains(newest));
            fx(library::handleNextButtonAction);
            waitFor(() -> library.getPage().getNumber() == 1 && library.getData().contains(newest));
            fx(library::handleFirstButtonAction);
            waitFor(() -> library.getPage().getNumber() == 0 && !library.getData().contains(newest));
            // all selected, then one call of this page unchecked: it stays unchecked once another page is shown
            fire(library, "#selectAllButton");
            waitFor(() -> library.hasAllSelection().get() && !library.getData().isEmpty());
            Call unchecked = onFx(() -> library.getData().get(0));
            // The first call on page 0 is unchecked after select-all. The selection state must
            // hold across pages: page 1's newest call stays checked and the unchecked call stays
            // out.
            fx(() -> library.getSelection(unchecked).setValue(false));
            fx(library::handleLastButtonAction);
            waitFor(() -> library.getPage().getNumber() == 1);
            List<Call> selected = onFx(library::getSelectedCalls);
            assertTrue(selected.contains(newest) && !selected.contains(unchecked));

            // Deleting the only call on page 1 empties that page.
            fx(() -> library.delete(newest));
            press(messages().getMessage("dialog.delete.selected.single"), messages().getMessage("button.yes"));
            waitFor(() -> library.getData().isEmpty());
            // Going to the last page after the delete must show page 0 again, with the page count
            // recounted as 1.
            fx(library::handleLastButtonAction);
            waitFor(() -> library.getPage().getNumber() == 0 && library.getPage().getCount() == 1
                    && !library.getData().isEmpty());
        } finally {
            fire(library, "#deselectAllButton");
            // Puts back a 20-call page in recorded-descending order for the tests that follow.
            onFx(() -> library.getPage(0, 20).order = new Order("recorded", false));
            hide(stage);
        }
    }

    @Test
    void editInfoShowsAndStoresTitleTagsParticipantsAndNoteAndTheEditorEventsAreSent() throws Exception {
        Call call = calls(1).get(0);
        SettingService settings = bean(SettingService.class);
        // The email set here is the one the editor events must carry. It is cleared again in the
        // finally block.
        settings.setEmail("editor@example.com");
        Stage stage = showLibrary();
        try {
            EditCallDialogController dialog = openEditInfo(call, stage);
            TableView<Call> table = node(bean(LibraryPanelController.class), "#libraryTable");
            Pane view = (Pane) dialog.getView();
            TextField title = onFx(() -> (TextField) view.lookup("#titleField"));
            assertEquals(call.getTitle(), onFx(title::getText));
            // The participants box shows each participant's text, so "Bob (bob0)" must appear
            // among the labels and fields.
            assertTrue(onFx(() -> texts(view.lookup("#participantsBox"))).contains("Bob (bob0)"));

            onFx(() -> {
                // A title that is only a space is refused: the error box shows and the dialog
                // stays open.
                title.setText(" ");
                ((Button) view.lookup("#saveButton")).fire();
                return null;
            });
            assertTrue(onFx(() -> view.lookup("#titleErrorBox").isVisible() && dialog.getStage().isShowing()));

            onFx(() -> {
                title.setText("Budget review");
                TextField tag = (TextField) view.lookup("#tagsBox").lookup(".tags-editor-new");
                tag.setText("q3");
                // A typed carriage return commits the tag text "q3" in the tags editor.
                tag.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, "\r", "", KeyCode.UNDEFINED, false, false, false, false));
                ((HTMLEditor) view.lookup("#noteEditor")).setHtmlText("<p>Agenda</p>");
                ((Button) view.lookup("#saveButton")).fire();
                return null;
            });
            waitFor(() -> !dialog.getStage().isShowing());
            // The call is reloaded from the service, so the checks below read what was stored, not
            // the object the dialog edited.
            Call stored = bean(CallService.class).getCallById(call.getId().toString());
            assertEquals("Budget review", stored.getTitle());
            assertEquals(Collections.singletonList("q3"), stored.getTags());
            // The participants were not touched in the dialog and must be stored unchanged.
            assertEquals(call.getParticipants(), stored.getParticipants());
            assertTrue(stored.getNote().contains("Agenda"), stored.getNote());
            // The new title must also reach the row shown in the library table.
            assertEquals("Budget review", onFx(() -> row(table, call).getItem().getTitle()));
            for (String event : new String[]{"InfoEditorOpened", "InfoEditorSaved"}) {
                // Each of the two editor events must be logged as a SendMessage carrying the email
                // set above.
                assertEquals("editor@example.com", ServerStandIn.awaitLogged("SendMessage", event).getString("email"));
            }
        } finally {
            settings.setEmail(null);
            hide(stage);
        }
    }

    @Test
    void editInfoWithoutTheEditTextRightHasItsTitleDisabled() throws Exception {
        Call call = calls(1).get(0);
        // A regular licence is used here, where the title field must be disabled.
        Stage stage = showLibrary(LicenseType.REGULAR);
        try {
            EditCallDialogController dialog = openEditInfo(call, stage);
            assertTrue(onFx(() -> dialog.getView().lookup("#titleField").isDisabled()));
        } finally {
            hide(stage);
        }
    }

    /** Checks that call alone in the library shown on that stage and opens its edit-info dialog. */
    private static EditCallDialogController openEditInfo(Call call, Stage stage) throws Exception {
        LibraryPanelController library = bean(LibraryPanelController.class);
        TableView<Call> table = node(library, "#libraryTable");
        fire(library, "#deselectAllButton");
        // Deselect-all runs first so that the call checked below is the only one checked, which
        // the edit-info button requires.
        waitFor(() -> row(table, call) != null && library.getSelectedCalls().isEmpty());
        check(table, call);
        waitFor(() -> !node(library, "#editInfoButton").isDisabled());
        fire(library, "#editInfoButton");
        EditCallDialogController dialog = bean(EditCallDialogController.class);
        // The dialog must be owned by this test's main window stage, not by another window.
        waitFor(() -> dialog.getStage().isShowing() && dialog.getStage().getOwner() == stage);
        return dialog;
    }

    @Test
    void sharePopupHandsTheCheckedCallsToEmailAndTheStatusBarTellsIt() throws Exception {
        List<Call> calls = calls(2);
        Stage stage = showLibrary();
        try {
            LibraryPanelController library = bean(LibraryPanelController.class);
            TableView<Call> table = node(library, "#libraryTable");
            fire(library, "#deselectAllButton");
            waitFor(() -> row(table, calls.get(1)) != null && library.getSelectedCalls().isEmpty());
            check(table, calls.get(0));
            check(table, calls.get(1));
            // Both calls must be checked before forward is pressed, so the share popup receives
            // two calls.
            waitFor(() -> library.getSelectedCalls().size() == 2);
            fire(library, "#forwardButton");
            LibraryPopupShareSendController share = bean(LibraryPopupShareSendController.class);
            waitFor(() -> share.getPopupStage().isShowing());
            // the footer's popup points down to its button, and it can be placed again once its buttons are bound
            assertTrue(onFx(() -> share.getView().lookup("#downCorner").isVisible()));
            onFx(() -> {
                // Places the popup again after it is shown. The call must complete without error.
                share.setPosition(share.getPopupStage());
                return null;
            });
            onFx(() -> {
                Node popup = share.getView();
                ((Button) popup.lookup("#forwardEmailButton")).fire();
                ((CheckBox) popup.lookup("#audioBox")).setSelected(true);
                ((Button) popup.lookup("#sendButton")).fire();
                return null;
            });
            press(messages().getMessage("dialog.email.create"), messages().getMessage("button.yes"));

            // each call's .eml is written; opening it fails here, and the status bar says so
            for (Call call : calls) {
                // Each .eml file is expected beside its recording, with the same name and the
                // extension swapped.
                File email = new File(FilenameUtils.removeExtension(call.getFilePath()) + ".eml");
                waitFor(email::exists);
            }
            Node statusBar = onFx(() -> bean(MainController.class).getView().lookup("#statusFooterBox"));
            String noEmailProgram = SharingPanelsTest.noEmailProgram();
            // The status bar must end up showing the no-email-program message.
            waitFor(() -> texts(statusBar).contains(noEmailProgram));
        } finally {
            hide(stage);
        }
    }

    /** Calls of 5 s, 65 s, 125 s...; the first is a video (with its audio) with a chat line and a snapshot. */
    private static List<Call> calls(int count) throws Exception {
        // The length is 60·i + 5 seconds: 5, 65, 125 for i = 0, 1, 2.
        CallService service = bean(CallService.class);
        List<Call> calls = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Call call = service.create(i == 0 ? RecordType.Video : RecordType.Audio, ConversationType.ZOOM);
            // Each recording file gets 1000 zero bytes so that it exists on disk. The first call
            // also gets an .mp3 beside its .mp4 and a snapshot in its snapshot directory.
            FileUtils.writeByteArrayToFile(call.getFile(), new byte[1000]);
            call.setParticipants(Arrays.asList("Ann" + i, "Bob (bob" + i + ")"));
            call.setLength(60L * i + 5);
            if (i == 0) {
                FileUtils.writeByteArrayToFile(new File(call.getFilePath().replace(".mp4", ".mp3")), new byte[1000]);
                call.setMessages(Collections.singletonList(new Message("Ann0", "hello there", new Date())));
                FileUtils.writeByteArrayToFile(new File(service.getSnapDirectory(call), "snapshot.jpg"), new byte[10]);
            }
            service.saveOrUpdate(call);
            calls.add(call);
            // The one-second pause keeps each call's creation a second after the previous one, so
            // sorting by recorded time has no ties.
            Thread.sleep(1000);
        }
        return calls;
    }

    /** The main window on the library, for a premium licence (the edit-info fields and e-mail want one). */
    private static Stage showLibrary() throws Exception {
        return showLibrary(LicenseType.PREMIUM);
    }

    static Stage showLibrary(LicenseType type) throws Exception {
        LicenseService licence = bean(LicenseService.class);
        AccessCheckerObserver access = bean(AccessCheckerObserver.class);
        // The temporary licence type is applied and access is reloaded before the window is built,
        // so the panel is built under that licence.
        licence.setTemporaryLicenseType(type);
        access.reloadLicenseType();
        return onFx(() -> {
            Stage stage = new Stage();
            MainController main = bean(StageFactory.class).getMainWindow(stage);
            stage.show();
            main.getLibraryTabButton().fire();
            // Hiding the stage clears the temporary licence and reloads access, so a test's hide
            // call in finally also undoes the licence change.
            stage.setOnHidden(event -> {
                licence.setTemporaryLicenseType(null);
                access.reloadLicenseType();
            });
            return stage;
        });
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(LibraryPanelController library, String id) {
        // Looks up the id under the library's root panel. It returns null when no node matches,
        // and the unchecked cast lets callers take the node type they expect.
        return (T) library.getRootPanel().lookup(id);
    }

    static void fire(LibraryPanelController library, String id) throws Exception {
        fx(() -> ((Button) node(library, id)).fire());
    }

    private static void fx(Runnable action) throws Exception {
        onFx(() -> {
            action.run();
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    static TableRow<Call> row(TableView<Call> table, Call call) {
        // Only rows the table has rendered are searched, so a call scrolled out of view is not
        // found.
        TableRow<Call> shown = (TableRow<Call>) table.lookupAll(".table-row-cell").stream()
                .filter(row -> call.equals(((TableRow<Call>) row).getItem())).findFirst().orElse(null);
        if (shown == null && table.getItems().contains(call)) {
            // When the call is in the items but not rendered, the table scrolls to it and null is
            // still returned. A later poll then finds the built row.
            table.scrollTo(call);
        }
        return shown;
    }

    private static Button cellButton(TableView<Call> table, Call call, String styleClass) {
        // The button is found by the style classes "button" and the one given, such as review,
        // directory or delete. The row must already be shown, or row returns null here.
        return (Button) row(table, call).lookup(".button." + styleClass);
    }

    static void check(TableView<Call> table, Call call) throws Exception {
        waitFor(() -> row(table, call) != null);
        // The row is looked up again inside the FX task, because the table may rebuild its rows
        // between the wait and the click.
        fx(() -> ((CheckBox) row(table, call).lookup(".check-box")).fire());
    }

    private static String texts(Node node) {
        // lookupAll("*") takes the node itself and its whole subtree. Labeled texts and text field
        // contents are joined with "|", so a check can match text from any of them.
        return node.lookupAll("*").stream().filter(n -> n instanceof Labeled || n instanceof TextField)
                .map(n -> n instanceof Labeled ? ((Labeled) n).getText() : ((TextField) n).getText())
                .collect(Collectors.joining("|"));
    }

    private static void awaitEnabled(LibraryPanelController library, boolean enabled, String... ids) throws Exception {
        // Waits until every given button's disabled state is the opposite of the enabled flag. For
        // example, enabled=false waits until every button is disabled.
        waitFor(() -> Arrays.stream(ids).allMatch(id -> node(library, id).isDisabled() != enabled));
    }
}
