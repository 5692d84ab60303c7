/*
 * Displays the edited picture by drawing the bitmap produced by an operator chain into imageRect
 * under the layer's transformation. The chain loads, filters, adjusts and fully previews the
 * image. Some settings events call requestSync. Exposure, contrast, brightness and saturation are
 * applied instead through a colour filter on bitmapPaint when drawing, followed by a redraw. When
 * the source is a PNG, a repeating checkerboard is painted beneath the bitmap.
 */
package ly.img.android.sdk.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import ly.img.android.PESDK;
import ly.img.android.R;
import ly.img.android.sdk.decoder.ImageFileFormat;
import ly.img.android.sdk.layer.base.OperatorLayer;
import ly.img.android.sdk.models.constant.EditMode;
import ly.img.android.sdk.models.state.ColorAdjustmentSettings;
import ly.img.android.sdk.models.state.EditorLoadSettings;
import ly.img.android.sdk.models.state.layer.PictureLayerSettings;
import ly.img.android.sdk.models.state.manager.OnEvent;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.models.state.manager.WorkThreadEventCall;
import ly.img.android.sdk.operator.AdjustOperation;
import ly.img.android.sdk.operator.ColorAdjustmentOperation;
import ly.img.android.sdk.operator.FilterOperation;
import ly.img.android.sdk.operator.ImageFullPreviewOperation;
import ly.img.android.sdk.operator.ImageLoadOperation;
import ly.img.android.sdk.operator.Operator;
import ly.img.android.sdk.utils.BitmapFactoryUtils;
import ly.img.sdk.android.events.Events;

public class PictureLayer extends OperatorLayer {

    private Rect imageRect = new Rect();
    private boolean shaderApplied = false;
    private Paint bitmapPaint = new Paint();
    private Paint shaderPaint;


    public PictureLayer(Context context, final PictureLayerSettings pictureSettings) {
        super(context);
        // Filtering smooths the bitmap when it is scaled into imageRect.
        bitmapPaint.setFilterBitmap(true);

        shaderPaint = new Paint();
        shaderPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public Operator createOperator(StateHandler stateHandler) {
        Operator operator = new Operator(stateHandler, true);
        // The operations are handed over in load, filter, adjust, full-preview order.
        operator.addAndRefresh(
                new ImageLoadOperation(),
                new FilterOperation(),
                new AdjustOperation(),
                new ImageFullPreviewOperation()
                           );
        return operator;
    }

    @Override
    public void drawBitmap(Canvas canvas, Bitmap bitmap) {
        canvas.save();
        canvas.concat(transformation);
        // A PNG may be transparent: the checkerboard tile is drawn under it.
        if (shaderApplied) {
            // The shader tile repeats across the whole rect and is drawn first, so the bitmap
            // covers it wherever it is opaque.
            canvas.drawRect(imageRect, shaderPaint);
        }
        // A null source rect draws the whole bitmap, stretched to fill imageRect.
        canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);
        canvas.restore();
    }

    @Override
    protected void onBindStateHandler(StateHandler stateHandler) {
        super.onBindStateHandler(stateHandler);
    }

    @Override
    public boolean equals(Object o) {
        // Any two PictureLayer instances are equal regardless of their settings.
        return o != null && getClass() == o.getClass();
    }

    @OnEvent({
            Events.EditorLoadSettings_SOURCE_IMAGE_INFO,
            Events.ColorAdjustmentSettings_HIGHLIGHT,
            Events.ColorAdjustmentSettings_CLARITY,
            Events.ColorAdjustmentSettings_SHADOW,
            Events.EditorShowState_PREVIEW_DIRTY,
            Events.FilterSettings_PREVIEW_DIRTY
    })
    protected void flagAsDirty() {
        // Runs for source info, highlight, clarity, shadow and preview-dirty events. A new source
        // image also triggers onImageFormatDetected.
        requestSync();
    }

    @Override
    public RectF getLimitedRenderRegion() {
        // Uses showState from the superclass: no limit in transform mode, otherwise the visible
        // region.
        return showState.getEditMode() == EditMode.TRANSFORM ? null : showState.getVisibleRegion();
    }

    @OnEvent(Events.EditorLoadSettings_SOURCE_IMAGE_INFO)
    @WorkThreadEventCall
    public void onImageFormatDetected(EditorLoadSettings loadSettings) {
        if (loadSettings.getImageFileFormat() == ImageFileFormat.PNG) {
            // Tile size arguments scale with UI_SCALE, e.g. 2.0 gives 120 and 160. If decoding
            // returns null, no checkerboard is shown.
            final Bitmap bitmap = BitmapFactoryUtils.decodeResource(PESDK.getAppResource(), R.drawable.imgly_transparent_identity, Math.round(60 * UI_SCALE), Math.round(80 * UI_SCALE));
            if (bitmap != null) {
                shaderPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                // Once set, this flag is never cleared here, so later non-PNG sources keep the
                // checkerboard.
                shaderApplied = true;
                // This method runs on a work thread, so the redraw is posted to the view's UI
                // thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        requestRedraw();
                    }
                });
            }

        }
    }

    @OnEvent(Events.TransformSettings_CROP_RECT)
    public void onVisibleAreaChanged() {
        requestRedraw();
    }

    @OnEvent({
            Events.ColorAdjustmentSettings_EXPOSURE,
            Events.ColorAdjustmentSettings_CONTRAST,
            Events.ColorAdjustmentSettings_BRIGHTNESS,
            Events.ColorAdjustmentSettings_SATURATION
    })
    protected void refreshPaint(ColorAdjustmentSettings mEditorAdjustSettings) {
        // Changes only the paint used at draw time, so a redraw suffices to show the adjustment.
        ColorAdjustmentOperation.applyColorAdjustment(bitmapPaint, mEditorAdjustSettings);
        requestRedraw();
    }

    @Override
    public void setImageRect(Rect imageRect) {
        // Keeps the caller's Rect object itself rather than a copy.
        this.imageRect = imageRect;
        requestRedraw();
    }

}
