package ly.img.android.sdk.decoder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ly.img.android.sdk.models.ImageSize;
import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.constant.DrawableState;
import ly.img.android.sdk.utils.UnusedBitmapPool;

public abstract class VectorDecoder extends Decoder {
  private static final Map<String, Map<ImageSize, MemoryFileBitmap>> memoryFileBitmapHashMap = new ConcurrentHashMap<>();

  public VectorDecoder(Resources resources, int id) {
    super(resources, id);
  }

  public VectorDecoder(Resources resources, Uri uri) {
    super(resources, uri);
  }

  /**
   * Returns the divisor that maps source size to decoded size, picking the axis that fits inside
   * the target when fitInside is set and fills it otherwise. For a 200x100 image into 50x50
   * fitting, the image is wider, so the sample is 200 / 50 = 4.
   */
  private float calculateExactSample(float maxWidthInPx, float maxHeightInPx, boolean fitInside) {
    ImageSize imageSize = getSize();
    float exactSample;
    // When the image size is empty, no scaling is applied and the image decodes at its own size.
    if (imageSize.isEmpty()) {
      exactSample = 1;
    } else {
      float targetRatio = maxWidthInPx / maxHeightInPx;
      float imageRatio = (float) imageSize.width / imageSize.height;
      exactSample = fitInside && imageRatio > targetRatio || !fitInside && imageRatio < targetRatio ?
          imageSize.width / maxWidthInPx :
          imageSize.height / maxHeightInPx;
    }
    return exactSample;
  }

  /**
   * Moves the bounds into the image rectangle's own coordinates, so the slice is relative to where
   * the image is drawn, then limits it to the image extent.
   */
  protected MultiRect calculateImageSlice(RectF imageRectInPx, RectF bounds) {
    MultiRect imageSliceRect = new MultiRect(bounds);
    imageSliceRect.offset(-imageRectInPx.left, -imageRectInPx.top);
    imageSliceRect.limitTo(new RectF(0, 0, imageRectInPx.width(), imageRectInPx.height()));

    return imageSliceRect;
  }

  protected abstract Bitmap decodeAsBitmap(int decodedWidthInPx, int decodedHeightInPx, RectF imageSliceInPx, DrawableState drawableState);

  @Override
  public Bitmap getBitmap(int maxWidthInPx, int maxHeightInPx, boolean fitInside, DrawableState drawableState) {
    float exactSample = calculateExactSample(maxWidthInPx, maxHeightInPx, fitInside);

    ImageSize imageSize = getSize();
    // Each side is clamped to at least one pixel, so a very large sample never yields a zero-sized
    // bitmap.
    imageSize = new ImageSize(
        Math.max(1, Math.round(imageSize.width / exactSample)),
        Math.max(1, Math.round(imageSize.height / exactSample))
    );

    // Decoded bitmaps are cached per source path and drawable state, and then per output size,
    // shared by all decoder instances.
    String cacheKey = getPath() + (drawableState != null ? Arrays.toString(drawableState.stateSet) : "");
    Map<ImageSize, MemoryFileBitmap> imageSizeMemoryFileBitmapHashMap = VectorDecoder.memoryFileBitmapHashMap.get(cacheKey);

    // Both maps are concurrent. This check followed by put is not atomic, so a racing thread may
    // replace the inner map and lose an entry, which is decoded again.
    if (imageSizeMemoryFileBitmapHashMap == null) {
      imageSizeMemoryFileBitmapHashMap = new ConcurrentHashMap<>();
      VectorDecoder.memoryFileBitmapHashMap.put(cacheKey, imageSizeMemoryFileBitmapHashMap);
    }

    MemoryFileBitmap memoryFileBitmap = imageSizeMemoryFileBitmapHashMap.get(imageSize);
    Bitmap bitmap = null;

    if (memoryFileBitmap != null) {
      // A pooled bitmap of the same size is passed in for reuse; a null result means the cached
      // copy could not be restored and the image is decoded again.
      bitmap = memoryFileBitmap.getBitmap(UnusedBitmapPool.getInstance().getBitmap(imageSize));
    }
    if (bitmap == null) {
      bitmap = decodeAsBitmap(imageSize.width, imageSize.height, null, drawableState);
      imageSizeMemoryFileBitmapHashMap.put(imageSize, MemoryFileBitmap.create(bitmap));
    }
    return bitmap;
  }

  /**
   * Region decodes go straight to the drawable with no cache and no drawable state.
   */
  @Override
  public Bitmap getBitmap(final RectF imageRectInPx, final RectF bounds) {
    return decodeAsBitmap(Math.round(imageRectInPx.width()), Math.round(imageRectInPx.height()),
        calculateImageSlice(imageRectInPx, bounds), null);
  }

  @Override
  public boolean isVector() {
    return true;
  }
}
