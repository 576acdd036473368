/*
 * Abstract base for a handled file, whether kept in memory or on disk. Subclasses supply its
 * location, content, and the copy, move, rename and delete operations. The base holds the target
 * name and the deleted and resolved flags as package fields that other classes in the package set
 * directly. Its own logic is getConvertedSize, which formats getSize as a readable size. isDeleted
 * reports only the flag and never checks the disk, and equals is identity.
 */
package com.bribedor.xload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletException;

public abstract class XloadFile implements XloadDirectoryItem
{
    String targetName;
    boolean deleted, resolved;

    XloadFile()
    {
        targetName = null;
        deleted = false;
        resolved = false;
    }

    public abstract boolean isMemoryFile();

    /**
     * Default is false; subclasses may override it.
     */
    public boolean isRenamed()
    {
        return false;
    }

    public abstract boolean isDiskFile();

    public abstract boolean isFileDeployment();

    public abstract String getTargetName();

    abstract boolean isMemoryFile(boolean skipCleanup);

    public abstract String getRemoteName();

    public abstract String getWrittenName();

    public abstract XloadFile copyTo(String path) throws ServletException, IOException;

    public abstract XloadFile copyTo(XloadDirectory dir) throws ServletException, IOException;

    public abstract XloadFile moveTo(String path) throws ServletException, IOException;

    public abstract XloadFile moveTo(XloadDirectory dir) throws ServletException, IOException;

    public abstract boolean delete();

    public abstract String getRequestParameter();

    public abstract boolean renameTo(String newName);

    public abstract void resetTargetName(String fileName);

    public abstract XloadFileUpload getFileUpload();

    public abstract XloadManager getManager();

    public abstract XloadDirectory getDirectory();

    public abstract boolean uploaded();

    public abstract String getMIMEType();

    public abstract long getSize();

    public abstract boolean isFile();

    public abstract boolean isDirectory();

    public abstract boolean exists();

    public boolean isDeleted()
    {
        return deleted;
    }

    public boolean equals(Object comp)
    {
        // Object identity, so two instances for the same disk file are not equal.
        return super.equals(comp);
    }

    public String getConvertedSize(String bytesPlural, String kbPlural, String mbPlural, String gbPlural)
    {
        long size = getSize();
        String thisBytesPlural = null, thisKbPlural = null, thisMbPlural = null, thisGbPlural = null;
        // A null label uses the default; any other label gets a leading space, so "KB" becomes "
        // KB".
        thisBytesPlural = (bytesPlural == null ? " byte(s)" : " " + bytesPlural);
        thisKbPlural = (kbPlural == null ? " kb" : " " + kbPlural);
        thisMbPlural = (mbPlural == null ? " mb" : " " + mbPlural);
        thisGbPlural = (gbPlural == null ? " gb" : " " + gbPlural);
        // Up to 1023 bytes prints bytes, up to 1048575 whole kb, up to 1073741823 mb, and anything
        // larger gb.
        if (size > 1023)
        {
            if (size > 1048575)
            {
                if (size > 1073741823)
                {
                    long mod = 0, div = size / 1073741824;
                    if ((mod = size % 1073741824) == 0)
                    {
                        return div + thisGbPlural;
                    }
                    else
                    {
                        // One decimal digit is cut from the fraction, not rounded: 1572864
                        // bytes leave 0.5, giving "1.5 mb".
                        double percent = (mod / 1073741824d);
                        String output = String.valueOf(percent);
                        // Fractions below 0.001 print in scientific notation, so only the whole
                        // number of gb is shown.
                        if (output.indexOf("E") != -1)
                        {
                            return div + thisGbPlural;
                        }
                        else
                        {
                            int point = output.indexOf(".");
                            String field = output.substring(point, point + 2);
                            // A first decimal of 0 drops the fraction. For example, 0.04 leaves
                            // just div, as in "1 gb" rather than "1.0 gb".
                            field = (field.charAt(1) == '0' ? "" : field);
                            return div + field + thisGbPlural;
                        }
                    }
                }
                else
                {
                    long mod = 0, div = size / 1048576;
                    if ((mod = size % 1048576) == 0)
                    {
                        return div + thisMbPlural;
                    }
                    else
                    {
                        // Same truncation as the gb branch, in float. For example, 1153434 bytes
                        // gives div 1 and mod 104858, about 0.1000004, so the result is "1.1 mb".
                        float percent = (mod / 1048576f);
                        String output = String.valueOf(percent);
                        if (output.indexOf("E") != -1)
                        {
                            return div + thisMbPlural;
                        }
                        else
                        {
                            int point = output.indexOf(".");
                            String field = output.substring(point, point + 2);
                            field = (field.charAt(1) == '0' ? "" : field);
                            return div + field + thisMbPlural;
                        }
                    }
                }
            }
            else
            {
                // Integer division truncates, so 1536 bytes gives "1 kb".
                return ((size / 1024) + thisKbPlural);
            }
        }
        else
        {
            return (size + thisBytesPlural);
        }
    }

    public abstract byte[] getBytes();

    public abstract FileInputStream getFileInputStream();

    abstract File getDiskFile();

    /**
     * Package-private so that classes in the package can set the target name without a public
     * setter.
     */
    void setTargetName(String targetName)
    {
        this.targetName = targetName;
    }

    abstract boolean exists(boolean skipCleanup);
}
