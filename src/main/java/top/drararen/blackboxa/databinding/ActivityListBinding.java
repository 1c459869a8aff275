/*
 * Wraps the list screen's layout and holds typed references to its recycler, search view, state
 * view and nested toolbar binding. Both inflate overloads end in bind, which looks up each
 * required child by id and throws with the missing id's resource name, so an instance exists only
 * when every field could be filled.
 */
package top.drararen.blackboxa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ferfalk.simplesearchview.SimpleSearchView;
import com.github.nukc.stateview.StateView;

import top.drararen.blackboxa.R;

public final class ActivityListBinding implements ViewBinding {
    /**
     * Returned by getRoot; bind casts the view it receives to FrameLayout, so a root of another
     * type throws ClassCastException.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final RecyclerView recyclerView;

    @NonNull
    public final SimpleSearchView searchView;

    @NonNull
    public final StateView stateView;

    /**
     * The included toolbar is exposed through its own binding instead of as a raw view.
     */
    @NonNull
    public final ViewToolbarBinding toolbarLayout;

    private ActivityListBinding(@NonNull FrameLayout rootView, @NonNull RecyclerView recyclerView,
        @NonNull SimpleSearchView searchView, @NonNull StateView stateView,
        @NonNull ViewToolbarBinding toolbarLayout) {
        this.rootView = rootView;
        this.recyclerView = recyclerView;
        this.searchView = searchView;
        this.stateView = stateView;
        this.toolbarLayout = toolbarLayout;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityListBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout params from a container and is not
        // attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityListBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is told not to attach, so the parent only supplies layout params and
        // attaching happens below; when attachToParent is true, parent must be non-null or addView
        // throws NullPointerException.
        View root = inflater.inflate(R.layout.activity_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityListBinding bind(@NonNull View rootView) {
        // Each missing child breaks out with its id so the error can name it.
        int id;
        missingId: {
            // Lookups run in a fixed order and the first miss wins: if recyclerView is found but
            // searchView is not, id holds R.id.searchView when the block exits, and the message
            // names that id.
            id = R.id.recyclerView;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            id = R.id.searchView;
            SimpleSearchView searchView = ViewBindings.findChildViewById(rootView, id);
            if (searchView == null) {
                break missingId;
            }

            id = R.id.stateView;
            StateView stateView = ViewBindings.findChildViewById(rootView, id);
            if (stateView == null) {
                break missingId;
            }

            id = R.id.toolbar_layout;
            View toolbarLayout = ViewBindings.findChildViewById(rootView, id);
            if (toolbarLayout == null) {
                break missingId;
            }
            ViewToolbarBinding binding_toolbarLayout = ViewToolbarBinding.bind(toolbarLayout);

            return new ActivityListBinding((FrameLayout) rootView, recyclerView, searchView,
                stateView, binding_toolbarLayout);
        }
        // getResourceName turns the numeric id into its readable resource name for the exception
        // text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
