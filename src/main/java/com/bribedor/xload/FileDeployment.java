/*
 * Holds an uploaded file's content as a byte array tied to its ParameterUpload, which supplies the
 * size, MIME type, request parameter and manager. Existence means only that content is non-null,
 * so release() clears the bytes and marks the file deleted. delete() releases only when the upload
 * agrees to remove this file. copyTo writes the bytes to disk and registers the resulting
 * DiskXloadFile on the same upload, and moveTo is that copy followed by delete. Separately, static
 * volatile fields hold a ready flag, a key code and a details string for the rest of the package.
 */
package com.bribedor.xload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletException;

/**
 * The memory file of a target: the uploaded content kept as bytes. Its names come from the remote
 * name, and it has no disk file, directory or input stream. The class also keeps the licence key
 * that setKeyCode stores.
 */
final class FileDeployment extends XloadFile
{
    /**
     * LicenseVerifier.isLicensed() returns this flag. Being volatile, a write from one thread is
     * seen by the others.
     */
    static volatile boolean ready;
    private static volatile String keyCode, details;

    private ParameterUpload upload;
    private String remoteName;
    private byte[] content;

    FileDeployment(ParameterUpload upload)
    {
        this.upload = upload;
    }

    static void storeKeyCode(String code)
    {
        keyCode = code;
    }

    static String loadKeyCode()
    {
        return keyCode;
    }

    static void storeDetails(String hash)
    {
        details = hash;
    }

    static String loadDetails()
    {
        return details;
    }

    void setRemoteName(String remoteName)
    {
        this.remoteName = remoteName;
        // The remote name also seeds the target name. resetTargetName can change the target name
        // later, but getWrittenName keeps returning the remote name.
        targetName = remoteName;
    }

    /**
     * Keeps the first ParameterUpload.getSize() bytes of the buffer, which are the file.
     */
    void setContent(byte[] buffer)
    {
        // The buffer can be longer than the file. For example, with an 8192-byte buffer and a size
        // of 100, content holds bytes 0 to 99 and the rest is dropped.
        content = Arrays.copyOf(buffer, (int) upload.getSize());
    }

    void release()
    {
        content = null;
        deleted = true;
    }

    public boolean isMemoryFile()
    {
        return true;
    }

    public boolean isDiskFile()
    {
        return false;
    }

    public boolean isFileDeployment()
    {
        return true;
    }

    public String getTargetName()
    {
        // Returns null once released, even though targetName itself is kept.
        return deleted ? null : targetName;
    }

    /**
     * Answers true: this is a memory file.
     */
    boolean isMemoryFile(boolean skipCleanup)
    {
        return true;
    }

    public String getRemoteName()
    {
        return remoteName;
    }

    public String getWrittenName()
    {
        return deleted ? null : remoteName;
    }

    /**
     * Writes the bytes to a file in the directory and registers it on this upload.
     */
    public XloadFile copyTo(String path) throws ServletException, IOException
    {
        if (path == null)
        {
            throw new XloadNullArgumentException("You must use non-null arguments with this method");
        }
        if (deleted)
        {
            throw new ServletException("Cannot copy a deleted file");
        }
        path = getManager().getPathResolver().resolveDirectory(path);
        // getDiskFile() is null here, so copyFileTo writes the bytes from getBytes(). It uses the
        // target name and refuses to overwrite a file of that name.
        DiskXloadFile newFile = new DiskXloadFile(LicenseVerifier.copyFileTo(this, path), upload, true);
        // Registering the copy ties the new disk file to the same upload as this memory file.
        upload.addEntry(newFile);
        return newFile;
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
     * Copies the file to the directory, then deletes the memory file; returns the copy.
     */
    public XloadFile moveTo(String path) throws ServletException, IOException
    {
        // If copyTo throws, delete is never reached and the memory file stays.
        XloadFile newFile = copyTo(path);
        delete();
        return newFile;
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
        if (deleted)
        {
            return true;
        }
        // The upload decides whether this file can be removed. If it refuses, the bytes stay,
        // deleted stays false and false is returned.
        if (upload.removeFile(this))
        {
            release();
        }
        return deleted;
    }

    public String getRequestParameter()
    {
        return upload.getRequestParameter();
    }

    /**
     * A memory file has no name on disk to change.
     */
    public boolean renameTo(String newName)
    {
        if (newName == null)
        {
            throw new XloadNullArgumentException("You must use non-null arguments with this method");
        }
        return false;
    }

    public void resetTargetName(String name)
    {
        if (name == null)
        {
            throw new XloadNullArgumentException("You must use non-null arguments with this method");
        }
        targetName = name;
    }

    public XloadFileUpload getFileUpload()
    {
        return upload;
    }

    public XloadManager getManager()
    {
        return upload.getManager();
    }

    public XloadDirectory getDirectory()
    {
        return null;
    }

    public boolean uploaded()
    {
        return true;
    }

    public String getMIMEType()
    {
        return upload.getMIMEType();
    }

    public long getSize()
    {
        // This is the length of the kept bytes, not the upload's size, so it is zero after
        // release.
        return content == null ? 0 : content.length;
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
        return content != null;
    }

    public byte[] getBytes()
    {
        // Returns the held array itself, which copyTo also writes out, so a caller's change to it
        // reaches later copies.
        return content;
    }

    public FileInputStream getFileInputStream()
    {
        return null;
    }

    File getDiskFile()
    {
        return null;
    }

    boolean exists(boolean skipCleanup)
    {
        return exists();
    }
}
