/*
 * Static file helpers: path and extension string edits, deletion with background retries,
 * recursive search by name suffix, revealing a file in the platform's file manager, and mapping
 * file-name suffixes to the MIME types in Constant. Platform checks come from SystemOS, and
 * extensions and MIME strings come from Constant.
 */
package com.ralrino;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class FileHelper
{

	/**
	 * 100 * 1024 * 1024 = 104,857,600 bytes.
	 */
	public static final long       MIN_FREE_SPACE      = 100 * 1024 * 1024L;
	public static final int        DELETE_TRY_COUNT    = 200;
	private static final Logger   LOGGER              = Logger.getLogger(FileHelper.class);

	public static String getPath(String path)
	{
		return getPath(path, Constant.FILE_SEPARATOR);
	}

	/**
	 * Adds the separator only when it is missing: "a/b" becomes "a/b/", and "a/b/" is returned
	 * unchanged.
	 */
	public static String getPath(String path, String separator)
	{
		return path.endsWith(separator) ? path : path + separator;
	}

	/**
	 * Only the last extension is replaced, and the new one must include its dot: ("x.mp4", ".mp3")
	 * gives "x.mp3".
	 */
	public static String changeExtension(String filePath, String extension)
	{
		return FilenameUtils.removeExtension(filePath) + extension;
	}

	public static void tryDelete(List<File> deleteFiles)
	{
		if ((deleteFiles == null) || deleteFiles.isEmpty())
		{
			return;
		}

		// The first attempt runs on the caller's thread; any file still present is retried on a
		// background thread.
		deleteFiles.stream().forEach(FileUtils::deleteQuietly);

		new Thread()
		{
			@Override
			public void run()
			{
				// Up to 200 passes 100 ms apart, so about 20 seconds, stopping early once no file
				// in the list exists.
				for (int i = 0; (i < DELETE_TRY_COUNT) && deleteFiles.stream().anyMatch(File::exists); i++)
				{
					deleteFiles.stream().filter(File::exists).forEach(FileUtils::deleteQuietly);
					try
					{
						sleep(100);
					}
					catch (InterruptedException e)
					{
					}
				}

				deleteFiles.stream().filter(File::exists).forEach(file -> LOGGER.debug("File " + file.getName() + " still exists"));
			}
		}.start();

	}
	public static void tryDelete(File deleteFile)
	{
		tryDelete(Collections.singletonList(deleteFile));
	}

	public static File getAudioFile(String recordFilePath)
	{
		// "rec.mp4" gives "rec-audio.mp4", which keeps the video extension.
		return new File(FilenameUtils.removeExtension(recordFilePath) + "-audio" + Constant.VIDEO_FILE_EXTENSION);
	}

	public static void openSelected(File file) throws IOException
	{
		if(file == null) return;

		// A missing file, or a platform that is neither Windows nor Mac, falls through to opening
		// the parent directory with the desktop's default handler.
		if (file.exists())
		{
			if (SystemOS.isWindows())
			{

				Runtime.getRuntime().exec("explorer.exe /select," + file.getCanonicalPath() );
				return;
			}
			else if (SystemOS.isMac())
			{
				Runtime.getRuntime().exec( new String[]{ "open", "-R", file.getCanonicalPath() } );
				return;

			}

		}
		Desktop.getDesktop().open(file.getParentFile());

	}

	public static List<File> getFiles(File dir, boolean afterFoundRecursive, String... extensions)
	{
		List<File> foundFiles = new ArrayList<>();
		if (dir == null)
		{
			return foundFiles;
		}

		File[] files = dir.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				// The match is a name suffix, so a directory whose name matches is added too. A
				// matching directory is searched only when afterFoundRecursive is true; a
				// non-matching directory is always searched.
				boolean fileFound = StringUtils.endsWithAny(file.getName(), extensions);
				if (fileFound)
				{
					foundFiles.add(file);
				}
				if (file.isDirectory() && (!fileFound || afterFoundRecursive))
				{
					foundFiles.addAll(getFiles(file, afterFoundRecursive, extensions));
				}
			}
		}
		return foundFiles;
	}

	public static String getMimeType(File mediaFile)
	{//TODO: another way
		String fileName = mediaFile.getName();

		// Checks run in order and the first suffix match wins; names such as ".author.mp3" resolve
		// to audio. Any other suffix gives null.
		if (fileName.endsWith(Constant.VIDEO_FILE_EXTENSION))
		{
			return Constant.VIDEO_MIME_TYPE;
		}
		else if (fileName.endsWith(Constant.AUDIO_FILE_EXTENSION))
		{
			return Constant.AUDIO_MIME_TYPE;
		}
		else if (fileName.endsWith(Constant.SNAPSHOT_FILE_EXTENSION))
		{
			return Constant.IMAGE_MIME_TYPE;
		}
		else if (fileName.endsWith(Constant.DOC_FILE_EXTENSION))
		{
			return Constant.DOCUMENT_MIME_TYPE;
		}
		else if (fileName.endsWith(Constant.ZIP_FILE_EXTENSION))
		{
			return Constant.ZIP_MIME_TYPE;
		}
		else if (fileName.endsWith(Constant.SRT_FILE_EXTENSION))
		{
			return Constant.TEXT_MIME_TYPE;
		}

		return null;
	}
}
