package com.quavoto.douservice.download;

/**
 * Progress of one download, in bytes; total is -1 when the server gives no length.
 */
public class DownloadInfo {

    private String url;
    /**
     * The number of bytes received so far.
     */
    private long progress;
    private long total;

    public DownloadInfo(String url, long progress, long total) {
        this.url = url;
        this.progress = progress;
        this.total = total;
    }

    public long getProgress() {
        return progress;
    }

    /**
     * -1 when the length is unknown. The percent is progress * 100 / total, and only when total >
     * 0.
     */
    public long getTotal() {
        return total;
    }
}
