/*
 * Stand-in for StateView (com.github.nukc.stateview), which is not served on Maven Central.
 * Own code, not the library's source: a frame laid over a screen's content that shows a loading
 * or empty view, or hides itself to let the content show.
 */
package com.github.nukc.stateview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class StateView extends FrameLayout {

    private CharSequence emptyText = "";

    public StateView(Context context) {
        this(context, null);
    }

    public StateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Until a state is asked for, the content shows.
        setVisibility(GONE);
        // Touches on a shown state do not reach the content beneath.
        setClickable(true);
    }

    /** Text of the empty view. */
    public void setEmptyText(CharSequence text) {
        emptyText = text;
    }

    public View showLoading() {
        ProgressBar progress = new ProgressBar(getContext());
        progress.setIndeterminate(true);
        return show(progress);
    }

    public View showEmpty() {
        TextView text = new TextView(getContext());
        text.setText(emptyText);
        text.setGravity(Gravity.CENTER);
        return show(text);
    }

    public void showContent() {
        removeAllViews();
        setVisibility(GONE);
    }

    private View show(View view) {
        removeAllViews();
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        addView(view, params);
        setVisibility(VISIBLE);
        bringToFront();
        return view;
    }
}
