/*
 * Reads one multipart form field's body, up to the given boundary, fully into memory, and decodes
 * it to text on request. The constructor drains a PartInputStream over the request stream in
 * 128-byte chunks into a byte buffer. getString decodes those bytes with the charset given at
 * construction.
 */
package com.bribedor.xload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletInputStream;

final class XloadMemoryFormItem extends NamedEntry
{
    private byte[] content;
    private String charset;

    XloadMemoryFormItem(String name, ServletInputStream in, String boundary, String charset) throws IOException
    {
        super(name);
        this.charset = charset;
        int length;
        byte[] buffer = new byte[128];
        PartInputStream part = new PartInputStream(in, boundary);
        ByteArrayOutputStream os = new ByteArrayOutputStream(512);
        while ((length = part.read(buffer)) != -1)
        {
            os.write(buffer, 0, length);
        }
        part.close();
        os.close();
        content = os.toByteArray();
    }

    private byte[] getContent()
    {
        return content;
    }

    final String getString() throws UnsupportedEncodingException
    {
        return (decode(charset));
    }

    private String decode(String charsetName) throws UnsupportedEncodingException
    {
        // An unknown charset name throws UnsupportedEncodingException; a null name throws
        // NullPointerException.
        return new String(content, charsetName);
    }

    final boolean isFormField()
    {
        return true;
    }
}
