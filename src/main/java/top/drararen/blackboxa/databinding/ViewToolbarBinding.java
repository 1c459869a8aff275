/*
 * Binds the view_toolbar layout, whose root is a MaterialToolbar containing an activation header
 * with a title and subtitle. bind finds the header and its two texts by ID and reuses the root
 * itself as the toolbar field, so getRoot and toolbar return the same object. A missing header or
 * text stops binding with the name of the first ID not found.
 */
package top.drararen.blackboxa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;

import top.drararen.blackboxa.R;

public final class ViewToolbarBinding implements ViewBinding {
  @NonNull
  private final MaterialToolbar rootView;

  @NonNull
  public final LinearLayout activationHeader;

  @NonNull
  public final TextView activationSubtitle;

  @NonNull
  public final TextView activationTitle;

  /**
   * Not looked up by ID: it is the root view cast to MaterialToolbar.
   */
  @NonNull
  public final MaterialToolbar toolbar;

  private ViewToolbarBinding(@NonNull MaterialToolbar rootView,
      @NonNull LinearLayout activationHeader, @NonNull TextView activationSubtitle,
      @NonNull TextView activationTitle, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.activationHeader = activationHeader;
    this.activationSubtitle = activationSubtitle;
    this.activationTitle = activationTitle;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public MaterialToolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the next step so the returned view is the toolbar itself, not parent.
    View root = inflater.inflate(R.layout.view_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewToolbarBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.activation_header;
      LinearLayout activationHeader = ViewBindings.findChildViewById(rootView, id);
      if (activationHeader == null) {
        break missingId;
      }

      id = R.id.activation_subtitle;
      TextView activationSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (activationSubtitle == null) {
        break missingId;
      }

      id = R.id.activation_title;
      TextView activationTitle = ViewBindings.findChildViewById(rootView, id);
      if (activationTitle == null) {
        break missingId;
      }

      // The root is cast rather than searched for, because findChildViewById only searches below
      // the view it is given. No id is set for this step, so a wrong root type throws
      // ClassCastException instead of the missing-view message.
      MaterialToolbar toolbar = (MaterialToolbar) rootView;

      return new ViewToolbarBinding((MaterialToolbar) rootView, activationHeader, activationSubtitle,
          activationTitle, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
