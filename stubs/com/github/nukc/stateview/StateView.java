/*
 * Stand-in for StateView (com.github.nukc.stateview), which is not served on Maven Central.
 * Own code, not the library's source: a frame laid over a screen's content that shows a loading,
 * empty or retry view, or hides itself to let the content show.
 */
package com.github.nukc.stateview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class StateView extends FrameLayout {

    public interface OnRetryClickListener {
        void onRetryClick();
    }

    private int loadingResource;
    private int emptyResource;
    private int retryResource;
    private CharSequence emptyText = "";
    private OnRetryClickListener onRetryClickListener;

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

    public void setLoadingResource(int layoutRes) {
        loadingResource = layoutRes;
    }

    public void setEmptyResource(int layoutRes) {
        emptyResource = layoutRes;
    }

    public void setRetryResource(int layoutRes) {
        retryResource = layoutRes;
    }

    /** Text of the default empty view (used when no empty layout was set). */
    public void setEmptyText(CharSequence text) {
        emptyText = text;
    }

    public void setOnRetryClickListener(OnRetryClickListener listener) {
        onRetryClickListener = listener;
    }

    public View showLoading() {
        View view;
        if (loadingResource != 0) {
            view = inflate(loadingResource);
        } else {
            ProgressBar progress = new ProgressBar(getContext());
            progress.setIndeterminate(true);
            view = progress;
        }
        return show(view);
    }

    public View showEmpty() {
        View view;
        if (emptyResource != 0) {
            view = inflate(emptyResource);
        } else {
            TextView text = new TextView(getContext());
            text.setText(emptyText);
            text.setGravity(Gravity.CENTER);
            view = text;
        }
        return show(view);
    }

    public View showRetry() {
        View view;
        if (retryResource != 0) {
            view = inflate(retryResource);
        } else {
            TextView text = new TextView(getContext());
            text.setText("\u21bb");
            text.setTextSize(32f);
            view = text;
        }
        view.setOnClickListener(v -> {
            if (onRetryClickListener != null) {
                onRetryClickListener.onRetryClick();
            }
        });
        return show(view);
    }

    public void showContent() {
        removeAllViews();
        setVisibility(GONE);
    }

    private View inflate(int layoutRes) {
        return LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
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
