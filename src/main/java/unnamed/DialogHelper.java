/*
 * Builds and shows four kinds of dialog on a BaseActivity: a share grid, a two-choice sex picker,
 * a bottom sheet for choosing an image source, and a message dialog with up to two buttons. Each
 * public method inflates a layout into a Dialog with the CustomDialogWhiteBg style. Its click
 * listeners dismiss the dialog before calling back. It then sizes and places the window, shows it
 * only while the activity is not finishing, and returns the Dialog. In the share grid, a click
 * hands the chosen platform name to shareToPlatform, which calls the matching ShareHelper method
 * and reports success through ServerApi.shareCallBack.
 */
package unnamed;

import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.galravo.video.BaseActivity;
import com.galravo.video.R;
import com.galravo.video.model.ShareNode;
import com.galravo.video.widget.AutoBreakLinearLayout;

import java.util.HashMap;

/**
 * Stateless holder; every member is static and needs no instance.
 */
public class DialogHelper {

    /**
     * 分享dialog
     */
    public static Dialog showShareDialog(final BaseActivity context, final ShareNode shareModel) {
        // Returns null without building anything when there is no share model, so callers must
        // null-check the result.
        if (shareModel == null) return null;
        final Dialog dialog;
        // The defaults are QQ, QZone, WeChat and WeChat Moments. titleIds and resIds are parallel
        // arrays: index i of each describes the same button.
        int[] titleIds = new int[]{R.string.qq, R.string.qqzone, R.string.wechat, R.string.wechatmoments,};
        int[] resIds = new int[]{R.drawable.share_qqbtselector, R.drawable.share_qqzonebtselector, R.drawable.share_wechatbtselector, R.drawable.share_wechatfriendsbtselector};
        // Share type "2" narrows the defaults to the two WeChat items. Calling equals on the
        // literal keeps a null shareType on the default four.
        if ("2".equals(shareModel.shareType)) {
            titleIds = new int[]{ R.string.wechat, R.string.wechatmoments};
            resIds = new int[]{ R.drawable.share_wechatbtselector, R.drawable.share_wechatfriendsbtselector};
        }
        // Each non-empty array from the model replaces its default on its own. A model may supply
        // titles alone and keep the default icons, so the two lengths can differ, which is why the
        // loop bounds resIds separately.
        if (shareModel.titleIds != null && shareModel.titleIds.length > 0) {
            titleIds = shareModel.titleIds;
        }
        if (shareModel.resIds != null && shareModel.resIds.length > 0) {
            resIds = shareModel.resIds;
        }

        dialog = new Dialog(context, R.style.CustomDialogWhiteBg);
        RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialog_share, null);
        ImageView ivClose = relativeLayout.findViewById(R.id.ivCancle);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        AutoBreakLinearLayout autoLL =  relativeLayout.findViewById(R.id.autoBreak);
        // One button per title, so the title count sets the number of buttons. For example, two
        // titles and four icons give two buttons that use the first two icons.
        for (int i =0 ;i< titleIds.length;i++) {
            LinearLayout layout = (LinearLayout) context.getLayoutInflater().inflate(R.layout.layout_share_item, null);
            ImageView itembtn = layout.findViewById(R.id.ivShareDialog);
            // An item past the end of resIds keeps whatever image the item layout defines.
            if(resIds!=null && i<resIds.length){//若图片id为空，即为文字分享
                itembtn.setImageResource(resIds[i]);
            }
            TextView textview = layout.findViewById(R.id.tvShareDialog);
            textview.setText(titleIds[i]);
            // The title string id is the item's plain tag and is all the click handler uses to
            // pick the platform. The dialog goes under tag_first so the handler can close the
            // dialog it belongs to.
            layout.setTag(titleIds[i]);
            layout.setTag(R.id.tag_first, dialog);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Dialog) v.getTag(R.id.tag_first)).cancel();
                    // The dialog has already been cancelled above, so it closes even when an
                    // install check below stops the share. The tag unboxes back to the title id
                    // stored by setTag.
                    final int tag = (Integer) v.getTag();

                    // QZone is the starting value, so a title id matching none of the branches
                    // below is shared to QZone without the QQ install check.
                    String sharePlat = QZone.NAME;
                    if (R.string.wechat == tag || R.string.wechatmoments == tag) {
                        if (R.string.wechat == tag) {
                            sharePlat = Wechat.NAME;
                        } else {
                            sharePlat = WechatMoments.NAME;
                        }
                        // Both WeChat items need the WeChat client. Without it a toast is shown
                        // and nothing is shared.
                        if (!AppInstallUtils.isWeChatAvailable(context)) {
                            context.showToast(R.string.uninstallwechat);
                            return;
                        }

                    } else if (R.string.qq == tag || R.string.qqzone == tag) {
                        if (R.string.qq == tag) {
                            sharePlat = QQ.NAME;
                        } else {
                            sharePlat = QZone.NAME;
                        }
                        // QQ and QZone both need the QQ client. Weibo has no install check.
                        if (!AppInstallUtils.isQQClientAvailable(context)) {
                            context.showToast(R.string.uninstallqq);
                            return;
                        }
                    } else if (R.string.weibo == tag) {
                        sharePlat = SinaWeibo.NAME;
                    }
                    shareToPlatform(context, sharePlat, shareModel);
                }
            });
            autoLL.addView(layout);
        }
        // Window attributes are set after setContentView and before show. MATCH_PARENT on both
        // axes makes the share layout fill the screen instead of wrapping its content.
        dialog.setContentView(relativeLayout);
        Window dialogWindow = dialog.getWindow();
        LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.MATCH_PARENT;

        dialogWindow.setAttributes(lp);
        // Showing is skipped while the activity is finishing, since adding a window for a
        // finishing activity can throw. The Dialog is returned either way.
        if (context != null && !context.isFinishing() && dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
        return dialog;
    }

    /**
     * Shows the activity's progress bar, builds a listener that hides it again on every outcome,
     * then dispatches to the ShareHelper method for the platform name. The listener routes all
     * view work through runOnUiThread, so its callbacks may arrive on any thread.
     */
    private static void shareToPlatform(final BaseActivity context, final String sharePlat, final ShareNode shareModel) {

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                context.showProgressBar();
            }
        });

        // Error and cancel only hide the progress bar; neither shows a toast or reports to the
        // server.
        PlatformActionListener actionListener = new PlatformActionListener() {
            @Override
            public void onError(Platform platform, int action, final Throwable t) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        context.hideProgressBar();
                    }
                });
            }

            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // "wx" is the fallback, and plain WeChat ends up with it because it
                        // matches none of the branches below.
                        String platformName = "wx";
                        if (WechatMoments.NAME.equals(sharePlat)) {
                            platformName = "moments";
                            context.showToast("分享成功");
                        } else if (QQ.NAME.equals(sharePlat)) {
                            platformName = "qq";
                        } else if (QZone.NAME.equals(sharePlat)) {
                            platformName = "qzone";
                        } else if (SinaWeibo.NAME.equals(sharePlat)) {
                            platformName = "weibo";
                        }
                        context.hideProgressBar();
                        // The report carries the model's fromType and link with the short platform
                        // name. For example, a QZone share reports "qzone".
                        ServerApi.shareCallBack(shareModel.fromType,shareModel.link, platformName, null);
                    }
                });
            }

            @Override
            public void onCancel(Platform platform, int action) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        context.hideProgressBar();
                    }
                });
            }
        };

        // sharePlat is always one of the five names set in the click handler, so exactly one
        // branch runs.
        if (Wechat.NAME.equals(sharePlat) || WechatMoments.NAME.equals(sharePlat)) {
            // WeChat gets a numeric share type: 4 normally, 2 when the model's shareType is "2",
            // the same flag that narrowed the dialog to WeChat items.
            int shareType = 4;
            if("2".equals(shareModel.shareType)){
                shareType = 2;
            }
            ShareHelper.shareWechatOrWechatMoments(context, sharePlat, shareModel.title, shareModel.desc,shareType, shareModel.imgUrl, shareModel.link, actionListener);
        } else if (QQ.NAME.equals(sharePlat)) {
            ShareHelper.shareQQ(context, sharePlat, shareModel.title, shareModel.desc, shareModel.imgUrl, shareModel.link, actionListener);
        } else if (QZone.NAME.equals(sharePlat)) {
            // QZone also takes a fixed site name and site address beyond the fields shared with
            // the other platforms.
            ShareHelper.shareQQZone(context, sharePlat, shareModel.title, shareModel.desc, shareModel.imgUrl, shareModel.link, "示例应用", "http://www.sample-site.example", actionListener);
        } else if (SinaWeibo.NAME.equals(sharePlat)) {
            ShareHelper.shareWeiBo(context, sharePlat, shareModel.title, shareModel.desc, shareModel.imgUrl, shareModel.link, actionListener);
        }
    }

    /**
     * 选择性别对话框
     */
    public static Dialog showSelectSexDialog(BaseActivity context, String sex, final OnSexSelectListener listener) {
        final Dialog dialog = new Dialog(context, R.style.CustomDialogWhiteBg);
        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_selectsex, null);
        LinearLayout boyLL = rootView.findViewById(R.id.boyLL);
        LinearLayout girlLL = rootView.findViewById(R.id.girlLL);

        ImageView boyImg = rootView.findViewById(R.id.boyImg);
        ImageView girlImg = rootView.findViewById(R.id.girlImg);
        // The current value picks which image shows its selected drawable. Any other value, null
        // included, leaves both images as the layout defines them.
        if ("男".equals(sex)) {
            boyImg.setImageResource(R.drawable.boyselect);
            girlImg.setImageResource(R.drawable.girl);
        } else if ("女".equals(sex)) {
            boyImg.setImageResource(R.drawable.boy);
            girlImg.setImageResource(R.drawable.girlselect);
        }

        // Each choice dismisses the dialog before calling the listener with its fixed sex string.
        // The listener is called without a null check, so it must be non-null.
        boyLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                listener.onSelect("男");
            }
        });

        girlLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                listener.onSelect("女");
            }
        });


        // Adds 30dp of padding on every side (90px at density 3) inside the dialog_bg frame. The
        // window keeps its default size; only its gravity is set.
        rootView.setPadding(DisplayUtils.dip2px(30), DisplayUtils.dip2px(30), DisplayUtils.dip2px(30), DisplayUtils.dip2px(30));
        rootView.setBackgroundResource(R.drawable.dialog_bg);
        dialog.setContentView(rootView);
        Window dialogWindow = dialog.getWindow();
        LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        if (!context.isFinishing() && dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
        return dialog;
    }

    /**
     * 选择图片来源对话框
     */
    public static Dialog showChooseImageDialog(final BaseActivity context, View.OnClickListener takePhotoListener, View.OnClickListener fromAlbumListener) {
        final Dialog dialog = new Dialog(context, R.style.CustomDialogWhiteBg);
        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_chooseimagetype, null);
        TextView tvTakePhoto = rootView.findViewById(R.id.tvTakePhoto);
        TextView tvFromAlbum = rootView.findViewById(R.id.tvFromAlbum);
        TextView tvCancle = rootView.findViewById(R.id.tvCancle);
        // Each option dismisses first, then forwards the click if a listener was given; a null
        // listener just closes the dialog.
        tvTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (takePhotoListener != null) {
                    takePhotoListener.onClick(view);
                }
            }
        });
        // The option view carries the dialog as its tag, so the forwarded listener can reach it
        // through view.getTag().
        tvTakePhoto.setTag(dialog);
        tvFromAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (fromAlbumListener != null) {
                    fromAlbumListener.onClick(view);
                }
            }
        });
        tvFromAlbum.setTag(dialog);
        tvCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(rootView);

        Window dialogWindow = dialog.getWindow();
        LayoutParams lp = dialogWindow.getAttributes();
        // Full width plus gravity BOTTOM anchors the sheet to the lower screen edge; the height
        // stays at the window default.
        lp.width = LayoutParams.MATCH_PARENT;

        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setAttributes(lp);
        if (!context.isFinishing() && dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
        return dialog;
    }

    /**
     * 显示提示对话框
     */
    public static Dialog show(final BaseActivity context, String title,
                              String message, String cancel,
                              final OnDialogButtonClickListener onCancelClick,
                              String sure,
                              final OnDialogButtonClickListener onSureClick) {

        final Dialog dialog = new Dialog(context, R.style.CustomDialogWhiteBg);
        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_warn, null);
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        TextView tvMessage = rootView.findViewById(R.id.tvMessage);
        tvMessage.setText(message);
        // A button is labelled, made visible and wired only when its label is non-empty. An empty
        // label leaves that view as the layout defines it.
        if (!StringUtils.isEmpty(cancel)) {
            TextView tvFirst = rootView.findViewById(R.id.tvCancle);
            tvFirst.setText(cancel);
            tvFirst.setVisibility(View.VISIBLE);
            tvFirst.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (onCancelClick != null) {
                        // The callback receives the dialog, which has already been dismissed.
                        onCancelClick.onClick(dialog);
                    }
                }
            });
        }

        if (!StringUtils.isEmpty(sure)) {
            TextView tvSecond = rootView.findViewById(R.id.tvSure);
            tvSecond.setText(sure);
            tvSecond.setVisibility(View.VISIBLE);
            tvSecond.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (onSureClick != null) {
                        onSureClick.onClick(dialog);
                    }
                }
            });
            // The divider between the two buttons is shown only when both labels are present.
            if (!StringUtils.isEmpty(cancel)) {
                rootView.findViewById(R.id.line).setVisibility(View.VISIBLE);
            }

        }
        rootView.setBackgroundResource(R.drawable.dialog_bg);
        dialog.setContentView(rootView);
        // Back presses and outside taps do not close it, so a button or the caller must dismiss
        // it. With both labels empty, only the returned Dialog can close it.
        dialog.setCancelable(false);
        Window dialogWindow = dialog.getWindow();
        LayoutParams lp = dialogWindow.getAttributes();
        // Width is the screen width less 70dp. For example, 1080px at density 3 gives 1080 - 210 =
        // 870px.
        lp.width = DisplayUtils.getScreenWidth(context) - DisplayUtils.dip2px(70);
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        if (!context.isFinishing() && dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
        return dialog;
    }

    /**
     * Receives the chosen sex string from showSelectSexDialog.
     */
    public interface OnSexSelectListener {
        public void onSelect(String sex);
    }

    /**
     * Button callback for show(); it is handed the dialog the button belonged to.
     */
    public interface OnDialogButtonClickListener {
        public void onClick(Dialog dialog);
    }

}
