/*
 * Renders one sticker, either a raster/vector image or a text Picture, on the editor canvas, draws
 * corner handles and guide lines around it while it is selected, and moves, rotates and scales it
 * from touch gestures. Placement comes from StickerLayerSettings through a ScaleContext built
 * against an image rect: computeStickerRect gives a rect centered on the origin and
 * computeTransform moves, flips and rotates it into image pixels. For the on-screen preview a
 * downscaled bitmap cache is used: drawContent draws it and calls updateRequestedPixelCount, which
 * lets requestPictureCache start a LoadPictureCacheTask when the wanted pixel count has changed
 * enough. The task renders the bitmap, reports the content size and hands the result to
 * setStickerPictureCache. The isLoading flag keeps new requests from starting until a result
 * arrives or resetPicture clears it. drawProcessed renders the final output straight from the
 * sticker source through drawSticker, without the cache.
 */
package ly.img.android.sdk.layer;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;

import java.math.BigDecimal;
import java.math.MathContext;

import ly.img.android.sdk.decoder.ImageSource;
import ly.img.android.sdk.layer.base.CanvasLayer;
import ly.img.android.sdk.layer.base.ProcessableLayerI;
import ly.img.android.sdk.models.ImageSize;
import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.config.ImageStickerConfig;
import ly.img.android.sdk.models.config.TextStickerConfig;
import ly.img.android.sdk.models.config.interfaces.StickerConfigInterface;
import ly.img.android.sdk.models.constant.RectEdge;
import ly.img.android.sdk.models.state.TransformSettings;
import ly.img.android.sdk.models.state.layer.StickerLayerSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.models.state.manager.StateListenerInterface;
import ly.img.android.sdk.models.state.manager.StateObservable;
import ly.img.android.sdk.utils.ThreadUtils;
import ly.img.android.sdk.utils.TransformedMotionEvent;
import ly.img.android.sdk.utils.UnusedBitmapPool;

/**
 * Draw a sticker
 */
@SuppressLint("ViewConstructor")
public class StickerLayer extends CanvasLayer implements ProcessableLayerI, StateListenerInterface {
    /**
     * Scratch transform filled and returned by computeTransform; every call overwrites it, so
     * callers copy it (set, constructor, invert) before combining it with anything.
     */
    private final Transformation transformCache = new Transformation();
    /**
     * Sticker-to-view transform, the sticker placement followed by the layer's transformation;
     * rebuilt and reused by drawOverlay and drawContent on each frame.
     */
    private final Transformation layerTransform = new Transformation();
    /**
     * Used for every BigDecimal division in renderPicture; without a MathContext, divide throws
     * for quotients that do not terminate, such as 1/3.
     */
    private static final MathContext mathContext = MathContext.DECIMAL64;
    /**
     * Paint for the striped area outside of the image
     */
    static Paint checkerPaint = new Paint();
    /**
     * Multiplier on requestedPixelCount in renderPicture and applyBitmap; each task constructor
     * resets it to 1, and a value of 0 makes renderPicture return null.
     */
    private float pictureScale = 1f;
    /**
     * The four touchStart values hold the sticker center, rotation and pixel scale captured at the
     * start of a gesture; later events add the gesture's cumulative diff to them rather than to
     * the current values.
     */
    private float touchStartX = 0;
    private float touchStartY = 0;
    private float touchStartScale = 1;
    private float touchStartRotation = 0;
    /**
     * Pixel count of the last requested cache; -1 means nothing valid is requested and forces the
     * next requestPictureCache call to load.
     */
    private long requestedPixelCount = -1;
    /**
     * Upper bound for requested pixels, set by the load task to the source's pixel count for
     * raster images and to Integer.MAX_VALUE for vector sources.
     */
    private long maxPixelCount = Long.MAX_VALUE;
    /**
     * The image rect the sticker is placed in
     */
    private Rect imageRect = new Rect();
    /**
     * Source of all sticker state; this layer registers as its listener in the constructor and
     * unregisters in onUnbindStateHandler.
     */
    private StickerLayerSettings settings;
    /**
     * The Image filter paint
     */
    private Paint bitmapPaint;
    /**
     * The paint of the lines
     */
    private Paint strokePaint;
    /**
     * Its density scales the touch and handle margins in isPointInSticker and drawOverlay.
     */
    private DisplayMetrics displayMetrics;
    /**
     * The resized bitmap for current screen size
     */
    private Bitmap stickerPictureCache;
    /**
     * Screen W
     */
    private int screenWidth;
    /**
     * Screen H
     */
    private int screenHeight;
    /**
     * The content size of the sticker source
     */
    private Rect contentRect = new Rect();
    private boolean enabledFlag = false;
    /**
     * Whether a task to load a new picture cache is running
     */
    private boolean isLoading = false;
    /**
     * True when the current gesture began within reach of a corner handle; the gesture center then
     * stays pinned to the sticker center for the whole gesture.
     */
    private boolean isTouchOnHandle = false;
    /**
     * Set once by initStickerPosition; drawContent draws nothing until it is true.
     */
    private boolean isPositioned = false;
    /**
     * A cache to load the to content size of the sticker. After loading, it holds the data for the original size.
     */
    private int[] realStickerSizeCache = null;
    /**
     * A path to build up the sticker edges on every update the path will be rebuild and transformed to view
     * coordinates.
     */
    private Path edgePath = new Path();


