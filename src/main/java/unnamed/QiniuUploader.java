/*
 * Uploads one or more local files to Qiniu storage with an upload token, reporting start,
 * progress, per-file results and the final list of stored keys to an UploadListener. doUpload and
 * breakPointUpload each start one asynchronous put per file, and the completion handlers of one
 * call fill a shared map. Once every path has succeeded, the keys are handed back in the order of
 * the path list. The canceled flag is read by the cancellation signal of every file, so setting it
 * affects all pending uploads of this instance.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.KeyGenerator;
import com.qiniu.android.storage.Recorder;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.qiniu.android.storage.persistent.FileRecorder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class QiniuUploader {

    /**
     * The upload methods never reset this flag, so once set to true it stays set for later calls
     * on the same instance.
     */
    private boolean canceled = false;
    private UploadListener callback;
    private String token;
    private ArrayList<String> filePaths;
    private boolean started = false;

    public QiniuUploader(String token, String path, UploadListener callback) {
        super();
        this.token = token;
        this.callback = callback;
        filePaths = new ArrayList<String>();
        filePaths.add(path);
    }

    public QiniuUploader(String token, ArrayList<String> pathList, UploadListener callback) {
        super();
        this.token = token;
        this.callback = callback;
        // The list is kept by reference, so changing it before the handlers run changes the count
        // they compare against.
        filePaths = pathList;
    }

    public boolean getCanceled() {
        return canceled;
    }

    public void setCanceled(boolean isCanceled) {
        this.canceled = isCanceled;
    }

    public void doUpload(String prePath) {
        // Keyed by local path, so a path listed twice fills only one entry toward the
        // filePaths.size() total.
        final Map<String, String> imgUrlMap = new HashMap<>();
        int len = filePaths.size();
        for (int i = 0; i < len; i++) {
            // Each file gets its own UploadManager and handlers; index is copied into a final
            // variable so the anonymous classes can report it.
            final int index = i;
            // 设置key
            String key;
            // The key is the prefix, then the MD5 of the current time plus "_" and the index, then
            // ".jpg", whatever the file type. The index keeps keys distinct within the same
            // millisecond.
            if (StringUtils.isEmpty(prePath)) {
                key = "fkls-headpic/" + Md5Util.getStringMD5(System.currentTimeMillis() + "_" + i) + ".jpg";
            } else {
                key = prePath + "/" + Md5Util.getStringMD5(System.currentTimeMillis() + "_" + i) + ".jpg";
            }
            // This callback fires once per file, not once per call.
            callback.onUploadStart();
            String path = filePaths.get(i);
            Map<String, String> params = new HashMap<String, String>();
            params.put("x:arg", "value");
            UploadOptions options = new UploadOptions(params, null, false,
                    new UpProgressHandler() {
                        @Override
                        public void progress(String key, double percent) {
                            Logger.e("QiniuClient progress() ", " i=" + index + " key= " + key + " percent=" + percent);
                            callback.onUploadProgress(index, key, percent);
                        }
                    }, new UpCancellationSignal() {
                @Override
                public boolean isCancelled() {
                    // Reads the field each time the SDK polls, so a later setCanceled(true) also
                    // reaches uploads already in progress.
                    return getCanceled();
                }
            });
            UploadManager uploadManager = new UploadManager();
            uploadManager.put(path, key, token,
                    new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, JSONObject res) {
                            Logger.e("QiniuClient complete() ", " key=" + key + " info=" + info + " json=" + res);
                            if (info != null && info.isOK()) {
                                // Only successes are recorded, so a single failed file routes to
                                // onItemFailed and leaves onUploadFinished uncalled for this call.
                                imgUrlMap.put(path, key);
                                callback.onItemFinished();
                                // Whichever file completes last triggers the summary, and the list
                                // is rebuilt in filePaths order, not completion order.
                                if (imgUrlMap.size() == filePaths.size()) {
                                    ArrayList<String> imgUrlList = new ArrayList<>();
                                    for(String originPath: filePaths){
                                        if(imgUrlMap.containsKey(originPath)){
                                            imgUrlList.add(imgUrlMap.get(originPath));
                                            Logger.e("QiniuClient", " i=" + index + " url= " + originPath);
                                        }
                                    }
                                    callback.onUploadFinished(imgUrlList);
                                }
                            } else {
                                String error = "";
                                if (info != null) {
                                    error = info.error;
                                }
                                callback.onItemFailed(path, error);
                            }
                        }
                    }, options
            );
        }
    }

    /**
     * Resumable variant: each file gets a FileRecorder in the directory from
     * FileUtils.getSdCardPath. The recorder is registered with keyGen, so upload progress records
     * are stored under distinct names.
     */
    public void breakPointUpload(Context context, final String key) {
        final Map<String, String> imgUrlMap = new HashMap<>();
        int len = filePaths.size();
        for (int i = 0; i < len; i++) {
            final int index = i;
            callback.onUploadStart();
            final String path = filePaths.get(i);
            // 断点续传记录目录
            String dirPath = FileUtils.getSdCardPath(context);
            try {
                Recorder recorder = new FileRecorder(dirPath);
                // 获取唯一key值：key为空时用线程时间，再拼接反转的文件路径
                KeyGenerator keyGen = new KeyGenerator() {
                    @Override
                    public String gen(String key, File file) {
                        // For example, key "abc" and file "/sdcard/a.mp4" give
                        // "abc_._4pm.a/dracds/". With an empty key, the thread's CPU time in
                        // milliseconds takes its place.
                        return StringUtils.isEmpty(key) ? (SystemClock.currentThreadTimeMillis() + "_._" + (new StringBuffer(file.getAbsolutePath()).reverse()))
                                : (key + "_._" + (new StringBuffer(file.getAbsolutePath()).reverse()));
                    }
                };
                Configuration config = new Configuration.Builder()
                        //设置文件上传分片大小
                        .chunkSize(512 * 1024)
                        //设置大于此值时使用分块上传
                        .putThreshhold(1024 * 1024)
                        //设置http连接超时时间，单位s
                        .connectTimeout(6)
                        //单个http请求完成所需的时间，单位s
                        .responseTimeout(60)
                        //记录文件
                        .recorder(recorder)
                        //使用keyGen 生成文件记录key值唯一
                        .recorder(recorder, keyGen)
                        .build();
                // With several files and a non-empty key, the put below appends the index; for
                // example "video" with three files gives "video_0" to "video_2". A single file
                // keeps the key unchanged.
                UploadManager uploadManager = new UploadManager(config);
                // 上传参数
                Map<String, String> params = new HashMap<String, String>();
                params.put("x:arg", "value");
                // 包含params，mimeType，check_crc，progress handler，cancellation signal 的 option
                UploadOptions options = new UploadOptions(params, null, false
                        , new UpProgressHandler() {
                    @Override
                    public void progress(String key, double percent) {
                        Logger.e("QiniuClient progress() ", " i=" + index + " key= " + key + " percent=" + percent);
                        callback.onUploadProgress(index, key, percent);
                    }
                }, new UpCancellationSignal() {
                    @Override
                    public boolean isCancelled() {
                        // 返回是否已取消
                        return getCanceled();
                    }
                });
                // 调用 put 方法上传；多个文件时每个文件的key后加上它的下标
                uploadManager.put(path, len > 1 && !StringUtils.isEmpty(key) ? key + "_" + index : key, token, new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject res) {
                        Logger.e("QiniuClient complete() ", " key=" + key + " info=" + info + " json=" + res);
                        if (info != null && info.isOK()) {
                            // Takes the stored key from the response JSON rather than the
                            // requested key, so with an empty key the list reports the name the
                            // server chose.
                            imgUrlMap.put(path, res.optString("key"));
                            callback.onItemFinished();
                            if (imgUrlMap.size() == filePaths.size()) {
                                ArrayList<String> imgUrlList = new ArrayList<>();
                                for(String originPath: filePaths){
                                    if(imgUrlMap.containsKey(originPath)){
                                        imgUrlList.add(imgUrlMap.get(originPath));
                                        Logger.e("QiniuClient", " i=" + index + " url= " + originPath);
                                    }
                                }
                                callback.onUploadFinished(imgUrlList);
                            }
                        } else {
                            String error = "";
                            if (info != null) {
                                error = info.error;
                            }
                            callback.onItemFailed(path, error);
                        }
                    }
                }, options);
            } catch (IOException e) {
                // 记录文件建立失败
                Logger.e("QiniuClient breakPointUpload() IOException", e.getMessage());
                e.printStackTrace();
                // A recorder that cannot be created fails only this file, and the loop moves on.
                // Because that path never enters imgUrlMap, onUploadFinished is not reached for
                // this call.
                callback.onItemFailed(path, e.getMessage());
            }
        }
    }
}
