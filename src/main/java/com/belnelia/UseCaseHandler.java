package com.belnelia;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs use cases on worker threads and hands their results to the callback on the main thread.
 * The pool grows as needed, so a use case that waits (e.g. for a server address) never holds
 * back the others.
 */
public class UseCaseHandler {

    private static final UseCaseHandler INSTANCE = new UseCaseHandler();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private final ExecutorService mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "usecase-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    public static UseCaseHandler getInstance() {
        return INSTANCE;
    }

    public <T extends UseCase.RequestValues, R extends UseCase.ResponseValue> void execute(
            final UseCase<T, R> useCase, T values, UseCase.UseCaseCallback<R> callback) {
        useCase.setRequestValues(values);
        useCase.setUseCaseCallback(new UiCallbackWrapper<R>(callback, mMainHandler));
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    useCase.run();
                } catch (RuntimeException e) {
                    useCase.getUseCaseCallback().onError(e);
                }
            }
        });
    }

    /**
     * Posts each result to the main thread.
     */
    private static final class UiCallbackWrapper<V extends UseCase.ResponseValue> implements UseCase.UseCaseCallback<V> {
        private final UseCase.UseCaseCallback<V> mCallback;
        private final Handler mHandler;

        UiCallbackWrapper(UseCase.UseCaseCallback<V> callback, Handler handler) {
            mCallback = callback;
            mHandler = handler;
        }

        @Override
        public void onSuccess(final V response) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onSuccess(response);
                }
            });
        }

        @Override
        public void onError(final Exception e) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onError(e);
                }
            });
        }
    }
}
