/*
 * Renders the whole image fitted into the visible bounds, at half size for low-quality regions. It
 * sends one request whose rect covers the fitted image and whose in-sample size is the ratio of
 * the visible width to that rect's width. The cost is the visible height divided by the fitted
 * height.
 */
package ly.img.android.sdk.operator;

import android.graphics.Rect;
import android.graphics.RectF;

import java.math.BigDecimal;

import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.chunk.RequestI;
import ly.img.android.sdk.models.chunk.RequestResultI;
import ly.img.android.sdk.models.chunk.ResultRegionI;
import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.utils.ImageViewUtil;

public class ImageFullPreviewOperation extends Operation<EditorShowState> {

    public ImageFullPreviewOperation() {
        super(EditorShowState.class);
    }

    @Override
    public boolean isActive(EditorShowState showState) {
        // Active only once both image dimensions are known and positive.
        return showState.getImageHeight() > 0 && showState.getImageWidth() > 0;
    }

    @Override
    protected boolean canProcess() {
        return false;
    }

    @Override
    public synchronized RequestResultI computeResult(Operator operator, EditorShowState showState, ResultRegionI region) {
        RequestResultI result = region.createResult();
        RequestI request = region.createRequest();
        Rect totalBounds = getDefaultRect(operator);

        // Fit the image into the visible bounds
        MultiRect fullImageBounds = MultiRect.createFitRect(totalBounds.width(), totalBounds.height(), showState.getImageWidth(), showState.getImageHeight());

        // Low quality requests are rendered at half size
        if (region.isLowQuality()) {
            // Shrinks the fitted rect, which also doubles the in-sample size computed below.
            fullImageBounds.scale(0.5f);
        }

        // Align for better rendering
        int w = Math.round(fullImageBounds.width());
        if (w % 16 != 0) {
            // Rounds the width up to the next multiple of 16, so 1000 becomes 1008 while 1008
            // stays unchanged.
            w += 16 - w % 16;
        }
        fullImageBounds.setWidth(w);

        RectF renderRect = new RectF(0, 0, fullImageBounds.width(), fullImageBounds.height());

        // A wider visible area rendered into a smaller rect gives a larger sample size; halving
        // the rect for low quality doubles it.
        request.setInSampleSize(totalBounds.width() / fullImageBounds.width());
        request.setRect(renderRect);
        result.setBitmap(requestAnswer(operator, request).getBitmap());

        return result;
    }

    @Override
    protected BigDecimal getCost(Operator operator, EditorShowState showState) {
        Rect visibleBounds = getDefaultRect(operator);
        Rect fitRect = ImageViewUtil.getCenteredImageRect(
                visibleBounds.width(), visibleBounds.height(),
                showState.getImageWidth(), showState.getImageHeight()
        );

        // A visible height of 1000 with a fitted height of 500 costs 2.
        return new BigDecimal(
                visibleBounds.height()
        ).divide(new BigDecimal(fitRect.height()), mathContext);
    }

    @Override
    public Rect computeRect(Operator operator, float scale) {
        return getRect(operator, scale);
    }

    @Override
    protected String getId() {
        return getClass().getName();
    }

    protected Priority getPriority() {
        return Priority.SHOW;
    }
}
