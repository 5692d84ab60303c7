/*
 * Request gathers the settings of one render through setters: the pixel rect and its float region,
 * sample size, whether to read the original, and a transformation. getResultRegion freezes those
 * settings into an immutable Region, which can serve as a cache key and can rebuild an equal
 * Request through createRequest. Region's quality and chunking flags all derive from the
 * cacheEnabled and fromOriginal flags.
 */
package ly.img.android.sdk.models.chunk;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Arrays;

/**
 * A request sent down the operator chain. A request made with the cache enabled is a preview
 * request: its regions are rendered for the live layers (see {@link ResultRegionI}).
 */
public class Request implements RequestI {
    private final boolean cacheEnabled;
    private boolean fromOriginal = false;
    private Rect rect = null;
    private RectF regionRect = null;
    private float sampleSize = 1f;
    private Transformation transformation = null;

    /**
     * @param cacheEnabled true when the results of this request are cached, as for the preview.
     */
    public Request(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    @Override
    public void setRect(Rect rect) {
        // Both rects come from the same argument, so they always stay in step; null clears both.
        this.rect = rect != null ? new Rect(rect) : null;
        this.regionRect = rect != null ? new RectF(rect) : null;
    }

    @Override
    public void setRect(RectF rect) {
        if (rect != null) {
            this.regionRect = new RectF(rect);
            // Rounded outwards, so no covered pixel is lost.
            this.rect = new Rect();
            // For example, 0.4, 0.5, 10.2, 10.0 rounds out to 0, 0, 11, 10, while regionRect keeps
            // the exact floats.
            rect.roundOut(this.rect);
        } else {
            this.regionRect = null;
            this.rect = null;
        }
    }

    @Override
    public void setInSampleSize(float sampleSize) {
        // Stored as given, with no range check.
        this.sampleSize = sampleSize;
    }

    @Override
    public void setFromOriginal(boolean fromOriginal) {
        this.fromOriginal = fromOriginal;
    }

    @Override
    public void setTransformation(Transformation transformation) {
        this.transformation = transformation != null ? new Transformation(transformation) : null;
    }

    @Override
    public ResultRegionI getResultRegion() {
        // Each call copies the current state, so setter calls made afterwards do not change a
        // region already returned.
        return new Region(this);
    }

    /**
     * A frozen copy of a request, so that it can serve as a cache key.
     */
    private static final class Region implements ResultRegionI {
        private final boolean cacheEnabled;
        private final boolean fromOriginal;
        private final Rect rect;
        private final RectF regionRect;
        private final float sampleSize;
        /**
         * The transformation is kept as its nine values, or null, so equals and hashCode can
         * compare it by value with Arrays.
         */
        private final float[] transformValues;

        private Region(Request request) {
            cacheEnabled = request.cacheEnabled;
            fromOriginal = request.fromOriginal;
            // Copied again so that a later setRect on the request cannot change this region.
            rect = request.rect != null ? new Rect(request.rect) : null;
            regionRect = request.regionRect != null ? new RectF(request.regionRect) : null;
            sampleSize = request.sampleSize;
            if (request.transformation != null) {
                transformValues = new float[9];
                request.transformation.getValues(transformValues);
            } else {
                transformValues = null;
            }
        }

        @Override
        public Rect getRect() {
            return rect != null ? new Rect(rect) : null;
        }

        @Override
        public RectF getRegionRect() {
            return regionRect != null ? new RectF(regionRect) : null;
        }

        @Override
        public float getSampleSize() {
            return sampleSize;
        }

        @Override
        public Transformation getTransformation() {
            if (transformValues == null) {
                return null;
            }
            Transformation transformation = new Transformation();
            transformation.setValues(transformValues);
            return transformation;
        }

        @Override
        public RequestI createRequest() {
            Request request = new Request(cacheEnabled);
            request.fromOriginal = fromOriginal;
            // Rebuilding from the float region rounds it out again; for a region set through
            // either overload this gives back the same integer rect.
            request.setRect(regionRect);
            request.sampleSize = sampleSize;
            // Without stored values the rebuilt request keeps a null transformation, as the
            // original had.
            if (transformValues != null) {
                Matrix matrix = new Matrix();
                matrix.setValues(transformValues);
                request.transformation = new Transformation(matrix);
            }
            return request;
        }

        @Override
        public RequestResultI createResult() {
            return new RequestResult();
        }

        @Override
        public boolean isLowQuality() {
            // Only a cached request that does not read the original is low quality; for example,
            // cacheEnabled true and fromOriginal false gives true here and false from
            // getRenderMode.
            return cacheEnabled && !fromOriginal;
        }

        @Override
        public boolean getRenderMode() {
            return !isLowQuality();
        }

        @Override
        public boolean isPassThrough() {
            return cacheEnabled;
        }

        @Override
        public boolean isChunked() {
            return cacheEnabled;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Region region = (Region) o;
            // Float.compare and Arrays.equals treat two NaN sample sizes, or two null value
            // arrays, as equal, matching how hashCode combines the same fields.
            return cacheEnabled == region.cacheEnabled
                    && fromOriginal == region.fromOriginal
                    && Float.compare(sampleSize, region.sampleSize) == 0
                    && (rect != null ? rect.equals(region.rect) : region.rect == null)
                    && (regionRect != null ? regionRect.equals(region.regionRect) : region.regionRect == null)
                    && Arrays.equals(transformValues, region.transformValues);
        }

        @Override
        public int hashCode() {
            // Every field that equals compares goes into the hash, so equal regions land in the
            // same cache bucket.
            int result = (cacheEnabled ? 1 : 0);
            result = 31 * result + (fromOriginal ? 1 : 0);
            result = 31 * result + (rect != null ? rect.hashCode() : 0);
            result = 31 * result + (regionRect != null ? regionRect.hashCode() : 0);
            result = 31 * result + Float.floatToIntBits(sampleSize);
            result = 31 * result + Arrays.hashCode(transformValues);
            return result;
        }
    }
}
