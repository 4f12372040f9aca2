// Stand-in for ShareSDK's (cn.sharesdk) share platform: share() reports its outcome to the listener, nothing is sent.
package cn.sharesdk.framework;

import java.util.HashMap;

public abstract class Platform {
    public static final int ACTION_SHARE = 9;

    private PlatformActionListener listener;

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** Reports on the calling thread: onComplete with the shared fields. */
    public void share(ShareParams params) {
        // onError and onCancel are never called here, while ShareSDK reports a failed or cancelled
        // share through them.
        if (listener != null) listener.onComplete(this, ACTION_SHARE, new HashMap<>(params.values));
    }

    public static class ShareParams {
        final HashMap<String, Object> values = new HashMap<>();

        private void put(String key, Object value) {
            if (value != null) values.put(key, value);
        }

        public void setTitle(String title) { put("title", title); }

        public void setText(String text) { put("text", text); }

        public void setShareType(int shareType) { put("shareType", shareType); }

        public void setImageUrl(String imageUrl) { put("imageUrl", imageUrl); }

        public void setUrl(String url) { put("url", url); }

        public void setTitleUrl(String titleUrl) { put("titleUrl", titleUrl); }

        public void setSite(String site) { put("site", site); }

        public void setSiteUrl(String siteUrl) { put("siteUrl", siteUrl); }
    }
}
