/*
 * Wraps a directory on disk to list its children, size it, create subdirectories and delete it
 * recursively, returning children as XloadFile or XloadDirectory items. Nearly every public method
 * first checks that the directory still exists. If it does not, it marks the wrapper deleted and
 * from then on returns null, false or 0 without touching the disk. Listing follows a fixed order:
 * set the omit flags and sortBy, then call hasMore, which builds and sorts a snapshot of entries
 * once, then call getNext for each entry. reset drops the snapshot so the next hasMore reads the
 * disk again.
 */
package com.bribedor.xload;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import javax.servlet.ServletException;

public class XloadDirectory implements XloadDirectoryItem
{
    private File directory;
    private XloadManager manager;
    private boolean deleted, omitFiles, omitDirectories;
    /**
     * Snapshot of child File objects built lazily by hasMore; null means it has not been built
     * since construction, reset or deletion.
     */
    private LinkedList entries;
    private Iterator iterator;
    /**
     * 0 keeps the order from listFiles; 1 to 3 are handed to FileComparator when the snapshot is
     * built.
     */
    private int sortMode;
    private boolean sortAscending;

    /**
     * Rejects anything that is not an existing directory at construction time. The omit flags
     * start false, sortMode starts at 0 and sorting is ascending.
     */
    XloadDirectory(File dir, XloadManager manager) throws ServletException
    {
        if (!dir.isDirectory())
        {
            throw new ServletException("Directory: " + dir + " is not a directory on the file system.");
        }
        directory = dir;

        this.manager = manager;
        deleted = false;
        omitFiles = false;
        omitDirectories = false;
        entries = null;
        iterator = null;
        sortMode = 0;
        sortAscending = true;
    }

    public boolean isFile()
    {
        return false;
    }

    public boolean isDirectory()
    {
        // Once deleted is set it stays set, so this returns false even if a directory with the
        // same path is later recreated.
        if (deleted)
        {
            return false;
        }
        if (!directory.exists())
        {
            markDeleted();
            return false;
        }
        return true;
    }

    public boolean isDeleted()
    {
        // Unlike most methods, this checks the disk even when already marked deleted; markDeleted
        // is harmless to repeat.
        if (!directory.exists())
        {
            markDeleted();
        }
        return deleted;
    }

    public XloadDirectory createDirectory(String directoryName) throws IOException
    {
        if (directoryName == null)
        {
            throw new XloadNullArgumentException("You must use non-null arguments with this method");
        }
        if (deleted)
        {
            return null;
        }
        if (!directory.exists())
        {
            markDeleted();
            return null;
        }
        // An existing subdirectory with this name is wrapped and returned instead of causing an
        // error. If a plain file holds the name, mkdir fails and an IOException is thrown.
        File f = new File(directory, directoryName);
        if (f.isDirectory())
        {
            XloadDirectory d = null;
            // The constructor throws if f stopped being a directory after the check above; in that
            // case null is returned.
            try
            {
                d = new XloadDirectory(f, manager);
            }
            catch (ServletException e)
            {
            }
            return d;
        }
        else
        {
            if (f.mkdir())
            {
                XloadDirectory d = null;
                try
                {
                    d = new XloadDirectory(f, manager);
                }
                catch (ServletException e)
                {
                }
                return d;
            }
            else
            {
                throw new IOException("Cannot create directory: \"" + f + "\" due to some reason like incorrect naming convention (e.g. file extensions used in a directory name). May also be operating system access permissions.");
            }
        }
    }

    public float getMegabyteSize(boolean omitFilesSize) throws IOException
    {
        if (deleted)
        {
            return 0;
        }
        if (!directory.exists())
        {
            markDeleted();
            return 0;
        }
        // The long byte total is held in a float and scaled to megabytes. For example, 3145728
        // bytes gives 3.0.
        float size = computeSize(directory, omitFilesSize);
        if (size == 0)
        {
            return 0;
        }
        else
        {
            return size / 1048576;
        }
    }

    private long computeSize(File dir, boolean omitFilesSize) throws IOException
    {
        long size = 0;
        File[] f = dir.listFiles();
        if (f == null)
        {
            throw new IOException("IO error while accessing directory " + directory + ". Maybe due to operating system permissions.");
        }
        for (int a = 0; a < f.length; a++)
        {
            if (f[a].isDirectory())
            {
                // With omitFilesSize true, subdirectories add nothing, so only files directly
                // inside are counted. With false, the recursion sums every nested file's length.
                size += (omitFilesSize ? 0 : computeSize(f[a], false));
            }
            else
            {
                size += f[a].length();
            }
        }
        return size;
    }

