/*
 * Shows the articles flagged as favorite in the local database, in reverse of the order the
 * database list returns them, and lets the user open or remove them. A tap opens ArticleActivity
 * for a result, and when that result is RESULT_CHANGES_OCCURRED the list and adapter are rebuilt
 * from the database. A long press overlays a rubrique icon on the row, then after
 * IMAGE_VIEW_ABOVE_CELL_DISPLAYING_DURATION clears the favorite flag in both the database and
 * mFavoriteArticlesList. mFavoriteArticlesList is the list given to the adapter, so removals show
 * up after notifyDataSetChanged. The options menu depends on the account's login state, and logout
 * runs on a background thread.
 */
package fr.sysato;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.zenrevan.mobileyes.DBManager;
import com.zenrevan.mobileyes.MobilEyesManager;

import fr.sysato.adapters.baseadapters.ArticleAdapter;
import fr.sysato.handlers.DataHandler;
import fr.sysato.models.Article;
import fr.sysato.models.Compte;
import fr.sysato.models.Rubriques;
import fr.sysato.utils.Utils;
import fr.sysato.utils.XmlRpc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import redshift.service.CamHandlerService;

public class FavoritesListActivity extends SherlockListActivity implements AdapterView.OnItemLongClickListener
{
	/**
	 * Delay in milliseconds between showing the overlay icon on a long-pressed row and removing
	 * that article from the list and the database.
	 */
	public static final long IMAGE_VIEW_ABOVE_CELL_DISPLAYING_DURATION = 1000;
	public static final int REQUEST_CODE = 15641;
	/**
	 * Set as this activity's result once an article is removed, and also the ArticleActivity
	 * result value that triggers a reload in onActivityResult.
	 */
	public static final int RESULT_CHANGES_OCCURRED = 2;
	private Article mArticleToRemoveFromFavoritesList;
	private List<Article> mFavoriteArticlesList;
	private ArticleAdapter mArticleAdapter;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorites);

		initActionBar();
		// The same list instance is passed on to the adapter in initGui, and
		// removeArticleFromFavoriteArticlesList later removes entries from it.
		mFavoriteArticlesList = retrieveFavoriteArticlesList();
		initGui(mFavoriteArticlesList);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// onPrepareOptionsMenu runs each time the menu is shown and the login state can change
		// between showings, so the menu is cleared before one of the two layouts is inflated;
		// otherwise items would pile up.
		menu.clear();
		this.getSupportMenuInflater().inflate(
				DataHandler.getCompte(this).isLoginValid ? R.menu.favorites_list_logged : R.menu.favorites_list_not_logged, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean result = true;
		switch (item.getItemId())
		{
			case R.id.action_pdf:
				MainActivity.launchMilibrisApp(this);
				break;
			case R.id.action_deco:
				final Compte compte = DataHandler.getCompte(this);
				final Intent intent;
				// A logged-in user is asked to confirm before logging out; anyone else is sent to
				// the login screen.
				if (compte.isLoginValid)
				{
					// Logged in, ask for logout confirmation
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.connexion_dialog_logout)
							.setPositiveButton(R.string.connexion_dialog_logout_yes, new DialogInterface.OnClickListener()
							{
								public void onClick(final DialogInterface dialog, final int id)
								{
									logoutAsync(compte);
								}
							}).setNegativeButton(R.string.connexion_dialog_logout_no, null).create().show();
				}
				else
				{
					intent = new Intent(this, ConnexionActivity.class);
					this.startActivity(intent);
				}
				break;
			case R.id.action_settings:
				this.startActivity(new Intent(this, SettingsActivity.class));
				break;
			case R.id.action_cgu:
				Intent intentCgu = new Intent(this, BrowserActivity.class);
				intentCgu.putExtra("cam", "mentions");
				this.startActivity(intentCgu);
				break;
			// The action bar's up button only finishes, so the caller receives whatever result
			// onItemLongClick has set.
			case android.R.id.home:
				this.finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id)
	{
		final Article article = mArticleAdapter.getItem(position);
		assert article != null;
		final Intent intent = new Intent(this, ArticleActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("position", position);
		// The article's id goes into a query-like string, for example id 42 gives "id=42"; the
		// position and title keys go in the same bundle.
		bundle.putString("what", "id=" + article.id);
		bundle.putString("action_bar_title_key", getString(R.string.favorites));
		bundle.putBoolean("should_use_current_rubrique_key", false);
		intent.putExtras(bundle);
		this.startActivityForResult(intent, ArticleActivity.REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Only an ArticleActivity result of RESULT_CHANGES_OCCURRED reloads; a new adapter is
		// built so that mArticleAdapter and mFavoriteArticlesList again refer to the same list,
		// which the delayed removal relies on.
		final boolean needsReload = resultCode == RESULT_CHANGES_OCCURRED;

		if (requestCode == ArticleActivity.REQUEST_CODE && needsReload)
		{
			mFavoriteArticlesList = retrieveFavoriteArticlesList();
			mArticleAdapter = new ArticleAdapter(this, mFavoriteArticlesList, false);
			setListAdapter(mArticleAdapter);
		}
	}
	
	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		boolean result = false;
		
		// The delayed removal below keeps its own copy, so a second long press within the delay
		// does not change the article it removes.
		mArticleToRemoveFromFavoritesList = mArticleAdapter.getItem(position);
		if (mArticleToRemoveFromFavoritesList != null)
		{
			// The result is set at once, so closing the screen before the delay ends still reports
			// the change.
			setResult(RESULT_CHANGES_OCCURRED);
			// The overlay and delayed removal happen only for RelativeLayout rows; for any other
			// row type nothing is removed, yet the result is still set and the press consumed.
			if(view instanceof RelativeLayout){
				final ImageView imageView = addImageViewToLayout(this, (RelativeLayout) view, 
						mArticleToRemoveFromFavoritesList, "ic_remove_favoris_", false);
				final Article article = mArticleToRemoveFromFavoritesList;
							
				view.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// Runs on the UI thread through the view's handler once the delay has
						// passed; the overlay is then taken off the same row.
						removeArticleFromFavoriteArticlesList(article);
						
						((RelativeLayout) view).removeView(imageView);
					}
				}, IMAGE_VIEW_ABOVE_CELL_DISPLAYING_DURATION);
			}
			// Returning true consumes the long press, so no click follows it.
			result = true;
		}
		
		return result;
	}
	
	private List<Article> retrieveFavoriteArticlesList()
	{
		final List<Article> favoritesArticleList = new ArrayList<Article>();
		
		// A null selection loads every article, and the favorites are filtered in memory by their
		// mFavorite flag.
		final List<Article> fullArticleList = MobilEyesManager.getList(DataHandler.getDbManager(this), null, Article.class);

		for (final Article article : fullArticleList)
		{
			if (article.mFavorite)
			{
				favoritesArticleList.add(article);
			}
		}
		Collections.reverse(favoritesArticleList);
		return favoritesArticleList;
	}

	private void removeArticleFromFavoriteArticlesList(final Article article)
	{
		// The in-memory flag, the is_favorite column of the row with this id, and the displayed
		// list are all updated, so a later reload gives the same result.
		article.mFavorite = false;
		
		final ContentValues values = new ContentValues();
		values.put("is_favorite", 0);

		DataHandler.getDbManager(this).update(values, "id = ?",
				new String[] { String.valueOf(article.id) }, Article.class);
		
		// List.remove drops the first element equal to the article and returns false if there is
		// none.
		mFavoriteArticlesList.remove(article);
		mArticleAdapter.notifyDataSetChanged();
	}
	
	private void initActionBar()
	{
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.favorites);
		getSupportActionBar().setIcon(R.drawable.ic_topbar);
		Utils.setTitleFont(this);
	}
	
	private void initGui(final List<Article> articlesList)
	{
		// The empty view is shown whenever the adapter has no items, for example after the last
		// favorite is removed.
		getListView().setEmptyView(findViewById(android.R.id.empty));
		if (articlesList != null)
		{
			this.mArticleAdapter = new ArticleAdapter(this, articlesList,false);
			this.setListAdapter(mArticleAdapter);
			getListView().setOnItemLongClickListener(this);
			
			// Image loading keeps running during normal scrolling and pauses only during a fling.
			boolean pauseOnScroll = false;
			boolean pauseOnFling = true;
			// The return value is discarded; the call is made before ImageLoader.getInstance() is
			// read.
			DataHandler.getImageLoader(this);
			PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling);
			getListView().setOnScrollListener(listener);
		}
	}
	
	private void logoutAsync(final Compte compte)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Any failure of the disconnect call is printed and swallowed, so the logout
					// toast appears even if it failed.
					XmlRpc.disconnect(FavoritesListActivity.this, compte);
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
				// The toast is posted back to the UI thread because this code runs on the worker
				// thread.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(getApplicationContext(), R.string.connexion_toast_logout, Toast.LENGTH_LONG).show();
					}
				});
			}
		}).start();
	}
	
	/**
	 * Throws NullPointerException if any of the four arguments is null. Otherwise it adds a
	 * full-width overlay, as tall as the row, placed above the row's separator, and returns it so
	 * the caller can remove it later.
	 */
	public static ImageView addImageViewToLayout(final Context context, final RelativeLayout layoutParent,
			final Article article, final String drawablePrefix, final boolean shouldUseCurrentRubrique)
	{
		if(context == null 
				|| layoutParent == null 
				|| article == null
				|| drawablePrefix == null)
		{
			throw new NullPointerException();
		}
		
		ImageView imageView = new ImageView(context);
		Rubriques rubrique = article.getRubrique(context);
		final String icon;
		final int currentRubriquePosition = DataHandler.getCurrentRubrique();
		// A current rubrique position of 0 counts as none; any other value indexes the full
		// Rubriques list from the database.
		if (shouldUseCurrentRubrique && currentRubriquePosition != 0)
		{
			final DBManager dbManager = DataHandler.getDbManager(context);
			rubrique = MobilEyesManager.getList(dbManager, null, Rubriques.class).get(currentRubriquePosition);
			assert rubrique != null;
			icon = rubrique.icon;
		}
		else
			if (rubrique != null && StringUtils.isNotBlank(rubrique.icon))
			{
				icon = rubrique.icon;
			}
			else
			{
				// Falls back to the "default_icon" value from the cam instance, or "monde" when
				// that value is absent.
				icon = CamHandlerService.getCamInstance(context).get("default_icon", "monde");
			}

		// The drawable name is the prefix followed by the icon, for example "ic_remove_favoris_"
		// and "abc" give "ic_remove_favoris_abc"; getIdentifier returns 0 if no such drawable
		// exists.
		int resourceId = context.getResources().getIdentifier(drawablePrefix + icon, "drawable", context.getPackageName());
		imageView.setImageResource(resourceId);
		imageView.setScaleType(ImageView.ScaleType.CENTER);
		imageView.setBackgroundColor(context.getResources().getColor(R.color.white_alpha));
		
		// The height is read from the parent row at the moment of the call, so the overlay matches
		// the row's current size.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, layoutParent.getHeight());
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		layoutParams.addRule(RelativeLayout.ABOVE, R.id.article_list_item_sep);
		
		layoutParent.addView(imageView, layoutParams);
		
		return imageView;
	}
}
