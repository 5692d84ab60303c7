package ly.img.android.sdk.tools;

import ly.img.android.sdk.models.state.TransformSettings;

/**
 * Tool to crop, rotate and flip the image; it edits the {@link TransformSettings}.
 */
public class TransformEditorTool extends AbstractEditorTool {

    public TransformEditorTool() {
        // Transform settings are saved on leave and restored on revert.
        super(TransformSettings.class);
    }
}
