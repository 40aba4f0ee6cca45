/*
 * Reports the running application version and compares it with the latest build stored in
 * settings, where setLatest records the build's version and its URL. compare splits versions into
 * dotted numeric parts and accepts either a plain version or a build URL whose file name ends in
 * "-version.ext". hasNewVersion exposes a cached binding that re-evaluates when the stored
 * build-version changes, and openLatestBuild opens the stored URL in the desktop browser.
 */
package com.ralrino.service;

import com.ralrino.config.LocaleMessageSource;

import java.awt.Desktop;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.StringProperty;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class VersionServiceImpl implements VersionService {
    @Autowired
    private SettingService settingService;

    @Autowired
    private LocaleMessageSource messageSource;

    @Value("${app.version}")
    private String appVersion;
    @Value("${server.host}")
    private String serverHost;

    private final static Logger LOGGER = Logger.getLogger(VersionServiceImpl.class);
    private BooleanBinding hasNewVersion;

    @Override
    public String getVersion() {
        return appVersion;
    }

    @Override
    public StringProperty updateMessageProperty() {
        return messageSource.messageProperty("button.update.to", settingService.getPropertyString("build-version"));
    }

    @Override
    public void setLatest(String version, String url) {
        settingService.setSetting("build-version", version);
        settingService.setSetting("build", url);
    }

    @Override
    public boolean isProdEnvironment() {
        // Only an exact match with this host name counts as production.
        return serverHost.equals("recorder-server.example");
    }

    @Override
    public int compare(String otherVersion) {
        // A blank version counts as older, giving 1, so no update is offered.
        if (StringUtils.isBlank(otherVersion)) {
            return 1;
        }
        List<String> parts = Arrays.asList(StringUtils.split(getVersion(), SEPARATOR));
        String valueOtherVersion = getVersionFromURL(otherVersion);
        List<String> otherParts = Arrays.asList(StringUtils.split(valueOtherVersion, SEPARATOR));
        // Compares part by part up to the longer list: app "1.2" against "1.2.0" gives 0, against
        // "1.10" compares 2 with 10 and returns a negative value.
        for(int i=0; i < Math.max(parts.size(),otherParts.size());i++) {
            int result = NumberUtils.compare(getInt(parts,i), getInt(otherParts, i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    // Extracts the version between the last '-' and the last '.' of the file name of a URL; a plain version is kept whole
    private String getVersionFromURL(String urlString) {
        URL url = null;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            // A malformed URL is only printed and leaves url null, so the input is treated as a
            // plain version.
            e.printStackTrace();
        }
        String resultVersion = url != null ? FilenameUtils.getName(url.getPath()) : urlString;
        int firstIndex = resultVersion.lastIndexOf("-");
        int lastIndex = resultVersion.lastIndexOf(".");
        // For a path ending "app-1.4.2.jar" the last '-' is at 3 and the last '.' at 9, giving
        // "1.4.2".
        return url != null ? resultVersion.substring(firstIndex + 1, lastIndex) : resultVersion;
    }

    @Override
    public void openLatestBuild() {
        try {
            Desktop.getDesktop().browse(new URI(settingService.getSettingValue("build")));
        } catch (IOException | URISyntaxException e) {
            // An invalid URI or a browser failure is only logged.
            LOGGER.error(e.getMessage(), e);
        }
    }

    @Override
    public BooleanBinding hasNewVersion() {
        if (hasNewVersion == null) {
            // Built once and cached; true when the stored build version is newer than the running
            // one.
            hasNewVersion = Bindings.createBooleanBinding(() -> compare(settingService.getSettingValue("build-version")) < 0,
                    settingService.getPropertyString("build-version"));
        }
        return hasNewVersion;
    }

    private int getInt(List<String> parts, int index) {
        // An index past the end or a non-numeric part such as "3-beta" counts as 0.
        return parts.size() > index && NumberUtils.isNumber(parts.get(index))? Integer.parseInt(parts.get(index)) : 0;
    }
}
