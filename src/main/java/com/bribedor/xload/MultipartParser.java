/*
 * Parses a multipart/form-data request body as a stream. The constructor checks the content type,
 * boundary and declared length, then wraps the servlet input in RequestInput. Each readNextPart()
 * call reads one part's header lines and returns an entry built on that same stream and the
 * boundary. A part with a filename parameter becomes a DownloadTask, and any other part becomes an
 * XloadMemoryFormItem. Parts come strictly in order: before reading the next headers, the previous
 * DownloadTask's source is closed, and the closing flag, set by RequestInput.readLine, marks when
 * the final boundary has been read.
 */
package com.bribedor.xload;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * Reads the parts of a multipart/form-data request body one after another: a text field becomes
 * an XloadMemoryFormItem and a file part a DownloadTask, which reads its content from the same
 * stream.
 */
final class MultipartParser
{
    private RequestInput in;
    private String boundary;
    private String charset;
    private long contentLength;
    /**
     * Holds the entry returned last. If it is a DownloadTask, its source is closed before the next
     * headers are read.
     */
    private NamedEntry previous;
    private boolean started;
    /**
     * Reused for every header line. A line longer than 8192 bytes comes back in pieces from
     * successive readLine calls.
     */
    private byte[] headerLine = new byte[8192];

    MultipartParser(HttpServletRequest request, int maxSize, boolean buffer, boolean limitLength, String encoding) throws IOException
    {
        String type = request.getContentType();
        if (type == null || !type.toLowerCase().startsWith("multipart/form-data"))
        {
            throw new IOException("The request is not multipart/form-data: " + type);
        }
        boundary = headerParameter(type, "boundary");
        if (boundary == null || boundary.length() == 0)
        {
            throw new IOException("The multipart/form-data request gives no boundary.");
        }
        // getContentLengthLong returns -1 when the length is unknown, which passes the size check.
        // The stream is then left unlimited even when limitLength is set, because the limit
        // applies only to a non-negative length.
        contentLength = request.getContentLengthLong();
        if (contentLength > maxSize)
        {
            throw new IOException("The request body of " + contentLength + " bytes is larger than " + maxSize + " bytes.");
        }
        // Header lines are decoded as ISO-8859-1 unless an encoding is given. Without the buffer
        // flag, RequestInput gets a one-byte buffer and reads the request one byte per fill.
        charset = encoding == null ? "ISO-8859-1" : encoding;
        in = new RequestInput(request.getInputStream(), buffer ? 8192 : 1,
                limitLength && contentLength >= 0 ? contentLength : Long.MAX_VALUE);
    }

    long getContentLength()
    {
        return contentLength;
    }

    long getBytesRead()
    {
        // This counts bytes pulled from the request, including buffered bytes not yet parsed, and
        // is read from a volatile field.
        return in.bytesRead;
    }

    /**
     * Returns the next part, or null after the closing boundary. The previous part is skipped to
     * its end first, whether it was read or not.
     */
    NamedEntry readNextPart() throws IOException
    {
        if (previous instanceof DownloadTask)
        {
            ((DownloadTask) previous).getSource().close();
        }
        previous = null;
        if (!started)
        {
            started = true;
            String line;
            // Any preamble before the first boundary line is discarded, and a body without a
            // boundary line fails here.
            do
            {
                line = readLine();
                if (line == null)
                {
                    throw new IOException("The request body holds no boundary.");
                }
            }
            while (!line.startsWith("--" + boundary));
            // A body whose first boundary line is already the closing one has no parts, so the
            // first call returns null.
            in.closing = line.startsWith("--" + boundary + "--");
        }
        // closing reflects whichever line RequestInput.readLine read last, so it is true only when
        // that line began with the closing marker.
        if (in.closing)
        {
            return null;
        }
        String disposition = null;
        String contentType = null;
        String line;
        // Headers run until the empty line before the content. Headers other than these two are
        // ignored, and a repeated header keeps its last value.
        while ((line = readLine()) != null && line.length() > 0)
        {
            String lower = line.toLowerCase();
            if (lower.startsWith("content-disposition:"))
            {
                disposition = line;
            }
            else if (lower.startsWith("content-type:"))
            {
                // 13 is the length of "content-type:", so the value starts right after the colon.
                contentType = line.substring(13).trim();
            }
        }
        if (line == null)
        {
            throw new IOException("The request body ended inside the headers of a part.");
        }
        // Without a Content-Disposition header both values are null, and the part is read as a
        // text field with a null name.
        String name = headerParameter(disposition, "name");
        String label = headerParameter(disposition, "filename");
        // A filename parameter, even an empty one, is what makes a part a file.
        if (label == null)
        {
            previous = new XloadMemoryFormItem(name, in, boundary, charset);
        }
        else
        {
            // some browsers send the whole path of the file: keep its base name only
            String fileName = label.substring(Math.max(label.lastIndexOf('/'), label.lastIndexOf('\\')) + 1);
            // For the label "C:\docs\a.txt" the base name is "a.txt". An empty base name, as a
            // blank file input's filename="" gives, becomes a null file name, while the raw label
            // is still passed on.
            previous = new DownloadTask(name, in, boundary, contentType == null ? "application/octet-stream" : contentType,
                    fileName.length() == 0 ? null : fileName, label);
        }
        return previous;
    }