    static {
        // SRC_IN keeps only the parts that fall on pixels already present on the canvas, so the
        // stripes show only where something has been drawn.
        checkerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        checkerPaint.setStyle(Paint.Style.FILL);

        // The gradient runs diagonally and repeats every 32 units; the repeated stop positions
        // give hard band edges instead of smooth blends.
        checkerPaint.setShader(new LinearGradient(
                0, 32, 32, 0,
                new int[]{0xff222222, 0xff222222, 0, 0, 0xff222222, 0xff222222},
                new float[]{0f, 0.4375f, 0.4375f, 0.5625f, 0.5625f, 1f},
                Shader.TileMode.REPEAT)
        );
    }

    /**
     * Registers for settings changes, asks the base layer to draw UI and clear empty regions, and
     * sets up paints; initPaints also queues the first positioning.
     */
    public StickerLayer(Context context, StickerLayerSettings settings) {
        super(context);



        this.settings = settings;
        this.settings.registerCallback(
                this
        );
        setWillDrawUi(true);
        setWillClearEmptyRegion(true);


        initPaints();
    }

    /**
     * get the distance from two point
     *
     * @param start the frist point
     * @param end   the second point
     * @return the distance
     */
    private float distance(float[] start, float[] end) {
        float xDiff = start[0] - end[0];
        float yDiff = start[1] - end[1];
        return (float) Math.sqrt(xDiff * xDiff + yDiff * yDiff);
    }

    /**
     * This creates a Picture to draw the text and all its styles on a view.
     *
     * @return The fully rendered text Picture to be drawn right or later using Canvas.drawPicture
     */
    protected static Picture createTextPicture(TextStickerConfig textSettings) {
        // The text is drawn at one fixed size, so the Picture's size depends only on the text and
        // typeface; callers scale the Picture to the sticker rect.
        String text = textSettings.getText();
        Rect textBounds = new Rect();
        Paint backgroundPaint = new Paint();
        Picture textPicture = new Picture();

        TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

        textPaint.setColor(textSettings.getTextColor());

        textPaint.setTextSize(714.2857f);
        textPaint.setTypeface(textSettings.getTypeface());
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(textSettings.getTextAlign());
        textPaint.getTextBounds(text, 0, text.length(), textBounds);

        backgroundPaint.setColor(textSettings.getBackgroundColor());

        int padding = 50;
        float border = 0;

        // Picture size is the text bounds plus 50 of padding on every side (border is 0, so its
        // terms drop out); bounds of 1000 x 600 give a 1100 x 700 Picture.
        int inWidth = (int) (textBounds.width() + border + Math.abs(border) + padding * 2);
        int inHeight = (int) (textBounds.height() + border + Math.abs(border) + padding * 2);


        textPaint.setSubpixelText(true);
        textPaint.setHinting(TextPaint.HINTING_ON);

        Rect backgroundRect = new Rect(0, 0,
                inWidth,
                inHeight);

        // The recording size is what Picture.getWidth and getHeight return, and both
        // getRealStickerSize and renderPicture rely on it.
        Canvas c = textPicture.beginRecording(inWidth, inHeight);
        // Fill background
        c.drawRect(backgroundRect, backgroundPaint);
        // draw actual text
        c.save();
        // Shifting by the negated bounds origin plus padding puts the top-left of the glyph bounds
        // at (50, 50), inside the padded background.
        c.drawText(text,
                -textBounds.left - border + padding,
                -textBounds.top - border + padding,
                textPaint);
        c.restore();


        textPicture.endRecording();
        return textPicture;
    }

    /**
     * The sticker rect, centered around the origin
     *
     * @return the destination rect of the sticker
     */
    private MultiRect computeStickerRect(Rect imageRect) {
        // Size comes from MultiRect.createFitRect using the content rect and the context's pixel
        // scale for both arguments, then the rect is shifted so its center is at (0, 0); position,
        // flip and rotation are applied separately by computeTransform. contentRect stays empty
        // until a load task reports a size.
        StickerLayerSettings.ScaleContext sc = settings.createScaleContext(
                imageRect
        );
        MultiRect multiRect = MultiRect.createFitRect(
                contentRect.width(),
                contentRect.height(),
                sc.getPixelScale(), sc.getPixelScale()
        );

        multiRect.offset(
                -multiRect.centerX(),
                -multiRect.centerY()
        );
        return multiRect;
    }

    /**
     * Called from renderPicture with the Picture or source size; a changed content size changes
     * the sticker rect, hence the redraw.
     */
    private void updateContentRect(int width, int height) {
        contentRect.set(0, 0, width, height);
        requestRedraw();
    }

