// Stand-in for the SmartAdServer SDK, which no registry serves: ads are not served here. loadAd logs
// what it was asked and answers adLoadingFailed on the main thread, so the screens go on without an ad.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.smartadserver.android.library.model.SASAdElement;

public class SASAdView extends View {

	public static final String TAG = "SASAdView";

	public interface AdResponseHandler {
		void adLoadingCompleted(SASAdElement adElement);

		void adLoadingFailed(Exception e);
	}

	public interface OnStateChangeListener {
		void onStateChanged(StateChangeEvent stateChangeEvent);
	}

	public static class StateChangeEvent {
		private final int type;

		public StateChangeEvent(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}
	}

	public SASAdView(Context context) {
		super(context);
	}

	public SASAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(int siteId, String pageId, int formatId, boolean master, String target,
			final AdResponseHandler handler) {
		Log.i(TAG, "loadAd site=" + siteId + " page=" + pageId + " format=" + formatId);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				handler.adLoadingFailed(new Exception("No ad: ads are not served here"));
			}
		});
	}

	/** No ad loads, so no loader is shown. */
	public void setLoaderView(View loader) {
	}

	/** No ad is shown, so its state never changes. */
	public void addStateChangeListener(OnStateChangeListener listener) {
	}

	public boolean handleKeyUpEvent(int keyCode, KeyEvent event) {
		return false;
	}

	public void onDestroy() {
	}
}
