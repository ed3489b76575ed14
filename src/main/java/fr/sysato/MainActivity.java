/*
 * Shows the article list for the currently selected rubrique, with a navigation drawer of
 * rubriques, a banner and timed interstitial ads, and handling of push-notification extras.
 * Loading starts when CamHandlerService is bound: camConnection calls loadCategory, which runs on
 * a worker thread. That thread downloads the rubrique's feed, merges it into the SQLite store
 * while keeping favorites, and posts messages to handler, which builds the ArticleAdapter on the
 * main thread. The current rubrique index lives in DataHandler and is shared by the drawer, the
 * loader and onActivityResult. Login state comes from Compte and decides which URL is fetched,
 * whether ads appear and which menu is inflated. notificationId is set by handleNotification and
 * consumed once by the SET_ADAPTER step, which opens the pushed article.
 */
package fr.sysato;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.outbrain.OBSDK.Outbrain;
import com.zenrevan.mobileyes.DBManager;
import com.zenrevan.mobileyes.MobilEyesManager;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.ui.SASRotatingImageLoader;

import fr.sysato.adapters.baseadapters.ArticleAdapter;
import fr.sysato.adapters.baseadapters.MenuAdapter;
import fr.sysato.handlers.DataHandler;
import fr.sysato.models.Article;
import fr.sysato.models.Compte;
import fr.sysato.models.Rubriques;
import fr.sysato.utils.Stats;
import fr.sysato.utils.Utils;
import fr.sysato.utils.XmlRpc;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import redshift.service.CamHandlerService;
import redshift.tools.Cam;
import redshift.tools.webtools;

public class MainActivity extends SherlockListActivity implements AdapterView.OnItemLongClickListener {

    /**
     * SET_ADAPTER through SHOW_AD are the what values handled by handler; worker threads post them
     * so that every view change runs on the main thread.
     */
    private static final int SET_ADAPTER = 0;
    private static final int SHOW_PROGRESS = 1;
    private static final int HIDE_PROGRESS = 2;
    private static final int SHOW_ERROR = 3;
    private static final int HIDE_ERROR = 4;
    private static final int SHOW_AD = 5;

    /**
     * Request codes for startActivityForResult; for RESULT_INFOGRAPHIE the returned result code is
     * read back as a rubrique index in onActivityResult.
     */
    private static final int RESULT_INFOGRAPHIE = 0;
    private static final int RESULT_LOGIN = 1;

    /**
     * Shared-preferences key holding the versionCode seen on the previous start, compared in
     * onCreate to detect an upgrade.
     */
    private static final String VERSION_CODE = "versionCode";

