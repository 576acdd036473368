/*
 * Runs one embedded Jetty server on a free loopback port, started on the first call to port() and
 * shared by every test in the JVM. Its only servlet, at /upload, builds a manager through the
 * current Setup, publishes it in manager, calls upload and stores any exception in error. send
 * records the Setup and clears both result fields before it connects, so tests may read those
 * fields only after readAnswer has returned. Because this state is static, uploads cannot run in
 * parallel. field, file and body assemble multipart bytes by hand, which lets tests send exact
 * byte sequences, cut-short bodies and mismatched lengths.
 */
package com.bribedor.xload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Posts real multipart/form-data bodies to a servlet in an embedded Jetty, which builds an
 * XloadManager with the test's setup and calls upload() on it.
 */
final class Harness
{
    /**
     * Lets each test configure its manager inside the request thread, where the HttpServletRequest
     * exists.
     */
    interface Setup
    {
        XloadManager create(HttpServletRequest request) throws Exception;
    }

    static final String BOUNDARY = "----XloadTestBoundary7MA4YWxk";
    // the web application's root, against which relative paths are taken
    static final String ROOT;
    /**
     * Created once per JVM, so every relative target in every test resolves against the same
     * folder.
     */
    static
    {
        try
        {
            ROOT = dir();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }
    private static Server server;
    /**
     * Written by the test thread and read by the request thread (and the reverse for manager and
     * error), so these fields are volatile to make the writes visible across threads.
     */
    private static volatile Setup setup;
    static volatile XloadManager manager;
    static volatile Exception error;

    private Harness()
    {
    }

    static synchronized int port() throws Exception
    {
        if (server == null)
        {
            // Port 0 lets the operating system choose a free port; the chosen port is read back
            // from the connector below.
            server = new Server(new InetSocketAddress("127.0.0.1", 0));
            ServletContextHandler context = new ServletContextHandler();
            context.setResourceBase(ROOT);
            context.addServlet(new ServletHolder(new HttpServlet()
            {
                protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
                {
                    try
                    {
                        XloadManager m = setup.create(request);
                        // The manager is published before upload runs, so tests can inspect it
                        // even when upload throws.
                        manager = m;
                        m.upload();
                    }
                    catch (Exception e)
                    {
                        error = e;
                    }
                    // An answer is always written, even after an exception, so the client is never
                    // left waiting on a request that failed.
                    response.getWriter().print("done");
                }
            }), "/upload");
            server.setHandler(context);
            server.start();
        }
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /**
     * Posts the body and waits for the answer; the manager and any exception upload() threw are
     * then in the static fields.
     */
    static XloadManager upload(Setup s, byte[] body) throws Exception
    {
        // Here the announced length equals the body length; send takes the length separately so
        // tests can announce more bytes than they send.
        Socket socket = send(s, "", "multipart/form-data; boundary=" + BOUNDARY, body, body.length);
        readAnswer(socket);
        return manager;
    }

    static Socket send(Setup s, String query, String type, byte[] body, int length) throws Exception
    {
        setup = s;
        manager = null;
        error = null;
        Socket socket = new Socket("127.0.0.1", port());
        OutputStream out = socket.getOutputStream();
        // Connection: close makes the server close the socket after answering, which is what lets
        // readAnswer's readAllBytes reach end of stream.
        out.write(("POST /upload" + query + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n"
                + "Content-Type: " + type + "\r\nContent-Length: " + length
                + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
        return socket;
    }

    static String readAnswer(Socket socket) throws IOException
    {
        try (InputStream in = socket.getInputStream())
        {
            // This blocks until the server closes the connection, so on return doPost has finished
            // and the static fields hold its results.
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        finally
        {
            socket.close();
        }
    }

    static byte[] field(String name, String value)
    {
        return bytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n");
    }

    static byte[] file(String name, String fileName, String type, byte[] content)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The Content-Type line is written only for a non-null type, so tests can check what the
        // manager assumes when a part has none.
        out.writeBytes(bytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\""
                + fileName + "\"\r\n" + (type == null ? "" : "Content-Type: " + type + "\r\n") + "\r\n"));
        out.writeBytes(content);
        // This CRLF belongs to the next delimiter, not to the content, so content ending in its
        // own CR or CRLF survives intact.
        out.writeBytes(bytes("\r\n"));
        return out.toByteArray();
    }

    static byte[] body(byte[]... parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
        {
            out.writeBytes(part);
        }
        // The delimiter with two trailing hyphens closes the multipart body.
        out.writeBytes(bytes("--" + BOUNDARY + "--\r\n"));
        return out.toByteArray();
    }

    static byte[] bytes(String s)
    {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String dir() throws IOException
    {
        // Each call makes a new empty folder, so tests never see one another's files.
        return Files.createTempDirectory("xload").toString();
    }

    static String read(Path path) throws IOException
    {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }
}
