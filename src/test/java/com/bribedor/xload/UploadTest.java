/*
 * Drives XloadManager.upload end to end through Harness with real multipart bodies and checks what
 * the manager reports afterwards. It covers form fields, files written to disk or held in memory,
 * copies to several targets, renaming on name clashes, failure codes, cut-short bodies, operations
 * on files after the upload, MacBinary and progress reporting. oneFile, toDir and toMemory build
 * the common case of one field named "file" sent to a single directory or to memory. Each upload
 * resets Harness.manager and Harness.error, so a check of error must come right after the upload
 * it belongs to.
 */
package com.bribedor.xload;

import static com.bribedor.xload.Harness.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletException;

import com.bribedor.xload.progress.XloadProgress;
import com.bribedor.xload.progress.XloadProgressData;

import org.junit.Test;

public class UploadTest
{
    private static byte[] oneFile(String fileName, String content)
    {
        // The explicit text/plain type gives getMIMEType a value to compare against.
        return body(file("file", fileName, "text/plain", bytes(content)));
    }

    private static XloadManager toDir(String dir, byte[] body) throws Exception
    {
        return upload(r -> {
            XloadManager m = new XloadManager(r);
            m.target("file", dir);
            return m;
        }, body);
    }

    private static XloadManager toMemory(byte[] body) throws Exception
    {
        return upload(r -> {
            XloadManager m = new XloadManager(r);
            // A number instead of a path targets memory with that maximum size in KB; 1 allows up
            // to 1024 bytes.
            m.target("file", 1);
            return m;
        }, body);
    }

    @Test
    public void readsFormFields() throws Exception
    {
        XloadManager m = upload(r -> {
            XloadManager x = new XloadManager(r);
            // The encoding has to be set before upload so the UTF-8 bytes of "Grüße" decode to the
            // right characters.
            x.setEncoding("UTF-8");
            return x;
        }, body(field("title", "Grüße"), field("tag", "b"), field("tag", "a"), field("empty", "")));
        assertEquals("Grüße", m.getParameter("title"));
        assertArrayEquals(new String[] {"b", "a"}, m.getParameterValues("tag"));
        assertEquals("", m.getParameter("empty"));
        assertNull(m.getParameter("none"));
        // Names keep the order of their first appearance, and the repeated "tag" is listed once.
        assertEquals(Arrays.asList("title", "tag", "empty"), Collections.list(m.getParameterNames()));
        Map map = m.getParameterMap();
        assertArrayEquals(new String[] {"b", "a"}, (String[]) map.get("tag"));
        // The parameter map cannot be modified.
        assertThrows(UnsupportedOperationException.class, () -> map.put("x", null));
    }

    @Test
    public void writesFileToDirectoryAndRenamesTakenNames() throws Exception
    {
        String d = dir();
        Files.write(Paths.get(d, "a.txt"), bytes("old"));
        // Only the part after the last backslash of the browser's path is kept, so the remote name
        // is "a.txt".
        XloadManager m = toDir(d, oneFile("C:\\Users\\me\\a.txt", "new\r\ncontent\r\n"));
        XloadFile f = m.getFile("file");
        // a.txt is taken, so the default renamer inserts "(1)" before the extension and leaves the
        // old file alone; the CRLFs are kept byte for byte, 3 + 2 + 7 + 2 = 14 bytes.
        assertEquals("new\r\ncontent\r\n", read(Paths.get(d, "a(1).txt")));
        assertEquals("old", read(Paths.get(d, "a.txt")));
        assertEquals("a(1).txt", f.getWrittenName());
        assertEquals("a.txt", f.getRemoteName());
        assertTrue(m.anyRenamed());
        assertEquals(Collections.singletonList(f), m.getRenamed());
        assertEquals(Collections.singletonList(m.getFileUpload("file")), m.getSuccessfulFileUploads());
        assertEquals(14, f.getSize());

        // A second upload whose name is free reports no rename at all.
        m = toDir(d, oneFile("b.txt", "b"));
        assertFalse(m.anyRenamed());
        assertFalse(m.getFile("file").isRenamed());
        assertTrue(m.getRenamed().isEmpty());
    }

