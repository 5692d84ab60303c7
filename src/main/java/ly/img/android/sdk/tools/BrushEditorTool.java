package ly.img.android.sdk.tools;

import ly.img.android.sdk.models.state.layer.BrushLayerSettings;

/**
 * Tool to paint on the image; it edits the {@link BrushLayerSettings}.
 */
public class BrushEditorTool extends AbstractEditorTool {

    public BrushEditorTool() {
        // Brush layer settings are saved on leave and restored on revert.
        super(BrushLayerSettings.class);
    }
}
