/*
 * Deprecated alias that adds nothing to PESDK and reaches the same static entry points.
 */
package ly.img.android;

@Deprecated
public class ImgLySdk extends PESDK {
}