    @Test
    public void otherRenamers() throws Exception
    {
        String d = dir();
        XloadManager m = upload(r -> {
            // The counter renamer replaces the base name with digits and keeps the extension, even
            // though the fresh folder held no photo.jpg.
            XloadManager x = new XloadManager(r, new XloadCounterFileRename());
            x.target("file", d);
            return x;
        }, oneFile("photo.jpg", "jpg"));
        assertTrue(m.getFile("file").getWrittenName().matches("\\d+\\.jpg"));
        m = upload(r -> {
            // The lambda maps every file to mine.bin, and the manager counts the result as a
            // rename.
            XloadManager x = new XloadManager(r, f -> new File(f.getParent(), "mine.bin"), false);
            x.target("file", d);
            return x;
        }, oneFile("photo.jpg", "jpg"));
        assertEquals("jpg", read(Paths.get(d, "mine.bin")));
        assertTrue(m.anyRenamed());
    }

    @Test
    public void copiesFileToEveryDirectoryOfAField() throws Exception
    {
        String d1 = dir(), d2 = dir();
        XloadManager m = upload(r -> {
            XloadManager x = new XloadManager(r);
            x.target("file", d1);
            // "/sub/.." resolves to d2 even though sub does not exist, since the copy is later
            // found under d2; two targets on one field are reported before upload runs.
            x.target("file", d2 + "/sub/..");
            assertTrue(x.hasMultipleTargets("file"));
            return x;
        }, oneFile("a.txt", "twice"));
        assertEquals("twice", read(Paths.get(d1, "a.txt")));
        assertEquals("twice", read(Paths.get(d2, "a.txt")));
        XloadFileUpload u = m.getFileUpload("file");
        assertEquals(new File(d2, "a.txt"), m.getFile("file", d2).getDirectory().getFile("a.txt").getDiskFile());
        // getFile by number starts at 1 and follows the order of the target calls: 1 is d1, 2 is
        // d2, and 3 has no file.
        assertSame(u.getFile(2), u.getFile(d2));
        assertSame(u.getFile(1), m.getFile("file"));
        assertNull(u.getFile(3));
        assertTrue(u.hasMultipleTargets());
        int n = 0;
        // The iterator yields one XloadFile per target, two here.
        while (u.hasMore())
        {
            u.getNext();
            n++;
        }
        assertEquals(2, n);
        // After reset, hasMore(d2) looks only at files in d2: copy 2 is the first match, and no
        // further match follows it.
        u.reset();
        assertTrue(u.hasMore(d2));
        assertSame(u.getFile(2), u.getNext());
        assertFalse(u.hasMore(d2));
    }

    @Test
    public void keepsFileInMemoryAndWritesItToDirectoriesBeside() throws Exception
    {
        XloadManager m = toMemory(oneFile("m.txt", "in memory"));
        XloadFile f = m.getMemoryFile("file");
        assertTrue(f.isMemoryFile());
        assertEquals("in memory", new String(f.getBytes(), "UTF-8"));
        assertEquals(9, f.getSize());

        String d = dir();
        m = upload(r -> {
            XloadManager x = new XloadManager(r);
            // A memory target and a directory target on the same field give both an in-memory copy
            // and a disk copy; getFile then returns the memory file.
            x.target("file", 1);
            x.target("file", d);
            return x;
        }, oneFile("m.txt", "both"));
        assertEquals("both", new String(m.getMemoryFile("file").getBytes(), "UTF-8"));
        assertEquals("both", read(Paths.get(d, "m.txt")));
        assertSame(m.getMemoryFile("file"), m.getFile("file"));
    }

