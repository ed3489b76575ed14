/*
 * Shows a swipeable pager of articles and binds to CamHandlerService for its lifetime. The
 * launching intent's extras choose the article set (what, args), the first page, the title and
 * whether the current rubrique applies. Each page selection reshows the action bar, may record a
 * statistic labelled with the rubrique chapter and article title, and for a non-logged-in user
 * counts down to loading an interstitial ad. Remote configuration values from CamHandlerService
 * decide whether ads show, how often, and with which site and format ids.
 */
package fr.sysato;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;
import com.outbrain.OBSDK.FetchRecommendations.RecommendationsListener;
import com.zenrevan.mobileyes.MobilEyesManager;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.ui.SASRotatingImageLoader;

import fr.sysato.adapters.fragmentadapters.ArticleFragmentAdapter;
import fr.sysato.handlers.DataHandler;
import fr.sysato.models.Compte;
import fr.sysato.models.Rubriques;
import fr.sysato.utils.Stats;
import fr.sysato.utils.Utils;

import org.apache.commons.lang3.StringUtils;

import redshift.service.CamHandlerService;

public class ArticleActivity extends SherlockFragmentActivity implements RecommendationsListener {
	public static final int REQUEST_CODE = 45151;
	public static final int RESULT_CHANGES_OCCURRED = 2;
	public static final String SHOULD_USE_CURRENT_RUBRIQUE_KEY = "should_use_current_rubrique_key";
	public static final String ACTION_BAR_TITLE_KEY = "action_bar_title_key";
	
	public ViewPager mPager;
	private ArticleFragmentAdapter mPagerAdapter;
	private boolean mShouldUseCurrentRubrique;
	
