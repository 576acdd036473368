package com.bribedor.xload;

import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 * The content of a file part. Before its first byte is read, an attached manager is asked
 * whether the part may be read; when it may not, every read throws UploadIOException.
 */
final class RequestStreamReader extends PartInputStream
{
    private XloadManager manager;
    private boolean checked, refused;

    RequestStreamReader(ServletInputStream in, String boundary)
    {
        super(in, boundary);
    }

    void attach(XloadManager manager)
    {
        this.manager = manager;
    }

    private void check() throws UploadIOException
    {
        if (!checked && manager != null)
        {
            checked = true;
            refused = !manager.checkCurrentMimeType();
        }
        if (refused)
        {
            throw new UploadIOException("The MIME type of this part is not allowed.");
        }
    }

    public int read() throws IOException
    {
        check();
        return super.read();
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        check();
        return super.read(b, off, len);
    }
}
