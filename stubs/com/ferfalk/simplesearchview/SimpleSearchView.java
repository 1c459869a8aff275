/*
 * Stand-in for SimpleSearchView (com.ferfalk.simplesearchview), which is not served on Maven
 * Central. Own code, not the library's source: a one-line search field that reports its query
 * to a listener as it changes and when it is submitted.
 */
package com.ferfalk.simplesearchview;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

public class SimpleSearchView extends FrameLayout {

    public interface OnQueryTextListener {
        /** The query was submitted (the keyboard's search action); true when handled. */
        boolean onQueryTextSubmit(String query);

        /** The query changed; true when handled. */
        boolean onQueryTextChange(String newText);
    }

    private final EditText editText;
    private OnQueryTextListener onQueryTextListener;

    public SimpleSearchView(Context context) {
        this(context, null);
    }

    public SimpleSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // android:hint on the search view is the field's hint.
        android.content.res.TypedArray a =
                context.obtainStyledAttributes(attrs, new int[] {android.R.attr.hint});
        editText.setHint(a.getText(0));
        a.recycle();
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (onQueryTextListener != null) {
                    onQueryTextListener.onQueryTextChange(s.toString());
                }
            }
        });
        editText.setOnEditorActionListener((v, actionId, event) -> {
            boolean search = actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN);
            return search && onQueryTextListener != null
                    && onQueryTextListener.onQueryTextSubmit(getQuery());
        });
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        onQueryTextListener = listener;
    }

    public String getQuery() {
        return editText.getText().toString();
    }
}
