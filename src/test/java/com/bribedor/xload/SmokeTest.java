package com.bribedor.xload;

import static org.junit.Assert.*;
import java.nio.file.Paths;
import org.junit.Test;

public class SmokeTest
{
    @Test
    public void smoke() throws Exception
    {
        String d = Harness.dir();
        XloadManager m = Harness.upload(r -> { XloadManager x = new XloadManager(r); x.target("file", d); return x; },
                Harness.body(Harness.field("title", "hello"), Harness.file("file", "C:\\x\\a.txt", "text/plain", Harness.bytes("line1\r\n--not\r\nend"))));
        if (Harness.error != null) throw Harness.error;
        assertEquals("hello", m.getParameter("title"));
        assertEquals("line1\r\n--not\r\nend", Harness.read(Paths.get(d, "a.txt")));
        assertEquals("a.txt", m.getFile("file").getTargetName());
    }
}
