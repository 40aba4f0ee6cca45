package com.ralrino.i18n;

import java.net.URL;

/**
 * Notified after the application locale changes.
 */
public interface ChangeLocaleListener {
    /**
     * @param locale messages resource of the new locale
     */
    void change(URL locale);
}
