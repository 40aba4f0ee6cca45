package com.ralrino.config;

/**
 * Marks beans that are excluded from the component scan in {@link AppConfig}.
 */
public @interface BeanMock {
}
