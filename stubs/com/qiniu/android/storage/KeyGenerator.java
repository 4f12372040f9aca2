// Stands in for the Qiniu SDK's KeyGenerator: names the resume record of a file.
package com.qiniu.android.storage;

import java.io.File;

public interface KeyGenerator {
    String gen(String key, File file);
}
