/*
 * Shows the medias of an Article as a slideshow, and the article must arrive as a Parcelable
 * extra. A main ViewPager holds one InfographieFragment per media index. A second ViewPager shows
 * page numbers, five to a screen, and highlights the one matching the current slide. When the main
 * pager changes page, onPageSelected moves and recolours the indicator; tapping a number or the
 * back and next buttons moves the main pager. The share menu item sends the article's title,
 * chapeau and web link as plain text through a chooser.
 */
package fr.sysato;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import fr.sysato.fragments.InfographieFragment;
import fr.sysato.models.Article;
import fr.sysato.utils.Utils;

public class DiaporamaActivity extends SherlockFragmentActivity implements ViewPager.OnPageChangeListener,
View.OnClickListener {
	public static final String ARTICLE_KEY = "article_key";

	private ViewPager mViewPagerDiaporamaFragment;
	private ViewPager mViewPagerIndicator;
	private PagerIndicatorAdapter mPagerIndicatorAdapter;
	private DiaporamaFragmentAdapter mDiaporamaFragmentAdapter;
	private ImageButton mImageButtonBack;
	private ImageButton mImageButtonNext;

	private MenuItem mItemShare;
	
	private Article mArticle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without the article neither adapter could count pages, so the activity fails at once
		// with an exception.
		if (getIntent().getParcelableExtra(ARTICLE_KEY) == null) {
			throw new IllegalArgumentException("An Article must be passed in parameter of DiaporamaActivity");
		}
		
		mArticle = getIntent().getParcelableExtra(ARTICLE_KEY);
		
		setContentView(R.layout.activity_diaporama);

		mViewPagerDiaporamaFragment = (ViewPager) findViewById(R.id.view_pager_diaporama_fragment);
		mViewPagerIndicator = (ViewPager) findViewById(R.id.view_pager_indicator);
		mImageButtonBack = (ImageButton) findViewById(R.id.image_button_back);
		mImageButtonNext = (ImageButton) findViewById(R.id.image_button_next);

		mImageButtonBack.setOnClickListener(this);
		mImageButtonNext.setOnClickListener(this);

		initActionBar();
		initGui();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item is kept so onOptionsItemSelected can recognise it by identity.
		mItemShare = menu.add(getString(R.string.share));

		mItemShare.setIcon(R.drawable.ic_share_diapo);
		mItemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean accepted = false;
		
		// Only the share item is handled; any other item returns false without calling super.
		if (item == mItemShare) {
			accepted = true;
			startShareIntent(mArticle);
		}
		
		return accepted;
	}

	@Override
	public void onPageScrollStateChanged(int state) { }

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

	/**
	 * Sync order: scroll the indicator to the same index, clear every number's highlight, then
	 * highlight mCurrentTextView, which setPrimaryItem records for the indicator's current page.
	 */
	@Override
	public void onPageSelected(int position) {
		mViewPagerIndicator.setCurrentItem(position, true);
		mPagerIndicatorAdapter.resetAllChildTextViewsBackgroundAndTextColor();
		mPagerIndicatorAdapter.updateCurrentTextViewBackgroundAndTextColor();
	}

	@Override
	public void onClick(View view) {
		if (view == mImageButtonBack) {
			int currentPosition = mViewPagerDiaporamaFragment.getCurrentItem();

			// Going back stops at the first slide, index 0.
			if (currentPosition > 0) {
				mViewPagerDiaporamaFragment.setCurrentItem(currentPosition - 1, true);
			}
		}

		else if (view == mImageButtonNext) {
			int currentPosition = mViewPagerDiaporamaFragment.getCurrentItem();

			// ViewPager clamps the target to the last page, so on the last slide this leaves the
			// position unchanged.
			if (currentPosition < mDiaporamaFragmentAdapter.getCount()) {
				mViewPagerDiaporamaFragment.setCurrentItem(currentPosition + 1, true);
			}
		}
	}

	private void initActionBar() {
		getSupportActionBar().setTitle(R.string.diaporama);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		Utils.setTitleFont(this);
	}

	private void initGui() {
		mDiaporamaFragmentAdapter = new DiaporamaFragmentAdapter(getSupportFragmentManager());
		mViewPagerDiaporamaFragment.setAdapter(mDiaporamaFragmentAdapter);
		mViewPagerDiaporamaFragment.setOnPageChangeListener(this);

		mPagerIndicatorAdapter = new PagerIndicatorAdapter();
		mViewPagerIndicator.setAdapter(mPagerIndicatorAdapter);

		mViewPagerIndicator.setPageMargin(getResources().getDimensionPixelSize(R.dimen.large_padding));

		// Posting defers the first highlight until the indicator has laid out and created its
		// number views; ViewPager does not call onPageSelected for the initial page 0.
		mViewPagerIndicator.post(new Runnable() {
			@Override
			public void run() {
				onPageSelected(0);
			}
		});
	}

	/**
	 * Each page is a new InfographieFragment built from the article and the page index; with null
	 * medias the count is 0 and no pages exist.
	 */
	private class DiaporamaFragmentAdapter extends FragmentStatePagerAdapter {
		DiaporamaFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			int count = 0;
			
			if (mArticle.medias != null) 
			{
				count = mArticle.medias.length();
			}
			
			return count;
		}

		@Override
		public Fragment getItem(int position) {
			return InfographieFragment.newInstance(mArticle, position);
		}
	}

	private class PagerIndicatorAdapter extends PagerAdapter {
		/**
		 * getPageWidth returns 1/5 = 0.2 of the pager width for each number, so five fit on
		 * screen.
		 */
		private static final int NUMBER_OF_PAGES_ON_SCREEN = 5;

		/**
		 * The first container seen is kept so the reset pass can walk all the number views
		 * currently attached.
		 */
		private ViewGroup mContainer;
		private TextView mCurrentTextView;

		@Override
		public int getCount() {
			int count = 0;
			
			if (mArticle.medias != null)
			{
				count = mArticle.medias.length();
			}
			
			return count;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ViewPager viewPager = (ViewPager) container;
			View view = (View) object;

			viewPager.removeView(view);
		}

		@Override
		public float getPageWidth(int position) {
			return 1.0f / (float) NUMBER_OF_PAGES_ON_SCREEN;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			if (mContainer == null) {
				mContainer = container;
			}

			final TextView textView = new TextView(DiaporamaActivity.this);
			// Labels are 1-based: position 0 shows "1".
			textView.setText(Integer.toString(position + 1));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.large_text_size));
			textView.setTextColor(getResources().getColor(R.color.text_settings));
			textView.setGravity(Gravity.CENTER);
			// A tap highlights this number immediately and then moves the main pager, whose
			// onPageSelected recolours the indicator again.
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					resetAllChildTextViewsBackgroundAndTextColor();
					textView.setTextColor(Color.WHITE);
					textView.setBackgroundColor(getResources().getColor(R.color.ochre));

					mViewPagerDiaporamaFragment.setCurrentItem(position, true);
				}
			});

			// The view itself is the page key, which isViewFromObject compares by identity and
			// destroyItem removes.
			container.addView(textView);

			return textView;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// ViewPager calls this for its current page, so the indicator's current view is
			// recorded here for the highlight step.
			if (object instanceof TextView) {
				mCurrentTextView = (TextView) object;
			}
		}

		/**
		 * Every attached child is reset, including numbers off screen that the pager still keeps.
		 */
		void resetAllChildTextViewsBackgroundAndTextColor() {
			if (mContainer != null) {
				for (int i = 0; i < mContainer.getChildCount(); ++i) {
					View view = mContainer.getChildAt(i);

					if (view instanceof TextView) {
						TextView textView = (TextView) view;
						textView.setTextColor(getResources().getColor(R.color.text_settings));
						textView.setBackgroundColor(Color.TRANSPARENT);
					}
				}
			}
		}

		void updateCurrentTextViewBackgroundAndTextColor() {
			if (mCurrentTextView != null) {
				mCurrentTextView.setTextColor(Color.WHITE);
				mCurrentTextView.setBackgroundColor(getResources().getColor(R.color.ochre));
			}
		}
	}
	
	private void startShareIntent(Article article){
		// Java assertions are disabled unless turned on, so by default this check does not stop a
		// null article.
		assert (article != null);
		
		String subject = getString(R.string.share_subject) + "\n" + article.titre;
		// Body example: "\nTitle\n\nChapeau\n\nlink\n\n" followed by the signature; the chapeau
		// line and its blank line are left out when chapeau is null.
		String intentMessage = "\n" + article.titre + "\n" + "\n" + 
		((article.chapeau != null) ? article.chapeau  + "\n\n" : "") + 
		article.lien_web + "\n" + "\n";
				
		intentMessage += getString(R.string.share_signature);
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, intentMessage);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);

		// The chooser lets the user pick the app that receives the text on each share.
		startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
	}
}
