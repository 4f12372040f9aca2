// Stands in for the Qiniu SDK's Recorder: where resumable uploads keep their records.
package com.qiniu.android.storage;

public interface Recorder {
}
