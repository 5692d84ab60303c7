/*
 * Stand-in for the RenderScript compiler's output for the "split" script. No .rs source and no
 * compiler exist here, so there is no bitcode: the ScriptC stand-in runs no kernel.
 */
package ly.img.android;

public class splitBitCode {

    public static byte[] getBitCode32() {
        // Returns empty here, unlike RenderScript's generated bitcode.
        return new byte[0];
    }

    public static byte[] getBitCode64() {
        return new byte[0];
    }
}
