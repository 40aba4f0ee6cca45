/*
 * Settings store keyed by string id, with shared video-height and timestamp-format constants.
 */
package com.ralrino.dao;

import com.j256.ormlite.dao.Dao;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public interface SettingDao extends Dao<Setting, String> {
    Integer VIDEO_HEIGHT_REGULAR = 450;

    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
}
