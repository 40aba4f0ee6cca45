/*
 * Opens the running program's main window under a pro licence and checks the record panel: every
 * call detector has a tab button in the window. Firing each of the chosen app's four recording
 * boxes stores it in the settings. The app's process list is set first, since the boxes are waited
 * on until enabled. The finally block unticks the boxes and clears the process list and the
 * licence again.
 */
package com.ralrino.ui;

import static com.ralrino.RunningCallnote.bean;
import static com.ralrino.RunningCallnote.onFx;
import static com.ralrino.RunningCallnote.waitFor;
import static com.ralrino.ui.SharingPanelsTest.hide;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.conversation.CallDetector;
import com.ralrino.conversation.CallDetectorResolver;
import com.ralrino.conversation.ConversationType;
import com.ralrino.dao.SettingDao;
import com.ralrino.entities.LicenseType;
import com.ralrino.service.SettingService;
import com.ralrino.service.account.LicenseService;
import com.ralrino.service.security.AccessCheckerObserver;

import java.util.Collections;

import javafx.scene.control.CheckBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The record panel of the running program's main window (behind the licence gate): a tab per call app, whose boxes
 * are stored in the settings the recorder reads at its next start.
 */
class RecordPanelControllerTest {

    private static final ConversationType TYPE = ConversationType.HANGOUTS;

    @Test
    void eachCallAppTabStoresItsRecordingChoices() throws Exception {
        SettingService settings = bean(SettingService.class);
        LicenseService licence = bean(LicenseService.class);
        // the settings name the app's processes, as the maker's server would: its boxes can be changed then
        settings.setConversationProcesses(TYPE, Collections.singletonList("hangtest"));
        // the window ratio is a pro choice
        licence.setTemporaryLicenseType(LicenseType.PRO);
        // Access is reloaded after the licence change so that the pro-only box is enabled.
        bean(AccessCheckerObserver.class).reloadLicenseType();
        RecordPanelController panel = bean(RecordPanelController.class);
        Stage stage = onFx(() -> {
            Stage main = new Stage();
            // The recording tab is chosen before the window is shown, so the record panel is in
            // front from the start.
            bean(StageFactory.class).getMainWindow(main).getRecordingTabButton().fire();
            main.show();
            return main;
        });
        try {
            for (CallDetector detector : bean(CallDetectorResolver.class).getDetectors()) {
                // Each detector's tab button must belong to this window's scene.
                assertTrue(onFx(() -> panel.getTabButton(detector.getType()).getScene() == stage.getScene()));
            }
            onFx(() -> {
                panel.getTabButton(TYPE).fire();
                return null;
            });
            assertEquals(panel.getRecordPanel(TYPE), onFx(panel::getCurrentPanel));
            CheckBox[] boxes = {panel.getAutoRecordBox(TYPE), panel.getRecordVideoBox(TYPE),
                    panel.getReduceBorderBox(TYPE), panel.getDisableRecordBox(TYPE)};
            for (CheckBox box : boxes) {
                // A box may be disabled until the process list and licence take effect, so the
                // test waits before firing it.
                waitFor(() -> !box.isDisabled());
                onFx(() -> {
                    // Each box starts unticked, so one fire ticks it.
                    box.fire();
                    return null;
                });
            }

            SettingDao stored = bean(SettingDao.class);
            for (String suffix : new String[]{"-auto-record", "-record-video", "-window-ratio", "-disable-record"}) {
                // Each suffix's setting is read straight from the settings table, so the check
                // covers storage, not only the service's values.
                assertTrue(stored.queryForId(settings.getId(TYPE, suffix)).getValueBoolean(), suffix);
            }
            assertTrue(settings.getAutoRecord(TYPE) && settings.getRecordVideo(TYPE) && settings.getWindowRatio(TYPE));
            // Ticking "disable record" stores true, which the service then reports as recording
            // turned off for that app.
            assertFalse(settings.getRecord(TYPE));
        } finally {
            onFx(() -> {
                // The boxes are unticked so the stored settings go back to false for later tests.
                panel.getDisableRecordBox(TYPE).setSelected(false);
                panel.getReduceBorderBox(TYPE).setSelected(false);
                panel.getRecordVideoBox(TYPE).setSelected(false);
                panel.getAutoRecordBox(TYPE).setSelected(false);
                return null;
            });
            settings.setConversationProcesses(TYPE, Collections.emptyList());
            licence.setTemporaryLicenseType(null);
            bean(AccessCheckerObserver.class).reloadLicenseType();
            hide(stage);
        }
    }
}
