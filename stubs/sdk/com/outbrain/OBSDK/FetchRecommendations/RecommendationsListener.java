// Stand-in for the Outbrain SDK, which no registry serves: the answer to fetchRecommendations.
package com.outbrain.OBSDK.FetchRecommendations;

import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;

public interface RecommendationsListener {

	void onOutbrainRecommendationsSuccess(OBRecommendationsResponse response);

	void onOutbrainRecommendationsFailure(Exception cause);
}
