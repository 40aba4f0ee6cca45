/*
 * Resolves the interface locale lazily: the first getLocale call reads the saved "language"
 * setting, falls back to English when it is not a supported code, and may then be overridden by a
 * "language" file on disk. setLocale stores the choice, persists it through SettingService and
 * pushes the new messages resource to each registered listener. Both paths also set the JVM
 * default locale.
 */
package com.ralrino.i18n;

import com.ralrino.service.SettingService;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LocaleResolverImpl implements LocaleResolver {
    public static final String LANGUAGE_FILE = "language";
    private static final Logger LOGGER = Logger.getLogger(LocaleResolverImpl.class);
    @Autowired
    private SettingService settingService;
    private Locale locale;
    private List<ChangeLocaleListener> listeners = new ArrayList<>();


    public synchronized void addListener(ChangeLocaleListener listener) {
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
        settingService.setSetting("language", locale.getLanguage());
        Locale.setDefault(locale);
        // Listeners receive the resource for the locale just assigned; since locale is now set,
        // getResource skips the file check.
        for (ChangeLocaleListener listener : listeners) {
            listener.change(getResource());
        }
    }

    public Locale parse(String str) {
        // Any code starting with "zh", in any case, maps to Traditional Chinese, whose language is
        // still "zh", so getResource finds messages_zh.properties.
        if (StringUtils.startsWithIgnoreCase(str, "zh")) {
            return Locale.TRADITIONAL_CHINESE;
        }
        return Locale.forLanguageTag(str);
    }

    public Locale getLocale() {
        if (locale == null) {
            String setting = settingService.getSettingValue("language");
            if (!getAvailableLanguages().contains(setting)) {
                locale = DEFAULT_LOCALE;
            } else {
                locale = parse(setting);
            }
            // The file is applied only when modified after the stored compare timestamp; recording
            // a fresh timestamp after applying it stops the same file from overriding later
            // choices.
            if (getLanguageFile().exists() && (new Date(getLanguageFile().lastModified()).after(settingService.getLanguageCompareTimestamp()))) {
                try {
                    LOGGER.info("Check language file: " + getLanguageFile().getCanonicalPath());
                    // The trimmed content must be a supported code such as "ru"; anything else is
                    // ignored and the setting-based locale stays.
                    String language = StringUtils.trim(FileUtils.readFileToString(getLanguageFile()));
                    LOGGER.info("File content: " + language);
                    if (getAvailableLanguages().contains(language)) {
                        LOGGER.info("Valid language");
                        settingService.setLanguage(language);
                        settingService.setLanguageCompareTimestamp(new Timestamp((new Date()).getTime()));
                        locale = parse(language);
                    }
                } catch (IOException e) {
                    LOGGER.error(e.getMessage(), e);

                }
            }
        }
        Locale.setDefault(locale);
        return locale;
    }

    private File getLanguageFile() {
        File languageFile = new File(LANGUAGE_FILE);
        if (languageFile.exists()) {
            return languageFile;
        }
        languageFile = new File(System.getProperty("user.dir"), LANGUAGE_FILE);
        return languageFile;
    }

    public URL getResource() {
        // Resolved relative to this class's package, e.g. messages_de.properties for German; null
        // when no such resource exists.
        return getClass().getResource("messages_" + getLocale().getLanguage() + ".properties");
    }

    @Override
    public List<String> getAvailableLanguages() {
        return Arrays.asList("en", "ru", "es", "de", "fr", "zh");
    }
}
