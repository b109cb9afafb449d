// Interface of the remote-system plugin app (another program, bound through the action
// "com.belnelia.remotesystemplugin.service"). The TV app asks it to do what needs system rights,
// e.g. onMessage(2081, keyCode, 0, "") injects a key.
package com.belnelia.remotesystemplugin;

interface IRemoteInterface {
    void onMessage(int what, int arg1, int arg2, String msg);
}
