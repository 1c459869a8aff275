/*
 * Stand-in for RVAdapter of the RVAdapter library (cbfg.rvadapter), which is not served on Maven
 * Central. Own code: a plain RecyclerView adapter over a list, whose holders come from an
 * RVHolderFactory; not the library's source.
 */
package cbfg.rvadapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RVAdapter<T> extends RecyclerView.Adapter<RVHolder<Object>> {

    public interface ItemClickListener<T> {
        void onItemClick(View view, T item, int position);
    }

    public interface ItemLongClickListener<T> {
        boolean onItemLongClick(View view, T item, int position);
    }

    private final RVHolderFactory factory;
    private final List<T> items = new ArrayList<>();
    // One view type per item class, in the order the classes were first seen; the first item of
    // each class is what the factory is given for that type.
    private final List<Class<?>> typeClasses = new ArrayList<>();
    private final List<Object> typeSamples = new ArrayList<>();
    private ItemClickListener<T> itemClickListener;
    private ItemLongClickListener<T> itemLongClickListener;

    public RVAdapter(RVHolderFactory factory) {
        this.factory = factory;
    }

    /** Replaces the shown items. */
    public void setItems(List<? extends T> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    /** The shown items, as an unmodifiable view. */
    public List<T> getItems() {
        return Collections.unmodifiableList(items);
    }

    public void setItemClickListener(ItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    public void setItemLongClickListener(ItemLongClickListener<T> listener) {
        itemLongClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        int type = typeClasses.indexOf(item.getClass());
        if (type < 0) {
            typeClasses.add(item.getClass());
            typeSamples.add(item);
            type = typeClasses.size() - 1;
        }
        return type;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public RVHolder<Object> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RVHolder<Object> holder =
                (RVHolder<Object>) factory.createViewHolder(parent, viewType, typeSamples.get(viewType));
        holder.itemView.setOnClickListener(view -> {
            int position = holder.getBindingAdapterPosition();
            if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
                itemClickListener.onItemClick(view, items.get(position), position);
            }
        });
        holder.itemView.setOnLongClickListener(view -> {
            int position = holder.getBindingAdapterPosition();
            return itemLongClickListener != null && position != RecyclerView.NO_POSITION
                    && itemLongClickListener.onItemLongClick(view, items.get(position), position);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RVHolder<Object> holder, int position) {
        holder.setContent(items.get(position), false, null);
    }

    @Override
    public void onBindViewHolder(@NonNull RVHolder<Object> holder, int position,
            @NonNull List<Object> payloads) {
        holder.setContent(items.get(position), false, payloads.isEmpty() ? null : payloads.get(0));
    }
}
