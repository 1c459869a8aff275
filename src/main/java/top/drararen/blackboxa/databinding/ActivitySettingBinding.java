/*
 * Wraps the settings screen's layout, a FrameLayout holding a fragment container and an included
 * toolbar. Inflation feeds bind, which looks up the container and then the toolbar, wraps the
 * toolbar in its own binding, and throws naming the first id it cannot find.
 */
package top.drararen.blackboxa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.drararen.blackboxa.R;

public final class ActivitySettingBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    /**
     * Container view found under R.id.fragment; the fragment it hosts is not held by this binding.
     */
    @NonNull
    public final FragmentContainerView fragment;

    @NonNull
    public final ViewToolbarBinding toolbarLayout;

    private ActivitySettingBinding(@NonNull FrameLayout rootView,
        @NonNull FragmentContainerView fragment, @NonNull ViewToolbarBinding toolbarLayout) {
        this.rootView = rootView;
        this.fragment = fragment;
        this.toolbarLayout = toolbarLayout;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySettingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySettingBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToParent false so parent only supplies layout params; when
        // attaching, parent must be non-null or addView throws NullPointerException.
        View root = inflater.inflate(R.layout.activity_setting, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivitySettingBinding bind(@NonNull View rootView) {
        // Each missing child breaks out with its id so the error can name it.
        int id;
        missingId: {
            // fragment is checked before toolbar_layout, so if both are missing the error names
            // R.id.fragment.
            id = R.id.fragment;
            FragmentContainerView fragment = ViewBindings.findChildViewById(rootView, id);
            if (fragment == null) {
                break missingId;
            }

            id = R.id.toolbar_layout;
            View toolbarLayout = ViewBindings.findChildViewById(rootView, id);
            if (toolbarLayout == null) {
                break missingId;
            }
            // The nested binding for the toolbar's children is created only after the toolbar view
            // itself has been found.
            ViewToolbarBinding binding_toolbarLayout = ViewToolbarBinding.bind(toolbarLayout);

            return new ActivitySettingBinding((FrameLayout) rootView, fragment,
                binding_toolbarLayout);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
