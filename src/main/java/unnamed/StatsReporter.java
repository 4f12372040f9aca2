/*
 * Builds one statistics report from a live stream's sampled metrics and session details, posts it
 * as JSON over HTTPS, and reports the outcome to the object given to setMediaCapture. Session
 * values come from setSessionInfo into static fields, while sendStats takes the per-sample arrays,
 * joins each into a comma-separated string, and sends nothing unless the real video fps series has
 * a nonzero entry between its first and last. A 200 response may carry time, action and interval
 * values that update static fields; a changed interval is passed to h, success calls a(true), a
 * skipped send a(false), and failures K().
 */
package unnamed;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.netease.LSMediaCapture.l;

import org.json.JSONObject;

public class StatsReporter{

    /**
     * These static fields are shared by all instances; setSessionInfo writes them and sendStats
     * reads them, so a second reporter's setSessionInfo changes what the first one sends.
     */
    public static boolean hardwareEncoding;
    /**
     * Copied from a successful response's "time" field; stays 0 until a response carries one.
     */
    public static long serverTime = 0;
    public static  String isp = null;
    /**
     * lastInterval and reportInterval start equal, so a server interval of 10 never triggers
     * mediaCapture.h.
     */
    public static int lastInterval = 10;
    /**
     * Overwritten by a response's "interval"; h is called only when the new value differs from
     * lastInterval.
     */
    public static int reportInterval = 10;
    /**
     * Copied from a response's "action" field; 0 until a response carries one.
     */
    public static int serverAction = 0;
    /**
     * Receives the h, a and K calls that sendStats makes.
     */
    private l mediaCapture;
    public static String pushUrl;
    public static String sdkVersion;
    public static String deviceId;
    public static String networkType;
    public static String sessionId;
    /**
     * The default 0 keeps all logcat output off; 1 or more enables the failure lines and 4 or more
     * the success line.
     */
    private int logLevel = 0;