    @Test
    public void recordsEachRejectionWithItsCode() throws Exception
    {
        String d = dir();
        byte[] big = new byte[1025];
        XloadManager m = upload(r -> {
            XloadManager x = new XloadManager(r);
            x.setMIMETypes("typed", new String[] {"image/png"});
            // Each field gets d with a 1 KB limit. The rejections are blank filename (1), empty
            // content (2), a MIME type outside the list (3) and 1025 bytes exceeding 1024 (4);
            // "ok" succeeds with 0, "unsent" is targeted but absent, and "nofield" is sent but not
            // targeted.
            for (String field : new String[] {"blank", "empty", "typed", "big", "ok", "unsent"})
            {
                x.target(field, d, 1);
            }
            x.target("bigmem", 1);
            return x;
        }, body(file("blank", "", "application/octet-stream", new byte[0]), file("empty", "e.txt", null, new byte[0]),
                file("typed", "t.gif", "image/gif", bytes("gif")), file("big", "big.bin", null, big),
                file("bigmem", "big.bin", null, big), file("ok", "ok.png", null, new byte[1024]),
                file("nofield", "n.txt", null, bytes("n"))));
        assertEquals(1, m.getFileUpload("blank").getFailureCode());
        assertEquals(2, m.getFileUpload("empty").getFailureCode());
        assertEquals(3, m.getFileUpload("typed").getFailureCode());
        // A rejected part still reports the type the client sent.
        assertEquals("image/gif", m.getFileUpload("typed").getMIMEType());
        assertEquals(4, m.getFileUpload("big").getFailureCode());
        assertEquals(4, m.getFileUpload("bigmem").getFailureCode());
        assertEquals(0, m.getFileUpload("ok").getFailureCode());
        // A part without a Content-Type header gets application/octet-stream.
        assertEquals("application/octet-stream", m.getFile("ok").getMIMEType());
        assertNull(m.getFile("big"));
        // Rejected parts leave nothing on disk; only ok.png is written.
        assertEquals(Collections.singletonList("ok.png"), Arrays.asList(new File(d).list()));
        // Five failures (blank, empty, typed, big, bigmem) and six attempts, counting every
        // targeted field present in the body; "unsent" is listed as redundant instead.
        assertEquals(5, m.getFailedFileUploads().size());
        assertEquals(6, m.getAttemptedTargetUploads().size());
        assertEquals("unsent", ((XloadFileUpload) m.getRedundantTargetUploads().get(0)).getRequestParameter());
        // File parameter names follow body order and include the untargeted "nofield", even though
        // no file upload exists for it.
        assertEquals(Arrays.asList("blank", "empty", "typed", "big", "bigmem", "ok", "nofield"), m.getFileParameterNames());
        assertNull(m.getFileUpload("nofield"));
        assertNull(m.getFileUpload("unsent"));
    }

    @Test
    public void findsPartEndsAcrossLineBreaksAndBufferEdges() throws Exception
    {
        // The contents end in a CRLF, in a lone CR, or in text that resembles a delimiter but
        // lacks the CRLF before it. Each of these must be kept as data, because only CRLF followed
        // by "--" and the boundary ends a part.
        String x = "x".repeat(8191);
        String d = dir();
        XloadManager m = upload(r -> {
            XloadManager y = new XloadManager(r);
            y.targetAll(d);
            return y;
        }, body(field("before", "1\r\n2"), file("split", "s.txt", null, bytes(x + "\r\n")), file("cr", "c.txt", null, bytes(x + "\r")),
                file("long", "l.txt", null, bytes(x + "x--" + BOUNDARY)), field("after", "")));
        assertEquals(x + "\r\n", read(Paths.get(d, "s.txt")));
        assertEquals(x + "\r", read(Paths.get(d, "c.txt")));
        assertEquals(x + "x--" + BOUNDARY, read(Paths.get(d, "l.txt")));
        assertEquals("1\r\n2", m.getParameter("before"));
        assertEquals("", m.getParameter("after"));

        // Text before the first delimiter is skipped, and a body holding only the closing
        // delimiter yields no parameters.
        m = upload(r -> new XloadManager(r), bytes("preamble\r\n--" + BOUNDARY + "--\r\n"));
        assertFalse(m.getParameterNames().hasMoreElements());
    }

