/*
 * Resolves messages from the bundle base name in the locale reported by LocaleResolver, and caches
 * a JavaFX StringProperty for each distinct combination of id, optional transform marker and
 * arguments, so bound UI text can update in place. Calling messageProperty or messageUpperProperty
 * again with equal arguments returns the same cached property. The listener registered in init
 * re-resolves every cached property when the resolver notifies it, reapplying the stored transform
 * for uppercase entries. Properties whose arguments include other StringProperty objects also
 * recompute whenever one of those changes.
 */
package com.ralrino.config;

import com.ralrino.i18n.LocaleResolver;
import com.ralrino.i18n.TextTransform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.stereotype.Component;

@Component
public class LocaleMessageSource extends ResourceBundleMessageSource {

    /**
     * This marker is placed second in a cache key to keep uppercase entries apart from plain ones:
     * messageProperty("x", 5) uses the key [x, 5], while messageUpperProperty("x", 5) uses [x,
     * UPPERCASE, 5].
     */
    private static final String UPPERCASE_ID = "UPPERCASE";
    public static final String BASE_NAME = "com/ralrino/i18n/messages";

    @Autowired
    private LocaleResolver localeResolver;

    /**
     * List keys compare element by element, so equal ids and arguments find the same property.
     * Entries are never removed.
     */
    private Map<List<Object>, StringProperty> properties;

    /**
     * Holds entries only for keys made by messageUpperProperty; a key's presence here tells init
     * that its second element is the marker and not an argument.
     */
    private Map<List<Object>, TextTransform> transforms;


    /**
     * Swaps each StringProperty for its current text so message formatting sees the value, not the
     * property object; all other arguments pass through unchanged.
     */
    private List<Object> getValues(List<Object> objects) {
        List<Object> values = new ArrayList<>();

        for (Object object : objects) {
            if (object instanceof StringProperty) {
                values.add(((StringProperty) object).getValue());
            } else {
                values.add(object);
            }
        }

        return values;
    }

    @PostConstruct
    public void init() {
        setBasename(BASE_NAME);

        localeResolver.addListener(resource -> {

            for (List<Object> key : getProperties().keySet()) {
                // The first element is always the message id
                // The second element is either the transform id or the first message argument
                final String id = Objects.toString(key.get(0));
                // Plain keys take their arguments from index 1, while transformed keys skip the
                // marker and start at index 2; for [x, UPPERCASE, 5], that gives the id x and the
                // arguments [5].
                if (!getTransforms().containsKey(key)) {
                    getProperties().get(key).setValue(getMessage(id, getValues(key.subList(1, key.size())).toArray()));
                } else {
                    getProperties().get(key).setValue(getTransforms().get(key).transform(getMessage(id, getValues(key.subList(2, key.size())).toArray())));
                }
            }
        });
    }

    /**
     * Reads the locale on each call, so results follow locale changes; an unknown id throws
     * NoSuchMessageException.
     */
    public String getMessage(String id, Object... args) throws NoSuchMessageException {
        return getMessage(id, args, localeResolver.getLocale());
    }

    public StringProperty messageProperty(String id, Object... args) {
        final List<Object> key = toKey(id, null, args);
        if (!getProperties().containsKey(key)) {
            final List<StringProperty> dependentProperties = new ArrayList<>();
            for (Object arg : args) {
                if (arg instanceof StringProperty) {
                    dependentProperties.add((StringProperty) arg);
                }
            }

            // Each dependent property gets a listener that recomputes the message from the current
            // values of all arguments and writes it into the cached property found by key; these
            // listeners are never removed.
            if (!dependentProperties.isEmpty()) {
                getProperties().put(key, new SimpleStringProperty(getMessage(id, getValues(Arrays.asList(args)).toArray())));
                //add listener to dependent property
                dependentProperties.forEach(property -> property.addListener((observable, oldValue, newValue) -> getProperties().get(key).setValue(getMessage(id, getValues(Arrays.asList(args)).toArray())))
                );
            } else {
                getProperties().put(key, new SimpleStringProperty(getMessage(id, args)));
            }
        }

        return getProperties().get(key);
    }

    public StringProperty messageUpperProperty(String id, Object... args) {
        final List<Object> key = toKey(id, UPPERCASE_ID, args);

        // The lambda reads the locale each time it runs, so when init reapplies it after a change,
        // the uppercasing follows the new locale's rules.
        final TextTransform transform = input -> StringUtils.upperCase(input, localeResolver.getLocale());

        // Only the first call stores the property and transform; later calls with the same key
        // return the cached property and discard the transform built above.
        if (!getProperties().containsKey(key)) {
            getProperties().put(key, new SimpleStringProperty(transform.transform(getMessage(id, args))));
            getTransforms().put(key, transform);
        }

        return getProperties().get(key);
    }

    /**
     * Created on first use, so the getters work even before init has run.
     */
    private Map<List<Object>, StringProperty> getProperties() {
        if (this.properties == null) {
            properties = new HashMap<>();
        }
        return properties;
    }

    public Locale getLocale() {
        return localeResolver.getLocale();
    }

    public String getLanguage() {
        return getLocale().getLanguage();
    }

    private Map<List<Object>, TextTransform> getTransforms() {
        if (this.transforms == null) {
            transforms = new HashMap<>();
        }
        return transforms;
    }

    /**
     * A blank or null transform id is left out and a null argument array adds nothing, so
     * toKey("a", null, 1, 2) gives [a, 1, 2].
     */
    private static List<Object> toKey(String id, String transformationId, Object... args) {
        List<Object> key = new ArrayList<>();
        key.add(id);
        if (StringUtils.isNotBlank(transformationId)) {
            key.add(transformationId);
        }

        if (args != null) {
            key.addAll(Arrays.asList(args));
        }

        return key;
    }
}
