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

/**
 * Row binding for item_fake: an app with the location it is given (fake or real).
 */
public final class ItemFakeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CornerLabelView cornerLabel;

  @NonNull
  public final TextView fakeLocation;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView name;

  private ItemFakeBinding(@NonNull LinearLayout rootView, @NonNull CornerLabelView cornerLabel,
      @NonNull TextView fakeLocation, @NonNull ImageView icon, @NonNull TextView name) {
    this.rootView = rootView;
    this.cornerLabel = cornerLabel;
    this.fakeLocation = fakeLocation;
    this.icon = icon;
    this.name = name;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFakeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFakeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_fake, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFakeBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.cornerLabel;
      CornerLabelView cornerLabel = ViewBindings.findChildViewById(rootView, id);
      if (cornerLabel == null) {
        break missingId;
      }

      id = R.id.fakeLocation;
      TextView fakeLocation = ViewBindings.findChildViewById(rootView, id);
      if (fakeLocation == null) {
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

      return new ItemFakeBinding((LinearLayout) rootView, cornerLabel, fakeLocation, icon, name);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
