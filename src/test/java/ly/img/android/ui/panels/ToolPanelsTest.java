/*
 * Robolectric tests that drive three editor tool panels against one state handler: the sticker
 * picker, the sticker options bar and the font selector. Each test makes a tool current through
 * the menu state and attaches its panel to a frame layout that serves as the activity's content.
 * It then runs the main looper, taps or drags the panel's items, and checks both the rendered
 * lists and the layer and sticker state those taps change. The helpers reduce a list to a
 * comma-joined string of labels or texts, fetch an item's content view, and read a colour swatch's
 * centre pixel, so each assertion is a short comparison.
 */
package ly.img.android.ui.panels;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import ly.img.android.R;
import ly.img.android.sdk.models.config.TextStickerConfig;
import ly.img.android.sdk.models.state.EditorMenuState;
import ly.img.android.sdk.models.state.ImgLyConfig;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.models.state.layer.StickerLayerSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.tools.AbstractColorEditorTool;
import ly.img.android.sdk.tools.AbstractEditorTool;
import ly.img.android.sdk.tools.AbstractToolPanel;
import ly.img.android.sdk.tools.StickerEditorTool;
import ly.img.android.sdk.tools.StickerOptionsEditorTool;
import ly.img.android.sdk.tools.TextFontSelectionEditorTool;
import ly.img.android.test.Fixtures;

import static ly.img.android.test.Fixtures.tap;
import static org.junit.Assert.*;

