/*
 * Stand-in for the device's RenderScript runtime: the base of all scripts.
 */
package android.support.v8.renderscript;

public class Script {

    Script(RenderScript rs) {
    }

    public static final class LaunchOptions {
    }
}
