/*
 * Receives progress, a failure, or the finished file from a download.
 */
package unnamed;

import java.io.File;

/**
 * OkHttp3文件下载
 */

public interface FileDownloadCallback {

    void onError(Exception e);

    void inProgress(float progress, long total);

    void onResponse(File file);

}
