/*
 * Sends device diagnostics to the UMS service through OkHttpUtils. postDeviceLog uploads a log
 * file as multipart form data together with device description fields, and deletes the current log
 * once the server answers with ret "0". queryLinkCode sends a GET with the device serial, IP, SSID
 * and MAC to the verification-code method and only logs the reply. Both build their URL afresh
 * from CommUtil.getUMSEndPoint, so the endpoint can change between calls, and the class keeps no
 * mutable state.
 */
package com.belnelia.nmagent.net;

import android.net.Uri;

import com.google.gson.Gson;
import com.belnelia.nmagent.bean.BaseResp;
import com.belnelia.nmagent.bean.DeviceInfo;
import com.belnelia.nmagent.util.CommUtil;
import com.belnelia.nmagent.util.DeviceUtil;
import com.belnelia.tvliveremote.utils.LogUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import android.text.TextUtils;

public class UMSPostManager {
    private static final String TAG = "UMSPostManager";

    private static final String ENDPOINT = "";

    private static final String METHOD_POST_DEVICELOG = "deviceLogReport";
    private static final String METHOD_GET_GETVERFIYCODE = "getVerfiyCode";



    private static final String PARAM_CODE = "code";
    private static final String PARAM_TERMINAL = "terminal";
    private static final String PARAM_VERSION = "version";
    private static final String PARAM_BRAND = "brand";
    private static final String PARAM_MODEL = "model";
    private static final String PARAM_ID = "id";
    private static final String PARAM_CONTACT = "contact";
    private static final String PARAM_LOG = "log";

    private static final String PARAM_SSID = "ssid";
    private static final String PARAM_IP = "ip";
    private static final String PARAM_MAC = "mac";
    private static final String PARAM_KEY = "key";
    private static final String PARAM_CALLBACK = "callback";



    /**
     * Appends the method as one encoded path segment to the endpoint and keeps any query already
     * on it. An endpoint whose path is /api turns into /api/deviceLogReport.
     */
    private static String buildUrl(String method) {
        Uri.Builder builder = Uri.parse(CommUtil.getUMSEndPoint()).buildUpon();
        builder.appendPath(method);
        String url = builder.build().toString();
        LogUtil.d(TAG, "request url : " + url);
        return url;
    }

    private static String buildDeviceLogUrl() {
        return buildUrl(METHOD_POST_DEVICELOG);
    }
    private static String buildLinkCodeUrl() {
        return buildUrl(METHOD_GET_GETVERFIYCODE);
    }

    /**
     * info and log must be non-null. A null there throws while the request is being built, the
     * outer catch logs it, and nothing is sent. code is passed through unchanged, and the contact
     * field always goes out empty.
     */
    public static void postDeviceLog(DeviceInfo info, String code, File log) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put(PARAM_CODE, code);
            params.put(PARAM_TERMINAL, info.getTerminalType());
            params.put(PARAM_VERSION, info.getAppVersion());
            params.put(PARAM_BRAND, info.getBrand());
            params.put(PARAM_MODEL, info.getModel());
            params.put(PARAM_ID, info.getSerialNumber());
            params.put(PARAM_CONTACT, "");
            OkHttpUtils
                    .post()
                    .addFile(PARAM_LOG, log.getName(), log)
                    .url(buildDeviceLogUrl())
                    .params(params)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int i) {
                            LogUtil.e(TAG, "postDeviceLog onError : " + e.getMessage());
                        }

                        @Override
                        public void onResponse(String s, int i) {
                            LogUtil.d(TAG, "postDeviceLog onResponse : " + s);
                            try {
                                // The log is deleted only when ret is exactly "0", and "0".equals
                                // also copes with a null ret. Any other ret, an empty body (Gson
                                // returns null, so getRet throws) or invalid JSON keeps the log,
                                // and only the reply or the exception is logged.
                                if ("0".equals(new Gson().fromJson(s, BaseResp.class).getRet())) {
                                    LogUtil.deleteCurrLog();
                                }
                            } catch (Exception e) {
                                LogUtil.e(TAG, e.getMessage());
                            }
                        }
                    });
        } catch (Exception e) {
            LogUtil.e(TAG, "postDeviceLog " + e.getMessage());
        }
    }

    /**
     * Unlike postDeviceLog, this has no surrounding try, so an exception thrown while building the
     * request, such as from a DeviceUtil call, reaches the caller. The reply is only logged and
     * nothing is handed back.
     */
    public static void queryLinkCode() {
        OkHttpUtils
                .get()
                .url(buildLinkCodeUrl())
                .addParams(PARAM_ID, DeviceUtil.getSerialNumber())
                .addParams(PARAM_IP, DeviceUtil.getIp())
                .addParams(PARAM_SSID, DeviceUtil.getSSID())
                .addParams(PARAM_MAC, TextUtils.isEmpty(DeviceUtil.getMac()) ? "000000000000" : DeviceUtil.getMac())
                .addParams(PARAM_KEY, "")
                .addParams(PARAM_CALLBACK, "")
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                        LogUtil.e(TAG, "queryLinkCode onError : " + e.getMessage());
                    }

                    @Override
                    public void onResponse(String s, int i) {
                        LogUtil.d(TAG, "queryLinkCode onResponse : " + s);
                    }
                });
    }
}
