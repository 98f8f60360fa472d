/*
 * Supplies shared code with a delayed callback built on an Android Handler. Each created object
 * posts an empty message after the requested delay. When the message arrives, the callback runs
 * only if it is still reachable elsewhere, because the handler holds it weakly.
 */
package com.ml.planik.android;

import android.os.Handler;
import android.os.Message;

import app.render.AppServices;

import java.lang.ref.WeakReference;

public class HandlerFactory implements AppServices.ViewFactory {

    private static class WeakHandler extends Handler implements AppServices.IntCallback {

        /**
         * Weak, so messages pending in the queue do not keep the callback alive.
         */
        private WeakReference<AppServices.Callback> target;

        /**
         * The no-argument Handler constructor binds to the current thread's Looper. createView
         * must therefore run on a thread that has one, and the callbacks run on that thread.
         */
        private WeakHandler(AppServices.Callback handler) {
            super();
            this.target = new WeakReference<>(handler);
        }

        @Override
        public void onValue(int delay) {
            // Every call queues another message and earlier ones are not removed, so two calls
            // produce two runs.
            sendEmptyMessageDelayed(0, delay);
        }

        @Override
        public void handleMessage(Message msg) {
            AppServices.Callback handler = target.get();
            if (handler != null) {
                handler.run();
            }
        }
    };

    @Override
    public AppServices.IntCallback createView(AppServices.Callback callback) {
        return new WeakHandler(callback);
    }
}
