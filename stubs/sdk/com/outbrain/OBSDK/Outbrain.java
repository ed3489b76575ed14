// Stand-in for the Outbrain SDK, which no registry serves: recommendations are ads and are not
// served here. fetchRecommendations answers, on the main thread, with no recommendation.
package com.outbrain.OBSDK;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.outbrain.OBSDK.Entities.OBRecommendation;
import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;
import com.outbrain.OBSDK.FetchRecommendations.OBRequest;
import com.outbrain.OBSDK.FetchRecommendations.RecommendationsListener;

public class Outbrain {

	public static final String TAG = "Outbrain";

	public static void register(Context context) {
	}

	public static void fetchRecommendations(OBRequest request, final RecommendationsListener listener) {
		Log.i(TAG, "fetchRecommendations widget=" + request.getWidgetId() + " url=" + request.getUrl());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onOutbrainRecommendationsSuccess(new OBRecommendationsResponse(new java.util.ArrayList<OBRecommendation>()));
			}
		});
	}
}