    @Test
    public void anIOErrorEndsTheUpload() throws Exception
    {
        String missing = dir() + "/missing/deeper";
        XloadManager m = upload(r -> {
            // With true (abort on error), a target whose parent folders do not exist ends in
            // failure code 5 and a partial upload; the same upload without it makes upload throw
            // an IOException.
            XloadManager x = new XloadManager(r, true);
            x.target("file", missing);
            return x;
        }, oneFile("a.txt", "a"));
        assertTrue(m.hasPartialUploadOccurred());
        assertEquals(5, m.getFileUpload("file").getFailureCode());
        toDir(missing, oneFile("a.txt", "a"));
        assertTrue(error instanceof IOException);
    }

    @Test
    public void refusesMisuse() throws Exception
    {
        XloadManager m = upload(r -> {
            XloadManager x = new XloadManager(r);
            // Before upload has run, reading results throws XloadUploadException, and null
            // arguments throw XloadNullArgumentException.
            assertThrows(XloadUploadException.class, () -> x.getParameter("a"));
            assertThrows(XloadUploadException.class, () -> x.getFile("a"));
            assertThrows(XloadNullArgumentException.class, () -> x.target(null, 1));
            assertThrows(XloadNullArgumentException.class, () -> x.setMIMETypes("a", null));
            x.target("file", 1);
            return x;
        }, body(file("file", "a.txt", null, bytes("a")), file("file", "b.txt", null, bytes("b"))));
        // For this body, where "file" appears twice with a memory target, upload ends in a
        // ServletException, and calling it a second time throws as well.
        assertTrue(error instanceof ServletException);
        assertThrows(ServletException.class, m::upload);
        assertThrows(XloadNullArgumentException.class, () -> new XloadManager(null));
        // A manager built without a request refuses upload, target and getParameter with
        // XloadRequestNullException.
        XloadManager none = new XloadManager();
        assertThrows(XloadRequestNullException.class, none::upload);
        assertThrows(XloadRequestNullException.class, () -> none.target("a", 1));
        assertThrows(XloadRequestNullException.class, () -> none.getParameter("a"));

        // A body that is not multipart/form-data makes upload throw an IOException.
        readAnswer(send(r -> new XloadManager(r), "", "text/plain", bytes("a=b"), 3));
        assertTrue(error instanceof IOException);
    }

    @Test
    public void aBodyCutShortDeletesWrittenFilesUnlessAbortOnError() throws Exception
    {
        // Each mode runs against its own fresh folder so the file counts can be compared.
        for (boolean abortOnError : new boolean[] {false, true})
        {
            String d = dir();
            byte[] whole = body(file("first", "a.txt", null, bytes("complete")), file("second", "b.txt", null, new byte[4000]));
            Socket socket = send(r -> {
                XloadManager x = new XloadManager(r, abortOnError);
                x.target("first", d);
                x.target("second", d);
                return x;
            }, "", "multipart/form-data; boundary=" + BOUNDARY, Arrays.copyOf(whole, whole.length - 2000), whole.length);
            socket.shutdownOutput();
            readAnswer(socket);
            XloadManager m = manager;
            // With abort on error, the complete first file stays, the second gets code 5 and
            // nothing is thrown; without it, upload throws, the first file is deleted and the
            // manager acts as if no upload ran.
            if (abortOnError)
            {
                assertNull(error);
                assertTrue(m.hasPartialUploadOccurred());
                assertEquals("complete", read(Paths.get(d, "a.txt")));
                assertEquals(5, m.getFileUpload("second").getFailureCode());
            }
            else
            {
                assertTrue(error instanceof IOException);
                assertThrows(XloadUploadException.class, () -> m.getFile("first"));
            }
            assertEquals(abortOnError ? 1 : 0, new File(d).list().length);
        }
    }

