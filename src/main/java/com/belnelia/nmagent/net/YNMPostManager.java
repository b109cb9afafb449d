/*
 * Reports device data to the YNM service and, for one call, returns configuration. postBoxInfo
 * posts the device description as form fields and hands the parsed configuration or an error to a
 * ConfigInfoCallback. postPeriodic, postLagInfo and postLogInfo post a heartbeat, a lag report and
 * a log file as form data, and postServiceAlarmInfo posts an alarm as a JSON body. Every URL is
 * the CommUtil.getYNMEndPoint value plus one method segment added by buildUrl. Apart from
 * postBoxInfo, the replies are only logged, and each method catches exceptions raised while
 * building its request instead of throwing them.
 */
package com.belnelia.nmagent.net;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.belnelia.nmagent.bean.DeviceInfo;
import com.belnelia.nmagent.bean.DeviceInfoResp;
import com.belnelia.nmagent.bean.HeartBeatInfo;
import com.belnelia.nmagent.bean.LagInfo;
import com.belnelia.nmagent.bean.ServiceAlarmInfo;
import com.belnelia.nmagent.intf.ConfigInfoCallback;
import com.belnelia.nmagent.util.CommUtil;
import com.belnelia.nmagent.util.DeviceUtil;
import com.belnelia.tvliveremote.utils.LogUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

public class YNMPostManager {
    private static final String TAG = "YNMPostManager";

    /**
     * Each name becomes the last path segment of its request URL through buildUrl.
     */
    private static final String METHOD_POST_BOXINFO = "boxInfo";
    private static final String METHOD_POST_PERIODIC = "periodic";
    private static final String METHOD_POST_REPORTLAGINFO = "reportLagInfo";
    private static final String METHOD_POST_REPORTLOG = "reportLog";
    private static final String METHOD_POST_REPORTSERVICEALARM = "reportServiceAlarm";


    /**
     * Form field names sent by postBoxInfo. serialNumber and mac are reused by the heartbeat and
     * lag reports, and serialNumber also by the log upload.
     */
    private static final String PARAM_SERIALNUMBER = "serialNumber";
    private static final String PARAM_MAC = "mac";
    private static final String PARAM_TERMINALTYPE = "terminalType";
    private static final String PARAM_HARDWAREVERSION = "hardwareVersion";
    private static final String PARAM_BRAND = "brand";
    private static final String PARAM_MODEL = "model";
    private static final String PARAM_SYSTEMVERSION = "systemVersion";
    private static final String PARAM_APPVERSION = "appVersion";
    private static final String PARAM_CITYID = "cityId";
    private static final String PARAM_REGIONID = "regionId";
    private static final String PARAM_ISP = "isp";

    /**
     * Heartbeat fields, sent only by postPeriodic.
     */
    private static final String PARAM_STATUSTIME = "statusTime";
    private static final String PARAM_CPUUSED = "cpuUsed";
    private static final String PARAM_MEMUSED = "memUsed";
    private static final String PARAM_NETUSED = "netUsed";
    private static final String PARAM_DISKUSED = "diskUsed";

    /**
     * Lag report fields, sent only by postLagInfo.
     */
    private static final String PARAM_MODULEID = "moduleId";
    private static final String PARAM_APPPACKAGE = "appPackage";
    private static final String PARAM_MOVIENAME = "movieName";
    private static final String PARAM_MOVIEPROVIDER = "movieProvider";
    private static final String PARAM_RATE = "rate";
    private static final String PARAM_LAGTYPE = "lagType";
    private static final String PARAM_LOGINFO = "logInfo";
    private static final String PARAM_LAGLENGTH = "lagLength";
    private static final String PARAM_REPORTTIME = "reportTime";
    private static final String PARAM_PLAYURL = "playUrl";
    private static final String PARAM_PLAYERTYPE = "playerType";

    private static final String PARAM_APPNAME = "appName";
    private static final String PARAM_NICKNAME = "nickname";
    private static final String PARAM_WEIKANID = "weikanID";

    private static final String PARAM_LOG = "log";



    /**
     * Reads the endpoint on every call, so a changed endpoint applies to the next request. For an
     * endpoint whose path is /api and the periodic method, the result ends in /api/periodic. Each
     * built URL is also written to the debug log.
     */
    private static String buildUrl(String method) {
        Uri.Builder builder = Uri.parse(CommUtil.getYNMEndPoint()).buildUpon();
        builder.appendPath(method);
        String url = builder.build().toString();
        LogUtil.d(TAG, "request url : " + url);
        return url;
    }

