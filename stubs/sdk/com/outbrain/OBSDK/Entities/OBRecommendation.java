// Stand-in for the Outbrain SDK, which no registry serves: one recommended link.
package com.outbrain.OBSDK.Entities;

public interface OBRecommendation {

	String getContent();

	String getUrl();
}
