package com.belnelia;

import com.belnelia.base.util.LogUtil;

/**
 * A UseCaseCallback for callers that only need the answer: a failure is logged unless onError is
 * overridden.
 */
public abstract class UseCaseDefaultCallback<R> implements UseCase.UseCaseCallback<R> {

    @Override
    public void onError(Exception e) {
        LogUtil.e("UseCaseDefaultCallback", "use case failed: " + e);
    }
}
