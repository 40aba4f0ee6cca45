/*
 * Common view of a speech language: a lookup key and its tag.
 */
package com.ralrino.i18n;

public interface Language {
    String getName();

    String getTag();
}