/**
 * Native graphics mode lets bitmaps hold the pixels actually drawn, which the swatch reads below
 * depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolPanelsTest {

    /**
     * State models and the panel host are rebuilt before every test from a new activity and state
     * handler, so no test sees another's layers or tool stack.
     */
    private EditorMenuState menu;
    private LayerListSettings layers;
    private ImgLyConfig config;
    private FrameLayout container;

    @Before
    public void setUp() {
        Activity activity = Fixtures.activity();
        StateHandler stateHandler = Fixtures.stateHandler(activity);
        menu = stateHandler.getStateModel(EditorMenuState.class);
        layers = stateHandler.getStateModel(LayerListSettings.class);
        config = stateHandler.getStateModel(ImgLyConfig.class);
        // Panels attach into this container; the sticker test's final check relies on its child
        // count dropping back to zero when the tool changes.
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    @SuppressWarnings("unchecked")
    private <T extends AbstractEditorTool> T show(Class<T> toolClass, AbstractToolPanel<T> panel) {
        menu.setToolByClass(toolClass);
        T tool = (T) menu.getCurrentTool();
        panel.attach(container, tool);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return tool;
    }

    /**
     * Appends each attached child's label text and a comma, or "-" for a child with no label view;
     * two labels around a spacer give "A,-,B,". Only children currently attached to the list are
     * read.
     */
    private static String labels(ViewGroup list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.label);
            b.append(label != null ? label.getText() : "-").append(',');
        }
        return b.toString();
    }

    /**
     * Returns the content view inside the child at the index; taps and selection checks go to it
     * rather than to the row root.
     */
    private static View item(ViewGroup list, int index) {
        return list.getChildAt(index).findViewById(R.id.contentHolder);
    }

    @Test
    public void stickerPanelAddsTheTappedSticker() {
        // The grid is checked fully on screen, and then a tapped grid item must become the
        // selected layer, switch to the options tool and remove the panel.
        show(StickerEditorTool.class, new StickerToolPanel());
        ViewGroup categories = container.findViewById(R.id.optionList);
        RecyclerView grid = container.findViewById(R.id.grid);
        // The default selection is category 0, whose content fills the grid.
        assertEquals("Shapes,Pictures,", labels(categories));
        assertEquals("Fill,Swatch,", labels(grid));
        assertTrue(item(categories, 0).isSelected());
        Rect shown = new Rect();
        assertTrue(grid.getGlobalVisibleRect(shown));
        // A visible rect as tall as the grid shows the container does not clip it.
        assertEquals(grid.getHeight(), shown.height());

        // Tapping another category repopulates the same grid rather than adding a new one.
        tap(item(categories, 1));
        assertEquals("Photo,Checkers,", labels(grid));
        tap(item(grid, 1));
        StickerLayerSettings sticker = (StickerLayerSettings) layers.getSelectedLayer();
        assertTrue(layers.getLayers().contains(sticker));
        // Identity check: the new layer holds the very config object at category 1, index 1, the
        // item just tapped.
        assertSame(config.getStickerLists().get(1).getStickerList().get(1), sticker.getStickerConfig());
        assertTrue(menu.getCurrentTool() instanceof StickerOptionsEditorTool);
        // Moving on to the options tool detaches this panel from the container.
        assertEquals(0, container.getChildCount());
    }

    /**
     * Builds a layer from the sticker config at category and index and adds it without selecting
     * it; successive calls set the layer order.
     */
    private StickerLayerSettings addSticker(int category, int index) {
        StickerLayerSettings sticker = new StickerLayerSettings(config.getStickerLists().get(category).getStickerList().get(index));
        layers.addLayer(sticker);
        return sticker;
    }

    /**
     * Taps option 0, which makes a colour tool current, sets the colour on that tool, pops it and
     * lets the looper run. It then returns the swatch pixel, so the caller sees what the option
     * list shows afterwards.
     */
    private int pickColor(ViewGroup options, int color) {
        tap(item(options, 0));
        ((AbstractColorEditorTool) menu.getCurrentTool()).setColor(color);
        menu.popTool(false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return swatch(options);
    }

    /**
     * Reads the centre pixel of the first option's image; the image drawable must be a
     * BitmapDrawable or the cast fails.
     */
    private static int swatch(ViewGroup options) {
        Bitmap swatch = ((BitmapDrawable) ((ImageView) options.getChildAt(0).findViewById(R.id.image)).getDrawable()).getBitmap();
        return swatch.getPixel(swatch.getWidth() / 2, swatch.getHeight() / 2);
    }

    /**
     * The fixed width of 400dp gives the quick-option row a known width for the edge checks.
     */
    @Test
    @Config(qualifiers = "w400dp")
    public void stickerOptionsActOnTheSelectedSticker() {
        // Layer order is photo, tint, ink, and ink is selected first; the names match the colour
        // each one takes later.
        StickerLayerSettings photo = addSticker(1, 0);
        StickerLayerSettings tint = addSticker(0, 1);
        StickerLayerSettings ink = addSticker(0, 0);
        layers.setSelectedLayer(ink);
        show(StickerOptionsEditorTool.class, new StickerOptionToolPanel());
        ViewGroup quick = container.findViewById(R.id.quickOptionList);
        ViewGroup options = container.findViewById(R.id.optionList);
        View optionBar = container.findViewById(R.id.optionBar);
        // The two "-" entries are the space fills, which have no label.
        assertEquals("Add,-,Flip V,Straighten,To front,-,Delete,", labels(quick));
        // The two space fills share the free width: Add at the left end, Delete at the right end.
        assertEquals(0, quick.getChildAt(0).getLeft());
        assertEquals(quick.getWidth(), quick.getChildAt(6).getRight());
        // The option bar is shown for the ink sticker.
        assertEquals(View.VISIBLE, optionBar.getVisibility());

        // Flip V on an unrotated sticker sets rotation to 180 plus a horizontal flip; the two
        // together mirror the sticker vertically.
        tap(item(quick, 2));
        assertEquals(180f, ink.getRotation(), 0f);
        assertTrue(ink.createScaleContext(new Rect()).isHorizontalFlipped());
        // Straighten from 100 degrees gives 90, the nearest multiple of 90.
        ink.setRotation(100);
        tap(item(quick, 3));
        assertEquals(90f, ink.getRotation(), 0f);
        // Moving photo to the front first gives tint, ink, photo, so To front must move ink back
        // to index 2.
        layers.bringToFront(photo);
        tap(item(quick, 4));
        assertSame(ink, layers.getLayers().get(2));
        assertEquals(Color.RED, pickColor(options, Color.RED));
        assertEquals(Color.RED, ink.getInkColor());

        // The same option list follows the new selection: on the tint sticker the colour goes to
        // the tint colour and its ink colour stays 0.
        layers.setSelectedLayer(tint);
        assertEquals(Color.BLUE, pickColor(options, Color.BLUE));
        assertEquals(Color.BLUE, tint.getTintColor());
        assertEquals(0, tint.getInkColor());
        layers.setSelectedLayer(photo);
        // A photo sticker hides the whole option bar.
        assertEquals(View.GONE, optionBar.getVisibility());
        // Delete removes photo from tint, photo, ink, leaving tint, ink, and clears the selection.
        tap(item(quick, 6));
        assertEquals(Arrays.asList(tint, ink), layers.getLayers());
        assertNull(layers.getSelectedLayer());

        layers.setSelectedLayer(ink);
        // A fresh panel for the re-selected ink sticker must read back the colour stored earlier.
        show(StickerOptionsEditorTool.class, new StickerOptionToolPanel());
        // The ink sticker's swatch shows its ink colour again.
        assertEquals(Color.RED, swatch(container.findViewById(R.id.optionList)));
        // Add, at index 0, returns to the sticker picker tool.
        tap(item(container.findViewById(R.id.quickOptionList), 0));
        assertTrue(menu.getCurrentTool() instanceof StickerEditorTool);
    }

    /**
     * Like labels, but reads the given text view inside each item's content view and adds "*" to
     * selected items, so "A*,B," means the first is selected. A child lacking that view makes it
     * throw.
     */
    private static String texts(ViewGroup list, int id) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = item(list, i);
            b.append(((TextView) item.findViewById(id)).getText()).append(item.isSelected() ? "*," : ",");
        }
        return b.toString();
    }

    @Test
    public void fontPanelSetsTheTappedFont() {
        // Adding the text sticker through the sticker tool makes it the selected layer that the
        // font tool then edits.
        menu.setToolByClass(StickerEditorTool.class);
        ((StickerEditorTool) menu.getCurrentTool()).addTextSticker(
                new TextStickerConfig("Hello", Paint.Align.CENTER, config.getFonts().get(0), Color.WHITE, 0));
        StickerLayerSettings sticker = (StickerLayerSettings) layers.getSelectedLayer();
        show(TextFontSelectionEditorTool.class, new TextFontOptionToolPanel());
        ViewGroup small = container.findViewById(R.id.optionList);
        ViewGroup big = container.findViewById(R.id.bigFontList);
        // The small list pairs each font name with an "Ag" sample, while the big list previews the
        // sticker's own text; both mark font 0, the sticker's font, as selected.
        assertEquals("Sans*,Sans Bold,Serif,Mono,", texts(small, R.id.label));
        assertEquals("Ag*,Ag,Ag,Ag,", texts(small, R.id.text));
        assertEquals("Hello*,Hello,Hello,Hello,", texts(big, R.id.text));
        // The sample for font 1 is drawn with a bold typeface.
        assertEquals(Typeface.BOLD, ((TextView) item(small, 1).findViewById(R.id.text)).getTypeface().getStyle());

        tap(item(small, 2));
        // The tap replaces only the font; the text stays "Hello".
        assertEquals(config.getFonts().get(2), ((TextStickerConfig) sticker.getStickerConfig()).getFont());
        assertEquals("Hello", ((TextStickerConfig) sticker.getStickerConfig()).getText());
        assertEquals("Sans,Sans Bold,Serif*,Mono,", texts(small, R.id.label));
        assertEquals("Hello,Hello,Hello*,Hello,", texts(big, R.id.text));

        View expand = container.findViewById(R.id.expandView);
        Rect shown = new Rect();
        // The big list starts collapsed, entirely off screen.
        assertFalse(big.getGlobalVisibleRect(shown));
        // The handle is the strip of the expand view not covered by the list. A 300 px view
        // holding a 250 px list, for example, leaves 50 px, so the drag starts 25 px above the
        // bottom and moves up by 250.
        int handle = expand.getHeight() - big.getHeight();
        Fixtures.drag(expand, 100, expand.getHeight() - handle / 2f, 0, -big.getHeight());
        assertTrue(big.getGlobalVisibleRect(shown));
        assertEquals(big.getHeight(), shown.height());
        tap(item(big, 3));
        assertEquals(config.getFonts().get(3), ((TextStickerConfig) sticker.getStickerConfig()).getFont());
        assertEquals("Sans,Sans Bold,Serif,Mono*,", texts(small, R.id.label));
        assertEquals("Hello,Hello,Hello,Hello*,", texts(big, R.id.text));
        // Picking from the big list collapses it again.
        assertFalse(big.getGlobalVisibleRect(shown));
    }
}
