package fr.sysato.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that tells its listener which way the content moves: onDown while it scrolls towards
 * the end, onUp while it scrolls back towards the top.
 */
public class CustomScrollView extends ScrollView {

    public interface OnScrollChangedListener {
        void onUp();

        void onDown();
    }

    private OnScrollChangedListener mOnScrollChangedListener;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null listener stops the notifications.
     */
    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        mOnScrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangedListener != null) {
            if (t > oldt) {
                mOnScrollChangedListener.onDown();
            } else if (t < oldt) {
                mOnScrollChangedListener.onUp();
            }
        }
    }
}
