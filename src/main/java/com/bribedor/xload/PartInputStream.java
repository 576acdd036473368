package com.bribedor.xload;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletInputStream;

/**
 * The content of one part of a multipart body. It ends before the CRLF and the "--boundary" line
 * that close the part, and reads that line but nothing after it, so the next headers can be read
 * from the same stream.
 */
class PartInputStream extends InputStream
{
    private ServletInputStream in;
    private byte[] marker;
    private byte[] line = new byte[8192];
    // content ready to be read: data[pos] to data[count - 1]
    private byte[] data = new byte[8194];
    private int pos, count;
    // the CR or CRLF at the end of the last line read, held back in case the boundary follows
    private int held;
    private boolean lineStart = true, done;

    PartInputStream(ServletInputStream in, String boundary)
    {
        this.in = in;
        marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Reads the next line, or the next piece of a long line, into data. Returns false at the
     * boundary.
     */
    private boolean fill() throws IOException
    {
        if (done)
        {
            return false;
        }
        int n = in.readLine(line, 0, line.length);
        if (n == -1)
        {
            throw new IOException("The request body ended before the closing boundary of a part.");
        }
        if (lineStart && startsWithMarker(n))
        {
            done = true;
            return false;
        }
        count = held;
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(line, 0, data, count, n);
        count += n;
        lineStart = data[count - 1] == '\n';
        held = 0;
        if (data[count - 1] == '\r' || lineStart && count > 1 && data[count - 2] == '\r')
        {
            held = lineStart ? 2 : 1;
        }
        count -= held;
        pos = 0;
        return true;
    }

    private boolean startsWithMarker(int n)
    {
        if (n < marker.length)
        {
            return false;
        }
        for (int i = 0; i < marker.length; i++)
        {
            if (line[i] != marker[i])
            {
                return false;
            }
        }
        return true;
    }

    public int read() throws IOException
    {
        while (pos >= count)
        {
            if (!fill())
            {
                return -1;
            }
        }
        return data[pos++] & 0xff;
    }

    /**
     * Fills the array unless the part ends first.
     */
    public int read(byte[] b, int off, int len) throws IOException
    {
        int total = 0;
        while (total < len)
        {
            if (pos >= count && !fill())
            {
                break;
            }
            int n = Math.min(len - total, count - pos);
            System.arraycopy(data, pos, b, off + total, n);
            pos += n;
            total += n;
        }
        return (total == 0 && len > 0) ? -1 : total;
    }

    /**
     * Skips the rest of the part, up to and including its closing boundary line.
     */
    public void close() throws IOException
    {
        while (fill())
        {
        }
        pos = count;
    }
}
