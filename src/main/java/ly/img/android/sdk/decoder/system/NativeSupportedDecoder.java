/*
 * Decodes raster images from a resource or a URI with the platform BitmapFactory. Requests with
 * bounds first go through a BitmapRegionDecoder that is created on first use and kept for the
 * instance. Once region decoding throws, a flag switches it off for the instance, and each later
 * call decodes the full image and hands it, with the bounds and sample size, to fallbackCrop. The
 * image size is read separately through BitmapFactoryUtils.
 */
package ly.img.android.sdk.decoder.system;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import ly.img.android.sdk.decoder.ImageSource;
import ly.img.android.sdk.decoder.RasterDecoder;
import ly.img.android.sdk.models.ImageSize;
import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.utils.BitmapFactoryUtils;

public class NativeSupportedDecoder extends RasterDecoder {

  /**
   * Created lazily by getRegionDecoder and reused by every later region request on this instance.
   */
  BitmapRegionDecoder regionDecoder;
  /**
   * Set on the first region-decoding failure and never cleared, so later calls skip straight to
   * full decoding.
   */
  boolean regionDecodeNotWorking = false;

  public NativeSupportedDecoder(Resources resources, int id) {
    super(resources, id);
  }

  public NativeSupportedDecoder(Resources resources, Uri uri) {
    super(resources, uri);
  }

  private void destroyRegionDecoder() {
    if (regionDecoder != null) {
      regionDecoder.recycle();
    }
  }

  /**
   * Synchronized so concurrent callers share one region decoder. The input stream is closed once
   * the decoder exists, because the decoder no longer reads from it.
   */
  private synchronized BitmapRegionDecoder getRegionDecoder() throws IOException {
    if (regionDecoder == null) {
      InputStream inputStream = getInputStream();
      regionDecoder = BitmapRegionDecoder.newInstance(inputStream, false);
      inputStream.close();
    }
    return regionDecoder;
  }

  @Override
  public Bitmap decodeAsBitmap(MultiRect bounds, int sampleSize) {
    Bitmap bitmap = null;
    BitmapFactory.Options options = new BitmapFactory.Options();
    // BitmapFactory subsamples by this factor, e.g. 4 turns a 4000x3000 image into 1000x750.
    options.inSampleSize = sampleSize;
    // Disables density scaling, so resources decode at their stored pixel size.
    options.inScaled = false;

    // A null bounds means the whole image, so region decoding is skipped.
    if (bounds != null && !regionDecodeNotWorking) {
      try {
        // getRoundedOut gives the smallest integer rectangle that encloses the fractional bounds.
        bitmap = getRegionDecoder().decodeRegion(bounds.getRoundedOut(), options);
      } catch (IOException e) {
        e.printStackTrace();
        // The format can't be decoded by regions; decode the whole image and crop it instead.
        regionDecodeNotWorking = true;
      } catch (Exception e) {
        // Region decoding failed; from now on decode the whole image and crop it instead
        regionDecodeNotWorking = true;
      }
    }

    // Reached with no region result, with a null result, or after a failure; a source type other
    // than RESOURCE or URI leaves the result null.
    if (bitmap == null) {
      switch (sourceType) {
        case RESOURCE:
          bitmap = fallbackCrop(BitmapFactory.decodeResource(getResources(), resourceId, options), bounds, sampleSize);
          break;
        case URI:
          try {
            bitmap = fallbackCrop(BitmapFactory.decodeStream(getInputStream(), null, options), bounds, sampleSize);
          } catch (FileNotFoundException e) {
            e.printStackTrace();
          }
          break;
      }
    }

    return bitmap;
  }

  @Override
  public Drawable getDrawable() {
    // Raster sources have no drawable form, so callers always get null here.
    return null;
  }

  @Override
  public ImageSize decodeSize() {
    switch (sourceType) {
      case RESOURCE:
        return new ImageSize(BitmapFactoryUtils.decodeSize(getResources(), resourceId));
      case URI:
        try {
          return new ImageSize(BitmapFactoryUtils.decodeSize(getInputStream()));
        } catch (FileNotFoundException e) {
          // An unreadable URI reports the shared ImageSize.EMPTY instead of failing.
          return ImageSize.EMPTY;
        }
    }
    // Reached only for a source type other than RESOURCE or URI.
    throw new ImageSource.UnsupportedSourceException();
  }

}
