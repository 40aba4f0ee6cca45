package com.ralrino.config;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks beans that are excluded from the component scan in {@link AppConfig}.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface BeanMock {
}
