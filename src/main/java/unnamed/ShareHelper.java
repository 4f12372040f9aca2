/*
 * Each method fills a ShareSDK Platform.ShareParams, looks up the platform by the given name, sets
 * the caller's listener and calls share, so the outcome is reported only through that listener.
 * The methods differ in which fields they fill: the first sets an explicit share type and a url,
 * the QQ and Weibo methods put the link in titleUrl, and the zone method also sets site fields.
 * Only the first method uses its context argument.
 */
package unnamed;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

public class ShareHelper {

    /***
     * 分享到微信或微信朋友圈
     */
    public static void shareWechatOrWechatMoments(Context context, String platformName, String title, String content,
                                                  int shareType, String imageUrl, String linkUrl,
                                                  PlatformActionListener platformActionListener) {
        // platformName is the ShareSDK platform name, so one method serves both targets.
        Platform platform = ShareSDK.getPlatform(context, platformName);
        Platform.ShareParams shareParams = new Platform.ShareParams();
        shareParams.setTitle(title);
        shareParams.setText(content);
        // shareType comes from the caller; no other method here sets a share type.
        shareParams.setShareType(shareType);
        shareParams.setImageUrl(imageUrl);
        shareParams.setUrl(linkUrl);
        // The listener is set before share so it is in place for that share's outcome.
        platform.setPlatformActionListener(platformActionListener);
        platform.share(shareParams);
    }

    /**
     * 分享至QQ
     */
    public static void shareQQ(Context context, String platformName, String title, String content, String imageUrl, String loadUrl, PlatformActionListener platformActionListener) {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setTitle(title);
        // The link goes into titleUrl, not url as in the first method.
        sp.setTitleUrl(loadUrl);
        sp.setText(content);
        sp.setImageUrl(imageUrl);

        Platform qq = ShareSDK.getPlatform(platformName);
        qq.setPlatformActionListener(platformActionListener); // 设置分享事件回调
        // 执行图文分享
        qq.share(sp);
    }

    /**
     * 分享至QQ空间
     */
    public static void shareQQZone(Context context,String platformName,String topicTitle, String topicContent, String imagePath,
                              String loadUrl, String appName, String loadEntryUrl, PlatformActionListener shareListener) {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setTitle(topicTitle);
        sp.setTitleUrl(loadUrl); // 标题的超链接
        sp.setText(topicContent);
        sp.setImageUrl(imagePath);
        // Site name and site URL are set only in this method.
        sp.setSite(appName);
        sp.setSiteUrl(loadEntryUrl);

        Platform qzone = ShareSDK.getPlatform(platformName);
        qzone.setPlatformActionListener(shareListener); // 设置分享事件回调
        // 执行图文分享
        qzone.share(sp);
    }

    /**
     * 分享至微博
     */
    public static void shareWeiBo(Context context, String platformName, String title, String content, String imageUrl, String loadUrl, PlatformActionListener shareListener) {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setTitle(title);
        sp.setText(content);
        sp.setImageUrl(imageUrl);
        // As for QQ, the link is set as titleUrl.
        sp.setTitleUrl(loadUrl);

        // The listener and params are applied to whichever platform the name selects, so a wrong
        // name shares elsewhere with no error from this code.
        Platform weibo = ShareSDK.getPlatform(platformName);
        weibo.setPlatformActionListener(shareListener); // 设置分享事件回调
        // 执行图文分享
        weibo.share(sp);
    }
}
