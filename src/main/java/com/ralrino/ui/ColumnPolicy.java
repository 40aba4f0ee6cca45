/*
 * Sets preferred widths of table columns from a JSON setting, and only when the light theme is
 * active. The JSON is keyed by language code, then by column name, and each column object holds a
 * "pref" width. A column takes part only if its properties map holds a column name. Its entry is
 * looked up in the current locale's language first, then in "en".
 */
package com.ralrino.ui;

import com.ralrino.i18n.LocaleResolver;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * This class manage widths for columns
 */
@Component
public class ColumnPolicy {
    private static final Logger LOGGER = Logger.getLogger(ColumnPolicy.class);

    public static final String DEFAULT_LANGUAGE = "en";
    /**
     * Key in `TableColumn.getProperties()` holding the column's name as used in the JSON; columns
     * without it keep their width.
     */
    public static final String COLUMN_NAME_PROPERTY = "columnName";
    public static final String CHECK_COLUMN_NAME = "check";
    public static final String DATE_COLUMN_NAME = "date";
    public static final String PARTICIPANTS_COLUMN_NAME = "participants";
    public static final String DURATION_COLUMN_NAME = "duration";
    public static final String REVIEW_COLUMN_NAME = "review";
    public static final String FORWARD_COLUMN_NAME = "forward";
    public static final String DELETE_COLUMN_NAME = "delete";

    /**
     * Key inside a column's JSON object that holds the preferred width.
     */
    public static final String PREF_NAME = "pref";
    public static final String DIRECTORY_COLUMN_NAME = "directory";

    @Autowired
    private ThemeResolver themeResolver;
    /**
     * Expected shape, for example {"en":{"date":{"pref":120}},"de":{"date":{"pref":140}}}.
     */
    @Value("${column.width}")
    private String columnWidthStr;

    @Autowired
    protected LocaleResolver localeResolver;

    private JSONObject columnResizeSettings;

    @PostConstruct
    public void init() {
        // Under any other theme, or when parsing fails (the error is logged), the settings stay
        // null, and `layoutColumnsMinWidth` then returns without changes.
        if (Theme.LIGHT.equals(themeResolver.getTheme())) {
            JSONParser parser = new JSONParser();
            try {
                columnResizeSettings = (JSONObject) parser.parse(columnWidthStr);
            } catch (ParseException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    public void layoutColumnsMinWidth(TableView table, TableColumn... managedColumns) {

        if (columnResizeSettings == null) {
            return;
        }

        final JSONObject defaultSettings = (JSONObject) columnResizeSettings.get(DEFAULT_LANGUAGE);
        final JSONObject settings;

        // For example, a locale language of "fr" with no "fr" key uses the "en" map.
        if (!columnResizeSettings.containsKey(localeResolver.getLocale().getLanguage())) {
            settings = (JSONObject) columnResizeSettings.get(DEFAULT_LANGUAGE);
        } else {
            settings = (JSONObject) columnResizeSettings.get(localeResolver.getLocale().getLanguage());
        }
        for (TableColumn column : managedColumns) {
            if (!column.getProperties().containsKey(COLUMN_NAME_PROPERTY)) {
                continue;
            }
            JSONObject columnSettings = null;
            // Lookup order per column: the locale map, then the "en" map. If neither has the name,
            // the column is left untouched. For example, with "de" lacking "review" but "en"
            // having it, the "en" width is used.
            if (settings.containsKey(column.getProperties().get(COLUMN_NAME_PROPERTY))) {
                columnSettings = (JSONObject) settings.get(column.getProperties().get(COLUMN_NAME_PROPERTY));
            } else if (defaultSettings.containsKey(column.getProperties().get(COLUMN_NAME_PROPERTY))) {
                columnSettings = (JSONObject) defaultSettings.get(column.getProperties().get(COLUMN_NAME_PROPERTY));
            }

            if (columnSettings != null) {
                // json-simple parses whole numbers as `Long` and decimals as `Double`, so casting
                // to `Number` accepts both.
                Number prefWidth = (Number) columnSettings.get(PREF_NAME);
                column.setPrefWidth(prefWidth.doubleValue());
            }
        }
    }

}
