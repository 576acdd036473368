/*
 * Finds a free name beside the given file by inserting "(n)" before the extension, with n counting
 * up from 1, and reserves it by creating an empty file. If the original name is free, it is
 * reserved and returned unchanged. For example, with "report.pdf" and "report(1).pdf" both taken,
 * the result is "report(2).pdf". The search and the creation run under the class lock, so two
 * renames in this JVM do not pick the same name.
 */
package com.bribedor.xload;

import java.io.File;
import java.io.IOException;

public class XloadIncrementalFileRename implements XloadFileRename
{
    public XloadIncrementalFileRename()
    {
    }

    public File rename(File file)
    {
        String name = file.getName();
        String fileName = null, ext = null;
        int i = name.lastIndexOf(".");
        if (i != -1)
        {
            fileName = name.substring(0, i);
            ext = name.substring(i);
        }
        else
        {
            fileName = name;
            ext = "";
        }
        return findAvailableFile(file, fileName, ext);
    }

    private static synchronized File findAvailableFile(File file, String fileName, String ext)
    {
        int retries = 0;

        while (retries < 9999)
        {
            if (file.exists())
            {
                retries++;
                // Each candidate is built from the original base name, so suffixes never nest as
                // "a(1)(2)".
                String newFileName = fileName + '(' + retries + ')' + ext;
                file = new File(file.getParent(), newFileName);
            }
            else
            {
                break;
            }
        }
        // all candidate names were taken: give back the last one without creating it
        if (retries >= 9999)
        {
            return file;
        }
        retries = 0;
        while (retries < 9999)
        {
            try
            {
                // a name that another process took in the meantime starts the search again
                if (!file.createNewFile())
                {
                    // The recursive call counts again from 1, because retries is local to each
                    // call.
                    return findAvailableFile(file, fileName, ext);
                }
                break;
            }
            catch (IOException e)
            {
                // Only IOExceptions are retried, up to 9999 times; after that the name is returned
                // without having been created.
                retries++;
            }
        }
        return file;
    }
}
