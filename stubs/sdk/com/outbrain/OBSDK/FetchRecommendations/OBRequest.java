// Stand-in for the Outbrain SDK, which no registry serves: what a recommendation request is for.
package com.outbrain.OBSDK.FetchRecommendations;

public class OBRequest {

	private String widgetId;
	private String url;

	public String getWidgetId() {
		return widgetId;
	}

	public void setWidgetId(String widgetId) {
		this.widgetId = widgetId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
