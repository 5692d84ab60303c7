package ly.img.android.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ly.img.android.sdk.models.config.AbstractConfig;
import ly.img.android.sdk.models.config.FontConfig;
import ly.img.android.sdk.models.config.SpaceFill;
import ly.img.android.sdk.models.config.interfaces.DataSourceInterface;

/**
 * List adapter for data sources: each item brings its own layout and view holder, and each item
 * view is hosted in a RelativeLayout. Keeps one selected item and hands item clicks to a listener.
 * The preview bitmap of a config without a static thumbnail is rendered once and kept until the
 * item is invalidated.
 */
public class DataSourceListAdapter extends RecyclerView.Adapter<DataSourceListAdapter.DataSourceViewHolder> {

    private final Context context;
    private final ArrayList<DataSourceInterface> data = new ArrayList<>();
    /**
     * One entry per view type: holders are made by the first item of a class and layout, for a
     * vertical or a horizontal list.
     */
    private final ArrayList<DataSourceInterface> viewTypePrototypes = new ArrayList<>();
    private final ArrayList<Boolean> viewTypeVertical = new ArrayList<>();
    /**
     * Identity set, so equal holders are never merged. A holder stays in it once bound, and
     * binding it again adds no second entry.
     */
    private final Set<DataSourceViewHolder> boundHolders = Collections.newSetFromMap(new IdentityHashMap<DataSourceViewHolder, Boolean>());
    /**
     * Keyed by identity, not equals, so equal configs keep their own previews. A null preview is
     * stored as well.
     */
    private final Map<DataSourceInterface, Bitmap> previewBitmaps = new IdentityHashMap<>();
    private OnItemClickListener onItemClickListener;
    private DataSourceInterface selection;
    private boolean verticalLayout = false;

    public DataSourceListAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Replaces the items; preview bitmaps of items that stay are kept.
     */
    public void setData(List<? extends DataSourceInterface> data) {
        this.data.clear();
        if (data != null) {
            this.data.addAll(data);
        }
        // An identity set to match the identity keys of previewBitmaps; retainAll with the list
        // itself would compare with equals.
        Set<DataSourceInterface> kept = Collections.newSetFromMap(new IdentityHashMap<DataSourceInterface, Boolean>());
        kept.addAll(this.data);
        previewBitmaps.keySet().retainAll(kept);

        notifyDataSetChanged();
    }

    /**
     * Binds the item again with a newly rendered preview bitmap, e.g. after it was marked dirty.
     */
    public void invalidateItem(DataSourceInterface item) {
        // Removed before the rebind, so createBindData renders a new preview.
        previewBitmaps.remove(item);
        int position = indexOf(item);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    public int getDataCount() {
        return data.size();
    }

    /**
     * @return the item at the position, or null when there is none.
     */
    public DataSourceInterface getEntryAt(int position) {
        return position >= 0 && position < data.size() ? data.get(position) : null;
    }

    /**
     * Reports a click on the item to the listener, as a tap on its view does.
     */
    @SuppressWarnings("unchecked")
    public void performItemClick(DataSourceInterface item) {
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(item);
        }
    }

    /**
     * Marks the item as the selected one; null or an item not in the list clears the selection.
     */
    public void setSelection(DataSourceInterface item) {
        selection = item;
        // The holders are updated in place without notifying the adapter, so no item is rebound.
        for (DataSourceViewHolder holder : boundHolders) {
            holder.onSelectedChanged(isSelected(holder.item));
        }
    }

    /**
     * Vertical lists get item views that fill the list width; the flag is passed on to the items
     * when they create their holders.
     */
    public void setVerticalLayout(boolean verticalLayout) {
        if (this.verticalLayout != verticalLayout) {
            this.verticalLayout = verticalLayout;
            notifyDataSetChanged();
        }
    }

    private int indexOf(DataSourceInterface item) {
        for (int i = 0; i < data.size(); i++) {
            // Identity first, then equals. A null item matches only a null entry.
            if (data.get(i) == item || (item != null && item.equals(data.get(i)))) {
                return i;
            }
        }
        return -1;
    }

