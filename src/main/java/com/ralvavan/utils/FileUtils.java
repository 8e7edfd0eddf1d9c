package com.ralvavan.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class FileUtils
{
	public static String readFile(String path) throws IOException
	{
		// Decodes the file with the platform default charset, so text in another encoding can come
		// out garbled.
		FileInputStream stream = new FileInputStream(new File(path));
		try
		{
			FileChannel fc = stream.getChannel();
			MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
			/* Instead of using default, pass in a decoder. */
			return Charset.defaultCharset().decode(bb).toString();
		}
		finally
		{
			stream.close();
		}
	}

	public static class DirFilter implements FileFilter
	{
		@Override
		public boolean accept(File pathname)
		{
			return pathname.isDirectory();
		}
	}

	public static boolean deleteDirectoryContent(String dirPath)
	{
		boolean success = true;
		File dir = new File(dirPath);
		if (dir.isDirectory())
		{
			File[] dirContent = dir.listFiles();
			if (dirContent != null)
			{
				for (File f : dirContent)
				{
					if (f.isDirectory())
					{
						success &= deleteDirectoryContent(f.getAbsolutePath());
					}

					// Each subdirectory is emptied before it is deleted, because a non-empty
					// directory cannot be deleted. Any single failure makes the result false, but
					// the remaining entries are still processed.
					success &= f.delete();
				}
			}
		}

		return success;
	}

	/**
	 * Renames the directory to a unique name first so the original path is freed at once; if the
	 * rename fails, the content is deleted in place.
	 */
	public static boolean deleteDirectory(String sourceDirPath)
	{
		File sourceDir = new File(sourceDirPath);
		String destDirPath = sourceDirPath + "_deleted_" + System.currentTimeMillis();
		File destDir = new File(destDirPath);

		String dirPath;
		File dir;
		if (sourceDir.renameTo(destDir))
		{
			dirPath = destDirPath;
			dir = destDir;
		}
		else
		{
			dirPath = sourceDirPath;
			dir = sourceDir;
		}

		boolean success = deleteDirectoryContent(dirPath);

		if (success && dir.exists())
		{
			success = dir.delete();
		}

		return success;
	}

	

	public static List<File> listFiles(File rootDir, FileFilter fileFilter, boolean recurse)
	{
		List<File> result = new ArrayList<File>();
		listFiles(rootDir, fileFilter, new DirFilter(), recurse, result);
		return result;
	}

	public static List<File> listFiles(File rootDir, FileFilter fileFilter, FileFilter dirFilter, boolean recurse)
	{
		List<File> result = new ArrayList<File>();
		listFiles(rootDir, fileFilter, dirFilter, recurse, result);
		return result;
	}

	private static void listFiles(File rootDir, FileFilter fileFilter, FileFilter dirFilter, boolean recurse, List<File> result)
	{
		if (rootDir.exists() && rootDir.isDirectory() && result != null)
		{
			// listFiles returns null when the directory cannot be read, and nothing is listed then.
			File children[] = rootDir.listFiles(fileFilter);
			if (children == null)
			{
				return;
			}
			for (File f : children)
			{
				// The file filter may also accept directories, so only plain files are kept.
				if (f.isFile())
				{
					result.add(f);
				}
			}

			if (recurse)
			{
				File childDirs[] = rootDir.listFiles(dirFilter);
				for (File f : childDirs)
				{
					// Only readable subdirectories are searched when recursing.
					if (f.canRead())
					{
						listFiles(f, fileFilter, dirFilter, recurse, result);
					}
				}
			}
		}
	}

	/**
	 * Recursive return size of file.
	 * 
	 * @param dir
	 * @return
	 */
	public static long dirSize(File dir)
	{
		if (dir.exists())
		{
			long result = 0;
			File[] fileList = dir.listFiles();
			// listFiles returns null when the path is a plain file or cannot be read; a plain file
			// gives its own size and an unreadable directory gives 0.
			if (fileList == null)
			{
				return dir.isFile() ? dir.length() : 0;
			}
			for (File aFileList : fileList)
			{
				// Recursive call if it's a directory
				if (aFileList.isDirectory())
				{
					result += dirSize(aFileList);
				}
				else
				{
					// Sum the file size in bytes
					result += aFileList.length();
				}
			}
			return result; // return the file size
		}
		return 0;
	}

	/**
	 * Get extension of the file
	 * 
	 * @param file
	 *            File object
	 * @return extension in String format
	 */
	public static String getExtension(File file)
	{
		String extension = "";

		String fileName = file.getName();
		int i = fileName.lastIndexOf(".");
		if (i > -1)
		{
			// Returns the extension including the dot, for example ".png". A name with no dot
			// gives an empty string.
			extension = fileName.substring(i);
		}

		return extension;
	}

	/**
	 * Returns the number of bytes of a file number as a string in a human readable binary format (1 kB = 1,024 bytes).
	 * 
	 * @param bytes
	 * @return
	 */
	public static String byteCountToDisplaySize(long bytes)
	{
		int unit = 1024;
		String result;
		if (bytes < unit)
		{
			result = bytes + " B";
		}
		else
		{
			// exp is the largest power of 1024 not above bytes; for example, 1536 gives exp 1 and
			// "1.5 kB". exp - 1 indexes "kMGTPE".
			int exp = (int)(Math.log(bytes) / Math.log(unit));
			result = String.format("%.1f %sB", bytes / Math.pow(unit, exp), "kMGTPE".charAt(exp - 1));
		}

		return result;
	}

}
