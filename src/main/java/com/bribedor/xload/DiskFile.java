/*
 * Wraps a java.io.File that is an existing regular file when the object is made, as an XloadFile
 * with no request parameter, remote name, MIME type or upload. Its state is the current File plus
 * the inherited deleted, resolved and targetName fields. exists() requires both that the object is
 * not deleted and that the path is still a regular file, and most queries go through it, so a file
 * removed outside this object reads as missing. Copies go through the manager's path resolver and
 * LicenseVerifier.copyFileTo, while moveTo and renameTo replace the File held in place.
 */
package com.bribedor.xload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.ServletException;

/**
 * A plain file on disk that no upload holds, as XloadDirectory and XloadManager.getAnyFile give
 * it. It has no request parameter, remote name or MIME type.
 */
final class DiskFile extends XloadFile
{
    /**
     * moveTo and renameTo update this after a successful move or rename, so it names the file's
     * current location.
     */
    private File file;
    private XloadManager manager;

    DiskFile(File file, XloadManager manager) throws ServletException
    {
        // Directories and missing paths are rejected, so every DiskFile starts out as an existing
        // regular file.
        if (!file.isFile())
        {
            throw new ServletException("File: " + file + " is not a file on the file system.");
        }
        this.file = file;
        this.manager = manager;
        targetName = file.getName();
    }

    public boolean isMemoryFile()
    {
        return false;
    }

    public boolean isDiskFile()
    {
        // The answer follows exists(), so it turns false once the file is deleted or gone.
        return exists();
    }

    public boolean isFileDeployment()
    {
        return false;
    }

    public String getTargetName()
    {
        return targetName;
    }

    boolean isMemoryFile(boolean skipCleanup)
    {
        return false;
    }

    public String getRemoteName()
    {
        return null;
    }

    public String getWrittenName()
    {
        // This is the current name on disk, which renameTo keeps current. It can differ from
        // targetName once resetTargetName has fixed the target name.
        return file.getName();
    }

    /**
     * Resolves the path and checks that it is a directory; a deleted file cannot be copied or
     * moved.
     */
    private String checkDestination(String path) throws ServletException
    {
        if (path == null)
        {
            throw new XloadNullArgumentException("You must use non-null arguments with this method");
        }
        // The null test comes first, so a null path raises XloadNullArgumentException even for a
        // deleted file.
        if (!exists())
        {
            throw new ServletException("Cannot copy or move a deleted file");
        }
        return manager.getPathResolver().resolveDirectory(path);
    }

    public XloadFile copyTo(String path) throws ServletException, IOException
    {
        // The copy is made under targetName, not the current name, and copyFileTo throws
        // XloadFileException if that name already exists in the directory. The result is a new
        // DiskFile with this manager, and this object is left unchanged.
        return new DiskFile(LicenseVerifier.copyFileTo(this, checkDestination(path)), manager);
    }

    public XloadFile copyTo(XloadDirectory dir) throws ServletException, IOException
    {
        if (dir == null)
        {
            throw new XloadNullArgumentException("You must use non-null arguments with this method");
        }
        return copyTo(dir.getDirectoryPath());
    }

    /**
     * Moves the file under its target name and updates this object in place; returns null.
     */
    public XloadFile moveTo(String path) throws ServletException, IOException
    {
        // The file keeps its target name at the new location. For example, after
        // resetTargetName("b.txt"), moving a.txt puts b.txt in the directory.
        File newFile = new File(checkDestination(path), targetName);
        if (newFile.exists())
        {
            XloadFileException xfe = new XloadFileException("File with name: " + newFile.getName() + " already exists in directory: " + newFile.getParent() + " so cannot move.");
            xfe.setFile(this);
            throw xfe;
        }
        // File.renameTo reports failure only as false, for example when moving across file
        // systems, so only a generic exception can be raised.
        if (!file.renameTo(newFile))
        {
            throw new ServletException("There was an unknown system dependant problem while moving a file.");
        }
        file = newFile;
        return null;
    }

    public XloadFile moveTo(XloadDirectory dir) throws ServletException, IOException
    {
        if (dir == null)
        {
            throw new XloadNullArgumentException("You must use non-null arguments with this method");
        }
        return moveTo(dir.getDirectoryPath());
    }

    public boolean delete()
    {
        // A file already missing from disk still ends up marked deleted, and repeat calls return
        // true. False comes only when File.delete fails on an existing file, and in that case
        // deleted stays unset.
        if (!deleted && file.exists() && !file.delete())
        {
            return false;
        }
        deleted = true;
        return true;
    }

    public String getRequestParameter()
    {
        return null;
    }

    /**
     * Refuses to overwrite an existing file. The target name follows unless resetTargetName fixed
     * it.
     */
    public boolean renameTo(String newName)
    {
        if (newName == null)
        {
            throw new XloadNullArgumentException("You must use non-null arguments with this method");
        }
        File newFile = new File(file.getParent(), newName);
        // Returns false without throwing when the file is gone, the new name is already taken in
        // the same directory, or the rename itself fails.
        if (!exists() || newFile.exists() || !file.renameTo(newFile))
        {
            return false;
        }
        file = newFile;
        // Only resetTargetName sets resolved. Until then, renaming a.txt to b.txt also changes the
        // target name to b.txt.
        if (!resolved)
        {
            targetName = newName;
        }
        return true;
    }

    public void resetTargetName(String name)
    {
        if (name == null)
        {
            throw new XloadNullArgumentException("You must use non-null arguments with this method");
        }
        resolved = true;
        targetName = name;
    }

    public XloadFileUpload getFileUpload()
    {
        return null;
    }

    public XloadManager getManager()
    {
        return manager;
    }

    public XloadDirectory getDirectory()
    {
        try
        {
            // A ServletException from the XloadDirectory constructor is turned into null, the same
            // result as for a missing file.
            return exists() ? new XloadDirectory(file.getParentFile(), manager) : null;
        }
        catch (ServletException e)
        {
            return null;
        }
    }

    public boolean uploaded()
    {
        return false;
    }

    public String getMIMEType()
    {
        return null;
    }

    public long getSize()
    {
        // Returns zero for a missing file as well as for an empty one.
        return exists() ? file.length() : 0L;
    }

    public boolean isFile()
    {
        return exists();
    }

    public boolean isDirectory()
    {
        return false;
    }

    public boolean exists()
    {
        return !deleted && file.isFile();
    }

    public byte[] getBytes()
    {
        throw new UnsupportedOperationException();
    }

    public FileInputStream getFileInputStream()
    {
        try
        {
            // If the file vanishes between exists() and opening it, the FileNotFoundException is
            // caught and null is returned.
            return exists() ? new FileInputStream(file) : null;
        }
        catch (FileNotFoundException e)
        {
            return null;
        }
    }

    File getDiskFile()
    {
        return file;
    }

    boolean exists(boolean skipCleanup)
    {
        return exists();
    }
}
