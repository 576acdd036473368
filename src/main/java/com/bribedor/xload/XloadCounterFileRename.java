/*
 * Renames a file to a number followed by its original extension, in the same directory, and
 * reserves that name by creating an empty file. The seed and the counter are static, so every
 * instance shares one sequence. Only the first setSeed call while counter is still 0 fixes the
 * starting number. Later seeds change seed but not counter. Candidate selection and file creation
 * both synchronize on the class, so concurrent renames in this JVM get distinct numbers.
 */
package com.bribedor.xload;

import java.io.File;
import java.io.IOException;

public class XloadCounterFileRename implements XloadFileRename
{
    private static int seed = 0, counter = 0;

    public XloadCounterFileRename(int seed)
    {
        setSeed(seed);
    }

    public XloadCounterFileRename()
    {
        setSeed(10347);
    }

    private static synchronized void setSeed(int value)
    {
        seed = value;
        // A counter already in use is kept. For example, new XloadCounterFileRename(500) after a
        // default instance still continues from 10347 upward.
        counter = (counter == 0 ? seed : counter);
    }

    public File rename(File file)
    {
        String name = file.getName();
        int i = name.lastIndexOf(".");
        // ext keeps the dot: "photo.jpg" gives ".jpg", so the result looks like "10347.jpg". A
        // name without a dot gives "", so the result is just the number.
        String ext = (i != -1 ? name.substring(i) : "");
        return nextFile(file, ext);
    }

    private static synchronized File nextFile(File file, String ext)
    {
        long max = (counter + 999999999);
        // The current value is used and then advanced, so counter always points one past the last
        // number handed out, even across calls.
        String fileName = counter++ + ext;
        for (; counter < max; fileName = counter++ + ext)
        {

            File f = new File(file.getParent(), fileName);

            if (!f.exists())
            {
                // The empty file reserves the name while the class lock is still held; a name
                // that another process took in the meantime moves on to the next number.
                if (createUniqueFile(f) || !f.exists())
                {
                    return f;
                }
            }
        }
        // If no free name is found, the last candidate is returned without being created.
        return new File(file.getParent(), fileName);
    }

    private static synchronized boolean createUniqueFile(File file)
    {
        // createNewFile returning false (the name exists) ends the loop at once. Only an
        // IOException is retried, up to 9999 times, after which false is returned.
        int retries = 0;
        boolean fileCreated = false;

        while (retries < 9999)
        {
            try
            {
                fileCreated = file.createNewFile();
                break;
            }
            catch (IOException e)
            {
                retries++;
            }
        }
        return fileCreated;
    }
}
