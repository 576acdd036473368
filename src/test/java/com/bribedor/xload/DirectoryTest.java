/*
 * Exercises directory handling in XloadManager and XloadDirectory against real temporary folders.
 * It covers creating, finding, sizing, filtering, sorting and deleting directories, and listing a
 * directory that an upload wrote into. The names helper walks a directory with reset, hasMore and
 * getNext, so each listing starts from the first entry. Directories in a listing carry a trailing
 * slash, which tells them apart from files.
 */
package com.bribedor.xload;

import static com.bribedor.xload.Harness.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DirectoryTest
{
    private static List<String> names(XloadDirectory d) throws Exception
    {
        List<String> names = new ArrayList<>();
        // hasMore and getNext move a cursor kept in the directory object; without this reset a
        // second listing would go on from where the previous one stopped.
        d.reset();
        while (d.hasMore())
        {
            XloadDirectoryItem item = d.getNext();
            names.add(item.isFile() ? ((XloadFile) item).getTargetName() : ((XloadDirectory) item).getName() + "/");
        }
        return names;
    }

    @Test
    public void managesDirectoriesWithoutARequest() throws Exception
    {
        XloadManager m = new XloadManager();
        String root = dir();
        assertFalse(m.directoryExists(root + "/top"));
        assertNull(m.getDirectory(root + "/top"));
        XloadDirectory top = m.createDirectory(root, "top");
        assertTrue(m.directoryExists(root + "/top"));
        // Creating a directory that already exists gives back an equal object instead of failing.
        assertEquals(top, m.createDirectory(root, "top"));
        // The "/./" segment still finds "top", so the path is normalised before the lookup.
        assertEquals("top", m.getDirectory(root + "/./top").getName());

        XloadDirectory sub = top.createDirectory("sub");
        assertTrue(top.directoryExists("sub"));
        assertEquals(sub, top.getDirectory("sub"));
        Files.write(Paths.get(root, "top", "b.txt"), new byte[3 * 1048576]);
        Files.write(Paths.get(root, "top", "sub", "in.txt"), new byte[1048576]);
        assertTrue(top.fileExists("b.txt"));
        assertFalse(top.fileExists("sub"));
        assertEquals(3 * 1048576, top.getFile("b.txt").getSize());
        // With false, the 1 MB in sub/in.txt is added to the 3 MB of b.txt, giving 4.0; with true,
        // only the 3 MB held directly in top count.
        assertEquals(4.0f, top.getMegabyteSize(false), 0f);
        assertEquals(3.0f, top.getMegabyteSize(true), 0f);
        // getSize counts entries, here b.txt and sub, not bytes.
        assertEquals(2, top.getSize());
        // Omitting files hides b.txt from the listing and from getFile alike.
        top.setOmmitFiles(true);
        assertEquals(Arrays.asList("sub/"), names(top));
        assertNull(top.getFile("b.txt"));
        top.setOmmitFiles(false);
        top.setOmmitDirectories(true);
        // Omitting directories leaves one entry, so the flag affects getSize as well as the
        // listing.
        assertEquals(1, top.getSize());
        assertEquals(Arrays.asList("b.txt"), names(top));

        // delete succeeds even though top still holds a file and a non-empty subdirectory;
        // afterwards the object lists nothing.
        assertTrue(top.delete());
        assertFalse(new File(root, "top").exists());
        assertFalse(top.exists());
        assertFalse(top.hasMore());
    }

    @Test
    public void sortsListingsByNameSizeAndDate() throws Exception
    {
        String root = dir();
        Files.write(Paths.get(root, "b.txt"), new byte[1]);
        Files.write(Paths.get(root, "C.txt"), new byte[3]);
        Files.write(Paths.get(root, "a.txt"), new byte[2]);
        // The modification times make date order (b newest, then C, then a) differ from both name
        // order and size order.
        new File(root, "a.txt").setLastModified(1000000000000L);
        new File(root, "b.txt").setLastModified(1200000000000L);
        new File(root, "C.txt").setLastModified(1100000000000L);
        XloadDirectory d = new XloadManager().getDirectory(root);
        // Code 1 sorts by name ignoring case, so "C.txt" comes after "b.txt"; passing false
        // reverses the order.
        d.sortBy(1);
        assertEquals(Arrays.asList("a.txt", "b.txt", "C.txt"), names(d));
        d.sortBy(1, false);
        assertEquals(Arrays.asList("C.txt", "b.txt", "a.txt"), names(d));
        // Code 2 sorts by size in ascending order: b is 1 byte, a is 2 and C is 3.
        d.sortBy(2);
        assertEquals(Arrays.asList("b.txt", "a.txt", "C.txt"), names(d));
        // Code 3 sorts by date, descending with false: b (1200000000000), then C (1100000000000),
        // then a (1000000000000).
        d.sortBy(3, false);
        assertEquals(Arrays.asList("b.txt", "C.txt", "a.txt"), names(d));
        // 4 is refused as a sort code.
        assertThrows(XloadIncorrectSortByCodeException.class, () -> d.sortBy(4));
    }

    @Test
    public void listsUploadedFilesAsTheManagerHoldsThem() throws Exception
    {
        // "rel" is relative, so it resolves against ROOT, the servlet context's resource base; the
        // folder has to exist before the upload.
        new File(ROOT, "rel").mkdir();
        XloadManager m = upload(r -> {
            XloadManager x = new XloadManager(r);
            x.target("file", "rel");
            return x;
        }, body(file("file", "up.txt", null, bytes("up"))));
        assertEquals("up", read(Paths.get(ROOT, "rel", "up.txt")));
        XloadDirectory d = m.getDirectory("rel");
        assertTrue(d.hasMore());
        // The listing returns the very XloadFile object the manager holds for the field, not a
        // fresh object for the disk file.
        assertSame(m.getFile("file"), d.getNext());
        assertSame(m.getFile("file"), m.getFile("file", d));
    }
}
