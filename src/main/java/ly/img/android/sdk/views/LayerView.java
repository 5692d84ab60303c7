/*
 * Shows the editor's layers as child views over the image and keeps them in step with
 * LayerListSettings. refreshList adds and removes children to match the list, and
 * updateDrawingOrder maps list order onto child indexes, so getChildDrawingOrder draws them in
 * list order. Touches are mapped through the show-state transformation and sent to the brush
 * layer, the hit-tested layer or all layers. Layers with pending redraws get an operator id and
 * run together through SyncedOperators. scheduleSync, syncLayers and onResults hand one run along
 * at a time. Binding inserts five fixed layer settings at list positions 0 to 4, and unbinding
 * removes them.
 */
package ly.img.android.sdk.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ly.img.android.sdk.layer.base.LayerI;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.models.state.TransformSettings;
import ly.img.android.sdk.models.state.layer.BrushLayerSettings;
import ly.img.android.sdk.models.state.layer.FocusLayerSettings;
import ly.img.android.sdk.models.state.layer.FrameLayerSettings;
import ly.img.android.sdk.models.state.layer.PictureLayerSettings;
import ly.img.android.sdk.models.state.manager.MainThreadEventCall;
import ly.img.android.sdk.models.state.manager.OnEvent;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.operator.SyncedOperators;
import ly.img.android.sdk.utils.TransformedMotionEvent;
import ly.img.android.sdk.views.abstracts.ImgLyUIFrameContainer;
import ly.img.sdk.android.events.Events;

public class LayerView extends ImgLyUIFrameContainer implements SyncedOperators.Callback {
    /**
     * Next operator id; ids are never reused, even after a layer is removed.
     */
    private int nextId = 0;
    /**
     * Set when a sync is asked for while one runs, so onResults starts another; volatile, so a
     * write on one thread is seen on the others.
     */
    private volatile boolean updatePending = false;
    /**
     * True from scheduleSync until onResults, or until syncLayers finds nothing to run.
     */
    private volatile boolean syncing = false;
    private LayerListSettings layerListSettings;
    private EditorShowState showState;
    /**
     * Shared by reference with each layer; setImageRect swaps it for the show state's rect and
     * hands the new one out.
     */
    private Rect imageRect;
    private BrushLayerSettings brushSettings;
    private FrameLayerSettings frameSettings;
    private FocusLayerSettings focusSettings;
    private PictureLayerSettings pictureSettings;
    private TransformSettings transformSettings;
    private Transformation transformation;
    private int[] childDrawingOrder;
    private SyncedOperators syncedOperators;
    /**
     * Kept as inverses of each other: syncLayers fills both maps and removeLayer clears both.
     */
    private Map<LayerI, Integer> layerIds;
    private Map<Integer, LayerI> idLayers;

    {
        // Runs before every constructor body; brushSettings and transformSettings are taken from
        // the state handler on bind instead.
        imageRect = new Rect();
        transformation = new Transformation();
        childDrawingOrder = new int[0];
        syncedOperators = new SyncedOperators();
        layerIds = new HashMap<>();
        idLayers = new HashMap<>();
        frameSettings = new FrameLayerSettings();
        focusSettings = new FocusLayerSettings();
        pictureSettings = new PictureLayerSettings();
    }

    public LayerView(Context context) {
        this(context, null);
    }

