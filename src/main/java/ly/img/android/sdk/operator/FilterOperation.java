/*
 * Applies the filter chosen in FilterSettings to a requested region. computeResult fetches the
 * source bitmap through requestAnswer. Unless the filter is a NoneImageFilter, it renders the
 * bitmap through renderBitmap with the settings' intensity and the region's render mode; otherwise
 * it returns the source untouched.
 */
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
    public boolean isActive(FilterSettings imageFilter) {
        return true;
    }

    @Override
    protected String getId() {
        return getClass().getName();
    }


    @Override
    public Rect computeRect(Operator operator, float rectScale) {
        return getRect(operator, rectScale);
    }

    @Override
    protected BigDecimal getCost(Operator operator, FilterSettings stateModel) {
        // Fixed cost 2, even when the selected filter is a NoneImageFilter and does no work.
        return new BigDecimal("2");
    }

    @Override
    public synchronized RequestResultI computeResult(Operator operator, FilterSettings imageFilter, ResultRegionI optimizedRect) {
        Bitmap buffer;
        SourceRequestAnswerI textureRequest;

        /**
         * Getting needed textures from the source request
         */
        textureRequest = requestAnswer(operator, optimizedRect.createRequest());
        RequestResultI result = optimizedRect.createResult();
        ImageFilterInterface filterInterface = imageFilter.getFilter();

        // Only a NoneImageFilter skips rendering; any other filter, at any intensity, goes through
        // renderBitmap.
        if (!(filterInterface instanceof NoneImageFilter)) {
            buffer = filterInterface.renderBitmap(textureRequest.getBitmap(), imageFilter.getIntensity(), optimizedRect.getRenderMode());
            result.setBitmap(buffer);
        } else {
            result.setBitmap(textureRequest.getBitmap());
        }

        return result;
    }
}
