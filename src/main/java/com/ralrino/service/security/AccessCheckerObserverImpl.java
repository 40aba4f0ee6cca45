/*
 * Wraps AccessChecker answers in JavaFX BooleanProperty objects cached per key, so repeat callers
 * for a key share one property until reloadLicenseType empties the cache.
 */
package com.ralrino.service.security;

import java.util.HashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AccessCheckerObserverImpl implements AccessCheckerObserver {

    private HashMap<String, BooleanProperty> map = new HashMap<>();

    @Autowired
    private AccessChecker accessChecker;

    @Override
    public BooleanProperty isGranted(String permission) {
        if (!map.containsKey(permission)) {
            try {
                map.put(permission, new SimpleBooleanProperty(accessChecker.isGranted(permission)));
            } catch (UnknownPermissionException e) {
                // An unknown key is cached as false instead of throwing.
                map.put(permission, new SimpleBooleanProperty(false));
            }
        }
        return map.get(permission);
    }

    @Override
    public void reloadLicenseType() {
        // Properties already handed out keep their values; only later isGranted calls see the new
        // answers.
        map.clear();
    }
}