    /**
     * Created in a field initializer, so it is bound to the main thread's looper; loadCategory,
     * handleNotification's follow-up and the logout thread all reach the UI through it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_AD:
                    // SHOW_AD re-arms itself on every run, so once scheduled it repeats until
                    // onPause removes pending SHOW_AD messages; the interstitial is skipped for
                    // logged-in accounts but the timer keeps running.
                    Compte compte = DataHandler.getCompte(MainActivity.this);
                    if (!compte.isLoginValid) { // Ne pas afficher les pubs si l'utilisateur est logué
                        initInterstitiel();
                    }
                    // The delay is read in minutes and converted to milliseconds: with the default
                    // "6" it is 6 * 60 * 1000 = 360000 ms; a non-numeric value makes parseInt
                    // throw here.
                    sendEmptyMessageDelayed(SHOW_AD, Integer.parseInt(
                            CamHandlerService.getCamInstance(MainActivity.this).get("smart_delay_ad", "6"))
                            * 60
                            * 1000);
                    break;
                case SHOW_PROGRESS:
                    // SHOW_PROGRESS also removes the list adapter so the old rubrique's rows are
                    // not shown under the loader until SET_ADAPTER installs the new one.
                    findViewById(R.id.progress_bar).setBackgroundResource(R.drawable.loader_fixe);
                    findViewById(R.id.progress).setVisibility(View.VISIBLE);
                    setListAdapter(null);
                    break;
                case HIDE_PROGRESS:
                    findViewById(R.id.progress).setVisibility(View.GONE);
                    break;
                case HIDE_ERROR:
                    // HIDE_ERROR only animates when the banner is on screen, so sending it at the
                    // start of every load is harmless when no error is visible.
                    TextView tv_error = (TextView) findViewById(R.id.error_message);
                    if (tv_error.isShown()) {
                        // Y moves from 0 to -1.0 of the view's own height, sliding the error
                        // banner up out of sight before it becomes INVISIBLE.
                        Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, -1.0f);
                        a.setDuration(300);
                        tv_error.setAnimation(a);
                        tv_error.setVisibility(View.INVISIBLE);
                    }
                    break;
                case SHOW_ERROR:
                    final TextView tv = (TextView) findViewById(R.id.error_message);
                    // arg1 carries a string resource id such as R.string.error_network, so the int
                    // overload of setText resolves it.
                    tv.setText(msg.arg1);
                    // Y moves from -1.0 to 0 of the view's own height, sliding the banner down
                    // into place from above.
                    Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                    a.setDuration(300);
                    tv.setAnimation(a);
                    tv.setVisibility(View.VISIBLE);
                    // Tapping the error banner posts HIDE_ERROR, which slides it back up.
                    tv.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            sendEmptyMessage(HIDE_ERROR);
                        }
                    });

                    break;
                case SET_ADAPTER:
                    // The loader switches to its completed drawable and disappears 300 ms later;
                    // loadCategory sends SET_ADAPTER after every download outcome, so the list
                    // then shows whatever the database holds.
                    findViewById(R.id.progress_bar).setBackgroundResource(R.drawable.loader_complete);
                    handler.sendEmptyMessageDelayed(HIDE_PROGRESS, 300);

                    // A CHANGER EN FONCTION DU TYPE D'ADAPTER
                    // (ARTICLEADAPTER/INFOGRAPHIEADAPTER)
                    ArticleAdapter adapter = new ArticleAdapter(MainActivity.this, "id_rubrique = "
                            + ((Rubriques) msg.obj).id, null,
                            (msg.arg1 == 0 ? ArticleAdapter.Type.HOME : ArticleAdapter.Type.NORMAL), true);
                    // The adapter above filters on the rubrique's id; arg1 is the rubrique index,
                    // so index 0 gives Type.HOME and any other index Type.NORMAL.
                    setListAdapter(adapter);
                    // A pending push article is opened only after the list is ready, so the
                    // position passed to ArticleActivity refers to the freshly loaded rubrique.
                    if (notificationId != null) {
                        Intent intent = new Intent(MainActivity.this, ArticleActivity.class);
                        Bundle b = new Bundle();
                        DBManager dbMgr = DataHandler.getDbManager(MainActivity.this);
                        int article_index = -1;
                        // Articles of the same rubrique are read in "ordre desc" order and the
                        // index of the pushed id in that list becomes the position extra.
                        List<Article> articles = dbMgr.selectContents("id_rubrique = " + ((Rubriques) msg.obj).id, null,
                                "ordre desc", Article.class);
                        // notificationId must hold a decimal long; anything else makes parseLong
                        // throw on the main thread.
                        long id = Long.parseLong(notificationId);
                        // The loop has no break, so with duplicate ids the last match wins; for
                        // ids [42, 17, 9] and id 17 the index is 1, and an absent id leaves -1.
                        for (int i = 0; i < articles.size(); i++) {
                            if (articles.get(i).id == id) {
                                article_index = i;
                            }
                        }
                        // When the id is not in this rubrique nothing is opened, but the id is
                        // still cleared below.
                        if (article_index != -1) {
                            b.putInt("position", article_index);
                            b.putCharSequenceArray("args", ((ArticleAdapter) getListAdapter()).mArgs);
                            b.putString("what", ((ArticleAdapter) getListAdapter()).mWhat);
                            intent.putExtras(b);
                            // ArticleActivity.REQUEST_CODE is tested in onActivityResult, and
                            // RESULT_CHANGES_OCCURRED there refreshes favorite marks.
                            MainActivity.this.startActivityForResult(intent, ArticleActivity.REQUEST_CODE);
                        }
                        // Clearing the id makes later SET_ADAPTER messages, from reloads or
                        // rubrique changes, leave the article alone.
                        notificationId = null;
                    }

                    break;
            }
        }
    };

    /**
     * The first list load starts here rather than in onCreate, so rubriques are fetched only once
     * the service is connected; every reconnection reloads the current rubrique.
     */
    private ServiceConnection camConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            loadCategory();
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