    public boolean delete()
    {
        if (deleted)
        {
            return true;
        }
        if (directory.exists())
        {
            // If recursive deletion only partly succeeds, false is returned and the wrapper stays
            // unmarked, so later calls still see the remaining directory.
            if (deleteRecursively(directory))
            {
                markDeleted();
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            markDeleted();
            return true;
        }
    }

    /**
     * Clearing iterator and entries makes getNext throw NoSuchElementException after deletion.
     */
    private void markDeleted()
    {
        if (!deleted)
        {
            deleted = true;
            iterator = null;
            entries = null;
        }
    }

    private boolean deleteRecursively(File dir)
    {
        boolean success = true;

        File[] f = dir.listFiles();
        if (f == null)
        {
            // An unreadable directory is reported as failure before anything inside it is removed.
            return false;
        }
        for (int a = 0; a < f.length; a++)
        {
            boolean deleted = false;
            if (f[a].isDirectory())
            {
                deleted = deleteRecursively(f[a]);
            }
            else
            {
                if (!f[a].delete())
                {
                    deleted = false;
                }
                else
                {
                    continue;
                }
            }
            success = deleted;
        }
        // The directory itself is removed last, after its children. Deletion fails if anything was
        // left inside it.
        if (!dir.delete())
        {
            success = false;
        }
        return success;
    }

    public int getSize() throws IOException
    {
        if (deleted)
        {
            return 0;
        }
        if (!directory.exists())
        {
            markDeleted();
            return 0;
        }
        int size = 0;
        File[] f = directory.listFiles();
        if (f == null)
        {
            throw new IOException("IO error while accessing directory " + directory + ". Maybe due to operating system permissions.");
        }
        else
        {
            // Counts only direct children, honouring the omit flags: both set gives 0, omitFiles
            // counts directories only, and omitDirectories counts files only. Only when neither
            // flag is set are entries that are neither files nor directories counted too.
            if (omitFiles && omitDirectories)
            {
                return size;
            }
            else if (omitFiles)
            {
                for (int a = 0; a < f.length; a++)
                {
                    if (f[a].isDirectory())
                    {
                        size++;
                    }
                }
                return size;
            }
            else if (omitDirectories)
            {
                for (int a = 0; a < f.length; a++)
                {
                    if (f[a].isFile())
                    {
                        size++;
                    }
                }
                return size;
            }
        }
        return f.length;
    }

    /**
     * Affects getSize and getFile at once, but an existing listing snapshot is not rebuilt until
     * reset.
     */
    public void setOmmitFiles(boolean b)
    {
        omitFiles = b;
    }

    public void setOmmitDirectories(boolean b)
    {
        omitDirectories = b;
    }

    public XloadFile getFile(String fileName) throws IOException
    {
        if (fileName == null)
        {
            throw new XloadNullArgumentException("You must use non-null arguments with this method");
        }
        if (deleted)
        {
            return null;
        }
        if (!directory.exists())
        {
            markDeleted();
            return null;
        }
        if (omitFiles)
        {
            return null;
        }
        XloadFile f = null;
        File[] files = directory.listFiles();
        if (files == null)
        {
            throw new IOException("IO error while accessing directory " + directory + ". Maybe due to operating system permissions.");
        }
        for (int a = 0; a < files.length; a++)
        {
            // Only a plain file with exactly this name matches, so a subdirectory with the same
            // name yields null.
            if ((!files[a].isFile()) || (!files[a].getName().equals(fileName)))
            {
                continue;
            }

            // The manager's existing XloadFile for the same disk file is preferred, so upload
            // state is shared. Otherwise a new DiskFile is made, and if its constructor throws
            // ServletException, null is returned.
            if ((f = manager.findFileAcrossTargets(files[a])) == null)
            {
                try
                {
                    f = new DiskFile(files[a], manager);
                }
                catch (ServletException e)
                {
                }
            }
            return f;
        }
        return null;
    }

    public XloadDirectory getDirectory(String directoryName) throws IOException
    {
        if (directoryName == null)
        {
            throw new XloadNullArgumentException("You must use non-null arguments with this method");
        }
        if (deleted)
        {
            return null;
        }
        if (!directory.exists())
        {
            markDeleted();
            return null;
        }
        if (omitDirectories)
        {
            return null;
        }
        XloadDirectory d = null;
        File[] files = directory.listFiles();
        if (files == null)
        {
            throw new IOException("IO error while accessing directory " + directory + ". Maybe due to operating system permissions.");
        }
        for (int a = 0; a < files.length; a++)
        {
            if (!files[a].isDirectory())
            {
                continue;
            }
            // directoryName is resolved against this directory and compared as a File, so only a
            // direct child's name can match.
            if (!files[a].equals(new File(directory, directoryName)))
            {
                continue;
            }
            try
            {
                d = new XloadDirectory(files[a], manager);
            }
            catch (ServletException e)
            {
            }
            return d;
        }
        return null;
    }

    public String getName()
    {
        if (deleted)
        {
            return null;
        }
        if (!directory.exists())
        {
            markDeleted();
            return null;
        }
        return directory.getName();
    }

    public void sortBy(int sortMode, boolean ascending)
    {
        if (deleted)
        {
            return;
        }
        if (!directory.exists())
        {
            markDeleted();
            return;
        }
        // Only codes 0 to 3 are accepted. The new order applies when the snapshot is next built,
        // which is on the first hasMore or after reset. A deleted wrapper ignores the call without
        // validating it.
        if (sortMode != 0 && sortMode != 1 && sortMode != 2 && sortMode != 3)
        {
            throw new XloadIncorrectSortByCodeException(String.valueOf(sortMode));
        }

        this.sortMode = sortMode;
        this.sortAscending = ascending;
        return;
    }

    public void sortBy(int sortMode)
    {
        sortBy(sortMode, true);
    }

    public boolean hasMore() throws IOException
    {
        if (deleted)
        {
            return false;
        }
        if (!directory.exists())
        {
            markDeleted();
            return false;
        }
        // The snapshot is built once; later calls only ask the iterator, so files added or removed
        // on disk are not seen until reset.
        if (entries == null)
        {
            entries = new LinkedList();
            File[] files = directory.listFiles();
            if (files == null)
            {
                throw new IOException("IO error while accessing directory " + directory + ". Maybe due to operating system permissions.");
            }
            else
            {
                // With both kinds omitted, an empty iterator is still installed, so getNext then
                // throws NoSuchElementException instead of failing on a null iterator.
                if (omitDirectories && omitFiles)
                {
                    iterator = entries.iterator();
                    return false;
                }
            }
            for (int a = 0; a < files.length; a++)
            {
                if (omitDirectories)
                {
                    if (files[a].isFile())
                    {
                        entries.add(files[a]);
                    }
                    else
                    {
                        continue;
                    }
                }
                else if (omitFiles)
                {
                    if (files[a].isDirectory())
                    {
                        entries.add(files[a]);
                    }
                    else
                    {
                        continue;
                    }
                }
                else
                {
                    entries.add(files[a]);
                }
            }
            // With sortMode 0 the entries stay in listFiles order, which the File API leaves
            // unspecified.
            if (sortMode != 0)
            {
                Collections.sort(entries, new FileComparator(sortMode, sortAscending));
            }
            iterator = entries.iterator();
        }

        return iterator.hasNext();
    }

    public void reset()
    {
        if (deleted)
        {
            return;
        }
        if (!directory.exists())
        {
            markDeleted();
            return;
        }
        entries = null;
        iterator = null;
        return;
    }

    public XloadDirectoryItem getNext()
    {
        File f = null;
        XloadFile xloadFile = null;
        XloadDirectory xloadDirectory = null;

        // A null iterator means hasMore has not run since construction, reset or deletion.
        if (iterator == null)
        {
            throw new NoSuchElementException("The getNext() method of the XloadDirectory class has been called from an inappropriate location.");
        }
        // When the snapshot is exhausted, next throws NoSuchElementException, so hasMore should be
        // checked first.
        f = (File) iterator.next();
        // The kind is checked now, not when the snapshot was taken. An entry that has since
        // vanished, or is neither a file nor a directory, yields null.
        if (f.isFile())
        {
            if ((xloadFile = manager.findFileAcrossTargets(f)) == null)
            {
                try
                {
                    xloadFile = new DiskFile(f, manager);
                }
                catch (ServletException e)
                {
                    xloadFile = null;
                }
            }
            return xloadFile;
        }
        else if (f.isDirectory())
        {
            try
            {
                xloadDirectory = new XloadDirectory(f, manager);
            }
            catch (ServletException e)
            {
            }
            return xloadDirectory;
        }
        return null;
    }

    public boolean fileExists(String fileName)
    {
        if (fileName == null)
        {
            throw new XloadNullArgumentException("You must use non-null arguments with this method");
        }
        if (deleted)
        {
            return false;
        }
        if (!directory.exists())
        {
            markDeleted();
            return false;
        }
        // Checks the disk directly by name and ignores omitFiles, unlike getFile.
        File f = new File(directory, fileName);
        if ((f.exists()) && (f.isFile()))
        {
            return true;
        }
        return false;
    }

    public boolean directoryExists(String directoryName)
    {
        if (directoryName == null)
        {
            throw new XloadNullArgumentException("You must use non-null arguments with this method");
        }
        if (deleted)
        {
            return false;
        }
        if (!directory.exists())
        {
            markDeleted();
            return false;
        }
        File f = new File(directory, directoryName);
        if ((f.exists()) && (f.isDirectory()))
        {
            return true;
        }
        return false;
    }

    public String getDirectoryPath()
    {
        if (deleted)
        {
            return null;
        }
        if (!directory.exists())
        {
            markDeleted();
            return null;
        }
        return directory.getAbsolutePath();
    }

    final File getDirectoryFile()
    {
        return directory;
    }

    public boolean exists()
    {
        if (deleted)
        {
            return false;
        }
        if (!directory.exists())
        {
            markDeleted();
            return false;
        }
        return true;
    }

    /**
     * Equality depends only on the wrapped File path; the deleted state of either side does not
     * matter.
     */
    public boolean equals(Object comp)
    {
        if (!directory.exists())
        {
            markDeleted();
        }
        if (comp == null)
        {
            return false;
        }
        if (comp instanceof XloadDirectory)
        {
            XloadDirectory d = (XloadDirectory) comp;
            return (directory.equals(d.getDirectoryFile()));
        }
        else
        {
            return false;
        }
    }
}
