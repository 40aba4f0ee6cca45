/*
 * Converts an ORMLite list field of Message objects to and from one long-text column holding a
 * JSON array. Each message goes through Message.toJSON on the way in and Message.parse on the way
 * out. A single shared instance is handed out by getSingleton.
 */
package com.ralrino.dao;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.ralrino.entities.Message;

import java.sql.SQLException;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stores a call's chat messages as a JSON array of {@link Message#toJSON()} objects.
 */
public class MessageListConverter extends StringType {

    private static final MessageListConverter singleton = new MessageListConverter();

    private MessageListConverter() {
        // The column type is long text, and List is the Java field class this persister handles.
        super(SqlType.LONG_STRING, new Class[]{List.class});
    }

    public static MessageListConverter getSingleton() {
        return singleton;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
        JSONArray array = new JSONArray();
        try {
            // Array order follows list order, so messages read back in the order they were stored.
            for (Message message : (List<Message>) javaObject) {
                array.put(message.toJSON());
            }
        } catch (JSONException e) {
            // A message that can't become JSON fails the whole store with an SQLException, so no
            // partial array is returned.
            throw SqlExceptionUtil.create("Cannot store messages", e);
        }
        return array.toString();
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
        ObservableList<Message> messages = FXCollections.observableArrayList();
        try {
            // Text that is not a JSON array, or an element that is not a JSON object, raises
            // JSONException, which is rethrown as an SQLException.
            JSONArray array = new JSONArray((String) sqlArg);
            for (int i = 0; i < array.length(); i++) {
                messages.add(Message.parse(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            throw SqlExceptionUtil.create("Cannot read messages", e);
        }
        return messages;
    }
}