    /**
     * Taken from the layout in onCreate; the null checks in onDestroy, onKeyUp and
     * handleSmartBanner cover a layout without the banner.
     */
    private SASBannerView mBannerView;
    /**
     * Stays null until the first SHOW_AD run for a logged-out account, then is replaced by a new
     * instance on each run.
     */
    SASInterstitialView mInterstitialView;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mDrawerList;
    /**
     * Both come from notification extras; notificationRubrique is reset to null once its name
     * matches a stored rubrique.
     */
    private String notificationId;
    private String notificationRubrique;
    /**
     * Matches a version_gratuit_payant element whose text contains "payant" in any case, for
     * example "<version_gratuit_payant>Payant</version_gratuit_payant>"; [^<]* keeps the match
     * inside that one element.
     */
    private static Pattern content_patern = Pattern
            .compile(
                    "<version_gratuit_payant>([^<]*)payant([^<]*)</version_gratuit_payant>",
                    Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Notification extras are handled before attachCamHandler binds the service, so the
        // rubrique chosen by the notification is already set in DataHandler when the first
        // loadCategory runs.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Outbrain.register(this);

        if (getIntent() != null) {
            handleNotification(getIntent().getExtras());
        }

        try {
            // The stored code defaults to 0, so a first install and any upgrade (stored 12,
            // installed 13) both erase the account, while an unchanged code keeps it.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            final Compte compte = DataHandler.getCompte(this);
            int versionCode = info.versionCode;
            SharedPreferences settings = getSharedPreferences("fr.lemonde.sysato.sharedpref", 0);
            int old_version = settings.getInt(VERSION_CODE, 0);
            if (old_version < versionCode) {
                compte.erase(this);
            }
            // The current code is written on every start; commit writes synchronously before
            // returning.
            settings.edit().putInt(VERSION_CODE, versionCode).commit();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The empty title with the logo icon is the home look that loadCategory also uses for
        // rubrique index 0.
        getSupportActionBar().setTitle("");
        Utils.setTitleFont(this);
        getSupportActionBar().setIcon(R.drawable.logo_topbar);

        mBannerView = (SASBannerView) findViewById(R.id.banner);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The drawer toggle drives the action-bar icon; its open and close callbacks add no
        // behaviour beyond the toggle's own.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, // drawer
                // icon
                // to
                // replace
                // 'up'
                // caret
                R.string.drawer_open, // "open drawer" description
                R.string.drawer_close // "close drawer" description
        ) {
            @Override
            public void onDrawerClosed(View view) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }
        };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mDrawerList.setAdapter(new MenuAdapter(this));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        // With pauseOnScroll false and pauseOnFling true, images keep loading during a normal
        // scroll and pause only during a fling.
        PauseOnScrollListener listener_scroll = new PauseOnScrollListener(DataHandler.getImageLoader(this), false, true);
        getListView().setOnScrollListener(listener_scroll);
        // Long presses go to onItemLongClick, which toggles the favorite state of the pressed
        // article.
        getListView().setOnItemLongClickListener(this);

        // The listener's configuration callback is empty, so configuration updates do not trigger
        // any reload here.
        CamHandlerService.setCamListener(new Cam.CamListener(MainActivity.this) {
            @Override
            public void OnConfigurationChanged(String strConfig) {

            }
        });

        // Binding starts the load chain through camConnection; nothing is loaded until the service
        // connects.
        attachCamHandler();

