package libo;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the program in MicroEmulator, headless, and works it as a user does: keys and commands
 * go in through the host's DisplayAccess, and what the canvas draws is read back as text. Every
 * start loads the program's classes anew, as a phone does after a restart; the record stores
 * stay until start() empties them. Files are served on 127.0.0.1.
 */
final class Phone {
    /**
     * Served at every path; a path that starts with /slow waits halfway for a gate permit, one
     * that each test releases for each such download it starts.
     */
    static final byte[] data = new byte[300000];
    /** The Range headers of the requests. */
    static final Vector<String> ranges = new Vector<>();
    static final Semaphore gate = new Semaphore(0);
    private static HttpServer server;

    /** The program started anew, with empty record stores. */
    static void start() throws Exception {
        if (server == null) {
            file("").mkdirs();
            Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem"});
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                String range = exchange.getRequestHeaders().getFirst("Range");
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                if (range != null) {
                    ranges.add(range);
                    exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
                }
                exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
                exchange.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
                OutputStream out = exchange.getResponseBody();
                int held = path.startsWith("/slow") && range == null ? data.length / 2 : from;
                out.write(data, from, held - from);
                out.flush();
                if (held > from) {
                    gate.acquireUninterruptibly();
                }
                out.write(data, held, data.length - held);
                exchange.close();
            });
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            server.start();
            new Random(7).nextBytes(data);
        }
        ranges.clear();
        MIDletBridge.getMIDletAccess().destroyApp(true);
        MIDletBridge.getRecordStoreManager().deleteStores();
        launch(null);
    }

    /** The program closed, saving, and started again. */
    static void restart() throws Exception {
        launch(MIDletBridge.getMIDletAccess());
    }

    private static void launch(MIDletAccess previous) throws Exception {
        URL classes = MIDlet.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader fresh = new URLClassLoader(new URL[] {classes}, Phone.class.getClassLoader()) {
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("libo.")) {
                    return super.loadClass(name, resolve);
                }
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : findClass(name);
            }
        };
        // what the host does for a MIDlet named on its command line
        Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        startMidlet.setAccessible(true);
        startMidlet.invoke(MIDletBridge.getMicroEmulator(), fresh.loadClass("libo.MIDlet"), previous);
        settle();
    }

    static String url(String path) {
        return "127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A file in the emulator's first root, file:///c/. */
    static File file(String name) {
        return new File(System.getProperty("user.home"), ".microemulator/filesystem/c/" + name);
    }

    static byte[] saved(String name) throws Exception {
        return Files.readAllBytes(file(name).toPath());
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Runs on the host's event thread, after the events queued before it. */
    static void onEventThread(Runnable runnable) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(() -> {
            runnable.run();
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Waits until the events that the last ones queued have run too. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 3; ++i) {
            onEventThread(() -> { });
        }
    }

    static void keys(int... keyCodes) throws InterruptedException {
        for (int keyCode : keyCodes) {
            display().keyPressed(keyCode);
        }
        settle();
    }

    /** Invokes the current screen's command of that label, as its soft key or menu does. */
    static void command(String label) throws InterruptedException {
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().trim().equals(label)) {
                display().commandAction(command, current());
                settle();
                return;
            }
        }
        fail("no command " + label + " on " + current().getTitle());
    }

    /** Types into the current text box, in place of its text. */
    static void type(String text) {
        ((javax.microedition.lcdui.TextBox) current()).setString(text);
    }

    /** The text that the current canvas draws. */
    static String screen() throws InterruptedException {
        StringBuilder text = new StringBuilder();
        Graphics graphics = new Graphics() {
            public void drawString(String string, int x, int y, int anchor) {
                text.append(string).append('\n');
            }

            public void drawChar(char character, int x, int y, int anchor) {
                text.append(character);
            }

            // the rest draws nothing to read
            public void setColor(int rgb) { }
            public void setFont(javax.microedition.lcdui.Font font) { }
            public void translate(int x, int y) { }
            public void drawLine(int x1, int y1, int x2, int y2) { }
            public void drawRect(int x, int y, int width, int height) { }
            public void fillRect(int x, int y, int width, int height) { }
        };
        onEventThread(() -> display().paint(graphics));
        return text.toString();
    }

    static void waitFor(String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !screen().contains(text); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                fail("no " + text + " in\n" + screen());
            }
        }
    }

    static void waitForTitle(String title) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !title.equals(current().getTitle()); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                fail("no screen " + title);
            }
        }
    }

    /**
     * "Download mới" with the cursor on a header, the URL typed and the file named in "Lưu vào".
     */
    static void download(String url, String name) throws InterruptedException {
        keys(-6, -5);
        type(url);
        command("Download");
        waitForTitle("Lưu vào");
        type(name);
        command("Xác nhận");
    }

    /**
     * A download held halfway, from the collapsed "Đang Download" header with no other active
     * download; it is left selected with its first half read.
     */
    static void downloadHalf(String name) throws InterruptedException {
        download(url("/slow.bin"), name);
        keys(-5, -2);
        waitFor("150000/300000");
    }
}
