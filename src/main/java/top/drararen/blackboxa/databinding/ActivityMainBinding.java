/*
 * Wraps the main screen's layout and holds typed references to its bottom action bar and three
 * buttons, page indicator, floating action button, state view, pager and nested toolbar binding.
 * inflate produces the view tree and hands it to bind. bind resolves nine children in a fixed
 * order and wraps the toolbar child in its own binding. It either builds the instance or throws
 * naming the first id it could not find.
 */
package top.drararen.blackboxa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.github.nukc.stateview.StateView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import top.drararen.blackboxa.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Returned by getRoot; bind casts the incoming view to FrameLayout, so the layout root must be
     * one or a ClassCastException follows.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ConstraintLayout bottomActionBar;

    @NonNull
    public final AppCompatButton bottomAddApps;

    @NonNull
    public final AppCompatButton bottomReseller;

    @NonNull
    public final AppCompatButton bottomSettings;

    @NonNull
    public final WormDotsIndicator dotsIndicator;

    @NonNull
    public final FloatingActionButton fab;

    @NonNull
    public final StateView stateView;

    /**
     * Built by ViewToolbarBinding.bind from the view found under R.id.toolbar_layout, so callers
     * reach the toolbar's children through this object.
     */
    @NonNull
    public final ViewToolbarBinding toolbarLayout;

    @NonNull
    public final ViewPager2 viewPager;

    /**
     * Private, so instances come only from bind, after every lookup has returned a non-null view.
     */
    private ActivityMainBinding(@NonNull FrameLayout rootView,
        @NonNull ConstraintLayout bottomActionBar, @NonNull AppCompatButton bottomAddApps,
        @NonNull AppCompatButton bottomReseller, @NonNull AppCompatButton bottomSettings,
        @NonNull WormDotsIndicator dotsIndicator, @NonNull FloatingActionButton fab,
        @NonNull StateView stateView, @NonNull ViewToolbarBinding toolbarLayout,
        @NonNull ViewPager2 viewPager) {
        this.rootView = rootView;
        this.bottomActionBar = bottomActionBar;
        this.bottomAddApps = bottomAddApps;
        this.bottomReseller = bottomReseller;
        this.bottomSettings = bottomSettings;
        this.dotsIndicator = dotsIndicator;
        this.fab = fab;
        this.stateView = stateView;
        this.toolbarLayout = toolbarLayout;
        this.viewPager = viewPager;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as inflating with a null parent and no attachment.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches here; when attachToParent is true the root is added
        // afterwards, which needs a non-null parent or addView throws NullPointerException.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Each missing child breaks out with its id so the error can name it.
        int id;
        // Any failed lookup jumps straight to the error path below, with id still holding the id
        // that failed; the block cannot fall through, because its last statement returns.
        missingId: {
            id = R.id.bottom_action_bar;
            ConstraintLayout bottomActionBar = ViewBindings.findChildViewById(rootView, id);
            if (bottomActionBar == null) {
                break missingId;
            }

            id = R.id.bottom_add_apps;
            AppCompatButton bottomAddApps = ViewBindings.findChildViewById(rootView, id);
            if (bottomAddApps == null) {
                break missingId;
            }

            id = R.id.bottom_reseller;
            AppCompatButton bottomReseller = ViewBindings.findChildViewById(rootView, id);
            if (bottomReseller == null) {
                break missingId;
            }

            id = R.id.bottom_settings;
            AppCompatButton bottomSettings = ViewBindings.findChildViewById(rootView, id);
            if (bottomSettings == null) {
                break missingId;
            }

            id = R.id.dots_indicator;
            WormDotsIndicator dotsIndicator = ViewBindings.findChildViewById(rootView, id);
            if (dotsIndicator == null) {
                break missingId;
            }

            id = R.id.fab;
            FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
            if (fab == null) {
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
            // The toolbar is bound before viewPager is looked up, so a missing viewPager is
            // reported only after the toolbar binding has already been created.
            ViewToolbarBinding binding_toolbarLayout = ViewToolbarBinding.bind(toolbarLayout);

            id = R.id.viewPager;
            ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
            if (viewPager == null) {
                break missingId;
            }

            // Reaching here means all nine lookups succeeded; had fab been missing, control would
            // have left at the fab check with id set to R.id.fab.
            return new ActivityMainBinding((FrameLayout) rootView, bottomActionBar, bottomAddApps,
                bottomReseller, bottomSettings, dotsIndicator, fab, stateView, binding_toolbarLayout,
                viewPager);
        }
        // Converts the int id into its full resource name for the message, so a missing pager
        // gives text ending in the viewPager entry name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
