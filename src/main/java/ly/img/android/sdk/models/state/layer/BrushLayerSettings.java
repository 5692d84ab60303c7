package ly.img.android.sdk.models.state.layer;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.sdk.brush.models.Brush;
import ly.img.android.sdk.brush.models.Painting;
import ly.img.android.sdk.layer.PaintLayer;
import ly.img.android.sdk.layer.base.LayerI;
import ly.img.android.sdk.models.constant.EditMode;
import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.models.state.manager.OnEvent;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.tools.AbstractEditorTool;
import ly.img.android.sdk.tools.BrushEditorTool;
import ly.img.sdk.android.events.Events;

/**
 * Holds the brush painting, the brush new strokes are drawn with, and whether the brush mode is
 * on. The brush mode follows the edit mode of the {@link EditorShowState}.
 * <p>
 * Fires Events from {@link BrushLayerSettings.Event}
 */
public class BrushLayerSettings extends Settings<BrushLayerSettings.Event> implements LayerListSettings.LayerSettings {
    /**
     * Events this class can fire.
     */
    public enum Event {
        STATE_REVERTED,
        EDITING,
        BRUSH,
    }

    public static final Parcelable.Creator<BrushLayerSettings> CREATOR =
            new Parcelable.Creator<BrushLayerSettings>() {
                @Override
                public BrushLayerSettings createFromParcel(Parcel in) {
                    return new BrushLayerSettings(in);
                }

                @Override
                public BrushLayerSettings[] newArray(int size) {
                    return new BrushLayerSettings[size];
                }
            };

    /**
     * The brush until one is set: 20 image pixels wide, half hard, opaque white.
     */
    private static final float DEFAULT_SIZE = 20f;
    private static final float DEFAULT_HARDNESS = 0.5f;
    private static final int DEFAULT_COLOR = Color.WHITE;

    /**
     * One painting for the whole life of this entry, so callers can keep the reference.
     */
    private final Painting painting;
    private Brush brush = new Brush(DEFAULT_SIZE, DEFAULT_HARDNESS, DEFAULT_COLOR);
    private boolean editing = false;
    private boolean selected = false;
    private PaintLayer layer;

    public BrushLayerSettings() {
        super(Event.class);
        painting = new Painting();
    }

    /**
     * The strokes are not parceled; a restored entry starts with an empty painting.
     */
    protected BrushLayerSettings(Parcel in) {
        super(in);
        painting = new Painting();
        // The read order must match writeToParcel: size, hardness, color.
        brush = new Brush(in.readFloat(), in.readFloat(), in.readInt());
    }

    /**
     * @return true while the brush mode is on and the brush layer takes every touch
     */
    public boolean isEditing() {
        return editing;
    }

    public Painting getPainting() {
        return painting;
    }

    /**
     * @return the brush the next stroke starts with
     */
    public Brush getBrush() {
        return brush;
    }

    /**
     * Every call fires BRUSH, even when the same brush is set again.
     */
    public BrushLayerSettings setBrush(Brush brush) {
        this.brush = brush;
        dispatchEvent(Event.BRUSH);
        return this;
    }

    @OnEvent(Events.EditorShowState_EDIT_MODE)
    protected void onEditModeChanged(EditorShowState showState) {
        // The brush mode is on only in the BRUSH edit mode; any other mode turns it off.
        boolean editing = showState.getEditMode() == EditMode.BRUSH;
        // EDITING fires only when the mode actually flips, so repeated edit mode events with no
        // change stay silent.
        if (this.editing != editing) {
            this.editing = editing;
            dispatchEvent(Event.EDITING);
        }
    }

    @Override
    public LayerI getLayer() {
        return layer;
    }

    /**
     * @return the paint layer of this entry, made once for the context
     */
    @Override
    public synchronized LayerI createLayer(Context context) {
        // A new layer is made only when there is none or the context is a different object;
        // otherwise the same layer, with its state, is returned.
        if (layer == null || layer.getContext() != context) {
            layer = new PaintLayer(context, this);
        }
        return layer;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public Class<? extends AbstractEditorTool> getToolClass() {
        return BrushEditorTool.class;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written in the order the Parcel constructor reads them: size, hardness, colour.
        dest.writeFloat(brush.getSize());
        dest.writeFloat(brush.getHardness());
        dest.writeInt(brush.getColor());
    }
}
