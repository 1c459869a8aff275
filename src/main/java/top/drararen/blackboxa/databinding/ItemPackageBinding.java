/*
 * Binds the item_package layout, a LinearLayout row with an icon, name, package name, availability
 * label and corner label. Both inflate methods end in bind, which looks up the five children by
 * ID. If any is absent, bind throws with the resource name of the first missing ID, so a built
 * instance has all fields non-null.
 */
package top.drararen.blackboxa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.othershe.cornerlabelview.CornerLabelView;

import top.drararen.blackboxa.R;

public final class ItemPackageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView availabilityLabel;

  @NonNull
  public final CornerLabelView cornerLabel;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView packageName;

  private ItemPackageBinding(@NonNull LinearLayout rootView,
      @NonNull TextView availabilityLabel, @NonNull CornerLabelView cornerLabel,
      @NonNull ImageView icon, @NonNull TextView name, @NonNull TextView packageName) {
    this.rootView = rootView;
    this.availabilityLabel = availabilityLabel;
    this.cornerLabel = cornerLabel;
    this.icon = icon;
    this.name = name;
    this.packageName = packageName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPackageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPackageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so root is the row itself; with attachToParent true the row is
    // added to parent afterwards, and parent must then be non-null.
    View root = inflater.inflate(R.layout.item_package, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPackageBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // id is declared outside the block so the code after it still sees the ID whose lookup failed.
    // Lookup order is availabilityLabel, cornerLabel, icon, name, packageName; a row missing only
    // icon fails on the third lookup and reports icon.
    missingId: {
      id = R.id.availabilityLabel;
      TextView availabilityLabel = ViewBindings.findChildViewById(rootView, id);
      if (availabilityLabel == null) {
        break missingId;
      }

      id = R.id.cornerLabel;
      CornerLabelView cornerLabel = ViewBindings.findChildViewById(rootView, id);
      if (cornerLabel == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.packageName;
      TextView packageName = ViewBindings.findChildViewById(rootView, id);
      if (packageName == null) {
        break missingId;
      }

      // The root cast throws ClassCastException when bind gets a view that is not a LinearLayout.
      return new ItemPackageBinding((LinearLayout) rootView, availabilityLabel, cornerLabel, icon,
          name, packageName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
