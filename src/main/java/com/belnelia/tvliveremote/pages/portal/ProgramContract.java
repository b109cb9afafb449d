package com.belnelia.tvliveremote.pages.portal;

import com.belnelia.tvliveremote.bean.portal.response.LinkCodeInfo;
import com.belnelia.tvliveremote.pages.portal.model.DeviceInfo;
import com.belnelia.tvliveremote.pages.portal.model.ProgramInfo;
import com.belnelia.tvliveremote.pages.portal.model.ProgramListInfo;

import java.util.List;

/**
 * The player's program panel: a program's episodes, or the programs related to it.
 */
public interface ProgramContract {

    interface View {
        void setPresenter(Presenter presenter);

        void refreshDeviceInfo(DeviceInfo deviceInfo);

        void refreshLinkcode(LinkCodeInfo linkCodeInfo);

        void refreshProgram(ProgramInfo programInfo);

        void reFreshProgramList(List<ProgramListInfo> programList);
    }

    interface Presenter {
        /**
         * Loads the device info, then the link code.
         */
        void getDeviceInfo();

        void getProgram(String assetId);

        void getProgramList(String id);
    }
}
