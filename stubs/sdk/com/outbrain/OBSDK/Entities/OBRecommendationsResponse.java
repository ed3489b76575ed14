// Stand-in for the Outbrain SDK, which no registry serves: the recommendations of one request.
package com.outbrain.OBSDK.Entities;

import java.util.ArrayList;

public class OBRecommendationsResponse {

	private final ArrayList<OBRecommendation> recommendations;

	public OBRecommendationsResponse(ArrayList<OBRecommendation> recommendations) {
		this.recommendations = recommendations;
	}

	public OBRecommendation get(int index) {
		return recommendations.get(index);
	}

	public ArrayList<OBRecommendation> getAll() {
		return recommendations;
	}
}
