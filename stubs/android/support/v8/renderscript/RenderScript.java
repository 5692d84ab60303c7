/*
 * Stand-in for the device's RenderScript runtime (android.support.v8.renderscript), which this
 * build can't have. Only the members the SDK calls; see Allocation, ScriptC and the intrinsics.
 * Nothing here reports errors or messages, so the handlers and the priority are not kept.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    public enum Priority {
        LOW
    }

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void setPriority(Priority priority) {
    }

    public void setErrorHandler(RSErrorHandler errorHandler) {
    }

    public void setMessageHandler(RSMessageHandler messageHandler) {
    }

    public static class RSErrorHandler implements Runnable {
        protected String mErrorMessage;
        protected int mErrorNum;

        public void run() {
        }
    }

    public static class RSMessageHandler implements Runnable {
        public void run() {
        }
    }
}
