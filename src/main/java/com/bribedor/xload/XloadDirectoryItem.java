/*
 * Queries shared by files and directories: kind, existence, deletion and equality.
 */
package com.bribedor.xload;

public interface XloadDirectoryItem
{
    public boolean isFile();

    public boolean isDirectory();

    public boolean delete();

    public boolean isDeleted();

    public boolean equals(Object comp);

    public boolean exists();
}
