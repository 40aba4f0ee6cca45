/*
 * Contract for choosing the interface locale, persisting it, locating its messages resource and
 * notifying listeners of changes.
 */
package com.ralrino.i18n;

import java.net.URL;
import java.util.List;
import java.util.Locale;

public interface LocaleResolver {
    public static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

    void setLocale(Locale locale);

    Locale parse(String str);

    Locale getLocale();

    URL getResource();

    void addListener(ChangeLocaleListener listener);

    List<String> getAvailableLanguages();
}
