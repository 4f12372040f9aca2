package unnamed;

import java.util.ArrayList;

/**
 * 批量上传回调
 */

public class UploadListener {

    /**
     * 当开始上传时
     */
    public void onUploadStart() {
    }

    /**
     * @param index   上传文件所在列表的下标
     * @param key     上传文件关联key
     * @param percent 上传文件的进度
     */
    public void onUploadProgress(int index, String key, double percent) {
    }

    /**
     * 当文件上传失败时
     */
    public void onItemFailed(String filePath, String msg) {
    }

    /**
     * 当文件上传成功时
     */
    public void onItemFinished() {
    }

    /**
     * 当全部上传成功时
     */
    public void onUploadFinished(ArrayList<String> paths) {

    }
}
