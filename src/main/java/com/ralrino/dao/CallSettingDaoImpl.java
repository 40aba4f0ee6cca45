/*
 * Spring-managed ORMLite DAO for key-value settings kept in the same SQLite file as the calls.
 * After injection it connects to the store directory, creates the setting table if it is missing,
 * and logs the database version. Logging the version writes a version row when none exists.
 */
package com.ralrino.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.LruObjectCache;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.ralrino.service.SettingService;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CallSettingDaoImpl extends BaseDaoImpl<Setting, String> implements CallSettingDao, InitializingBean {

    @Autowired
    private SettingService settingService;

    @Autowired
    private ConnectionFactory connectionFactory;

    private static final Logger LOGGER = Logger.getLogger(CallDaoImpl.class);

    public CallSettingDaoImpl() throws SQLException {
        super(Setting.class);
    }

    public CallSettingDaoImpl(ConnectionSource callSource) throws SQLException {
        super(callSource, Setting.class);

        // if needed, create the setting table
        TableUtils.createTableIfNotExists(getConnectionSource(), Setting.class);
        setObjectCache(new LruObjectCache(100));

    }

    @Override
    public void afterPropertiesSet() throws Exception {
        setStoreDirectory(settingService.getStoreDirectory());
    }

    @Override
    public void setStoreDirectory(File storeDirectory) throws IOException, SQLException {
        JdbcConnectionSource callSource = connectionFactory.getConnectionSource(storeDirectory);

        setConnectionSource(callSource);
        initialize();
        // if needed, create the setting table
        TableUtils.createTableIfNotExists(getConnectionSource(), Setting.class);
        setObjectCache(new LruObjectCache(100));
        // Calling getVersion here can insert the version row as a side effect.
        LOGGER.info("Connected to call database " + callSource.getUrl() + " with version " + getVersion());

    }

    @Override
    public Setting getVersion() throws SQLException {
        // Looks up the fixed key database-version. If it is absent, a row holding the current
        // DATABASE_VERSION (5) is created and returned, so a file without that row is stamped as
        // current.
        Setting version = queryForId("database-version");
        if (version == null) {
            version = new Setting("database-version", DATABASE_VERSION);
            createOrUpdate(version);
        }
        return version;
    }
}
