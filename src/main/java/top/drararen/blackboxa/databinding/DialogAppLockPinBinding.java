/*
 * Wraps the PIN dialog layout, a LinearLayout holding title, message and error texts, two PIN
 * inputs, and cancel and confirm buttons. inflate creates the tree and hands it to bind. bind
 * resolves the seven children in a fixed order and builds the binding only when all are present.
 * Otherwise it throws with the first missing id's resource name.
 */
package top.drararen.blackboxa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.drararen.blackboxa.R;

public final class DialogAppLockPinBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final AppCompatButton cancelButton;

    @NonNull
    public final AppCompatButton confirmButton;

    /**
     * Second entry field, found under R.id.pin_confirm_input and held separately from pinInput;
     * the binding does not compare the two.
     */
    @NonNull
    public final AppCompatEditText pinConfirmInput;

    /**
     * Found under R.id.pin_error; the binding only holds the reference and sets neither text nor
     * visibility.
     */
    @NonNull
    public final TextView pinError;

    @NonNull
    public final AppCompatEditText pinInput;

    @NonNull
    public final TextView pinMessage;

    @NonNull
    public final TextView pinTitle;

    /**
     * Private; reached only from bind once all seven lookups are non-null.
     */
    private DialogAppLockPinBinding(@NonNull LinearLayout rootView,
        @NonNull AppCompatButton cancelButton, @NonNull AppCompatButton confirmButton,
        @NonNull AppCompatEditText pinConfirmInput, @NonNull TextView pinError,
        @NonNull AppCompatEditText pinInput, @NonNull TextView pinMessage,
        @NonNull TextView pinTitle) {
        this.rootView = rootView;
        this.cancelButton = cancelButton;
        this.confirmButton = confirmButton;
        this.pinConfirmInput = pinConfirmInput;
        this.pinError = pinError;
        this.pinInput = pinInput;
        this.pinMessage = pinMessage;
        this.pinTitle = pinTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogAppLockPinBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and no attachment, so no container layout params apply.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogAppLockPinBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // If attachToParent is true with a null parent, the call below reaches parent.addView and
        // throws NullPointerException.
        View root = inflater.inflate(R.layout.dialog_app_lock_pin, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogAppLockPinBinding bind(@NonNull View rootView) {
        // Each missing child breaks out with its id so the error can name it.
        int id;
        missingId: {
            // Lookups follow the order cancel, confirm, confirm input, error, input, message,
            // title; if both pin_input and pin_title were missing, id would be R.id.pin_input when
            // the block exits, because that one is checked first.
            id = R.id.cancel_button;
            AppCompatButton cancelButton = ViewBindings.findChildViewById(rootView, id);
            if (cancelButton == null) {
                break missingId;
            }

            id = R.id.confirm_button;
            AppCompatButton confirmButton = ViewBindings.findChildViewById(rootView, id);
            if (confirmButton == null) {
                break missingId;
            }

            id = R.id.pin_confirm_input;
            AppCompatEditText pinConfirmInput = ViewBindings.findChildViewById(rootView, id);
            if (pinConfirmInput == null) {
                break missingId;
            }

            id = R.id.pin_error;
            TextView pinError = ViewBindings.findChildViewById(rootView, id);
            if (pinError == null) {
                break missingId;
            }

            id = R.id.pin_input;
            AppCompatEditText pinInput = ViewBindings.findChildViewById(rootView, id);
            if (pinInput == null) {
                break missingId;
            }

            id = R.id.pin_message;
            TextView pinMessage = ViewBindings.findChildViewById(rootView, id);
            if (pinMessage == null) {
                break missingId;
            }

            id = R.id.pin_title;
            TextView pinTitle = ViewBindings.findChildViewById(rootView, id);
            if (pinTitle == null) {
                break missingId;
            }

            return new DialogAppLockPinBinding((LinearLayout) rootView, cancelButton, confirmButton,
                pinConfirmInput, pinError, pinInput, pinMessage, pinTitle);
        }
        // Resolves the int id to its resource name; if the id is unknown to these resources,
        // getResourceName throws Resources.NotFoundException instead.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