    public void setMediaCapture(l mediaCapture) {
        this.mediaCapture = mediaCapture;
    }
    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }
    /**
     * Assigns static fields through this, so the values apply to every instance, not only this
     * one.
     */
    public void setSessionInfo(String _sdkVersion, String _pushUrl, String _isp, String _deviceId, String _networkType, String _sessionId, boolean _hardwareEncoding) {

        this.sdkVersion = _sdkVersion;
        this.pushUrl = _pushUrl;
        this.isp = _isp;
        this.deviceId = _deviceId;
        this.sessionId = _sessionId;
        this.networkType = _networkType;
        this.hardwareEncoding = _hardwareEncoding;
    }
    /**
     * Blocks on network I/O for up to 30 s to connect plus 30 s to read, so call it off the main
     * thread. setMediaCapture must be called first, because every path ends in a callback call,
     * including both catch blocks. Each array needs at least one element; an empty one throws and
     * is reported through K().
     */
    public void sendStats(long[] print_time, String real_v_res, String set_v_res, int[] real_v_fps, int[] real_v_kbps,
                                 int[] set_v_fps, int[] set_v_kbps, int[] real_a_kbps, int[] real_send_kbps,
                                 long[] cam_cb_duration, int[] video_preprocess_time, int[] video_encode_time, int[] video_muxAndSend_time,
                                    int[] audio_preprocess_time, int[] audio_encode_time, int[] audio_muxAndSend_time,
                                    int[] UidTxBits, int[] UidRxBits, int[] TotalTxBits, int[] phone_power_percent) {

        // Epoch milliseconds at call time, sent as the string "create_time".
        long currentTime = System.currentTimeMillis();
        String timeStr = Long.toString(currentTime);
        // Decides whether any request is made; it is set while real_v_fps is joined.
        boolean found_Real_v_fps_not_zero = false;

        HttpURLConnection conn = null;
        try {
            String query = "?version=1";
            // Fixed HTTPS endpoint with version=1 in the query; a malformed URL would throw
            // MalformedURLException, an IOException, and reach K().
            String url = "https://stats.live.example/sdkstats/report/type=2"+query;

            URL connectionUrl = new URL(url);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("device_id", deviceId);
            jsonObject.put("session_id", sessionId);
            // The platform value is "Android-" plus the OS release string; the "manufacturer" key
            // carries Build.MODEL, the device model.
            jsonObject.put("platform", "Android-"+android.os.Build.VERSION.RELEASE);
            jsonObject.put("manufacturer", android.os.Build.MODEL);
            jsonObject.put("network", networkType);
            jsonObject.put("isp", isp);
            jsonObject.put("sdk_version", sdkVersion);
            jsonObject.put("push_url", pushUrl);
            jsonObject.put("create_time", timeStr);
            jsonObject.put("real_v_res", real_v_res);
            jsonObject.put("set_v_res", set_v_res);
            // Sent as the strings "true" or "false", not as JSON booleans.
            if(hardwareEncoding){
                jsonObject.put("hardware", "true");
            }
            else{
                jsonObject.put("hardware", "false");
            }
            // Every metric array is joined the same way: the first element, then each middle
            // element followed by ", ", then the last; e.g. {100, 200, 300} becomes "100, 200,
            // 300".
            int i = 0;
            String print_time_collect = Long.toString(print_time[0]);
            print_time_collect = print_time_collect + ", ";
            for(i=1; i<print_time.length-1; i++){
                print_time_collect = print_time_collect + print_time[i] + ", ";
            }
            print_time_collect = print_time_collect + Long.toString(print_time[print_time.length-1]);
            jsonObject.put("print_time", print_time_collect);


            // Besides joining, this loop sets the send flag when any element other than the first
            // and last is nonzero; e.g. {0, 0, 25, 0} sets it and {0, 0, 0} does not.
            String real_v_fps_collect = Integer.toString(real_v_fps[0]);
            real_v_fps_collect = real_v_fps_collect + ", ";
            for(i=1; i<real_v_fps.length-1; i++){
                real_v_fps_collect = real_v_fps_collect + real_v_fps[i] + ", ";
                if(real_v_fps[i] != 0){
                    found_Real_v_fps_not_zero = true;
                }
            }
            real_v_fps_collect = real_v_fps_collect + real_v_fps[real_v_fps.length-1];
            jsonObject.put("real_v_fps", real_v_fps_collect);


            // The remaining arrays use the same join; some are sent under keys that differ from
            // the parameter names, noted where they occur.
            String real_v_kbps_collect = Integer.toString(real_v_kbps[0]);
            real_v_kbps_collect = real_v_kbps_collect + ", ";
            for(i=1; i<real_v_kbps.length-1; i++){
                real_v_kbps_collect = real_v_kbps_collect + real_v_kbps[i] + ", ";
            }
            real_v_kbps_collect = real_v_kbps_collect + real_v_kbps[real_v_kbps.length-1];
            jsonObject.put("real_v_kbps", real_v_kbps_collect);

            String set_v_fps_collect = Integer.toString(set_v_fps[0]);
            set_v_fps_collect = set_v_fps_collect + ", ";
            for(i=1; i<set_v_fps.length-1; i++){
                set_v_fps_collect = set_v_fps_collect + set_v_fps[i] + ", ";
            }
            set_v_fps_collect = set_v_fps_collect + set_v_fps[set_v_fps.length-1];
            jsonObject.put("set_v_fps", set_v_fps_collect);

            String set_v_kbps_collect = Integer.toString(set_v_kbps[0]);
            set_v_kbps_collect = set_v_kbps_collect + ", ";
            for(i=1; i<set_v_kbps.length-1; i++){
                set_v_kbps_collect = set_v_kbps_collect + set_v_kbps[i] + ", ";
            }
            set_v_kbps_collect = set_v_kbps_collect + set_v_kbps[set_v_kbps.length-1];
            jsonObject.put("set_v_kbps", set_v_kbps_collect);

            String real_a_kbps_collect = Integer.toString(real_a_kbps[0]);
            real_a_kbps_collect = real_a_kbps_collect + ", ";
            for(i=1; i<real_a_kbps.length-1; i++){
                real_a_kbps_collect = real_a_kbps_collect + real_a_kbps[i] + ", ";
            }
            real_a_kbps_collect = real_a_kbps_collect + real_a_kbps[real_a_kbps.length-1];
            jsonObject.put("real_a_kbps", real_a_kbps_collect);


            // real_send_kbps is sent as "total_av_kbps".
            String real_send_kbps_collect = Integer.toString(real_send_kbps[0]);
            real_send_kbps_collect = real_send_kbps_collect + ", ";
            for(i=1; i<real_send_kbps.length-1; i++){
                real_send_kbps_collect = real_send_kbps_collect + real_send_kbps[i] + ", ";
            }
            real_send_kbps_collect = real_send_kbps_collect + real_send_kbps[real_send_kbps.length-1];
            jsonObject.put("total_av_kbps", real_send_kbps_collect);


            // A long array like print_time; sent as "cam_cb_time".
            String cam_cb_duration_collect = Long.toString(cam_cb_duration[0]);
            cam_cb_duration_collect = cam_cb_duration_collect + ", ";
            for(i=1; i<cam_cb_duration.length-1; i++){
                cam_cb_duration_collect = cam_cb_duration_collect + cam_cb_duration[i] + ", ";
            }
            cam_cb_duration_collect = cam_cb_duration_collect + cam_cb_duration[cam_cb_duration.length-1];
            jsonObject.put("cam_cb_time", cam_cb_duration_collect);


            // The three video timing series are sent as v_pre_time, v_enc_time and v_send_time.
            String video_preprocess_time_collect = Integer.toString(video_preprocess_time[0]);
            video_preprocess_time_collect = video_preprocess_time_collect + ", ";
            for(i=1; i<video_preprocess_time.length-1; i++){
                video_preprocess_time_collect = video_preprocess_time_collect + video_preprocess_time[i] + ", ";
            }
            video_preprocess_time_collect = video_preprocess_time_collect + video_preprocess_time[video_preprocess_time.length-1];
            jsonObject.put("v_pre_time", video_preprocess_time_collect);

            String video_encode_time_collect = Integer.toString(video_encode_time[0]);
            video_encode_time_collect = video_encode_time_collect + ", ";
            for(i=1; i<video_encode_time.length-1; i++){
                video_encode_time_collect = video_encode_time_collect + video_encode_time[i] + ", ";
            }
            video_encode_time_collect = video_encode_time_collect + video_encode_time[video_encode_time.length-1];
            jsonObject.put("v_enc_time", video_encode_time_collect);

            String video_muxAndSend_time_collect = Integer.toString(video_muxAndSend_time[0]);
            video_muxAndSend_time_collect = video_muxAndSend_time_collect + ", ";
            for(i=1; i<video_muxAndSend_time.length-1; i++){
                video_muxAndSend_time_collect = video_muxAndSend_time_collect + video_muxAndSend_time[i] + ", ";
            }
            video_muxAndSend_time_collect = video_muxAndSend_time_collect + video_muxAndSend_time[video_muxAndSend_time.length-1];
            jsonObject.put("v_send_time", video_muxAndSend_time_collect);



            // The audio timings mirror the video ones under a_pre_time, a_enc_time and
            // a_send_time.
            String audio_preprocess_time_collect = Integer.toString(audio_preprocess_time[0]);
            audio_preprocess_time_collect = audio_preprocess_time_collect + ", ";
            for(i=1; i<audio_preprocess_time.length-1; i++){
                audio_preprocess_time_collect = audio_preprocess_time_collect + audio_preprocess_time[i] + ", ";
            }
            audio_preprocess_time_collect = audio_preprocess_time_collect + audio_preprocess_time[audio_preprocess_time.length-1];
            jsonObject.put("a_pre_time", audio_preprocess_time_collect);

            String audio_encode_time_collect = Integer.toString(audio_encode_time[0]);
            audio_encode_time_collect = audio_encode_time_collect + ", ";
            for(i=1; i<audio_encode_time.length-1; i++){
                audio_encode_time_collect = audio_encode_time_collect + audio_encode_time[i] + ", ";
            }
            audio_encode_time_collect = audio_encode_time_collect + audio_encode_time[audio_encode_time.length-1];
            jsonObject.put("a_enc_time", audio_encode_time_collect);

            String audio_muxAndSend_time_collect = Integer.toString(audio_muxAndSend_time[0]);
            audio_muxAndSend_time_collect = audio_muxAndSend_time_collect + ", ";
            for(i=1; i<audio_muxAndSend_time.length-1; i++){
                audio_muxAndSend_time_collect = audio_muxAndSend_time_collect + audio_muxAndSend_time[i] + ", ";
            }
            audio_muxAndSend_time_collect = audio_muxAndSend_time_collect + audio_muxAndSend_time[audio_muxAndSend_time.length-1];
            jsonObject.put("a_send_time", audio_muxAndSend_time_collect);


            // UidTxBits is sent as "app_upstream".
            String UidTxBits_collect = Integer.toString(UidTxBits[0]);
            UidTxBits_collect = UidTxBits_collect + ", ";
            for(i=1; i<UidTxBits.length-1; i++){
                UidTxBits_collect = UidTxBits_collect + UidTxBits[i] + ", ";
            }
            UidTxBits_collect = UidTxBits_collect + UidTxBits[UidTxBits.length-1];
            jsonObject.put("app_upstream", UidTxBits_collect);


            // UidRxBits is sent as "app_downstream".
            String UidRxBits_collect = Integer.toString(UidRxBits[0]);
            UidRxBits_collect = UidRxBits_collect + ", ";
            for(i=1; i<UidRxBits.length-1; i++){
                UidRxBits_collect = UidRxBits_collect + UidRxBits[i] + ", ";
            }
            UidRxBits_collect = UidRxBits_collect + UidRxBits[UidRxBits.length-1];
            jsonObject.put("app_downstream", UidRxBits_collect);


            // TotalTxBits is sent as "phone_upstream".
            String TotalTxBits_collect = Integer.toString(TotalTxBits[0]);
            TotalTxBits_collect = TotalTxBits_collect + ", ";
            for(i=1; i<TotalTxBits.length-1; i++){
                TotalTxBits_collect = TotalTxBits_collect + TotalTxBits[i] + ", ";
            }
            TotalTxBits_collect = TotalTxBits_collect + TotalTxBits[TotalTxBits.length-1];
            jsonObject.put("phone_upstream", TotalTxBits_collect);


            // phone_power_percent is sent as "phone_power".
            String phone_power_percent_collect = Integer.toString(phone_power_percent[0]);
            phone_power_percent_collect = phone_power_percent_collect + ", ";
            for(i=1; i<phone_power_percent.length-1; i++){
                phone_power_percent_collect = phone_power_percent_collect + phone_power_percent[i] + ", ";
            }
            phone_power_percent_collect = phone_power_percent_collect + phone_power_percent[phone_power_percent.length-1];
            jsonObject.put("phone_power", phone_power_percent_collect);

            // JSONObject's toString writes "/" as "\/"; this replace restores plain slashes, for
            // example in push_url.
            String content = jsonObject.toString().replace("\\/", "/");



            // Without a nonzero middle fps sample, the JSON built above is discarded, no
            // connection is opened and a(false) is called.
            if(found_Real_v_fps_not_zero == true) {
                // openConnection only prepares the request; the network is first used when
                // getOutputStream is called.
                conn = (HttpURLConnection) connectionUrl.openConnection();
                //这个一定要打开
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestMethod("POST");
                //下面这种方式可以设置请求体的格式
                conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                // Each timeout is 30,000 ms; when one expires, an IOException goes to the first
                // catch.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);

                OutputStream outputStream = conn.getOutputStream();
                outputStream.write(content.getBytes());
                // getResponseCode completes the request and waits for the status line.
                int response = conn.getResponseCode();
                // Only status 200 counts as success; any other code, including other 2xx values,
                // goes to K().
                if (response == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024]; //设定缓冲区大小为1024个字节
                    int len;
                    // Reads 1024-byte chunks until read returns -1, keeping the whole body in
                    // memory.
                    while ((len = is.read(buffer)) != -1) {
                        baos.write(buffer, 0, len);
                    }//读取服务器返回值
                    // Decoded with the platform default charset.
                    String jsonString = baos.toString();
                    baos.close();
                    is.close();
                    // A body that is not a JSON object throws JSONException, which the generic
                    // catch turns into K().
                    JSONObject resultObject = new JSONObject(jsonString);

                    if (resultObject.has("time")) {
                        // The casts need a Long for time and an Integer for action and interval;
                        // any other type throws ClassCastException, which also ends in K().
                        serverTime = (Long) resultObject.get("time");
                    }
                    if (resultObject.has("action")) {
                        serverAction = (int) resultObject.get("action");
                    }

                    if (resultObject.has("interval")) {
                        reportInterval = (int) resultObject.get("interval");
                        // Example: lastInterval 10 and a response interval of 20 call h(20) and
                        // store 20; a later response with 20 makes no call.
                        if (reportInterval!=lastInterval) {
                            this.mediaCapture.h(reportInterval);
                            lastInterval = reportInterval;
                        }
                    }


                    if(this.logLevel>=4) {
                        Log.i("ExampleLiveStream", "example livestreaming:info:send statics log finished");
                    }
                    // Success is reported only after the body has been fully read and parsed.
                    this.mediaCapture.a(true);
                }
                else{
                    if(this.logLevel>=1) {
                        Log.i("ExampleLiveStream", "example livestreaming:error:send statics log failed code: "+response);
                    }
                    // A non-200 response reports failure and leaves serverTime, serverAction and
                    // both intervals unchanged.
                    this.mediaCapture.K();
                }
            }
            else{
                this.mediaCapture.a(false);
            }
        } catch (IOException e) {
            this.mediaCapture.K();
            if(this.logLevel>=1) {
                Log.i("ExampleLiveStream", "example livestreaming:error:send statics log error:IOException");
            }
        }
        catch ( Exception e )
        {
            this.mediaCapture.K();
            if(this.logLevel>=1) {
                Log.i("ExampleLiveStream", "example livestreaming:error:send statics log error:Exception");
            }
        } finally {
            // conn is still null when the fps gate skipped sending or the failure came before
            // openConnection; otherwise the connection is released whether the request succeeded
            // or failed.
            if (conn != null) {
                conn.disconnect();
            }
        }

    }
}
