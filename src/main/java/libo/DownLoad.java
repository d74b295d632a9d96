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
    DownLoadInfo info;
    /** True while it transfers; false while paused or after an error. */
    volatile boolean running;
    /** Stop. */
    volatile boolean stopped;
    /** Keep it for later once stopped. */
    volatile boolean keepForLater;
    /** The current rate in bytes per second. */
    long rate;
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
        this.info = info;
        DownLoadView.add(this);
    }

    public void run() {
        this.running = true;
        while (!this.stopped) {
            if (this.running) {
                try {
                    if (this.load()) {
                        this.info.status = "Hoàn thành";
                        this.info.endTime = new Date().toString();
                        DownLoadView.remove(this);
                        DownLoadView.add(this.info);
                        MIDlet.saveRecords();
                        return;
                    }
                } catch (Exception e) {
                    this.info.status = "Lỗi: " + e;
                    this.running = false;
                    this.rate = 0;
                    DownLoadView.refresh();
                }
            }
            this.pause();
        }
        if (this.keepForLater) {
            this.info.status = "Tạm dừng";
            DownLoadView.remove(this);
            new DownLoad(this.info);
            MIDlet.saveRecords();
        }
    }

    /**
     * Transfers the rest of the file; returns false when stopped before the end.
     */
    private boolean load() throws IOException {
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
                while (!(MIDlet.display.getCurrent() instanceof Panel)) {
                    this.pause();
                }
                DownLoadView.saveTo(this);
                try {
                    // the box's confirm interrupts with the name in info.fileName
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
            while (!this.stopped && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                info.done += n;
                counted += n;
                long now = System.currentTimeMillis();
                if (now - mark >= 1000) {
                    this.rate = counted * 1000 / (now - mark);
                    mark = now;
                    counted = 0;
                }
                DownLoadView.refresh();
                // "Tạm dừng" holds the transfer with the connection open
                if (!this.running) {
                    info.status = "Tạm dừng";
                    this.rate = 0;
                    DownLoadView.refresh();
                    while (!this.running && !this.stopped) {
                        this.pause();
                    }
                    info.status = "Đang Download";
                }
            }
            return !this.stopped;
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
    void cancel() {
        this.stopped = true;
        this.interrupt();
        DownLoadView.remove(this);
        MIDlet.saveRecords();
    }

    /**
     * Deletes the downloaded file where it exists.
     */
    static void deleteFile(DownLoadInfo info) {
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
