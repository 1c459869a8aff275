/*
 * Wraps a download dialog layout whose FrameLayout root holds artwork containers, two eye images,
 * an orbit image, title, message and percent texts, a progress bar and a cancel button. inflate
 * produces the tree, and bind resolves the ten child ids in a fixed order. bind builds the binding
 * when all ten exist and otherwise throws naming the first missing id. The root is exposed twice,
 * through getRoot and as catalogDownloadRoot.
 */
package top.drararen.blackboxa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.drararen.blackboxa.R;

public final class DialogCompatibleAppDownloadBinding implements ViewBinding {
    /**
     * Same object as catalogDownloadRoot; both come from the view passed to bind.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * Container found under R.id.catalog_download_artwork; catalogDownloadCatArt is a separate
     * RelativeLayout looked up by its own id.
     */
    @NonNull
    public final FrameLayout catalogDownloadArtwork;

    @NonNull
    public final Button catalogDownloadCancel;

    @NonNull
    public final RelativeLayout catalogDownloadCatArt;

    @NonNull
    public final ImageView catalogDownloadEyeLeft;

    @NonNull
    public final ImageView catalogDownloadEyeRight;

    @NonNull
    public final TextView catalogDownloadMessage;

    @NonNull
    public final ImageView catalogDownloadOrbit;

    @NonNull
    public final TextView catalogDownloadPercent;

    /**
     * Found under R.id.catalog_download_progress_bar; the binding sets no range or value on it,
     * and catalogDownloadPercent is a separate text view.
     */
    @NonNull
    public final ProgressBar catalogDownloadProgressBar;

    /**
     * Holds the root view itself, not a child, which is why bind assigns it from rootView instead
     * of looking it up.
     */
    @NonNull
    public final FrameLayout catalogDownloadRoot;

    @NonNull
    public final TextView catalogDownloadTitle;

    /**
     * Private; takes the root twice, as rootView and as catalogDownloadRoot, and stores each
     * reference as given.
     */
    private DialogCompatibleAppDownloadBinding(@NonNull FrameLayout rootView,
        @NonNull FrameLayout catalogDownloadArtwork, @NonNull Button catalogDownloadCancel,
        @NonNull RelativeLayout catalogDownloadCatArt, @NonNull ImageView catalogDownloadEyeLeft,
        @NonNull ImageView catalogDownloadEyeRight, @NonNull TextView catalogDownloadMessage,
        @NonNull ImageView catalogDownloadOrbit, @NonNull TextView catalogDownloadPercent,
        @NonNull ProgressBar catalogDownloadProgressBar,
        @NonNull FrameLayout catalogDownloadRoot, @NonNull TextView catalogDownloadTitle) {
        this.rootView = rootView;
        this.catalogDownloadArtwork = catalogDownloadArtwork;
        this.catalogDownloadCancel = catalogDownloadCancel;
        this.catalogDownloadCatArt = catalogDownloadCatArt;
        this.catalogDownloadEyeLeft = catalogDownloadEyeLeft;
        this.catalogDownloadEyeRight = catalogDownloadEyeRight;
        this.catalogDownloadMessage = catalogDownloadMessage;
        this.catalogDownloadOrbit = catalogDownloadOrbit;
        this.catalogDownloadPercent = catalogDownloadPercent;
        this.catalogDownloadProgressBar = catalogDownloadProgressBar;
        this.catalogDownloadRoot = catalogDownloadRoot;
        this.catalogDownloadTitle = catalogDownloadTitle;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogCompatibleAppDownloadBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates detached, with no parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogCompatibleAppDownloadBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent only shapes layout params here; attachment happens below and needs a non-null
        // parent when attachToParent is true.
        View root = inflater.inflate(R.layout.dialog_compatible_app_download, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogCompatibleAppDownloadBinding bind(@NonNull View rootView) {
        // Each missing child breaks out with its id so the error can name it.
        int id;
        missingId: {
            // Lookups run from artwork to title in this order; if artwork were present but cancel
            // missing, the block would exit with id set to R.id.catalog_download_cancel.
            id = R.id.catalog_download_artwork;
            FrameLayout catalogDownloadArtwork = ViewBindings.findChildViewById(rootView, id);
            if (catalogDownloadArtwork == null) {
                break missingId;
            }

            id = R.id.catalog_download_cancel;
            Button catalogDownloadCancel = ViewBindings.findChildViewById(rootView, id);
            if (catalogDownloadCancel == null) {
                break missingId;
            }

            id = R.id.catalog_download_cat_art;
            RelativeLayout catalogDownloadCatArt = ViewBindings.findChildViewById(rootView, id);
            if (catalogDownloadCatArt == null) {
                break missingId;
            }

            id = R.id.catalog_download_eye_left;
            ImageView catalogDownloadEyeLeft = ViewBindings.findChildViewById(rootView, id);
            if (catalogDownloadEyeLeft == null) {
                break missingId;
            }

            id = R.id.catalog_download_eye_right;
            ImageView catalogDownloadEyeRight = ViewBindings.findChildViewById(rootView, id);
            if (catalogDownloadEyeRight == null) {
                break missingId;
            }

            id = R.id.catalog_download_message;
            TextView catalogDownloadMessage = ViewBindings.findChildViewById(rootView, id);
            if (catalogDownloadMessage == null) {
                break missingId;
            }

            id = R.id.catalog_download_orbit;
            ImageView catalogDownloadOrbit = ViewBindings.findChildViewById(rootView, id);
            if (catalogDownloadOrbit == null) {
                break missingId;
            }

            id = R.id.catalog_download_percent;
            TextView catalogDownloadPercent = ViewBindings.findChildViewById(rootView, id);
            if (catalogDownloadPercent == null) {
                break missingId;
            }

            id = R.id.catalog_download_progress_bar;
            ProgressBar catalogDownloadProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (catalogDownloadProgressBar == null) {
                break missingId;
            }

            // This field is the root view, so it is taken by casting rootView rather than searched
            // for with findChildViewById; no id is set and no null check is needed, so id still
            // holds the progress bar's id at this point.
            FrameLayout catalogDownloadRoot = (FrameLayout) rootView;

            // Title is checked last, so it is reported only when every earlier child was found.
            id = R.id.catalog_download_title;
            TextView catalogDownloadTitle = ViewBindings.findChildViewById(rootView, id);
            if (catalogDownloadTitle == null) {
                break missingId;
            }

            // rootView is passed twice, once for getRoot and once as catalogDownloadRoot, so both
            // fields point at the same FrameLayout.
            return new DialogCompatibleAppDownloadBinding((FrameLayout) rootView,
                catalogDownloadArtwork, catalogDownloadCancel, catalogDownloadCatArt,
                catalogDownloadEyeLeft, catalogDownloadEyeRight, catalogDownloadMessage,
                catalogDownloadOrbit, catalogDownloadPercent, catalogDownloadProgressBar,
                catalogDownloadRoot, catalogDownloadTitle);
        }
        // Reached only through a break, with id holding the lookup that returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
