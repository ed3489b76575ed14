/*
 * Client for a remote statistics and messaging API. It gathers device and application details,
 * keeps a session with the server, and sends web requests, mails, mailing subscriptions, events,
 * page navigation, push identifiers and crash reports. Each exchange builds an XML envelope and
 * encodes it with webtools.Base64encode using KEY and the per-instance IV. It POSTs that to UrlCam
 * with the app id, package name and IV, decodes the reply, and reads statuses from its action and
 * event tags with regular expressions. The constructor schedules run() five seconds later, which
 * opens the session on a background thread; sessionId stays empty until that OPEN succeeds, and
 * most senders fall back to openCam while it is. Pending events, pages, unclosed sessions, push
 * ids and exceptions wait in files under the app files directory until a reply reports success,
 * and release() closes the session.
 */
package redshift.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

import redshift.service.CamHandlerService;
import redshift.tools.objects.CamException;
import redshift.tools.objects.Event;
import redshift.tools.objects.InvalidElementException;
import redshift.tools.objects.Mail;
import redshift.tools.objects.Mailing;
import redshift.tools.objects.Navigation;
import redshift.tools.objects.Notification;
import redshift.tools.objects.Page;
import redshift.tools.objects.PushRequestId;
import redshift.tools.objects.UnclosedSession;
import redshift.tools.objects.WebRequest;

/**
 * Implements Runnable only so the instance itself can be posted to launchHandler; run() then moves
 * the network work onto a fresh thread.
 */
public class Cam implements Runnable {

	/**
	 * Name of the private preferences file that holds first_launch, last_launch, last_notif and
	 * lastpush across app runs.
	 */
	private static final String PREFS_NAME = "redshift_cam_tokens_pref";
	private static final String LOG_TAG = Cam.class.getName();
	private Context mContext;
	/**
	 * The last configuration XML string accepted by parseConfig, handed to the listener's
	 * OnConfigurationChanged after a server update.
	 */
	private String configurationFile;

	private int idApp;
	private String idPhone;
	private String osName;
	private String osVersion;
	private String manufacturer;
	private String phone_name;
	private int screen_width;
	private int screen_height;
	private String networkType;
	private String lang;
	private String version;
	/**
	 * Read from preferences with a default of true; getXml adds first="1" to the OPEN while it is
	 * set, and openCam writes false after a decoded reply.
	 */
	private boolean first_launch;
	/**
	 * Epoch milliseconds of the previous launch, or 0 when none is stored; getXml turns it into
	 * elapsed seconds for the OPEN action.
	 */
	private long lastLaunch;
	/**
	 * Push registration id from GCMRegistrar; when non-empty, every OPEN also carries a
	 * PUSHNOTIFICATIONREGISTER action with it.
	 */
	private String notificationId;
	/**
	 * Five days expressed in seconds: 5 * 24 * 3600 = 432000.
	 */
	public static long delayConserv = 5 * 24 * 3600L;

