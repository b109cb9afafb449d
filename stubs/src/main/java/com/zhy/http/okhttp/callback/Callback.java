// Stand-in for okhttputils (com.zhy.http.okhttp.callback.Callback): what a request reports back; the id is
// the request's id (0 here, as no caller sets one).
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public abstract class Callback<T> {

    /** Before the request is sent, on the calling thread. */
    public void onBefore(Request request, int id) {
    }

    /** After onResponse or onError, on the main thread. */
    public void onAfter(int id) {
    }

    /** Download progress from 0 to 1 of total bytes, on the main thread. */
    public void inProgress(float progress, long total, int id) {
    }

    /** Turns a successful response into the result, on the network thread. */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
