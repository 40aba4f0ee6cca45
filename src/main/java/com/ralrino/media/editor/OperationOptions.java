/*
 * Declares an empty package-private abstract type with no members.
 */
package com.ralrino.media.editor;

abstract class OperationOptions {
}
