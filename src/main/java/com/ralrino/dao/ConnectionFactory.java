/*
 * Locates the call database file in a store directory and opens SQLite JDBC connection sources for
 * it, seeding a missing file from a bundled empty database. It also opens a separate config.db
 * from a given directory when that file exists.
 */
package com.ralrino.dao;

import com.j256.ormlite.jdbc.JdbcConnectionSource;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class ConnectionFactory {

    public JdbcConnectionSource getConnectionSource(File storeDirectory) throws IOException, SQLException {
        // A null directory yields null; the Setting overload below also yields null for a blank
        // value.
        if (storeDirectory == null) {
            return null;
        }
        File dbFile = getDatabase(storeDirectory);
        if (!storeDirectory.exists()) {
            storeDirectory.mkdirs();
        }
        if (!dbFile.exists()) {
            // The resource name is resolved relative to this class's package, so a new store
            // directory starts from that template file.
            FileUtils.copyInputStreamToFile(getClass().getResourceAsStream("calls-clear-database.db"), dbFile);
        }
        // The URL is jdbc:sqlite: followed by the canonical path, for example
        // jdbc:sqlite:/data/calls/callnote.db.
        JdbcConnectionSource callSource = new JdbcConnectionSource(CallDao.DATABASE_CONNECTION_PREFIX + new File(storeDirectory, CallDao.DATABASE_FILE_NAME).getCanonicalPath());
        return callSource;
    }

    public File getDatabase(File storeDirectory) {
        return new File(storeDirectory, CallDao.DATABASE_FILE_NAME);
    }

    public File getOldDatabase(File storeDirectory) {
        return new File(storeDirectory, CallDao.DATABASE_OLD_FILE_NAME);
    }

    public JdbcConnectionSource getViberSettingsSource(File appDataDirectory) throws SQLException, IOException {
        File viberSettingFile = new File(appDataDirectory.getCanonicalPath() + "/" + "config.db");
        // Returns null instead of creating the file when config.db is absent.
        if (!viberSettingFile.exists()) {
            return null;
        }
        JdbcConnectionSource callSource = new JdbcConnectionSource(CallDao.DATABASE_CONNECTION_PREFIX + viberSettingFile.getCanonicalPath());
        return callSource;
    }

    public JdbcConnectionSource getConnectionSource(Setting setting) throws IOException, SQLException {
        if (setting == null || StringUtils.isBlank(setting.getValue())) {
            return null;
        }
        return getConnectionSource(new File(setting.getValue()));

    }
}
