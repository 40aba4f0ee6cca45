package com.ralrino.service;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.StringProperty;

/**
 * VersionService allows to check current application version and compare it with latest version
 */
public interface VersionService {
    /**
     * Splits versions into numeric parts, e.g. "1.2.10" gives 1, 2, 10.
     */
    String SEPARATOR = ".";

    String getVersion();

    StringProperty updateMessageProperty();

    void setLatest(String version, String url);

    boolean isProdEnvironment();

    int compare(String otherVersion);

    void openLatestBuild();

    BooleanBinding hasNewVersion();
}
