/*
 * Collects the string keys of the state model events as compile-time constants, so they can serve
 * as annotation values and switch labels, and classes that use them compile the text into
 * themselves and see a changed value only after they are recompiled. Each value is the same text
 * as its field name, and since field names in one class are unique, no two keys here are equal.
 */
package ly.img.sdk.android.events;

/**
 * Names of the state model events for {@link ly.img.android.sdk.models.state.manager.OnEvent}.
 * Each name is {@code <model class>_<event constant>}, the key the
 * {@link ly.img.android.sdk.models.state.manager.StateHandler} delivers the event under.
 */
public final class Events {

    /**
     * Private so the class is never instantiated; it only holds the constants.
     */
    private Events() {
    }

    // CameraSettings.Event
    public static final String CameraSettings_OUTPUT_PATH = "CameraSettings_OUTPUT_PATH";
    /**
     * The naming rule traced: the model CameraSettings joined to the event constant
     * CAMERA_ROLL_INTENT gives CameraSettings_CAMERA_ROLL_INTENT, and that joined text is both the
     * field name and its value.
     */
    public static final String CameraSettings_CAMERA_ROLL_INTENT = "CameraSettings_CAMERA_ROLL_INTENT";

    // ColorAdjustmentSettings.Event
    public static final String ColorAdjustmentSettings_STATE_REVERTED = "ColorAdjustmentSettings_STATE_REVERTED";
    /**
     * STATE_REVERTED, which opens this group, recurs in nine of the groups below; only the model
     * prefix tells those keys apart, so an event delivered under another model's revert key
     * carries different text.
     */
    public static final String ColorAdjustmentSettings_CONTRAST = "ColorAdjustmentSettings_CONTRAST";
    public static final String ColorAdjustmentSettings_BRIGHTNESS = "ColorAdjustmentSettings_BRIGHTNESS";
    public static final String ColorAdjustmentSettings_SATURATION = "ColorAdjustmentSettings_SATURATION";
    public static final String ColorAdjustmentSettings_CLARITY = "ColorAdjustmentSettings_CLARITY";
    public static final String ColorAdjustmentSettings_SHADOW = "ColorAdjustmentSettings_SHADOW";
    public static final String ColorAdjustmentSettings_EXPOSURE = "ColorAdjustmentSettings_EXPOSURE";
    public static final String ColorAdjustmentSettings_HIGHLIGHT = "ColorAdjustmentSettings_HIGHLIGHT";
    /**
     * PREVIEW_DIRTY appears under seven models: ColorAdjustmentSettings, EditorShowState,
     * FilterSettings, FocusSettings, FrameSettings, OrientationSettings and TransformSettings;
     * each of these is its own key with its own text.
     */
    public static final String ColorAdjustmentSettings_PREVIEW_DIRTY = "ColorAdjustmentSettings_PREVIEW_DIRTY";

    // EditorLoadSettings.Event
    public static final String EditorLoadSettings_STATE_REVERTED = "EditorLoadSettings_STATE_REVERTED";
    public static final String EditorLoadSettings_SOURCE_IMAGE = "EditorLoadSettings_SOURCE_IMAGE";
    public static final String EditorLoadSettings_SOURCE_IMAGE_INFO = "EditorLoadSettings_SOURCE_IMAGE_INFO";
    public static final String EditorLoadSettings_PREVIEW_IMAGE_READY = "EditorLoadSettings_PREVIEW_IMAGE_READY";
    public static final String EditorLoadSettings_IMAGE_IS_BROKEN = "EditorLoadSettings_IMAGE_IS_BROKEN";

    // EditorMenuState.Event
    public static final String EditorMenuState_ACCEPT_AND_LEAVE = "EditorMenuState_ACCEPT_AND_LEAVE";
    /**
     * EditorMenuState has ten keys, more than any other group, and none of its suffixes occurs in
     * another group.
     */
    public static final String EditorMenuState_CANCEL_AND_LEAVE = "EditorMenuState_CANCEL_AND_LEAVE";
    public static final String EditorMenuState_TOOL_STACK_CHANGED = "EditorMenuState_TOOL_STACK_CHANGED";
    public static final String EditorMenuState_ENTER_TOOL = "EditorMenuState_ENTER_TOOL";
    public static final String EditorMenuState_LEAVE_TOOL = "EditorMenuState_LEAVE_TOOL";
    public static final String EditorMenuState_LEAVE_AND_REVERT_TOOL = "EditorMenuState_LEAVE_AND_REVERT_TOOL";
    public static final String EditorMenuState_ACCEPT_CLICKED = "EditorMenuState_ACCEPT_CLICKED";
    public static final String EditorMenuState_CANCEL_CLICKED = "EditorMenuState_CANCEL_CLICKED";
    public static final String EditorMenuState_CLOSE_CLICKED = "EditorMenuState_CLOSE_CLICKED";
    public static final String EditorMenuState_SAVE_CLICKED = "EditorMenuState_SAVE_CLICKED";

