/*
 * Checks the licence verification that starts along with the library's classes. The test waits up
 * to five seconds for a thread whose stack shows DownloadTask.run. It then clears
 * XloadManager.initialized and checks that directory calls return false or null and that an upload
 * writes nothing. Setting the flag back to 1 in finally keeps later tests in the same JVM working.
 */
package com.bribedor.xload;

import static com.bribedor.xload.Harness.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/**
 * No key is stored: the verification started when the classes loaded is running, and the flag it
 * clears when its time is up stops uploads and directory operations.
 */
public class LicenceTest
{
    @Test
    public void verificationRunsAndItsVerdictStopsWork() throws Exception
    {
        String d = dir();
        XloadManager none = new XloadManager();
        assertTrue(none.directoryExists(d));
        // Before the flag is cleared, the verifier reports the library as licensed.
        assertTrue(LicenseVerifier.isLicensed());
        long end = System.currentTimeMillis() + 5000;
        // Polls every 50 ms, scanning all thread stacks, until the verification thread is seen or
        // the five seconds run out.
        while (!Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(e -> e.getClassName().equals(DownloadTask.class.getName()) && e.getMethodName().equals("run"))))
        {
            assertTrue("the verification is not running", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        // The verdict is simulated by setting the flag directly rather than waiting for the
        // verification to finish.
        XloadManager.initialized = 0;
        try
        {
            assertFalse(none.directoryExists(d));
            assertNull(none.getDirectory(d));
            assertNull(none.createDirectory(d, "sub"));
            XloadManager m = upload(r -> {
                XloadManager x = new XloadManager(r);
                x.target("file", d);
                return x;
            }, body(file("file", "a.txt", null, bytes("a"))));
            // upload throws nothing, yet afterwards the manager behaves as if no upload ran:
            // getFile throws and the folder stays empty.
            assertNull(error);
            assertThrows(XloadUploadException.class, () -> m.getFile("file"));
            assertEquals(0, new File(d).list().length);
        }
        finally
        {
            // Restored even when an assertion fails, because the flag is static and shared with
            // every other test.
            XloadManager.initialized = 1;
        }
    }
}
