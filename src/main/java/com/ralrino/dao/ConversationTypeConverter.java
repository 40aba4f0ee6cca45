/*
 * ORMLite persister that reads a ConversationType from a text column using the id stored there.
 */
package com.ralrino.dao;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;
import com.ralrino.conversation.ConversationType;

import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

public class ConversationTypeConverter extends BaseDataType {

    /**
     * ORMLite obtains persister instances through the static getSingleton method.
     */
    private static ConversationTypeConverter singleton = new ConversationTypeConverter();

    private ConversationTypeConverter() {
        super(SqlType.STRING, new Class[]{ConversationType.class});
    }

    public static ConversationTypeConverter getSingleton() {
        return singleton;
    }

    @Override
    public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
        // Column default strings are ignored for this type.
        return null;
    }

    @Override
    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
        String id = results.getString(columnPos);
        // Null, empty or whitespace-only values map to null instead of being looked up.
        return StringUtils.isNotBlank(id) ? ConversationType.get(id) : null;
    }

}
