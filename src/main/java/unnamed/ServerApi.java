/*
 * Sends the app's HTTP calls. Nearly every method funnels into post, which reads the stored token
 * and user number from PreferenceHelper at call time, adds the method's name/value fields to a
 * JSON object and hands the serialized body, result class and callback to HttpUtils.httpRun. A
 * call made right after login or logout therefore carries whatever the preferences hold at that
 * moment. appUpdate instead puts its version code in a GET query string, and downloadFile goes
 * straight to HttpUtils.loadFile.
 */
package unnamed;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.galravo.video.BaseApplication;
import com.galravo.video.model.UpdateModel;
import com.galravo.video.model.course.ProductInfoModel;
import com.galravo.video.model.course.ProductListModel;
import com.galravo.video.model.course.StatisticsModel;
import com.galravo.video.model.home.VideoInfo;
import com.galravo.video.request.model.LoginUserInfo;
import com.galravo.video.request.model.VideoCourseModel;

/**
 * The app's API calls at ApiUrls.currentBaseUrl. Each POSTs a JSON body carrying the stored login as "token" and
 * "userNo" plus the call's fields, except appUpdate (a GET) and downloadFile.
 */
public class ServerApi {

    /**
     * Reads only the local flag; isServerLogin is the call that asks the server whether the
     * session is still valid.
     */
    public static boolean isLogin() {
        return PreferenceHelper.getBoolean("ISLOGIN");
    }

    /**
     * fields alternate name and value, e.g. ("phone", p, "code", c) adds phone and code. The count
     * must be even, since fields[i + 1] is read for every even i. A field named token or userNo
     * replaces the stored value, because put overwrites an existing key.
     */
    private static <T> void post(String path, Class<T> clazz, HttpCallback<T> callback, Object... fields) {
        JSONObject body = new JSONObject();
        // Read on every call rather than cached, so the body carries the login stored at the
        // moment of the call.
        body.put("token", PreferenceHelper.getString("TOKEN"));
        body.put("userNo", PreferenceHelper.getString("USERNO"));
        for (int i = 0; i < fields.length; i += 2) {
            // Values keep their Java type in the JSON, so ints and longs go out as numbers and
            // Strings as strings.
            body.put((String) fields[i], fields[i + 1]);
        }
        HttpUtils.httpRun(ApiUrls.currentBaseUrl + path, body.toJSONString(), clazz, callback);
    }

    public static void isServerLogin(HttpCallback<String> callback) {
        post("user/isLogin", String.class, callback);
    }

    public static void getHomeDatas(HttpCallback<VideoInfo> callback) {
        post("home/index", VideoInfo.class, callback);
    }

    public static void appUpdate(HttpCallback<UpdateModel> callback) {
        // Stays 0 when the package lookup fails, so the request still goes out, with
        // versionCode=0.
        int versionCode = 0;
        try {
            Context context = BaseApplication.getInstance();
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // No token or userNo is sent here; the server sees only the version in the query string.
        HttpUtils.getHttpRun(ApiUrls.currentBaseUrl + "app/update?versionCode=" + versionCode, UpdateModel.class, callback);
    }

    public static void login(String phone, String pwd, HttpCallback<String> callback) {
        post("user/login", String.class, callback, "phone", phone, "password", pwd);
    }

    public static void getLoginCode(String phone, boolean isForgetPwd, HttpCallback<String> callback) {
        // The type field separates the two flows that share this endpoint: reset for a forgotten
        // password, login otherwise.
        post("user/sendCode", String.class, callback, "phone", phone, "type", isForgetPwd ? "reset" : "login");
    }

    public static void verifyCodeLogin(String phone, String code, HttpCallback<String> callback) {
        post("user/codeLogin", String.class, callback, "phone", phone, "code", code);
    }

    public static void updatePwd(String phone, String pwd, String code, HttpCallback<String> callback) {
        post("user/resetPwd", String.class, callback, "phone", phone, "password", pwd, "code", code);
    }

    public static void getUserInfo(HttpCallback<LoginUserInfo> callback) {
        post("user/info", LoginUserInfo.class, callback);
    }

    /**
     * gender is boxed and stored as a JSON number, while the other fields are strings.
     */
    public static void updateUserInfo(String nickName, String headPic, int gender, String pwd, String regcode, HttpCallback<String> callback) {
        post("user/update", String.class, callback, "nickName", nickName, "headPic", headPic, "gender", gender,
                "password", pwd, "regcode", regcode);
    }

    public static void getQiniuToken(int type, HttpCallback<String> callback) {
        post("upload/token", String.class, callback, "type", type);
    }

    public static void exitlogin(HttpCallback<String> callback) {
        post("user/logout", String.class, callback);
    }

    public static void feedBack(String content, HttpCallback<String> callback) {
        post("user/feedback", String.class, callback, "content", content);
    }

    /**
     * productId is a long here, a String in coursedetail and an int in the live calls, and each
     * goes into the body with that JSON type.
     */
    public static void createandpay(long productId, int payType, HttpCallback<String> callback) {
        post("order/createAndPay", String.class, callback, "productId", productId, "payType", payType);
    }

    public static void orderpayfrontback(String orderNo, String payResult, HttpCallback<String> callback) {
        post("order/payResult", String.class, callback, "orderNo", orderNo, "payResult", payResult);
    }

    public static void shareCallBack(String fromType, String link, String platform, HttpCallback<String> callback) {
        post("share/callback", String.class, callback, "fromType", fromType, "link", link, "platform", platform);
    }

    public static void getCourseList(HttpCallback<ProductListModel> callback) {
        post("course/list", ProductListModel.class, callback);
    }

    public static void coursedetail(String productId, HttpCallback<ProductInfoModel> callback) {
        post("course/detail", ProductInfoModel.class, callback, "productId", productId);
    }

    public static void getStatistics(String courseId, HttpCallback<StatisticsModel> callback) {
        post("course/statistics", StatisticsModel.class, callback, "courseId", courseId);
    }

    public static void videoCourseInfo(int courseId, HttpCallback<VideoCourseModel> callback) {
        post("live/courseInfo", VideoCourseModel.class, callback, "courseId", courseId);
    }

    public static void joinLiveVideo(int courseId, int productId) {
        // This and the next three live calls pass null as the callback and return nothing, so
        // their outcome is not reported to the caller.
        post("live/join", String.class, null, "courseId", courseId, "productId", productId);
    }

    public static void outLiveVideo(int courseId, int productId) {
        post("live/out", String.class, null, "courseId", courseId, "productId", productId);
    }

    public static void likeCourse(int courseId, int productId) {
        post("live/like", String.class, null, "courseId", courseId, "productId", productId);
    }

    public static void videoCommitAnswer(int courseId, String topicNo, String answer) {
        post("live/answer", String.class, null, "courseId", courseId, "topicNo", topicNo, "answer", answer);
    }

    /**
     * Bypasses post, so no token, user number or JSON body accompanies the download.
     */
    public static void downloadFile(String url, String fileDir, String fileName, FileDownloadCallback callback) {
        HttpUtils.loadFile(url, fileDir, fileName, callback);
    }
}
