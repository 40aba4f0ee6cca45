/*
 * Pairs a language key with its localized display name, looked up once under "language.name." plus
 * the key, e.g. "language.name.russian"; toString shows that name and getName resolves the key
 * through GoogleSpeechLanguages.
 */
package com.ralrino.i18n;

import com.ralrino.config.LocaleMessageSource;

public class LanguagesUtil {
    private String name;
    private String nativeName;

    public LanguagesUtil(String name, LocaleMessageSource messageSource) {
        this.name = name;
        this.nativeName = messageSource.getMessage("language.name." + name);
    }

    public Language getName() {
        return GoogleSpeechLanguages.parse(name);
    }

    @Override
    public String toString() {
        return nativeName;
    }
}
