/*
 * Checks that clipboard entries and download records survive a restart by driving the app through
 * key codes and command labels with the static Phone helpers. Each test begins from Phone.start,
 * run before every test, so no state carries over between tests.
 */
package libo;

import static libo.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.List;
import org.junit.Before;
import org.junit.Test;

public class StorageTest {
    @Before
    public void start() throws Exception {
        Phone.start();
    }

    /** The clipboard list of a text box, opened from the "Đang Download" header. */
    private static List clipboard() throws Exception {
        keys(-6, -5);
        command("Clipboard (ExampleDev)");
        return (List) current();
    }

    /**
     * Copies the item texts in index order, so a test can compare the whole list at once instead
     * of item by item.
     */
    private static String[] entries(List list) {
        String[] entries = new String[list.size()];
        for (int i = 0; i < entries.length; ++i) {
            entries[i] = list.getString(i);
        }
        return entries;
    }

    @Test
    public void clipboardIsKeptAcrossARestart() throws Exception {
        keys(-6, -5);
        for (String text : new String[] {"a", "b", "c"}) {
            type(text);
            command("Sao chép (ExampleDev)");
        }
        command("Clipboard (ExampleDev)");
        List list = (List) current();
        list.setSelectedIndex(1, true);
        command("Thay đổi");
        type("B");
        command("Lưu");
        list.setSelectedIndex(2, true);
        command("Thay đổi");
        type("d");
        command("Thêm");
        list.setSelectedIndex(1, true);
        command("Xóa");
        // This order follows if the list held c, b, a after copying: index 1 becomes B, d is added
        // at the top, then c at index 1 is deleted.
        assertEquals(Arrays.asList("d", "B", "a"), Arrays.asList(entries(list)));
        restart();
        // The list is reopened through clipboard() because the list object from before the restart
        // is not reused.
        assertEquals(Arrays.asList("d", "B", "a"), Arrays.asList(entries(clipboard())));
    }

    @Test
    public void downloadRecordsAreKeptAcrossARestart() throws Exception {
        download(url("/kept.bin"), "kept.bin");
        waitFor("Đã Download (1)");
        download(url("/dropped.bin"), "dropped.bin");
        waitFor("Đã Download (2)");
        keys(-2, -5, -2, -2, -6, -2, -2, -2, -5, -3);
        // The key sequence has removed one of the two finished records, so the count drops from 2
        // to 1.
        assertTrue(screen().contains("Đã Download (1)"));
        downloadHalf("later.bin");
        keys(-6, -2, -2, -5);
        gate.release();
        keys(-5);
        waitFor("Tình trạng：Tạm dừng");
        // A paused download and one finished record must both be restored by the restart.
        restart();
        String screen = screen();
        assertTrue(screen, screen.contains("Đang Download (1)") && screen.contains("Đã Download (1)"));
        keys(-2, -5, -2, -5);
        screen = screen();
        assertTrue(screen, screen.contains("Tên File：kept.bin") && screen.contains("Tình trạng：Hoàn thành"));
        keys(-7, -3, -5, -2, -6, -5);
        waitFor("Đã Download (2)");
        // The paused file resumes and completes, recording exactly one entry in ranges, and its
        // saved bytes must equal data.
        assertEquals(1, ranges.size());
        assertArrayEquals(data, saved("later.bin"));
    }
}
