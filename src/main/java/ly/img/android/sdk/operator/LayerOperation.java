/*
 * Draws every processable layer from the layer list onto the bitmap that the lower operation
 * returns for a region, so the layers sit above the cropped and rotated image. computeRect gives
 * the output size: the lower rect is rotated and flipped about its centre, and the crop area is
 * mapped through that transform. computeResult reuses the same rotate-and-flip to place the
 * layers. The layers are recorded into a Picture in region coordinates, then replayed onto the
 * source bitmap, which is returned as the answer.
 */
package ly.img.android.sdk.operator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;

import java.math.BigDecimal;
import java.util.List;

import ly.img.android.sdk.layer.base.LayerI;
import ly.img.android.sdk.layer.base.ProcessableLayerI;
import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.chunk.RequestResultI;
import ly.img.android.sdk.models.chunk.ResultRegionI;
import ly.img.android.sdk.models.chunk.SourceRequestAnswerI;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.models.state.TransformSettings;

public class LayerOperation extends Operation<LayerListSettings> {

    public LayerOperation() {
        super(LayerListSettings.class);
    }

    @Override
    public boolean isActive(LayerListSettings stateObject) {
        // Always active, so requestResult never skips this step, and it also passes the check
        // isChainActive makes when it is the first or last operation.
        return true;
    }

    @Override
    protected String getId() {
        return this.getClass().getName();
    }

    protected Priority getLayerPriority() {
        return Priority.LAYER;
    }

    @Override
    protected Enum getPriority() {
        return getLayerPriority();
    }

    /**
     * Rotates and flips around the centre of the lower operation's rect. It then maps the crop
     * area through that transform, so the result is the cropped output rect.
     */
    @Override
    public Rect computeRect(Operator operator, float scale) {
        TransformSettings transformSettings = operator.getState(TransformSettings.class);
        Rect rect = getRect(operator, scale);

        Transformation transformation = new Transformation();
        // setRotate starts the matrix afresh, so the flip added next is applied after the
        // rotation, both about the lower rect's centre.
        transformation.setRotate(transformSettings.getRotation(), rect.centerX(), rect.centerY());
        if (transformSettings.isHorizontalFlipped()) {
            transformation.postScale(-1, 1, rect.centerX(), rect.centerY());
        }
        MultiRect cropRect = transformSettings.getCropArea().toMultiRect(rect);
        transformation.mapRectWithAspect(cropRect, transformSettings.getAspectRatio());
        return cropRect.getRounded();
    }

    @Override
    protected BigDecimal getCost(Operator operator, LayerListSettings stateObject) {
        // Fixed cost of 2 in the totals built by sumDecimal, twice the cost of TransformOperation.
        return new BigDecimal("2");
    }

    @Override
    protected RequestResultI computeResult(Operator operator, LayerListSettings state, ResultRegionI result) {
        RequestResultI answer = result.createResult();
        SourceRequestAnswerI source = requestAnswer(operator, result.createRequest());

        Rect outputRect = result.getRect();

        Bitmap bitmap = source.getBitmap();
        Picture layerPicture = new Picture();
        // The recording is sized to the requested region, so it covers only the output rect's
        // width and height.
        Canvas layerCanvas = layerPicture.beginRecording(outputRect.width(), outputRect.height());
        int nr = 0;
        layerCanvas.save();
        // Shifting by the region's top-left lets layers draw in full-image coordinates. For
        // example, with an output rect at (100, 50), a point drawn at (100, 50) lands at the
        // picture's origin, and the clip keeps drawing inside the region.
        layerCanvas.translate(-outputRect.left, -outputRect.top);
        layerCanvas.clipRect(outputRect);

        List<LayerListSettings.LayerSettings> layerList = state.getLayers();
        // Both rects use the region's sample size, so layers work at the same scale as the
        // requested bitmap: the first is the lower operation's rect before the crop, the second
        // the cropped output from computeRect.
        Rect cropInputRect = getRect(operator, result.getSampleSize());
        Rect cropOutputRect = computeRect(operator, result.getSampleSize());

        TransformSettings tr = operator.getState(TransformSettings.class);

        Transformation transformation = new Transformation();
        // Built like the transform in computeRect but without the crop, and passed to each layer
        // unchanged.
        transformation.postRotate(tr.getRotation(), cropInputRect.centerX(), cropInputRect.centerY());
        if (tr.isHorizontalFlipped()) {
            transformation.postScale(-1, 1, cropInputRect.centerX(), cropInputRect.centerY());
        }

        for (LayerListSettings.LayerSettings layerSetting : layerList) {
            LayerI layer = layerSetting.getLayer();
            int max = layerList.size();
            // Progress uses cost 2 and the layer's index, reported before that layer is drawn,
            // e.g. 0, 1, 2 for three layers; layers that are not processable still use up an
            // index.
            reportProgress(operator, 2, max, nr++);
            if (layer instanceof ProcessableLayerI) {
                ProcessableLayerI procLayer = (ProcessableLayerI) layer;
                Rect layerInputRect;
                Rect layerOutputRect;
                // Layers that need processing get the uncropped input rect, others the cropped
                // output rect; both get the region rect. Copies are passed so that a layer cannot
                // change the rects later layers receive.
                if (procLayer.needsProcessing()) {
                    layerInputRect = new Rect(cropInputRect);
                    layerOutputRect = new Rect(outputRect);
                } else {
                    layerInputRect = new Rect(cropOutputRect);
                    layerOutputRect = new Rect(outputRect);
                }

                procLayer.drawProcessed(layerCanvas, layerInputRect, layerOutputRect, transformation);
            }
        }

        layerCanvas.restore();
        // Replaying the recording onto a canvas over the source bitmap draws the layers on top of
        // the lower operation's pixels, and that same bitmap is returned.
        Canvas answerCanvas = new Canvas(bitmap);
        layerCanvas.clipRect(new Rect(0, 0, outputRect.width(), outputRect.height()));
        layerPicture.draw(answerCanvas);

        answer.setBitmap(bitmap);
        return answer;
    }
}
