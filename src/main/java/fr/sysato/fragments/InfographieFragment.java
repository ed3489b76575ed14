/*
 * Shows one article page with a kicker, title, source and date line, summary, a lead image and an
 * HTML body in a transparent WebView, plus a sliding drawer for details. Its arguments choose one
 * of two modes. In the first, a query and a position are resolved against the local database in
 * onCreateView. In the second, a ready Article and a media index make a slideshow page, where that
 * media's title and caption replace the article's own. constructView fills every view from the
 * Article, looks up its rubric to retitle the action bar, and wires the image to a full-screen
 * viewer. onClick opens an article by link, downloading and storing it first when it is not yet
 * stored.
 */
package fr.sysato.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zenrevan.mobileyes.DBManager;
import com.zenrevan.mobileyes.MobilEyesManager;

import fr.sysato.ArticleActivity;
import fr.sysato.ImageActivity;
import fr.sysato.R;
import fr.sysato.handlers.DataHandler;
import fr.sysato.models.Article;
import fr.sysato.models.Rubriques;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

import redshift.service.CamHandlerService;
import redshift.tools.webtools;

public class InfographieFragment extends SherlockFragment implements View.OnClickListener {

    /**
     * These are the argument keys for the slideshow form of newInstance; the query form uses the
     * literal keys what, mArgs and position instead.
     */
    private static final String ARTICLE_KEY = "article_key";
    private static final String MEDIA_POSITION_KEY = "media_position_key";
    private static final String IS_DIAPORAMA_FRAGMENT_KEY = "is_diaporama_fragment_key";
    /**
     * This media index is used outside slideshow mode, so there the first media supplies the lead
     * image.
     */
    private static final int UNUSED_MEDIA_POSITION = 0;
    /**
     * The pattern renders as a space, a bar, a space and then dd.MM.yyyy. Those first three
     * characters separate the date from a source title and are cut off when the date is shown
     * alone.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat(" '|' dd'.'MM'.'yyyy", Locale.FRANCE);
    /**
     * dBMgr is set in onCreateView and used later by getRubrique and onClick, so both need the
     * view to have been created first.
     */
    private DBManager dBMgr;

    /**
     * The keys written here must match the ones onCreateView reads back.
     */
    public static InfographieFragment newInstance(Context context, String what, String[] args, int position) {
        InfographieFragment fragment = new InfographieFragment();
        Bundle bundle = new Bundle();
        bundle.putString("what", what);
        bundle.putStringArray("mArgs", args);
        bundle.putInt("position", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The article travels as a Parcelable, and the flag makes constructView favour the chosen
     * media's title and caption.
     */
    public static InfographieFragment newInstance(Article article, int mediaPosition) {
        InfographieFragment fragment = new InfographieFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARTICLE_KEY, article);
        bundle.putInt(MEDIA_POSITION_KEY, mediaPosition);
        bundle.putBoolean(IS_DIAPORAMA_FRAGMENT_KEY, true);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_infographie_page, container, false);
        dBMgr = DataHandler.getDbManager(inflater.getContext());
        Article article;
        int mediaPosition = UNUSED_MEDIA_POSITION;
        boolean isDiaporamaFragment = false;
        // Without a parcelled article the page is looked up by query; if there is no argument
        // bundle at all, it falls back to offset 1 and a null query.
        if (getArguments() == null || getArguments().getParcelable(ARTICLE_KEY) == null) {
            int position = getArguments() != null ? getArguments().getInt("position") : 1;
            String what = getArguments() != null ? getArguments().getString("what") : null;
            String[] argsArray = getArguments() != null ? getArguments().getStringArray("mArgs") : null;

            // This uses the same ordering and offset rule as the pager adapters, so position N
            // shows the adapter's Nth article.
            article = dBMgr.selectContent(what, argsArray, "ordre desc limit 1 offset " + position, Article.class);
        } else {
            article = getArguments().getParcelable(ARTICLE_KEY);
            mediaPosition = getArguments().getInt(MEDIA_POSITION_KEY);
            isDiaporamaFragment = getArguments().getBoolean(IS_DIAPORAMA_FRAGMENT_KEY);
        }
        constructView(inflater.getContext(), rootView, article, mediaPosition, isDiaporamaFragment);
        return rootView;
    }

