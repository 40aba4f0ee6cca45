/*
 * Spring-managed ORMLite DAO for calls that attaches to the SQLite database in the configured
 * store directory once its dependencies are injected. Connecting creates the calls table if
 * needed, adds any columns an older file lacks, then probes the table with a one-row query. If the
 * probe reports a missing column, the file is moved aside as the old database and the connection
 * is rebuilt once from a fresh file. Saving writes file paths relative to the store directory.
 */
package com.ralrino.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.LruObjectCache;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableUtils;
import com.ralrino.conversation.ConversationType;
import com.ralrino.service.SettingService;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CallDaoImpl extends BaseDaoImpl<Call, Long> implements CallDao, InitializingBean {

    @Autowired
    private SettingService settingService;

    @Autowired
    private ConnectionFactory connectionFactory;

    private static final Logger LOGGER = Logger.getLogger(CallDaoImpl.class);

    /**
     * Set the first time a database is moved aside; while it is non-null, setStoreDirectory does
     * not move files again.
     */
    private File movedDatabase;

    @Override
    public File getMovedDatabase() {
        return movedDatabase;
    }

    @Override
    public void setMovedDatabase(File movedDatabase) {
        this.movedDatabase = movedDatabase;
    }

    public CallDaoImpl() throws SQLException {
        super(Call.class);
    }

    public CallDaoImpl(ConnectionSource callSource) throws SQLException {
        super(callSource, Call.class);

        // if needed, create the call table
        TableUtils.createTableIfNotExists(getConnectionSource(), Call.class);
        setObjectCache(new LruObjectCache(1000));
    }

    /**
     * Brings a table from an earlier layout up to the columns Call maps. Each add is skipped when
     * the column already exists, so this can run on every connect.
     */
    private void updateCallTable() throws SQLException {
        addColumn(EDITED_COLUMN, NUMBER_TYPE, 0);
        addColumn(SOURCE_COLUMN, TEXT_TYPE, ConversationType.SKYPE);
        addColumn(TITLE_COLUMN, TEXT_TYPE);
        addColumn(FILE_PATH_COLUMN, TEXT_TYPE);
        addColumn(NOTE_COLUMN, TEXT_TYPE, null, OLD_NOTE_COLUMN);
        addColumn(LENGTH_COLUMN, NUMBER_TYPE, 0, OLD_LENGTH_COLUMN);
        addColumn(DATE_COLUMN, NUMBER_TYPE, 0);
        addColumn(PARTICIPANTS_COLUMN, TEXT_TYPE);
        addColumn(RECORD_TYPE_COLUMN, TEXT_TYPE);
        addColumn(TAGS_COLUMN, TEXT_TYPE);
        addColumn(TRANSCRIPTION_COLUMN, TEXT_TYPE);
        addColumn(MESSAGES_COLUMN, TEXT_TYPE, null, OLD_MESSAGES_COLUMN);
        addColumn(LANGUAGE_COLUMN, TEXT_TYPE);
        addColumn(TRANSCRIPTION_SERVICE_COLUMN, TEXT_TYPE);
    }

    private void addColumn(String fieldName, String fieldType) throws SQLException {
        addColumn(fieldName, fieldType, null, null);
    }

    private void addColumn(String fieldName, String fieldType, Object defaultValue) throws SQLException {
        addColumn(fieldName, fieldType, defaultValue, null);
    }

    /**
     * Builds, for example, ALTER TABLE `calls` ADD COLUMN edited integer default 0; the default is
     * appended as its string form, without quotes.
     */
    private void addColumn(String fieldName, String fieldType, Object defaultValue, String copyFrom) throws SQLException {
        String statement = MessageFormat.format("ALTER TABLE `{0}` ADD COLUMN {1} {2}", CallDao.TABLE_NAME, fieldName, fieldType);
        if (defaultValue != null) {
            statement += " default " + defaultValue;
        }
        statement += ";";
        try {
            DatabaseConnection connection = getConnectionSource().getReadWriteConnection();
            connection.executeStatement(statement, DatabaseConnection.DEFAULT_RESULT_FLAGS);
            // Runs only after the add succeeded, so old values are copied into the new column
            // once, when it is first created.
            if (StringUtils.isNotBlank(copyFrom)) {
                statement = MessageFormat.format("update {0} set {1} = {2};", CallDao.TABLE_NAME, fieldName, copyFrom);
                connection.executeStatement(statement, DatabaseConnection.DEFAULT_RESULT_FLAGS);
            }
        } catch (SQLException e) {
            // SQLite rejects adding an existing column with a duplicate-column error. That case
            // counts as already upgraded, and any other failure is rethrown.
            if (!e.getMessage().contains("duplicate")) {
                throw e;
            }
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs after Spring injects the services and connects to the store directory read from
        // settings.
        setStoreDirectory(settingService.getStoreDirectory());
    }

    @Override
    public void setStoreDirectory(File storeDirectory) throws IOException, SQLException {
        JdbcConnectionSource callSource = connectionFactory.getConnectionSource(storeDirectory);
        boolean error = false;

        setConnectionSource(callSource);
        // initialize() is required here because the no-argument constructor left the DAO without a
        // connection source.
        initialize();
        // if needed, create the call table
        TableUtils.createTableIfNotExists(getConnectionSource(), Call.class);
        setObjectCache(new LruObjectCache(100));
        updateCallTable();
        LOGGER.info("Connected to call database " + callSource.getUrl());
        try {
            // Probe query: any mapped column still missing makes this fail with a no such column
            // message.
            query(queryBuilder().limit(1l).prepare());
        } catch (Throwable e) {
            LOGGER.error("Database is not compatible: " + e.getMessage(), e);
            if (StringUtils.containsIgnoreCase(e.getMessage(), "no such column")) {
                LOGGER.info("No such column, trying to fix...");
                error = true;
            }
        }
        // On the recursive call movedDatabase is already set, so a second failure is only logged
        // and no further files are moved.
        if (error && getMovedDatabase() == null) {
            File oldDatabaseFile = connectionFactory.getOldDatabase(storeDirectory);
            File databaseFile = connectionFactory.getDatabase(storeDirectory);
            setMovedDatabase(oldDatabaseFile);
            try {
                // The connection is closed before the move. The recursive call then finds no
                // database file, and ConnectionFactory copies in a fresh template.
                callSource.closeQuietly();
                FileUtils.deleteQuietly(oldDatabaseFile);
                FileUtils.moveFile(databaseFile, oldDatabaseFile);
            } catch (Throwable e) {
                LOGGER.error(e.getMessage(), e);
            }
            setStoreDirectory(storeDirectory);
        }
    }

    @Override
    public CreateOrUpdateStatus createOrUpdate(Call call) throws SQLException {
        // Keeps the caller's path so it can be restored after saving, and the in-memory call keeps
        // its absolute path.
        String absolutePath = call.getFilePath();
        try {
            // Removes the canonical store path plus a separator: with store /data/calls,
            // /data/calls/a.wav is saved as a.wav. Paths outside that directory or not in
            // canonical form are saved unchanged, and so is the path when an IOException occurs.
            call.setFilePath(StringUtils.remove(call.getFilePath(), settingService.getStoreDirectory().getCanonicalPath() + File.separator));
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
        CreateOrUpdateStatus status = super.createOrUpdate(call);
        call.setFilePath(absolutePath);
        return status;

    }
}
