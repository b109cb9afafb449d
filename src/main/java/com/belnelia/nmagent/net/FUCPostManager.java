/*
 * Asks a remote status service whether this device is logged in, and passes the answer to a single
 * listener held in a static field. getLoginStatus builds the request URL from
 * CommUtil.getFUCEndPoint plus the method path segment. It sends a GET with the device serial
 * number as the id parameter, parses the JSON reply into LoginStatus and forwards its status
 * string. setCallback has to run before the reply arrives, or the status is dropped; failures are
 * only logged and never reach the listener.
 */
package com.belnelia.nmagent.net;

import android.net.Uri;

import com.google.gson.Gson;
import com.belnelia.nmagent.bean.LoginStatus;
import com.belnelia.nmagent.util.CommUtil;
import com.belnelia.nmagent.util.DeviceUtil;
import com.belnelia.tvliveremote.utils.LogUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

public class FUCPostManager {

    private static final String TAG = "FUCPostManager";

    private static final String ENDPOINT = "";

    private static final String METHOD_GET_LOGINSTATUS = "xmpp_status";


    private static final String PARAM_ID = "id";



    /**
     * One listener is shared by every request. It is read when a reply arrives, so a later
     * setCallback replaces it for requests already in flight, and removeCallback silences them.
     */
    private static LoginStatusCallback mCallback;

    public interface LoginStatusCallback {
        public void onStatus(String status);
        public static final String STATUS_ONLINE = "online";
        public static final String STATUS_OFFLINE = "offline";
    }


    private static String buildUrl(String method) {
        Uri.Builder builder = Uri.parse(CommUtil.getFUCEndPoint()).buildUpon();
        builder.appendPath(method);
        String url = builder.build().toString();
        LogUtil.d(TAG, "request url : " + url);
        return url;
    }

    private static String buildLoginStatusUrl() {
        return buildUrl(METHOD_GET_LOGINSTATUS);
    }



    public static void getLoginStatus() {
        try {
            OkHttpUtils
                    .get()
                    .url(buildLoginStatusUrl())
                    .addParams(PARAM_ID, DeviceUtil.getSerialNumber())
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int i) {
                            LogUtil.e(TAG, "reportLoginStatus onError : " + e.getMessage());
                        }

                        @Override
                        public void onResponse(String s, int i) {
                            LogUtil.d(TAG, "reportLoginStatus onResponse : " + s);
                            try {
                                LoginStatus resp = new Gson().fromJson(s, LoginStatus.class);
                                // The reply is forwarded only when parsing gave an object, its
                                // status is non-null and a listener is set. An empty body makes
                                // Gson return null, which this check skips. The string passes
                                // through as sent, so values other than STATUS_ONLINE or
                                // STATUS_OFFLINE also reach onStatus.
                                if (resp != null && resp.getStatus() != null && mCallback != null) {
                                    mCallback.onStatus(resp.getStatus());
                                }
                            } catch (Exception e) {
                                LogUtil.e(TAG, e.getMessage());
                            }
                        }
                    });
        } catch (Exception e) {
            LogUtil.e(TAG, "reportLoginStatus " + e.getMessage());
        }
    }

    public static void setCallback(LoginStatusCallback callback) {
        mCallback = callback;
    }

    public static void removeCallback() {
        mCallback = null;
    }
}
