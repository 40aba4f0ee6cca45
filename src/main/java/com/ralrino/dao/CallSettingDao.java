/*
 * Data access contract for Setting rows keyed by a string, including the stored database version.
 */
package com.ralrino.dao;

import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

public interface CallSettingDao extends Dao<Setting, String> {
    long DATABASE_VERSION = 5;

    void setStoreDirectory(File storeDirectory) throws IOException, SQLException;

    Setting getVersion() throws SQLException;
}
