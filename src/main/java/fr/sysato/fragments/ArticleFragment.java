/*
 * Shows one stored article as a scrollable page: header texts, a lead image or video thumbnail, an
 * HTML body in a WebView, related-article links, a banner ad and an Outbrain recommendation list.
 * onCreateView reads the arguments, loads the article row from the database through DBManager and
 * passes it to constructView, which builds every part of the page. Recommendations are fetched
 * once the fragment is both created and visible to the user, and the WebView is paused or resumed
 * as that visibility changes. Clicks on linked articles either open a stored copy or download the
 * article on a worker thread before starting ArticleActivity.
 */
package fr.sysato.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.outbrain.OBSDK.Entities.OBRecommendation;
import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;
import com.outbrain.OBSDK.FetchRecommendations.OBRequest;
import com.outbrain.OBSDK.FetchRecommendations.RecommendationsListener;
import com.outbrain.OBSDK.Outbrain;
import com.zenrevan.mobileyes.DBManager;
import com.zenrevan.mobileyes.MobilEyesManager;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;

import fr.sysato.ArticleActivity;
import fr.sysato.DiaporamaActivity;
import fr.sysato.ImageActivity;
import fr.sysato.R;
import fr.sysato.adapters.baseadapters.OutbrainSingleItemLayoutAdapter;
import fr.sysato.handlers.DataHandler;
import fr.sysato.models.Article;
import fr.sysato.models.Compte;
import fr.sysato.models.Rubriques;
import fr.sysato.utils.XmlRpc;
import fr.sysato.views.CustomScrollView;
import fr.sysato.views.TextViewPlatRegular;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import redshift.service.CamHandlerService;
import redshift.tools.Base64Coder;
import redshift.tools.webtools;

/**
 * Acts as its own click listener for the favorite button and the linked-article rows, and as the
 * listener that receives Outbrain results.
 */
public class ArticleFragment extends SherlockFragment implements View.OnClickListener, RecommendationsListener {

    /**
     * Argument key for the flag that lets the rubrique at the current pager position override the
     * one found from the article's categories.
     */
    private static final String SHOULD_USE_CURRENT_RUBRIQUE_KEY = "should_use_current_rubrique_key";

    /**
     * The article body view; it stays null until constructView runs, which is why pause and resume
     * check it first.
     */
    private WebView content;
    private Article mArticle;
    private DBManager dBMgr;
    private ListView listView;
    private ImageButton mImageButtonFavorite;
    /**
     * Row offset within the rows matched by mWhat and mArgs, used in the "limit 1 offset" clause
     * of the article query.
     */
    private int mPosition;
    private String mWhat;
    private String[] mArgs;
    /**
     * Pixel width of the coloured bars in box and candle extras, shared by all instances and read
     * from resources the first time it is needed while still zero.
     */
    private static int sVerticalLineWidth;
    /**
     * Produces a " | dd.MM.yyyy" suffix, so the three leading characters are the separator that is
     * appended after the source title.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat(" '|' dd'.'MM'.'yyyy", Locale.FRANCE);
    /**
     * Set in onDestroy so a late recommendation callback does not touch the list view.
     */
    private boolean destroyed = false;
    /**
     * Matches width then height attributes in body HTML; group 1 is the width that decides whether
     * an embed is resized to fit the screen.
     */
    private static Pattern size_patern = Pattern.compile("width=\"([^\"]*)\" height=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE|Pattern.MULTILINE);
    /**
     * Same attributes in height-then-width order, so here the width is group 2.
     */
    private static Pattern size_patern_inv = Pattern.compile("height=\"([^\"]*)\" width=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE|Pattern.MULTILINE);

    /**
     * Group 2 captures the iframe src, which decides the video provider and builds its thumbnail;
     * group 0 is the whole opening tag that gets replaced.
     */
    private static Pattern pattern_iframe = Pattern.compile("<iframe([^>]*)src=\"([^\"]*)\"([^>]*)>", Pattern.CASE_INSENSITIVE|Pattern.MULTILINE);
    /**
     * When true and the current rubrique position is not 0, the pager's rubrique replaces the one
     * derived from the article's categories for colours and icons.
     */
    private boolean mShouldUseCurrentRubrique;

    /**
     * Packs the selection clause, its bound arguments, the row offset and the rubrique flag into
     * the arguments Bundle, so they are restored when the system recreates the fragment.
     */
    public static ArticleFragment newInstance(String what, String[] args, int position, boolean shouldUseCurrentRubrique){
        final ArticleFragment f = new ArticleFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("what", what);
        bundle.putStringArray("mArgs", args);
        bundle.putInt("position", position);
        bundle.putBoolean(SHOULD_USE_CURRENT_RUBRIQUE_KEY, shouldUseCurrentRubrique);
        f.setArguments(bundle);
        return f;
    }

    /**
     * Reads the arguments, using offset 1, null selection and the rubrique override when none are
     * set, then loads the row at that offset with rows ordered by "ordre" descending, builds the
     * page, and starts the recommendation fetch if the user can already see the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_article_page, container, false);
        dBMgr = DataHandler.getDbManager(inflater.getContext());

        mPosition = getArguments() != null ? getArguments().getInt("position"): 1;
        mWhat = getArguments() != null ? getArguments().getString("what") : null;
        mArgs = getArguments() != null ? getArguments().getStringArray("mArgs") : null;
        mShouldUseCurrentRubrique = getArguments() != null ? getArguments().getBoolean(SHOULD_USE_CURRENT_RUBRIQUE_KEY) : true;

        // For example, with position 2 this selects the third row among those matching mWhat,
        // counting in descending "ordre".
        mArticle = dBMgr.selectContent(mWhat, mArgs, "ordre desc limit 1 offset " + mPosition, Article.class);
        constructView(inflater, inflater.getContext(), rootView, mArticle);
        // setUserVisibleHint may run before this view exists, when mArticle is still null and no
        // fetch could start there, so the fetch is started here instead.
        if(mVisible){
            fetchForRecommendations(mArticle.lien_web);
        }

        return rootView;
    }

    /**
     * Keeps setUserVisibleHint from requesting recommendations again on later visibility changes.
     */
    private boolean mOutbrainLoaded = false;

    /**
     * Last visibility hint received; onCreateView uses it to decide whether to fetch
     * recommendations right away.
     */
    private boolean mVisible = false;
    /**
     * Requests recommendations for the article's web link from a fixed widget id; the answer
     * arrives through onOutbrainRecommendationsSuccess or onOutbrainRecommendationsFailure on this
     * fragment.
     */
    private void fetchForRecommendations(String url) {
        final OBRequest request = new OBRequest();
        //enter your widget id
        request.setWidgetId("SDK_3");
        //enter the url on which you wish to widget will be appear
        request.setUrl(url);
        //get recommendations from OBSdk
        Outbrain.fetchRecommendations(request, this);
    }


    /**
     * Binds the recommendations to the list below the article once the fragment has not been
     * destroyed, and makes each row open its link in an external viewer.
     */
    @Override
    public void onOutbrainRecommendationsSuccess(final OBRecommendationsResponse recommendations) {
        if(!destroyed) {
            //get adapter which wil load the response
            OutbrainSingleItemLayoutAdapter adapter = new OutbrainSingleItemLayoutAdapter(
                    getActivity(),
                    R.layout.classic_with_image,
                    recommendations.getAll()
            );
            //load response
            listView.setAdapter(adapter);
            //on click listener, will redirect to recommendation url
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                    // The list has a header view at position 0, so a row at position i shows
                    // recommendation i-1.
                    final OBRecommendation reco = recommendations.get(i-1);
                    final String url = reco.getUrl();
                    final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            });
        }
    }

