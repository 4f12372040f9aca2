/*
 * Checks a server for a newer app version and offers it to the user. checkAppUpdate gets update
 * metadata from the server, or from JSON cached in preferences, and stores it in updateInfo.
 * showUpdateIfNeeded then decides from the update flag, the mode and the last-shown time and
 * version whether to open the dialog. download saves the APK to a cache directory and posts
 * progress, success and failure to a Handler. The Handler updates a notification and, in mode 4,
 * the dialog, and the file is installed only if its signatures match the installed app. The static
 * downloading flag and the cached JSON are cleared together by resetDownloadState once a download
 * ends.
 */
package unnamed;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSON;
import com.galravo.lib.http.HttpException;
import com.galravo.video.BaseActivity;
import com.galravo.video.BaseApplication;
import com.galravo.video.R;
import com.galravo.video.model.UpdateModel;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class AppUpdater {
    /**
     * Static so that it outlives the instance that onDestroy drops; set by download and cleared
     * only through resetDownloadState on success or failure, so a second download request during a
     * transfer is ignored.
     */
    private static boolean downloading = false;
    private UpdateModel updateInfo;
    /**
     * Highest percent already posted to the handler; inProgress only posts a larger value.
     */
    private int lastProgress;

    private UpdateDialog updateDialog;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private static AppUpdater instance;
    /**
     * Created lazily; after onDestroy clears the reference, the next call builds a fresh instance
     * with a new notification builder and handler.
     */
    public static AppUpdater getInstance() {
        if (instance == null) {
            instance = new AppUpdater();
        }
        return instance;
    }

    private AppUpdater() {
        Context context = BaseApplication.getInstance();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // One builder is reused for every progress, finish and failure notification, all posted
        // under id 1 so each replaces the previous one.
        notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setContentTitle(context.getString(R.string.app_name));
        notificationBuilder.setContentText("准备下载");
        notificationBuilder.setTicker("准备下载");

        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        // The download notifications can't be swiped away; the failure notice can.
        notificationBuilder.setOngoing(true);

        Intent intent = new Intent();
        // Request code 200 with FLAG_CANCEL_CURRENT replaces any earlier pending intent built
        // here; it wraps an empty Intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 200, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
    }

    public void checkAppUpdate(BaseActivity context) {
        checkAppUpdate(context,false);
    }

    /**
     * isActiveTrigger marks a check the user asked for: it always queries the server and toasts
     * when no update applies, while an automatic check reuses the cached JSON if the last dialog
     * was recorded today.
     */
    public void checkAppUpdate(final BaseActivity context,final boolean isActiveTrigger) {
        String updateJson = PreferenceHelper.getString("app_update_apk");
        if (!TextUtils.isEmpty(updateJson)) {
            try {
                updateInfo = JSON.parseObject(updateJson, UpdateModel.class);
                long lastUpdateTime = PreferenceHelper.getLong("last_update_time");
                // Example: a dialog shown at 09:00 stores last_update_time, so an automatic check
                // at 15:00 the same day parses the cached model and skips the network; a parse
                // error falls through to a server request.
                if(!isActiveTrigger && DateUtils.isToday(lastUpdateTime)){
                    showUpdateIfNeeded(context,updateInfo,isActiveTrigger);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        context.showProgressBar();
        ServerApi.appUpdate(new HttpCallback<UpdateModel>() {
            @Override
            public void onError(HttpException e) {
                context.hideProgressBar();
                context.showToast(e.getMessage());
                // setEnable is also reached on the success path through showUpdateIfNeeded.
                context.setEnable();
            }

            @Override
            public void onResponse(final UpdateModel response) {
                context.hideProgressBar();
                // Cached for later same-day automatic checks; resetDownloadState clears it after a
                // download finishes or fails.
                PreferenceHelper.insertString("app_update_apk", JSON.toJSONString(response));
                updateInfo = response;
                showUpdateIfNeeded(context,response,isActiveTrigger);
            }
        });
    }

    /**
     * Needs update == 1. Mode 1 is offered once per version name, and a user check then only
     * toasts. Mode 3 is offered by automatic checks at most once per calendar day. Other modes are
     * offered on every call.
     */
    private void showUpdateIfNeeded(BaseActivity context,UpdateModel model,boolean isActiveTrigger){
        context.setEnable();
        if (model.update == 1) {
            String lastUpdateVersion = PreferenceHelper.getString("last_update_version");

            if(model.mode == 1 && model.versionName.equals(lastUpdateVersion)){
                if(isActiveTrigger)
                    context.showToast("您当前已是最新版本");
                return;
            }

            long lastUpdateTime = PreferenceHelper.getLong("last_update_time");

            if(!isActiveTrigger && model.mode == 3 && DateUtils.isToday(lastUpdateTime)){
                return;
            }

            // Recorded before showing, so the next same-day automatic check takes the cached path
            // and mode 1 will not offer this version again.
            PreferenceHelper.insertLong("last_update_time",System.currentTimeMillis());
            PreferenceHelper.insertString("last_update_version",model.versionName);

            showUpdateDialog(context);
        } else if(isActiveTrigger) {
            context.showToast("您当前已是最新版本");
        }
    }

    /**
     * Reads updateInfo, which both callers of showUpdateIfNeeded set first; the single dialog is
     * reused, and a call while it is showing returns so dialogs never stack.
     */
    private void showUpdateDialog(final BaseActivity context) {
        if (updateInfo != null) {
            final String apkUrl = updateInfo.updateUrl;
            String msg = updateInfo.updateLog;
            final int mode = updateInfo.mode;

            if(updateDialog == null){
                updateDialog = new UpdateDialog(context);
            }else if(updateDialog.isShowing()){
                return;
            }

            updateDialog.setTitle("有新版本啦");
            updateDialog.setMessage(msg);
            // Back-key cancel is off by default and turned back on below for every mode except 4.
            updateDialog.setCancelOnBackEvent(false);

            // mode 4 is a forced update: no cancel button, back key does not close the dialog
            if(mode != 4){
                updateDialog.setCancelOnBackEvent(true);
                updateDialog.setFirstButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateDialog.dismiss();
                    }
                });
            }

            updateDialog.setSecondButton("立即更新", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In mode 4 the dialog stays open so the handler can show progress in it.
                    if(mode != 4){
                        updateDialog.dismiss();
                    }else{
                        // A null listener keeps this click handler; another tap calls download
                        // again, which does nothing while downloading is true.
                        updateDialog.setSecondButton("准备下载，请稍候", null);
                    }
                    download(apkUrl);
                }
            });

            updateDialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Dropping the dialog and the singleton means later handler messages find
                    // updateDialog null and only update the notification.
                    onDestroy();
                }
            });

            updateDialog.show();
            context.setEnable();
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the instance, so
     * download callbacks are handled there. Codes: 1 progress with the percent in arg1, 2 finished
     * with the File in obj, 3 failure.
     */
    private Handler handler = new Handler() {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                int progressInt = msg.arg1;
                String str ;
                // Example: arg1 42 gives the downloading text with 42%, and only 100 switches to
                // the completion text.
                if(progressInt == 100){
                    str = "下载完成：100%";
                }else{
                    str = "正在下载：" + progressInt + "%";
                }

                notificationBuilder.setContentText(str);
                notificationBuilder.setProgress(100, progressInt, false);
                notificationManager.notify(1, notificationBuilder.build());

                if(updateInfo.mode == 4 && updateDialog != null) {
                    updateDialog.showProgress(100, progressInt);
                    updateDialog.setSecondButton(str, null);
                }
            } else if (msg.what == 2) {
                final File file = (File) msg.obj;
                // installAPK checks the signatures again before launching the installer.
                installAPK(file);

                if(updateInfo.mode == 4 && updateDialog != null) {
                    updateDialog.setSecondButton("下载完成，请点击安装", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            installAPK(file);
                        }
                    });
                }

                // The ongoing progress notification is removed on success, whereas on failure it
                // is made dismissible and left showing.
                notificationManager.cancel(1);
                resetDownloadState();
            } else if (msg.what == 3) {
                notificationBuilder.setOngoing(false);
                notificationBuilder.setContentText("下载异常，请稍候再试");
                notificationManager.notify(1, notificationBuilder.build());
                if(updateInfo.mode == 4 && updateDialog != null) {
                    updateDialog.setSecondButton("下载异常，请稍候再试", null);
                }
                resetDownloadState();
            }
        }
    };

    /**
     * Runs only when no download is in flight. The file name is the package name followed by the
     * current millisecond time and .apk, so each download writes a new file.
     */
    public void download(final String apkUrl) {
        if (!downloading) {
            downloading = true;
            Context context = BaseApplication.getInstance();
            File dir = null;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                dir = context.getExternalCacheDir();
            }
            // getExternalCacheDir can return null even when storage reports mounted, so internal
            // cache is the fallback.
            if (dir == null) {
                dir = context.getCacheDir();
            }
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String apkDir = dir.getAbsolutePath();

            Logger.i("UpdateAPKHelper", " apkDir = " + apkDir);

            ServerApi.downloadFile(apkUrl, apkDir, BaseApplication.getInstance().getPackageName() + System.currentTimeMillis() + ".apk", new FileDownloadCallback() {
                @Override
                public void inProgress(float progress, long total) {
                    // progress is a fraction: 0.427 becomes 42, and because only increases are
                    // posted, the notification changes at most once per percent.
                    int progressInt = (int) (100 * progress);
                    if (progressInt > lastProgress) {
                        Logger.i("UpdateAPKHelper", " progressInt = " + progressInt);
                        lastProgress = progressInt;
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.arg1 = progressInt;
                        handler.sendMessage(msg);
                    }
                }

                @Override
                public void onError(Exception e) {
                    handler.sendEmptyMessage(3);
                }

                @Override
                public void onResponse(File response) {
                    // A missing file, or one whose signatures differ from the installed app, is
                    // deleted and reported as a failure instead of being offered for install.
                    if (response == null || !hasAppSignature(response)) {
                        if (response != null) {
                            response.delete();
                        }
                        handler.sendEmptyMessage(3);
                        return;
                    }
                    Message msg = Message.obtain();
                    msg.what = 2;
                    msg.obj = response;
                    handler.sendMessage(msg);
                }
            });

            // Shows the initial preparing notification at once; progress messages replace it
            // later.
            notificationManager.notify(1, notificationBuilder.build());
        }
    }

    private void resetDownloadState() {
        // Clearing the cached JSON makes the next check query the server.
        PreferenceHelper.insertString("app_update_apk", "");
        downloading = false;
    }

    /**
     * Compares the archive's and the installed package's signature sets, ignoring order. A missing
     * or empty set on either side, or any exception, gives false.
     */
    private static boolean hasAppSignature(File file) {
        try {
            Context context = BaseApplication.getInstance();
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    public static void installAPK(File file) {
        if (file == null || !hasAppSignature(file)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.content.Intent.ACTION_VIEW);

        Uri uri = Uri.fromFile(file);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        BaseApplication.getInstance().startActivity(intent);
    }

    /**
     * downloading is static and is not touched here, so a running download still blocks new ones.
     */
    public void onDestroy() {
        updateDialog = null;
        instance = null;
    }
}