    // EditorSaveSettings.Event
    public static final String EditorSaveSettings_OUTPUT_PATH = "EditorSaveSettings_OUTPUT_PATH";
    /**
     * CHANGE_SIZE recurs under EditorShowState, and OUTPUT_PATH under CameraSettings; the
     * EditorSaveSettings_ prefix keeps these keys distinct from both.
     */
    public static final String EditorSaveSettings_JPEG_QUALITY = "EditorSaveSettings_JPEG_QUALITY";
    public static final String EditorSaveSettings_CHANGE_SIZE = "EditorSaveSettings_CHANGE_SIZE";

    // EditorShowState.Event
    public static final String EditorShowState_CHANGE_SIZE = "EditorShowState_CHANGE_SIZE";
    public static final String EditorShowState_IMAGE_RECT = "EditorShowState_IMAGE_RECT";
    public static final String EditorShowState_EDIT_MODE = "EditorShowState_EDIT_MODE";
    public static final String EditorShowState_IS_READY = "EditorShowState_IS_READY";
    public static final String EditorShowState_TRANSFORMATION = "EditorShowState_TRANSFORMATION";
    public static final String EditorShowState_UI_OVERLAY_INVALID = "EditorShowState_UI_OVERLAY_INVALID";
    public static final String EditorShowState_LAYER_DOUBLE_TAPPED = "EditorShowState_LAYER_DOUBLE_TAPPED";
    public static final String EditorShowState_PREVIEW_DIRTY = "EditorShowState_PREVIEW_DIRTY";
    public static final String EditorShowState_PREVIEW_RENDERED = "EditorShowState_PREVIEW_RENDERED";

    // FilterSettings.Event
    public static final String FilterSettings_STATE_REVERTED = "FilterSettings_STATE_REVERTED";
    public static final String FilterSettings_FILTER = "FilterSettings_FILTER";
    /**
     * INTENSITY also names a FocusSettings key; FilterSettings_INTENSITY and
     * FocusSettings_INTENSITY share only the suffix.
     */
    public static final String FilterSettings_INTENSITY = "FilterSettings_INTENSITY";
    public static final String FilterSettings_PREVIEW_DIRTY = "FilterSettings_PREVIEW_DIRTY";

    // FocusSettings.Event
    public static final String FocusSettings_STATE_REVERTED = "FocusSettings_STATE_REVERTED";
    public static final String FocusSettings_MODE = "FocusSettings_MODE";
    public static final String FocusSettings_POSITION = "FocusSettings_POSITION";
    public static final String FocusSettings_INTENSITY = "FocusSettings_INTENSITY";
    public static final String FocusSettings_PREVIEW_DIRTY = "FocusSettings_PREVIEW_DIRTY";

    // FrameSettings.Event
    public static final String FrameSettings_STATE_REVERTED = "FrameSettings_STATE_REVERTED";
    public static final String FrameSettings_FRAME_CONFIG = "FrameSettings_FRAME_CONFIG";
    public static final String FrameSettings_FRAME_SCALE = "FrameSettings_FRAME_SCALE";
    public static final String FrameSettings_PREVIEW_DIRTY = "FrameSettings_PREVIEW_DIRTY";

    // LayerListSettings.Event
    public static final String LayerListSettings_STATE_REVERTED = "LayerListSettings_STATE_REVERTED";
    /**
     * LayerListSettings has no PREVIEW_DIRTY key, unlike the filter, focus and frame groups before
     * it.
     */
    public static final String LayerListSettings_ADD_LAYER = "LayerListSettings_ADD_LAYER";
    public static final String LayerListSettings_LAYER_LIST = "LayerListSettings_LAYER_LIST";
    public static final String LayerListSettings_REMOVE_LAYER = "LayerListSettings_REMOVE_LAYER";
    public static final String LayerListSettings_SELECTED_LAYER = "LayerListSettings_SELECTED_LAYER";
    public static final String LayerListSettings_BRING_TO_FRONT = "LayerListSettings_BRING_TO_FRONT";