    /**
     * Helper method in case of failure in retrieving the recommendations
     * @param ex occurred exception
     */
    @Override
    public void onOutbrainRecommendationsFailure(Exception ex) {
        ex.printStackTrace();
    }

    /**
     * Retrieve the rubrique of the specified article from its categories
     * @param article to retrieve the rubrique from
     * @return the rubrique if its exists otherwise null
     */
    private Rubriques getRubrique(Article article) {

        // The categories field holds one name per line; the limit of -1 keeps trailing empty
        // names, so a value like "a\nb" gives two names and the placeholders "?,?" for the IN
        // clause.
        String[] names = article.categories.split("\n", -1);
        String placeholders = StringUtils.repeat("?", ",", names.length);
        return dBMgr.selectContent("name in (" + placeholders +")", names, null, Rubriques.class);
    }

    /**
     * Retrieve the rubrique in database for a specific screen defined
     * by the location of the rubrique (i.e. which screen in the viewpager)
     * @param location of the rubrique
     * @return the associated rubrique
     */
    private Rubriques getRubrique(int location) {
        // location is a zero-based index into the full list of rubriques as stored, the same order
        // the pager uses.
        List<Rubriques> rubriques = MobilEyesManager.getList(dBMgr, null, Rubriques.class);
        return rubriques.get(location);

    }


    /**
     * Calls WebView.onPause by reflection so media and timers in the body stop while the page is
     * off screen; any failure is ignored and the view stays running.
     */
    public void pause() {
        if(content!=null) {
            try {
                Class
                        .forName("android.webkit.WebView")
                        .getMethod("onPause", (Class[]) null)
                        .invoke(content, (Object[]) null);
            } catch(Exception e) {
            }
        }
    }

    /**
     * Reflective counterpart of pause, calling WebView.onResume; exceptions are swallowed in the
     * same way.
     */
    public void resume() {
        if(content!=null) {
            try {
                Class
                        .forName("android.webkit.WebView")
                        .getMethod("onResume", (Class[]) null)
                        .invoke(content, (Object[]) null);
            } catch(Exception e) {
            }
        }
    }

    /**
     * The flag is set before pausing so any recommendation result that arrives afterwards is
     * dropped.
     */
    @Override
    public void onDestroy() {
        destroyed = true;
        pause();
        super.onDestroy();
    }

