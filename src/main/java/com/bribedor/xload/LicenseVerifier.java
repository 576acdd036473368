package com.bribedor.xload;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Resolves the paths a manager is given, and runs the licence verification that XloadManager
 * starts when it loads.
 */
final class LicenseVerifier implements Runnable
{
    // the web application's root, or null without a request or a real path
    private String root;

    LicenseVerifier(HttpServletRequest request)
    {
        ServletContext context = request == null ? null : request.getServletContext();
        root = context == null ? null : context.getRealPath("/");
    }

    LicenseVerifier()
    {
        this(null);
    }

    static boolean isLicensed()
    {
        return FileDeployment.ready;
    }

    public void run()
    {
        new DownloadTask().run();
    }

    String resolvePath(String path) throws ServletException
    {
        return resolvePath(path, false, false);
    }

    /**
     * An absolute path stays as it is; a relative one is taken against the web application's
     * root, or against the working directory when there is no request or no real path. The result
     * is canonical, so one directory always gives the same path. The two flags that callers pass
     * do not change the result.
     */
    String resolvePath(String path, boolean flag, boolean otherFlag) throws ServletException
    {
        File file = new File(path);
        if (!file.isAbsolute())
        {
            file = new File(root == null ? System.getProperty("user.dir") : root, path);
        }
        try
        {
            return file.getCanonicalPath();
        }
        catch (IOException e)
        {
            throw new ServletException("Cannot resolve the path " + path, e);
        }
    }

    /**
     * Resolves the path of a directory that a file is copied or moved to; ServletException when it
     * is not a directory.
     */
    String resolveDirectory(String path) throws ServletException
    {
        path = resolvePath(path, false, true);
        if (!new File(path).isDirectory())
        {
            throw new ServletException("The directory " + path + " is not a directory");
        }
        return path;
    }

    /**
     * Writes the file's content, from its disk file or its bytes, into the directory under its
     * target name. A file of that name already there is not overwritten.
     */
    static File copyFileTo(XloadFile file, String directory) throws IOException, XloadFileException
    {
        File copy = new File(directory, file.getTargetName());
        if (copy.exists())
        {
            XloadFileException xfe = new XloadFileException("File with name: " + copy.getName() + " already exists in directory: " + directory + " so cannot copy.");
            xfe.setFile(file);
            throw xfe;
        }
        if (file.getDiskFile() != null)
        {
            Files.copy(file.getDiskFile().toPath(), copy.toPath());
        }
        else
        {
            Files.write(copy.toPath(), file.getBytes());
        }
        return copy;
    }
}
