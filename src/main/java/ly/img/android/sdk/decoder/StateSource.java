/*
 * Pairs a drawable state with the URI of the image shown in that state. A resource id is turned
 * into a URI by Decoder.resourceToUri when the object is built, so both constructors fill the same
 * two final fields.
 */
package ly.img.android.sdk.decoder;

import android.content.res.Resources;
import android.net.Uri;

import ly.img.android.PESDK;
import ly.img.android.sdk.models.constant.DrawableState;

public final class StateSource {

  public final Uri uri;
  public final DrawableState drawableState;

  public StateSource(DrawableState drawableState, Resources resources, int resourceId) {
    uri = Decoder.resourceToUri(PESDK.getAppResource(), resourceId);
    this.drawableState = drawableState;
  }

  public StateSource(DrawableState drawableState, Uri uri) {
    this.uri = uri;
    this.drawableState = drawableState;
  }
}