    @Test
    public void uploadedFileOperations() throws Exception
    {
        String d = dir(), other = dir();
        XloadManager m = toDir(d, oneFile("a.txt", "12345"));
        XloadFile f = m.getFile("file");
        // With null arguments the size is given in bytes, "5 byte(s)" for five bytes.
        assertEquals("5 byte(s)", f.getConvertedSize(null, null, null, null));
        assertEquals("text/plain", f.getMIMEType());
        assertEquals(new File(d), f.getDirectory().getDirectoryFile());
        try (InputStream in = f.getFileInputStream())
        {
            assertEquals("12345", new String(in.readAllBytes(), "UTF-8"));
        }
        // The copy is registered with the manager under the field; copying into a folder that
        // already holds the name throws XloadFileException carrying the source file instead of
        // renaming.
        XloadFile copy = f.copyTo(other);
        assertEquals("12345", read(Paths.get(other, "a.txt")));
        assertSame(copy, m.getFile("file", other));
        XloadFileException taken = assertThrows(XloadFileException.class, () -> f.copyTo(other));
        assertSame(f, taken.getFile());

        // renameTo renames the file on disk, so the old name disappears.
        assertTrue(f.renameTo("b.txt"));
        assertTrue(f.isRenamed());
        assertFalse(new File(d, "a.txt").exists());
        // resetTargetName sets the name moveTo uses; moving a disk file returns null, and the same
        // object then describes moved/c.txt.
        f.resetTargetName("c.txt");
        String moved = dir();
        assertNull(f.moveTo(moved));
        assertEquals("12345", read(Paths.get(moved, "c.txt")));
        assertSame(f, m.getAnyFile(moved, "c.txt"));

        // Deleting the copy marks it deleted; deleteAll then removes the remaining file, after
        // which getFile returns null.
        assertTrue(copy.delete());
        assertFalse(new File(other, "a.txt").exists());
        assertTrue(copy.isDeleted());
        assertTrue(m.deleteAll());
        assertFalse(new File(moved, "c.txt").exists());
        assertTrue(m.getFileUpload("file").isDeleted());
        assertNull(m.getFile("file"));

        // a disk file that deleteAll could not delete is not taken as deleted afterwards
        String e = dir();
        XloadManager n = toDir(e, oneFile("e.txt", "e"));
        XloadFile kept = n.getFile("file");
        File path = new File(e, "e.txt");
        // e.txt is swapped for a directory holding a file, which a plain delete cannot remove.
        assertTrue(path.delete() && path.mkdir() && new File(path, "in").createNewFile());
        assertFalse(n.deleteAll());
        assertFalse(kept.delete());
        assertTrue(path.isDirectory());
    }

    @Test
    public void memoryFileOperations() throws Exception
    {
        XloadManager m = toMemory(oneFile("m.txt", "mem"));
        XloadFile f = m.getMemoryFile("file");
        String d = dir();
        // A memory file copied to disk keeps its remote name and is not counted as renamed.
        XloadFile copy = f.copyTo(d);
        assertEquals("mem", read(Paths.get(d, "m.txt")));
        assertEquals("m.txt", copy.getRemoteName());
        assertFalse(copy.isRenamed());
        f.resetTargetName("n.txt");
        // Moving a memory file returns the new disk file, marks the memory file deleted and
        // removes it from the manager; getFile then gives the first disk copy, and the moved file
        // is number 2.
        XloadFile moved = f.moveTo(d);
        assertEquals("mem", read(Paths.get(d, "n.txt")));
        assertTrue(f.isDeleted());
        assertNull(m.getMemoryFile("file"));
        assertSame(copy, m.getFile("file"));
        assertSame(moved, m.getFileUpload("file").getFile(2));
        // deleteAll on the upload removes both disk files it made.
        assertTrue(m.getFileUpload("file").deleteAll());
        assertEquals(0, new File(d).list().length);
    }

