package libo;

import javax.microedition.io.file.FileSystemRegistry;

/**
 * The record of one download, as the detail view of DownLoadView shows it.
 */
public class DownLoadInfo {
    /** The URL; the key of the records. */
    String a;
    /** The folder it is saved to, a FileConnection URL such as file:///c/. */
    String b;
    /** The file name in that folder. */
    String c;
    /** The status text. */
    String d;
    /** The total size in bytes; 0 or less when unknown. */
    long a_2;
    /** The bytes done. */
    long b_2;
    /** True where the server resumes a download. */
    boolean a_3;
    /** When it ended, as text; empty before. */
    String b_3 = "";

    DownLoadInfo(String url) {
        this.a = url;
        this.b = "file:///" + FileSystemRegistry.listRoots().nextElement();
        this.c = url.substring(url.lastIndexOf('/') + 1);
        this.d = "Đang kết nối";
    }
}
