/*
 * Finds an unused path for a new temporary file in the records directory, using a random name with
 * the given extension and drawing a new name while the path is already taken.
 */
package com.ralrino.service;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileServiceImpl implements FileService {

    @Autowired
    private SettingService settingService;

    @Override
    public String getTemporaryFilePath(String extension) throws Exception {
        return getTemporaryFilePath(extension, 1);
    }

    private String getTemporaryFilePath(String extension, Integer roundNumber) throws Exception {
        if(roundNumber == null) {
            roundNumber = 1;
        }
        // Rounds 1 to 10 each try one name; the eleventh round throws.
        if (roundNumber > 10) {
            throw new Exception("Could not get temporary file path");
        }
        String filePath = settingService.getRecordsDirectory() + File.separator + generateRandomString() + "." + extension;
        File file = new File(filePath);
        if (file.exists()) {
            return getTemporaryFilePath(extension, ++roundNumber);
        } else {
            return filePath;
        }
    }

    private String generateRandomString() {
        SecureRandom random = new SecureRandom();
        // 130 random bits in base 32 give at most 26 characters, fewer when leading digits are
        // zero.
        return new BigInteger(130, random).toString(32);
    }
}
