package libo;

import javax.microedition.io.file.FileSystemRegistry;

/**
 * The record of one download, as the detail view of DownLoadView shows it.
 */
public class DownLoadInfo {
    /** The URL; the key of the records. */
    String url;
    /** The folder it is saved to, a FileConnection URL such as file:///c/. */
    String folder;
    /** The file name in that folder. */
    String fileName;
    /** The status text. */
    String status;
    /** The total size in bytes; 0 or less when unknown. */
    long size;
    /** The bytes done. */
    long done;
    /** True where the server resumes a download. */
    boolean resumable;
    /** When it ended, as text; empty before. */
    String endTime = "";

    DownLoadInfo(String url) {
        this.url = url;
        this.folder = "file:///" + FileSystemRegistry.listRoots().nextElement();
        this.fileName = url.substring(url.lastIndexOf('/') + 1);
        this.status = "Đang kết nối";
    }
}