	 /**
     * Custom interstitial for non logged in user
     */
    SASInterstitialView mInterstitialView;
    /**
     * Page selections left before the next interstitial; set only when ads are shown.
     */
    private int compteurPub;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_article);
		
		// Extras must be present here, as getExtras is dereferenced directly; the flag defaults to
		// true.
		mShouldUseCurrentRubrique = getIntent().getExtras().getBoolean(ArticleActivity.SHOULD_USE_CURRENT_RUBRIQUE_KEY, true);
		
		// The rubrique is picked by the index held in DataHandler and captured once for the
		// statistics labels below.
		final Rubriques currentRubrique = MobilEyesManager.getList(DataHandler.getDbManager(this), null, Rubriques.class).get(DataHandler.getCurrentRubrique());
		
		final String actionBarTitle = getIntent().getExtras().getString(ArticleActivity.ACTION_BAR_TITLE_KEY);
		
		// A non-blank title extra wins; otherwise the current rubrique's name is used.
		if (StringUtils.isNotBlank(actionBarTitle)) {
			getSupportActionBar().setTitle(actionBarTitle);
		} else {
			getSupportActionBar().setTitle(MobilEyesManager.getList(DataHandler.getDbManager(this), null, Rubriques.class).get(DataHandler.getCurrentRubrique()).name);
		}
		
		getSupportActionBar().setIcon(R.drawable.ic_topbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		getSupportActionBar().setHomeButtonEnabled(true);
		
		Utils.setTitleFont(this);
		// The binding made here is released in onDestroy.
		attachCamHandler();
		
		String what = getIntent().getExtras().getString("what");
		String[] args = getIntent().getExtras().getStringArray("args");
		final int position = getIntent().getExtras().getInt("position");
        
		mPager = (ViewPager) findViewById(R.id.pager);
		
		mPagerAdapter = new ArticleFragmentAdapter(this, getSupportFragmentManager(), what, args, mShouldUseCurrentRubrique);
        mPager.setAdapter(mPagerAdapter);
        // The page listener is attached only afterwards, so the starting page does not pass
        // through onPageSelected; its statistic is recorded explicitly at the end of onCreate.
        mPager.setCurrentItem(position);
        
        // Keeps one page built on each side of the visible one.
        mPager.setOffscreenPageLimit(1);

        final Compte compte = DataHandler.getCompte(ArticleActivity.this);
		// Decided once per activity. The setting is parsed with parseBoolean, so any value other
		// than "true", ignoring case, turns ads off.
		final boolean showAd = !compte.isLoginValid && Boolean.parseBoolean(redshift.service.CamHandlerService.getCamInstance(this).get("smart_display_ad_swipe", "true"));
        
        if (showAd) {
        	//reseting comtpeur
        	compteurPub = Integer.parseInt(redshift.service.CamHandlerService.getCamInstance(ArticleActivity.this).get("smart_interval_ad_swipe", "5"));
        }
        
        mPager.setOnPageChangeListener( new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int state) {				
			}
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			public void onPageSelected(int position) {
				getSupportActionBar().show();
				
				//interstitial
		        if (showAd) {
		        	// With an interval of 5 the fifth selection brings the counter to 0, loads an
		        	// interstitial and resets it to 5. An interval of 0 or less goes negative at
		        	// once and never hits 0, so no interstitial is loaded.
		        	compteurPub--;
		        	if (compteurPub == 0) {
		        		//reseting comtpeur
		        		compteurPub = Integer.parseInt(redshift.service.CamHandlerService.getCamInstance(ArticleActivity.this).get("smart_interval_ad_swipe", "5"));
		        		
		        		//init interstitiel
		                initInterstitiel();
		        	}
		        }
				
				if (mShouldUseCurrentRubrique) {
					// Labels the statistic as chapter, then "::", then the selected article's
					// title.
					Stats.performStat(ArticleActivity.this, DataHandler.getCompte(ArticleActivity.this), currentRubrique.xiti_chapter + "::" + mPagerAdapter.getArticle(position).titre);
				}
			}
	    });
        
        if (mShouldUseCurrentRubrique) {
        	Stats.performStat(this, DataHandler.getCompte(this), currentRubrique.xiti_chapter + "::" + mPagerAdapter.getArticle(position).titre);
        }
	}
	
	/**
	 * init interstitiel
	 */
	public void initInterstitiel(){
        
        try {
        	final Compte compte = DataHandler.getCompte(ArticleActivity.this);
        	if (! compte.isLoginValid) {
                
				// Create an interstitial view, the previous one being released first
		        if (mInterstitialView != null) {
		            // Releases the previous interstitial so only one view is alive at a time.
		            mInterstitialView.onDestroy();
		        }
		        mInterstitialView = new SASInterstitialView(ArticleActivity.this);
		        // Create a handler to handle the loading result
		        SASAdView.AdResponseHandler interstitialResponseHandler = new SASAdView.AdResponseHandler() {
		            public void adLoadingCompleted(final SASAdElement adElement) {
		                //noting
		            }
		            public void adLoadingFailed(Exception e) {
		                //noting
		            }
		        };
		        
		        mInterstitialView.addStateChangeListener(new SASAdView.OnStateChangeListener() {
					public void onStateChanged(SASAdView.StateChangeEvent event) {
					}
				});
				
				// Site and format ids come from remote configuration with fallbacks; the page id
				// comes from the current rubrique.
				int smartSiteId = Integer.parseInt(redshift.service.CamHandlerService.getCamInstance(ArticleActivity.this).get("smart_site_id", "0"));
				int smartFormatidSwipe = Integer.parseInt(redshift.service.CamHandlerService.getCamInstance(ArticleActivity.this).get("smart_formatid_swipe", "21379"));
				String smartPageidSwipe = MobilEyesManager.getList(DataHandler.getDbManager(ArticleActivity.this), null, Rubriques.class).get(DataHandler.getCurrentRubrique()).smart_android_swipe_pageid;

		        // Use Smart rotating image loader instead of Android ProgressBar
		        View loader = new SASRotatingImageLoader(ArticleActivity.this);
		        // This value has no alpha byte, so the loader's background is fully transparent.
		        loader.setBackgroundColor(0xffffff);
		        mInterstitialView.setLoaderView(loader);
		        
				mInterstitialView.loadAd(smartSiteId, smartPageidSwipe, smartFormatidSwipe, true, "", interstitialResponseHandler);
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
        }    
    }
	
	public void onOutbrainClick(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.outbrain.com/what-is/default/en-mobile/"));
        startActivity(browserIntent);
    }
	
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
       
       // The interstitial gets the key event first, then normal handling continues.
       if (mInterstitialView != null) {
            // interstitial keyUp event needs to be handled manually
            mInterstitialView.handleKeyUpEvent(keyCode, event);
        }
        return super.onKeyUp(keyCode, event);
    }
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Lets CamHandlerService see intents delivered to this existing activity.
		CamHandlerService.onNewIntent(this, intent);
	}
	
	@Override
    public void onDestroy()
    {
        if ( mInterstitialView != null ) {
            mInterstitialView.onDestroy();
        }
        // Pairs with the bindService call made from onCreate.
        unbindService(camConnection);
        super.onDestroy();
    }
	
	@Override
	public void onOutbrainRecommendationsSuccess(
			OBRecommendationsResponse obRecommendationsResponse) {
		//nothing to do here
	}

	@Override
	public void onOutbrainRecommendationsFailure(Exception cause) {
		//nothing to do here
	}
	
	/**
	 * The connection object is needed to bind and unbind; on connect it calls onCreated, which has
	 * no body.
	 */
	private ServiceConnection camConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			onCreated();
		}

		public void onServiceDisconnected(ComponentName className) {
			
		}
	};
	
	private void onCreated() {
		
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The up button closes this screen and returns to the previous one.
				finish();
			break;
	
			default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true shows the menu although no items are added.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void setTitle(CharSequence title) {
		// Routes every title change to the action bar.
		getSupportActionBar().setTitle(title);
	}
	
	public void notifyDataSetChanged() {
		// Valid only after onCreate has built the adapter.
		mPagerAdapter.notifyDataSetChanged();
	}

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
