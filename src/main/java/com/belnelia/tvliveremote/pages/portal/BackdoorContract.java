/*
 * View-presenter contract for the maintenance screen: the view calls start, and the presenter
 * answers through showBackdoorInfo or showError.
 */
package com.belnelia.tvliveremote.pages.portal;

import com.belnelia.tvliveremote.pages.portal.model.BackdoorInfo;

import java.util.List;

/**
 * The maintenance screen opened by the nine-key sequence.
 */
public interface BackdoorContract {

    interface View {
        void setPresenter(Presenter presenter);

        void showBackdoorInfo(List<BackdoorInfo> infos);

        void showError(String message);
    }

    interface Presenter {
        void start();
    }
}
