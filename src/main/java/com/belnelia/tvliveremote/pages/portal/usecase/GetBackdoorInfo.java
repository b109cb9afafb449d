/*
 * Builds the name/value lines of the maintenance screen. Nine local lines come first, read from
 * the device, the package and the stored preferences, and the lines the EPG returns for this box
 * are appended after them. The whole list is delivered only when the EPG request succeeds; on any
 * failure the local lines are dropped and only onError is called.
 */
package com.belnelia.tvliveremote.pages.portal.usecase;

import com.belnelia.UseCase;
import com.belnelia.base.util.PackageUtil;
import com.belnelia.base.util.SPUtil;
import com.belnelia.nmagent.util.DeviceInfo;
import com.belnelia.tvliveremote.bean.portal.response.BaseInfo;
import com.belnelia.tvliveremote.pages.portal.model.BackdoorInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers the maintenance screen's lines: this box's identity, version and server addresses, then
 * what the EPG knows about the box (getBackdoorInfo?id=&mac=&version=).
 */
public class GetBackdoorInfo extends ServerUseCase<GetBackdoorInfo.RequestValues, GetBackdoorInfo.ResponseValue> {

    @Override
    protected void executeUseCase(RequestValues requestValues) {
        List<BackdoorInfo> infos = new ArrayList<BackdoorInfo>();
        // DeviceInfo here is the nmagent utility, not the portal model of the same name. Its
        // serial number, MAC and the version name are also the id, mac and version sent to the
        // server below.
        infos.add(new BackdoorInfo("设备号", DeviceInfo.getSerialNumber()));
        infos.add(new BackdoorInfo("MAC", DeviceInfo.getMac()));
        infos.add(new BackdoorInfo("IP", DeviceInfo.getLocalIp()));
        infos.add(new BackdoorInfo("版本", PackageUtil.getVersionName()));
        infos.add(new BackdoorInfo("渠道", PackageUtil.getAppMetaData("UMENG_CHANNEL")));
        // These preference values are read before epgUrl waits, so an unset "iepg_url" shows as an
        // empty line while the request still blocks until it is set.
        for (String key : new String[]{"iepg_url", "ums_url", "xmpp_url", "xmpp_domain"}) {
            infos.add(new BackdoorInfo(key, SPUtil.getString(key, "")));
        }
        try {
            Answer answer = get(epgUrl("getBackdoorInfo"), params(
                    "id", DeviceInfo.getSerialNumber(),
                    "mac", DeviceInfo.getMac(),
                    "version", PackageUtil.getVersionName()), Answer.class);
            if (answer.infoList != null) {
                infos.addAll(answer.infoList);
            }
            getUseCaseCallback().onSuccess(new ResponseValue(infos));
        } catch (Exception e) {
            getUseCaseCallback().onError(e);
        }
    }

    /**
     * {"ret":"0","retInfo":"...","infoList":[{"name":"...","value":"..."}]}
     */
    static class Answer extends BaseInfo {
        List<BackdoorInfo> infoList;
    }

    public static class RequestValues implements UseCase.RequestValues {
    }

    public static class ResponseValue implements UseCase.ResponseValue {
        private final List<BackdoorInfo> infos;

        public ResponseValue(List<BackdoorInfo> infos) {
            this.infos = infos;
        }

        public List<BackdoorInfo> getInfos() {
            return infos;
        }
    }
}
