/*
 * Drives downloads end to end through Phone with keys and commands: typing URLs with and without a
 * scheme, naming the file, errors, pausing, resuming later, and deleting active and finished
 * entries. Each test starts on the manager with empty record stores. The held downloads come from
 * the /slow path, whose server handler waits halfway for a gate permit, so a test that starts one
 * releases the gate.
 */
package libo;

import static libo.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import javax.microedition.lcdui.List;
import org.junit.Before;
import org.junit.Test;

public class DownLoadTest {
    @Before
    public void start() throws Exception {
        Phone.start();
    }

    @Test
    public void downloadsUrlsTypedWithAndWithoutHttpIntoTheNamedFile() throws Exception {
        keys(-6, -5);
        type(url("/a.bin"));
        command("Download");
        waitForTitle("Lưu vào");
        // An empty name is refused: the title check after confirming shows the "Lưu vào" box still
        // up.
        type("");
        command("Xác nhận");
        assertEquals("Lưu vào", current().getTitle());
        type("one.bin");
        command("Xác nhận");
        waitFor("Đã Download (1)");
        download("http://" + url("/a.bin"), "two.bin");
        waitFor("Đã Download (2)");
        assertArrayEquals(data, saved("one.bin"));
        assertArrayEquals(data, saved("two.bin"));
        assertTrue(screen().contains("Đang Download (0)"));
    }

    @Test
    public void showsTheErrorOfAUrlThatNothingAnswers() throws Exception {
        int port;
        // Binding port 0 and closing at once yields a port that nothing listens on, so the
        // connection fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        keys(-6, -5);
        type("127.0.0.1:" + port + "/x");
        command("Download");
        keys(-5, -2, -5);
        waitFor("Tình trạng：Lỗi");
        // A failed connection leaves the bytes done at 0.
        assertTrue(screen().contains("Đang Download：0"));
    }

    @Test
    public void pausesAndContinues() throws Exception {
        downloadHalf("paused.bin");
        keys(-6, -5);
        gate.release();
        keys(-5);
        waitFor("Tình trạng：Tạm dừng");
        // Pulls the byte count out of the drawn text; it must be unchanged half a second later if
        // the transfer is really held.
        String bytes = screen().replaceAll("(?s).*Đang Download：(\\d+).*", "$1");
        Thread.sleep(500);
        assertTrue(screen().contains("Đang Download：" + bytes));
        keys(-7, -6);
        assertTrue(screen().contains("Tiếp tục Download"));
        keys(-5);
        waitFor("Đã Download (1)");
        assertArrayEquals(data, saved("paused.bin"));
    }

    @Test
    public void downloadsLaterFromWhereItStopped() throws Exception {
        downloadHalf("later.bin");
        keys(-6, -2, -2, -5);
        gate.release();
        keys(-5);
        waitFor("Tình trạng：Tạm dừng");
        keys(-7, -6, -5);
        waitFor("Đã Download (1)");
        // A single Range request that is not bytes=0- shows the later download went on from the
        // saved bytes done instead of starting over.
        assertEquals(1, ranges.size());
        assertNotEquals("bytes=0-", ranges.get(0));
        assertArrayEquals(data, saved("later.bin"));
    }

    @Test
    public void deletesAnActiveTask() throws Exception {
        downloadHalf("deleted.bin");
        keys(-6, -2, -2, -2, -5);
        // Frees the server handler still holding the second half, so it does not stay blocked
        // after the test.
        gate.release();
        assertTrue(screen().contains("Đang Download (0)"));
    }

    @Test
    public void deletesTheFileOfAFinishedEntryAndDownloadsItAgainLater() throws Exception {
        download(url("/a.bin"), "again.bin");
        waitFor("Đã Download (1)");
        keys(-2, -5, -2);
        keys(-6, -5);
        assertFalse(file("again.bin").exists());
        keys(-6, -2, -2, -5);
        waitForTitle("Lưu vào");
        type("again.bin");
        command("Xác nhận");
        waitFor("Đã Download (1)");
        assertArrayEquals(data, saved("again.bin"));
    }

    @Test
    public void detailViewCopiesTheHighlightedRow() throws Exception {
        download(url("/a.bin"), "copied.bin");
        waitFor("Đã Download (1)");
        keys(-2, -5, -2, -5);
        assertTrue(screen().contains("Tên File：copied.bin"));
        keys(-2, -6, -7, -1, -6, -5);
        command("Clipboard (ExampleDev)");
        assertEquals("http://" + url("/a.bin"), ((List) current()).getString(0));
    }
}
