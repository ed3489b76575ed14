/*
 * Shows the current rubrique's articles as pages. The rubrique is the one at DataHandler's current
 * index in the stored rubrique list. A background thread records a stat and, when the network is
 * up, downloads and parses the rubrique's feed. It stores the articles in place of the rubrique's
 * non-favorite ones. Back on the UI thread it sets the pager adapter and opens the pushed article,
 * if there is one. The Cam service stays bound from onCreate until onDestroy.
 */
package fr.sysato;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.zenrevan.mobileyes.DBManager;
import com.zenrevan.mobileyes.MobilEyesManager;

import fr.sysato.adapters.fragmentadapters.InfographieFragmentAdapter;
import fr.sysato.handlers.DataHandler;
import fr.sysato.models.Article;
import fr.sysato.models.Rubriques;
import fr.sysato.utils.Stats;
import fr.sysato.utils.Utils;

import java.util.Collections;
import java.util.List;

import redshift.service.CamHandlerService;
import redshift.tools.webtools;

/**
 * Pages through the articles of the current rubrique, an infographie one, with
 * InfographieFragment. Its feed is loaded and stored as MainActivity.loadCategory does. Home and
 * back finish with RESULT_CANCELED (0), which MainActivity takes as the home rubrique.
 */
public class InfographiesActivity extends SherlockFragmentActivity {

	private ViewPager mPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_infographies);

		final DBManager dbMgr = DataHandler.getDbManager(this);
		// The current rubrique is a position in the list that getList returns with no settings,
		// not a rubrique id; an index past its end makes get throw.
		final Rubriques rubrique = MobilEyesManager.getList(dbMgr, null, Rubriques.class).get(DataHandler.getCurrentRubrique());

		getSupportActionBar().setTitle(rubrique.name);
		getSupportActionBar().setIcon(R.drawable.ic_topbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		Utils.setTitleFont(this);
		attachCamHandler();

		// Assigned before the worker thread starts, because the UI runnable reads mPager.
		mPager = (ViewPager) findViewById(R.id.pager);

		new Thread(new Runnable() {
			@Override
			public void run() {
				Stats.performStat(InfographiesActivity.this, DataHandler.getCompte(InfographiesActivity.this),
						rubrique.xiti_chapter + "::" + rubrique.xiti_page);

				// Sans réseau, on affiche les articles déjà en base
				if (App.isNetworkAvailable()) {
					List<Article> articles = Article.Parse(webtools.Download(rubrique.url_non_abonne), rubrique);
					if (articles != null && articles.size() > 0) {
						// Les articles favoris le restent
						List<Article> currentArticleList = MobilEyesManager.getList(dbMgr, null, Article.class);
						for (Article article : articles) {
							// indexOf matches through Article.equals, so a downloaded article
							// inherits the favorite flag of the stored one it equals.
							int index = currentArticleList.indexOf(article);
							if (index != -1 && currentArticleList.get(index).mFavorite) {
								article.mFavorite = true;
							}
						}
						// Reçus du plus récent au plus ancien : le plus récent a le plus grand ordre
						Collections.reverse(articles);
						// Favorites are left out of the delete; CONFLICT_REPLACE then lets a
						// downloaded article whose row still exists, such as a kept favorite,
						// overwrite that row instead of failing.
						dbMgr.deleteContents("id_rubrique = ? AND is_favorite = 0", new String[] { String.valueOf(rubrique.id) }, Article.class);
						dbMgr.insertContents(articles, SQLiteDatabase.CONFLICT_REPLACE);
					}
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String what = "id_rubrique = ?";
						String[] args = new String[] { String.valueOf(rubrique.id) };
						// Built only after the optional refresh, so its pages read the rows just
						// stored, or the older ones when offline or the download gave nothing.
						mPager.setAdapter(new InfographieFragmentAdapter(InfographiesActivity.this, getSupportFragmentManager(), what, args));

						// Article d'une notification push (extras transmis par MainActivity)
						String newsId = getIntent().getStringExtra("news_id");
						if (newsId != null) {
							// The loop has no break, so if several rows match the id, the last one
							// decides the page.
							List<Article> articles = dbMgr.selectContents(what, args, "ordre desc", Article.class);
							for (int i = 0; i < articles.size(); i++) {
								if (String.valueOf(articles.get(i).id).equals(newsId)) {
									mPager.setCurrentItem(i);
								}
							}
						}
					}
				});
			}
		}).start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// New intents reaching this activity are also handed to the Cam handler.
		CamHandlerService.onNewIntent(this, intent);
	}

	@Override
	public void onDestroy() {
		// Pairs with the bindService call in attachCamHandler.
		unbindService(camConnection);
		super.onDestroy();
	}

	/**
	 * Only keeps the service bound while the fragments read the Cam configuration.
	 */
	private ServiceConnection camConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
		}
	};

	private void attachCamHandler() {
		final Intent intent = new Intent(this, CamHandlerService.class);

		// The service receives the launching intent's extras and flags, such as those of a push
		// notification.
		if (getIntent().getExtras() != null)
			intent.putExtras(getIntent().getExtras());

		intent.setFlags(getIntent().getFlags());
		bindService(intent, camConnection, BIND_AUTO_CREATE);
	}
}
