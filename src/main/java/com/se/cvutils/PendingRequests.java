/*
 * Holds the calls that wait for a permission answer. createRequest files each one under a new code
 * from a counter, and getAndRemove hands it back once and forgets it. Both methods are
 * synchronized, so codes stay unique across threads.
 */
package com.se.cvutils;

import android.util.SparseArray;

import org.apache.cordova.CallbackContext;

/**
 * Keeps the requests that wait for a permission answer, each under its own request code.
 */
public class PendingRequests {
    /**
     * Counts up from 0, one per Request, so no code is given twice by the same object.
     */
    private int currentReqId = 0;
    private SparseArray<Request> requests = new SparseArray<Request>();

    public synchronized int createRequest(String rawArgs, int action, CallbackContext callbackContext) {
        Request req = new Request(rawArgs, action, callbackContext);
        requests.put(req.requestCode, req);
        return req.requestCode;
    }

    public synchronized Request getAndRemove(int requestCode) {
        Request result = requests.get(requestCode);
        // Once a code is removed, a second answer with that code gets null.
        requests.remove(requestCode);
        return result;
    }

    public class Request {
        private int requestCode;
        private String rawArgs;
        private int action;
        private CallbackContext callbackContext;

        private Request(String rawArgs, int action, CallbackContext callbackContext) {
            this.rawArgs = rawArgs;
            this.action = action;
            this.callbackContext = callbackContext;
            // Requests are only built inside createRequest, so this increment of the outer counter
            // runs under its lock.
            this.requestCode = currentReqId++;
        }

        public String getRawArgs() {
            return rawArgs;
        }

        public int getAction() {
            return action;
        }

        public CallbackContext getCallbackContext() {
            return callbackContext;
        }
    }
}