    private static String buildBoxInfoUrl() {
        return buildUrl(METHOD_POST_BOXINFO);
    }

    private static String buildPeriodicUrl() {
        return buildUrl(METHOD_POST_PERIODIC);
    }

    private static String buildReportlaginfoUrl() {
        return buildUrl(METHOD_POST_REPORTLAGINFO);
    }

    private static String buildDeviceLogUrl() {
        return buildUrl(METHOD_POST_REPORTLOG);
    }

    private static String buildReportservicealarmUrl() {
        return buildUrl(METHOD_POST_REPORTSERVICEALARM);
    }



    /**
     * device must be non-null. Otherwise the outer catch reports the NullPointerException through
     * callback.onError and nothing is sent. A transport failure also ends in onError, and a parsed
     * reply ends in onConfig.
     */
    public static void postBoxInfo(DeviceInfo device, @NonNull final ConfigInfoCallback callback) {
        try {
            OkHttpUtils
                    .post()
                    .url(buildBoxInfoUrl())
                    .addParams(PARAM_SERIALNUMBER, device.getSerialNumber())
                    .addParams(PARAM_MAC, device.getMac())
                    .addParams(PARAM_TERMINALTYPE, device.getTerminalType())
                    .addParams(PARAM_HARDWAREVERSION, device.getHardwareVersion())
                    .addParams(PARAM_BRAND, device.getBrand())
                    .addParams(PARAM_MODEL, device.getModel())
                    .addParams(PARAM_SYSTEMVERSION, device.getSystemVersion())
                    .addParams(PARAM_APPVERSION, device.getAppVersion())
                    .addParams(PARAM_CITYID, device.getCity_id())
                    .addParams(PARAM_REGIONID, device.getRegion_id())
                    .addParams(PARAM_ISP, device.getIsp())
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int i) {
                            LogUtil.e(TAG, " --KEYPATH-- postBoxInfo error : " + e.getMessage());
                            callback.onError(e);
                        }

                        @Override
                        public void onResponse(String s, int i) {
                            LogUtil.d(TAG, " --KEYPATH-- postBoxInfo response : " + s);
                            try {
                                // An empty body makes Gson return null and a body that is not
                                // valid JSON throws; both land in the catch and callback.onError.
                                // getConfigInfo is passed on even when it is null. If onConfig
                                // itself throws, the same catch also calls onError after onConfig
                                // has run.
                                DeviceInfoResp resp = new Gson().fromJson(s, DeviceInfoResp.class);
                                callback.onConfig(resp.getConfigInfo());
                            } catch (Exception e) {
                                LogUtil.e(TAG, "postBoxInfo onResponse error : " + e.getMessage());
                                callback.onError(e);
                            }
                        }
                    });
        } catch (Exception e) {
            LogUtil.e(TAG, " --KEYPATH-- postBoxInfo " + e.getMessage());
            callback.onError(e);
        }
    }


    /**
     * heartBeatInfo must be non-null. The reply is only logged, so the caller learns of neither
     * success nor failure.
     */
    public static void postPeriodic(HeartBeatInfo heartBeatInfo) {
        try {
            OkHttpUtils
                    .post()
                    .url(buildPeriodicUrl())
                    .addParams(PARAM_SERIALNUMBER, heartBeatInfo.getSerialNumber())
                    .addParams(PARAM_MAC, heartBeatInfo.getMac())
                    .addParams(PARAM_STATUSTIME, heartBeatInfo.getStatusTime())
                    .addParams(PARAM_CPUUSED, heartBeatInfo.getCpuUsed() + "")
                    .addParams(PARAM_MEMUSED, heartBeatInfo.getMemUsed() + "")
                    .addParams(PARAM_NETUSED, heartBeatInfo.getNetUsed() + "")
                    .addParams(PARAM_DISKUSED, heartBeatInfo.getDiskUsed() + "")
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int i) {
                            LogUtil.e(TAG, " --KEYPATH-- postPeriodic error : " + e.getMessage());
                        }

                        @Override
                        public void onResponse(String s, int i) {
                            LogUtil.d(TAG, " --KEYPATH-- postPeriodic response : " + s);
                        }
                    });
        } catch (Exception e) {
            LogUtil.e(TAG, " --KEYPATH-- postPeriodic " + e.getMessage());
        }
    }

    /**
     * rate, lagType and playerType are converted with + "" like the heartbeat values, and the rest
     * go out as LagInfo returns them. A null lagInfo throws here, is caught by the outer catch and
     * is only logged.
     */
    public static void postLagInfo(@NonNull LagInfo lagInfo) {
        try {
            OkHttpUtils.post()
                    .url(buildReportlaginfoUrl())
                    .addParams(PARAM_MODULEID, lagInfo.getModuleId())
                    .addParams(PARAM_SERIALNUMBER, lagInfo.getSerialNumber())
                    .addParams(PARAM_MAC, lagInfo.getMac())
                    .addParams(PARAM_APPPACKAGE, lagInfo.getAppPackage())
                    .addParams(PARAM_APPVERSION, lagInfo.getAppVersion())
                    .addParams(PARAM_MOVIENAME, lagInfo.getMovieName())
                    .addParams(PARAM_MOVIEPROVIDER, lagInfo.getMovieProvider())
                    .addParams(PARAM_RATE, lagInfo.getRate() + "")
                    .addParams(PARAM_LAGTYPE, lagInfo.getLagType() + "")
                    .addParams(PARAM_LOGINFO, lagInfo.getLogInfo())
                    .addParams(PARAM_LAGLENGTH, lagInfo.getLagLength())
                    .addParams(PARAM_REPORTTIME, lagInfo.getReportTime())
                    .addParams(PARAM_PLAYURL, lagInfo.getPlayUrl())
                    .addParams(PARAM_PLAYERTYPE, lagInfo.getPlayerType() + "")
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int i) {
                            LogUtil.e(TAG, " --KEYPATH-- postLagInfo onError : " + e.getMessage());
                        }

                        @Override
                        public void onResponse(String s, int i) {
                            LogUtil.d(TAG, " --KEYPATH-- postLagInfo onResponse : " + s);
                        }
                    });
        } catch (Exception e) {
            LogUtil.e(TAG, " --KEYPATH-- postLagInfo " + e.getMessage());
        }
    }

    /**
     * Uploads log as a multipart file part named log, with the serial number taken from DeviceUtil
     * rather than from a DeviceInfo. Unlike UMSPostManager.postDeviceLog, it keeps the local log
     * whatever the reply says. A null log throws at log.getName and is only logged.
     */
    public static void postLogInfo(File log) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put(PARAM_SERIALNUMBER, DeviceUtil.getSerialNumber());
            OkHttpUtils
                    .post()
                    .addFile(PARAM_LOG, log.getName(), log)
                    .url(buildDeviceLogUrl())
                    .params(params)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int i) {
                            LogUtil.e(TAG, "postLogInfo onError : " + e.getMessage());
                        }

                        @Override
                        public void onResponse(String s, int i) {
                            LogUtil.d(TAG, "postLogInfo onResponse : " + s);
                        }
                    });
        } catch (Exception e) {
            LogUtil.e(TAG, " --KEYPATH-- postLogInfo " + e.getMessage());
        }
    }

    /**
     * Sends the whole ServiceAlarmInfo as a JSON request body instead of form fields. Its keys
     * therefore come from how Gson maps that class, and none of the PARAM_ constants apply.
     */
    public static void postServiceAlarmInfo(@NonNull ServiceAlarmInfo serviceAlarmInfo) {
        try {
            OkHttpUtils.postString()
                    .url(buildReportservicealarmUrl())
                    .content(new Gson().toJson(serviceAlarmInfo))
                    .mediaType(MediaType.parse("application/json; charset=utf-8"))
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int i) {
                            LogUtil.e(TAG, " --KEYPATH-- postServiceAlarmInfo onError : " + e.getMessage());
                        }

                        @Override
                        public void onResponse(String s, int i) {
                            LogUtil.d(TAG, " --KEYPATH-- postServiceAlarmInfo onResponse : " + s);
                        }
                    });
        } catch (Exception e) {
            LogUtil.e(TAG, " --KEYPATH-- postServiceAlarmInfo " + e.getMessage());
        }
    }
}
