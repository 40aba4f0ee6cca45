/*
 * Declares one method returning a temporary file path for a given extension, possibly throwing.
 */
package com.ralrino.service;

public interface FileService {
    String getTemporaryFilePath(String extension) throws Exception;
}
