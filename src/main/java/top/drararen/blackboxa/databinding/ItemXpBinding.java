/*
 * Binds the item_xp layout: a ConstraintLayout root with a description, an enable checkbox, an
 * icon in its well, a name and a text layout. inflate creates the tree and calls bind, which finds
 * each child by ID in that order. The binding is built only if all six are present. A missing
 * child ends binding with a NullPointerException carrying that ID's resource name, and a root of
 * another type ends it with a ClassCastException.
 */
package top.drararen.blackboxa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.drararen.blackboxa.R;

public final class ItemXpBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView desc;

  @NonNull
  public final CheckBox enable;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final FrameLayout iconWell;

  @NonNull
  public final TextView name;

  @NonNull
  public final LinearLayout textLayout;

  private ItemXpBinding(@NonNull ConstraintLayout rootView, @NonNull TextView desc,
      @NonNull CheckBox enable, @NonNull ImageView icon, @NonNull FrameLayout iconWell,
      @NonNull TextView name, @NonNull LinearLayout textLayout) {
    this.rootView = rootView;
    this.desc = desc;
    this.enable = enable;
    this.icon = icon;
    this.iconWell = iconWell;
    this.name = name;
    this.textLayout = textLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemXpBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false; the root is returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemXpBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_xp, parent, false);
    if (attachToParent) {
      // NullPointerException here when attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemXpBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // Example: with only text_layout missing, the first five lookups succeed, id ends as
    // R.id.text_layout, and the exception names it.
    missingId: {
      id = R.id.desc;
      TextView desc = ViewBindings.findChildViewById(rootView, id);
      if (desc == null) {
        break missingId;
      }

      id = R.id.enable;
      CheckBox enable = ViewBindings.findChildViewById(rootView, id);
      if (enable == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.icon_well;
      FrameLayout iconWell = ViewBindings.findChildViewById(rootView, id);
      if (iconWell == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.text_layout;
      LinearLayout textLayout = ViewBindings.findChildViewById(rootView, id);
      if (textLayout == null) {
        break missingId;
      }

      // All six children are non-null past the checks; the root cast throws if the root is not a
      // ConstraintLayout.
      return new ItemXpBinding((ConstraintLayout) rootView, desc, enable, icon, iconWell, name,
          textLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
