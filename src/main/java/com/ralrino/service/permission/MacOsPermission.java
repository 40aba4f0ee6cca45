/*
 * Pairs each of two macOS permissions with a command-line argument fragment, space-prefixed so it
 * can be appended directly.
 */
package com.ralrino.service.permission;

public enum MacOsPermission {

    AUDIO(" -audio"),
    SCREEN_RECORDING(" -screen");

    private String commandLineArgument;

    MacOsPermission(String commandLineArgument){
        this.commandLineArgument = commandLineArgument;
    }

    public String getCommandLineArgument(){
        return commandLineArgument;
    }
}
