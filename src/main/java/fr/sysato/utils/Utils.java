package fr.sysato.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import fr.sysato.R;

import java.lang.reflect.Method;

public class Utils {

	private static Typeface sTypeface;

	/**
	 * Permet de modifier la police du titre dans la barre d'action (ActionBar)
	 * @param mContext
	 */
	public static void setTitleFont(Activity mContext){
		final int titleId = Resources.getSystem().getIdentifier(
				"action_bar_title", 
				"id", 
				"android");

		// Vue du titre systeme, sinon celle d'ActionBarSherlock
		int actionBarTitleId = titleId;
		if (titleId == 0) {
			actionBarTitleId = R.id.abs__action_bar_title;
		}
		final TextView title = (TextView) mContext.findViewById( actionBarTitleId );
		// Accelere le chargement en ne le chargeant qu'une fois.
		if (sTypeface == null) {
			sTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/platformlight.ttf");
		}
		// Si $title existe, on change sa typo
		if (title != null) {
			if (sTypeface != null) {
				title.setTypeface(sTypeface);
			}
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
		}
	}
	
	/**
	 * Obtention la résolution réelle de l'appareil  
	 * @param windowManager
	 * @return
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static int getScreenWidth(WindowManager windowManager) {
		int realWidth = 0;
		Display display = windowManager.getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			boolean dimensionRetrieved = false;
			try {
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				realWidth =  (Integer) mGetRawW.invoke(display);
				dimensionRetrieved = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (!dimensionRetrieved){
					realWidth = display.getWidth();
				}
			}
		}
		else {
			realWidth =  display.getWidth();
		}
		return realWidth;
	}
}