    private boolean isSelected(DataSourceInterface item) {
        // The same match rule as indexOf; with no selection, nothing shows as selected.
        return item != null && selection != null && (item == selection || item.equals(selection));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        DataSourceInterface item = data.get(position);
        // A view type is a class, a layout and a list direction. The first item of a new kind
        // becomes its prototype, so a kind keeps its number and the list only grows.
        for (int viewType = 0; viewType < viewTypePrototypes.size(); viewType++) {
            DataSourceInterface prototype = viewTypePrototypes.get(viewType);
            if (prototype.getClass() == item.getClass() && prototype.getLayoutId() == item.getLayoutId()
                    && viewTypeVertical.get(viewType) == verticalLayout) {
                return viewType;
            }
        }
        viewTypePrototypes.add(item);
        viewTypeVertical.add(verticalLayout);
        return viewTypePrototypes.size() - 1;
    }

    @Override
    public DataSourceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DataSourceInterface prototype = viewTypePrototypes.get(viewType);
        boolean vertical = viewTypeVertical.get(viewType);

        RelativeLayout host = new RelativeLayout(context);
        // In a vertical list the host fills the list width; in a horizontal one it is as wide as
        // the item.
        host.setLayoutParams(new ViewGroup.LayoutParams(
                vertical ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        View itemView = LayoutInflater.from(context).inflate(prototype.getLayoutId(), host, false);
        host.addView(itemView);

        return prototype.createViewHolder(itemView, vertical);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(DataSourceViewHolder holder, int position) {
        DataSourceInterface item = data.get(position);
        // dispatchSelection and dispatchOnItemClick need the adapter and the item.
        holder.adapter = this;
        holder.item = item;
        boundHolders.add(holder);

        // Unchecked: the holder's bind type must match what createBindData returns for its items.
        holder.bind(createBindData(item));
        // Set after every bind, so a reused holder never keeps its former item's selection.
        holder.onSelectedChanged(isSelected(item));
    }

    /**
     * The data a holder binds: font, space fill and config items have their own bind data, any
     * other item is bound as it is.
     */
    private Object createBindData(DataSourceInterface item) {
        if (item instanceof FontConfig) {
            FontConfig.FontBindData bindData = new FontConfig.FontBindData();
            bindData.fontConfig = (FontConfig) item;
            return bindData;
        } else if (item instanceof SpaceFill) {
            SpaceFill.BindData bindData = new SpaceFill.BindData();
            bindData.spaceFill = (SpaceFill) item;
            return bindData;
        } else if (item instanceof AbstractConfig) {
            AbstractConfig config = (AbstractConfig) item;
            AbstractConfig.BindData bindData = new AbstractConfig.BindData();
            bindData.config = config;
            if (!config.hasStaticThumbnail()) {
                // containsKey instead of a null check of get, so a config whose preview is null
                // isn't rendered again on every bind.
                if (!previewBitmaps.containsKey(config)) {
                    previewBitmaps.put(config, config.getPreviewBitmap());
                }
                bindData.bitmap = previewBitmaps.get(config);
            }
            return bindData;
        }
        return item;
    }

    /**
     * Listener for clicks on the items of the list.
     *
     * @param <T> the item type
     */
    public interface OnItemClickListener<T> {
        void onItemClick(T item);
    }

    /**
     * Holder of one item view; it binds the item's data and shows whether the item is selected.
     *
     * @param <T> the bind data type
     */
    public static abstract class DataSourceViewHolder<T> extends RecyclerView.ViewHolder {

        private DataSourceListAdapter adapter;
        private DataSourceInterface item;

        public DataSourceViewHolder(View itemView) {
            super(itemView);
        }

        protected abstract void bind(T data);

        public abstract void onSelectedChanged(boolean isSelected);

        /**
         * Makes the bound item the selected one, unless it is a config that is not checkable.
         */
        public void dispatchSelection() {
            // Without an adapter the holder was never bound. A config that isn't checkable leaves
            // the selection as it is.
            if (adapter != null && !(item instanceof AbstractConfig && !((AbstractConfig) item).isCheckable())) {
                adapter.setSelection(item);
            }
        }

        /**
         * Reports a click on the bound item to the adapter's listener.
         */
        public void dispatchOnItemClick() {
            if (adapter != null) {
                adapter.performItemClick(item);
            }
        }
    }
}