    /**
     * Draws one line along each side of the rect, cut short at both ends by the inset so the lines
     * stop before the corner handles.
     */
    private void drawGuideLines(Canvas canvas, RectF rect, Transformation transformation) {

        strokePaint.setColor(0x99ffffff);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2 * UI_SCALE);
        float inset = 16 * UI_SCALE;

        // Dividing by the view scale keeps the screen inset constant: with scale 2 and UI_SCALE 1
        // the inset is 8 local units, which mapPoints turns into 16 screen pixels.
        float zoomInset = inset / transformation.getScale();
        float[] pts = new float[]{
                rect.left + zoomInset, rect.top,
                rect.right - zoomInset, rect.top,
                rect.left, rect.top + zoomInset,
                rect.left, rect.bottom - zoomInset,
                rect.right, rect.top + zoomInset,
                rect.right, rect.bottom - zoomInset,
                rect.left + zoomInset, rect.bottom,
                rect.right - zoomInset, rect.bottom
        };

        // Maps the point pairs in place from sticker-local to view coordinates, so the lines
        // follow rotation and flip.
        transformation.mapPoints(pts);
        canvas.drawLines(pts, strokePaint);
    }

    /**
     * Draws an L-shaped handle whose two arms run from the corner inward along the rect's sides,
     * for example down and right for TOP_LEFT.
     */
    private void drawCornerHandle(Canvas canvas, MultiRect rect, Transformation transformation, RectEdge edge) {
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2 * UI_SCALE);

        // Arm length is divided by the view scale so each arm is 14 * UI_SCALE pixels long on
        // screen at any zoom.
        float corner = 14 * UI_SCALE / transformation.getScale();
        edgePath.reset();
        switch (edge) {
            case TOP_LEFT:
                edgePath.moveTo(
                        0, corner
                );
                edgePath.lineTo(0, 0);
                edgePath.lineTo(corner, 0);
                break;
            case TOP_RIGHT:
                edgePath.moveTo(
                        0, corner
                );
                edgePath.lineTo(0, 0);
                edgePath.lineTo(-corner, 0);
                break;
            case BOTTOM_RIGHT:
                edgePath.moveTo(
                        0, -corner
                );
                edgePath.lineTo(0, 0);
                edgePath.lineTo(-corner, 0);
                break;
            case BOTTOM_LEFT:
                edgePath.moveTo(
                        0, -corner
                );
                edgePath.lineTo(0, 0);
                edgePath.lineTo(corner, 0);
                break;
            default:
                // Only the four corners have a shape; any other edge value throws.
                throw new RuntimeException("EDGE unknown");
        }

        // The path is built around (0, 0), moved to the corner, then mapped through the full
        // transform so it rotates and flips with the sticker.
        float pos[] = rect.getCorner(edge);
        edgePath.offset(pos[0], pos[1]);
        edgePath.transform(transformation);

        canvas.drawPath(edgePath, strokePaint);

    }

    /**
     * Because the sticker rect is centered on the origin, translating by the pixel position puts
     * its center there; the flip and rotation then pivot on that center, with the flip applied
     * before the rotation.
     */
    private Transformation computeTransform(Rect imageRect) {
        StickerLayerSettings.ScaleContext sc = settings.createScaleContext(
                imageRect
        );

        transformCache.reset();
        transformCache.postTranslate(sc.getPixelX(), sc.getPixelY());
        if (sc.isHorizontalFlipped()) {
            transformCache.postScale(-1, 1, sc.getPixelX(), sc.getPixelY());
        }
        transformCache.postRotate(sc.getRotation(), sc.getPixelX(), sc.getPixelY());

        return transformCache;
    }

    /**
     * The sticker rect, centered around the origin
     *
     * @return the destination rect of the sticker
     */
    private MultiRect getStickerDestinationRect() {
        // Both getters use the current imageRect field and return the shared results of
        // computeStickerRect and computeTransform.
        return computeStickerRect(imageRect);
    }

    private Matrix getStickerMatrix() {
        return computeTransform(imageRect);
    }

    /**
     * init the settings and the runtime configuration
     */
    private void initPaints() {
        // Screen size is the cap for cache pixel counts in requestPictureCache.
        displayMetrics = getResources().getDisplayMetrics();


        bitmapPaint = new Paint();
        strokePaint = new Paint();
        strokePaint.setAlpha(255);
        strokePaint.setFilterBitmap(true);
        strokePaint.setAntiAlias(true);

        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // post defers initStickerPosition to the view's message queue instead of running it inside
        // the constructor.
        post(new Runnable() {
            @Override
            public void run() {
                initStickerPosition();
            }
        });
    }

    /**
     * Maps a view point back into sticker-local space through the inverse of the placement
     * followed by the layer transformation, then returns the corner closest to it within 20 *
     * UI_SCALE, or null. The array passed in is overwritten with the mapped point, the threshold
     * is measured in those local units, and on a tie the edge found first in RectEdge.values()
     * wins.
     */
    public RectEdge getNearestEdge(float[] point) {
        MultiRect sr = getStickerDestinationRect();
        RectEdge nearEdge = null;
        Transformation matrix = new Transformation();
        matrix.set(getStickerMatrix());
        matrix.postConcat(transformation);
        matrix.getInverted().mapPoints(point);

        float nearestDistance = 20 * UI_SCALE;

        for (RectEdge edge : RectEdge.values()) {
            float dis;
            float[] edgePoint = sr.getCorner(edge);

            dis = distance(point, edgePoint);

            if (dis < nearestDistance) {
                nearEdge = edge;
                nearestDistance = dis;
            }
        }
        return nearEdge;
    }

    /**
     * This method calculate the requested pixel density for the current image size.
     * The goal is to reduce memory by reducing the bitmap quality on smaller screens.
     *
     * This method should be called before changes to the sticker rect or the image to correctly display the sticker.
     */
    protected void updateRequestedPixelCount() {
        // Requests one cache pixel per image pixel covered by the sticker rect; a 400 x 300 rect
        // asks for 120000.
        if (!isLoading) {
            RectF destRect = getStickerDestinationRect();
            requestPictureCache(Math.round(destRect.width() * destRect.height()));
        }
    }

    /**
     * Clamps the request to at least 16384, then to at most the screen's pixel count, then to
     * maxPixelCount; the last cap comes last, so a small raster source can bring it below 16384.
     */
    protected void requestPictureCache(long amount) {
        if (amount < 128 * 128) {
            amount = 128 * 128;
        }
        if (amount > screenHeight * screenWidth) {
            amount = screenHeight * screenWidth;
        }
        if (amount > maxPixelCount) {
            amount = maxPixelCount;
        }

        if (!isLoading) {

            // The reload threshold is the number of pixels added by growing the current cache by 2
            // in each dimension, 2w + 2h + 4, raised to at least 16384. For a 500 x 400 cache that
            // is 1804, raised to 16384, so a request of 210000 against 200000 cached pixels does
            // not reload.
            int diff = stickerPictureCache == null ? 0 : (
                    (stickerPictureCache.getWidth() + 2) * (stickerPictureCache.getHeight() + 2) -
                            stickerPictureCache.getWidth() * stickerPictureCache.getHeight()
            );

            if (diff < 128 * 128) {
                diff = 128 * 128;
            }
            if (
                    stickerPictureCache == null ||
                            stickerPictureCache.isRecycled() ||
                            requestedPixelCount < 0 ||
                            Math.abs(amount - stickerPictureCache.getWidth() * stickerPictureCache.getHeight()) >= diff
                    ) {
                // isLoading and requestedPixelCount are set before the task is queued because the
                // task reads requestedPixelCount and only setStickerPictureCache or resetPicture
                // clears isLoading.
                isLoading = true;
                requestedPixelCount = amount;

                ThreadUtils.runOnWorkerThread(
                        "Sticker" + System.identityHashCode(this),
                        ThreadUtils.PRIORITY.MIN_PRIORITY,
                        new LoadPictureCacheTask(
                                settings.getStickerConfig(), false
                        )
                );
            }
        }
    }

    @Override
    public void drawOverlay(Canvas canvas) {
        // The handle rect gets a margin of 10 times the density, in sticker-local units, so
        // handles and lines sit just outside the sticker itself.
        if (settings.isSelected()) {
            MultiRect multiRect = computeStickerRect(imageRect);
            multiRect.addMargin(displayMetrics.density * 10);

            layerTransform.set(computeTransform(imageRect));
            layerTransform.postConcat(transformation);

            drawCornerHandle(canvas, multiRect, layerTransform, RectEdge.TOP_LEFT);
            drawCornerHandle(canvas, multiRect, layerTransform, RectEdge.TOP_RIGHT);
            drawCornerHandle(canvas, multiRect, layerTransform, RectEdge.BOTTOM_RIGHT);
            drawCornerHandle(canvas, multiRect, layerTransform, RectEdge.BOTTOM_LEFT);
            drawGuideLines(canvas, multiRect, layerTransform);
        }
    }

    /**
     * Draws the part of the sticker that lies inside the back buffer rect
     */
    @Override
    public void drawProcessed(Canvas canvas, Rect visibleRect, Rect backBufferRect, Transformation backBufferMatrix) {
        // Combines the sticker placement for visibleRect with the back buffer matrix, so the
        // sticker rect can be mapped into back buffer coordinates and checked against the buffer
        // rect.
        Transformation worldToLocal = new Transformation(computeTransform(visibleRect));
        worldToLocal.postConcat(backBufferMatrix);

        // The position to draw the bitmap
        RectF src = new RectF(backBufferRect);
        MultiRect destRect = computeStickerRect(visibleRect);
        RectF dest = new RectF(destRect);
        worldToLocal.mapRect(dest);
        // Only the overlap is drawn; it is mapped back into sticker-local space as the
        // axis-aligned bounds of the inverse mapping, and drawSticker uses it only to skip pieces
        // under one unit wide or tall.
        if (RectF.intersects(src, dest)) {
            src.intersect(dest);

            worldToLocal.getInverted().mapRect(src);

            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setFilterBitmap(true);

            canvas.save();
            canvas.concat(worldToLocal);

            drawSticker(canvas, src, destRect);

            canvas.restore();

        }

    }

    /**
     * Draw the picture of the sticker.
     *
     * @param canvas           should already have the transformation in it
     * @param visibleRectInPxl visible img area for example in crop [0, 0 to img.w, img.h]
     * @param stickerRectInPxl sticker position and scale in the canvas see {@link StickerLayerSettings.ScaleContext}
     */
    public void drawSticker(Canvas canvas, RectF visibleRectInPxl, RectF stickerRectInPxl) {

        // A visible piece smaller than one unit in either direction is skipped.
        if (visibleRectInPxl.width() < 1 || visibleRectInPxl.height() < 1) {
            return;
        }

        StickerConfigInterface stickerConfigInterface = settings.getStickerConfig();
        Picture picture = null;
        boolean isText = StickerConfigInterface.STICKER_TYPE.TEXT.equals(stickerConfigInterface.getStickerType());

        // Text is rebuilt as a Picture on every call and drawn as vectors, not taken from the
        // bitmap cache.
        if (isText) {
            picture = createTextPicture((TextStickerConfig) stickerConfigInterface);
        }

        int[] realSize = picture == null ?
                getRealStickerSize() :
                new int[]{picture.getWidth(), picture.getHeight()};

        // The Picture is scaled uniformly by rect width over picture width, from the rect's
        // top-left: a 1100-wide Picture in a 550-wide rect gives ratio 2 and a scale of 0.5, and
        // the height follows the Picture's aspect.
        float ratio = realSize[0] / stickerRectInPxl.width();

        if (isText) {
            canvas.save();
            canvas.translate(stickerRectInPxl.left, stickerRectInPxl.top);
            Matrix m = new Matrix();
            m.setScale(1 / ratio, 1 / ratio);
            canvas.concat(m);
            picture.draw(canvas);
            canvas.restore();
        } else {
            // Image stickers ask the source for a bitmap at the rect's size, capped at 2048 on
            // each side, then stretch it into the rect; if the source returns null, nothing is
            // drawn.
            int w = Math.min(2048, Math.round(stickerRectInPxl.width()));
            int h = Math.min(2048, Math.round(stickerRectInPxl.height()));
            Bitmap bitmap = stickerConfigInterface.getImageSource().getBitmap(w, h, true);

            if (bitmap != null) {
                canvas.drawBitmap(
                        bitmap,
                        null,
                        stickerRectInPxl,
                        bitmapPaint
                );
            }

        }
    }

    /**
     * React to state changes of the sticker settings
     */
    @Override
    public void onStateChanged(StateObservable selector, int reason) {
        // A reset rebuilds the cache and sizes. Reason codes 3, 4 and 8 only redraw. Reason 5
        // applies a new colour filter. ID_REVERTED does all three.
        switch (reason) {
            case 2:
                // Start resizing the original bitmap
                resetPicture();
                break;
            case 3:
            case 4:
            case 8:
                requestRedraw();
                break;
            // bitmapPaint is shared by drawContent and the image path of drawSticker, so the new
            // filter reaches both the preview and the processed output.
            case 5:
                bitmapPaint.setColorFilter(
                        settings.getColorFilter()
                );
                requestRedraw();
                break;
            case StateObservable.ID_REVERTED:
                resetPicture();
                bitmapPaint.setColorFilter(
                        settings.getColorFilter()
                );
                requestRedraw();
                break;
            // Any other reason code is ignored.
            default:
                break;
        }
    }

    @Override
    public void onMotionEvent(TransformedMotionEvent event) {
        // Gestures are handled only while the sticker is selected, and each handled event ends
        // with a redraw.
        if (settings.isSelected()) {
            StickerLayerSettings.ScaleContext sc = settings.createScaleContext(
                    imageRect
            );

            if (event.isNewGesture()) {
                touchStartX = sc.getPixelX();
                touchStartY = sc.getPixelY();
                touchStartRotation = sc.getRotation();
                touchStartScale = sc.getPixelScale();
                // A gesture counts as a handle drag only when its first position falls within
                // reach of a corner.
                isTouchOnHandle = getNearestEdge(event.getCurrentEvent().getPosition(0)) != null;
                if (isTouchOnHandle) {
                    event.setGestureCenter(touchStartX, touchStartY);
                }
            } else {
                // Only touch up or touch move
                if (isTouchOnHandle) {
                    event.setGestureCenter(touchStartX, touchStartY);
                }
                // The diff is cumulative from the start of the gesture, so position and rotation
                // add to the start values and the scale multiplies the start scale.
                TransformedMotionEvent.TransformDiff diff = event.getTransformDiff();
                if (diff != null) {

                    float newX = touchStartX + diff.xDiff;
                    float newY = touchStartY + diff.yDiff;
                    float newRotation = touchStartRotation + diff.angleDiff;
                    float newScale = touchStartScale * diff.scale;

                    // Keep the sticker center inside the bounds
                    if (bounds.left > newX) {
                        touchStartX += bounds.left - newX;
                        newX = bounds.left;
                    }
                    if (bounds.right < newX) {
                        touchStartX += bounds.right - newX;
                        newX = bounds.right;
                    }
                    if (bounds.top > newY) {
                        touchStartY += bounds.top - newY;
                        newY = bounds.top;
                    }
                    if (bounds.bottom < newY) {
                        touchStartY += bounds.bottom - newY;
                        newY = bounds.bottom;
                    }

                    sc.updatePositionFromPixels(
                            newX, newY, newRotation, newScale
                    );
                }
            }
            requestRedraw();
        }
    }

    @Override
    public void drawContent(Canvas canvas) {

        // Only draw once a picture is loaded and the sticker is positioned
        if (hasPicture() && isPositioned) {


            MultiRect stickerRect = computeStickerRect(imageRect);

            // hasPicture only checks for null, so a recycled cache is excluded here. Each drawn
            // frame then re-evaluates the wanted cache size, which can trigger a sharper or
            // smaller reload after zooming or resizing.
            if(stickerPictureCache != null && !stickerPictureCache.isRecycled()){
                layerTransform.set(computeTransform(imageRect));
                layerTransform.postConcat(transformation);

                bitmapPaint.setAntiAlias(true);
                bitmapPaint.setFilterBitmap(true);

                canvas.save();
                canvas.concat(layerTransform);

                canvas.drawBitmap(stickerPictureCache, null, stickerRect, bitmapPaint);
                // Restore canvas
                canvas.restore();

                // Request a new stickerPictureCache, a new one with a better quality oder a lower one with less memory.
                updateRequestedPixelCount();
            }



        }

    }

    @Override
    protected void onBindStateHandler(StateHandler stateHandler) {
        super.onBindStateHandler(stateHandler);

        // On binding, the layer fades in and grows from zero scale to full size, with the three
        // animations running together.
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(this, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(this, "scaleX", 0f, 1f),
                ObjectAnimator.ofFloat(this, "scaleY", 0f, 1f)
        );
        set.start();
    }

    /**
     * True once any cache bitmap has been set, even if it has since been recycled.
     */
    protected boolean hasPicture() {
        return stickerPictureCache != null;
    }

    /**
     * Check if the current touch point is a touch on sticker in UI view
     */
    @Override
    public boolean handleMotionEvent(TransformedMotionEvent event) {
        // A touch is claimed only if it lands on the sticker rect widened by the touch margin.
        return isPointInSticker(event);
    }


    protected void initStickerPosition() {
        // Runs at most once, and only after imageRect has a size; it is called both from the
        // posted runnable and from setStickerPictureCache, so it takes effect at the first of
        // those calls that finds a usable imageRect.
        if (imageRect.width() != 0 && !isPositioned) {
            isPositioned = true;

            StickerLayerSettings.ScaleContext sc = settings.createScaleContext(
                    imageRect
            );
            // The visible region is mapped into image coordinates through the inverse layer
            // transformation; the sticker is centered there and counter-rotated by the view
            // rotation so it appears upright.
            MultiRect paper = new MultiRect(showState.getVisibleRegion());
            transformation.getInverted().mapRect(paper, true);

            // The starting size is three quarters of the shorter visible side, so an 800 x 600
            // visible region gives 450.
            float stickerSize = Math.min(paper.width(), paper.height()) * 0.75f;
            sc.updatePositionFromPixels(
                    paper.centerX(),
                    paper.centerY(),
                    -transformation.getRotation(),
                    stickerSize);

            // If the image itself is flipped horizontally, the sticker is flipped too.
            if (getStateHandler().getStateModel(TransformSettings.class).isHorizontalFlipped()) {
                settings.flipHorizontal(); // Switch to sticker
            }

            requestRedraw();
        }
    }

    @Override
    protected void drawClearedRegion(Canvas canvas) {
        super.drawClearedRegion(canvas);
        super.drawClearedRegion(canvas);
        RectF paperRect = showState.getVisibleRegion();

        int layerWidth = canvas.getWidth();
        int layerHeight = canvas.getHeight();

        // Stripes are painted in four bands covering everything outside the visible region, and
        // the bands overlap at the corners; nothing is painted while the region has no width.
        if (paperRect.width() > 0) {

            // Draw checkers around the paper rect
            //# Top
            canvas.drawRect(0, 0,
                    layerWidth, paperRect.top,
                    checkerPaint);
            //# Left
            canvas.drawRect(0, 0,
                    paperRect.left, layerHeight,
                    checkerPaint);
            //# Bottom
            canvas.drawRect(0, paperRect.bottom,
                    layerWidth, layerHeight,
                    checkerPaint);
            //# Right
            canvas.drawRect(paperRect.right, 0,
                    layerWidth, layerHeight,
                    checkerPaint);
        }
    }

    /**
     * Remove this layer as listener from the settings
     */
    @Override
    protected void onUnbindStateHandler(StateHandler stateHandler) {
        super.onUnbindStateHandler(stateHandler);
        // After unregistering, state changes no longer reach this layer.
        if (settings != null) {
            settings.unregisterCallback(this);
        }
    }

    /**
     * Unlike getNearestEdge, only the sticker placement is inverted here, so event.getPosition(0)
     * is treated as a position in image pixels.
     */
    protected boolean isPointInSticker(TransformedMotionEvent event) {
        MultiRect sr = getStickerDestinationRect();
        sr.addMargin(10 * displayMetrics.density);

        Matrix invertMatrix = new Matrix();
        getStickerMatrix().invert(invertMatrix);
        float[] touchPoint = event.getPosition(0);
        invertMatrix.mapPoints(touchPoint);

        return sr.contains(touchPoint[0], touchPoint[1]);
    }

    @Override
    public boolean needsProcessing() {
        // Always true, so this layer always takes part in processed rendering.
        return true;
    }

    /**
     * Tag this layer as dirty so it will be drawn again
     */
    @Override
    public void requestRedraw() {
        super.requestRedraw();
    }

    /**
     * Drop the cached sticker size and request a new picture cache
     */
    protected void resetPicture() {
        // isLoading must be cleared before updateRequestedPixelCount, which would otherwise return
        // early; the -1 makes requestPictureCache reload whatever the size difference.
        realStickerSizeCache = null;
        requestedPixelCount = -1;
        isLoading = false;
        updateRequestedPixelCount();

    }

    public int getAllocatedByteCount() {
        // Returns 0 when no cache exists.
        return stickerPictureCache == null ? 0 : stickerPictureCache.getByteCount();
    }

    public int[] getRealStickerSize() {
        // Computed once and then reused until resetPicture clears it; image stickers report the
        // source size, text stickers report the padded Picture size, and any other type leaves it
        // null.
        if (realStickerSizeCache == null) {
            StickerConfigInterface stickerConfigInterface = settings.getStickerConfig();

            boolean isBitmap = StickerConfigInterface.STICKER_TYPE.IMAGE.equals(stickerConfigInterface.getStickerType());
            boolean isText = StickerConfigInterface.STICKER_TYPE.TEXT.equals(stickerConfigInterface.getStickerType());

            if (isBitmap) {
                ImageSize size = stickerConfigInterface.getImageSource().getSize();
                realStickerSizeCache = new int[]{size.width, size.height};
            } else if (isText) {
                Picture picture = createTextPicture((TextStickerConfig) stickerConfigInterface);
                realStickerSizeCache = new int[]{picture.getWidth(), picture.getHeight()};
            }
        }

        return realStickerSizeCache;
    }

    public long getRequestedByteCount() {
        // Four bytes per pixel, matching ARGB_8888; gives -4 after a reset.
        return requestedPixelCount * 4;
    }

    @Override
    public boolean isEnabled() {
        // The layer counts as enabled only while it has a parent view and that parent is enabled
        // too.
        View parent = (View) getParent();
        return parent != null && parent.isEnabled() && super.isEnabled();
    }

    @Override
    public void setImageRect(Rect imageRect) {
        // Keeps the caller's Rect object rather than a copy, then re-evaluates the wanted cache
        // size for the new image size.
        this.imageRect = imageRect;
        updateRequestedPixelCount();
    }

    protected void setStickerPictureCache(Bitmap stickerPictureCache) {
        // isLoading is cleared even for a null bitmap so that later requests can start; a non-null
        // bitmap replaces the cache and can trigger the first positioning.
        isLoading = false;
        if (stickerPictureCache != null) {
            this.stickerPictureCache = stickerPictureCache;
            initStickerPosition();
            requestRedraw();
        }
    }

    /**
     * Captures the sticker config when it is created and renders a cache bitmap sized to
     * requestedPixelCount, read when it runs.
     */
    private class LoadPictureCacheTask extends ThreadUtils.WorkerThreadRunnable {
        final Resources resources = getContext().getResources();
        final TextStickerConfig textConfig;
        final ImageStickerConfig imageConfig;
        final boolean isText;

        private LoadPictureCacheTask(StickerConfigInterface stickerConfigInterface, boolean first) {
            isText = StickerConfigInterface.STICKER_TYPE.TEXT.equals(stickerConfigInterface.getStickerType());
            // Resets the shared outer pictureScale each time a task is created.
            pictureScale = 1f;

            if (isText) {
                textConfig = (TextStickerConfig) stickerConfigInterface;
                imageConfig = null;
            } else {
                imageConfig = (ImageStickerConfig) stickerConfigInterface;
                textConfig = null;
            }
        }

        Bitmap renderPicture() {
            Bitmap loadedBitmap = null;

            if (pictureScale != 0) {

                // Target pixel count, rounded to 16 significant digits by DECIMAL64.
                BigDecimal targetPixelCount = new BigDecimal(requestedPixelCount * pictureScale)
                        .round(mathContext);


                if (isText) {
                    assert textConfig != null;
                    Picture text = createTextPicture(textConfig);

                    // Rebuilding the Picture here also updates contentRect, so the sticker rect
                    // follows text changes.
                    updateContentRect(text.getWidth(), text.getHeight());

                    BigDecimal factor = new BigDecimal(text.getWidth())
                            .divide(
                                    new BigDecimal(text.getHeight()),
                                    mathContext
                            );
                    // Width and height come from the aspect ratio a as sqrt(N·a) and sqrt(N/a), so
                    // their product is about N: a 1100 x 700 Picture with N = 120000 gives 434 x
                    // 276, which is 119784 pixels. If either side falls below 1, no bitmap is made
                    // and null is returned.
                    int currentW = (int) Math.sqrt(targetPixelCount.multiply(factor).doubleValue());
                    int currentH = (int) Math.sqrt(targetPixelCount.divide(factor, mathContext).doubleValue());

                    if (currentW >= 1 && currentH >= 1) {
                        loadedBitmap = UnusedBitmapPool.getInstance().getBitmap(
                                currentW,
                                currentH,
                                Bitmap.Config.ARGB_8888
                        );
                        Canvas drawCanvas = new Canvas(loadedBitmap);
                        Matrix scaleMatrix = new Matrix();
                        scaleMatrix.setScale(
                                ((float) (currentW)) / text.getWidth(),
                                ((float) (currentH)) / text.getHeight()
                        );

                        drawCanvas.setMatrix(scaleMatrix);
                        text.draw(drawCanvas);

                        // A bitmap with more than 1% more pixels than the target is scaled down to
                        // currentW x currentH, and the larger one goes back to the pool.
                        if ((loadedBitmap.getWidth() * loadedBitmap.getHeight())
                                > (targetPixelCount.doubleValue() * 1.01f) &&
                                currentW > 0 && currentH > 0) {
                            Bitmap overlayBitmapSmall = Bitmap.createScaledBitmap(
                                    loadedBitmap,
                                    currentW,
                                    currentH,
                                    true
                            );
                            UnusedBitmapPool.getInstance().put(loadedBitmap);
                            loadedBitmap = overlayBitmapSmall;
                        }
                    }
                } else {
                    assert imageConfig != null;
                    ImageSource imageSource = imageConfig.getImageSource();

                    ImageSize content = imageSource.getSize();
                    int[] realSize = {content.width, content.height};
                    updateContentRect(realSize[0], realSize[1]);

                    // For raster sources, later requests are capped at the source's own pixel
                    // count, for example 480000 for 800 x 600; the cap applies from the next
                    // requestPictureCache call, not to this render.
                    maxPixelCount = imageSource.isVector() ?
                            Integer.MAX_VALUE :
                            (long) Math.ceil(realSize[0] * realSize[1]);


                    BigDecimal factor = new BigDecimal(realSize[0])
                            .divide(
                                    new BigDecimal(realSize[1]),
                                    mathContext
                            );
                    int currentW = (int) Math.sqrt(targetPixelCount.multiply(factor).doubleValue());
                    int currentH = (int) Math.sqrt(targetPixelCount.divide(factor, mathContext).doubleValue());

                    Bitmap bitmap = imageSource.getBitmap(currentW, currentH, true);

                    // A 1 x 1 placeholder stands in when the source returns no bitmap, so a cache
                    // is still set.
                    if (bitmap == null) {
                        loadedBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    } else if (
                            (bitmap.getWidth() * bitmap.getHeight()) >
                                    (targetPixelCount.doubleValue() * 1.01f) && currentW > 0 && currentH > 0
                            ) {
                        Bitmap overlayBitmapSmall = Bitmap.createScaledBitmap(
                                bitmap,
                                currentW,
                                currentH,
                                true
                        );
                        UnusedBitmapPool.getInstance().put(bitmap);
                        loadedBitmap = overlayBitmapSmall;
                    } else {
                        loadedBitmap = bitmap;
                    }
                }
            }
            return loadedBitmap;
        }

        void applyBitmap(Bitmap loadedBitmap) {
            if (loadedBitmap != null) {
                setStickerPictureCache(
                        loadedBitmap
                );
            }

            // setStickerPictureCache has already cleared isLoading, so this call can queue a new
            // request; a result larger than 4.1 bytes per requested pixel triggers one, for
            // example 120000 pixels allow 492000 bytes, so a 500 x 300 ARGB_8888 bitmap (600000
            // bytes) is re-requested.
            if (loadedBitmap == null || loadedBitmap.getByteCount() > requestedPixelCount * pictureScale * 4.1f) {
                updateRequestedPixelCount();
            }
        }

        @Override
        public void run() {
            // Rendering and applying the result happen one after the other on the thread that runs
            // this task.
            applyBitmap(renderPicture());
        }
    }
}