    /**
     * Reads one header line without its line end; null at the end of the body.
     */
    private String readLine() throws IOException
    {
        // -1 is returned only when no byte at all could be read, so a last line without a line end
        // is still returned.
        int n = in.readLine(headerLine, 0, headerLine.length);
        if (n == -1)
        {
            return null;
        }
        // Strips a trailing CRLF, LF or CR. A header longer than the buffer comes back as separate
        // lines.
        while (n > 0 && (headerLine[n - 1] == '\n' || headerLine[n - 1] == '\r'))
        {
            n--;
        }
        return new String(headerLine, 0, n, charset);
    }

    /**
     * Returns the value of a parameter such as name="x" in a header, without its quotes, or null.
     */
    private static String headerParameter(String header, String key)
    {
        if (header == null)
        {
            return null;
        }
        // Parameters are searched only after the first ';', so a leading value such as form-data
        // is never taken as a parameter.
        int i = header.indexOf(';');
        while (i != -1 && i < header.length())
        {
            int eq = header.indexOf('=', i);
            if (eq == -1)
            {
                return null;
            }
            String k = header.substring(i + 1, eq).trim();
            int end;
            String value;
            // A quoted value runs to the next quote, with no escapes, so a ';' inside the quotes
            // does not end it. For example, in form-data; name="a;b"; filename="x", the key name
            // gives "a;b", and filename skips past it to give "x".
            if (eq + 1 < header.length() && header.charAt(eq + 1) == '"')
            {
                end = header.indexOf('"', eq + 2);
                end = end == -1 ? header.length() : end;
                value = header.substring(eq + 2, end);
                end = header.indexOf(';', end);
            }
            else
            {
                // An unquoted value runs to the next ';' or to the end, and is trimmed.
                end = header.indexOf(';', eq);
                value = header.substring(eq + 1, end == -1 ? header.length() : end).trim();
            }
            if (k.equalsIgnoreCase(key))
            {
                return value;
            }
            // end is -1 when no ';' follows, which ends the loop.
            i = end;
        }
        return null;
    }

    /**
     * The request body, read through a buffer up to its content length, counting the bytes read
     * and noting whether the last line read was the closing boundary.
     */
    private final class RequestInput extends ServletInputStream
    {
        private ServletInputStream source;
        private byte[] buffer;
        private int pos, count;
        private long remaining;
        private volatile long bytesRead;
        private boolean closing;
        /**
         * This field initialiser reads the outer boundary, so a RequestInput must be created only
         * after boundary is set, as the constructor does.
         */
        private byte[] closingMarker = ("--" + boundary + "--").getBytes(StandardCharsets.ISO_8859_1);

        private RequestInput(ServletInputStream source, int size, long remaining)
        {
            this.source = source;
            buffer = new byte[size];
            this.remaining = remaining;
        }

        private boolean fill() throws IOException
        {
            // remaining stops reads at the declared content length when the limit was applied.
            // Otherwise it starts at Long.MAX_VALUE.
            if (remaining <= 0)
            {
                return false;
            }
            int n = source.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (n <= 0)
            {
                return false;
            }
            pos = 0;
            count = n;
            remaining -= n;
            bytesRead += n;
            return true;
        }

        public int read() throws IOException
        {
            if (pos >= count && !fill())
            {
                return -1;
            }
            return buffer[pos++] & 0xff;
        }

        public int read(byte[] b, int off, int len) throws IOException
        {
            if (len == 0)
            {
                return 0;
            }
            if (pos >= count && !fill())
            {
                return -1;
            }
            int n = Math.min(len, count - pos);
            System.arraycopy(buffer, pos, b, off, n);
            pos += n;
            return n;
        }

        public int readLine(byte[] b, int off, int len) throws IOException
        {
            int n = 0;
            while (n < len)
            {
                if (pos >= count && !fill())
                {
                    break;
                }
                byte c = buffer[pos++];
                b[off + n++] = c;
                if (c == '\n')
                {
                    break;
                }
            }
            if (n == 0)
            {
                return -1;
            }
            // Every line read resets closing, whether it is a header or content, so the flag
            // records only whether the latest line starts with the closing marker. A line shorter
            // than the marker sets it false.
            closing = n >= closingMarker.length;
            for (int i = 0; closing && i < closingMarker.length; i++)
            {
                closing = b[off + i] == closingMarker[i];
            }
            return n;
        }

        public boolean isFinished()
        {
            // Finished only once the buffer is drained and either the length limit is used up or
            // the source itself is finished.
            return pos >= count && (remaining <= 0 || source.isFinished());
        }

        public boolean isReady()
        {
            return pos < count || source.isReady();
        }

        public void setReadListener(ReadListener listener)
        {
            source.setReadListener(listener);
        }
    }
}
