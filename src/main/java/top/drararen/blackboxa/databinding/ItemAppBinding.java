/*
 * Binds one item_app row. Its LinearLayout root holds an icon inside its well, a name, a corner
 * label, and a reset countdown panel made of an icon, a progress bar and text. inflate builds the
 * row, optionally taking layout params from a parent, and bind resolves the eight children by ID
 * in a fixed order. The binding is built only when every child is found.
 */
package top.drararen.blackboxa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.othershe.cornerlabelview.CornerLabelView;

import top.drararen.blackboxa.R;

public final class ItemAppBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CornerLabelView cornerLabel;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final FrameLayout iconWell;

  @NonNull
  public final TextView name;

  @NonNull
  public final ImageView resetCountdownIcon;

  /**
   * Held alongside its three parts; bind finds those parts from the row root, not through this
   * panel.
   */
  @NonNull
  public final LinearLayout resetCountdownPanel;

  @NonNull
  public final ProgressBar resetCountdownProgress;

  @NonNull
  public final TextView resetCountdownText;

  private ItemAppBinding(@NonNull LinearLayout rootView, @NonNull CornerLabelView cornerLabel,
      @NonNull ImageView icon, @NonNull FrameLayout iconWell, @NonNull TextView name,
      @NonNull ImageView resetCountdownIcon, @NonNull LinearLayout resetCountdownPanel,
      @NonNull ProgressBar resetCountdownProgress, @NonNull TextView resetCountdownText) {
    this.rootView = rootView;
    this.cornerLabel = cornerLabel;
    this.icon = icon;
    this.iconWell = iconWell;
    this.name = name;
    this.resetCountdownIcon = resetCountdownIcon;
    this.resetCountdownPanel = resetCountdownPanel;
    this.resetCountdownProgress = resetCountdownProgress;
    this.resetCountdownText = resetCountdownText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAppBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so nothing is attached and no container supplies layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAppBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing false keeps the return value the row's own root; letting the inflater attach would
    // return parent instead, and bind would then search the wrong tree.
    View root = inflater.inflate(R.layout.item_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAppBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // Lookups run in field order, so with several views missing only the earliest is reported. For
    // example, a row lacking both resetCountdownPanel and resetCountdownText reports
    // resetCountdownPanel, and the later lookups never run.
    missingId: {
      id = R.id.cornerLabel;
      // Only the root's descendants are searched, child by child; if an ID repeats in the row, the
      // first match wins.
      CornerLabelView cornerLabel = ViewBindings.findChildViewById(rootView, id);
      if (cornerLabel == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.iconWell;
      FrameLayout iconWell = ViewBindings.findChildViewById(rootView, id);
      if (iconWell == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.resetCountdownIcon;
      ImageView resetCountdownIcon = ViewBindings.findChildViewById(rootView, id);
      if (resetCountdownIcon == null) {
        break missingId;
      }

      id = R.id.resetCountdownPanel;
      LinearLayout resetCountdownPanel = ViewBindings.findChildViewById(rootView, id);
      if (resetCountdownPanel == null) {
        break missingId;
      }

      id = R.id.resetCountdownProgress;
      ProgressBar resetCountdownProgress = ViewBindings.findChildViewById(rootView, id);
      if (resetCountdownProgress == null) {
        break missingId;
      }

      id = R.id.resetCountdownText;
      TextView resetCountdownText = ViewBindings.findChildViewById(rootView, id);
      if (resetCountdownText == null) {
        break missingId;
      }

      // All eight children are non-null here; the cast throws ClassCastException if the root is
      // not a LinearLayout.
      return new ItemAppBinding((LinearLayout) rootView, cornerLabel, icon, iconWell, name,
          resetCountdownIcon, resetCountdownPanel, resetCountdownProgress, resetCountdownText);
    }
    // Reached only through a break, with id holding the ID that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
