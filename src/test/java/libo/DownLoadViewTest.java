/*
 * Checks the manager's list handling against one finished download made in setup: "Xóa tất cả"
 * empties only the list whose header is under the cursor, the cursor stays on a list after its
 * last entry is deleted, and the title returns to "Quản Lý Download" after the detail view.
 */
package libo;

import static libo.Phone.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class DownLoadViewTest {
    @Before
    public void start() throws Exception {
        Phone.start();
        download(url("/done.bin"), "done.bin");
        waitFor("Đã Download (1)");
    }

    @Test
    public void deleteAllEmptiesOnlyTheListOfTheHeaderUnderTheCursor() throws Exception {
        downloadHalf("active.bin");
        keys(-1, -6, -2, -5);
        String screen = screen();
        // The drawn text is the failure message, so a failed check shows the whole screen.
        assertTrue(screen, screen.contains("Đang Download (0)") && screen.contains("Đã Download (1)"));
        keys(-5);
        downloadHalf("active.bin");
        keys(-2, -6, -2, -5);
        screen = screen();
        assertTrue(screen, screen.contains("Đang Download (1)") && screen.contains("Đã Download (0)"));
        keys(-1, -6, -2, -2, -2, -5);
        // Two permits, one for each held /slow download started in this test, let both server
        // handlers finish.
        gate.release(2);
    }

    @Test
    public void cursorStaysOnTheListAfterItsLastEntryIsDeleted() throws Exception {
        keys(-2, -5, -2, -6, -2, -2, -2, -5);
        assertTrue(screen().contains("Đã Download (0)"));
        keys(-5, -6);
        assertTrue(screen().contains("Download mới"));
    }

    @Test
    public void titleReadsQuanLyDownloadAfterTheDetailView() throws Exception {
        keys(-2, -5, -2, -5);
        assertTrue(screen().contains("Chi tiết Download"));
        keys(-7);
        String screen = screen();
        assertTrue(screen, screen.contains("Quản Lý Download\n"));
        assertFalse(screen, screen.contains("Chi tiết Download"));
    }
}
