/*
 * Implements call persistence over an ORMLite DAO and maps each call to its files via directories
 * from SettingService. exists normalises a call's filePath to a canonical path and gates
 * getRecords, which feeds deletion, substitute naming and the audio lookups, so those see only
 * files present on disk. Both delete methods remove rows before files, and the bulk one hands file
 * removal to the executor. create stamps a new call with the current date, derives its record path
 * from the media type and inserts the row.
 */
package com.ralrino.service;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.ralrino.Constant;
import com.ralrino.FileHelper;
import com.ralrino.conversation.ConversationType;
import com.ralrino.dao.Call;
import com.ralrino.dao.CallDao;
import com.ralrino.dao.Page;
import com.ralrino.dao.RecordType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CallServiceImpl implements CallService {
    @Autowired
    private CallDao callDao;

    @Autowired
    private SettingService settingService;

    @Autowired
    private ScheduledExecutorService taskExecutor;

    private static final Logger LOGGER = Logger.getLogger(CallServiceImpl.class);

    /**
     * A null page returns every call with no ordering or window; otherwise, for example, number 2
     * and size 20 give offset 40 and limit 20.
     */
    @Override
    public List<Call> getCalls(Page page) throws SQLException {
        QueryBuilder<Call, Long> builder = callDao.queryBuilder();
        if (page != null) {
            if (page.order != null) {
                // Only the participants column goes through a raw ORDER BY clause; its name is
                // matched ignoring case but inserted into the SQL as given.
                if (StringUtils.equalsIgnoreCase(page.order.getColumn(), "participants")) {
                    // Case-insensitive ordering
                    builder.orderByRaw(page.order.getColumn() + " COLLATE NOCASE " + (page.order.isAscending() ? "ASC" : "DESC"));
                } else {
                    builder.orderBy(page.order.getColumn(), page.order.isAscending());
                }
            }
            builder.offset(Long.valueOf(page.getNumber() * page.size)).limit(Long.valueOf(page.size));
        }
        return callDao.query(builder.prepare());
    }

    /**
     * LIKE match of fileName anywhere in filePath, returning the first row or null; '%' and '_' in
     * fileName act as wildcards, so 'Call A_1' also matches a path containing 'Call AX1'.
     */
    @Override
    public Call getCall(String fileName) throws SQLException {
        QueryBuilder<Call, Long> builder = callDao.queryBuilder();
        return callDao.queryForFirst(builder.where().like("filePath", "%" + fileName + "%").prepare());
    }

    /**
     * LIKE without added wildcards acts as equality unless id itself contains '%' or '_'.
     */
    @Override
    public Call getCallById(String id) throws SQLException {
        QueryBuilder<Call, Long> builder = callDao.queryBuilder();
        return callDao.queryForFirst(builder.where().like("id", id).prepare());
    }

    @Override
    public List<Call> getAllCalls() throws SQLException {
        QueryBuilder<Call, Long> builder = callDao.queryBuilder();
        return callDao.query(builder.prepare());
    }

    /**
     * With a page, returns the page count rounded up and stores it on the page: 45 rows at size 20
     * give 2, plus 1 for the remainder 5, so 3. A zero page size throws ArithmeticException.
     */
    @Override
    public long count(Page page) throws SQLException {
        long count = callDao.countOf();
        if (page != null) {
            page.setCount(count / page.size);
            if (count % page.size > 0) {
                page.setCount(page.getCount() + 1);
            }
            return page.getCount();
        }
        return count;
    }

    @Override
    public Dao.CreateOrUpdateStatus saveOrUpdate(Call call) throws SQLException {
        return callDao.createOrUpdate(call);
    }

    /**
     * Tries the path under the store directory, then as given; each existing candidate overwrites
     * filePath with its canonical path, so when both exist the as-given file wins. A failed
     * canonical lookup is only logged and still counts as found.
     */
    @Override
    public boolean exists(Call call) {
        if (call == null || StringUtils.isBlank(call.getFilePath())) return false;
        String path = call.getFilePath();

        boolean exists = false;
        List<File> possibleFiles = Arrays.asList(new File(settingService.getStoreDirectory(), path), new File(path));
        for (File file : possibleFiles) {
            try {
                if (file.exists()) {
                    exists = true;
                    call.setFilePath(file.getCanonicalPath());
                }
            } catch (IOException e) {
                LOGGER.error(e);
            }
        }
        return exists;
    }

    @Override
    public boolean delete(Call call) throws SQLException {
        boolean isDeleted = callDao.delete(call) > 0;
        if (isDeleted) {
            FileHelper.tryDelete(getRecords(call));
        }
        return isDeleted;
    }

    /**
     * Returns true only if every row delete affected a row, and true for an empty list. Files of
     * the deleted rows are removed later on taskExecutor, so they may still exist when this
     * returns.
     */
    @Override
    public boolean delete(List<Call> calls) throws SQLException {
        List<Call> deleted = new ArrayList<>();
        boolean isAllDeleted = true;
        for (Call call : calls) {
            boolean isDeleted = callDao.delete(call) > 0;
            isAllDeleted &= isDeleted;
            if (isDeleted) {
                LOGGER.debug("Deleted call: " + call);
                deleted.add(call);
            } else {
                LOGGER.debug("Not deleted call: " + call);
            }
        }
        taskExecutor.submit(() -> {
            FileHelper.tryDelete(getRecords(deleted));
        });
        return isAllDeleted;
    }

    private List<File> getRecords(List<Call> calls) {
        List<File> files = new ArrayList<>();
        for (Call call : calls) {
            files.addAll(getRecords(call));
        }
        return files;
    }

    /**
     * Empty unless exists succeeds, which also rewrites filePath before getFile is read.
     * Candidates, kept in this order and filtered to those on disk: the main file, a sibling .mp3
     * for video, subtitles, sibling .author.mp3 and .participants.mp3 for video and audio, the
     * .log in the log directory, and the snapshot directory.
     */
    @Override
    public List<File> getRecords(Call call) {
        File logDirectory = settingService.getLogDirectory();
        List<File> files = new ArrayList<>();
        if (!exists(call)) return files;

        File main = call.getFile();
        files.add(main);
        if (call.getMediaType() == RecordType.Video) {
            String name = FileHelper.changeExtension(main.getName(), ".mp3");
            File audio = new File(main.getParentFile(), name);
            files.add(audio);
        }
        if (call.getSubtitles() != null) {
            files.add(call.getSubtitles());
        }
        if (call.getMediaType() == RecordType.Video || call.getMediaType() == RecordType.Audio) {
            files.add(new File(main.getParentFile(), FileHelper.changeExtension(main.getName(), ".author.mp3")));
            files.add(new File(main.getParentFile(), FileHelper.changeExtension(main.getName(), ".participants.mp3")));
        }
        files.add(new File(logDirectory, FileHelper.changeExtension(main.getName(), ".log")));
        files.add(getSnapDirectory(call));

        return files.stream().filter(File::exists).collect(Collectors.toList());
    }

    /**
     * Maps each record except the log to a sibling named for the copy given by
     * substituteLeadRecord: the lead's part after the first '_' is the suffix, appended to each
     * record's stem before its first '_', then its extension. Lead 'Call A_2.mp4' maps 'Call
     * A.author.mp3' to 'Call A_2.author.mp3' and the snapshot directory 'Call A' to 'Call A_2'.
     */
    @Override
    public Map<File, File> getSubstituteRecords(Call call, File substituteLeadRecord) {
        List<File> records = getRecords(call);
        Map<File, File> substituteRecords = new HashMap<>();

        String[] parts = StringUtils.split(FilenameUtils.getBaseName(substituteLeadRecord.getName()), SUBSTITUTE_SEPARATOR);
        String suffix = "";
        // Only the second part counts: 'Call A_2_3.mp4' still gives '_2', and a lead without '_'
        // gives no suffix.
        if (parts.length > 1) {
            suffix = SUBSTITUTE_SEPARATOR + parts[1];
        }

        for (File record : records) {
            String extension = '.' + FilenameUtils.getExtension(record.getName());
            String fileName = FilenameUtils.getBaseName(record.getName());

            if (StringUtils.equalsIgnoreCase(extension, ".log")) continue;
            // Double extensions are handled by hand because getBaseName and getExtension split at
            // the last dot only.
            if (StringUtils.endsWithIgnoreCase(record.getName(), ".author.mp3")) {
                extension = ".author.mp3";
                fileName = StringUtils.removeEndIgnoreCase(record.getName(), ".author.mp3");
            } else if (StringUtils.endsWithIgnoreCase(record.getName(), ".participants.mp3")) {
                extension = ".participants.mp3";
                fileName = StringUtils.removeEndIgnoreCase(record.getName(), ".participants.mp3");
            } else if (record.isDirectory()) {
                extension = "";
                fileName = record.getName();
            }

            // Cutting at the first '_' drops an existing copy suffix, so 'Call A_1.mp4' also maps
            // to 'Call A_2.mp4'.
            fileName = StringUtils.split(fileName, SUBSTITUTE_SEPARATOR)[0];
            substituteRecords.put(record, FileUtils.getFile(record.getParentFile(), fileName + suffix + extension));
        }
        return substituteRecords;
    }

    /**
     * Returns the first sibling '<stem>_<n>.<ext>' not on disk, with n starting one past a numeric
     * suffix: 'Call A_2.mp4' tries 'Call A_3.mp4', then 'Call A_4.mp4'; 'Call A.mp4' or a
     * non-numeric suffix starts at 'Call A_1.mp4'.
     */
    @Override
    public File getSubstituteFile(File file) {
        if (file == null) return null;
        String[] parts = StringUtils.split(FilenameUtils.getBaseName(file.getName()), SUBSTITUTE_SEPARATOR);
        String fileName = parts[0];
        File substituteFile = null;
        int suffix = 0;
        if (parts.length > 1 && NumberUtils.isNumber(parts[1])) {
            suffix = NumberUtils.toInt(parts[1], suffix);
        }
        while (substituteFile == null || substituteFile.exists()) {
            suffix++;
            substituteFile = FileUtils.getFile(file.getParentFile(), fileName + SUBSTITUTE_SEPARATOR + suffix + '.' + FilenameUtils.getExtension(file.getName()));
        }
        return substituteFile;
    }

    @Override
    public File getSnapDirectory(Call call) {
        return new File(settingService.getSnapDirectory(), FilenameUtils.removeExtension(call.getFile().getName()));
    }

    /**
     * The dot is stripped because listFiles takes bare extensions; listing failures are logged and
     * leave the list empty. Results are sorted oldest first by last-modified time.
     */
    @Override
    public List<File> getSnapshots(Call call) {
        List<File> snapshots = new ArrayList<>();
        File snapDirectory = getSnapDirectory(call);
        if (snapDirectory != null && snapDirectory.exists() && snapDirectory.isDirectory()) {
            try {
                snapshots.addAll(FileUtils.listFiles(snapDirectory, new String[]{Constant.SNAPSHOT_FILE_EXTENSION.replace(".", "")}, true));
            } catch (Throwable e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        snapshots.sort(LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
        return snapshots;
    }

    /**
     * Writes the plain text next to the main file as '<path without extension>_transcription.txt'
     * in UTF-8, only when createNewFile creates it, so an existing file is returned with its old
     * content. Returns null without a transcription or on IOException.
     */
    @Override
    public File getTranscriptionFile(Call call) {
        if (call.getTranscription() != null) {
            String transcription = call.getTranscription();
            // <br> becomes a newline before tag stripping, which would otherwise delete it like
            // any other tag.
            transcription = transcription.replaceAll("<br>", "\n");
            transcription = transcription.replaceAll("&gt;", ">");
            transcription = transcription.replaceAll("(?s)<[^>]*>(\\\\s*<[^>]*>)*", "");
            File file = new File(FilenameUtils.removeExtension(call.getFile().getAbsolutePath()) + "_transcription.txt");
            try {
                if (file.createNewFile()) {
                    Writer fileWriter = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
                    fileWriter.write(transcription);
                    fileWriter.close();
                }
                return file;
            } catch (IOException e) {
                LOGGER.error("Cannot create transcription file: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Same derived path as getTranscriptionFile, checked only when the call has a transcription.
     */
    @Override
    public boolean deleteTranscriptionFile(Call call) {
        if (call.getTranscription() != null) {
            File file = new File(FilenameUtils.removeExtension(call.getFile().getAbsolutePath()) + "_transcription.txt");
            return file.exists() && file.delete();
        }
        return false;
    }

    /**
     * Unlike getRecords, does not check that the log exists.
     */
    @Override
    public File getLog(Call call) {
        File logDirectory = settingService.getLogDirectory();
        return new File(logDirectory, FileHelper.changeExtension(call.getFile().getName(), ".log"));
    }

    @Override
    public File getAudio(Call call) {
        return getAudio(call, ".mp3", ".author.mp3", ".participants.mp3");
    }

    @Override
    public File getAuthorAudio(Call call) {
        return getAudio(call, ".author.mp3");
    }

    @Override
    public File getParticipantsAudio(Call call) {
        return getAudio(call, ".participants.mp3");
    }

    /**
     * First record from getRecords, in its order, whose name ends with extension (case-sensitive)
     * and with none of the ignored endings; null if none. For getAudio this skips the split
     * tracks, leaving the .mp3 recording or a video's extracted track.
     */
    private File getAudio(Call call, String extension, String... ignored) {
        for (File file : getRecords(call)) {
            String name = file.getName();
            if (StringUtils.endsWith(name, extension) && !StringUtils.endsWithAny(name, ignored)) {
                return file;
            }
        }
        return null;
    }

    /**
     * The media file itself is not created; only its canonical path is recorded. A database
     * failure is logged and rethrown as IOException carrying only its message.
     */
    @Override
    public Call create(RecordType recordType, ConversationType conversationType) throws IOException {
        Call call = new Call();
        call.setDate(new Date());
        call.setTitle(MessageFormat.format("Call {0}", Constant.TITLE_TIMESTAMP.format(call.getDate())));
        call.setType(conversationType);
        call.setMediaType(recordType);
        File record = createRecordFile(call);
        if (record != null) {
            call.setFilePath(record.getCanonicalPath());
        }
        try {
            callDao.create(call);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage());
            throw new IOException(e.getMessage());
        }
        return call;
    }

    /**
     * Video and audio get .mp4 or .mp3 in the records directory, snapshot and no-media calls get
     * an extensionless path in the snapshot directory, and any other type gets null, leaving
     * filePath unset.
     */
    private File createRecordFile(Call call) {
        String name = MessageFormat.format("Call {0}", Constant.FILENAME_TIMESTAMP.format(call.getDate()));
        switch (call.getMediaType()) {
            case Video:
                return new File(settingService.getRecordsDirectory(), name + ".mp4");
            case Audio:
                return new File(settingService.getRecordsDirectory(), name + ".mp3");
            case Snapshot:
            case None:
                return new File(settingService.getSnapDirectory(), name);
        }
        return null;
    }
}
