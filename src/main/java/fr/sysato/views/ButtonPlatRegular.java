/*
 * A Button that draws its text in the font asset fonts/platformregular.ttf. Each constructor loads
 * that asset into the shared sTypeface only if it is still null, then applies it.
 */
package fr.sysato.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonPlatRegular extends Button {
		
	/**
	 * Shared by every instance and filled by the first constructor that runs, so the asset is read
	 * once while the field stays non-null.
	 */
	public static Typeface sTypeface;
	
    public ButtonPlatRegular(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (sTypeface == null)
            sTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/platformregular.ttf");
        setTypeface(sTypeface);
    }

    public ButtonPlatRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (sTypeface == null)
            sTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/platformregular.ttf");
        setTypeface(sTypeface);
    }

    public ButtonPlatRegular(Context context) {
        super(context);
        if (sTypeface == null)
            sTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/platformregular.ttf");
        setTypeface(sTypeface);
    }
}
