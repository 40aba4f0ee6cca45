/*
 * Function from one text string to another, applied by implementers.
 */
package com.ralrino.i18n;

public interface TextTransform {
    String transform(String text);
}
