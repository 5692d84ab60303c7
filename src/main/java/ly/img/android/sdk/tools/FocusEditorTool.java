package ly.img.android.sdk.tools;

import ly.img.android.sdk.models.state.FocusSettings;

/**
 * Tool to blur the image outside a focus area; it edits the {@link FocusSettings}.
 */
public class FocusEditorTool extends AbstractEditorTool {

    /**
     * The shapes of the focus area. The mode is parceled by ordinal, so the order is fixed.
     */
    public enum MODE {
        /**
         * No blur.
         */
        NO_FOCUS,
        /**
         * Sharp inside a circle.
         */
        RADIAL,
        /**
         * Sharp inside a band between two parallel lines.
         */
        LINEAR
    }

    public FocusEditorTool() {
        // FocusSettings is saved when the tool is left and restored on revert. Leaving keeps the
        // mode and area as the revert point.
        super(FocusSettings.class);
    }
}
