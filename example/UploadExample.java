/*
 * Runs an embedded Jetty server with one servlet at /upload. A GET returns a multipart form with a
 * text note and two file fields. A POST hands the request to an XloadManager, gives each file
 * field the upload directory as its target, calls upload(), and then reports the note and each
 * file's written name, size, rename flag and failure code as plain text. main sets the static
 * directory before the server starts, so doPost runs only after it is set.
 */
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.bribedor.xload.XloadFile;
import com.bribedor.xload.XloadFileUpload;
import com.bribedor.xload.XloadManager;

/**
 * An upload page served by an embedded Jetty: GET shows the form, POST uploads its two files to
 * the directory given by -Ddir and answers with what became of them. The port is -Dport.
 */
public class UploadExample extends HttpServlet
{
    /**
     * Both loops in doPost walk these names, so a field added here must also appear as an input in
     * the form from doGet to carry a file.
     */
    private static final String[] FILE_FIELDS = {"first", "second"};
    private static File directory;

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        response.setContentType("text/html");
        // The action carries an Xload_id query parameter taken from System.nanoTime(), so each
        // form served gets its own value.
        response.getWriter().print("<html><body><form method=\"post\" enctype=\"multipart/form-data\" action=\"upload?Xload_id="
                + System.nanoTime() + "\">Note: <input type=\"text\" name=\"note\"><br>"
                + "<input type=\"file\" name=\"first\"><br><input type=\"file\" name=\"second\"><br>"
                + "<input type=\"submit\" value=\"Upload\"></form></body></html>");
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        XloadManager manager = new XloadManager(request);
        for (String field : FILE_FIELDS)
        {
            // Targets are set for every field before upload() is called, and each field gets the
            // same absolute directory.
            manager.target(field, directory.getPath());
        }
        manager.upload();
        response.setContentType("text/plain");
        PrintWriter out = response.getWriter();
        out.println("note: " + manager.getParameter("note"));
        for (String field : FILE_FIELDS)
        {
            XloadFileUpload upload = manager.getFileUpload(field);
            XloadFile file = manager.getFile(field);
            // getFile and getFileUpload may each return null and are checked separately. A field
            // without a written file reports "not written", and one without an upload reports
            // failure code "none".
            out.println(field + ": " + (file == null ? "not written" : file.getWrittenName() + ", " + file.getSize()
                    + " bytes, renamed " + file.isRenamed()) + ", failure code " + (upload == null ? "none" : upload.getFailureCode()));
        }
    }

    public static void main(String[] args) throws Exception
    {
        int port = Integer.parseInt(System.getProperty("port", "8080"));
        // getAbsoluteFile resolves the default target/uploads against the working directory.
        // mkdirs creates it when it is missing, and its result is not checked.
        directory = new File(System.getProperty("dir", "target/uploads")).getAbsoluteFile();
        directory.mkdirs();
        Server server = new Server(new InetSocketAddress("localhost", port));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new UploadExample()), "/upload");
        server.setHandler(context);
        server.start();
        System.out.println("Open http://localhost:" + port + "/upload ; files go to " + directory);
        // join blocks the main thread until the server stops.
        server.join();
    }
}
