/*
 * ORMLite persister for Date fields kept in a numeric column, reading values stored either as
 * milliseconds or as seconds.
 */
package com.ralrino.dao;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.DateType;
import com.j256.ormlite.support.DatabaseResults;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class DateConverter extends DateType {

    /**
     * Cutoff that separates seconds from milliseconds; the calendar keeps the time of day at which
     * the class loads.
     */
    public static final Date MIN_DATE;
    private static final Logger LOGGER = Logger.getLogger(DateConverter.class);

    static {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2000, Calendar.JANUARY, 1);
        MIN_DATE = calendar.getTime();
    }

    private static DateConverter singleton = new DateConverter();

    private DateConverter() {
        super(SqlType.LONG, new Class[]{Date.class});
    }

    public static DateConverter getSingleton() {
        return singleton;
    }

    @Override
    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
        // Reads the raw long, which sqlArgToJava then turns into a Date.
        return results.getLong(columnPos);
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
        if (sqlArg == null) {
            return null;
        }
        long time = 0l;
        if (sqlArg instanceof Number) {
            time = ((Number) sqlArg).longValue();
        } else {
            try {
                // Non-numeric text is logged and leaves time at 0, which becomes the epoch.
                time = Long.parseLong(sqlArg.toString());
            } catch (NumberFormatException e) {
                LOGGER.error("Date parsing problem", e);
            }
        }
        Date result = new Date(time);
        // values before 2000 are taken as seconds rather than milliseconds
        if (result.before(MIN_DATE)) {
            // For example, 1500000000 read as milliseconds is about 17 days after the epoch, so it
            // becomes 1500000000000 ms.
            result = new Date(time * 1000);
        }
        return result;
    }

}
