package fr.sysato.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that always draws with fonts/platformregular.ttf, whether inflated from XML or created
 * in code.
 */
public class TextViewPlatRegular extends TextView {

	/**
	 * Loaded from assets once and shared by every instance.
	 */
	public static Typeface sTypeface;

    public TextViewPlatRegular(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (sTypeface == null)
            sTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/platformregular.ttf");
        setTypeface(sTypeface);
    }

    public TextViewPlatRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (sTypeface == null)
            sTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/platformregular.ttf");
        setTypeface(sTypeface);
    }

    public TextViewPlatRegular(Context context) {
        super(context);
        if (sTypeface == null)
            sTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/platformregular.ttf");
        setTypeface(sTypeface);
    }
}
