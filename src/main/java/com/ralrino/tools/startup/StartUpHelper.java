/*
 * Platform contract for launch-at-login control: enable with an optional minimize flag, read both
 * flags back, and detect minimized launches.
 */
package com.ralrino.tools.startup;

import java.util.List;

public interface StartUpHelper {

    public static final String MINIMIZE = "/minimize";

    public boolean startUp(boolean startUp, boolean minimize);

    public Boolean[] checkStartUp();

    boolean isMinimized(List<String> arguments);
    
    public void setPath(String path);
}
