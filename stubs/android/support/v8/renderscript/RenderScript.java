/*
 * Stand-in for the device's RenderScript runtime (android.support.v8.renderscript), which this
 * build can't have. Only the members the SDK calls; see Allocation, ScriptC and the intrinsics.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    public enum Priority {
        LOW
    }

    private final Context context;
    private Priority priority;
    private RSErrorHandler errorHandler;
    private RSMessageHandler messageHandler;

    private RenderScript(Context context) {
        this.context = context;
    }

    public static RenderScript create(Context context) {
        return new RenderScript(context);
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public void setErrorHandler(RSErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    public void setMessageHandler(RSMessageHandler messageHandler) {
        this.messageHandler = messageHandler;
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
