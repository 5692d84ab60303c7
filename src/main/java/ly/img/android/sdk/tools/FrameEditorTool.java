package ly.img.android.sdk.tools;

import ly.img.android.sdk.models.state.FrameSettings;

/**
 * Tool to choose a frame; it edits the {@link FrameSettings}.
 */
public class FrameEditorTool extends AbstractEditorTool {

    public FrameEditorTool() {
        // Frame settings are saved on leave and restored on revert.
        super(FrameSettings.class);
    }
}
