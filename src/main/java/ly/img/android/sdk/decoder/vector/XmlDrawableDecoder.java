/*
 * Renders XML drawables to bitmaps. getDrawable loads the drawable once and caches it. A resource
 * is loaded through AppCompatDrawableManager and, if that throws, loaded again after the drawables
 * its item tags reference are written into the Resources preload cache by reflection. A URI is
 * parsed directly with VectorDrawableCompat. When nothing loads, an empty drawable that draws
 * nothing is cached instead, so size, state and drawing calls work on a non-null object. recycle
 * clears the cache so the next call loads again.
 */
package ly.img.android.sdk.decoder.vector;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.LongSparseArray;
import android.util.TypedValue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;

import ly.img.android.PESDK;
import ly.img.android.sdk.brush.BitmapLayer;
import ly.img.android.sdk.decoder.VectorDecoder;
import ly.img.android.sdk.models.ImageSize;
import ly.img.android.sdk.models.constant.DrawableState;
import ly.img.android.sdk.utils.Trace;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlDrawableDecoder extends VectorDecoder {

  /**
   * Null until getDrawable first runs, and again after recycle.
   */
  private Drawable drawable;

  public XmlDrawableDecoder(Resources resources, int id) {
    super(resources, id);
  }

  public XmlDrawableDecoder(Resources resources, Uri uri) {
    super(resources, uri);
  }

  /**
   * Builds the same kind of key the preload cache uses. Color values key on their data alone;
   * other values put the asset cookie in the high 32 bits and the data in the low bits, e.g.
   * cookie 2 and data 5 give (2 << 32) | 5 = 8589934597.
   */
  private void inflateDrawable(int id) {
    final TypedValue value = new TypedValue();
    getResources().getValue(id, value, true);
    final boolean isColorDrawable;
    if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
      isColorDrawable = true;
    } else {
      isColorDrawable = false;
    }
    final long key;
    if (isColorDrawable) {
      key = value.data;
    } else {
      key = (((long) value.assetCookie) << 32) | value.data;
    }
    // Loaded only to get its constant state, which is what gets stored under the key.
    Drawable drawable = AppCompatDrawableManager.get().getDrawable(PESDK.getAppContext(), id);
    final Drawable.ConstantState cs = drawable.getConstantState();

    // The private static field may hold an array of LongSparseArray or a single one, and both
    // shapes are filled. Any other value, or a reflection failure, is logged and the method
    // returns without storing anything.
    try {
      Field field = Resources.class.getDeclaredField("sPreloadedDrawables");
      field.setAccessible(true);
      Object drawables = field.get(null);
      if (drawables instanceof LongSparseArray[]) {
        LongSparseArray[] array = (LongSparseArray[]) drawables;
        for (int i = 0; i < array.length; i++) {
          array[i].append(key, cs);
        }
      } else {
        if (drawables instanceof LongSparseArray) {
          LongSparseArray array = (LongSparseArray) drawables;
          array.append(key, cs);
        } else {
          throw new Exception("Unknown type of the field: " + (drawables != null ? drawables.getClass() : "null"));
        }
      }
    } catch (Exception e) {
      Trace.log("ImageSource", "Unable to intercept VectorDrawable...");
      e.printStackTrace();
    }
    Trace.log("ImageSource", "Intercepted");
  }

  /**
   * Pre-registers the drawables referenced by the item tags of the given XML,
   * so that the resource can be inflated after a failed first attempt.
   */
  private void tryToFixVectorDrawableResourceLink(XmlPullParser xpp) {
    // A null parser leaves the cache unchanged.
    if (xpp != null) {
      try {
        int eventType = xpp.getEventType();

        String name;
        while (eventType != XmlPullParser.END_DOCUMENT) {
          switch (eventType) {
            case XmlPullParser.START_DOCUMENT:
              break;
            case XmlPullParser.START_TAG:
              name = xpp.getName();
              Trace.log("XML", "Start tag ", name);
              if (name.equals("item")) {
                for (int i = 0; i < xpp.getAttributeCount(); i++) {
                  String attributeName = xpp.getAttributeName(i);
                  Trace.log("XML", "attribute", attributeName, xpp.getAttributeValue(i));
                  if (attributeName.equals("drawable")) {
                    // Expects one leading character followed by a decimal id, e.g. "@42" gives 42;
                    // any other shape throws NumberFormatException, which this method does not
                    // catch.
                    int drawableId = Integer.parseInt(xpp.getAttributeValue(i).substring(1));
                    inflateDrawable(drawableId);
                  }
                }
              }
              break;
            case XmlPullParser.END_TAG:
              break;
            default:
              break;
          }
          // Parser errors end the scan early and are only logged.
          eventType = xpp.next();
        }
      } catch (XmlPullParserException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected Bitmap decodeAsBitmap(int decodedWidthInPx, int decodedHeightInPx, RectF imageSliceInPx,
                                  DrawableState drawableState) {
    Bitmap bitmap = null;
    Drawable drawable = getDrawable();
    if (drawable != null) {
      // The bounds always span the full decoded size, so a slice selects part of the full-size
      // rendering rather than rescaling it.
      drawable.setBounds(0, 0, decodedWidthInPx, decodedHeightInPx);
      if (drawableState != null) {
        drawable.setState(drawableState.stateSet);
      }

      BitmapLayer bitmapLayer;
      // For a 400x400 render with slice (100, 50, 300, 250), the layer is 200x200 and drawing
      // shifts by (-100, -50), so only the slice lands on the layer.
      if (imageSliceInPx != null) {
        bitmapLayer = new BitmapLayer(imageSliceInPx.width(), imageSliceInPx.height(), Bitmap.Config.ARGB_8888);
        bitmapLayer.translate(-imageSliceInPx.left, -imageSliceInPx.top);
      } else {
        bitmapLayer = new BitmapLayer(decodedWidthInPx, decodedHeightInPx, Bitmap.Config.ARGB_8888);
      }
      // Smooths any bitmap content when the drawable scales it to the bounds.
      drawable.setFilterBitmap(true);
      drawable.draw(bitmapLayer);
      bitmap = bitmapLayer.getBitmap();
    }
    return bitmap;
  }

  @Override
  protected ImageSize decodeSize() {
    Drawable drawable = getDrawable();
    // Drawables without an intrinsic size, including the empty fallback, report -1 per the
    // platform default.
    return drawable == null ? ImageSize.EMPTY : new ImageSize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
  }

  @Override
  public Drawable getDrawable() {
    if (drawable == null) {
      switch (sourceType) {
        case RESOURCE:
          try {
            drawable = AppCompatDrawableManager.get().getDrawable(PESDK.getAppContext(), resourceId);
          } catch (Exception e) {
            XmlResourceParser xml = getResources().getXml(resourceId);
            tryToFixVectorDrawableResourceLink(xml);
            xml.close();
            drawable = AppCompatDrawableManager.get().getDrawable(PESDK.getAppContext(), resourceId);
          }
          break;
        // Errors here only log, which leaves the drawable null so the empty fallback below is
        // used.
        case URI:
          try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(getInputStream(), null);
            drawable = VectorDrawableCompat.createFromXmlInner(getResources(), xpp, null);
          } catch (FileNotFoundException e) {
            e.printStackTrace();
          } catch (XmlPullParserException e) {
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          }
          break;
      }
      // The fallback is cached, so a failed load is not tried again until recycle.
      if (drawable == null) {
        drawable = new Drawable() {
          @Override
          public void draw(Canvas canvas) {

          }

          @Override
          public void setAlpha(int alpha) {

          }

          @Override
          public void setColorFilter(ColorFilter colorFilter) {

          }

          @Override
          public int getOpacity() {
            return PixelFormat.TRANSPARENT;
          }
        };
      }
    }
    return drawable;
  }

  @Override
  public boolean isStateful() {
    // Never throws on a null drawable, because getDrawable always returns the loaded drawable or
    // the fallback.
    return getDrawable().isStateful();
  }

  @Override
  public void recycle() {
    super.recycle();
    // Dropping the cached drawable makes the next getDrawable load it again.
    this.drawable = null;
  }
}
