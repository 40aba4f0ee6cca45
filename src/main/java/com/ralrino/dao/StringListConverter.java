/*
 * Converts an ORMLite list field to a single long-text column, one element per line, and reads it
 * back as an observable list.
 */
package com.ralrino.dao;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import java.util.Arrays;
import java.util.List;

import javafx.collections.FXCollections;

import org.apache.commons.lang3.StringUtils;

/**
 * Stores a list of strings as one text, a line each (as the settings store their lists).
 */
public class StringListConverter extends StringType {

    private static final StringListConverter singleton = new StringListConverter();

    private StringListConverter() {
        super(SqlType.LONG_STRING, new Class[]{List.class});
    }

    public static StringListConverter getSingleton() {
        return singleton;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
        // Elements are written through their toString, so an element that contains a newline reads
        // back as two elements.
        return StringUtils.join((List<?>) javaObject, "\n");
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
        // StringUtils.split drops empty tokens, so ["a", "", "b"], stored as "a\n\nb", reads back
        // as ["a", "b"].
        return FXCollections.observableArrayList(Arrays.asList(StringUtils.split((String) sqlArg, "\n")));
    }
}