    // OrientationSettings.Event
    public static final String OrientationSettings_STATE_REVERTED = "OrientationSettings_STATE_REVERTED";
    public static final String OrientationSettings_ROTATION = "OrientationSettings_ROTATION";
    /**
     * ROTATION, ROTATION_CW and ROTATION_CCW are three separate keys; the shorter one is a leading
     * part of the other two in text only, which matters to any code that compares keys by prefix
     * rather than as a whole.
     */
    public static final String OrientationSettings_ROTATION_CW = "OrientationSettings_ROTATION_CW";
    public static final String OrientationSettings_ROTATION_CCW = "OrientationSettings_ROTATION_CCW";
    public static final String OrientationSettings_FLIP_VERTICAL = "OrientationSettings_FLIP_VERTICAL";
    /**
     * The word order differs by group: OrientationSettings and StickerLayerSettings use
     * FLIP_HORIZONTAL while TransformSettings uses HORIZONTAL_FLIP, so a key built by joining a
     * model name to a guessed suffix can miss; take the constant itself.
     */
    public static final String OrientationSettings_FLIP_HORIZONTAL = "OrientationSettings_FLIP_HORIZONTAL";
    public static final String OrientationSettings_PREVIEW_DIRTY = "OrientationSettings_PREVIEW_DIRTY";

    // ProgressState.Event
    public static final String ProgressState_PREVIEW_BUSY = "ProgressState_PREVIEW_BUSY";
    /**
     * ProgressState has neither STATE_REVERTED nor PREVIEW_DIRTY, and its five keys share no
     * suffix with any other group.
     */
    public static final String ProgressState_PREVIEW_IDLE = "ProgressState_PREVIEW_IDLE";
    public static final String ProgressState_EXPORT_START = "ProgressState_EXPORT_START";
    public static final String ProgressState_EXPORT_FINISH = "ProgressState_EXPORT_FINISH";
    public static final String ProgressState_EXPORT_PROGRESS = "ProgressState_EXPORT_PROGRESS";

    // TransformSettings.Event
    public static final String TransformSettings_STATE_REVERTED = "TransformSettings_STATE_REVERTED";
    /**
     * ROTATION is also a key suffix under OrientationSettings and StickerLayerSettings; the three
     * keys differ only in their model prefix.
     */
    public static final String TransformSettings_ROTATION = "TransformSettings_ROTATION";
    public static final String TransformSettings_HORIZONTAL_FLIP = "TransformSettings_HORIZONTAL_FLIP";
    public static final String TransformSettings_ASPECT = "TransformSettings_ASPECT";
    public static final String TransformSettings_CROP_RECT = "TransformSettings_CROP_RECT";
    /**
     * TransformSettings_CROP_RECT is a leading part of this key's text, the same case as ROTATION
     * and ROTATION_CW above.
     */
    public static final String TransformSettings_CROP_RECT_TRANSLATE = "TransformSettings_CROP_RECT_TRANSLATE";
    public static final String TransformSettings_PREVIEW_DIRTY = "TransformSettings_PREVIEW_DIRTY";

    // BrushLayerSettings.Event
    public static final String BrushLayerSettings_STATE_REVERTED = "BrushLayerSettings_STATE_REVERTED";
    /**
     * BrushLayerSettings and StickerLayerSettings follow the same model-prefix rule as the state
     * models above, so their keys are built the same way.
     */
    public static final String BrushLayerSettings_EDITING = "BrushLayerSettings_EDITING";
    public static final String BrushLayerSettings_BRUSH = "BrushLayerSettings_BRUSH";

    // StickerLayerSettings.Event
    public static final String StickerLayerSettings_STATE_REVERTED = "StickerLayerSettings_STATE_REVERTED";
    public static final String StickerLayerSettings_SELECTED = "StickerLayerSettings_SELECTED";
    public static final String StickerLayerSettings_CONFIG = "StickerLayerSettings_CONFIG";
    public static final String StickerLayerSettings_POSITION = "StickerLayerSettings_POSITION";
    public static final String StickerLayerSettings_FLIP_HORIZONTAL = "StickerLayerSettings_FLIP_HORIZONTAL";
    public static final String StickerLayerSettings_COLOR_FILTER = "StickerLayerSettings_COLOR_FILTER";
    public static final String StickerLayerSettings_INK_COLOR = "StickerLayerSettings_INK_COLOR";
    public static final String StickerLayerSettings_TINT_COLOR = "StickerLayerSettings_TINT_COLOR";
    /**
     * Any constant added must keep its value and its field name the same text, as every constant
     * here does, or the key in use would differ from what the name shows.
     */
    public static final String StickerLayerSettings_ROTATION = "StickerLayerSettings_ROTATION";
}