    /**
     * Called by the pager as pages scroll into or out of view; it pauses or resumes the WebView
     * and triggers the one-time recommendation fetch.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isVisible is true only when the fragment is added and its view is shown, so hints sent
        // before the view exists do not touch the WebView.
        if (isVisible()) {
            if (!isVisibleToUser)
                pause();
            else
                resume();
        }

        mVisible = isVisibleToUser;
        // The fetch needs the article's web link, so it waits until onCreateView has loaded
        // mArticle.
        if(isVisibleToUser && mArticle != null && !mOutbrainLoaded){
            mOutbrainLoaded = true;
            fetchForRecommendations(mArticle.lien_web);
        }
    }

    /**
     * Builds the whole page from the article in this order: footer buttons, rubrique choice,
     * recommendation header, scroll behaviour, header texts, colours and separators, lead media,
     * the HTML body, the banner ad and the linked articles.
     */
    public void constructView(final LayoutInflater inflater, Context mContext, ViewGroup rootView, final Article article) {

        TextView article_category = (TextView) rootView.findViewById(R.id.article_category);
        TextView article_titre = (TextView) rootView.findViewById(R.id.article_titre);
        TextView article_source_titre = (TextView) rootView.findViewById(R.id.article_source_titre);
        TextView article_chapeau = (TextView) rootView.findViewById(R.id.article_chapeau);
        final TextView article_image_legende = (TextView) rootView.findViewById(R.id.article_image_legende);
        final TextView mTextViewStartDiaporama = (TextView) rootView.findViewById(R.id.text_view_start_diaporama);
        final ImageView article_image = (ImageView) rootView.findViewById(R.id.article_image);
        final View article_sep = rootView.findViewById(R.id.article_sep);
        final View article_sep_bottom = rootView.findViewById(R.id.article_sep_bottom);
        final View article_sep_pub = rootView.findViewById(R.id.article_sep_pub);
        final View article_label_abonne = rootView.findViewById(R.id.article_label_abonne);
        content = (WebView) rootView.findViewById(R.id.article_content);
        mImageButtonFavorite = (ImageButton) rootView.findViewById(R.id.article_btn_footer_favorite);
        mImageButtonFavorite.setImageResource(article.mFavorite ? R.drawable.ic_remove_favoris : R.drawable.ic_add_favoris);
        mImageButtonFavorite.setOnClickListener(this);
        ImageButton share = (ImageButton) rootView.findViewById(R.id.article_btn_footer_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayShareIntent(article);
            }
        });
        ImageButton fontsize = (ImageButton) rootView.findViewById(R.id.article_btn_footer_fontsize);
        fontsize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayFontSizeDialog(content);
            }
        });
        // The rubrique controls the colours and separator drawables below; the one found from the
        // categories is replaced when the override flag is set and the pager position is not 0.
        Rubriques rubrique = getRubrique(article);

        int currentRubriquePosition = DataHandler.getCurrentRubrique();
        if(mShouldUseCurrentRubrique && currentRubriquePosition != 0){
            rubrique = getRubrique(currentRubriquePosition);
        }

        //Outbrain
        listView = (ListView) rootView.findViewById(R.id.outbrain_main_list_view);
        // Removing dividers lets each recommendation layout draw its own spacing.
        listView.setDivider(null);
        listView.setDividerHeight(0);

        // The header is added as a non-selectable item, which shifts recommendation rows by one
        // position.
        final View headerView = inflater.inflate(R.layout.outbrain_classic_recommendation_list_header, null);
        TextViewPlatRegular tv = (TextViewPlatRegular) headerView.findViewById(R.id.drawer_title_view);
        // A rubrique with an empty or null icon is treated as having no theme, so the configured
        // default colour, "#EC8133" when unset, is used instead.
        if (rubrique.icon != null && !rubrique.icon.equals("")) {
            tv.setTextColor(rubrique.color);
        } else {
            tv.setTextColor(Color.parseColor(CamHandlerService.getCamInstance(mContext).get("default_color", "#EC8133")));
        }

        listView.addHeaderView(headerView, null, false);
        final CustomScrollView scrollView = (CustomScrollView) rootView.findViewById(R.id.article_scrollview);
        final ActionBar ab = ((SherlockFragmentActivity)getActivity()).getSupportActionBar();
        final View article_footer = rootView.findViewById(R.id.article_footer);
        // Shows or hides the action bar and the article footer according to scroll direction.
        scrollView.setOnScrollChangedListener(new CustomScrollView.OnScrollChangedListener() {

            // While the bar is showing, the listener is detached so scroll events during the bar
            // animation cannot toggle it again; after 500 ms it is reattached and the footer
            // slides in.
            @Override
            public void onUp() {
                if (!ab.isShowing()) {
                    scrollView.setOnScrollChangedListener(null);
                    ab.show();
                    final CustomScrollView.OnScrollChangedListener o = this;
                    scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.setOnScrollChangedListener(o);

                            // Moves the footer from one full height below its place back to its
                            // resting place in 200 ms.
                            Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1,Animation.RELATIVE_TO_SELF, 0.0f );
                            a.setDuration(200);
                            article_footer.setAnimation(a);
                            article_footer.setVisibility(View.VISIBLE);
                        }
                    }, 500);
                }
            }

            // Slides the footer down by its own height in 200 ms, hides the action bar once that
            // slide ends, and reattaches the listener 500 ms later.
            @Override
            public void onDown() {
                if (ab.isShowing()) {
                    scrollView.setOnScrollChangedListener(null);

                    Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0,Animation.RELATIVE_TO_SELF, 1 );
                    a.setDuration(200);
                    article_footer.setAnimation(a);
                    article_footer.setVisibility(View.INVISIBLE);

                    final CustomScrollView.OnScrollChangedListener o = this;
                    scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ab.hide();
                            scrollView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.setOnScrollChangedListener(o);
                                }
                            }, 500);
                        }
                    }, 200);

                }
            }
        });
        // Font size chosen in the size dialog, 16 sp by default; it sizes the lead paragraph and
        // is written into the HTML template.
        SharedPreferences settings = mContext.getSharedPreferences("fr.lemonde.sysato.sharedpref", Context.MODE_PRIVATE);
        int size = settings.getInt("text_size", 16);

        if (article.surtitre != null && !article.surtitre.equals("")) {
            article_category.setText(Html.fromHtml(article.surtitre.toUpperCase(Locale.getDefault())));
        } else {
            article_category.setVisibility(View.GONE);
        }
        if (article.titre != null && !article.titre.equals("")) {
            article_titre.setText(Html.fromHtml(article.titre));
        } else {
            article_titre.setVisibility(View.GONE);
        }
        if (article.source_titre != null && !article.source_titre.equals("")) {
            article_source_titre.setText(Html.fromHtml(article.source_titre.toUpperCase(Locale.getDefault()) + SDF.format(article.datepub)));
        } else {
            // Without a source title the separator is dropped; the first three characters " | "
            // are removed, leaving only the day, month and year.
            article_source_titre.setText(SDF.format(article.datepub).substring(3));
        }

        if (article.chapeau != null) {
            article_chapeau.setText(Html.fromHtml(article.chapeau));
            article_chapeau.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
        String color = CamHandlerService.getCamInstance(mContext).get("default_color", "#EC8133");
        if (rubrique.icon != null && !rubrique.icon.equals("")) {
            // Keeps only the RGB bits of the ARGB colour as six hex digits for CSS, so 0xFFEC8133
            // becomes "#EC8133".
            color = String.format("#%06X", (0xFFFFFF & rubrique.color));
        }
        // Any status other than "gratuit", compared in lower case, shows the subscriber label.
        if (article.statut.toLowerCase(Locale.getDefault()).equals("gratuit")) {
            article_label_abonne.setVisibility(View.GONE);
        } else {
            article_label_abonne.setVisibility(View.VISIBLE);
        }

        if (rubrique.icon != null && !rubrique.icon.equals("")) {
            // Looks up the drawable named "sep_tiled_" plus the icon; getIdentifier returns 0 when
            // no such drawable exists, and the "monde" separator is used then.
            int ident = getResources().getIdentifier("sep_tiled_" + rubrique.icon, "drawable", mContext.getPackageName());
            if (ident == 0) {
                ident = R.drawable.sep_tiled_monde;
            }
            if (article_sep != null) article_sep.setBackgroundResource(ident);
            article_sep_bottom.setBackgroundResource(ident);
            article_sep_pub.setBackgroundResource(ident);

            article_category.setTextColor(rubrique.color);
            article_footer.setBackgroundColor(rubrique.color);
        } else {
            int ident = getResources().getIdentifier("sep_tiled_" + CamHandlerService.getCamInstance(mContext).get("default_icon", "monde"), "drawable", mContext.getPackageName());
            if (ident == 0) {
                ident = R.drawable.sep_tiled_monde;
            }
            if (article_sep != null)
                article_sep.setBackgroundResource(ident);
            article_sep_bottom.setBackgroundResource(ident);
            article_sep_pub.setBackgroundResource(ident);

            article_category.setTextColor(Color.parseColor(CamHandlerService.getCamInstance(mContext).get("default_color", "#EC8133")));
            article_footer.setBackgroundColor(Color.parseColor(CamHandlerService.getCamInstance(mContext).get("default_color", "#EC8133")));
        }

        // Holds the body HTML, which the video handling and the extras below may extend before it
        // is loaded.
        String contentText = "";
        if (article.texte != null) {
            contentText = article.texte;
        }

        // The default image stays if no media supplies a thumbnail.
        article_image.setImageResource(R.drawable.default_image);
        for (int i = 0; i < article.medias.length(); i++) {
            try {
                JSONObject media = article.medias.getJSONObject(i);
                // Image media set the lead image and its caption; "vidéo" media are handled by
                // manageEmbeedVideo. When several media are present, a later one overwrites what
                // an earlier one displayed.
                if (media.optString("type").toLowerCase(Locale.getDefault()).equals("image")) {
                    final Bundle extras = new Bundle();
                    // Slideshow articles replace the caption with the "start slideshow" label, and
                    // a tap on the image opens DiaporamaActivity instead of the full-screen image.
                    if (article.isDiaporama()) {
                        mTextViewStartDiaporama.setVisibility(View.VISIBLE);
                        article_image_legende.setVisibility(View.GONE);
                    }
                    else if (!media.isNull("media_legende") && !media.getString("media_legende").equals("")) {
                        String legende = media.optString("media_legende");
                        article_image_legende.setText(Html.fromHtml(legende).toString());

                        extras.putString("media_legende", legende);

                    } else {
                        article_image_legende.setVisibility(View.GONE);
                    }
                    // The URL is also kept as the view tag so the click handler can pass it to
                    // ImageActivity along with the caption held in extras.
                    String vignette = media.optString("media_large");
                    if (vignette != null) {
                        DataHandler.getImageLoader(mContext).displayImage(vignette, article_image);
                        article_image.setTag(vignette);

                        article_image.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                if(article.isDiaporama()){
                                    startDiaporamaActivity(article);
                                }
                                else {
                                    Intent intent = new Intent(v.getContext(), ImageActivity.class);
                                    extras.putString("media_large", (String) v.getTag());
                                    intent.putExtras(extras);
                                    startActivity(intent);
                                }
                            }
                        });
                    }


                } else if (media.optString("type").toLowerCase(Locale.getDefault()).equals("vidéo")) {
                    // Passing contentText in and taking it back lets a Vimeo video prepend its
                    // iframe to the body.
                    contentText = manageEmbeedVideo(article_image_legende, media.optString("media_video"), media.optString("format").toLowerCase(Locale.getDefault()), rootView, article_image, contentText);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // With no media at all, the image and its caption are removed from the layout.
        if (article.medias.length() == 0) {
            article_image.setVisibility(View.GONE);
            article_image_legende.setVisibility(View.GONE);
        }
        // The template holds four "%@" slots filled in document order: body font size, link
        // colour, h1 font size and h1 colour; "#content#" later receives the body HTML.
        String strHtml = CamHandlerService.getCamInstance(mContext).get("html_article", "<html><head><style>@font-face {font-family: 'Helvetica';src: url('file:///android_asset/fonts/helveticaltstdroman.ttf');}@font-face {font-family: 'PlatformRegular';src: url('file:///android_asset/fonts/platformregular.ttf');}</style><meta name=\"viewport\" content=\"width=device-width\"><style>body{width:100%;margin:0px;padding:0px;font-size: %@px;font-family:Helvetica;vertical-align: top;background-color: rgba(0,0,0,0);}a {text-decoration: none; color: %@; font-weight:bold}h1>a{text-decoration:underline}h1{font-size: %@px; color:%@;}</style></head><body><div class=\"content\">#content#</div></body></html>");
        strHtml = strHtml.replaceFirst("%@", Integer.toString(size));
        strHtml = strHtml.replaceFirst("%@", color);
        strHtml = strHtml.replaceFirst("%@", Integer.toString(size));
        strHtml = strHtml.replaceFirst("%@", color);


        // Each iframe whose src contains "youtube" or "dailymotion" is typed that way and any
        // other is treated as Vimeo, and it is replaced by a linked thumbnail; for Vimeo no
        // thumbnail is built and the iframe is kept.
        Matcher matcher = pattern_iframe.matcher(contentText);

        while(matcher.find()){
            String url = matcher.group(2);
            String text = manageEmbeedVideoHtml(url, (url.contains("youtube"))?"youtube":(url.contains("dailymotion"))?"dailymotion":"vimeo");
            if(text != null){
                contentText = contentText.replace(matcher.group(0), text);
            };
        }
        // Embeds wider than 320 become full width with automatic height; for example width="640px"
        // parses as 640 and is replaced, while a non-numeric width such as "100%" throws, is
        // caught, and is left alone.
        matcher = size_patern.matcher(contentText);
        while (matcher.find()) {
            try {
                Integer width = Integer.parseInt(matcher.group(1).replace("px", ""));
                if (width > 320) {
                    contentText = contentText.replace(matcher.group(0), "width=\"100%\" height=\"auto\"" );
                }
            } catch(Exception e) {}
        }
        // Same resizing for tags written with height before width, where the width is group 2.
        matcher = size_patern_inv.matcher(contentText);
        while (matcher.find()) {
            try {
                Integer width = Integer.parseInt(matcher.group(2).replace("px", ""));
                if (width > 320) {
                    contentText = contentText.replace(matcher.group(0), "width=\"100%\" height=\"auto\"" );
                }
            }catch(Exception e) {}
        }

        // Readers without a valid login see a subscription message after the body of a paid
        // article, taken from configuration or from the text_abo string.
        if (article.statut.toLowerCase(Locale.getDefault()).equals("payant") && !DataHandler.getCompte(mContext).isLoginValid) {
            contentText += CamHandlerService.getCamInstance(mContext).get("article_html_abonnement", mContext.getString(R.string.text_abo));
        }

        /**
         * Add author name if not empty
         */
        if(StringUtils.isNotBlank(article.auteurs)) {
            contentText += "<br><p style=\"font-size:13px; color:#878781; font-family: PlatformRegular;\">" + article.auteurs.toUpperCase(Locale.getDefault()) + "</p>";
        }

        /**
         * Extras are only shown when the article is not restricted or the user is logged in
         */
        boolean isLogged = DataHandler.getCompte(mContext).isLoginValid;
        // Restricted articles keep their extras hidden from readers who are not logged in;
        // otherwise notes are appended first, then box and candle extras in the rubrique colour.
        if(article.isRestrictedToConnecterUser() && !isLogged) {
            //do nothing
        } else {
            contentText = addNoteExtras(article, contentText);
            contentText = addBoxAndCancelExtras(article, contentText, color);
        }

        content.setWebChromeClient(new WebChromeClient());
        // The base URL gives relative links and resources in the body a host to resolve against.
        content.loadDataWithBaseURL("http://www.news-site.example/", strHtml.replace("#content#", contentText), "text/html", "UTF-8", "");
        content.setVerticalScrollBarEnabled(false);
        content.getSettings().setAllowFileAccess(true);
        content.getSettings().setDomStorageEnabled(true);
        content.getSettings().setJavaScriptEnabled(true);


        content.getSettings().setPluginState(WebSettings.PluginState.ON);
        content.getSettings().setLoadWithOverviewMode(false);
        content.getSettings().setUseWideViewPort(false);

        final LinearLayout article_layout = (LinearLayout) rootView.findViewById(R.id.ailleurs);
        // The banner uses the rubrique at the current pager position even when the page colours
        // came from the article's categories.
        handleSmart(getRubrique(currentRubriquePosition), mContext, rootView.findViewById(R.id.banner), article_sep_pub);
        if (article.liens_internes.length() > 0) {
            for (int i = 0; i < article.liens_internes.length(); i++) {
                JSONObject linked_article = null;
                try {
                    linked_article = article.liens_internes.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (linked_article != null) {
                    // The "read also" heading is added once, before the first entry, coloured like
                    // the rest of the page.
                    if (i == 0) {
                        TextViewPlatRegular lireEgalementTitle = new TextViewPlatRegular(mContext);
                        lireEgalementTitle.setText(mContext.getString(R.string.lire_egalement).toUpperCase());
                        lireEgalementTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        if (rubrique.icon != null && !rubrique.icon.equals("")) {
                            lireEgalementTitle.setTextColor(rubrique.color);
                        } else {
                            lireEgalementTitle.setTextColor(Color.parseColor(CamHandlerService.getCamInstance(mContext).get("default_color", "#EC8133")));
                        }
                        article_layout.addView(lireEgalementTitle);
                    }
                    final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.linked_article_item, article_layout, false);
                    view.setBackgroundResource(R.drawable.selector_list_article);
                    view.setOnClickListener(this);
                    // The tag holds the linked article's feed link; onClick uses it to find or
                    // download that article.
                    view.setTag(linked_article.optString("lien_interne_flux"));

                    TextView article_list_item_category = (TextView) view.findViewById(R.id.linked_article_list_item_category);
                    TextView article_list_item_titre = (TextView) view.findViewById(R.id.linked_article_list_item_titre);
                    TextView article_list_item_source_titre = (TextView) view.findViewById(R.id.linked_article_list_item_source_titre);
                    View article_list_item_sep = view.findViewById(R.id.linked_article_list_item_sep);
                    View article_list_item_label_abonne = view.findViewById(R.id.linked_article_list_item_label_abonne);

                    // The linked article's own country label is used when present, otherwise the
                    // current article's payss.
                    if (!linked_article.isNull("lien_interne_pays")) {
                        article_list_item_category.setText(Html.fromHtml(linked_article.optString("lien_interne_pays")));
                    } else if (article.payss != null) {
                        article_list_item_category.setText(Html.fromHtml(article.payss));
                    }
                    if (!linked_article.isNull("lien_interne_titre")) {
                        article_list_item_titre.setText(Html.fromHtml(linked_article.optString("lien_interne_titre", "")));
                    }

                    if (!linked_article.isNull("lien_interne_source_titre")) {
                        article_list_item_source_titre.setText(Html.fromHtml(linked_article.optString("lien_interne_source_titre")));
                    }

                    // As for the main article, any status other than "gratuit" shows the
                    // subscriber label.
                    if (linked_article.optString("lien_interne_statut").toLowerCase(Locale.getDefault()).equals("gratuit")) {
                        article_list_item_label_abonne.setVisibility(View.GONE);
                    } else {
                        article_list_item_label_abonne.setVisibility(View.VISIBLE);
                    }

                    // Unlike the header separators, here a missing drawable is not replaced by the
                    // "monde" one, so getIdentifier's 0 is passed on as is.
                    if (rubrique.icon != null && !rubrique.icon.equals("")) {
                        if (article_list_item_sep != null)
                            article_list_item_sep.setBackgroundResource(mContext.getResources().getIdentifier("sep_tiled_" + rubrique.icon, "drawable", mContext.getPackageName()));
                        article_list_item_category.setTextColor(rubrique.color);
                    } else {
                        if (article_list_item_sep != null)

                            article_list_item_sep.setBackgroundResource(mContext.getResources().getIdentifier("sep_tiled_" + CamHandlerService.getCamInstance(mContext).get("default_icon", "monde"), "drawable", mContext.getPackageName()));
                        article_list_item_category.setTextColor(Color.parseColor(CamHandlerService.getCamInstance(mContext).get("default_color", "#EC8133")));
                    }

                    article_layout.addView(view);
                }
            }
        }
    }

    /**
     * Passes the whole article as a Parcelable so the slideshow can read its media without another
     * query.
     */
    private void startDiaporamaActivity(Article article) {
        final Intent intent = new Intent(getActivity(), DiaporamaActivity.class);
        intent.putExtra("article_key", (Parcelable) article);
        startActivity(intent);
    }

    /**
     * Turns the article's video media into the lead image: it hides the caption block, shows the
     * play pictogram, and for YouTube or Dailymotion loads a thumbnail whose tap opens the video
     * URL in another app; for Vimeo it puts an iframe at the start of the body and returns the
     * changed body.
     */
    private String manageEmbeedVideo(View article_image_legende, final String url, String format, View rootView, ImageView article_image, String contentText) {
        ((View)article_image_legende.getParent()).setVisibility(View.GONE);
        String vignette = null;
        if (url != null) {
            rootView.findViewById(R.id.article_picto_play).setVisibility(View.VISIBLE);
            if (format.equals("youtube")) {
                vignette =  url.replace("www.", "img.").replace("/embed", "/vi") + "/0.jpg";
            }else if (format.equals("dailymotion")) {
                // Inserts a 427x240 thumbnail path in front of the video path.
                vignette = url.replace("/video", "/thumbnail/427x240/video");
            } else if (format.equals("vimeo")) {
                // Vimeo gets no thumbnail, so the player is embedded at full width at the top of
                // the body instead.
                contentText = "<iframe src=\"" + url + "\" width=\"100%\" height=\"auto\" frameborder=\"0\" webkitAllowFullScreen mozallowfullscreen allowFullScreen></iframe>" + contentText;
            }
            if (vignette != null) {

                DataHandler.getImageLoader(rootView.getContext()).displayImage(vignette, article_image);
                article_image.setTag(vignette);
                article_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri data = Uri.parse(url);
                        intent.setData(data);
                        startActivity(intent);
                    }
                });
            }
        }
        return contentText;
    }

    /**
     * Builds a clickable thumbnail with a play overlay for an embedded video iframe url
     * @return the html, or null when no thumbnail can be built
     */
    private String manageEmbeedVideoHtml(String url, String format) {
        // Builds the HTML that replaces an embedded iframe: a link to the video holding its
        // thumbnail, with a play button image centred over it.
        String vignette = null;

         // Removes the "-nocookie" host suffix and the query string so the provider's thumbnail
         // path can be derived from the bare embed URL.
         String s = url.replace("-nocookie", "").replace("?"+Uri.parse(url).getEncodedQuery(), "");//strip the nocookie domain and the query string
        if (s != null) {
            if (format.equals("youtube")) {
                // Iframe sources in article HTML lack a scheme here, so "http:" is prefixed; the
                // host and path are rewritten the same way as in manageEmbeedVideo.
                vignette = "http:" +  s.replace("www.", "img.").replace("/embed", "/vi") + "/0.jpg";
            }else if (format.equals("dailymotion")) {
                // Also removes "embed/" so the thumbnail path points at the video itself.
                vignette = s.replace("/video", "/thumbnail/427x240/video").replace("embed/", "");
            } else if (format.equals("vimeo")) {
                //Do nothing.
            }
            if (vignette != null) {
                //Overlay play on top of vignette
                BitmapFactory.Options opts = new BitmapFactory.Options();
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.btn_play, opts);
                // Half the button's size gives the negative margins that centre the overlay on the
                // 50 percent top and left position.
                int width = bmp.getWidth()/2;
                int height = bmp.getHeight()/2;
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] b = stream.toByteArray();
                char[] bitmap = Base64Coder.encode(b);
                bmp.recycle();
                String surImage = new String(bitmap);

                // The play button is inlined as a base64 PNG data URI, so the WebView needs no
                // file access to show it.
                return "<a href=\"" + s + "\"><div style\"position:relative;\"><div id=\"myKey\" style=\"float:left;position: relative;\"><div id=\"surimage\" style=\"float:left;margin-top: -" + height + "px;margin-left: -" + width + "px;position:absolute;top:50%; left:50%;\"><img src=\"data:image/png;base64," + surImage + "\"/></div><img width=\"100%\" height=\"auto\" style=\"padding-bottom:10px\" src=\"" + vignette + "\"/></div></div></a>";
            }
        }
        return null;
    }

    /**
     * Appends the box and candle extras of the article to the HTML being inserted into the view
     * @param article
     * @param html
     * @param color
     * @return html with the extras appended
     */
    private String addBoxAndCancelExtras(Article article, String html, String color) {
        //CI TABLE BASED TEMPLATE PARSING
        assert article != null;
        // A blank input starts from an empty string, so each extra block is appended to "" rather
        // than to whitespace.
        String res = StringUtils.isNotBlank(html) ? html : "";
        //parse the json in extras
        if(article.mExtrasArray != null) {
            final int extrasSize = article.mExtrasArray.length();
            for (int i = 0; i < extrasSize; i++) {
                final JSONObject extra = article.mExtrasArray.optJSONObject(i);
                if (extra != null) {
                    final String extraType = extra.optString("type");
                    // Box and candle extras get the same template, matched against the enum names
                    // without regard to case.
                    if (extraType.equalsIgnoreCase(Article.ExtraType.BOX.toString()) || extraType.equalsIgnoreCase(Article.ExtraType.CANDLE.toString())) {
                        //CI BOX TEMPLATE
                        if (sVerticalLineWidth == 0 && getActivity() != null) {
                            // Read lazily because the resources need an attached activity; if none
                            // is attached the width stays 0 and the bars are drawn with no width.
                            sVerticalLineWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.article_extra_vertical_line_width);
                        }
                        final String extraText = extra.optString("article_extra_texte");

                        // Five cells in the rubrique colour form a thick vertical bar, an empty
                        // cell of the same width acts as a gap, and the extra's text fills the
                        // last cell.
                        res +=  "<br><table cellspacing=\""+ sVerticalLineWidth +"\">" +
                                "<td width=" + sVerticalLineWidth + " bgcolor=\"" + color + "\"/>" +
                                "<td width=" + sVerticalLineWidth + " bgcolor=\"" + color + "\"/>" +
                                "<td width=" + sVerticalLineWidth + " bgcolor=\"" + color + "\"/>" +
                                "<td width=" + sVerticalLineWidth + " bgcolor=\"" + color + "\"/>" +
                                "<td width=" + sVerticalLineWidth + " bgcolor=\"" + color + "\"/>" +
                                "<td width=" + sVerticalLineWidth + "/>" +
                                "<td>" + extraText + "</td></table>";

                    }
                }
            }
        }
        return res;
    }

    /**
     * Inserts notes into the webview
     * @param article
     * @param html
     * @return html with notes inserted
     */
    private String addNoteExtras(Article article, String html) {
        assert article != null;
        String res = StringUtils.isNotBlank(html) ? html : "";

        if(article.mExtrasArray != null) {
            final int extrasSize = article.mExtrasArray.length();
            for (int i = 0; i < extrasSize; i++) {
                final JSONObject extra = article.mExtrasArray.optJSONObject(i);
                if (extra != null) {
                    final String extraType = extra.optString("type");
                    if (extraType.equalsIgnoreCase(Article.ExtraType.NOTE.toString())) {
                        //CI NOTE TEMPLATE

                        final String rubriqueName;
                        // The note icon follows the article's rubrique icon, then the configured
                        // default icon, and falls back to "monde" when no activity is attached.
                        if (getActivity() != null) {
                            final Rubriques rubrique = article.getRubrique(getActivity());

                            if (rubrique != null && StringUtils.isNotBlank(rubrique.icon)) {
                                rubriqueName = rubrique.icon;
                            } else {
                                rubriqueName = CamHandlerService.getCamInstance(getActivity()).get("default_icon", "monde");
                            }
                        } else {
                            //Shouldn't be the case but a default value here is
                            // wiser than crashing.
                            rubriqueName = "monde";
                        }

                        // A leading "*" in the note text is removed before the text is shown next
                        // to the icon.
                        final String extraText = StringUtils.removeStart(extra.optString("article_extra_texte"), "*");
                        res +=  "<br/>" +
                                "<img src=\"file:///android_res/drawable/ic_notes_" + rubriqueName+".png\"/> " + extraText;
                    }
                }
            }
        }
        return res;
    }

    /**
     * Kept as a field so onDetach can destroy the banner and the load callbacks can change its
     * visibility.
     */
    SASBannerView         mBannerView;

    /**
     * Loads a banner for the given rubrique's page id and shows the banner and its separator only
     * when an ad arrives; any exception, including a site or format id that does not parse, is
     * printed and the banner stays as laid out.
     */
    private void handleSmart(final Rubriques rubrique, final Context mContext, View banner, final View article_sep_pub) {
        try {
            mBannerView = (SASBannerView) banner;

            // Site and format ids come from remote configuration as strings, with "0" when a key
            // is missing.
            int siteId = Integer.parseInt(CamHandlerService.getCamInstance(mContext).get("smart_site_id", "0"));
            int formatId = Integer.parseInt(CamHandlerService.getCamInstance(mContext).get("smart_formatid_banner", "0"));

            mBannerView.loadAd(siteId, rubrique.smart_android_banner_pageid, formatId,
                    true, "", new SASAdView.AdResponseHandler()
            {
                // Posting to the banner moves the visibility changes onto the view's UI thread.
                public void adLoadingFailed(Exception exception) {
                    mBannerView.post(new Runnable() {
                        @Override
                        public void run() {
                            mBannerView.setVisibility(View.GONE);
                            article_sep_pub.setVisibility(View.GONE);

                        }
                    });
                }

                // Once an ad is shown, key events on the fragment's view are forwarded to the
                // banner.
                public void adLoadingCompleted(SASAdElement adElement) {
                    mBannerView.post(new Runnable() {
                        @Override
                        public void run() {
                            mBannerView.setVisibility(View.VISIBLE);
                            article_sep_pub.setVisibility(View.VISIBLE);

                            // Returning false lets each key event continue to other handlers after
                            // the banner has seen it.
                            getView().setOnKeyListener(new View.OnKeyListener() {
                                public boolean onKey(View v, int keyCode, KeyEvent event) {
                                    mBannerView.handleKeyUpEvent(keyCode, event);
                                    return false;
                                }
                            });
                        }
                    });
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the banner's resources when the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        if(mBannerView != null){
            mBannerView.onDestroy();
        }
        super.onDetach();
    }

    /**
     * Builds a plain-text share message from the subject string plus title, and a body with
     * surtitre, title, lead paragraph and web link, leaving out the parts that are null, then lets
     * the user pick the target app.
     */
    private void displayShareIntent(Article article) {
        String subject = getString(R.string.share_subject) + "\n" + article.titre;
        String text = "\n" +
                (article.surtitre != null ? article.surtitre + "\n\n" : "") +
                article.titre + "\n" +
                "\n" +
                (article.chapeau != null ? article.chapeau + "\n\n"  : "") +
                article.lien_web + "\n" +
                "\n";
        text += getString(R.string.share_signature);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        startActivity(Intent.createChooser(intent,  getString(R.string.share_with)));
    }

    /**
     * Shows a seek bar that maps progress 0 to 100 onto text sizes 12 to 26 sp with a live sample;
     * OK saves the size and rebuilds the pager pages so they pick it up.
     */
    private void displayFontSizeDialog(WebView wv) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog));

        View v = getActivity().getLayoutInflater().inflate(R.layout.settings_font_size, null);
        // Converts 10 dp to pixels, rounding to the nearest pixel; at a density of 2.0 this gives
        // 20.5, truncated to 20.
        int padding = (int) ((10 * getResources().getDisplayMetrics().density) + 0.5f);
        v.setPadding(padding, padding, padding, padding);

        final SeekBar seekbar = (SeekBar)v.findViewById(R.id.settings_seekbar);
        final TextView sample = (TextView)v.findViewById(R.id.settings_textview_sample);

        final SharedPreferences settings = getActivity().getSharedPreferences("fr.lemonde.sysato.sharedpref", Context.MODE_PRIVATE);
        int size = settings.getInt("text_size", 16);
        sample.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

        // Inverse of the size mapping; the default 16 sp gives (16-12)*100/14 = 28.
        seekbar.setProgress((size - 12)*100/14);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Integer arithmetic maps progress to size; progress 50 gives 50*14/100+12 = 19
                // sp.
                sample.setTextSize(TypedValue.COMPLEX_UNIT_SP, progress*14/100+12);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        builder.setView(v)
                .setPositiveButton(R.string.settings_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The chosen size is recomputed from the final progress so the saved value
                        // matches the sample text.
                        int size = seekbar.getProgress()*14/100+12;
                        sample.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

                        // commit writes synchronously, so the pages rebuilt by
                        // notifyDataSetChanged read the new size.
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("text_size", size);
                        editor.commit();
                        if(getActivity() != null){
                            ((ArticleActivity)getActivity()).mPager.getAdapter().notifyDataSetChanged();
                        }
                    }
                })
                .setNegativeButton(R.string.settings_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog dialog = builder.create();

        dialog.show();

    }

    /**
     * Handles two kinds of click: the favorite button toggles the stored flag, and any view with a
     * tag is a linked article to open.
     */
    @Override
    public void onClick(final View v) {

        // Every toggle reports a change to the caller through the result code; removing a favorite
        // also asks ArticleActivity to refresh its pages.
        if(v == mImageButtonFavorite) {
            getActivity().setResult(ArticleActivity.RESULT_CHANGES_OCCURRED);
            if (mArticle.mFavorite) {
                this.removeArticleFromFavoriteArticlesList(mArticle);
                mImageButtonFavorite.setImageResource(R.drawable.ic_add_favoris);

                if(getActivity() instanceof ArticleActivity){
                    ((ArticleActivity)getActivity()).notifyDataSetChanged();
                }
            } else {
                this.addArticleToFavoritesListArticlesList(mArticle);
                mImageButtonFavorite.setImageResource(R.drawable.ic_remove_favoris);

            }
        }
        else if(v.getTag() != null){

            final Compte compte = DataHandler.getCompte(v.getContext());

            // A stored article with this feed link is opened from the database, except a paid one
            // while the reader has a valid login, which goes on to be downloaded again with the
            // account.
            if(dBMgr.getCountContent("id", "lien_flux = ? ", new String[]{(String) v.getTag()}, Article.class) > 0) {
                final Article article = (Article) dBMgr.selectContent("lien_flux = ? ", new String[]{(String) v.getTag()}, null, Article.class);

                // The "what" extra is a selection clause on id, so the new ArticleActivity shows
                // exactly that article at position 0.
                if (!article.statut.toLowerCase().equals("payant") || !compte.isLoginValid) {
                    Intent intent = new Intent(v.getContext(), ArticleActivity.class);
                    Bundle extras = new Bundle();
                    extras.putInt("position", 0);
                    extras.putCharSequenceArray("args", null);
                    extras.putString("what", "id = " + article.id);
                    intent.putExtras(extras);
                    startActivity(intent);
                    return;
                }
            }

            ((Activity)v.getContext()).findViewById(R.id.progress_bar).setBackgroundResource(R.drawable.loader_fixe);
            ((Activity)v.getContext()).findViewById(R.id.progress).setVisibility(View.VISIBLE);

            // Downloading runs off the UI thread; all view changes are posted back through v, and
            // the progress indicator is hidden when parsing yields no article.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // With a valid login the feed is fetched through XmlRpc with the account,
                    // otherwise with a plain download; Article.Parse turns the response into
                    // articles.
                    List<Article> articles = Article.Parse(
                            compte.isLoginValid ? XmlRpc.Download((String) v.getTag(), null, null, compte) : webtools.Download((String) v.getTag()),
                            null
                    );
                    if(articles != null && articles.size() > 0) {
                        // Replace on conflict overwrites stored rows with the same key, so a
                        // re-downloaded article supersedes its stored copy.
                        dBMgr.insertContents(articles, SQLiteDatabase.CONFLICT_REPLACE);
                        final Intent intent = new Intent(v.getContext(), ArticleActivity.class);
                        Bundle extras = new Bundle();
                        extras.putInt("position", 0);
                        extras.putCharSequenceArray("args", null);
                        extras.putString("what", "id = " + articles.get(0).id);
                        intent.putExtras(extras);
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                ((Activity)v.getContext()).findViewById(R.id.progress_bar).setBackgroundResource(R.drawable.loader_complete);
                            }
                        });

                        // The 300 ms delay leaves the "complete" loader on screen briefly before
                        // the progress view is hidden and the article opens.
                        v.postDelayed(new Runnable() {
							@Override
							public void run() {
                                if(v.getContext() != null && ((Activity)v.getContext()).findViewById(R.id.progress).isShown()) {
                                    ((Activity)v.getContext()).findViewById(R.id.progress).setVisibility(View.GONE);
                                }
                                startActivity(intent);
							}
						}, 300);
                    } else {
                        // On failure only the progress overlay is removed; the user stays on the
                        // current article.
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                ((Activity)v.getContext()).findViewById(R.id.progress).setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Updates the in-memory article and its database row together so the button icon and later
     * queries agree.
     */
    private void addArticleToFavoritesListArticlesList(Article article) {

        article.mFavorite = true;
        final ContentValues values = new ContentValues();
        values.put("is_favorite", 1);
        DataHandler.getDbManager(getActivity()).update(values, "id = ?", new String[]{String.valueOf(article.id)}, Article.class);
        Toast.makeText(this.getActivity(), R.string.article_added_to_favorites, Toast.LENGTH_SHORT).show();
    }

    /**
     * Mirror of the add method, clearing both the in-memory flag and the is_favorite column for
     * this id.
     */
    private void removeArticleFromFavoriteArticlesList(Article article) {
        article.mFavorite = false;
        final ContentValues values = new ContentValues();
        values.put("is_favorite", 0);
        DataHandler.getDbManager(getActivity()).update(values, "id = ?", new String[]{String.valueOf(article.id)}, Article.class);
        Toast.makeText(this.getActivity(), R.string.article_removed_from_favorites, Toast.LENGTH_SHORT).show();
    }
}
