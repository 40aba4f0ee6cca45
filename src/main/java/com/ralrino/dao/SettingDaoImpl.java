package com.ralrino.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import org.springframework.stereotype.Component;

/**
 * The settings store on the settings database (AppConfig.settingSource).
 */
@Component
public class SettingDaoImpl extends BaseDaoImpl<Setting, String> implements SettingDao {

    public SettingDaoImpl(ConnectionSource settingSource) throws SQLException {
        super(settingSource, Setting.class);

        // if needed, create the setting table
        TableUtils.createTableIfNotExists(settingSource, Setting.class);
    }
}
