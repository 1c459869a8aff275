/*
 * Stand-in for RVHolder of the RVAdapter library (cbfg.rvadapter), which is not served on Maven
 * Central. Own code, written from this project's callers (ListAdapter, GmsAdapter,
 * FakeLocationAdapter); not the library's source.
 */
package cbfg.rvadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** A row holder that RVAdapter fills with one item. */
public abstract class RVHolder<T> extends RecyclerView.ViewHolder {

    public RVHolder(View itemView) {
        super(itemView);
    }

    /**
     * Shows item in this row. payload is the first payload given to notifyItemChanged, or null
     * for a full bind.
     */
    public abstract void setContent(T item, boolean isSelected, Object payload);
}