        // The loader stays visible until SET_ADAPTER or, after an exception in loadCategory,
        // HIDE_PROGRESS.
        handler.sendEmptyMessage(SHOW_PROGRESS);
    }

    @Override
    public void onResume() {
        super.onResume();
        // parseBoolean gives true only for "true" in any case, so a missing key, which defaults to
        // "true", enables the timer and any other text disables it.
        if (Boolean.parseBoolean(CamHandlerService.getCamInstance(this).get("smart_display_ad_ondelay", "true"))) {
            handler.sendEmptyMessageDelayed(
                    SHOW_AD,
                    Integer.parseInt(CamHandlerService.getCamInstance(this).get("smart_delay_ad", "6"))
                    * 60
                    * 1000);
        }
    }

    @Override
    public void onPause() {
        // Pending SHOW_AD messages are removed so no interstitial appears while the activity is
        // not in front; onResume schedules a fresh one, so resumes do not stack timers.
        handler.removeMessages(SHOW_AD);
        super.onPause();
    }

    /**
     * Gestion des notifications push.
     * 
     * @param extras extras de l'Intent reçu
     * 
     * @return true si un article est à ouvrir dans une rubrique sans infographie, false sinon
     *         (notamment si rubrique avec infographie : lancement autre activité)
     */
    private boolean handleNotification(Bundle extras) {
        // With null extras nothing is read and false is returned; the two fields are overwritten
        // by each new bundle, including with null.
        if (extras != null) {
            notificationRubrique = extras.getString("rubrique");
            notificationId = extras.getString("news_id");
            if (notificationRubrique != null) {
                DBManager dbMgr = DataHandler.getDbManager(this);
                List<Rubriques> rubriques = MobilEyesManager.getList(dbMgr, null, Rubriques.class);
                for (int i = 0; i < rubriques.size(); i++) {
                    // Names are compared case-insensitively; the matching list index becomes the
                    // current rubrique, and with no match the current rubrique and
                    // notificationRubrique are left unchanged.
                    if (rubriques.get(i).name.toLowerCase().equals(notificationRubrique.toLowerCase())) {
                        DataHandler.setCurrentrubrique(i);
                        notificationRubrique = null;

                        // Infographic rubriques are shown by another activity. The notification's
                        // extras are forwarded, and false keeps the caller from loading this list.
                        if (rubriques.get(i).infographie) {
                            Intent intent = new Intent(this, InfographiesActivity.class);
                            intent.putExtras(extras);
                            startActivityForResult(intent, RESULT_INFOGRAPHIE);
                            return false;
                        } else {
                            // The break stops at the first matching name, so a later rubrique with
                            // the same name is never chosen.
                            break;
                        }
                    }
                }
            }
            // True means a news_id is present and no infographic activity was launched, including
            // when the rubrique name matched nothing.
            if (notificationId != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Réception d'Intent lorsque l'activité est déjà initialisée (provenant d'une notification par
     * exemple)
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only a true result reloads, and that reload's SET_ADAPTER message then opens the
        // notified article.
        if (handleNotification(intent.getExtras())) {
            loadCategory();
        }
        // The new intent is passed to CamHandlerService as well, whatever handleNotification
        // returned.
        CamHandlerService.onNewIntent(this, intent);
    }

    @Override
    public void onDestroy() {
        // Unbinding pairs with the bindService call made in onCreate through attachCamHandler.
        unbindService(camConnection);
        // Both ad views are released before the activity itself is destroyed.
        if (mBannerView != null) {
            mBannerView.onDestroy();
        }
        if (mInterstitialView != null) {
            mInterstitialView.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key-up events go to both ad views before normal activity handling, which still receives
        // every event.
        if (mBannerView != null) {
            mBannerView.handleKeyUpEvent(keyCode, event);
        }
        if (mInterstitialView != null) {
            mInterstitialView.handleKeyUpEvent(keyCode, event);
        }
        return super.onKeyUp(keyCode, event);
    }

    private void loadCategory() {
        // The error banner is hidden first; the database and network work then runs on a new
        // thread so the main thread never blocks.
        handler.sendEmptyMessage(HIDE_ERROR);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Récuperation de la rubrique sélectionnée
                    DBManager dbMgr = DataHandler.getDbManager(MainActivity.this);
                    // The order of this list defines the rubrique indices used by the drawer,
                    // DataHandler and onActivityResult.
                    List<Rubriques> rubriques = MobilEyesManager.getList(dbMgr, null, Rubriques.class);
                    // With no stored rubriques no message is sent, so the loader stays as it was.
                    if (rubriques.size() > 0) {

                        // On récupere la rubrique séléctionné et on notifie l'adapter
                        final int current_rubrique = DataHandler.getCurrentRubrique();
                        // The index from DataHandler must be within the list; an out-of-range
                        // index throws and ends in the catch below.
                        final Rubriques rubrique = rubriques.get(current_rubrique);

                        // Action-bar changes are posted to the UI thread; index 0 shows the logo
                        // with no title and any other index the smaller icon with the rubrique
                        // name.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Gestion de l'icone en haut de l'écran
                                if (current_rubrique == 0) {
                                    getSupportActionBar().setIcon(R.drawable.logo_topbar);
                                    getSupportActionBar().setTitle("");
                                } else {
                                    getSupportActionBar().setIcon(R.drawable.ic_topbar);
                                    getSupportActionBar().setTitle(rubrique.name);
                                }

                            }
                        });

                        Compte compte = DataHandler.getCompte(MainActivity.this);
                        // The stat key joins the rubrique's two stat fields with "::".
                        Stats.performStat(MainActivity.this, compte, rubrique.xiti_chapter + "::"
                                + rubrique.xiti_page);

                        if (App.isNetworkAvailable()) {

                            // On récupere les articles en base
                            List<Article> currentArticleList = MobilEyesManager.getList(dbMgr, null, Article.class);

                            String content;
                            // Si l'utilisateur est connecté, on charge le contenu de la rubrique
                            // par XMLRPC
                            if (compte.isLoginValid) {
                                // A logged-in account fetches the subscriber URL through XmlRpc
                                // with its credentials; otherwise the public URL is downloaded
                                // directly.
                                content = XmlRpc.Download(rubrique.url_abonne, null, null, compte);
                            } else { // Sinon, on charge l'URL non auth
                                content = webtools.Download(rubrique.url_non_abonne);
                            }
                            // Parse may return null or an empty list; both end in the
                            // error_content message below.
                            List<Article> newArticlesListForRubrique = Article.Parse(content, rubrique);
                            if (newArticlesListForRubrique != null && newArticlesListForRubrique.size() > 0) {

                                // Test à effectuer si l'utilisateur est connecté et que les URL ne
                                // différent pas
                                if (compte.isLoginValid && !rubrique.url_abonne.equals(rubrique.url_non_abonne)) {

                                    // Si l'abonnement a expire pdt la période où le service était
                                    // gratuit on se déconnecte
                                    Matcher m = content_patern.matcher(content);
                                    // Content without the paid marker logs the account out and
                                    // saves it, and the error_abo message appears 200 ms later;
                                    // the downloaded articles are still stored.
                                    if (!m.find()) {
                                        Message msg = new Message();
                                        msg.what = SHOW_ERROR;
                                        msg.arg1 = R.string.error_abo;
                                        handler.sendMessageDelayed(msg, 200);

                                        compte.isLoginValid = false;
                                        compte.save(MainActivity.this);
                                    }
                                }

                                // Les articles reçus sont datés par ordre décroissant.
                                // On itere donc différemment pour leur affecter nos id
                                Collections.reverse(newArticlesListForRubrique);

                                // Maintenant ca sera à SQLITE de gérer la perte de favoris
                                // On supprime tous les articles de la rubrique qui ne sont pas des
                                // articles favoris

                                String sqlwhere = "id_rubrique = " + rubrique.id + " AND is_favorite = 0";

                                // The list was reversed above so the oldest article is handled
                                // first; only this rubrique's non-favorite rows are deleted, so
                                // favorites of every rubrique survive.
                                dbMgr.deleteContents(sqlwhere, null, Article.class);

                                // Pour ajouter les articles favoris dans la nouvelle list
                                for (Article newArticle : newArticlesListForRubrique) {
                                    // contains and indexOf depend on Article's equality; a matched
                                    // stored favorite marks its new copy favorite so the
                                    // re-inserted row keeps the flag.
                                    if (currentArticleList.contains(newArticle)) {
                                        int indexOfArticle = currentArticleList.indexOf(newArticle);
                                        Article currentArticle = currentArticleList.get(indexOfArticle);
                                        // On a trouve un favoris
                                        if (currentArticle.mFavorite) {
                                            newArticle.mFavorite = true;
                                        }
                                    }
                                }

                                // CONFLICT_REPLACE makes an insert that conflicts with an existing
                                // row, such as a kept favorite, replace that row instead of
                                // failing.
                                dbMgr.insertContents(newArticlesListForRubrique, SQLiteDatabase.CONFLICT_REPLACE);

                            }
                            // Sinon s'il n'y a pas d'articles à afficher, afficher un message
                            // d'erreur
                            else {
                                // An empty or unparsable feed shows error_content; the rows
                                // already stored for the rubrique are left untouched.
                                Message msg = new Message();
                                msg.what = SHOW_ERROR;
                                msg.arg1 = R.string.error_content;
                                handler.sendMessageDelayed(msg, 200);
                            }

                        }
                        // Si pas de connexion
                        else {
                            // Offline, nothing is downloaded or deleted and error_network is
                            // shown, yet the cached articles are still listed by SET_ADAPTER.
                            Message msg = new Message();
                            msg.what = SHOW_ERROR;
                            msg.arg1 = R.string.error_network;
                            handler.sendMessageDelayed(msg, 200);
                        }

                        // On cache la progress bar
                        // Si on est sur la rubrique Accueil, arg1 = 0 => Pour utiliser
                        // ARTICLEADAPTER avec Type HOME
                        // Sinon arg1 = index de la rubrique => Pour utiliser ARTICLEADAPTER avec Type NORMAL
                        Message msg = new Message();
                        // SET_ADAPTER is sent after every branch above, carrying the rubrique and
                        // its index in arg1.
                        msg.what = SET_ADAPTER;
                        msg.obj = rubrique;
                        msg.arg1 = current_rubrique;
                        handler.sendMessage(msg);

                        // Gestion des smartbanner pour la rubrique choisie
                        handleSmartBanner(rubrique);

                    }
                }
                catch (Exception e) {
                    // Any failure, from the network, parsing or the database, is printed and only
                    // hides the loader; no adapter is set.
                    e.printStackTrace();
                    handler.sendEmptyMessage(HIDE_PROGRESS);
                }
            }
        }).start();
    }

    /**
     * Runs from SHOW_AD on the main thread; the login test here repeats the one in handler so the
     * method does nothing for logged-in accounts wherever it is called from.
     */
    public void initInterstitiel() {
        try {
            Compte compte = DataHandler.getCompte(this);

            if (!compte.isLoginValid) {

                // Create new SASInterstitialView Instance, the previous one being released first
                if (mInterstitialView != null) {
                    // The previous interstitial is released before a new one replaces it, so only
                    // one instance is alive at a time.
                    mInterstitialView.onDestroy();
                }
                mInterstitialView = new SASInterstitialView(this);

                SASAdView.AdResponseHandler interstitialResponseHandler;

                // Create Object Implementing ResponseHandler and Implement callback
                interstitialResponseHandler = new SASAdView.AdResponseHandler() {
                    public void adLoadingCompleted(SASAdElement adElement) {

                        Log.d("adLoadingCompleted", "adLoadingCompleted");
                    }

                    public void adLoadingFailed(Exception e) {

                        Log.d("adLoadingFailed", "adLoadingFailed : " + e.getMessage());
                    }
                };

                mInterstitialView.addStateChangeListener(new SASAdView.OnStateChangeListener() {
                    public void onStateChanged(SASAdView.StateChangeEvent stateChangeEvent) {
                    }
                });

                // Load the Interstitial with SmartAdServer parameters
                // and with previously implemented handler
                int siteId = Integer.parseInt(CamHandlerService.getCamInstance(this).get("smart_site_id", "49890"));
                // Site, format and page ids come from CamHandlerService's config, with the
                // literals used as defaults when a key is missing.
                int formatId = Integer.parseInt(CamHandlerService.getCamInstance(this).get("smart_formatid_splah",
                        "21378"));
                String pageId = CamHandlerService.getCamInstance(this).get("smart_pageid_splash", "343391");
                View rotatingImageLoaderView = new SASRotatingImageLoader(this);
                // An alpha of 0 makes the loader's background fully transparent.
                rotatingImageLoaderView.setBackgroundColor(0x00FFFFFF);
                mInterstitialView.setLoaderView(rotatingImageLoaderView);
                // The response handler only logs success or failure; nothing else reacts to the
                // result.
                mInterstitialView.loadAd(siteId, pageId, formatId, true, "", interstitialResponseHandler);

            }
        }
        catch (Exception e) {
            // Any exception, including a non-numeric config value, is printed and the interstitial
            // is skipped until the next SHOW_AD.
            e.printStackTrace();
        }

    }

    private void handleSmartBanner(final Rubriques r) {
        // Called from loadCategory's worker thread; with no banner in the layout it does nothing.
        if (mBannerView != null) {
            try {
                int siteId = Integer.parseInt(CamHandlerService.getCamInstance(this).get("smart_site_id", "49890"));
                int formatId = Integer.parseInt(CamHandlerService.getCamInstance(this).get("smart_formatid_banner",
                        "21380"));
                // The page id comes from the rubrique itself; the callbacks hide the banner on
                // failure and show it on success, posting through runOnUiThread so views are
                // touched only on the UI thread whichever thread calls back.
                mBannerView.loadAd(siteId, r.smart_android_banner_pageid, formatId, true, "",
                        new SASAdView.AdResponseHandler() {

                            @Override
                            public void adLoadingFailed(Exception e) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBannerView.setVisibility(View.GONE);
                                    }
                                });
                            }

                            @Override
                            public void adLoadingCompleted(SASAdElement adElement) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBannerView.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        });
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // ArticleActivity receives the clicked position plus the adapter's mArgs and mWhat; the
        // request code lets onActivityResult refresh favorite marks.
        final Intent intent = new Intent(this, ArticleActivity.class);
        Bundle b = new Bundle();
        b.putInt("position", position);
        b.putCharSequenceArray("args", ((ArticleAdapter) getListAdapter()).mArgs);
        b.putString("what", ((ArticleAdapter) getListAdapter()).mWhat);
        intent.putExtras(b);
        startActivityForResult(intent, ArticleActivity.REQUEST_CODE);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // Rows with no article return false, leaving the long press unhandled.
        if (((ArticleAdapter) getListAdapter()).getItem(position) != null) {

            String drawableString;
            // Only RelativeLayout rows get the overlay and toggle; other rows with an article
            // still return true, so the long press is consumed without effect.
            if (view instanceof RelativeLayout) {

                final Article article = ((ArticleAdapter) getListAdapter()).getItem(position);

                if (article.mFavorite) {
                    drawableString = "ic_remove_favoris_";
                } else {
                    drawableString = "ic_add_favoris_";
                }

                // The icon prefix follows the current state: "ic_remove_favoris_" for a favorite,
                // "ic_add_favoris_" otherwise.
                final ImageView imageView = FavoritesListActivity.addImageViewToLayout(this, (RelativeLayout) view,
                        article, drawableString, true);

                final View finalView = view;
                // After 1000 ms the favorite state is flipped in the database and the overlay icon
                // is removed from the row.
                view.postDelayed(new Runnable() {

                    public void run() {
                        if (article.mFavorite) {
                            removeArticleFromFavoriteArticlesList(article);
                        } else {
                            addArticleToFavoritesListArticlesList(article);
                        }

                        ((RelativeLayout) finalView).removeView(imageView);
                    }
                }, 1000);

            }
            // Returning true consumes the long press, so the row's normal click is not delivered
            // as well.
            return true;
        }
        return false;
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // The drawer position is passed as the rubrique index.
            selectItem(position);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(final com.actionbarsherlock.view.MenuItem item) {
        // The drawer state is read once before the switch; several actions close an open drawer
        // after starting their work.
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
        switch (item.getItemId()) {
            case android.R.id.home:

                if (drawerOpen) {
                    mDrawerLayout.closeDrawer(mDrawerList);
                } else {
                    mDrawerLayout.openDrawer(mDrawerList);
                }
                // Home returns true directly; every other case breaks out and still goes through
                // the superclass handler.
                return true;

            case R.id.action_favorites:
                Intent favoritesIntent = new Intent(this, FavoritesListActivity.class);
                startActivityForResult(favoritesIntent, FavoritesListActivity.REQUEST_CODE);
                break;
            case R.id.action_reload:
                ((BaseAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();
                // Reload shows the loader and reloads the current rubrique; the drawer adapter is
                // refreshed first.
                handler.sendEmptyMessage(SHOW_PROGRESS);
                loadCategory();

                if (drawerOpen) {
                    mDrawerLayout.closeDrawer(mDrawerList);
                }

                break;

            case R.id.action_cgu:
                Intent cgu = new Intent(this, BrowserActivity.class);
                // BrowserActivity is told by the "cam" extra which page to show.
                cgu.putExtra("cam", "mentions");
                startActivity(cgu);

                if (drawerOpen) {
                    mDrawerLayout.closeDrawer(mDrawerList);
                }

                break;
            case R.id.action_settings:
                Intent settings = new Intent(this, SettingsActivity.class);
                startActivity(settings);

                if (drawerOpen) {
                    mDrawerLayout.closeDrawer(mDrawerList);
                }

                break;
            case R.id.action_pdf:
                // The PDF action opens a separate app through launchMilibrisApp.
                launchMilibrisApp(this);
                break;
            case R.id.action_deco:
                // The same action logs out a logged-in account after confirmation, or opens the
                // login screen otherwise.
                final Compte compte = DataHandler.getCompte(this);

                if (compte.isLoginValid) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                            android.R.style.Theme_Holo_Dialog));
                    builder.setMessage(R.string.connexion_dialog_logout);

                    builder.setPositiveButton(R.string.connexion_dialog_logout_yes,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Disconnection runs off the main thread; if it throws, the
                                    // list is still reloaded and the logout toast still appears.
                                    new Thread(new Runnable() {

                                        @Override
                                        public void run() {
                                            handler.sendEmptyMessage(SHOW_PROGRESS);
                                            try {
                                                XmlRpc.disconnect(MainActivity.this, compte);
                                            }
                                            catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // loadCategory starts its own thread, so calling it
                                            // from this worker thread is fine; it then fetches
                                            // content according to the account's current login
                                            // state.
                                            loadCategory();
                                            // The toast is built on the UI thread because this
                                            // code runs on the worker thread.
                                            runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    Context context = getApplicationContext();
                                                    CharSequence text = getResources().getString(R.string.connexion_toast_logout);
                                                    int duration = Toast.LENGTH_LONG;

                                                    Toast toast = Toast.makeText(context, text, duration);
                                                    toast.show();
                                                }
                                            });

                                        }
                                    }).start();
                                }
                            });
                    builder.setNegativeButton(R.string.connexion_dialog_logout_no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                } else {

                    // Any result from the login screen reloads the list through RESULT_LOGIN, so
                    // its result code is not examined.
                    Intent intentConnect = new Intent(this, ConnexionActivity.class);
                    startActivityForResult(intentConnect, RESULT_LOGIN);
                    if (drawerOpen) {
                        mDrawerLayout.closeDrawer(mDrawerList);
                    }

                }

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public static void launchMilibrisApp(Context c) {

        // The app is launched when installed; otherwise a market: intent opens the store app, and
        // if no app handles it, the store's web page is opened in a browser.
        Intent appIntent = c.getPackageManager().getLaunchIntentForPackage("com.milibris.courrierinternationallemag");
        if (appIntent != null) {
            c.startActivity(appIntent);
        } else {
            try {
                c.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.milibris.courrierinternationallemag")));
            }
            catch (ActivityNotFoundException anfe) {
                c.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.milibris.courrierinternationallemag")));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the menu appear while onPrepareOptionsMenu does the inflating.
        return true; // We handle the menu when we prepare it
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and re-inflated each time it is prepared, so it switches between the
        // logged and not-logged variants after login or logout.
        menu.clear();

        Compte compte = DataHandler.getCompte(this);

        getSupportMenuInflater().inflate(
                compte.isLoginValid ? R.menu.main_logged : R.menu.main_not_logged, menu);

        return super.onPrepareOptionsMenu(menu);
    }

    private void selectItem(int position) {
        // The drawer closes first, then the position becomes the current rubrique; drawer rows and
        // stored rubriques must share the same order.
        mDrawerLayout.closeDrawer(mDrawerList);

        DataHandler.setCurrentrubrique(position);

        DBManager dbMgr = DataHandler.getDbManager(this);
        List<Rubriques> rubriques = MobilEyesManager.getList(dbMgr, null, Rubriques.class);
        // Si la rubrique sélectionnée est une rubrique à infographiques
        if (rubriques.get(position).infographie) {
            // On appelle une autre activité adaptée aux infographiques
            Intent intent = new Intent(this, InfographiesActivity.class);
            // Infographic rubriques open InfographiesActivity, whose result code onActivityResult
            // reads back as the next rubrique index.
            startActivityForResult(intent, RESULT_INFOGRAPHIE);

        } else {

            // On notifie le changement de category au MenuAdapter
            ((BaseAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();
            // Other rubriques show the loader and load in place.
            handler.sendEmptyMessage(SHOW_PROGRESS);

            // On charge la category
            loadCategory();

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch except the favorites one shows the loader and reloads the list.
        if (requestCode == RESULT_INFOGRAPHIE) {
            mDrawerLayout.closeDrawer(mDrawerList);
            // The result code becomes the rubrique index: a result of 3 loads rubrique 3, and
            // RESULT_CANCELED, which is 0, loads the first rubrique.
            DataHandler.setCurrentrubrique(resultCode);

            // On notifie le changement de category au MenuAdapter
            ((BaseAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();
            handler.sendEmptyMessage(SHOW_PROGRESS);

            // On charge la category
            loadCategory();
        } else if (requestCode == RESULT_LOGIN) {
            // Returning from the login screen reloads the list so content matches the new login
            // state.
            handler.sendEmptyMessage(SHOW_PROGRESS);
            loadCategory();
        }
        // Si on revient d'une activité (d'infos ou de favoris) et que la liste des favoris a été
        // mise à jour
        else if ((requestCode == FavoritesListActivity.REQUEST_CODE && resultCode == FavoritesListActivity.RESULT_CHANGES_OCCURRED) || (requestCode == ArticleActivity.REQUEST_CODE && resultCode == ArticleActivity.RESULT_CHANGES_OCCURRED)) {
            ((ArticleAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Titles go to the support action bar used everywhere else in this activity.
        getSupportActionBar().setTitle(title);
    }

    private void addArticleToFavoritesListArticlesList(Article article) {
        // The in-memory flag and the database row, matched by article id, are both updated, then
        // the list redraws its marks.
        article.mFavorite = true;
        ContentValues values = new ContentValues();
        values.put("is_favorite", 1);
        DBManager dbMgr = DataHandler.getDbManager(this);
        dbMgr.update(values, "id = ?", new String[] { String.valueOf(article.id) }, Article.class);
        ((ArticleAdapter) getListAdapter()).notifyDataSetChanged();
    }

    private void removeArticleFromFavoriteArticlesList(Article article) {
        // Mirrors the add case with is_favorite 0; the next loadCategory may then delete this row
        // as a non-favorite.
        article.mFavorite = false;
        ContentValues values = new ContentValues();
        values.put("is_favorite", 0);
        DBManager dbMgr = DataHandler.getDbManager(this);
        dbMgr.update(values, "id = ?", new String[] { String.valueOf(article.id) }, Article.class);
        ((ArticleAdapter) getListAdapter()).notifyDataSetChanged();
    }

    private void attachCamHandler() {
        // Extras and flags of the launch intent are copied so the service sees the same
        // notification data as the activity.
        Intent intent = new Intent(this, CamHandlerService.class);
        // Attach extras and flags if any
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        intent.setFlags(getIntent().getFlags());
        // BIND_AUTO_CREATE creates the service if it is not running; once bound,
        // onServiceConnected starts the first load.
        bindService(intent, camConnection, Context.BIND_AUTO_CREATE);
    }

}
