package com.bribedor.xload;

import java.io.File;

/**
 * The XloadFileRename interface is implemented by each of the default classes that handles file renaming plus you can implement this interface without extending any existing functionality.
 * 
 */
public interface XloadFileRename
{
    /**
     * Returns the file to write to in place of the one given.
     */
    public File rename(File f);
}
