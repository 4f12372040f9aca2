/*
 * Hosts a WebView that loads the "weburl" extra, shows a load progress bar, and can turn the
 * loaded page into a share entry. initWebView wires the settings, the WebChromeClient (progress,
 * title, file chooser), the WebViewClient (tel: links, page-finished hook) and a JavaScript bridge
 * named "html". When "isOpenNativeParseHtml" is true, onPageFinished injects script that sends the
 * page's HTML back through the bridge to parseHtml. parseHtml fills the title, description and
 * image fields that onRightNaviBtnClick later shares. Back presses go through onLeftNaviBtnClick,
 * which steps back in the page history while the page allows it.
 */
package com.galravo.video.activity;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.galravo.video.BaseActivity;
import com.galravo.video.R;
import com.galravo.video.model.ShareNode;

import java.lang.ref.WeakReference;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.ApiUrls;
import unnamed.AppInstallUtils;
import unnamed.DialogHelper;
import unnamed.Logger;
import unnamed.StringUtils;

/**
 * WebView
 */
@SuppressWarnings("deprecation")
@SuppressLint("InflateParams")
public class WebViewActivity extends BaseActivity {

    private final static String TAG = "WebViewActivity";

    private ProgressBar mProgressBar;
    private WebView mWebView;

    /**
     * Set by the page through the bridge's isCanGoBack; when false, back leaves the screen even if
     * the WebView has history.
     */
    private boolean mIsCanGoBack = true;

    /**
     * Drives the simulated 0 to 90 progress in fakeProgressValue; cancelled in onDestroy.
     */
    private ValueAnimator mAnimator = new ValueAnimator();

    /**
     * Posts the delayed hiding of the progress bar once loading reaches 100.
     */
    private Handler mWebProgressHandler = new ProgressHandler();
    private HideProgressRunnable mWebProgressRunnable = null;

