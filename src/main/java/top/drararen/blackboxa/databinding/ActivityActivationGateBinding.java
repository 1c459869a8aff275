package top.drararen.blackboxa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.drararen.blackboxa.R;
import top.drararen.blackboxa.activation.ActivationCircuitView;
import top.drararen.blackboxa.activation.ActivationCodeEditText;

/**
 * Holds typed references to the views of the activation_gate layout so callers can reach them
 * without repeated lookups. A binding is made either by inflate, which builds the layout from its
 * resource and then binds it, or by bind, which looks up each child by ID in a fixed order and
 * fails on the first one absent. Every reference is final and set once in the private constructor,
 * so a binding matches the view tree it was built from.
 */
public final class ActivityActivationGateBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout activationContent;

  @NonNull
  public final Button cancelCodeButton;

  @NonNull
  public final ActivationCircuitView circuitBackground;

  @NonNull
  public final LinearLayout codeEntryContainer;

  /**
   * The four code-part fields come from the IDs code_part_1 through code_part_4, in that order.
   */
  @NonNull
  public final ActivationCodeEditText codePart1;

  @NonNull
  public final ActivationCodeEditText codePart2;

  @NonNull
  public final ActivationCodeEditText codePart3;

  @NonNull
  public final ActivationCodeEditText codePart4;

  @NonNull
  public final Button confirmCodeButton;

  @NonNull
  public final Button dateSettingsButton;

  @NonNull
  public final TextView feedbackText;

  @NonNull
  public final TextView message;

  @NonNull
  public final LinearLayout primaryActions;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView progressText;

  @NonNull
  public final Button redeemButton;

  @NonNull
  public final Button retryButton;

  @NonNull
  public final TextView shortCode;

  @NonNull
  public final TextView title;

  @NonNull
  public final Button trialButton;

  @NonNull
  public final Button updateButton;

  /**
   * Private, so instances come only from bind, which has already checked that every view exists.
   */
  private ActivityActivationGateBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout activationContent, @NonNull Button cancelCodeButton,
      @NonNull ActivationCircuitView circuitBackground, @NonNull LinearLayout codeEntryContainer,
      @NonNull ActivationCodeEditText codePart1, @NonNull ActivationCodeEditText codePart2,
      @NonNull ActivationCodeEditText codePart3, @NonNull ActivationCodeEditText codePart4,
      @NonNull Button confirmCodeButton, @NonNull Button dateSettingsButton,
      @NonNull TextView feedbackText, @NonNull TextView message,
      @NonNull LinearLayout primaryActions, @NonNull ProgressBar progress,
      @NonNull TextView progressText, @NonNull Button redeemButton, @NonNull Button retryButton,
      @NonNull TextView shortCode, @NonNull TextView title, @NonNull Button trialButton,
      @NonNull Button updateButton) {
    this.rootView = rootView;
    this.activationContent = activationContent;
    this.cancelCodeButton = cancelCodeButton;
    this.circuitBackground = circuitBackground;
    this.codeEntryContainer = codeEntryContainer;
    this.codePart1 = codePart1;
    this.codePart2 = codePart2;
    this.codePart3 = codePart3;
    this.codePart4 = codePart4;
    this.confirmCodeButton = confirmCodeButton;
    this.dateSettingsButton = dateSettingsButton;
    this.feedbackText = feedbackText;
    this.message = message;
    this.primaryActions = primaryActions;
    this.progress = progress;
    this.progressText = progressText;
    this.redeemButton = redeemButton;
    this.retryButton = retryButton;
    this.shortCode = shortCode;
    this.title = title;
    this.trialButton = trialButton;
    this.updateButton = updateButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityActivationGateBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the inflated root gets no layout params from a parent and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityActivationGateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here and attaching is done by hand below. Passing parent still
    // lets the inflater build layout params for the root from that parent.
    View root = inflater.inflate(R.layout.activity_activation_gate, parent, false);
    // When attachToParent is true, callers must pass a non-null parent, since addView is called on
    // it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityActivationGateBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching. When a view is missing, the labelled block
    // is left with id naming that view, and the later lookups are skipped.
    missingId: {
      id = R.id.activation_content;
      // findChildViewById searches the children of rootView for the ID. A view found under this ID
      // but of another type fails with ClassCastException when it is assigned.
      LinearLayout activationContent = ViewBindings.findChildViewById(rootView, id);
      if (activationContent == null) {
        break missingId;
      }

      id = R.id.cancel_code_button;
      Button cancelCodeButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelCodeButton == null) {
        break missingId;
      }

      id = R.id.circuit_background;
      ActivationCircuitView circuitBackground = ViewBindings.findChildViewById(rootView, id);
      if (circuitBackground == null) {
        break missingId;
      }

      id = R.id.code_entry_container;
      LinearLayout codeEntryContainer = ViewBindings.findChildViewById(rootView, id);
      if (codeEntryContainer == null) {
        break missingId;
      }

      id = R.id.code_part_1;
      ActivationCodeEditText codePart1 = ViewBindings.findChildViewById(rootView, id);
      if (codePart1 == null) {
        break missingId;
      }

      id = R.id.code_part_2;
      ActivationCodeEditText codePart2 = ViewBindings.findChildViewById(rootView, id);
      if (codePart2 == null) {
        break missingId;
      }

      id = R.id.code_part_3;
      ActivationCodeEditText codePart3 = ViewBindings.findChildViewById(rootView, id);
      if (codePart3 == null) {
        break missingId;
      }

      id = R.id.code_part_4;
      ActivationCodeEditText codePart4 = ViewBindings.findChildViewById(rootView, id);
      if (codePart4 == null) {
        break missingId;
      }

      id = R.id.confirm_code_button;
      Button confirmCodeButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmCodeButton == null) {
        break missingId;
      }

      id = R.id.date_settings_button;
      Button dateSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (dateSettingsButton == null) {
        break missingId;
      }

      id = R.id.feedback_text;
      TextView feedbackText = ViewBindings.findChildViewById(rootView, id);
      if (feedbackText == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.primary_actions;
      LinearLayout primaryActions = ViewBindings.findChildViewById(rootView, id);
      if (primaryActions == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.progress_text;
      TextView progressText = ViewBindings.findChildViewById(rootView, id);
      if (progressText == null) {
        break missingId;
      }

      id = R.id.redeem_button;
      Button redeemButton = ViewBindings.findChildViewById(rootView, id);
      if (redeemButton == null) {
        break missingId;
      }

      id = R.id.retry_button;
      Button retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.short_code;
      TextView shortCode = ViewBindings.findChildViewById(rootView, id);
      if (shortCode == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.trial_button;
      Button trialButton = ViewBindings.findChildViewById(rootView, id);
      if (trialButton == null) {
        break missingId;
      }

      id = R.id.update_button;
      Button updateButton = ViewBindings.findChildViewById(rootView, id);
      if (updateButton == null) {
        break missingId;
      }

      // Reached only after all 21 lookups succeed, so the constructor never receives a null view.
      return new ActivityActivationGateBinding((FrameLayout) rootView, activationContent,
          cancelCodeButton, circuitBackground, codeEntryContainer, codePart1, codePart2, codePart3,
          codePart4, confirmCodeButton, dateSettingsButton, feedbackText, message, primaryActions,
          progress, progressText, redeemButton, retryButton, shortCode, title, trialButton,
          updateButton);
    }
    // getResourceName turns the numeric ID into its package:type/entry name for a readable
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout that lacks a required view fails here rather than returning a partly filled
    // binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