    @Test
    public void writesOnlyTheDataForkOfMacBinary() throws Exception
    {
        // Byte 86 holds the data fork length of 5, matching the five bytes copied after the
        // 128-byte header; the trailing 'r' bytes stand for the resource fork and must not reach
        // the disk.
        byte[] mac = new byte[128 + 5 + 128];
        mac[86] = 5;
        System.arraycopy(bytes("data!"), 0, mac, 128, 5);
        Arrays.fill(mac, 133, mac.length, (byte) 'r');
        String d = dir();
        toDir(d, body(file("file", "doc", "application/x-macbinary", mac)));
        assertEquals("data!", read(Paths.get(d, "doc")));
    }

    @Test
    public void getAnyFileFindsUploadedThenPlainFiles() throws Exception
    {
        String d = dir();
        XloadManager m = toDir(d, oneFile("up.txt", "up"));
        Files.write(Paths.get(d, "plain.txt"), bytes("plain"));
        // getAnyFile first returns a matching uploaded file; otherwise it wraps the plain disk
        // file, which has no upload, and a missing name gives null.
        assertSame(m.getFile("file"), m.getAnyFile(d, "up.txt"));
        XloadFile plain = new XloadManager().getAnyFile(d, "plain.txt");
        assertFalse(plain.uploaded());
        assertNull(plain.getFileUpload());
        assertEquals(5, plain.getSize());
        String other = dir();
        XloadFile copy = plain.copyTo(other);
        assertEquals("plain", read(Paths.get(other, "plain.txt")));
        assertTrue(copy.renameTo("renamed.txt"));
        assertTrue(new File(other, "renamed.txt").isFile());
        // Moving a plain file returns null, just as moving an uploaded disk file does.
        assertNull(plain.moveTo(other));
        assertTrue(new File(other, "plain.txt").isFile());
        assertTrue(plain.delete());
        assertFalse(plain.exists());
        assertNull(m.getAnyFile(d, "none.txt"));
    }

    /**
     * The timeout bounds the polling loop below in case progress never reaches 90.
     */
    @Test(timeout = 60000)
    public void reportsProgressWhileTheBodyIsSent() throws Exception
    {
        String d = dir();
        byte[] whole = body(file("file", "p.bin", null, new byte[200000]), file("mem", "m.txt", null, bytes("m")));
        Socket socket = send(r -> {
            XloadManager x = new XloadManager(r);
            x.target("file", d);
            x.target("mem", 1);
            return x;
        }, "?Xload_id=p1", "multipart/form-data; boundary=" + BOUNDARY, Arrays.copyOf(whole, 100000), whole.length);
        XloadProgress progress = XloadProgress.getSingularity();
        // The upload size is the announced length in KB, using integer division.
        assertEquals(whole.length / 1024, progress.getUploadSize("p1"));
        // Waits until 90 is read, which the roughly 97 KB already sent can reach while the rest is
        // held back.
        while (progress.getProgressData("p1").getTotalRead() < 90)
        {
            Thread.sleep(20);
        }
        // About half of the body has arrived, so the percentage is still below 60.
        assertTrue(progress.getProgressData("p1").getPercent() < 60);
        socket.getOutputStream().write(whole, 100000, whole.length - 100000);
        readAnswer(socket);
        XloadProgressData data = progress.getProgressData("p1");
        // Once the whole body is in, progress shows 100 percent and both files, the disk one and
        // the memory one.
        assertEquals(100, data.getPercent());
        assertEquals(2, data.getFilesUploaded());
        assertTrue(progress.isDataAvailable("p1"));
        // Progress data stays available for a while after the upload and is gone after 11 seconds.
        Thread.sleep(11000);
        assertFalse(progress.isDataAvailable("p1"));
    }
}
