/*
 * Checks the screens around the manager: the program opens on the manager canvas, Back leaves it
 * for the main form, the "Quản Lý Download" command returns to it, and "Thoát" ends the program.
 * It also checks that the main form's "Sao chép" command stores the field's text in the clipboard.
 */
package libo;

import static libo.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ProgramTest {
    @Before
    public void start() throws Exception {
        Phone.start();
    }

    @Test
    public void opensOnTheManagerAndGoesToTheMainScreenAndBack() throws Exception {
        String screen = screen();
        assertTrue(screen, screen.contains("Quản Lý Download\n") && screen.contains("Đang Download (0)") && screen.contains("Đã Download (0)"));
        keys(-6);
        assertTrue(screen().contains("Xóa tất cả"));
        keys(-7);
        assertFalse(screen().contains("Xóa tất cả"));
        keys(-7);
        assertEquals("Trang chính", current().getTitle());
        command("Quản Lý Download");
        assertTrue(current() instanceof Canvas);
        assertTrue(screen().contains("Đang Download (0)"));
        keys(-7);
        command("Thoát");
        // After notifyDestroyed the emulator no longer runs this program's MIDlet class.
        assertNotEquals("libo.MIDlet", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }

    @Test
    public void itemCommandCopiesTheFieldIntoTheClipboard() throws Exception {
        keys(-7);
        ((TextField) ((Form) current()).get(0)).setString("xin chào");
        command("Sao chép");
        command("Quản Lý Download");
        keys(-6, -5);
        command("Clipboard (ExampleDev)");
        List clipboard = (List) current();
        // Exactly one entry shows the copy was stored once even though startApp loads the
        // clipboard before anything is copied.
        assertEquals(1, clipboard.size());
        assertEquals("xin chào", clipboard.getString(0));
    }
}
