package com.ralrino.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import javafx.beans.property.BooleanProperty;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * A stored setting: a key and its value as text. A setting with a dependency (a pro-only setting) is on only
 * while its dependency is.
 */
@DatabaseTable(tableName = "settings")
public class Setting {

    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String value;

    private BooleanProperty dependency;

    public Setting() {
        // for ORMLite
    }

    public Setting(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public Setting(String id, boolean value) {
        this(id, Boolean.toString(value));
    }

    public Setting(String id, Number value) {
        this(id, value.toString());
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    /**
     * "true", "1", "yes", "on" are true, anything else is false.
     */
    public boolean getValueBoolean() {
        return BooleanUtils.toBoolean(value) && (dependency == null || dependency.get());
    }

    public Number getValueNumber() {
        return NumberUtils.createBigDecimal(value);
    }

    public BooleanProperty getDependency() {
        return dependency;
    }

    public void setDependency(BooleanProperty dependency) {
        this.dependency = dependency;
    }
}
