/*
 * Stand-in for RVHolderFactory of the RVAdapter library (cbfg.rvadapter), which is not served on
 * Maven Central. Own code, written from this project's callers (ListAdapter, GmsAdapter,
 * FakeLocationAdapter); not the library's source.
 */
package cbfg.rvadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Makes the holders of an RVAdapter. Parameters carry no nullness so Kotlin may declare either. */
public abstract class RVHolderFactory {

    /** item is an item of the list whose type asked for this holder. */
    public abstract RVHolder<?> createViewHolder(ViewGroup parent, int viewType, Object item);

    /** Inflates layoutRes for a row of parent, without attaching it. */
    protected View inflate(int layoutRes, ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
    }
}
