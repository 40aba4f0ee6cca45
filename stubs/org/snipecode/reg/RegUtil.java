/*
 * Stand-in for org.snipecode.reg.RegUtil (the Windows registry access that WinStartUpHelper uses; not served by any
 * registry). This machine has no Windows registry: keys and values live in memory for the life of the program, with
 * the return codes WinStartUpHelper reads (0 = success, 2 = ERROR_FILE_NOT_FOUND, handle <= 0 = not opened).
 */
package org.snipecode.reg;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class RegUtil {

    private static final Map<String, Map<String, String>> KEYS = new HashMap<>();
    private static final Map<Integer, String> HANDLES = new HashMap<>();
    private static int nextHandle = 1;

    public static synchronized int[] RegOpenKey(int hKey, String subKey, int securityMask) {
        String key = hKey + "\\" + subKey;
        KEYS.computeIfAbsent(key, k -> new HashMap<>());
        int handle = nextHandle++;
        HANDLES.put(handle, key);
        return new int[]{handle, 0};
    }

    public static synchronized int RegSetValueEx(int handle, String name, String value) {
        String key = HANDLES.get(handle);
        if (key == null) {
            return 6;
        }
        KEYS.get(key).put(name, value);
        return 0;
    }

    public static synchronized int RegDeleteValue(int handle, String name) {
        String key = HANDLES.get(handle);
        if (key == null) {
            return 6;
        }
        return KEYS.get(key).remove(name) == null ? 2 : 0;
    }

    public static synchronized byte[] RegQueryValueEx(int handle, String name) {
        String key = HANDLES.get(handle);
        String value = key == null ? null : KEYS.get(key).get(name);
        return value == null ? null : (value + "\0").getBytes(StandardCharsets.UTF_8);
    }

    public static synchronized int RegCloseKey(int handle) {
        return HANDLES.remove(handle) == null ? 6 : 0;
    }
}
