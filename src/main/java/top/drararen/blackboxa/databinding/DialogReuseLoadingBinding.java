/*
 * Gives typed references to the views of the dialog_reuse_loading layout, so callers need not look
 * them up by ID. Both inflate methods build the view tree from that layout and pass its root to
 * bind. bind finds each child by ID and hands them all to the private constructor, and it can also
 * be called on a tree that was inflated elsewhere. The root must be a FrameLayout and is exposed
 * twice, through getRoot and as reuseLoadingRoot. Any child that cannot be found stops binding
 * with an exception, so an instance that exists has every field set.
 */
package top.drararen.blackboxa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.drararen.blackboxa.R;
import top.drararen.blackboxa.view.base.CenteredAnimatedLoadingTextView;

public final class DialogReuseLoadingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout reuseLoadingArtwork;

  @NonNull
  public final Button reuseLoadingCancel;

  @NonNull
  public final ImageView reuseLoadingCat;

  @NonNull
  public final RelativeLayout reuseLoadingCatArt;

  @NonNull
  public final ImageView reuseLoadingEyeLeft;

  @NonNull
  public final ImageView reuseLoadingEyeRight;

  @NonNull
  public final ImageView reuseLoadingMouse;

  /**
   * The same object as rootView: bind casts the root instead of searching for it, since
   * findChildViewById only searches below the view it is given.
   */
  @NonNull
  public final FrameLayout reuseLoadingRoot;

  @NonNull
  public final CenteredAnimatedLoadingTextView reuseLoadingText;

  private DialogReuseLoadingBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout reuseLoadingArtwork, @NonNull Button reuseLoadingCancel,
      @NonNull ImageView reuseLoadingCat, @NonNull RelativeLayout reuseLoadingCatArt,
      @NonNull ImageView reuseLoadingEyeLeft, @NonNull ImageView reuseLoadingEyeRight,
      @NonNull ImageView reuseLoadingMouse, @NonNull FrameLayout reuseLoadingRoot,
      @NonNull CenteredAnimatedLoadingTextView reuseLoadingText) {
    this.rootView = rootView;
    this.reuseLoadingArtwork = reuseLoadingArtwork;
    this.reuseLoadingCancel = reuseLoadingCancel;
    this.reuseLoadingCat = reuseLoadingCat;
    this.reuseLoadingCatArt = reuseLoadingCatArt;
    this.reuseLoadingEyeLeft = reuseLoadingEyeLeft;
    this.reuseLoadingEyeRight = reuseLoadingEyeRight;
    this.reuseLoadingMouse = reuseLoadingMouse;
    this.reuseLoadingRoot = reuseLoadingRoot;
    this.reuseLoadingText = reuseLoadingText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogReuseLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogReuseLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so root is always the layout's own root and not
    // parent; parent only supplies layout params, and attaching happens below.
    View root = inflater.inflate(R.layout.dialog_reuse_loading, parent, false);
    if (attachToParent) {
      // parent is nullable, but attachToParent true with a null parent throws NullPointerException
      // here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogReuseLoadingBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // A failed lookup breaks out with id still holding the ID just tried. Example: if
    // reuse_loading_cat is absent, artwork and cancel pass, id is left at reuse_loading_cat's ID,
    // and the message below names it.
    missingId: {
      id = R.id.reuse_loading_artwork;
      // The generic lookup casts to the variable's type, so a view with this ID but another class
      // throws ClassCastException instead of taking the missing-view path.
      FrameLayout reuseLoadingArtwork = ViewBindings.findChildViewById(rootView, id);
      if (reuseLoadingArtwork == null) {
        break missingId;
      }

      id = R.id.reuse_loading_cancel;
      Button reuseLoadingCancel = ViewBindings.findChildViewById(rootView, id);
      if (reuseLoadingCancel == null) {
        break missingId;
      }

      id = R.id.reuse_loading_cat;
      ImageView reuseLoadingCat = ViewBindings.findChildViewById(rootView, id);
      if (reuseLoadingCat == null) {
        break missingId;
      }

      id = R.id.reuse_loading_cat_art;
      RelativeLayout reuseLoadingCatArt = ViewBindings.findChildViewById(rootView, id);
      if (reuseLoadingCatArt == null) {
        break missingId;
      }

      id = R.id.reuse_loading_eye_left;
      ImageView reuseLoadingEyeLeft = ViewBindings.findChildViewById(rootView, id);
      if (reuseLoadingEyeLeft == null) {
        break missingId;
      }

      id = R.id.reuse_loading_eye_right;
      ImageView reuseLoadingEyeRight = ViewBindings.findChildViewById(rootView, id);
      if (reuseLoadingEyeRight == null) {
        break missingId;
      }

      id = R.id.reuse_loading_mouse;
      ImageView reuseLoadingMouse = ViewBindings.findChildViewById(rootView, id);
      if (reuseLoadingMouse == null) {
        break missingId;
      }

      // id is not updated for this step, so a root that is not a FrameLayout fails with
      // ClassCastException, not the missing-view message.
      FrameLayout reuseLoadingRoot = (FrameLayout) rootView;

      id = R.id.reuse_loading_text;
      CenteredAnimatedLoadingTextView reuseLoadingText = ViewBindings.findChildViewById(rootView, id);
      if (reuseLoadingText == null) {
        break missingId;
      }

      return new DialogReuseLoadingBinding((FrameLayout) rootView, reuseLoadingArtwork,
          reuseLoadingCancel, reuseLoadingCat, reuseLoadingCatArt, reuseLoadingEyeLeft,
          reuseLoadingEyeRight, reuseLoadingMouse, reuseLoadingRoot, reuseLoadingText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
