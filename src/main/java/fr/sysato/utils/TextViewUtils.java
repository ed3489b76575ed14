/*
 * Shows a TextView with the given text, or makes it invisible while keeping its layout space when
 * the text is null, empty or whitespace.
 */
package fr.sysato.utils;

import android.view.View;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

public class TextViewUtils {
	
	private TextViewUtils() {}
	
	public static void setTextIfNotBlank(TextView textView, String text) {
		if (StringUtils.isNotBlank(text)) {
			textView.setText(text);		
			textView.setVisibility(View.VISIBLE);
		}
		else  {
			textView.setVisibility(View.INVISIBLE);
		}
	}
}
