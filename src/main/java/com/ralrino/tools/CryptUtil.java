/*
 * Turns text into Base64 cipher text and back, using AES-128 in CBC mode. Both directions derive
 * the same key from one fixed string, so decrypt reads only what encrypt produced. Each call uses
 * a fresh random IV, stored as the first 16 bytes of the encoded data; decrypt splits it off from
 * there.
 */
package com.ralrino.tools;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Encrypts the bodies exchanged with the Callnote server: AES (CBC, PKCS5 padding) under the key shared with the
 * server, a random IV before the cipher text, the whole as Base64 text. Both directions give null when the text
 * cannot be handled.
 */
public class CryptUtil {

    private static final Logger LOGGER = Logger.getLogger(CryptUtil.class);
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String SHARED_SECRET = "callnote-server-exchange";
    private static final int IV_LENGTH = 16;

    private static SecretKeySpec getKey() throws GeneralSecurityException {
        // The SHA-256 digest is 32 bytes. Keeping the first 16 gives a 128-bit AES key that is the
        // same on every call.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(SHARED_SECRET.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    public static String encrypt(String text) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV each time makes equal texts encrypt to different output.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // copyOf makes an array sized for the IV plus the cipher text, with the IV already at
            // the front. For example, 5 bytes of text pad to one 16-byte block, giving 32 bytes in
            // all, which Base64 writes as 44 characters.
            byte[] data = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(data);
        } catch (GeneralSecurityException | RuntimeException e) {
            LOGGER.error("Can't encrypt", e);
            return null;
        }
    }

    public static String decrypt(String text) {
        try {
            // trim drops surrounding whitespace such as a trailing line break. A null text, or
            // data shorter than 16 bytes, throws a runtime exception, which ends in null.
            byte[] data = Base64.getDecoder().decode(text.trim());
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            LOGGER.error("Can't decrypt", e);
            return null;
        }
    }
}
