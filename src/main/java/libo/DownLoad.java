package libo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

/**
 * One download, listed under "Đang Download" from the moment it is made until it ends.
 */
public class DownLoad extends Thread {
    DownLoadInfo a_3;
    /** True while it transfers; false while paused or after an error. */
    volatile boolean a;
    /** Stop. */
    volatile boolean b;
    /** Keep it for later once stopped. */
    volatile boolean c;
    /** The current rate in bytes per second. */
    long a_2;
    /** Only a download made from a URL asks where to save. */
    private boolean askName;

    DownLoad(String url) {
        this(new DownLoadInfo(url));
        this.askName = true;
    }

    /**
     * An unstarted download that goes on from the record's bytes done once started.
     */
    DownLoad(DownLoadInfo info) {
        this.a_3 = info;
        DownLoadView.add(this);
    }

    public void run() {
        this.a = true;
        while (!this.b) {
            if (this.a) {
                try {
                    if (this.load()) {
                        this.a_3.status = "Hoàn thành";
                        this.a_3.endTime = new Date().toString();
                        DownLoadView.remove(this);
                        DownLoadView.add(this.a_3);
                        MIDlet.a();
                        return;
                    }
                } catch (Exception e) {
                    this.a_3.status = "Lỗi: " + e;
                    this.a = false;
                    this.a_2 = 0;
                    DownLoadView.refresh();
                }
            }
            this.pause();
        }
        if (this.c) {
            this.a_3.status = "Tạm dừng";
            DownLoadView.remove(this);
            new DownLoad(this.a_3);
            MIDlet.a();
        }
    }

    /**
     * Transfers the rest of the file; returns false when stopped before the end.
     */
    private boolean load() throws IOException {
        DownLoadInfo info = this.a_3;
        info.status = "Đang kết nối";
        DownLoadView.refresh();
        HttpConnection http = (HttpConnection) Connector.open(info.url);
        FileConnection file = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            if (info.done > 0 && info.resumable) {
                http.setRequestProperty("Range", "bytes=" + info.done + "-");
            }
            int code = http.getResponseCode();
            if (code != HttpConnection.HTTP_OK && code != HttpConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code);
            }
            if (code == HttpConnection.HTTP_OK) {
                info.done = 0;
            }
            info.resumable = code == HttpConnection.HTTP_PARTIAL || "bytes".equals(http.getHeaderField("Accept-Ranges"));
            long length = http.getLength();
            info.size = length < 0 ? length : info.done + length;
            if (this.askName) {
                // saveTo takes the current screen for the panel, so the URL box must give way first
                while (!(MIDlet.a_2.getCurrent() instanceof Panel)) {
                    this.pause();
                }
                DownLoadView.saveTo(this);
                try {
                    // the box's confirm interrupts with the name in a_3.c
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException named) {
                }
                this.askName = false;
            }
            file = (FileConnection) Connector.open(info.folder + info.fileName);
            if (!file.exists()) {
                file.create();
            }
            out = file.openOutputStream(info.done);
            in = http.openInputStream();
            info.status = "Đang Download";
            byte[] buffer = new byte[4096];
            long mark = System.currentTimeMillis();
            long counted = 0;
            int n;
            while (!this.b && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                info.done += n;
                counted += n;
                long now = System.currentTimeMillis();
                if (now - mark >= 1000) {
                    this.a_2 = counted * 1000 / (now - mark);
                    mark = now;
                    counted = 0;
                }
                DownLoadView.refresh();
                // "Tạm dừng" holds the transfer with the connection open
                if (!this.a) {
                    info.status = "Tạm dừng";
                    this.a_2 = 0;
                    DownLoadView.refresh();
                    while (!this.a && !this.b) {
                        this.pause();
                    }
                    info.status = "Đang Download";
                }
            }
            return !this.b;
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (file != null) {
                file.close();
            }
            http.close();
        }
    }

    private void pause() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Stops the download and drops it from the list and the records.
     */
    void a() {
        this.b = true;
        this.interrupt();
        DownLoadView.remove(this);
        MIDlet.a();
    }

    /**
     * Deletes the downloaded file where it exists.
     */
    static void a(DownLoadInfo info) {
        try {
            FileConnection file = (FileConnection) Connector.open(info.folder + info.fileName);
            if (file.exists()) {
                file.delete();
            }
            file.close();
        } catch (IOException e) {
        }
    }
}
