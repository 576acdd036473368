package com.bribedor.xload;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes only the data fork of a MacBinary stream: the 128-byte header, whose bytes 83 to 86
 * hold the data fork's length (big-endian), and the resource fork after the data fork are
 * dropped.
 */
final class HeaderStrippingOutputStream extends FilterOutputStream
{
    private byte[] header = new byte[128];
    private long position;
    private long dataLength;

    HeaderStrippingOutputStream(OutputStream out)
    {
        super(out);
    }

    public void write(int b) throws IOException
    {
        if (position < 128)
        {
            header[(int) position] = (byte) b;
            if (position == 127)
            {
                for (int i = 83; i < 87; i++)
                {
                    dataLength = (dataLength << 8) | (header[i] & 0xff);
                }
            }
        }
        else if (position < 128 + dataLength)
        {
            out.write(b);
        }
        position++;
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        while (len > 0 && position < 128)
        {
            write(b[off++]);
            len--;
        }
        int n = (int) Math.max(0, Math.min(len, 128 + dataLength - position));
        out.write(b, off, n);
        position += len;
    }
}