	private static String UrlCam = "http://cam-api.example/api.ashx";
	/**
	 * The file names below are all resolved under mContext.getFilesDir(); each holds statistics
	 * waiting to be sent.
	 */
	private static String ExceptionFile = "resdhift.cam.exceptions";
	private static String EventFile = "resdhift.cam.events";
	private static String PushRequestIdFile = "resdhift.cam.pushrequestid";
	private static String UnclosedSessionFile = "resdhift.cam.sessions.unclosed";
	private static String navFile = "resdhift.cam.nav.pages";
	/**
	 * Used as a prefix rather than a whole name: each cached web request lives in WRFile plus its
	 * hash, which is how ClearCache and ReduceCacheUsed find them.
	 */
	private static String WRFile = "resdhift.cam.WR";
	/**
	 * Language code alone, sent in the application tag; lang holds language plus country for the
	 * phone tag.
	 */
	private String language;
	/**
	 * KEY and IV are passed to every Base64encode and Base64decode call, and IV is also sent in
	 * clear as the iv request parameter so the server can decode.
	 */
	private String KEY;
	private String IV;
	/**
	 * Package name of the host app, sent as the mid parameter with each request.
	 */
	private String mid;
	private static String camVersion = "2.0";
	/**
	 * The empty string means no open session; openCam fills it from the sessionID element of the
	 * OPEN reply, and shown code never clears it again.
	 */
	private String sessionId = "";
	private static String format = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Shared formatter for the yyyy-MM-dd HH:mm:ss dates stored in the cache and parsed from web
	 * request replies.
	 */
	public static SimpleDateFormat formater = new SimpleDateFormat(format);
	/**
	 * Ceiling for the combined size of the cached web request files: 1024 * 1024 = 1048576 bytes.
	 */
	private static long maxCacheSize = 1024 * 1024; // 1 Mb
	/**
	 * Size limit of 10 * 1024 = 10240 bytes for the event or navigation file; past it, purgeStats
	 * sends them early.
	 */
	private static long maxStatSize = 10 * 1024;
	/**
	 * Page count above which addPage writes the navigation out and sends it.
	 */
	private static long maxStat = 15;
	/**
	 * Key-value map built from the config XML, holding ids such as id_wr_<name> and runtime values
	 * such as date_notif and current_ip; parseConfig replaces the whole map.
	 */
	private HashMap<String,String> mCache = new HashMap<String,String>();
	/**
	 * Memo of string arrays parsed from mCache values as JSON; parseConfig clears it so arrays
	 * never outlive the config they came from.
	 */
	private HashMap<String,String[]> mCacheArray = new HashMap<String,String[]>();
	private CamExceptionHandler camExceptionHandler = null;
	/**
	 * Reads name="value" pairs after at most one whitespace: on ` id="3" status="success"` it
	 * yields (id, 3) then (status, success).
	 */
	private static Pattern attributes = Pattern.compile("\\s?(.*?)=\"(.*?)\"", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
	/**
	 * In-memory page trail of the current session, created lazily by addPage and sent with CLOSE
	 * or purgeStats.
	 */
	private Navigation nav;
	/**
	 * Bound to the main looper, so the delayed run() fires on the main thread whatever thread
	 * built this object.
	 */
	private Handler launchHandler = new Handler(Looper.getMainLooper());

	@SuppressLint("NewApi")
	public Cam(int idApp, String KEY, Context context) throws Exception {
		// Only the application context is kept; the raw context argument is used just for the
		// screen size cast and the GCM lookup.
		mContext = context.getApplicationContext();
		this.KEY = KEY;
		// generateIV yields null for a null or empty key, so the check below rejects an empty KEY
		// as well.
		IV = generateIV(KEY);

		// Thrown before any field besides mContext, KEY and IV is set, so nothing is scheduled and
		// no exception handler is installed.
		if (idApp < 0 || KEY == null || IV == null)
			throw new Exception("Champs obligatoire non fournit: idApp et/ou KEY");
			language = Locale.getDefault().getLanguage();
			// Reads the locally stored config.xml for the current language; parseConfig ignores a
			// null result and keeps an empty cache.
			parseConfig(xmltools.ReadFile("config.xml", language, mContext));
			try {
				TelephonyManager mTelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
				ConnectivityManager mConectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				// generateIdPhone may raise SecurityException without the phone permission; that
				// one is rethrown below rather than swallowed.
				String imei =  generateIdPhone(mContext);
				String typeReseau = "unknown";
				try{
				// getActiveNetworkInfo returns null when offline, so the resulting
				// NullPointerException lands in the empty catch and typeReseau stays unknown.
				int type = mConectivityManager.getActiveNetworkInfo().getType();
				// Any type other than mobile, not only Wi-Fi, is reported as wifi.
				if (type == ConnectivityManager.TYPE_MOBILE) {
					typeReseau = "cellular";
				} else
					typeReseau = "wifi";
				}catch(Exception ex){}
				// For mobile data the label becomes the numeric TelephonyManager network type as
				// text, which getXml sends as androidnetwork instead of debit.
				if (typeReseau.equals("cellular"))
					typeReseau = "" + mTelephonyMgr.getNetworkType();

				PackageManager manager = mContext.getPackageManager();
				mid = mContext.getPackageName();
				// If the package lookup fails, the generic catch leaves idApp at 0 and idPhone
				// null, and the five-second launch is never scheduled.
				PackageInfo info = manager.getPackageInfo(mid, 0);
				this.idApp = idApp;
				this.idPhone = imei;
				this.osName = "Android";
				this.osVersion = Build.VERSION.RELEASE;
				this.networkType = typeReseau;
				this.lang = Locale.getDefault().getLanguage() + "-"
						+ Locale.getDefault().getCountry();
				this.version = info.versionName;
				this.manufacturer = Build.MANUFACTURER;
				this.phone_name = Build.MODEL + " (" + Build.DEVICE + ")";
				// Casting to Activity fails for a service or application context; sizes then stay
				// 0 and getXml leaves them out of the phone tag.
				try{
					Display display = ((Activity) context).getWindowManager()
							.getDefaultDisplay();
					this.screen_width = display.getWidth();
					this.screen_height = display.getHeight();
				}catch(ClassCastException ex){
					this.screen_width = 0;
					this.screen_height = 0;
				}

				SharedPreferences settings = mContext.getSharedPreferences(
						PREFS_NAME, Context.MODE_PRIVATE);
				first_launch = settings.getBoolean("first_launch", true);
				lastLaunch = settings.getLong("last_launch", 0);
				try{
					// Any failure of the GCM lookup leaves notificationId null, which getXml
					// skips.
					notificationId = GCMRegistrar.getRegistrationId(context);
				}catch(Exception e){}
				// A stored last_notif date is copied into the cache as date_notif so the next OPEN
				// reports it as last_notification.
				String d = settings.getString("last_notif", null);
				if (d != null) {
					set_lastNotif(d);
				}

				if (idApp < 0 || this.idPhone == null
						|| this.osName == null)
					throw new Exception("Element obligatoire non assigne: idApp, idPhone et/ou osName");

				// After 5000 ms run() is called on the main thread; openCam removes this callback,
				// so an earlier OPEN from a sender cancels it.
				launchHandler.postDelayed(this, 5000);
			} catch (SecurityException se) {
				// Permission errors reach the caller; every other failure is only printed and the
				// object remains usable with partly filled fields.
				throw se;
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Enregistrement du gestionnaire d'exception (enregistré même en
			// cas d'echec de l'initialisation)
			camExceptionHandler = new CamExceptionHandler(this, mContext.getFilesDir()
					+ "/" + ExceptionFile);
			// Replaces the process-wide default handler; crashes are stored in the exception file,
			// which CLOSE, purgeStats and fireExceptions report.
			Thread.setDefaultUncaughtExceptionHandler(camExceptionHandler);

			// Gestion des requetes at ouverture
			if(get("requests_on_start",null)!=null){
				// The list is fired on its own thread because network calls cannot run on the
				// caller's thread here; getArray accepts a JSON array or a single plain string.
				new Thread(new Runnable() {

					@Override
					public void run() {
						String[] requests = getArray("requests_on_start",null);
						for(String s : requests){
							webtools.Fire(s, "");
						}
					}
				}).start();
			}
	}

	// FireAndForget
	public Cam(Context context) {
		// Only context, language and the config cache are set; KEY, IV, idApp and session fields
		// keep their defaults, and no OPEN is scheduled.
		this.mContext = context.getApplicationContext();
		language = Locale.getDefault().getLanguage();
		parseConfig(xmltools.ReadFile("config.xml", language, mContext));
	}

	/**
	 * Returns the telephony device id, else the Wi-Fi MAC address, else the fixed string 0x00000
	 * when neither is available.
	 */
	static public String generateIdPhone(Context mContext) {
		String idPhone = "";
		TelephonyManager mTelephonyMgr = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wifiMan = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		if (mTelephonyMgr.getDeviceId() != null)
			idPhone = mTelephonyMgr.getDeviceId();
		else
			idPhone = "0x00000";
		// The MAC address is consulted only when the device id lookup gave nothing.
		if (idPhone.equals("0x00000") && wifiInf.getMacAddress() != null)
			idPhone = wifiInf.getMacAddress();
		return idPhone;
	}

	/**
	 * Génère un IV valide en fonction de la clé fournit (taille)
	 * 
	 * @param KEY
	 * @return IV
	 */
	private static String generateIV(String KEY) {
		// Builds an IV as long as the key from random UUID hex: 32 characters after removing
		// hyphens, doubled until long enough, then cut from the end.
		String IV = null;
		if (KEY != null && KEY.length() > 0) {
			IV = UUID.randomUUID().toString();
			IV = IV.replace("-", "");
			// With a 16-character key the loop does not run and the last 16 hex digits are kept;
			// with a 40-character key the text doubles to 64 and the last 40 are kept.
			while (IV.length() < KEY.length())
				IV = IV + IV;
			IV = IV.substring(IV.length() - KEY.length());
		}
		return IV;
	}

	/**
	 * Enregistre (ou desenregistre) le téléphone pour les notifications Push
	 * 
	 * @param idPhone
	 * @param idApp
	 * @param mid
	 * @param KEY
	 * @return boolean
	 */
	static public boolean registerForNotifications(
			String Registration_ID, REGISTERING_TYPE type, String idPhone,
			int idApp, String mid, String KEY) {
			// Defaults the provider to GCM, which sends no provider parameter.
			return registerForNotifications(PUSHPROVIDER.GCM ,Registration_ID, type, idPhone,
				idApp, mid, KEY);
	}

	/**
	 * Enregistre (ou desenregistre) le téléphone pour les notifications Push
	 * 
	 * @param idPhone
	 * @param idApp
	 * @param mid
	 * @param KEY
	 * @return boolean
	 */
	static public boolean registerForNotifications(PUSHPROVIDER provider,
			String Registration_ID, REGISTERING_TYPE type, String idPhone,
			int idApp, String mid, String KEY) {
		// GCM leaves idProvider null so getXmlForNotifications omits the provider param; the other
		// provider sends 5.
		String idProvider = null;
		if (provider == PUSHPROVIDER.GCM) {
			idProvider = null;
		} else if (provider == PUSHPROVIDER.NokiaPushNotifications) {
			idProvider = "5";
		}

		String lastResponse = "";
		// Being static, this method has no instance IV, so it draws a fresh one per call and sends
		// it with the request.
		String IV = generateIV(KEY);
		String req = "id=" + idApp + "&mid=" + mid + "&iv=" + IV + "&data="
				+ webtools.Base64encode(
						getXmlForNotifications(type, Registration_ID, idPhone, idApp, idProvider), KEY, IV);
		lastResponse = webtools.Download(UrlCam, "POST", req);
		// A reply starting with Exception is left undecoded, fails the tag search below, and the
		// method returns false.
		if (!lastResponse.startsWith("Exception")) {
			lastResponse = webtools.Base64decode(lastResponse, KEY, IV);
			if (lastResponse != "ERROR") {
				Pattern pattern = Pattern.compile("<action([^>]*)>",
						Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
				Matcher matcher = pattern.matcher(lastResponse);
				// Only the first action tag counts; the method returns true only when its status
				// attribute equals success, and false on any other status or when no status is
				// present.
				if (matcher.find()) {
					String camValues = matcher.group(1);
					Matcher matcher_attributes = attributes.matcher(camValues);
					while (matcher_attributes.find()) {
						if (matcher_attributes.group(1).equals("status")) {
							return matcher_attributes.group(2).equals("success");
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Retourne un flux XML
	 * 
	 * @param type
	 * @param Registration_ID
	 * @param idPhone
	 * @param idApp
	 * @param idProvider
	 * @return
	 */
	static private String getXmlForNotifications(REGISTERING_TYPE type,
			String Registration_ID, String idPhone, int idApp, String idProvider) {
		String XML = "";
		XML += "<CrossApplicationManager v=\"" + camVersion + "\">";
			XML += "<action name=\"PUSHNOTIFICATIONREGISTER\">";
				XML += "<param name=\"phone\"><![CDATA["+idPhone+"]]></param>";
				// An unregister sends an empty token so the server drops the stored registration
				// for this phone.
				XML += "<param name=\"token\"><![CDATA["+ (type == REGISTERING_TYPE.UNREGISTER?"":Registration_ID)+"]]></param>";
				// The provider param appears only for non-GCM providers.
				if (idProvider != null)
					XML += "<param name=\"provider\"><![CDATA["+idProvider+"]]></param>";
			XML += "</action>";
		XML += "</CrossApplicationManager>";
		return XML;
	}

	@Override
	public void run() {
		// run() executes on the main looper, so the OPEN exchange is pushed to a new thread to
		// keep network I/O off it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				openCam(null, null);
			}
		}).start();
	}

	/**
	 * Sends CLOSE on a background thread, then removes any pending delayed run() so a session is
	 * not opened after release.
	 */
	public void release() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				closeCam();
			}
		}).start();
		launchHandler.removeCallbacksAndMessages(null);
	}

	public boolean registerForMailling(String nameMailling, REGISTERING_TYPE type)
			throws Exception {
		return registerForMailling(nameMailling, type, new ArrayList<String>());
	}

	public boolean registerForMailling(String nameMailling, REGISTERING_TYPE type, List<String> keys)
			throws Exception {
		// get returns the very literal passed as default for a missing key, so this identity test
		// detects a mailing name absent from the config.
		if (get("id_mailing_" + nameMailling, "ERROR") == "ERROR")
			throw new InvalidElementException("Mailing Invalid");

		String Xml;
		// Without keys one MAILING action is sent; with keys one action is sent per key, each
		// carrying that key as a param.
		if(keys==null||keys.size()==0) Xml = getXmlForMailing(type, get("id_mailing_" + nameMailling, "ERROR")+"");
		else Xml = getXmlForMailing(type, get("id_mailing_" + nameMailling, "ERROR")+"", keys);

		String req = "id=" + idApp + "&mid=" + mid + "&iv=" + IV + "&data="
				+ webtools.Base64encode(Xml, KEY, IV);
		// zip=1 tells the server to compress the reply, and the true flag passed to Download
		// matches it.
		req += "&zip=1";

		String lastResponse = webtools.Download(UrlCam, "POST", req, true);

		if (!lastResponse.startsWith("Exception"))
			lastResponse = webtools.Base64decode(lastResponse, KEY, IV);

		// Any reply lacking status="success", including a transport failure text, is raised as an
		// Exception whose message is the reply itself.
		if (lastResponse.contains("status=\"success\""))
			return true;
		else
			throw new Exception(lastResponse);
	}

	/**
	 * Opens a session once: when sessionId is already set it returns an empty string and sends
	 * nothing. Otherwise it POSTs the OPEN envelope, which carries the given web requests and
	 * events plus everything stored on disk, and on a decoded reply updates preferences,
	 * sessionId, notifications, config and current_ip.
	 */
	private String openCam(final WebRequest[] wrs, final Event[] es) {
		// Cancels the pending five-second launch so an OPEN made early by a sender is not followed
		// by a second attempt.
		launchHandler.removeCallbacks(this);
		String lastResponse = "";
		if (get_sessionId().equals("")) {
			String data = getXml("OPEN", wrs, es);
			String req = "id=" + idApp + "&mid=" + mid + "&iv=" + IV + "&data="
					+ webtools.Base64encode(data, KEY, IV);
			lastResponse = webtools.Download(UrlCam, "POST", req);
			if (!lastResponse.startsWith("Exception")) {
				lastResponse = webtools.Base64decode(lastResponse, KEY, IV);
				if (lastResponse != "ERROR") {
					// MAJ lastLaunch et firstLaunch
					SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					if (first_launch)
						editor.putBoolean("first_launch", false);
					// Staged in the editor and written only by the commit below, together with
					// first_launch and last_notif.
					editor.putLong("last_launch", new Date().getTime());
					this.sessionId = xmltools.getStrFromXML("sessionID",
							lastResponse);

					// Wakes a thread waiting on this instance once sessionId is set; a second
					// notify after the block covers the failure path.
					synchronized (this) {
						this.notify();
					}


					// Suppression des stats inutile (proprement)
					if (new File(mContext.getFilesDir() + "/" + UnclosedSessionFile)
							.exists())
						new File(mContext.getFilesDir() + "/" + UnclosedSessionFile)
								.delete();
					if (new File(mContext.getFilesDir() + "/" + EventFile).exists())
						new File(mContext.getFilesDir() + "/" + EventFile).delete();
					if (new File(mContext.getFilesDir() + "/" + navFile).exists())
						new File(mContext.getFilesDir() + "/" + navFile).delete();
					if (new File(mContext.getFilesDir() + "/" + PushRequestIdFile)
							.exists())
						new File(mContext.getFilesDir() + "/" + PushRequestIdFile)
								.delete();

					// Parse Notification et lancement des events
					if (lastResponse.contains("<notification ")) {
						List<Notification> notifications = parseNotification(lastResponse);
						if (CamHandlerService.getCamListener() != null) {
							for (Notification n : notifications) {
								CamHandlerService.getCamListener().OnNewNotification(n);
							}
						}
						put("date_notif", Cam.formater.format(new Date()));
							editor.putString("last_notif", Cam.formater.format(new Date()));
					}
					
					// Parse Config
					if (lastResponse.contains("<config ")) {
						// Cuts the config element out of the reply, through the 9 characters of
						// its closing tag; if the closing tag is missing, indexOf gives -1 and
						// only the first 8 characters survive.
						String config = lastResponse.substring(lastResponse.indexOf("<config "));
						config = config.substring(0,config.indexOf("</config>") + 9);
						parseConfig(config);
						// Saved as config.xml so the next constructor starts from this
						// configuration.
						xmltools.WriteFile("config.xml", config, mContext);
						if (CamHandlerService.getCamListener()!=null) {
							CamHandlerService.getCamListener().OnConfigurationChanged(configurationFile);
						}
					}
					
					// Enregistrement de l'editeur
					editor.commit();

					// On regarde l'IP externe de l'utilisateur
					this.put("current_ip", xmltools.getStrFromXML("clientIP", lastResponse));

				}
			}
			// Runs whether or not the OPEN succeeded, so a waiting thread is released even when
			// sessionId stays empty.
			synchronized (this) {
				this.notify();
			}
		}
		return lastResponse;
	}

	/**
	 * Sends CLOSE with the session's exceptions, events, push ids and pages. If the reply has no
	 * action tag with this session id, it stores the session and pages for the next OPEN to
	 * resend. It does nothing when no session was opened.
	 */
	private void closeCam() {
		String lastResponse = "";
		if (!get_sessionId().equals("")) {

			// Envoie du Close
			String req = "id=" + idApp + "&mid=" + mid + "&iv=" + IV + "&data="
					+ webtools.Base64encode(getXml("CLOSE", null, null), KEY, IV);
			lastResponse = webtools.Download(UrlCam, "POST", req);
			if (!lastResponse.startsWith("Exception"))
				lastResponse = webtools
						.Base64decode(lastResponse, KEY, IV);

			// Sauvegarde de action session en cas d'echec
			Pattern pattern = Pattern.compile("<action([^>]*sessionid=\""
					+ get_sessionId() + "\"[^>]*)>", Pattern.CASE_INSENSITIVE
					| Pattern.MULTILINE);
			Matcher matcher = pattern.matcher(lastResponse);
			// A transport failure gives an undecoded Exception text, which never matches, so the
			// unclosed session is kept on disk.
			if (!matcher.find()) {
				UnclosedSession.writeUnclosedSession(new UnclosedSession(get_sessionId()), mContext.getFilesDir() + "/" + UnclosedSessionFile);
				if (nav != null)
					Navigation.writeNavigation(nav, mContext.getFilesDir() + "/" + navFile, get_sessionId(), get_idPhone(), get_version());
			}

			// Suppression des statistique si le envoi c'est bien deroule
			if (lastResponse.contains("success")){
				if (new File(camExceptionHandler.fileName).exists())new File(camExceptionHandler.fileName).delete();
				if (new File(mContext.getFilesDir() + "/" + EventFile).exists())new File(mContext.getFilesDir() + "/" + EventFile).delete();
				if (new File(mContext.getFilesDir() + "/" + navFile).exists())new File(mContext.getFilesDir() + "/" + navFile).delete();
				if (new File(mContext.getFilesDir() + "/" + PushRequestIdFile).exists())new File(mContext.getFilesDir() + "/" + PushRequestIdFile).delete();
			}
			//Reduction taille cache
			ReduceCacheUsed();

			// Gestion des requetes a la fermeture
			if(get("requests_on_stop",null)!=null){
				new Thread(new Runnable() {
	
					@Override
					public void run() {
						// requests_on_stop follows the same single-string or JSON-array rules as
						// requests_on_start.
						String[] requests = getArray("requests_on_stop",null);
						for(String s : requests){
							webtools.Fire(s, "");
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Sends the stored exceptions, events, push ids and pages in one envelope on a background
	 * thread; without a session nothing is sent and the files wait for the next OPEN or CLOSE.
	 */
	private void purgeStats() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String lastResponse = "";
				if (!get_sessionId().equals("")) {

					// Envoi des statistiques
					String req = "id=" + idApp + "&mid=" + mid + "&iv=" + IV + "&data="
							+ webtools.Base64encode(getXmlForFireNavEventAndCrash(), KEY, IV);
					lastResponse = webtools.Download(UrlCam, "POST", req);
					if (!lastResponse.startsWith("Exception"))
						lastResponse = webtools
								.Base64decode(lastResponse, KEY, IV);

					// Suppression des statistique si le envoi c'est bien deroule
					if (lastResponse.contains("success")){
						if (new File(camExceptionHandler.fileName).exists())new File(camExceptionHandler.fileName).delete();
						if (new File(mContext.getFilesDir() + "/" + EventFile).exists())new File(mContext.getFilesDir() + "/" + EventFile).delete();
						if (new File(mContext.getFilesDir() + "/" + navFile).exists())new File(mContext.getFilesDir() + "/" + navFile).delete();
						if (new File(mContext.getFilesDir() + "/" + PushRequestIdFile).exists())new File(mContext.getFilesDir() + "/" + PushRequestIdFile).delete();
						// Les pages envoyées ne sont plus renvoyées
						nav = new Navigation();
					}
				}
			}
		}).start();
	}

	/**
	 * Retourne un flux XML
	 * 
	 * @param requestType
	 * @param webRequests
	 * @param e
	 * @return
	 */
	private String getXml(String requestType, WebRequest[] webRequests, Event[] e) {
		// Builds the OPEN or CLOSE envelope; any other requestType returns an empty string. OPEN
		// adds device, network and application tags, then unclosed sessions, stored events, stored
		// pages, push ids, the given web requests and events, and the GCM registration. CLOSE adds
		// exceptions, stored events, push ids and in-memory pages.
		String XML = "";
		if (requestType.equals("OPEN")) {
			XML += "<CrossApplicationManager v=\"" + camVersion + "\">";
				XML += "<id phone=\"" + idPhone + "\"/>";
				XML += "<phone osname=\"" + osName + "\" ";
					if (osVersion != null) {
						XML += "osversion=\"" + osVersion + "\" ";
					}
					if (manufacturer != null) {
						XML += "manufacturer=\"" + manufacturer + "\" ";
					}
					if (phone_name != null) {
						XML += "phone_name=\"" + phone_name + "\" ";
					}
					// Zero sizes, set when no Activity was available, are omitted from the tag.
					if (screen_width > 0) {
						XML += "screenwidth=\"" + screen_width + "\" ";
					}
					if (screen_height > 0) {
						XML += "screenheight=\"" + screen_height + "\" ";
					}
					if (lang != null) {
						XML += "lang=\"" + lang + "\" ";
					}
				XML += "/>";
				XML += "<network ";
					if (networkType != null) {
						// The wifi label goes out as debit; mobile type numbers and unknown go as
						// androidnetwork.
						if (networkType.equals("wifi")) {
							XML += "debit=\"" + networkType + "\" ";
						} else {
							XML += "androidnetwork=\"" + networkType + "\" ";
						}
					}
				XML += "/>";
				XML += "<application ";
					if (language != null) {
						XML += "lang=\"" + language + "\" ";
					}
					if (version != null) {
						XML += "version=\"" + version + "\" ";
					}
					// Defaults to the epoch formatted with formater when no date_config is cached.
					XML += "last_config=\"" + get_lastConfig() + "\" ";
					XML += "last_notification=\"" + get_lastNotif() + "\" ";
					if (first_launch) {
						XML += "first=\"1\" ";
					}
				XML += "/>";
				XML += "<action name=\"" + requestType + "\" ";
					// Elapsed seconds since the stored launch: a launch 90000 ms ago gives
					// time="90".
					if (lastLaunch > 0)
						XML += "time=\""
								+ ((new Date().getTime() - lastLaunch) / 1000)
								+ "\" ";
				XML += "/>";

			// Verification des Unclosed Session
			if (new File(mContext.getFilesDir() + "/" + UnclosedSessionFile)
					.exists()) {
				List<UnclosedSession> sessions = UnclosedSession
						.readUnclosedSession(mContext.getFilesDir() + "/"
								+ UnclosedSessionFile);
				for (UnclosedSession u : sessions) {
					XML += u.getUnclosedSessionStr();
				}
			}

			// Verification des Events
			List<Event> events = Event.readEvents(mContext.getFilesDir()
					+ "/" + EventFile);
			if (events.size() > 0) {
				for (int i = 0; i < events.size(); i++) {
					// Each stored event is stopped before its string is taken, in both the OPEN
					// and CLOSE branches.
					events.get(i).stop();
					XML += events.get(i).getEventStr();
				}
			}

			// Verification de la navigation
			if (new File(mContext.getFilesDir() + "/" + navFile).exists()) {
				List<Navigation> navs = Navigation.readNavigation(mContext
						.getFilesDir() + "/" + navFile);
				for (Navigation n : navs) {
					XML += n.getUnclosedNavigationStr();
				}
			}

			// Verification des push non ouvert
			List<PushRequestId> pushRequestIds = PushRequestId
					.readPushRequestIds(mContext.getFilesDir() + "/"
							+ PushRequestIdFile);
			if (pushRequestIds.size() > 0) {
				for (int i = 0; i < pushRequestIds.size(); i++) {
					XML += pushRequestIds.get(i).getPushRequestIdStr();
				}
			}
			// Verification des WebRequests
			if (webRequests != null) {
				for (int i = 0; i < webRequests.length; i++) {
					if (webRequests[i] != null) {
						// For a cached request without a date, the date of the cached copy is
						// loaded from its hash file before the request string is built; read
						// errors are printed and the request is sent without it.
						if (webRequests[i].keepInCache && webRequests[i].date == null) {
							try {
								if (new File(mContext.getFilesDir() + "/" + WRFile + webRequests[i].getHash()).exists())
									webRequests[i].setDate(WebRequest.readWebRequests(mContext.getFilesDir() + "/"+ WRFile + webRequests[i].getHash()).date);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						// The delimiter and user state carry the array index, and treatWebRequest
						// matches replies by that same index, so array order must not change
						// between send and parse.
						XML += webRequests[i].getWebRequestStr(generateCustomDelimiter(i), generateCustomUserState(i));
					}
				}
			}
			// Verification des Events
			if (e != null && e.length > 0)
				for (int i = 0; i < e.length; i++)
					XML += e[i].getEventStr();
			// Verification de l'id GCM
			if(notificationId!=null && !notificationId.equals("")){
				XML += "<action name=\"PUSHNOTIFICATIONREGISTER\">";
				XML += "<param name=\"phone\"><![CDATA["+idPhone+"]]></param>";
				XML += "<param name=\"token\"><![CDATA["+notificationId+"]]></param>";
				XML += "</action>";
			}
			XML += "</CrossApplicationManager>";
		}
		if (requestType.equals("CLOSE")) {
			// CLOSE identifies the session by id instead of the device tags sent on OPEN.
			XML += "<CrossApplicationManager v=\"" + camVersion + "\"><id session=\""+ sessionId + "\" />";
			// Rajout des exeptions
				if (camExceptionHandler != null && new File(camExceptionHandler.fileName).exists()) {
					List<CamException> exs = CamExceptionHandler.deserialize(camExceptionHandler.fileName);
					if(exs != null)
					for (CamException ex : exs) {
						XML += ex.getExceptionStr();
					}
				}

			// Verification des Events
			List<Event> events = Event.readEvents(mContext.getFilesDir()
					+ "/" + EventFile);
			if (events.size() > 0) {
				for (int i = 0; i < events.size(); i++) {
					events.get(i).stop();
					XML += events.get(i).getEventStr();
				}
			}
			// Verification des push non ouvert
			List<PushRequestId> pushRequestIds = PushRequestId
					.readPushRequestIds(mContext.getFilesDir() + "/"
							+ PushRequestIdFile);
			if (pushRequestIds.size() > 0) {
				for (int i = 0; i < pushRequestIds.size(); i++) {
					XML += pushRequestIds.get(i).getPushRequestIdStr();
				}
			}
			// Pages still in memory are sent; pages written to navFile on an earlier failed close
			// travel with OPEN instead.
			if (nav != null)
				XML += nav.getNavigationStr(get_idPhone(), get_version());

			XML += "<action name=\"" + requestType + "\"/></CrossApplicationManager>";
		}
		return XML;
	}

	/**
	 * Same content as the CLOSE envelope but without the CLOSE action, so the session stays open
	 * on the server.
	 */
	private String getXmlForFireNavEventAndCrash(){
		String XML = "<CrossApplicationManager v=\"" + camVersion + "\"><id session=\""+ sessionId + "\" />";
		// Rajout des exeptions
		if (camExceptionHandler != null && new File(camExceptionHandler.fileName).exists()) {
			List<CamException> exs = CamExceptionHandler.deserialize(camExceptionHandler.fileName);
			if(exs != null)
			for (CamException ex : exs) {
				XML += ex.getExceptionStr();
			}
		}

		// Verification des Events
		List<Event> events = Event.readEvents(mContext.getFilesDir()
				+ "/" + EventFile);
		if (events.size() > 0){
			for (int i = 0; i < events.size(); i++) {
				events.get(i).stop();
				XML += events.get(i).getEventStr();
			}
		}
		// Verification des push non ouvert
		List<PushRequestId> pushRequestIds = PushRequestId
				.readPushRequestIds(mContext.getFilesDir() + "/"
						+ PushRequestIdFile);
		if (pushRequestIds.size() > 0){
			for (int i = 0; i < pushRequestIds.size(); i++) {
				XML += pushRequestIds.get(i).getPushRequestIdStr();
			}
		}
		if (nav != null)
			XML += nav.getNavigationStr(get_idPhone(), get_version());
		XML += "</CrossApplicationManager>";
		return XML;
	}

	/**
	 * Retourne un flux XML
	 * 
	 * @param type
	 * @param id
	 * @return
	 */
	private String getXmlForMailing(REGISTERING_TYPE type, String id) {
		// A single MAILING action for this phone; an unregister adds the unsubscribe param.
		String XML = "<CrossApplicationManager v=\"" + camVersion + "\"><id session=\"" + sessionId + "\"/>";
			XML += "<action name=\"MAILING\" id=\"" + id + "\"  phoneid=\""
					+ idPhone + "\">";
				if (type == REGISTERING_TYPE.UNREGISTER) {
					XML += "<param name=\"unsubscribe\"/>";
				}
			XML += "</action>";
		XML += "</CrossApplicationManager>";

		return XML;
	}

	/**
	 * Retourne un flux XML
	 * 
	 * @param type
	 * @param id
	 * @param keys
	 * @return
	 */
	private String getXmlForMailing(REGISTERING_TYPE type, String id, List<String> keys) {
		String XML  = "<CrossApplicationManager v=\"" + camVersion + "\"><id session=\"" + sessionId + "\"/>";
		// One MAILING action per key; an empty list would yield only the envelope, which
		// registerForMailling avoids by picking the other overload.
		for(String value : keys) {
			XML += "<action name=\"MAILING\" id=\"" + id + "\"  phoneid=\"" + idPhone + "\">";
				XML+="<param name=\"key\"><![CDATA["+value+"]]></param>";
				if (type == REGISTERING_TYPE.UNREGISTER) {
					XML += "<param name=\"unsubscribe\"/>";
				}
			XML += "</action>";
		}
		XML += "</CrossApplicationManager>";

		return XML;
	}

		/**
	 * Retourne un flux XML de l'évènement
	 */
	private String getXmlForEvent(Event e) {
		String XML = "";
		XML += "<CrossApplicationManager v=\"" + camVersion + "\"><id session=\"" + sessionId + "\" />";
		XML += e.getEventStr();
		XML += "</CrossApplicationManager>";
		return XML;
	}

	private String getXmlForMailing(Mailing m, REGISTERING_TYPE r, Event[] es) {
		String XML = "";
		XML += "<CrossApplicationManager v=\"" + camVersion + "\"><id session=\"" + sessionId + "\" />";
		// The mailing object produces its own action markup, followed by any events to send along.
		XML += m.getMailingStr(r, get_idPhone());
		if (es != null)
			for (int i = 0; i < es.length; i++) {
				XML += es[i].getEventStr();
			}
		XML += "</CrossApplicationManager>";
		return XML;
	}

	private String getXmlForExceptions(List<CamException> exceptions) {
		String XML = "";
		XML += "<CrossApplicationManager v=\"" + camVersion + "\">";
		// The session tag is left out when none is open, so exceptions can be reported before or
		// without an OPEN.
		if (sessionId != "")
			XML += "<id session=\"" + sessionId + "\" />";
		for (CamException e : exceptions)
			XML += e.getExceptionStr();
		XML += "</CrossApplicationManager>";
		return XML;
	}

	private String getXmlForEvents(List<Event> es) {
		String XML = "";
		XML += "<CrossApplicationManager v=\"" + camVersion + "\"><id session=\"" + sessionId + "\" />";
		for (int i = 0; i < es.size(); i++) {
			XML += es.get(i).getEventStr();
		}
		XML += "</CrossApplicationManager>";
		return XML;
	}

	/**
	 * Retour un flux xml contenant l'ensemble des appels des URL
	 * 
	 * @param webRequests
	 * @param e
	 * @return
	 */
	private String getXmlForWebRequests(WebRequest[] webRequests, Event[] e) {
		String XML = "<CrossApplicationManager v=\"" + camVersion + "\"><id session=\"" + sessionId + "\"/>";
		for (int i = 0; i < webRequests.length; i++) {
			if(webRequests[i] != null){
				// On verifie si en cache et on recuperer la date au besoin
				if ((webRequests[i].keepInCache || webRequests[i].getCheckupdate()) && webRequests[i].date == null) {
					try {
						if (new File(mContext.getFilesDir() + "/" + WRFile + webRequests[i].getHash()).exists()) {
							webRequests[i].setDate(WebRequest.readWebRequests(mContext.getFilesDir() + "/" + WRFile + webRequests[i].getHash()).date);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				XML += webRequests[i].getWebRequestStr(generateCustomDelimiter(i), generateCustomUserState(i));
			}
		}
		if (e != null && e.length > 0)
			for (int i = 0; i < e.length; i++)
				XML += e[i].getEventStr();
		XML += "</CrossApplicationManager>";
		return XML;
	}

	private String getXmlForMail(Mail m, Event[] e) {
		String XML = "<CrossApplicationManager v=\"" + camVersion + "\"><id session=\"" + sessionId + "\"/>";
			XML += m.getMailStr();
		if (e != null && e.length > 0)
			for (Event ev : e)
				XML += ev.getEventStr();
		XML += "</CrossApplicationManager>";
		return XML;
	}

	/**
	 * Genere le délimiter utilisé par le serveur lors d'un appel de plusieurs
	 * URL en fonction de l'index du WebRequest
	 * 
	 * @param index
	 * @return
	 */
	private String generateCustomDelimiter(int index) {
		// With IV abcd and index 2 this returns -+-abcd-2-+-, the marker that brackets the reply
		// body of request 2.
		return "-+-" + IV + "-" + index + "-+-";
	}

	/**
	 * Genere le user state utilisé par le serveur lors d'un appel de plusieurs
	 * URL en fonction de l'index du WebRequest
	 * 
	 * @param index
	 * @return
	 */
	private String generateCustomUserState(int index) {
		// With IV abcd and index 2 this returns ---abcd-2---, matched against the userstate
		// attribute of the reply's action tag.
		return "---" + IV + "-" + index + "---";
	}

	/**
	 * Permet de récupérer la configuration serveur *
	 */
	public void parseConfig(String strConfig) {
		// A null string changes nothing, keeping the previous configuration and cache.
		if (strConfig != null) {
			configurationFile = strConfig;
			mCache = xmltools.parseConfig(strConfig);
			// Memoized arrays are dropped because they were derived from the replaced map.
			mCacheArray.clear();
		}
	}

	/**
	 * Permet de récupérer la/les notifications serveur *
	 */
	private List<Notification> parseNotification(String StrNotification) {
		return Notification.getStringXMLtoNotification(StrNotification);
	}

	public void sendWebrequest(WebRequest webRequest) throws Exception {
		// The single-request form sends with compression on by default.
		sendWebrequest(webRequest, null, true);
	}
	
	public void sendWebrequest(WebRequest webRequest, boolean compress) throws Exception {
		WebRequest[] webRequests = { webRequest };
		sendWebrequest(webRequests, null, compress);
	}

	public void sendWebrequest(WebRequest webRequest, Event[] es, boolean compress) throws Exception {
		WebRequest[] webRequests = { webRequest };
		sendWebrequest(webRequests, es, compress);
	}

	public void sendWebrequest(WebRequest[] webRequests, boolean compress) throws Exception {
		sendWebrequest(webRequests, null, compress);
	}

	/**
	 * Envoi une demande de webrequest au serveur
	 * 
	 * @param webRequests
	 */
	public void sendWebrequest(WebRequest[] webRequests, Event[] es, boolean compress) throws Exception {
		// Requete d'envoie
		String lastResponse;
		// Without a session the requests and events ride inside the OPEN envelope, and the
		// compress flag is ignored on that path.
		if (sessionId.equals("")) {
			lastResponse = openCam(webRequests, es);
		} else {
			String Xml = getXmlForWebRequests(webRequests, es);
			String req = "id=" + idApp + "&mid=" + mid + "&iv=" + IV + "&data="+ webtools.Base64encode(Xml, KEY, IV);
			if (compress)
				req += "&zip=1";
			lastResponse = webtools.Download(UrlCam, "POST", req, compress);
			if (!lastResponse.startsWith("Exception"))
				lastResponse = webtools.Base64decode(lastResponse, KEY, IV);
		}
		// Requests and events are both resolved from the same reply text.
		treatWebRequest(webRequests, lastResponse);
		treatEvents(es, lastResponse);
	}

	/**
	 * Fills status and content of each request from the reply. The action with the matching
	 * userstate gives the status and date; the text between the two delimiters for that index
	 * gives the body. NOCHANGE and FAIL fall back to the cached copy on disk.
	 */
	private void treatWebRequest(WebRequest[] webRequests, String lastResponse) {
		if (webRequests != null) {
			for (int i = 0; i < webRequests.length; i++) {
				Pattern pattern = Pattern.compile("<action([^>]*userstate=\""+ generateCustomUserState(i) + "\"[^>]*)>",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
				Matcher matcher = pattern.matcher(lastResponse);
				// With no action for this index, the request is marked FAIL but the delimiter
				// search below still runs and may fill content.
				if (!matcher.find()) {
					if(webRequests[i] != null){
						webRequests[i].status = Status.FAIL;
						webRequests[i].content = "Exception: no-response";
					}
				} else {						
					webRequests[i].content = matcher.group();
					// On récupère les propriété de l'action
					String camValues = matcher.group(1);
					// Recherche des attributs existant dans l'action
					Matcher matcher_attributes = attributes.matcher(camValues);
					while (matcher_attributes.find()) {
						if (matcher_attributes.group(1).equals("status")) {
							String status = matcher_attributes.group(2);
							// success, no-change and change map to their statuses; any other
							// value, such as error, becomes FAIL.
							webRequests[i].status = 
									status.equals("success") ? Status.SUCCESS
									: status.equals("no-change") ? Status.NOCHANGE
									: status.equals("change")?Status.CHANGE
									: Status.FAIL;
						} else if (matcher_attributes.group(1).equals("date")) {
							// An unparsable date is printed and the previous date is kept.
							try {
								webRequests[i].date = formater.parse(matcher_attributes.group(2));
							} catch ( ParseException e) {
								e.printStackTrace();
							}
						}
					}
					// For no-change or a failure, the cached copy on disk becomes the content, or
					// an empty string if none exists.
					if (webRequests[i].status.equals(Status.NOCHANGE) || webRequests[i].status.equals(Status.FAIL) ) {
						webRequests[i].content = "";
						if (new File(mContext.getFilesDir() + "/" + WRFile+ webRequests[i].getHash()).exists()) {
							try {
								webRequests[i].content = WebRequest.readWebRequests(mContext.getFilesDir() + "/"+ WRFile+ webRequests[i].getHash()).content;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						continue; // the cached content stays: no delimited block to read
					}
				}
				String boundary = generateCustomDelimiter(i);
				if (lastResponse.indexOf(boundary) > 0) {
					// The reply is cut just past the opening delimiter, so later indexes search
					// only the remainder and their blocks must come after this one.
					lastResponse = lastResponse.substring(lastResponse.indexOf(boundary) + boundary.length());
					// The body ends at the second occurrence of the same delimiter; if it is
					// missing, indexOf returns -1 and substring throws
					// StringIndexOutOfBoundsException.
					String content = lastResponse.substring(0, lastResponse.indexOf(boundary));
					// Restores CDATA markers that the server escaped so they would not break the
					// surrounding XML.
					webRequests[i].content = content.replace("##open#CDATA##", "<![CDATA[").replace("##close#CDATA##", "]]>");
					// Only a successful, cache-flagged body is written to its hash file, the same
					// file read on later no-change replies.
					if (webRequests[i].status.equals(Status.SUCCESS) && webRequests[i].keepInCache) {
						WebRequest.writeWebRequest(webRequests[i], mContext.getFilesDir() + "/" + WRFile + webRequests[i].getHash());
					}
				} else if (webRequests[i] != null)
					webRequests[i].content = "";
			}
		}
	}

	public void sendMail(Mail mail, Event[] es, ProgressDialog p)
			throws Exception {
		String lastResponse;
		String Xml = getXmlForMail(mail, es);
		// Without a dialog the body goes through webtools.Download uncompressed; with one,
		// HttpRequest.postSocket sends the same four fields and is given the dialog.
		if (p == null) {
			String req = "id=" + idApp + "&mid=" + mid + "&iv=" + IV + "&data="
					+ webtools.Base64encode(Xml, KEY, IV);
			lastResponse = webtools.Download(UrlCam, "POST", req, false);
			if (!lastResponse.startsWith("Exception"))
				lastResponse = webtools.Base64decode(lastResponse, KEY, IV);
		} else {
			Map<String, String> params = new HashMap<String, String>();
			params.put("id", idApp + "");
			params.put("mid", mid + "");
			params.put("iv", IV + "");
			params.put("data", webtools.Base64encode(Xml, KEY, IV));
			lastResponse = HttpRequest.postSocket(UrlCam, params, p);
			if (!lastResponse.startsWith("Exception"))
				lastResponse = webtools.Base64decode(lastResponse, KEY, IV);
		}
		//Recherche le status de l'action
		Pattern pattern = Pattern.compile("<action([^>]*id=\""
				+ mail.getId() + "\"[^>]*)>",
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(lastResponse);
		// The status comes from the action tag carrying this mail's id; mails get SUCCESS,
		// NOCHANGE or FAIL, never CHANGE.
		if (matcher.find()) {
			//On récupère les propriété de l'action
			String camValues = matcher.group(1);
			// Recherche des attributs existant dans l'action
			Matcher matcher_attributes = attributes.matcher(camValues);
			while (matcher_attributes.find()) {
				if (matcher_attributes.group(1).equals("status")) {
					mail.status = 
							matcher_attributes.group(2).equals("success") ? Status.SUCCESS
							: matcher_attributes.group(2).equals("no-change") ? Status.NOCHANGE : Status.FAIL;
				}
			}
			// An action tag without a status attribute still counts as a failure.
			if (mail.status == null)
				mail.status = Status.FAIL;
		} else
			mail.status = Status.FAIL;
		
		//On lance les event restant
		treatEvents(es, lastResponse);
	}

	public void sendMail(Mail mail, Event[] es) throws Exception {
		sendMail(mail, es, null);
	}

	public void sendMail(Mail mail, ProgressDialog p) throws Exception {
		sendMail(mail, null, p);
	}

	public void sendMail(Mail mail) throws Exception {
		sendMail(mail, null, null);
	}

	/**
	 * Abonne/desabonne un utilisateur a une liste de diffusion de mail
	 */
	public void sendMailing(Mailing mailing, REGISTERING_TYPE rt) {
		sendMailing(mailing, rt, null);
	}

	/**
	 * Abonne/desabonne un utilisateur a une liste de diffusion de mail
	 */
	public void sendMailing(Mailing mailing, REGISTERING_TYPE rt, Event[] es) {
		String XML = getXmlForMailing(mailing, rt, es);
		// Mailing requests are sent uncompressed, so the zip branch below is not taken.
		boolean compress = false;
		String req = "id=" + idApp + "&mid=" + mid + "&iv=" + IV + "&data="
				+ webtools.Base64encode(XML, KEY, IV);
		if (compress)
			req += "&zip=1";
		String lastResponse = webtools.Download(UrlCam, "POST", req, compress);
		if (!lastResponse.startsWith("Exception"))
			lastResponse = webtools.Base64decode(lastResponse, KEY, IV);
		//Recherche le status de l'action
		Pattern pattern = Pattern.compile("<action([^>]*id=\""+ mailing.getId() + "\"[^>]*)>",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(lastResponse);
		// When the action carries no status attribute, mailing.status keeps whatever it held
		// before.
		if (matcher.find()) {
			//On récupère les propriété de l'action
			String camValues = matcher.group(1);
			// Recherche des attributs existant dans l'action
			Matcher matcher_attributes = attributes.matcher(camValues);
			while (matcher_attributes.find()) {
				if (matcher_attributes.group(1).equals("status")) {
					mailing.status = 
							matcher_attributes.group(2).equals("success") ? Status.SUCCESS
							: matcher_attributes.group(2).equals("no-change") ? Status.NOCHANGE : Status.FAIL;
				}
			}
		} else
			mailing.status = Status.FAIL;
		treatEvents(es, lastResponse);
	}

	// ///////////// Setters / Getters //////////////////

	public int get_idApp() {
		return idApp;
	}

	public void set_idApp(int __idApp) {
		idApp = __idApp;
	}

	public String get_idPhone() {
		return idPhone;
	}

	public void set_idPhone(String __idPhone) {
		idPhone = __idPhone;
	}

	public String get_osName() {
		return osName;
	}

	public void set_osName(String __osName) {
		osName = __osName;
	}

	public String get_osVersion() {
		return osVersion;
	}

	public void set_osVersion(String __osVersion) {
		osVersion = __osVersion;
	}

	public String get_networkType() {
		return networkType;
	}

	public void set_networkType(String __networkType) {
		networkType = __networkType;
	}

	public String get_lang() {
		return lang;
	}

	public void set_lang(String __lang) {
		lang = __lang;
	}

	public String get_version() {
		return version;
	}

	public void set_version(String __version) {
		version = __version;
	}

	public String get_lastConfig() {
		// Falls back to the epoch formatted with formater when no config date is cached.
		return get("date_config", formater.format(new Date(0L)));
	}

	public void set_lastConfig(String lastConfig) {
		put("date_config", lastConfig);
	}

	public String get_lastNotif() {
		// Falls back to the epoch, so the first OPEN asks for every notification since then.
		return get("date_notif", formater.format(new Date(0L)));
	}

	public void set_lastNotif(String lastNotif) {
		put("date_notif", lastNotif);
	}

	public String get_configurationFile() {
		return configurationFile;
	}
	
	public String get_sessionId() {
		return sessionId;
	}
	
	public String get_manufacturer() {
		return manufacturer;
	}

	public void set_manufacturer(String __manufacturer) {
		manufacturer = __manufacturer;
	}

	public String get_phone_name() {
		return phone_name;
	}

	public void set_phone_name(String __phone_name) {
		phone_name = __phone_name;
	}

	public int get_screen_width() {
		return screen_width;
	}

	public void set_screen_width(int screen_width) {
		this.screen_width = screen_width;
	}

	public int get_screen_height() {
		return screen_height;
	}

	public void set_screen_height(int screen_height) {
		this.screen_height = screen_height;
	}

	// ///////////// Cache /////////////////////////////
	
	public void put(String key, String value) {
		// Stored in memory only and lost when parseConfig replaces the map.
		mCache.put(key, value);
	}

	public String get(String key, String defaultValue) {
		// Returns defaultValue itself, the same object, when the key is absent; the factory
		// methods rely on that identity.
		String value = mCache.get(key);
		if (value == null) {
			value = defaultValue;
		}
		return value;
	}
	
	/**
	 * Parses the cached value as a JSON array once and memoizes it. A value that is not a JSON
	 * array becomes a one-element array, so abc gives {abc} and ["a","b"] gives {a, b}. Absent
	 * keys return defaultValue without memoizing.
	 */
	public String[] getArray(String key, String[] defaultValue) {
		String[] value = mCacheArray.get(key);
		if (value == null) {
			String jsonStr = mCache.get(key);
			if (jsonStr != null) {
				try {
					JSONArray jArray = new JSONArray(jsonStr);
					int count = jArray.length();
					value = new String[count];
					for (int i = 0; i < count; i++) {
						value[i] = jArray.getString(i);
					}
					mCacheArray.put(key, value);
				} catch (JSONException e) {
					if(get(key, null)!=null){
						value = new String[]{get(key, null)};
						mCacheArray.put(key, value);
					}else
						value = defaultValue;
				}
			}else value = defaultValue;
		}
		return value;
	}

	/**
	 * Unlike getArray, a value that is not a JSON array yields defaultValue here, as does an index
	 * at or past the end; a negative index throws ArrayIndexOutOfBoundsException.
	 */
	public String getArrayItem(String key, int index, String defaultValue) {
		String[] value = mCacheArray.get(key);
		if (value == null) {
			String jsonStr = mCache.get(key);
			if (jsonStr != null) {
				try {
					JSONArray jArray = new JSONArray(jsonStr);
					int count = jArray.length();
					value = new String[count];
					for (int i = 0; i < count; i++) {
						value[i] = jArray.getString(i);
					}
					mCacheArray.put(key, value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// A JSON array that was memoized by getArray as a one-element wrap is returned as such, so
		// the result depends on which method parsed the key first.
		return value != null && index < value.length?value[index]:defaultValue;
	}
	
	/**
	 * Returns -1 both for an absent key and for a value that is not a JSON array, so 0 means an
	 * empty JSON array.
	 */
	public int getArrayLength(String key) {
		String[] value = mCacheArray.get(key);
		if (value == null) {
			String jsonStr = mCache.get(key);
			if (jsonStr != null) {
				try {
					JSONArray jArray = new JSONArray(jsonStr);
					int count = jArray.length();
					value = new String[count];
					for (int i = 0; i < count; i++) {
						value[i] = jArray.getString(i);
					}
					mCacheArray.put(key, value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// A -1 result lets callers tell a missing list from an empty one.
		return value != null?value.length:-1;
	}


	// ///////////// Factory /////////////////////////////

	/**
	 * Creer un nouveau WebRequest en fonction du nom
	 * 
	 * @param nameWR
	 * @return WebRequest
	 * @throws InvalidElementException
	 */
	public WebRequest getNewWebRequest(String nameWR)
			throws InvalidElementException {
		// Looks up id_wr_<name> in the config cache and raises InvalidElementException when it is
		// absent, using the identity of the default literal returned by get.
		if (get("id_wr_" + nameWR, "ERROR") == "ERROR")
			throw new InvalidElementException("WebRequest " + nameWR + " Invalide");
		return new WebRequest(get("id_wr_" + nameWR, "ERROR") + "", nameWR);
	}

	public WebRequest getNewWebRequest(String nameWR, Hashtable<String, String> params, boolean keepInCache) throws InvalidElementException {
		if (get("id_wr_" + nameWR, "ERROR") == "ERROR")
			throw new InvalidElementException("WebRequest " + nameWR + " Invalide");
		return new WebRequest(get("id_wr_" + nameWR, "ERROR") + "", nameWR, params, keepInCache);
	}

	public WebRequest getNewWebRequest(String nameWR,Hashtable<String, String> params) throws InvalidElementException {
		if (get("id_wr_" + nameWR, "ERROR") == "ERROR")
			throw new InvalidElementException("WebRequest " + nameWR + " Invalide");
		return new WebRequest(get("id_wr_" + nameWR, "ERROR") + "", nameWR, params);
	}

	/**
	 * Mailings use the id_mailing_<name> config key, the same key registerForMailling checks.
	 */
	public Mailing getNewMailing(String nameM) throws InvalidElementException {
		if (get("id_mailing_" + nameM, "ERROR") == "ERROR")
			throw new InvalidElementException("Mailing " + nameM + " Invalide");
		return new Mailing(get("id_mailing_" + nameM, "ERROR") + "", nameM);
	}

	public Mailing getNewMailing(String nameM, String key)
			throws InvalidElementException {
		if (get("id_mailing_" + nameM, "ERROR") == "ERROR")
			throw new InvalidElementException("Mailing " + nameM + " Invalide");
		return new Mailing(get("id_mailing_" + nameM, "ERROR") + "", nameM,
				key);
	}

	/**
	 * Mails use the id_mail_<name> config key.
	 */
	public Mail getNewMail(String nameMail) throws InvalidElementException {
		if (get("id_mail_" + nameMail, "ERROR") == "ERROR")
			throw new InvalidElementException("Ev\ufffd\ufffd\ufffdnement Invalide");
		return new Mail(get("id_mail_" + nameMail, "ERROR") + "", nameMail);
	}

	public Mail getNewMail(String nameMail, Hashtable<String, String> pairs)
			throws InvalidElementException {
		if (get("id_mail_" + nameMail, "ERROR") == "ERROR")
			throw new InvalidElementException("Ev\ufffd\ufffd\ufffdnement Invalide");
		return new Mail(get("id_mail_" + nameMail, "ERROR") + "", nameMail,
				pairs);
	}

	// ///////////// Evenement /////////////////////////////

	/**
	 * Retourne l'évènement correspondant à un ID
	 * 
	 * @param nameEvent
	 * @return Evenement
	 * @throws InvalidElementException
	 */
	public Event getNewEvent(String nameEvent) throws InvalidElementException {
		if (get("id_event_" + nameEvent, "ERROR") == "ERROR")
			throw new InvalidElementException("Ev\ufffd\ufffd\ufffdnement Invalide");
		// Event ids must be numeric: Integer.parseInt throws NumberFormatException for any other
		// config value.
		return new Event(Integer.parseInt(get("id_event_" + nameEvent, "ERROR")
				+ ""));
	}

	public void addEvent(String nameEvent) throws InvalidElementException {
		if (get("id_event_" + nameEvent, "ERROR") == "ERROR")
			throw new InvalidElementException("Ev\ufffd\ufffd\ufffdnement Invalide");
		addEvent(new Event(Integer.parseInt(get("id_event_" + nameEvent, "ERROR")
				+ "")));
	}

	public void addEvent(String nameEvent, String key)
			throws InvalidElementException {
		if (get("id_event_" + nameEvent, "ERROR") == "ERROR")
			throw new InvalidElementException("Ev\ufffd\ufffd\ufffdnement Invalide");
		addEvent(new Event(Integer.parseInt(get("id_event_" + nameEvent, "ERROR")
				+ ""), key));
	}

	/**
	 * Appends the event to the event file for a later OPEN, CLOSE or flush; once the file passes
	 * 10240 bytes, purgeStats sends the backlog early.
	 */
	public void addEvent(Event event) {
		// On sauvegarde l'évènement
		Event.writeEvent(event, mContext.getFilesDir() + "/" + EventFile);
		if (new File(mContext.getFilesDir() + "/" + EventFile).length() > maxStatSize)
			purgeStats();
	}
	
	/**
	 * Sets each event's status from the reply's event tag with its id; an event the reply does not
	 * mention is stored through addEvent to be sent again.
	 */
	private void treatEvents(Event[] es, String lastResponse) {
		if (es != null)
			for (Event e : es) {
				Pattern pattern = Pattern.compile("<event([^>]*id=\""
						+ e.getId() + "\"[^>]*)>",								
						Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
				Matcher matcher = pattern.matcher(lastResponse);
				if (matcher.find()) {
					String camValues = matcher.group(1);
					//Recherche des attributs existant dans l'action
					Matcher matcher_attributes = attributes.matcher(camValues);
					while (matcher_attributes.find()) {
						if (matcher_attributes.group(1).equals("status")) {
							e.status = matcher_attributes.group(2).equals("success") ? Status.SUCCESS
									: matcher_attributes.group(2).equals("no-change") ? Status.NOCHANGE : Status.FAIL;
						}
					}
				} else
					addEvent(e);
			}
	}

	/**
	 * Lance l'évènement fourni
	 */
	public void fireEvent(Event event) {
		// Sends one event, inside an OPEN when no session exists; if the reply has no event tag
		// for its id, the event is stored on disk instead.
		String lastResponse = "";
		// Requete d'envoie
		if (get_sessionId().equals(""))
			lastResponse = openCam(null, new Event[] { event });
		else {
			String req = "id=" + idApp + "&mid=" + mid + "&iv=" + IV + "&data="
					+ webtools.Base64encode(getXmlForEvent(event), KEY, IV);
			lastResponse = webtools.Download(UrlCam, "POST", req, false);
			if (!lastResponse.startsWith("Exception"))
				lastResponse = webtools.Base64decode(lastResponse, KEY, IV);
		}
		// A transport failure leaves an undecoded Exception text that matches nothing, which
		// routes the event to storage.
		Pattern pattern = Pattern.compile("<event([^>]*id=\""+ event.getId() + "\"[^>]*)>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(lastResponse);
		if (matcher.find()) {
			String camValues = matcher.group(1);
			Matcher matcher_attributes = attributes.matcher(camValues);
			while (matcher_attributes.find())
				if (matcher_attributes.group(1).equals("status")) {
					event.status = 
							matcher_attributes.group(2).equals("success") ? Status.SUCCESS
							: matcher_attributes.group(2).equals("no-change") ? Status.NOCHANGE : Status.FAIL;
				}
		} else
			addEvent(event);
	}

	/**
	 * Looks up id_event_<name>, then sends a new event with that numeric id and default hit count.
	 */
	public void fireEvent(String nameEvent) throws InvalidElementException {
		if (get("id_event_" + nameEvent, "ERROR") == "ERROR")
			throw new InvalidElementException("Ev\ufffd\ufffd\ufffdnement Invalide");
		fireEvent(new Event(Integer.parseInt(get("id_event_" + nameEvent,
				"ERROR")
				+ "")));
	}

	public void fireEvent(String nameEvent, int hit)
			throws InvalidElementException {
		if (get("id_event_" + nameEvent, "ERROR") == "ERROR")
			throw new InvalidElementException("Ev\ufffd\ufffd\ufffdnement Invalide");
		Event e = new Event(Integer.parseInt(get("id_event_" + nameEvent,
				"ERROR")
				+ ""));
		// Overrides the event's hit count before sending.
		e.setHit(hit);
		fireEvent(e);
	}

	public void fireEvent(String nameEvent, int hit, String key)
			throws InvalidElementException {
		if (get("id_event_" + nameEvent, "ERROR") == "ERROR")
			throw new InvalidElementException("Ev\ufffd\ufffd\ufffdnement Invalide");
		Event e = new Event(Integer.parseInt(get("id_event_" + nameEvent,
				"ERROR")
				+ ""));
		e.setHit(hit);
		e.setKey(key);
		fireEvent(e);
	}

	/**
	 * Lance tout les events stocker (s'il y en a) *
	 */
	public void flushEvents() {

		// Verification des Events
		List<Event> events = Event.readEvents(mContext.getFilesDir()
				+ "/" + EventFile);
		// Nothing is sent when the event file is empty or absent.
		if (events.size() > 0) {
			for (int i = 0; i < events.size(); i++) {
				events.get(i).stop();
			}

			// Without a session, OPEN reads and sends the stored events itself, then deletes the
			// file on a decoded reply.
			if (sessionId == null || sessionId.equals("")) {
				// L'OPEN reprend lui-même les events stockés
				openCam(null, null);
			} else {

				String Xml = getXmlForEvents(events);
				// Requete d'envoie

				String req = "id=" + idApp + "&mid=" + mid + "&iv=" + IV
						+ "&data=" + webtools.Base64encode(Xml, KEY, IV);
				String lastResponse = webtools.Download(UrlCam, "POST", req,
						false);
				if (!lastResponse.startsWith("Exception"))
					lastResponse = webtools.Base64decode(lastResponse, KEY, IV);
				// The event file is deleted only when the reply contains success; otherwise the
				// events stay queued.
				if (lastResponse.contains("success")
						&& new File(mContext.getFilesDir() + "/" + EventFile)
								.exists())
					new File(mContext.getFilesDir() + "/" + EventFile).delete();
			}
		}
	}

	/**
	 * Enregistre un PushRequestId s'il n'est pas deja le dernier recu
	 */
	public void addPushRequestId(PushRequestId push, Context context) {

		// Verification id ( le client ne peu avoir 2 fois la même)
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		long oldPush = settings.getLong("lastpush", 0);
		if (oldPush != push.getId()) {
			PushRequestId.writePushRequestId(push, mContext.getFilesDir()
					+ "/" + PushRequestIdFile);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("lastpush", push.getId());
			editor.commit();
		}
	}
	

	/**
	 * Creer un nouveau Page en fonction du nom
	 * @param name
	 * @param parent
	 * @param dateStart
	 * @param dateStop
	 * @return Page
	 */
	public Page getNewPage(String name, String parent, Date dateStart, Date dateStop){
		return new Page(name, parent, dateStart, dateStop);
	}
	

	/**
	 * Creer un nouveau Page en fonction du nom
	 * @param name
	 * @param parent
	 * @param dateStart
	 * @return Page
	 */
	public Page getNewPage(String name, String parent, Date dateStart){
		return new Page(name, parent, dateStart);
	}
	

	/**
	 * Creer un nouveau Page en fonction du nom
	 * @param name
	 * @param parent
	 * @return Page
	 */
	public Page getNewPage(String name, String parent){
		return new Page(name, parent);
	}
	
	/**
	 * Ajoute une page a la navigation courante
	 * @param p
	 */
	public void addPage(Page p) {
		// The trail is created lazily, so hasPage stays false until the first page.
		if(nav == null)
			nav = new Navigation();
		nav.addPage(p);
		// A missing navFile has length 0, so at first only the page count, more than 15, triggers
		// the write and send.
		if(new File(mContext.getFilesDir() + "/" + navFile).length() > maxStatSize || nav.size() > maxStat){
			// The trail is written to disk before purgeStats, so the pages survive if the send
			// fails or no session is open.
			Navigation.writeNavigation(nav, mContext.getFilesDir() + "/" + navFile, get_sessionId(),get_idPhone(), get_version());
			purgeStats();
		}
	}
	
	public boolean hasPage(){
		// True only when a trail exists and holds at least one page.
		return !(nav == null || nav.size() == 0); 
	}
	
	/**
	 * Envoi des exceptions a Cam (independant de l'ouverture d'une session)
	 * @param exceptions
	 * @return
	 */
	public boolean fireExceptions(List<CamException> exceptions) {
		// Sends the given exceptions with or without a session and returns true only when the
		// decoded reply contains success.
		String req = "id=" + idApp + "&mid=" + mid + "&iv=" + IV + "&data="+ webtools.Base64encode(getXmlForExceptions(exceptions), KEY, IV);
		String lastResponse = webtools.Download(UrlCam, "POST", req, false);
		if (!lastResponse.startsWith("Exception"))
			lastResponse = webtools.Base64decode(lastResponse, KEY, IV);
		return lastResponse.contains("success");
	}

		/**
	 * Supprime les webrequests en cache
	 */
	public void ClearCache() {
		// Deletes every file in the app files directory whose name begins with the web request
		// cache prefix, whatever its size or age.
		File dir = new File(mContext.getFilesDir().toString());
		String[] children = dir.list();
		if ((children.length > 0)) {
			for (String file : children) {
				if (file.startsWith(WRFile)) {
					File f = new File(mContext.getFilesDir().toString() + "/"
							+ file);
					f.delete();
				}
			}
		}
	}

	/**
	 * Supprimer le cache si hors limite
	 */
	public long ReduceCacheUsed() {
		// Sums the size of the cached web request files and, if over 1048576 bytes, deletes them
		// in the order set by WR_FileComparator over their modification times until under the
		// limit. Example: 1300000 bytes total with a first entry of 400000 leaves 900000 and
		// returns after one deletion.
		File dir = new File(mContext.getFilesDir().toString());
		String[] children = dir.list();
		long size = 0;
		Hashtable<String, Long> tobeDeleted = new Hashtable<String, Long>();
		if ((children.length > 0)) {
			for (String file : children) {
				if (file.startsWith(WRFile)) {
					File f = new File(mContext.getFilesDir().toString() + "/" + file);
					tobeDeleted.put(file, f.lastModified());
					size += f.length();
				}
			}
		}
		// At or below the limit nothing is deleted and the total is returned.
		if (size > maxCacheSize) {
			ArrayList entries = new ArrayList(tobeDeleted.entrySet());
			Collections.sort(entries, new WR_FileComparator());
			for (Object obj : entries) {
				@SuppressWarnings("unchecked")
				Map.Entry<String, Long> e = (Map.Entry<String, Long>) obj;
				String file = e.getKey();
				File f = new File(mContext.getFilesDir().toString() + "/" + file);
				size -= f.length();
				f.delete();
				if (size < maxCacheSize)return size;
			}
		}
		return size;
	}

	// ///////////// Enumeration /////////////////////////////

	public enum Status {
		/**
		 * CHANGE is assigned only to web requests; mails, mailings and events map to SUCCESS,
		 * NOCHANGE or FAIL.
		 */
		SUCCESS, NOCHANGE, FAIL, CHANGE
	}

	public enum REGISTERING_TYPE {
		REGISTER, UNREGISTER
	}

	public enum PUSHPROVIDER {
		/**
		 * Only the non-GCM value adds a provider param to push registration.
		 */
		NokiaPushNotifications, GCM
	}
	
	// ///////////// CamListener /////////////////////////////
	abstract public static class CamListener {
		/**
		 * The context used to build popup dialogs; showing a dialog needs an Activity context.
		 */
		private Context mContext;
		
		/**
		 * Called after an OPEN reply has replaced and saved the configuration, with the new
		 * configuration XML.
		 */
		abstract public void OnConfigurationChanged(String newConfig);

		public CamListener(Context c) {
			mContext = c;
		}

		/**
		 * Created with no looper argument, so it binds to the looper of the thread building the
		 * listener; a thread without a looper makes construction throw.
		 */
		private Handler h = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Notification n = (Notification) msg.obj;
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(n.message).setCancelable(true)
						.setPositiveButton(n.button,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.setTitle(n.title);
				// Failures to show the dialog, such as a non-Activity context, are ignored.
				try{alert.show();}catch(Exception e){}
			}
		};

		/**
		 * Called from the OPEN thread for each notification. Popups are posted to the handler so
		 * the dialog is built on the handler's thread; commands call a public method on the
		 * subclass by reflection; custom ones are only logged.
		 */
		public void OnNewNotification(Notification n) {
			switch (n.format) {
			case popup:
				Message msg = new Message();
				msg.obj = n;
				h.sendMessage(msg);
				break;
			case command:
				// With no params the lookup below searches for a method taking no arguments.
				if (n.params == null) n.params = new ArrayList<String[]>(); // a command without parameters
				Class<? extends CamListener> c = this.getClass();
				// Each param becomes one String[] argument: a command refresh with two params
				// looks up a public refresh(String[], String[]).
				Class[] parameterTypes = new Class[n.params.size()]; 
				for(int i=0; i<n.params.size(); i++)
					parameterTypes[i] = String[].class;
				try {
					Method m = c.getMethod(n.command, parameterTypes);
					// Methods declared by Object or CamListener itself are refused, so only
					// methods added by a subclass can be invoked by a notification.
					if (m != null && m.getDeclaringClass() != Object.class
							&& m.getDeclaringClass() != CamListener.class) {
						Object[] arglist = new Object[n.params.size()];
						for(int i=0; i<n.params.size(); i++)
							arglist[i] = n.params.get(i);
						m.invoke(this, arglist);
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					Log.i("CAM Notification","command notification are not implemented for method "+ n.command);
					Log.i("CAM Notification",	"Use OnNewNotification method from CamListener Object");
				}
				break;
			case custom:
				Log.i("CAM Notification", "custom notification are not implemented !");
				Log.i("CAM Notification","Use OnNewNotification method from CamListener Object");
				break;
			}
		}
	}

}
