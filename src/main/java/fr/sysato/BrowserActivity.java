/*
 * Shows a web page in a WebView, taken either from a URL extra or from HTML stored in
 * CamHandlerService under the key given by the "cam" extra. Without extras it finishes at once.
 * Otherwise it sets a fixed title, records one statistic and binds to CamHandlerService until
 * onDestroy.
 */
package fr.sysato;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import fr.sysato.handlers.DataHandler;
import fr.sysato.models.Compte;
import fr.sysato.utils.Stats;
import fr.sysato.utils.Utils;

import redshift.service.CamHandlerService;

/**
 * BrowserActivity class for loading different web pages.
 *
 */
public class BrowserActivity extends SherlockActivity {
	private WebView wv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);
		
		wv = (WebView) findViewById(R.id.activity_browser_webview);
		Utils.setTitleFont(this);
		
		
		final Bundle bundle = getIntent().getExtras();
		
		if (bundle == null) {
			Log.e("BrowserActivity", "invalid extra content");
			finish();
			// Returning here also skips attachCamHandler, so no binding exists in this case.
			return;
		}
		
		final String urls = bundle.getString("url");
		final String cam = bundle.getString("cam");
		
		
		// The url extra wins over cam; with neither, the WebView stays empty.
		if (urls != null) {
			wv.loadUrl(urls);
		} else if (cam != null) {
			// The stored value is loaded as HTML, with a base URL against which relative links
			// resolve; a missing key shows the fallback text instead.
			wv.loadDataWithBaseURL("http://www.newsmagazine.example/", redshift.service.CamHandlerService.getCamInstance(this).get(cam, "Cam Content"), "text/html", "UTF-8", "");
		}
		
		// The title and statistic are the same whichever page was loaded.
		getSupportActionBar().setTitle(R.string.page_cgu);
		
		getSupportActionBar().setIcon(R.drawable.ic_topbar);
		
		Compte compte = DataHandler.getCompte(this);
		Stats.performStat(this, compte, "Corporate::Mention_Légales");
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		attachCamHandler();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Lets CamHandlerService see intents delivered to this existing activity.
		CamHandlerService.onNewIntent(this, intent);
	}
	
	@Override
    public void onDestroy() {
        // Pairs with bindService in attachCamHandler, which onCreate skips when there are no extras.
        if (getIntent().getExtras() != null) unbindService(camConnection);
        super.onDestroy();
    }
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up button closes this screen.
			finish();
			break;
	
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Both callbacks are empty; the connection object is only needed to bind and unbind.
	 */
	private ServiceConnection camConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			
		}

		public void onServiceDisconnected(ComponentName className) {
			
		}
	};
	
	/**
	 * The service receives copies of the launching intent's extras and flags; BIND_AUTO_CREATE
	 * starts it if it is not running.
	 */
	private void attachCamHandler() {
		final Intent intent = new Intent(this, CamHandlerService.class);
		
		if(getIntent().getExtras() != null)
			intent.putExtras(getIntent().getExtras());
		
		intent.setFlags(getIntent().getFlags());
		bindService(intent, camConnection, BIND_AUTO_CREATE);
	}
}
