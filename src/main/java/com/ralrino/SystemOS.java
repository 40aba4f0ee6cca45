/*
 * Detects the operating system once at class load from "os.name", treating anything that is
 * neither Mac nor Windows as LINUX, and mirrors the Mac result into a JavaFX property for
 * bindings.
 */
package com.ralrino;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class SystemOS
{
	public enum OS {WINDOWS, MAC, LINUX}

	public static final String OS_WIN = "win";
	public static final String OS_MAC = "mac";
	public static BooleanProperty isMac = new SimpleBooleanProperty();

	private static OS os;

	static
	{
		// "mac" is tested before "win", so a name containing both is reported as MAC.
		String os = System.getProperty("os.name").toLowerCase();
		if (os.contains("mac"))
		{
			SystemOS.os = OS.MAC;
			isMac.setValue(true);
		}
		else if (os.contains("win"))
		{
			SystemOS.os = OS.WINDOWS;
			isMac.setValue(false);
		}
		else
		{
			SystemOS.os = OS.LINUX;
			isMac.setValue(false);
		}
	}

	public static boolean isMac()
	{
		return OS.MAC.equals(os);
	}

	public static boolean isWindows()
	{
		return OS.WINDOWS.equals(os);
	}

	public static String getExeExtension()
	{
		return isWindows() ? ".exe" : "";
	}

	public static String getLinkExtension()
	{
		return isWindows() ? ".lnk" : "";
	}

	public static OS getOs()
	{
		return os;
	}
}
