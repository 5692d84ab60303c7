/*
 * Stand-in for the device's RenderScript runtime: the base of all scripts.
 */
package android.support.v8.renderscript;

public class Script {

    protected final RenderScript rs;

    Script(RenderScript rs) {
        this.rs = rs;
    }

    public static final class LaunchOptions {
    }
}
