// Stands in for the Qiniu SDK's FileRecorder: a record directory for resumable uploads.
package com.qiniu.android.storage.persistent;

import com.qiniu.android.storage.Recorder;

import java.io.File;
import java.io.IOException;

public class FileRecorder implements Recorder {
    public FileRecorder(String directory) throws IOException {
        File dir = new File(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + directory);
    }
}
