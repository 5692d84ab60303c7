/*
 * Exercises the StateHandler event system: annotated listener methods, plain int callbacks, revert
 * and parcel round trips of settings, the editor menu's tool stack, and which thread a listener
 * runs on. The Listener records what it receives, either in calls or in its two thread fields.
 * Each test builds a fresh handler on a Robolectric activity, registers listeners, changes state
 * models and then checks those records. Calls marked for the main thread arrive only once the main
 * looper is idled, so the order of steps matters there.
 */
package ly.img.android.sdk.models.state.manager;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ly.img.android.sdk.models.state.ColorAdjustmentSettings;
import ly.img.android.sdk.models.state.EditorMenuState;
import ly.img.android.sdk.models.state.FilterSettings;
import ly.img.android.sdk.models.state.FocusSettings;
import ly.img.android.sdk.models.state.ImgLyConfig;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.models.state.layer.FocusLayerSettings;
import ly.img.android.sdk.tools.EditorToolMenu;
import ly.img.android.sdk.tools.FocusEditorTool;
import ly.img.android.sdk.tools.TransformEditorTool;
import ly.img.android.test.Fixtures;
import ly.img.sdk.android.events.Events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class StateEventsTest {

    /**
     * calls is asserted right after each setter returns, so the methods that add to it are
     * expected to run before the setter returns. The thread fields are volatile because they are
     * written on the main looper or a work thread and read by the test.
     */
    public static class Listener {
        final List<Object> calls = new ArrayList<>();
        volatile Thread mainCall;
        volatile Thread workCall;

        /**
         * The handler supplies both parameters, and the test checks that they are the very
         * instances getStateModel returns.
         */
        @OnEvent(Events.ColorAdjustmentSettings_CONTRAST)
        void onContrast(ColorAdjustmentSettings settings, EditorMenuState menu) {
            calls.add(settings);
            calls.add(menu);
        }

        @OnEvent(Events.ColorAdjustmentSettings_STATE_REVERTED)
        void onReverted() {
            calls.add("reverted");
        }

        /**
         * Expected on the main looper even when the change is made on a worker thread.
         */
        @MainThreadEventCall
        @OnEvent(Events.FilterSettings_INTENSITY)
        void onIntensity() {
            mainCall = Thread.currentThread();
        }

        /**
         * Expected off the main thread, so the test has to wait for it.
         */
        @WorkThreadEventCall
        @OnEvent(Events.FilterSettings_FILTER)
        void onFilter() {
            workCall = Thread.currentThread();
        }

        /**
         * Bound to FocusSettings as a whole rather than to one named event; setIntensity and
         * setMode below each add one entry.
         */
        @OnStateEvent(state = FocusSettings.class)
        void onFocus(FocusSettings settings) {
            calls.add(settings);
        }
    }

    @Test
    public void listenerRevertParcelAndToolStack() {
        StateHandler stateHandler = Fixtures.stateHandler(Fixtures.activity());
        Listener listener = new Listener();
        stateHandler.registerEventListener(listener);
        ColorAdjustmentSettings settings = stateHandler.getStateModel(ColorAdjustmentSettings.class);
        EditorMenuState menu = stateHandler.getStateModel(EditorMenuState.class);

        // No listener method is bound to brightness, so the two setters add only the contrast
        // pair.
        settings.setContrast(0.5f).setBrightness(0.25f);
        assertEquals(2, listener.calls.size());
        assertSame(settings, listener.calls.get(0));
        assertSame(menu, listener.calls.get(1));

        // The revert puts contrast and brightness back to 0 and delivers "reverted" as the third
        // entry after the contrast pair.
        settings.revertState();
        assertEquals(0f, settings.getContrast(), 0f);
        assertEquals(0f, settings.getBrightness(), 0f);
        assertEquals("reverted", listener.calls.get(2));

        settings.setContrast(0.5f).setSaturation(0.75f);
        settings.setExposure(0.7f);
        settings.setClarity(0.5f);
        settings.setShadow(0.25f);
        settings.setHighlight(-0.25f);
        Parcel parcel = Parcel.obtain();
        settings.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at its end, so it is rewound before the copy is
        // read.
        parcel.setDataPosition(0);
        ColorAdjustmentSettings copy = ColorAdjustmentSettings.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(0.5f, copy.getContrast(), 0f);
        assertEquals(0.75f, copy.getSaturation(), 0f);
        assertEquals(0.7f, copy.getExposure(), 0f);
        assertEquals(0.5f, copy.getClarity(), 0f);
        assertEquals(0.25f, copy.getShadow(), 0f);
        assertEquals(-0.25f, copy.getHighlight(), 0f);
        // A parcelled copy comes back unfrozen; only createFrozenCopy yields a frozen one.
        assertFalse(copy.isFrozen());
        assertTrue(settings.createFrozenCopy().isFrozen());

        // Tools come from the config; leaving with revert restores what the tool edited.
        List<?> tools = stateHandler.getStateModel(ImgLyConfig.class).getTools();
        // The casts rely on the config's order: index 1 is the focus tool and index 0 the
        // transform tool.
        FocusEditorTool focusTool = (FocusEditorTool) tools.get(1);
        menu.setToolByClass(FocusEditorTool.class);
        assertSame(focusTool, menu.getCurrentTool());
        FocusSettings focus = stateHandler.getStateModel(FocusSettings.class);
        focus.setIntensity(0.9f);
        // With true, the tool's edits are reverted: intensity 0.9 goes back to 0.5, and the stack
        // drops to the menu alone.
        menu.popTool(true);
        assertEquals(1, menu.getToolStack().size());
        assertTrue(menu.getCurrentTool() instanceof EditorToolMenu);
        assertEquals(0.5f, focus.getIntensity(), 0f);

        TransformEditorTool transformTool = (TransformEditorTool) tools.get(0);
        menu.pushTool(transformTool);
        // Pushing the tool that is already on top adds nothing, so the menu plus one transform
        // gives 2.
        menu.pushTool(transformTool);
        assertEquals(2, menu.getToolStack().size());
        // Drops everything above the menu entry.
        menu.resetToMenu();
        assertEquals(1, menu.getToolStack().size());
        // A pop takes the top, also when the same tool is lower in the stack.
        menu.pushTool(transformTool);
        menu.pushTool(focusTool);
        menu.pushTool(transformTool);
        // The stack holds menu, transform, focus, transform; false pops without reverting, and the
        // 4 entries become 3.
        menu.popTool(false);
        assertSame(focusTool, menu.getCurrentTool());
        assertEquals(3, menu.getToolStack().size());
        menu.resetToMenu();

        LayerListSettings layers = stateHandler.getStateModel(LayerListSettings.class);
        layers.addLayer(new FocusLayerSettings());
        // Selecting the focus layer opens its tool, so the configured focus tool becomes current.
        layers.setSelectedLayer(layers.getLayers().get(0));
        assertSame(focusTool, menu.getCurrentTool());
        // The selected layer comes back as the list's own entry.
        parcel = Parcel.obtain();
        layers.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        LayerListSettings layersCopy = LayerListSettings.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertSame(layersCopy.getLayers().get(0), layersCopy.getSelectedLayer());
    }

    @Test
    public void threadsStateEventsAndMissingHandler() throws Exception {
        Activity activity = Fixtures.activity();
        final StateHandler stateHandler = Fixtures.stateHandler(activity);
        // A wrapper around the activity still resolves to the activity's handler, while the
        // application context has none and throws.
        assertSame(stateHandler, StateHandler.findInContext(new ContextWrapper(activity)));
        try {
            StateHandler.findInContext(new ContextWrapper(RuntimeEnvironment.getApplication()));
            fail("found a handler for a context without one");
        } catch (StateHandler.StateHandlerNotFoundException expected) {
        }

        final Listener listener = new Listener();
        stateHandler.registerEventListener(listener);
        // Registered twice on purpose; the counts further down show that each change still reaches
        // the listener only once.
        stateHandler.registerEventListener(listener);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                stateHandler.getStateModel(FilterSettings.class).setIntensity(0.5f);
            }
        });
        worker.start();
        // join completes the worker's change, but the main-thread method has only been posted:
        // mainCall stays null until the main looper is idled.
        worker.join();
        assertNull(listener.mainCall);
        ShadowLooper.idleMainLooper();
        assertSame(Looper.getMainLooper().getThread(), listener.mainCall);

        // The change is made on the test thread, yet the work-thread method runs elsewhere, so the
        // test polls for it.
        stateHandler.getStateModel(FilterSettings.class).setFilter(null);
        Fixtures.await("work thread call", () -> listener.workCall != null);
        assertNotSame(Looper.getMainLooper().getThread(), listener.workCall);

        FocusSettings focus = stateHandler.getStateModel(FocusSettings.class);
        focus.setIntensity(0.2f);
        focus.setMode(FocusEditorTool.MODE.RADIAL);
        // Two entries for two changes although the listener was registered twice; the filter
        // events above never add to calls.
        assertEquals(2, listener.calls.size());
        assertSame(focus, listener.calls.get(1));

        stateHandler.unregisterEventListener(listener);
        focus.setIntensity(0.3f);
        // After unregistering, a further change adds nothing.
        assertEquals(2, listener.calls.size());
    }

    @Test
    public void intChannelIdsAndHeldBackChanges() {
        StateHandler stateHandler = Fixtures.stateHandler(Fixtures.activity());
        final List<Integer> ids = new ArrayList<>();
        StateHandler.Callback callback = new StateHandler.Callback() {
            @Override
            public void onStateChanged(StateObservable stateObject, int reason) {
                ids.add(reason);
            }
        };
        // Plain callbacks get only the int reason, which is either an Event ordinal or one of the
        // StateObservable ID constants.
        stateHandler.registerCallback(callback);
        FilterSettings filter = stateHandler.getStateModel(FilterSettings.class);

        filter.setIntensity(0.5f);
        // revertState reports ID_REVERTED and then the STATE_REVERTED ordinal, giving four ids for
        // three calls.
        filter.revertState();
        filter.invalidate();
        assertEquals(Arrays.asList(FilterSettings.Event.INTENSITY.ordinal(), StateObservable.ID_REVERTED,
                FilterSettings.Event.STATE_REVERTED.ordinal(), StateObservable.ID_INVALIDATED), ids);

        ids.clear();
        // Two releases need two resumes, and changes in between are held back.
        stateHandler.releaseState();
        stateHandler.releaseState();
        filter.invalidate();
        filter.invalidate();
        stateHandler.resumeState();
        // After one resume the hold is still on, so nothing has arrived.
        assertTrue(ids.isEmpty());
        stateHandler.resumeState();
        // The two held-back invalidations arrive as a single ID_INVALIDATED.
        assertEquals(Collections.singletonList(StateObservable.ID_INVALIDATED), ids);

        stateHandler.unregisterCallback(callback);
        filter.invalidate();
        // Once unregistered, the callback misses the third invalidation, so the count stays 1.
        assertEquals(1, ids.size());
    }
}
