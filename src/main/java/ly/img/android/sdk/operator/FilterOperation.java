package ly.img.android.sdk.operator;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.math.BigDecimal;

import ly.img.android.sdk.filter.NoneImageFilter;
import ly.img.android.sdk.models.chunk.RequestResultI;
import ly.img.android.sdk.models.chunk.ResultRegionI;
import ly.img.android.sdk.models.chunk.SourceRequestAnswerI;
import ly.img.android.sdk.models.config.interfaces.ImageFilterInterface;
import ly.img.android.sdk.models.state.FilterSettings;

public class FilterOperation extends Operation<FilterSettings> {


    public FilterOperation() {
        super(FilterSettings.class);
    }


    @Override
    protected Priority getPriority() {
        return Priority.FILTER;
    }

    @Override
    public boolean isRequired(FilterSettings imageFilter) {
        return true;
    }

    @Override
    protected String getOperationName() {
        return getClass().getName();
    }


    @Override
    public Rect getRequestedRect(Operator operator, float rectScale) {
        return getSourceRequestedRect(operator, rectScale);
    }

    @Override
    protected BigDecimal getCostFactor(Operator operator, FilterSettings stateModel) {
        return new BigDecimal("2");
    }

    @Override
    public synchronized RequestResultI generateResult(Operator operator, FilterSettings imageFilter, ResultRegionI optimizedRect) {
        Bitmap buffer;
        SourceRequestAnswerI textureRequest;

        /**
         * Getting needed textures from the source request
         */
        textureRequest = requestSourceAnswer(operator, optimizedRect.getSourceRequest());
        RequestResultI result = optimizedRect.getResult();
        ImageFilterInterface filterInterface = imageFilter.getFilter();

        // NoneImageFilter skips rendering and hands the source bitmap through.
        if (!(filterInterface instanceof NoneImageFilter)) {
            // The intensity and render mode of the region are passed to the filter.
            buffer = filterInterface.renderImage(textureRequest.getBitmap(), imageFilter.getIntensity(), optimizedRect.getRenderMode());
            result.setResult(buffer);
        } else {
            result.setResult(textureRequest.getBitmap());
        }

        return result;
    }
}
