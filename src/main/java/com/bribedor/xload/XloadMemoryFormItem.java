package com.bribedor.xload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletInputStream;

final class XloadMemoryFormItem extends NamedEntry
{
    private byte[] content;
    private String charset;

    /**
     * Reads the whole part into memory at construction, 128 bytes at a time, and closes the part
     * stream once it is read.
     */
    XloadMemoryFormItem(String remoteName, ServletInputStream in, String requestParameter, String charset) throws IOException
    {
        super(remoteName);
        this.charset = charset;
        int length;
        byte[] buffer = new byte[128];
        PartInputStream f = new PartInputStream(in, requestParameter);
        ByteArrayOutputStream os = new ByteArrayOutputStream(512);
        while ((length = f.read(buffer)) != -1)
        {
            os.write(buffer, 0, length);
        }
        f.close();
        os.close();
        content = os.toByteArray();
    }

    private byte[] getContent()
    {
        return content;
    }

    /**
     * Decodes with the charset given at construction; an unknown charset name throws
     * UnsupportedEncodingException.
     */
    final String getString() throws UnsupportedEncodingException
    {
        return (decode(charset));
    }

    private String decode(String s) throws UnsupportedEncodingException
    {
        return new String(content, s);
    }

    final boolean isDisk()
    {
        return true;
    }
}
