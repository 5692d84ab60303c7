/*
 * Stand-in for the device's RenderScript runtime: the error it throws.
 */
package android.support.v8.renderscript;

public class RSRuntimeException extends RuntimeException {
    public RSRuntimeException(String string) {
        super(string);
    }
}
