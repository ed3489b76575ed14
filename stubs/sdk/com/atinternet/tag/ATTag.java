// Stand-in for the AT Internet (Xiti) tagging SDK, which no registry serves: audience measurement
// is not sent anywhere here; ATParams.xt_sendTag logs the page it would send.
package com.atinternet.tag;

import android.content.Context;

public class ATTag {

	public static ATTag init(Context context, String subdomain, String siteId, String subsite) {
		return new ATTag();
	}
}
