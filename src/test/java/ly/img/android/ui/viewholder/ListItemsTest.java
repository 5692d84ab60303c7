/*
 * Robolectric test that binds one item of each list kind through DataSourceListAdapter into a
 * horizontal list and checks what each view holder shows and how selection changes it. Small
 * test-only configs supply filters with and without intensity, a colour option and a divider. The
 * click listener writes a tapped filter and an intensity of 0.42 into the filter settings, which
 * the intensity item then shows as a percentage.
 */
package ly.img.android.ui.viewholder;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import ly.img.android.R;
import ly.img.android.sdk.filter.ImageFilter;
import ly.img.android.sdk.models.config.AbstractConfig;
import ly.img.android.sdk.models.config.CropAspectConfig;
import ly.img.android.sdk.models.config.ImageStickerConfig;
import ly.img.android.sdk.models.config.SpaceFill;
import ly.img.android.sdk.models.config.interfaces.ColorConfigInterface;
import ly.img.android.sdk.models.state.FilterSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.test.Fixtures;
import ly.img.android.ui.adapter.DataSourceListAdapter;
import ly.img.android.ui.widgets.HorizontalListView;

import static ly.img.android.test.Fixtures.tap;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ListItemsTest {

    /**
     * A minimal filter that takes its name from a string resource and always uses the same preview
     * drawable.
     */
    static class Filter extends ImageFilter {
        Filter(int name) {
            super(name, R.drawable.imgly_filter_preview_photo);
        }
    }

    /**
     * Adds only the FilterConfigIntensity interface; the test expects its item to show the
     * intensity value and the plain filter's item not to.
     */
    static class IntensityFilter extends Filter implements ImageFilter.FilterConfigIntensity {
        IntensityFilter(int name) {
            super(name);
        }
    }

    /**
     * Colour config that always reports red and binds through the colour layout and
     * ColorViewHolder.
     */
    static class ColorOption extends AbstractConfig implements ColorConfigInterface {
        ColorOption() {
            super("Red", 0);
        }

        @Override
        public int getColor() {
            return Color.RED;
        }

        @Override
        public int getLayoutId() {
            return R.layout.imgly_list_item_color;
        }

        @Override
        public DataSourceListAdapter.DataSourceViewHolder<BindData> createViewHolder(View itemView, boolean vertical) {
            return new ColorViewHolder(itemView);
        }
    }

    /**
     * Config with an empty name bound through the divider layout; it only occupies index 3, and
     * nothing is read from it.
     */
    static class Divider extends AbstractConfig {
        Divider() {
            super("", 0);
        }

        @Override
        public int getLayoutId() {
            return R.layout.imgly_list_item_divider;
        }

        @Override
        public DataSourceListAdapter.DataSourceViewHolder<BindData> createViewHolder(View itemView, boolean vertical) {
            return new DividerViewHolder(itemView);
        }
    }

    private static View holder(ViewGroup list, int index) {
        return list.getChildAt(index).findViewById(R.id.contentHolder);
    }

    /**
     * Reads the text view with the given id in the child at the index, throwing if that view is
     * missing.
     */
    private static String text(ViewGroup list, int index, int id) {
        return ((TextView) list.getChildAt(index).findViewById(id)).getText().toString();
    }

    @Test
    public void itemsShowTheirData() {
        Activity activity = Fixtures.activity();
        StateHandler stateHandler = Fixtures.stateHandler(activity);
        final FilterSettings filterSettings = stateHandler.getStateModel(FilterSettings.class);
        HorizontalListView list = new HorizontalListView(activity);
        activity.setContentView(list);
        DataSourceListAdapter adapter = new DataSourceListAdapter(activity);
        // The item order fixes the indexes asserted below: 0 intensity filter, 1 plain filter, 2
        // colour, 3 divider, 4 and 5 crop aspects, 6 a space fill of 30, 7 an image sticker.
        adapter.setData(Arrays.asList(new IntensityFilter(R.string.imgly_sticker_option_color),
                new Filter(R.string.imgly_sticker_option_straighten), new ColorOption(), new Divider(),
                new CropAspectConfig("16:9", 16 / 9f), new CropAspectConfig("Free", 0), new SpaceFill(30),
                new ImageStickerConfig("Photo", R.drawable.imgly_filter_preview_photo, ImageStickerConfig.OptionMode.NON_OPTIONS)));
        // Only filter taps change state; the intensity set after the filter is what item 0's value
        // label shows.
        adapter.setOnItemClickListener(new DataSourceListAdapter.OnItemClickListener<Object>() {
            @Override
            public void onItemClick(Object item) {
                if (item instanceof ImageFilter) {
                    filterSettings.setFilter((ImageFilter) item);
                    filterSettings.setIntensity(0.42f);
                }
            }
        });
        list.setAdapter(adapter);
        ShadowLooper.idleMainLooper();

        // Tapping item 0 selects the intensity filter and sets 0.42, shown below as "42%".
        tap(holder(list, 0));
        // These labels come from the string resources passed as filter names.
        assertEquals("Color", text(list, 0, R.id.label));
        assertEquals("Straighten", text(list, 1, R.id.label));
        ImageView thumbnail = list.getChildAt(0).findViewById(R.id.image);
        assertNotNull(thumbnail.getDrawable());
        assertEquals(1f, thumbnail.getAlpha(), 0f);
        View value = list.getChildAt(0).findViewById(R.id.value);
        assertEquals(View.VISIBLE, value.getVisibility());
        assertEquals("42%", text(list, 0, R.id.value));
        tap(holder(list, 1));
        // Selecting the plain filter hides the value views of both filters with INVISIBLE, which
        // keeps their layout space.
        assertEquals(View.INVISIBLE, value.getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.value).getVisibility());
        assertFalse(holder(list, 0).isSelected());
        assertTrue(holder(list, 1).isSelected());

        assertEquals("Red", text(list, 2, R.id.label));
        View optionIcon = list.getChildAt(2).findViewById(R.id.itemOptionIcon);
        // The option icon stays hidden until the colour item is selected.
        assertEquals(View.GONE, optionIcon.getVisibility());
        tap(holder(list, 2));
        assertEquals(View.VISIBLE, optionIcon.getVisibility());
        // The colour view's background is a ColorDrawable in the config's colour.
        assertEquals(Color.RED, ((ColorDrawable) list.getChildAt(2).findViewById(R.id.colorView).getBackground()).getColor());

        float density = activity.getResources().getDisplayMetrics().density;
        // Crop aspect width is 40dp times the ratio to the power 2/3. For 16:9, 1.778^0.667 ≈
        // 1.467, so about 59 px at density 1.
        assertEquals(Math.round(40 * density * Math.pow(16 / 9f, 2 / 3.0)), holder(list, 4).getWidth());
        assertEquals("16:9", text(list, 4, R.id.label));
        // A ratio of 0, as for "Free", gives a fixed 48dp width instead.
        assertEquals(Math.round(48 * density), holder(list, 5).getWidth());
        // The space fill's 30 is a width in pixels, not scaled by density.
        assertEquals(30, list.getChildAt(6).getWidth());
        assertEquals("Photo", text(list, 7, R.id.label));
        assertNotNull(((ImageView) list.getChildAt(7).findViewById(R.id.image)).getDrawable());
    }
}
