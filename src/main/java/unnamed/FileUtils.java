/*
 * Small helpers for text files: writing or appending a string, checking existence, reading a whole
 * file, recreating an empty file and choosing a working directory. I/O errors are caught and
 * printed, not thrown, so callers see failure only as missing or empty results.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class FileUtils {


    /**
     * 将字符串内容写入文件
     *
     * @param dirPath  要写入的目录路径
     * @param fileName 要写入的文件
     * @param content  要写入的内容
     * @param append   是否追加到文件末尾
     */
    public static void write(String dirPath, String fileName, String content, boolean append) {
        BufferedWriter bw = null;
        try {
            File file = new File(dirPath, fileName);
            // Missing parent directories are created first so the output stream can open the file.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            // append true adds to the end of existing content, while false truncates the file
            // first. The text is encoded with the platform default charset.
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, append)));
            bw.write(content);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    // The finally block closes the writer even when writing throws.
                    bw.flush();
                    bw.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 判断文件是否存在
     */
    public static boolean isExist(String fileName) {
        File file = new File(fileName);
        // The constructor never returns null, so this reduces to exists().
        return file != null && file.exists();
    }

    /**
     * 读取文件内容
     */
    public static String read(File file) {
        String content = "";
        // A missing file gives "", the same as an empty file; a read error returns whatever was
        // read before it.
        if (!file.exists()) {
            return content;
        }
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String line = "";
            while ((line = br.readLine()) != null) {
                // Every line, the last included, gets "\n". A file holding "a\r\nb" therefore
                // reads back as "a\nb\n".
                content += line + "\n";
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return content;
    }


    /**
     * 创建文件
     */
    public static File createFile(String dirPath, String fileName) {
        File file = new File(dirPath, fileName);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // An existing file is deleted and recreated, so on success the returned file is empty. A
        // failed create is only printed, and the File is returned anyway.
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * 返回特定目录
     */
    public static String getSdCardPath(Context context) {
        // External storage is used when mounted; otherwise the app's own cache directory.
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        File path;
        if (sdCardExist) {
            path = Environment.getExternalStorageDirectory();
        } else {
            path = context.getCacheDir();
        }
        File newPath = new File(path, "sample_app_video_qiniu");
        if (!newPath.exists()) {
            // mkdir creates only this last directory level. The path string is returned whether or
            // not creation succeeded.
            newPath.mkdir();
        }
        return newPath.toString();
    }
}