    public LayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setChildrenDrawingOrderEnabled(true);
        // Empty placeholder child at index 0
        super.addView(new ViewStub(getContext()), 0);
    }

    private void updateDrawingOrder() {
        List<LayerListSettings.LayerSettings> layerSettingsList = layerListSettings.getLayers();
        // One slot more than there are layers, and the last slot stays 0. Layers whose views sit
        // at child indexes 2 and 1 give [2, 1, 0]: the first layer, then the second, then the
        // placeholder.
        int[] childDrawingOrder = new int[layerSettingsList.size() + 1];
        for (int i = 0; i < layerSettingsList.size(); i++) {

            int index = 0;
            if (layerSettingsList.size() > i) {
                LayerI layer = layerSettingsList.get(i).getLayer();
                if (layer != null) {
                    // A layer that is itself a view is its own child; any other layer supplies a
                    // view. A layer without a matching child also maps to index 0.
                    View view = (layer instanceof View) ? (View) layer : layer.getView(getContext());
                    int childIndex = indexOfChild(view);
                    if (childIndex > -1) {
                        index = childIndex;
                    }
                }
            }
            childDrawingOrder[i] = index;
        }
        this.childDrawingOrder = childDrawingOrder;
    }

    public void scheduleSync() {
        // Copying syncing into updatePending means a call during a running sync only marks it
        // pending. A call while idle clears any old pending mark and starts a new sync.
        updatePending = syncing;
        if (!updatePending) {
            syncing = true;
            // Posted to the UI thread; calls made before it runs only set the pending mark, which
            // causes one more sync after the results.
            post(new Runnable() {
                @Override
                public void run() {
                    syncLayers();
                }
            });
        }
    }

    @Override
    public void onResults(ArrayList<SyncedOperators.SyncResult> results) {
        // Cleared before the pending check, so scheduleSync starts a new run instead of marking it
        // pending again.
        syncing = false;
        for (SyncedOperators.SyncResult result : results) {
            // A layer removed while its operator ran has no entry any more.
            LayerI layer = idLayers.get(result.getOperatorId());
            if (layer != null) {
                layer.onSourceRequestAnswer(result.getAnswer());
            }
        }
        // All requests that arrived during the run are served by a single follow-up sync.
        if (updatePending) scheduleSync();
    }

    protected void removeLayer(LayerI layer) {
        if (layer != null) {
            // Passes through this class's removeView, which fades the view out before detaching
            // it.
            super.removeView(layer.getView(getContext()));
            idLayers.remove(layerIds.get(layer));
            // Drops the id both ways, so later results for this layer are ignored in onResults.
            layerIds.remove(layer);
        }
    }

    public boolean handleTouch(TransformedMotionEvent event) {
        // Reported before any routing, even when the view is disabled.
        if (event.isDoubleTap()) {
            showState.notifyLayerDoubleTapped();
        }

        // While the brush is editing, every event goes to the brush layer, even when the view is
        // disabled.
        if (brushSettings.isEditing()) {
            brushSettings.createLayer(getContext()).onMotionEvent(event);
        } else {
            // A disabled view still consumes the event, so nothing behind it receives the gesture.
            if (!isEnabled())
                return true;

            LayerListSettings.LayerSettings selectedLayer = layerListSettings.getSelectedLayer();

            if (event.isTouchStart()) {
                List<LayerListSettings.LayerSettings> list = layerListSettings.getLayers();
                selectedLayer = null;
                // Hit-tests from the end of the list down, so later entries, which draw on top,
                // get the first chance. The first layer that claims the touch becomes selected,
                // and if none claims it the selection is cleared.
                for (int i = list.size() - 1; i >= 0; i--) {
                    LayerListSettings.LayerSettings layerState = list.get(i);
                    LayerI layerI = layerState.createLayer(getContext());

                    if (layerI.handleMotionEvent(event)) {
                        selectedLayer = layerState;
                        break;
                    }

                }
                layerListSettings.setSelectedLayer(selectedLayer);

            }
            // Every event of a gesture, its start included, goes to the selected layer, or to every
            // layer when none is selected.
            LayerI editorLayerI = selectedLayer != null ? selectedLayer.createLayer(getContext()) : null;

            if (editorLayerI != null) {
                editorLayerI.onMotionEvent(event);
            } else {
                for (LayerI layerI : getLayers()) {
                    layerI.onMotionEvent(event);
                }
            }
        }

        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onUnbindStateHandler(StateHandler stateHandler) {
        super.onUnbindStateHandler(stateHandler);
        // Removes the five settings that onBindStateHandler inserted.
        layerListSettings.removeLayer(pictureSettings);
        layerListSettings.removeLayer(focusSettings);
        layerListSettings.removeLayer(frameSettings);
        layerListSettings.removeLayer(brushSettings);
        layerListSettings.removeLayer(transformSettings);
    }

    /**
     * Final overloads keep subclasses from changing how children are added; layer views come in
     * through addLayer, which calls super.addView directly.
     */
    @Override
    @Deprecated
    public final void addView(View child) {
        super.addView(child);
    }

    @Override
    @Deprecated
    public final void addView(View child, int index) {
        super.addView(child, index);
    }

    @Override
    @Deprecated
    public final void addView(View child, int width, int height) {
        super.addView(child, width, height);
    }

    @Override
    @Deprecated
    public final void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
    }

    @Override
    @Deprecated
    public final void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
    }

    public void syncLayers() {
        ArrayList<Integer> ids = new ArrayList<>();
        // Only layers with a pending redraw take part. A layer seen for the first time gets the
        // next id, and its operator is registered under that id; a first sync with two dirty
        // layers registers ids 0 and 1 and runs both.
        for (LayerI layer : getLayers()) {
            if (layer.hasPendingRedraw()) {
                Integer id = layerIds.get(layer);
                if (id == null) {
                    id = nextId++;
                    syncedOperators.addOperator(id, layer.createOperator(getStateHandler()));
                    layerIds.put(layer, id);
                    idLayers.put(id, layer);
                }
                ids.add(id);
            }
        }

        if (ids.size() > 0) {
            syncedOperators.runAll(this, false, ids.toArray(new Integer[ids.size()]));
        } else {
            // With nothing to run no result comes back, so the flag is cleared here and the next
            // scheduleSync can start at once.
            syncing = false;
        }
    }

    protected void addLayer(LayerI layer) {
        if (layer != null) {
            // Each layer gets the shared image rect and transformation; a layer without a view
            // gets these but adds no child, and any view fills the parent.
            layer.setLayerContainerCallback(this);
            layer.setImageRect(imageRect);
            layer.setTransformation(transformation);
            View view = layer.getView(getContext());
            if (view != null)
                super.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    protected void onBindStateHandler(StateHandler stateHandler) {
        layerListSettings = stateHandler.getStateModel(LayerListSettings.class);
        showState = stateHandler.getStateModel(EditorShowState.class);
        brushSettings = stateHandler.getStateModel(BrushLayerSettings.class);
        transformSettings = stateHandler.getStateModel(TransformSettings.class);

        // The fixed positions put the picture first, so it draws at the bottom. The transform
        // comes last, so it draws on top and is hit-tested first.
        layerListSettings.addLayerAt(0, pictureSettings);
        layerListSettings.addLayerAt(1, focusSettings);
        layerListSettings.addLayerAt(2, frameSettings);
        layerListSettings.addLayerAt(3, brushSettings);
        layerListSettings.addLayerAt(4, transformSettings);

        transformation = showState.getTransformation();
    }

    @Override
    @Deprecated
    public final void bringChildToFront(View child) {
        super.bringChildToFront(child);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Android asks which child to draw at position i; positions past the array draw child 0,
        // the placeholder.
        return childDrawingOrder.length > i ? childDrawingOrder[i] : 0;
    }

    public ArrayList<LayerI> getLayers() {
        // Only children that implement LayerI count, so the placeholder and any other view are
        // skipped; the result follows child order.
        ArrayList<LayerI> list = new ArrayList<>(getChildCount());
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof LayerI) {
                list.add((LayerI) child);
            }
        }
        return list;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Disposes the layers' operators once a running sync is done.
        syncedOperators.clear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Wraps the raw event with the show-state transformation matrix before any layer sees it.
        return handleTouch(new TransformedMotionEvent(ev, transformation.getMatrix()));
    }

    @MainThreadEventCall
    @OnEvent(Events.EditorShowState_TRANSFORMATION)
    public void onTransformationChanged() {
        // Each layer gets the new reference, since layers keep the object they were given.
        transformation = showState.getTransformation();
        for (LayerI layer : getLayers()) {
            layer.setTransformation(transformation);
        }
    }

    @MainThreadEventCall
    @OnEvent(Events.LayerListSettings_LAYER_LIST)
    protected void refreshList() {
        // Layers are matched with contains, so settings whose createLayer returns the same layer
        // each time keep their existing child.
        List<LayerListSettings.LayerSettings> layerStates = layerListSettings.getLayers();
        ArrayList<LayerI> oldLayers = getLayers();
        HashMap<LayerI, LayerListSettings.LayerSettings> newLayerSettingsMap = new HashMap<>();

        for (LayerListSettings.LayerSettings layerState : layerStates) {
            LayerI newLayer = layerState.createLayer(getContext());
            newLayerSettingsMap.put(newLayer, layerState);
            if (!oldLayers.contains(newLayer)) {
                addLayer(newLayer);
            }
        }

        for (LayerI layer : oldLayers) {
            if (!newLayerSettingsMap.containsKey(layer)) {
                removeLayer(layer);
            }
        }

        // Recomputed after the children change, because it reads their current indexes.
        updateDrawingOrder();
        invalidate();

    }

    @Override
    public void removeView(final View view) {
        // Fades and shrinks the view to nothing over 500 ms. The view stays a child until the
        // animation ends, and Android calls onAnimationEnd after a cancel as well.
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), 0f),
                ObjectAnimator.ofFloat(view, "scaleX", view.getScaleX(), 0f),
                ObjectAnimator.ofFloat(view, "scaleY", view.getScaleY(), 0f)

        );
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                LayerView.super.removeView(view);
            }
        });

        set.setDuration(500);
        set.start();
    }

    @MainThreadEventCall
    @OnEvent(Events.EditorShowState_IMAGE_RECT)
    protected void setImageRect(EditorShowState showState) {
        // Like the transformation, the new rect is handed to each layer, because layers keep the
        // object they were given.
        imageRect = showState.getImageRect();
        for (LayerI layer : getLayers()) {
            layer.setImageRect(imageRect);
        }
    }

}
