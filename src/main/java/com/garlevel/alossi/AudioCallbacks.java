/*
 * Callback pair for a stream-status fetch. According to the docs below, a failure reaches
 * onRawResponse first, and onResult then receives AudioResult.empty().
 */
package com.garlevel.alossi;

/**
 * Holds the callback of StreamInfoTask.
 */
interface AudioCallbacks {
    interface Callback {
        /**
         * The stream's status, or AudioResult.empty() when its status page failed.
         */
        void onResult(AudioResult result);

        /**
         * Tells, before onResult, that the status page of the stream at uri failed: code -1 when
         * the server gave no answer, -3 when its page could not be read.
         */
        void onRawResponse(String uri, int code);
    }
}
