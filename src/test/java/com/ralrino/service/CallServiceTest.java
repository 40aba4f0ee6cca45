/*
 * Checks the call library against a database in a temporary home: saving and reading back a call
 * across two context starts, copying and deleting it, paging with count and sort order, and
 * reading rows written outside the service. Each start opens a fresh context on the same home, so
 * anything read in the second context must have been stored by the first. Page objects carry size,
 * number and order into count and getCalls, and the tests read the page's hasMore and isLast after
 * count.
 */
package com.ralrino.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.conversation.ConversationType;
import com.ralrino.dao.Call;
import com.ralrino.dao.CallDao;
import com.ralrino.dao.Order;
import com.ralrino.dao.Page;
import com.ralrino.dao.RecordType;
import com.ralrino.entities.Message;
import com.ralrino.service.transcribe.ServiceType;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class CallServiceTest extends StorageTest {

    @Test
    void callIsKeptListedFoundAndDeleted() throws Exception {
        // Declared outside the first context so the second can look the call up by its file name
        // and check the file is gone after delete.
        File record;
        try (AnnotationConfigApplicationContext context = start()) {
            CallService calls = context.getBean(CallService.class);
            Call call = calls.create(RecordType.Audio, ConversationType.ZOOM);
            record = call.getFile();
            // Real content is written before saving so that delete later has an actual file to
            // remove.
            FileUtils.writeStringToFile(record, "audio", "UTF-8");
            call.setParticipants(Arrays.asList("bob", "Alice"));
            call.getMessages().add(new Message("bob", "hello", new Date(1700000000000L)));
            call.setLength(42L);
            call.setTranscription("hello bob");
            call.setLanguage("english_us");
            call.setTranscriptionService(ServiceType.GOOGLE_SPEECH);
            calls.saveOrUpdate(call);
            // The stored path is relative: the records folder plus the file name, joined with the
            // platform separator.
            assertEquals("records" + File.separator + record.getName(), context.getBean(CallDao.class)
                    .queryRaw("select filePath from calls").getFirstResult()[0]);
        }
        // A second context on the same home shows the call was written to the database, not only
        // held in memory.
        try (AnnotationConfigApplicationContext context = start()) {
            CallService calls = context.getBean(CallService.class);
            Page page = new Page();
            page.order = new Order("recorded", false);
            // count answers the number of pages, not rows: one call fills one page here, while in
            // the next test three calls at two per page give 2.
            assertEquals(1, calls.count(page));
            Call call = calls.getCalls(page).get(0);
            assertEquals(ConversationType.ZOOM, call.getType());
            assertEquals(RecordType.Audio, call.getMediaType());
            assertEquals(Arrays.asList("bob", "Alice"), call.getParticipants());
            assertEquals("hello", call.getMessages().get(0).getContent());
            assertEquals(42L, call.getLength());
            // a copy saved over the call keeps its transcription
            calls.saveOrUpdate(new Call(call));
            // This is still the only call on the page, so saving the copy replaced the stored row
            // instead of adding one.
            Call copy = calls.getCalls(page).get(0);
            assertEquals(Arrays.asList("hello bob", "english_us", ServiceType.GOOGLE_SPEECH),
                    Arrays.asList(copy.getTranscription(), copy.getLanguage(), copy.getTranscriptionService()));
            // getCall finds the call by its file name alone.
            Call found = calls.getCall(record.getName());
            assertEquals(call.getId(), found.getId());
            assertTrue(calls.exists(found));
            assertTrue(calls.delete(found));
            assertFalse(record.exists());
            // With the only call deleted, count with no page gives 0.
            assertEquals(0, calls.count(null));
        }
    }

    @Test
    void pagesCountAndOrder() throws Exception {
        try (AnnotationConfigApplicationContext context = start()) {
            CallService calls = context.getBean(CallService.class);
            // Created in the order carol, alice, Bob, which the id sort at the end relies on.
            for (String participant : Arrays.asList("carol", "alice", "Bob")) {
                Call call = calls.create(RecordType.Audio, ConversationType.SKYPE);
                call.setParticipants(Arrays.asList(participant));
                calls.saveOrUpdate(call);
            }
            Page page = new Page();
            page.size = 2;
            // Participant order ignores case: ascending gives alice, Bob, carol, whereas a
            // case-sensitive sort would put Bob first.
            page.order = new Order("participants", true);
            // Three calls at two per page make 2 pages, so the first page has more and the second
            // is last.
            assertEquals(2, calls.count(page));
            assertTrue(page.hasMore());
            assertEquals(Arrays.asList("alice", "Bob"), participants(calls.getCalls(page)));
            page.setNumber(1);
            assertTrue(page.isLast());
            assertEquals(Arrays.asList("carol"), participants(calls.getCalls(page)));
            // Descending, carol and Bob fill the first page, leaving alice alone on the second.
            page.order = new Order("participants", false);
            assertEquals(Arrays.asList("alice"), participants(calls.getCalls(page)));
            page.size = 3;
            page.setNumber(0);
            // Three per page fit all calls on one page; descending id puts the last created, Bob,
            // first.
            page.order = new Order("id", false);
            assertEquals(1, calls.count(page));
            assertFalse(page.hasMore());
            assertEquals(Arrays.asList("Bob", "alice", "carol"), participants(calls.getCalls(page)));
        }
    }

    @Test
    void storedColumnsAreReadBack() throws Exception {
        try (AnnotationConfigApplicationContext context = start()) {
            CallDao callDao = context.getBean(CallDao.class);
            callDao.executeRaw("alter table calls drop column source");
            // The row is written by raw SQL after the source column is dropped, with a media type
            // that names no RecordType constant.
            callDao.executeRaw("insert into calls (title, type) values ('old', 'Hologram')");
            callDao.setStoreDirectory(context.getBean(SettingService.class).getStoreDirectory());
            Call call = context.getBean(CallService.class).getAllCalls().get(0);
            // An unknown stored media type reads back as None instead of failing.
            assertEquals(RecordType.None, call.getMediaType());
            assertEquals(ConversationType.SKYPE, call.getType(), "the default of an added source column");
        }
    }

    /**
     * Takes the first participant of each call, in list order; every call in these tests has
     * exactly one.
     */
    private static List<String> participants(List<Call> calls) {
        return calls.stream().map(call -> call.getParticipants().get(0)).collect(Collectors.toList());
    }
}