    /**
     * Builds one ? placeholder per newline-separated category name, so each name is bound rather
     * than inlined. For two names separated by a newline, the selection is name in (?,?) with both
     * names as arguments. The -1 limit keeps trailing empty names, so a trailing newline adds an
     * empty name and a third placeholder.
     */
    private Rubriques getRubrique(Article article) {
        // one bound parameter per newline-separated category name
        String[] names = article.categories.split("\n", -1);
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            if (i > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
        }
        return dBMgr.selectContent("name in (" + placeholders + ")", names, null, Rubriques.class);
    }

    /**
     * Picks by index from the full rubric list that MobilEyesManager returns with no filter; an
     * index past the end throws IndexOutOfBoundsException.
     */
    private Rubriques getRubrique(int location) {
        return MobilEyesManager.getList(dBMgr, null, Rubriques.class).get(location);
    }

    public void constructView(final Context mContext, final ViewGroup rootView, Article article, final int mediaPosition, boolean isDiaporamaFragment) {
        final TextView article_category = (TextView) rootView.findViewById(R.id.article_category);
        TextView article_titre = (TextView) rootView.findViewById(R.id.article_titre);
        TextView article_source_titre = (TextView) rootView.findViewById(R.id.article_source_titre);
        TextView article_chapeau = (TextView) rootView.findViewById(R.id.article_chapeau);
        final ImageView article_image = (ImageView) rootView.findViewById(R.id.article_image);
        final View article_label_abonne = rootView.findViewById(R.id.article_label_abonne);
        final WebView content = (WebView) rootView.findViewById(R.id.article_content);
        final View sliding_drawer_chevron = rootView.findViewById(R.id.sliding_drawer_chevron);
        SlidingDrawer article_detail_drawer = (SlidingDrawer) rootView.findViewById(R.id.article_detail_drawer);
        
        // On close, the chevron rotates back from 180 to 0 degrees around its centre in 250 ms;
        // fillAfter keeps the end angle so it does not snap back.
        article_detail_drawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
        	@Override
			public void onDrawerClosed() {
				Animation animation = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f); 
		        animation.setDuration(250);
		        animation.setFillAfter(true);
		        sliding_drawer_chevron.startAnimation(animation);
			}
		});
        
        // On open, the chevron turns to 180 degrees, so it stays reversed while the drawer is
        // open.
        article_detail_drawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
        	@Override
			public void onDrawerOpened() {
				Animation animation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f); 
		        animation.setDuration(250);
		        animation.setFillAfter(true);
		        sliding_drawer_chevron.startAnimation(animation);
			}
		});
        
        if (article.surtitre != null ) {
            article_category.setText(Html.fromHtml(article.surtitre));
        }
        // In slideshow mode, a media entry with media_titre wins over the article title. If there
        // is no entry at mediaPosition, the code falls through to titre.
        if (isDiaporamaFragment && article.medias.optJSONObject(mediaPosition) != null && article.medias.optJSONObject(mediaPosition).has("media_titre")) {
            article_titre.setText(Html.fromHtml(article.medias.optJSONObject(mediaPosition).optString("media_titre")));
        } else if (article.titre != null) {
            article_titre.setText(Html.fromHtml(article.titre));
        }
        // Slideshow pages hide the source line but keep its space (INVISIBLE). Otherwise the line
        // shows the source plus the date, the date alone, or is removed entirely (GONE).
        if (isDiaporamaFragment) {
            article_source_titre.setVisibility(View.INVISIBLE);
        } else if (article.source_titre != null) {
            article_source_titre.setText(Html.fromHtml(article.source_titre + (article.datepub != null ? SDF.format(article.datepub) : "")));
        } else if (article.datepub != null) {
            // substring(3) drops the leading space, bar and space, leaving dd.MM.yyyy.
            article_source_titre.setText(Html.fromHtml(SDF.format(article.datepub).substring(3)));
        } else {
            article_source_titre.setVisibility(View.GONE);
        }
        if (isDiaporamaFragment) {
            article_chapeau.setVisibility(View.GONE);
        } else if (article.chapeau != null) {
            article_chapeau.setText(Html.fromHtml(article.chapeau));
        }
        // For articles of type dessin in any case, the summary is replaced by the cartoons_prefix
        // string plus the authors, in grey. This runs after the slideshow check, so the text is
        // set even when the summary view is gone.
        if (article.type.toLowerCase().equals("dessin") && article.auteurs != null) {
            article_chapeau.setText(Html.fromHtml(getString(R.string.cartoons_prefix) + article.auteurs));
            article_chapeau.setTextColor(getResources().getColor(R.color.text_grey));
        }

        final SharedPreferences settings = mContext.getSharedPreferences("fr.lemonde.sysato.sharedpref", Context.MODE_PRIVATE);
        // The text size in px comes from preferences, 16 by default, and feeds the font-size of
        // body and h1 in the built-in template.
        final int size = settings.getInt("text_size", 16);
        
        // The rubric found by category is swapped for the current rubric from DataHandler when it
        // has a non-empty icon and the current index is not 0. The result decides the action bar
        // title below.
        Rubriques rubrique = getRubrique(article);
        if (rubrique.icon != null && !rubrique.icon.equals("") && DataHandler.getCurrentRubrique() != 0) {
            rubrique = getRubrique(DataHandler.getCurrentRubrique());
        }
              
        // The accent colour comes from the CamHandlerService store, with a built-in fallback; it
        // colours links and headings in the built-in template.
        final String color = CamHandlerService.getCamInstance(mContext).get("default_color", "#EC8133");
        // A stored article_html template wins when present, and the built-in one is only the
        // default. Whichever is used, its #content# marker is replaced by the body text.
        String strHtml = CamHandlerService.getCamInstance(mContext).get("article_html", "<html><head><style>@font-face " +
            		"{font-family: 'Helvetica';src: " +
            		"url('file:///android_asset/fonts/helveticaltstdroman.ttf');}</style>" +
            		"<meta name=\"viewport\" content=\"width=device-width\">" +
            		"<style>body{" +
            			"width:100%;" +
            			"margin:0px;" +
            			"padding:0px;" +
            			"font-size: "+size+"px;" +
            			"font-family:Helvetica;" +
            			"vertical-align: top;" +
            			"background-color: rgba(0,0,0,0);" +
            			"color:#ffffff" +
            		"}a {text-decoration: none; color:"+color+"; font-weight:bold}" +
            		"h1{font-size: "+size+"px; color:"+color+";}</style>" +
            		"</head>" +
            		"<body>" +
            			"<div class=\"content\">#content#</div>" +
            		"</body></html>"
        );
        
        // The slideshow caption media_legende takes precedence over the article body; when neither
        // exists, the WebView loads nothing.
        String text = null;
        if (isDiaporamaFragment && article.medias.optJSONObject(mediaPosition) != null && article.medias.optJSONObject(mediaPosition).has("media_legende")) {
            text = article.medias.optJSONObject(mediaPosition).optString("media_legende");
        } else if (article.texte != null) {
            text = article.texte;
        }
        if (text != null) {
            // Loading with a base URL gives relative links in the body an origin to resolve
            // against.
            content.loadDataWithBaseURL("http://www.magazine.example/", strHtml.replace("#content#", text), "text/html" , "UTF-8", "");
        }
        
        // A fully transparent background matches the template's transparent body, so the layout
        // behind the page shows through the white text.
        content.setBackgroundColor(0x00000000);
        content.getSettings().setUseWideViewPort(false);
        content.getSettings().setLoadWithOverviewMode(false);
        content.setVerticalScrollBarEnabled(false);
        content.getSettings().setDomStorageEnabled(true);
        content.getSettings().setJavaScriptEnabled(true);
        content.getSettings().setPluginState(WebSettings.PluginState.ON);
        // The subscriber label is hidden only for articles whose statut is gratuit in any case;
        // every other status shows it.
        if (article.statut.toLowerCase().equals("gratuit")) {
            article_label_abonne.setVisibility(View.GONE);
        } else {
            article_label_abonne.setVisibility(View.VISIBLE);
        }
        // The host action bar is retitled only for non-slideshow pages attached to an activity,
        // and only when the rubric has an icon. The cast expects a SherlockFragmentActivity host.
        if (rubrique.icon != null && !rubrique.icon.equals("") && getActivity() != null && !isDiaporamaFragment) {
            ((SherlockFragmentActivity) getActivity()).getSupportActionBar().setTitle(rubrique.name);
        }
        // The category label takes the same accent colour as the HTML body.
        article_category.setTextColor(Color.parseColor(CamHandlerService.getCamInstance(mContext).get("default_color", "#EC8133")));
        // The default image stays when there are no media, when the media has no media_large, or
        // when reading the media throws.
        article_image.setImageResource(R.drawable.default_image);
        if (article.medias.length() > 0) {
            try {
                final Bundle extras = new Bundle();
                String legende;
                // getJSONObject throws JSONException if mediaPosition is outside the array or not
                // an object; the catch below then leaves the default image in place.
                if ( article.medias.getJSONObject(mediaPosition).has("media_legende")) {
                    legende = article.medias.getJSONObject(mediaPosition).optString("media_legende");
                    extras.putString("media_legende", legende);
                }
                String vignette = article.medias.getJSONObject(mediaPosition).optString("media_large");
                // optString yields an empty string when media_large is missing, which skips both
                // the image load and the click handler.
                if (!vignette.equals("")) {
                    DataHandler.getImageLoader(mContext).displayImage(vignette, article_image);
                    // The URL is kept in the view tag so the click handler can read it back from
                    // the clicked view.
                    article_image.setTag(vignette);
                    article_image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(v.getContext(), ImageActivity.class);
                            // extras is shared by every click on this image. It holds the caption
                            // captured above plus the large image URL, which each click writes
                            // again.
                            extras.putString("media_large", (String) v.getTag());
                            intent.putExtras(extras);
                            startActivity(intent);
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onClick(final View v) {
        // The clicked view's tag holds a link, and views without a tag are ignored.
        if (v.getTag() != null) {
            // If an article with that lien_flux is already stored, it opens at once in
            // ArticleActivity, selected by its id.
            Article article = dBMgr.selectContent("lien_flux = ? ", new String[]{(String) v.getTag()}, null, Article.class);
            if (article != null) {
                Intent intent = new Intent(v.getContext(), ArticleActivity.class);
                Bundle extras = new Bundle();
                extras.putInt("position", 0);
                extras.putCharSequenceArray("args", null);
                extras.putString("what","id = "+article.id);
                intent.putExtras(extras);
                startActivity(intent);
            } else {
                ((Activity) v.getContext()).findViewById(R.id.progress_bar).setBackgroundResource(R.drawable.loader_fixe);
                ((Activity) v.getContext()).findViewById(R.id.progress).setVisibility(View.VISIBLE);
                // Otherwise the loader is shown, and the link is downloaded and parsed off the
                // main thread; only the first parsed article is opened.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String content = webtools.Download((String) v.getTag());
                        final List<Article> articles = Article.Parse(content, null);
                        if (articles != null && articles.size() > 0) {
                            // Parsed articles are stored first, replacing any conflicting rows, so
                            // ArticleActivity can find the first one by id.
                            dBMgr.insertContents(articles, SQLiteDatabase.CONFLICT_REPLACE);
                            final Intent intent = new Intent(v.getContext(), ArticleActivity.class);
                            Bundle extras = new Bundle();
                            extras.putInt("position", 0);
                            extras.putCharSequenceArray("args", null);
                            extras.putString("what","id = " + articles.get(0).id);
                            intent.putExtras(extras);
                            // View changes go through v.post because this code runs on the worker
                            // thread. The loader switches to its complete state at once, and the
                            // page opens 300 ms later.
                            v.post(new Runnable() {
                                @Override
                                public void run() {
                                    ((Activity) v.getContext()).findViewById(R.id.progress_bar).setBackgroundResource(R.drawable.loader_complete);
                                }
                            });
                            v.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ((Activity) v.getContext()).findViewById(R.id.progress).setVisibility(View.GONE);
                                    startActivity(intent);
                                }
                            }, 300);
                        } else {
                            // A failed or empty parse only hides the loader, and nothing is
                            // opened.
                            v.post(new Runnable() {
                                @Override
                                public void run() {
                                    ((Activity) v.getContext()).findViewById(R.id.progress).setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }).start();
            }
        }
    }
}
