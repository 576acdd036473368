/*
 * Checks the two wildcard targets. targetAll sends every file field of a request to one folder
 * without naming the fields. After targetEverything(1), every later manager also adds a 1 KB
 * memory target, so each field ends up with a memory copy and a disk copy.
 */
package com.bribedor.xload;

import static com.bribedor.xload.Harness.*;
import static org.junit.Assert.*;

import java.nio.file.Paths;

import org.junit.Test;

/**
 * targetEverything rules stay for the whole JVM, so this class runs in a JVM of its own.
 */
public class WildcardTest
{
    @Test
    public void wildcardRulesTargetEveryFileField() throws Exception
    {
        String d = dir();
        XloadManager m = upload(r -> {
            XloadManager x = new XloadManager(r);
            // No field is targeted by name, yet both "one" and "two" are written to d.
            x.targetAll(d);
            return x;
        }, body(file("one", "1.txt", null, bytes("one")), file("two", "2.txt", null, bytes("two"))));
        assertEquals("one", read(Paths.get(d, "1.txt")));
        assertEquals("two", read(Paths.get(d, "2.txt")));
        assertNotNull(m.getFile("two"));

        // The call is static and applies to every manager created afterwards in this JVM.
        XloadManager.targetEverything(1);
        String d2 = dir();
        m = upload(r -> {
            XloadManager x = new XloadManager(r);
            x.targetAll(d2);
            // Both rules already apply to "three" before the body is read, so the field reports
            // multiple targets.
            assertTrue(x.hasMultipleTargets("three"));
            return x;
        }, body(file("three", "3.txt", null, bytes("three"))));
        assertEquals("three", new String(m.getMemoryFile("three").getBytes(), "UTF-8"));
        assertEquals("three", read(Paths.get(d2, "3.txt")));
    }
}
