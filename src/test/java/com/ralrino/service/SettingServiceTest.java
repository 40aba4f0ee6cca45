/*
 * Checks that settings survive a restart with their types, and how stored text is read as
 * booleans. The first test writes through one context and reads through a second on the same
 * temporary home; the second writes raw rows through the DAO and reads them back through the
 * service.
 */
package com.ralrino.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.conversation.ConversationType;
import com.ralrino.dao.Setting;
import com.ralrino.dao.SettingDao;

import java.io.File;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class SettingServiceTest extends StorageTest {

    @Test
    void settingsAreReadBackAfterRestartWithTheirTypes() throws Exception {
        // The same instant must come back equal after the restart, fractional part included.
        Timestamp time = Timestamp.valueOf("2024-05-06 07:08:09");
        try (AnnotationConfigApplicationContext context = start()) {
            SettingService settings = context.getBean(SettingService.class);
            settings.setResizable(true);
            settings.setPositionX(12.5);
            // A transcribe id is stored per file name, here under "Call 1.mp3".
            settings.setTranscribeId("Call 1.mp3", 1700000000123L);
            settings.setLanguageCompareTimestamp(time);
            // Window names are stored per conversation type; SKYPE, left unset, must read back as
            // an empty list.
            settings.setRecordWindowNames(ConversationType.ZOOM, Arrays.asList("Zoom Meeting", "Zoom Webinar"));
        }
        // The database is created under the temporary home, because StorageTest points user.home
        // there before the context starts.
        assertTrue(new File(home.toFile(), "Library/Application Support/Callnote/callnote.db").isFile());
        try (AnnotationConfigApplicationContext context = start()) {
            SettingService settings = context.getBean(SettingService.class);
            assertTrue(settings.isResizable());
            assertEquals(12.5, settings.getPositionX());
            assertEquals(1700000000123L, settings.getTranscribeId("Call 1.mp3"));
            assertEquals(time, settings.getLanguageCompareTimestamp());
            assertEquals(Arrays.asList("Zoom Meeting", "Zoom Webinar"), settings.getRecordWindowNames(ConversationType.ZOOM));
            assertEquals(Collections.emptyList(), settings.getRecordWindowNames(ConversationType.SKYPE));
            // These values were never written, so they show the defaults: false, 450, "watson" and
            // the Library/Callnote folder under home.
            assertFalse(settings.isMinimizeOnStartup());
            assertEquals(450, settings.getVideoHeight());
            assertEquals("watson", settings.getTranscriptionMethod());
            assertEquals(new File(home.toFile(), "Library/Callnote"), settings.getStoreDirectory());
        }
    }

    @Test
    void storedBooleansAreReadAsWritten() throws Exception {
        try (AnnotationConfigApplicationContext context = start()) {
            SettingService settings = context.getBean(SettingService.class);
            SettingDao settingDao = context.getBean(SettingDao.class);
            // Raw rows hold booleans as text: "0" must read false and "1" true.
            settingDao.createOrUpdate(new Setting("resizable", "0"));
            settingDao.createOrUpdate(new Setting("start-on-startup", "1"));
            settingDao.createOrUpdate(new Setting("skype-window-ratio", "true"));
            assertFalse(settings.isResizable());
            assertTrue(settings.isStartOnStartup());
            // The licence bean from StorageTest answers false for any BooleanProperty, so a
            // pro-only setting stored as "true" still reads false.
            assertFalse(settings.getWindowRatio(ConversationType.SKYPE), "a pro setting is off without a pro licence");
        }
    }
}