    /**
     * Taken from the "isOpenNativeParseHtml" extra; it gates both the HTML injection after each
     * page load and the share action.
     */
    private boolean mIsOpenNativeParseHtml = false;
    /**
     * Becomes true whenever parseHtml gets non-empty HTML, then false again if the page has a meta
     * tag named fk_noshare.
     */
    private boolean mHtmlOpenShare = false;
    private String mWebUrl;
    /**
     * Share fields filled by parseHtml and read by onRightNaviBtnClick. They start empty and keep
     * their value unless a later parse finds a replacement. The first image URL is never replaced
     * once it is set.
     */
    private String mHtmlTitle = "";
    private String mHtmlDescription = "";
    private String mHtmlFirstImgUrl = "";
    /**
     * Taken from the "isreadtitle" extra; when true, titles reported by the page overwrite the
     * toolbar title, including one passed as "title".
     */
    private boolean mIsReadTitle = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        initUI();
    }

    public void initUI() {
        mProgressBar = findViewById(R.id.progressBar);
        mWebView = findViewById(R.id.webView);
        initWebView();
        mIsReadTitle = getIntent().getBooleanExtra("isreadtitle", true);
        mIsOpenNativeParseHtml = getIntent().getBooleanExtra("isOpenNativeParseHtml", false);
        String title = getIntent().getStringExtra("title");
        if (!StringUtils.isEmpty(title)) {
            setNaviHeadTitle(title);
        }
        mWebUrl = getIntent().getStringExtra("weburl");
        Logger.e(TAG, "webUrl=" + mWebUrl);
        // When the URL extra is missing or empty, nothing loads and no fake progress starts.
        if (!StringUtils.isEmpty(mWebUrl)) {
            mWebView.loadUrl(mWebUrl);
            // 填充进度值
            fakeProgressValue();
        }
    }

    /**
     * 初始化WebView
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void initWebView() {
        WebSettings webSetting = mWebView.getSettings();
        // 设置UserAgent
        String userAgent = webSetting.getUserAgentString();
        // The stock user agent is kept, and the appended marker lets served pages recognise this
        // app.
        webSetting.setUserAgentString(userAgent + " fkls_video");
        Logger.e(TAG, "UserAgent=" + webSetting.getUserAgentString());
        // 设置WebView属性,能够执行Javascript脚本
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setDatabaseEnabled(true);
        // One private app directory serves as both the web database path and the geolocation
        // permission store.
        final String databasePath = getDir("database", Context.MODE_PRIVATE).getPath();
        webSetting.setDatabasePath(databasePath);
        webSetting.setGeolocationEnabled(true);
        webSetting.setGeolocationDatabasePath(databasePath);
        webSetting.setSupportMultipleWindows(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSetting.setAllowFileAccessFromFileURLs(false);
            webSetting.setAllowUniversalAccessFromFileURLs(false);
        }
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSetting.setUseWideViewPort(true);
        // 滚动条覆盖在内容之上
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // 获取焦点
        mWebView.requestFocus();
        mWebView.requestFocusFromTouch();

        // Setting the WebView's WebChromeClient.
        setWebChromeClient();
        // Setting the WebView's WebViewClient.
        setWebViewClient();
        // Setting the WebView's download listener.
        mWebView.setDownloadListener(new ExternalDownloadListener());
        // Add a javascript interface to the WebView.
        addJavascriptInterface();

        //在WebView中加入调试功能
        AppInstallUtils.setWebViewDebug(true, ApiUrls.currentBaseUrl);
        //Build.VERSION.SDK_INT >= 11为3.0系统  >=19为4.4系统
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }


    /**
     * Request code that lets onActivityResult tell the image chooser's result apart from other
     * results.
     */
    private static final int FILECHOOSER_RESULTCODE = 2652;
    /**
     * Only one of these is pending per request: the single-Uri form from the older openFileChooser
     * hooks, or the array form from onShowFileChooser. onActivityResult answers and clears
     * whichever is set.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;

    /**
     * Stores the single-Uri callback, which is null when called from onShowFileChooser. It then
     * opens a system chooser limited to openable images; the answer arrives in onActivityResult.
     */
    public void openFileChooserExe(ValueCallback<Uri> valueCallback) {
        mUploadMessage = valueCallback;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "file Browser"), FILECHOOSER_RESULTCODE);
    }

    protected void setWebChromeClient() {
        mWebView.setWebChromeClient(mFileChooserWebChromeClient);
    }

    protected void setWebViewClient() {
        mWebView.setWebViewClient(mWebViewClient);
    }

    // 接收js中的消息，获取HTML
    public class HtmlJsInterface {

        protected HtmlJsInterface() {
        }

        // 判断当前Webview是否能返回
        @JavascriptInterface
        public void isCanGoBack(boolean isGoBack) {
            // Bridge methods run on the WebView's JavaScript thread, not the UI thread; this one
            // only stores a flag that onLeftNaviBtnClick reads.
            mIsCanGoBack = isGoBack;
            Logger.e(TAG, "isCanGoBack=" + isGoBack);
        }

        // 获取HTML
        @JavascriptInterface
        public void showHtmlSource(String html) {
            Logger.i(TAG, "JS-showHtmlSource");
            // parseHtml therefore also runs off the UI thread and must post its toolbar work with
            // runOnUiThread.
            parseHtml(html);
        }
    }

    /**
     * Any download the page starts is handed to another app through ACTION_VIEW instead of being
     * saved by the WebView.
     */
    class ExternalDownloadListener implements DownloadListener {

        private ExternalDownloadListener() {
        }

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                    long contentLength) {
            // 启用外部浏览器下载
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    /**
     * 设置WebChromeClient
     */
    private WebChromeClient mFileChooserWebChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, final int newProgress) {
            // The bar never drops back below the fake animation's value: with 60 shown from the
            // animation and 30 reported, it stays at 60.
            if (mProgressBar != null) {
                // 取最大值
                int newProgressNotDecrease = (newProgress > mProgressBar.getProgress()) ?
                        newProgress : mProgressBar.getProgress();
                mProgressBar.setProgress(newProgressNotDecrease);
                if (newProgressNotDecrease < 100) {
                    mProgressBar.setVisibility(View.VISIBLE);
                } else {
                    // The runnable is created once and reused for later pages. It holds the bar
                    // only through a weak reference, so a pending post doesn't keep the bar alive.
                    if (mWebProgressRunnable == null) {
                        mWebProgressRunnable = new HideProgressRunnable(mProgressBar);
                    }
                    mWebProgressHandler.postDelayed(mWebProgressRunnable, 500);
                }
                // The superclass gets the clamped value rather than the raw one.
                super.onProgressChanged(view, newProgressNotDecrease);
            }
        }


        @Override
        public void onReceivedTitle(WebView view, String title) {
            // 获取WebView的Title
            Logger.e(TAG, "onReceivedTitle =" + title);
            if (mIsReadTitle) {
                setNaviHeadTitle(title);
            }
        }

        // These three signatures are the hidden hooks that older WebView versions look up by their
        // exact parameter lists rather than public overrides, so the lists must stay as they are;
        // the suppression keeps them from being flagged as unused.
        @SuppressWarnings("unused")
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooserExe(uploadMsg);
        }

        @SuppressWarnings("unused")
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            openFileChooserExe(uploadMsg);
        }

        @SuppressWarnings("unused")
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooserExe(uploadMsg);
        }

        // Android 5.0 and later ask for the chooser here instead of through openFileChooser.
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // Passing null clears any single-Uri callback first, so only the array callback
            // receives the result. It is stored right after the chooser starts, which is fine
            // because the result comes back later. Returning true tells the WebView the app will
            // answer the callback.
            openFileChooserExe(null);
            mFilePathCallback = filePathCallback;
            return true;
        }

    };

    /**
     * Hides the bar when run. The weak reference lets the bar be collected once nothing else holds
     * it, and in that case running does nothing.
     */
    static class HideProgressRunnable implements Runnable {

        private WeakReference<ProgressBar> progressBarRef;

        public HideProgressRunnable(ProgressBar progressBar) {
            progressBarRef = new WeakReference<>(progressBar);
        }

        @Override
        public void run() {
            ProgressBar pb = progressBarRef.get();
            if (pb != null) {
                pb.setVisibility(View.GONE); // 隐藏WebView加载的进度条
            }
        }
    }

    /**
     * A plain Handler bound to the UI thread that creates the activity; it only carries
     * HideProgressRunnable posts.
     */
    static class ProgressHandler extends Handler {

        private ProgressHandler() {
        }
    }

    /**
     * 填充进度值,让进度条看起来没那么生硬,
     * 动画时长2秒,从0变化到90,曲线AccelerateDecelerateInterpolator
     */
    private void fakeProgressValue() {
        // Cancelling first stops an earlier run before the duration, range and curve are reset.
        mAnimator.cancel();
        mAnimator.setDuration(2000);
        mAnimator.setIntValues(0, 90);
        mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Like onProgressChanged, this only raises the bar: real progress already above
                // the animated value, such as 95 against 40, is kept.
                int progress = (Integer) valueAnimator.getAnimatedValue();
                if (mProgressBar != null) {
                    int newProgressNotDecrease = (progress > mProgressBar.getProgress()) ?
                            progress : mProgressBar.getProgress();
                    mProgressBar.setProgress(newProgressNotDecrease);
                }
            }
        });

        mAnimator.start();
    }

    @Override
    public void onLeftNaviBtnClick(View v) {
        // Steps back in history only when the page hasn't reported false through the bridge and
        // history exists. Otherwise the base class handles the click, the WebView is emptied and
        // the keyboard is hidden.
        if (mIsCanGoBack && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onLeftNaviBtnClick(v);
            // 清空WebView
            mWebView.loadUrl("");
            hideSoftInput();
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key takes the same path as the toolbar button; the null view is passed
        // on to the base handler.
        onLeftNaviBtnClick(null);
    }

    @Override
    protected void onDestroy() {
        // Stops the animator so its listener no longer writes to the bar during teardown.
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.cancel();
        }

        if (mProgressBar != null) {
            mProgressBar = null;
        }
        // Loading is stopped and child views are removed before destroy. A destroyed WebView can't
        // be reused, hence the field is set to null.
        mWebView.stopLoading();
        mWebView.removeAllViews();
        mWebView.destroy();
        mWebView = null;

        super.onDestroy();
    }

    // 监听其他Activity返回结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (mUploadMessage != null) {
                // A cancelled pick or a missing intent answers null, which tells the page that no
                // file was chosen. The callback is then cleared so each request is answered once.
                Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
            if (mFilePathCallback != null) {
                Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                // The array form gets a one-element array for a pick and null for a cancel.
                mFilePathCallback.onReceiveValue(result == null ? null : new Uri[]{result});
                mFilePathCallback = null;
            }
        }

    }

    /**
     * 设置WebViewClient
     */
    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.e(TAG, "onPageStarted__url=" + url);
            // Each page's progress starts over, so the bar shows again for the next page.
            if (mProgressBar != null) {
                mProgressBar.setProgress(0);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;
            // Only tel: links are taken over, and returning true keeps the WebView from loading
            // them. Other URLs get the default answer.
            if (url.startsWith("tel:")) {
                // The dialer opens with the number, so the user confirms the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
                handled = true;
            } else {
                handled = super.shouldOverrideUrlLoading(view, url);
            }
            return handled;
        }


        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);

            Logger.e(TAG, "view.getTitle()=" + view.getTitle());
            if (mIsReadTitle) {
                setNaviHeadTitle(view.getTitle());
            }
            Logger.e(TAG, "onPageFinished__url=" + url + ",isOpenNativeParseHtml=" + mIsOpenNativeParseHtml);
            if (mIsOpenNativeParseHtml == true) { // 通过原生执行页面执行Js
                // The script calls the bridge registered as "html" in addJavascriptInterface with
                // the inner HTML of the html element, which ends in parseHtml; the two names must
                // stay in sync.
                view.loadUrl("javascript:window.html.showHtmlSource(document.getElementsByTagName('html')[0].innerHTML);");
            }
        }
    };

    /**
     * 添加的JS的接口
     */
    @SuppressLint("JavascriptInterface")
    protected void addJavascriptInterface() {
        // The name "html" makes the bridge reachable as window.html, which the script injected in
        // onPageFinished calls.
        mWebView.addJavascriptInterface(new HtmlJsInterface(), "html");
    }

    /**
     * Runs on the bridge thread with the injected page HTML. It reads the first non-empty head
     * title, the last description meta content and one image URL from the body. It then asks the
     * UI thread to add the share button if no right button is shown and sharing wasn't turned off.
     * Empty input changes nothing, and parse errors are only printed.
     */
    private void parseHtml(String htmlSource) {
        Logger.i(TAG, "parseHtml");
        if (!TextUtils.isEmpty(htmlSource)) {
            mHtmlOpenShare = true;
            try {

                Document htmlDoc = Jsoup.parse(htmlSource);
                Elements headEles = htmlDoc.getElementsByTag("head");
                for (Element ele : headEles) {
                    Elements titleEles = ele.getElementsByTag("title");
                    for (int i = 0, size = titleEles.size(); i < size; i++) {
                        String title = titleEles.get(i).text();
                        if (!TextUtils.isEmpty(title)) {
                            mHtmlTitle = title;
                            break;
                        }
                    }
                    Elements metaEles = ele.getElementsByTag("meta");
                    for (int i = 0, size = metaEles.size(); i < size; i++) {
                        String name = metaEles.get(i).attr("name");
                        if ("description".equals(name)) {
                            mHtmlDescription = metaEles.get(i).attr("content");
                        }
                        if ("fk_noshare".equals(name)) {
                            mHtmlOpenShare = false;
                        }
                        Logger.i(TAG, "name=" + name);
                    }
                }

                Elements bodyEles = htmlDoc.getElementsByTag("body");
                for (Element ele : bodyEles) {
                    Elements imgEles = ele.getElementsByTag("img");
                    for (int i = 0, size = imgEles.size(); i < size; i++) {
                        Element imgEle = imgEles.get(i);
                        String src = imgEle.attr("src");
                        Logger.i(TAG, "src=" + src);
                        // Inline data URIs are dropped so they are never chosen as the share
                        // image.
                        if (!TextUtils.isEmpty(src) && src.startsWith("data:")) {
                            src = "";
                        }
                        if (!TextUtils.isEmpty(src) && !src.startsWith("http://") && !src.startsWith("https://")) {
                            String first = src.substring(0, 1);
                            if ("/".equals(first)) {
                                src = getDomainFromUrl(mWebUrl) + src;
                            } else {
                                src = getDomainFromUrl(mWebUrl) + "/" + src;
                            }

                        }
                        Logger.i(TAG, "srcHandled=" + src + ",htmlFirstImgUrl=" + mHtmlFirstImgUrl);
                        // Keeps the first usable image found. Once mHtmlFirstImgUrl is set, later
                        // images and later parses leave it unchanged.
                        if (TextUtils.isEmpty(mHtmlFirstImgUrl) && !TextUtils.isEmpty(src)) {
                            mHtmlFirstImgUrl = src;
                            break;
                        }
                    }
                }

                Logger.i(TAG, "TAG=" + TAG + ",fkShare=" + mHtmlOpenShare + ",title=" + mHtmlTitle + ",description="
                        + mHtmlDescription + ",imgUrl=" + mHtmlFirstImgUrl);
                // The toolbar may only be changed on the UI thread, so the check and the button
                // change are posted there.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Logger.i(TAG, "isSetNaviRightButton=" + isSetNaviRightButton() + ",isHtmlFKShare=" + mHtmlOpenShare);
                        // A right button that is already visible is left as it is, so the share
                        // button is added at most once.
                        if (isSetNaviRightButton() == false && mHtmlOpenShare == true) {
                            Logger.i(TAG, "setNaviRightShareButton__title=" + mHtmlTitle + ",description="
                                    + mHtmlDescription + ",imgUrl=" + mHtmlFirstImgUrl + ",webUrl=" + mWebUrl);
                            setNaviRightButton(R.drawable.icon_share_h, "分享");
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取域名
     */
    private String getDomainFromUrl(String url) {
        String domain = "";
        int startIndex = 8;
        if (!TextUtils.isEmpty(url) && url.length() > startIndex) {
            int slashIndex = url.indexOf("/", startIndex);
            if (slashIndex > -1) {
                domain = url.substring(0, slashIndex);
            }
        }
        if (TextUtils.isEmpty(domain)) {
            domain = url;
        }
        return domain;
    }

    /**
     * 判断是否有分享
     *
     * @return boolean
     */
    public boolean isSetNaviRightButton() {
        // Reports whether the first base menu item is present and visible; a missing toolbar or
        // item counts as no button.
        if (mToolbar != null) {
            MenuItem item = mToolbar.getMenu().findItem(R.id.base_menu_first);
            if (item != null && item.isVisible())
                return true;
        }
        return false;
    }

    /**
     * 分享
     */
    @Override
    public void onRightNaviBtnClick(View v) {
        super.onRightNaviBtnClick(v);
        // Sharing only happens when HTML parsing is enabled, since parseHtml alone fills the share
        // fields; otherwise the click reaches only the base class.
        if (mIsOpenNativeParseHtml == true) {
            String imgUrl = mHtmlFirstImgUrl;
            // When no page image was found, a fixed icon URL is shared instead.
            if (TextUtils.isEmpty(imgUrl)) {
                // 使用默认图标
                imgUrl = "http://img.example/logo/icon_s.png";
            }
            String webUrl = mWebUrl;
            Logger.e(TAG, " getHtmlTitle()=" + mHtmlTitle + " getHtmlDescription()="
                    + mHtmlDescription + " imgUrl=" + imgUrl + " webUrl=" + webUrl);
            ShareNode shareNode = new ShareNode();
            shareNode.desc = mHtmlDescription;
            shareNode.imgUrl = imgUrl;
            shareNode.title = mHtmlTitle;
            // The link shared is the first URL loaded, not any page navigated to later.
            shareNode.link = webUrl;
            DialogHelper.showShareDialog(mContext, shareNode);
        }
    }

}
