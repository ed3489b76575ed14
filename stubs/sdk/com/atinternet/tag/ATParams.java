// Stand-in for the AT Internet (Xiti) tagging SDK, which no registry serves: the parameters of one
// hit. xt_sendTag logs them (tag "ATTag", "page=<name>") instead of sending them.
package com.atinternet.tag;

import android.util.Log;

public class ATParams {

	public static final String TAG = "ATTag";

	private String page;
	private String visitor;

	public void setPage(String page) {
		this.page = page;
	}

	public void setVisitorIdentified(boolean flag, String visitorId, String category) {
		this.visitor = flag + "," + visitorId + "," + category;
	}

	public void xt_sendTag() {
		Log.i(TAG, "page=" + page + (visitor != null ? " visitor=" + visitor : ""));
	}
}
