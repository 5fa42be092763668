/*
 * A FileFilter for media. It accepts readable, non-hidden files whose extension, upper-cased,
 * names a SupportedFileFormat constant. Directories are accepted only when allowDirectories is
 * true and some file at any depth below them passes the same extension test. The no-argument
 * constructor rejects all directories.
 */
package com.calnelix.mediautils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class MediaFileFilter implements FileFilter
{
	protected static final String TAG = "MediaFileFilter";

	private final boolean allowDirectories;

    public MediaFileFilter(boolean allowDirectories)
    {
        this.allowDirectories = allowDirectories;
    }

    public MediaFileFilter()
    {
        this(false);
    }

	@Override
	public boolean accept(File f) {
		// Hidden or unreadable entries are rejected before any extension or directory check runs.
		return (!f.isHidden() && f.canRead()) &&
                (f.isDirectory() ? checkDirectory(f) : checkFileExtension(f));
	}

	private boolean checkFileExtension(File f) {
		boolean result = false;
        final String suffix = getFileExtension(f);
        if (suffix != null)
        {
            try
            {
                // Acceptance rests on valueOf not throwing. For example, "clip.Mp4" gives "MP4"
                // and matches, while "a.gif" throws IllegalArgumentException, which is caught and
                // leaves the result false.
                if (SupportedFileFormat.valueOf(suffix.toUpperCase()) != null)
                {
                    result = true;
                }
            }
            catch (IllegalArgumentException e){}
        }
        return result;
	}

    private boolean checkDirectory(File dir)
    {
        boolean result = false;
        if (allowDirectories)
        {
            final ArrayList<File> subDirs = new ArrayList<File>();
            //get the amount of media files
            int mediaFileCount = dir.listFiles(new FileFilter()
            {
                //check if the child file is a media file or a directory
                @Override
                public boolean accept(File file)
                {
                    if (file.isFile())
                    {
                        if (!file.getName().equals(".nomedia"))
                            return checkFileExtension(file);

                    }
                    else if (file.isDirectory())
                    {
                        subDirs.add(file);
                    }
                    return false;
                }
            }).length;

            // Subdirectories are searched, depth first, only when the directory holds no media
            // file of its own. The search stops at the first subdirectory that qualifies.
            if (mediaFileCount <= 0)
            {
                //check all the subdirs for media
                for (File subdir : subDirs)
                {
                    if (checkDirectory(subdir))
                    {
                        result = true;
                        break;
                    }
                }
            }
            else
            {
                //the directory is good
                result = true;
            }
        }
        return result;
    }

    /**
     * Same extension test as the File overload, but applied to a bare file name.
     */
    private boolean checkFileExtension(String fileName)
    {
        boolean result = false;
        final String suffix = getFileExtension(fileName);
        if (suffix != null)
        {
            try
            {
                if (SupportedFileFormat.valueOf(suffix.toUpperCase()) != null)
                {
                    result = true;
                }
            }
            catch (IllegalArgumentException e) {}
        }
        return result;
    }

    public String getFileExtension(File f)
    {
        return getFileExtension(f.getName());
    }

    public String getFileExtension(String fileName)
    {
        // i > 0 means a name whose only dot is its first character has no extension. For example,
        // ".mp4" gives null, while "a.b.png" gives "png".
        int i = fileName.lastIndexOf('.');
        if (i > 0)
        {
            return fileName.substring(i + 1);
        }
        else
        {
            return null;
        }

    }
	/**
	 * Matching uses the constant names through valueOf, so a new format needs a constant named
	 * after its upper-case suffix; filesuffix plays no part in that test.
	 */
	public enum SupportedFileFormat
	{
		MP4("mp4"),
        JPG("jpg"),
        JPEG("jpeg"),
        PNG("png");

		private String filesuffix;

		SupportedFileFormat(String filesuffix)
		{
			this.filesuffix = filesuffix;
		}

		public String getFilesuffix()
		{
			return filesuffix;
		}
	};
}
