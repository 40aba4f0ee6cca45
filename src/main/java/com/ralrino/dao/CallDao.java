/*
 * Data access contract for Call rows keyed by a Long id. It also holds the column names, SQL type
 * names and file names that the entity mapping, the schema upgrade and the connection code share.
 */
package com.ralrino.dao;

import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

public interface CallDao extends Dao<Call, Long> {
    long DATABASE_VERSION = 5;

    /**
     * SQL type names used when CallDaoImpl adds missing columns with ALTER TABLE.
     */
    String TEXT_TYPE = "text";
    String NUMBER_TYPE = "integer";
    String BOOLEAN_TYPE = "boolean";
    String TABLE_NAME = "calls";
    String TITLE_COLUMN = "title";
    String FILE_PATH_COLUMN = "filePath";
    String CALL_ID = "id";
    String NOTE_COLUMN = "note";
    /**
     * OLD_ names are earlier column names; on upgrade their values are copied into the replacing
     * column, for example comment into note.
     */
    String OLD_NOTE_COLUMN = "comment";
    String EDITED_COLUMN = "edited";
    String SOURCE_COLUMN = "source";
    String DATE_COLUMN = "recorded";
    String PARTICIPANTS_COLUMN = "participants";
    String LENGTH_COLUMN = "length";
    String OLD_LENGTH_COLUMN = "callLength";
    String RECORD_TYPE_COLUMN = "type";
    String TAGS_COLUMN = "tags";
    String MESSAGES_COLUMN = "messages";
    String OLD_MESSAGES_COLUMN = "chatRecords";
    String TRANSCRIPTION_COLUMN = "transcription";
    String TRANSCRIPTION_ID = "transcriptionId";
    String DATABASE_FILE_NAME = "callnote.db";
    String DATABASE_OLD_FILE_NAME = "callnote_old.db";
    String DATABASE_CONNECTION_PREFIX = "jdbc:sqlite:";
    String LANGUAGE_COLUMN = "language";
    String TRANSCRIPTION_SERVICE_COLUMN = "transcriptionService";


    void setStoreDirectory(File storeDirectory) throws IOException, SQLException;

    File getMovedDatabase();

    void setMovedDatabase(File movedDatabase);

}
