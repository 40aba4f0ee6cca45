/*
 * A checked exception with no fields or message, so callers tell it apart only by its type.
 */
package com.ralrino.service.account.exceptions;

public class EvernoteIncompatibleProtocolException extends java.lang.Exception {
}
