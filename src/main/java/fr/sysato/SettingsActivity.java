/*
 * Builds the settings screen: a text-size slider with a live sample, a master push switch and,
 * when notifications are available, one switch per rubrique loaded from the local database. Each
 * rubrique switch registers or unregisters its rubrique with the Cam instance on a worker thread.
 * It records the result in shared preferences under "mailling_" plus the rubrique name, and flips
 * back if the call fails. The master switch drives GCM registration and turns all rubrique
 * switches on or off, which fires their own listeners. A ViewFlipper holds the main page and the
 * rubrique list, and back or home leaves the list before leaving the activity.
 */
package fr.sysato;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.zenrevan.mobileyes.MobilEyesManager;

import fr.sysato.handlers.DataHandler;
import fr.sysato.models.Compte;
import fr.sysato.models.Rubriques;
import fr.sysato.utils.Stats;
import fr.sysato.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import redshift.service.CamHandlerService;
import redshift.tools.Cam;

public class SettingsActivity extends SherlockFragmentActivity {

	/**
	 * Null when notifications are unavailable, since it is looked up only in that branch;
	 * onKeyDown and onOptionsItemSelected test for null before using it.
	 */
	private ViewFlipper mViewFlipper;
	private static final int ANIMATION_LENGTH = 300;
	/**
	 * SplashActivity uses the same file name, so the rubrique flags written here are the ones it
	 * reads at startup.
	 */
	public static final String PREFS_NAME = "fr.lemonde.sysato.sharedpref";
	public static final String TEXT_SIZE_TOKEN = "text_size";
	
	/**
	 * Sizes are in sp; the slider's 0 to 100 progress maps linearly onto MIN_SIZE..MAX_SIZE.
	 */
	public static final int MIN_SIZE = 12;
	public static final int MAX_SIZE = 26;
	public static final int DEFAULT_SIZE = 16;
	
	/**
	 * Bound in attachCamHandler; connecting only calls the empty onCreated, and onDestroy unbinds
	 * it.
	 */
	private ServiceConnection camConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			onCreated();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		// setup the actionbar
		getSupportActionBar().setTitle(R.string.page_settings);
		getSupportActionBar().setIcon(R.drawable.ic_topbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		Utils.setTitleFont(this);

		attachCamHandler();
		// Stat
		Compte compte = DataHandler.getCompte(this);
		Stats.performStat(this, compte, "Corporate::Réglages");

		final SeekBar seekbar = (SeekBar) findViewById(R.id.settings_seekbar);
		final TextView sample = (TextView) findViewById(R.id.settings_textview_sample);
		LinearLayout settings_layout_notification = (LinearLayout) findViewById(R.id.settings_layout_notification);
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (GCMIntentService.isNotificationsAvailable(this)) {
			final LinearLayout settings_notifications_layout = (LinearLayout) findViewById(R.id.settings_notifications_layout);

			// Rows are added in list order, and each row's toggle is tagged and labelled with the
			// rubrique name, which also forms its preference key.
			List<Rubriques> rubriques = MobilEyesManager.getList(DataHandler.getDbManager(this), null, Rubriques.class);

			LayoutInflater inflater = getLayoutInflater();

			for (int i = 0; i < rubriques.size(); i++) {
				View v = inflater.inflate(R.layout.notification_item, null);
				final ToggleButton tb = (ToggleButton) v.findViewById(R.id.settings_switch_notifs);
				TextView settings_text_notifs = (TextView) v.findViewById(R.id.settings_text_notifs);

				final String key = rubriques.get(i).name;

				tb.setTag(key);
				settings_text_notifs.setText(key);
				Log.d("Courrier", "Prefs for " + key + " : " + settings.getBoolean("mailling_" + key, false));
				// Set before the listener is attached, so restoring the stored state starts no
				// registration thread.
				tb.setChecked(settings.getBoolean("mailling_" + key, false));

				tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									List<String> keys = new ArrayList<String>();
									keys.add(key);

									// Cam is called only when the new state differs from the
									// stored flag. After a failed call the toggle is flipped back
									// to match the unchanged flag, so that programmatic reset
									// passes through here without a second Cam call.
									if (isChecked && !settings.getBoolean("mailling_" + key, false)) {
										Log.d("Courrier", "Register " + key);
										// On a true return the flag is committed; on false the
										// toggle is unchecked half a second later through
										// postDelayed, which runs it on the UI thread rather than
										// this worker thread.
										if (CamHandlerService.getCamInstance(SettingsActivity.this).registerForMailling("notifications", Cam.REGISTERING_TYPE.REGISTER, keys)) {
											SharedPreferences.Editor editor = settings.edit();
											editor.putBoolean("mailling_" + key, true);
											editor.commit();
										} else
											// reset the toggle
											tb.postDelayed(new Runnable() {
												@Override
												public void run() {
													Log.w("Courrier", "Cam error to register : " + key + ", uncheck");
													tb.setChecked(false);
												}
											}, 500);

									} else if (!isChecked && settings.getBoolean("mailling_" + key, false)) {
										Log.d("Courrier", "Unegister " + key);
										if (CamHandlerService.getCamInstance(SettingsActivity.this).registerForMailling("notifications",
												Cam.REGISTERING_TYPE.UNREGISTER, keys)) {
											SharedPreferences.Editor editor = settings.edit();
											editor.putBoolean("mailling_" + key, false);
											editor.commit();
										} else
											// reset the toggle
											tb.postDelayed(new Runnable() {
												@Override
												public void run() {
													Log.w("Courrier", "Cam error to unregister " + key + ", check");
													tb.setChecked(true);
												}
											}, 500);
									}

								} catch (Exception e) {
									// Any exception reverts the toggle to the opposite of the
									// requested state, again through postDelayed on the UI thread.
									e.printStackTrace();
									// registerForMailling throws when Cam refuses: reset the toggle
									tb.postDelayed(new Runnable() {
										@Override
										public void run() {
											tb.setChecked(!isChecked);
										}
									}, 500);
								}
							}
						}).start();

						// change the background to show the state of the toggle
						if (!isChecked) {
							// The background follows the requested state at once, before the Cam
							// result is known; a later revert re-enters this listener and restores
							// it.
							tb.setBackgroundResource(R.drawable.btn_toggle_off);
						} else {
							tb.setBackgroundResource(R.drawable.btn_toggle_on);
						}

					}
				});

				// The initial background mirrors the restored checked state, because setChecked
				// above ran before any listener existed.
				if (tb.isChecked()) {
					tb.setBackgroundResource(R.drawable.btn_toggle_on);
				} else {
					tb.setBackgroundResource(R.drawable.btn_toggle_off);
				}

				// The last row hides its separator.
				if (i == rubriques.size() - 1) {
					v.findViewById(R.id.settings_sep_notifs).setVisibility(View.GONE);
				}

				settings_notifications_layout.addView(v);
			}

			// Child 1, the rubrique list, is reached only from the manage_notification row.
			mViewFlipper = (ViewFlipper) findViewById(R.id.viewflipper);

			View v = findViewById(R.id.manage_notification);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					displayChild(1);
				}
			});

		} else {
			settings_layout_notification.setVisibility(View.GONE);
		}

		// Example: the default 16 gives progress (16 - 12) * 100 / (26 - 12) = 28.57, truncated to
		// 28.
		int size = settings.getInt(TEXT_SIZE_TOKEN, DEFAULT_SIZE);
		sample.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		seekbar.setProgress((int) (((float) size - (float) MIN_SIZE) * 100 / ((float) MAX_SIZE - (float) MIN_SIZE)));
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Inverse of the mapping above, truncated to an int: progress 50 gives 50 * 14 /
				// 100 + 12 = 19, 0 gives 12 and 100 gives 26. RESULT_OK is set only here, once a
				// size has been saved.
				int size = (int) ((float) (seekBar.getProgress() * (MAX_SIZE - MIN_SIZE)) / 100 + (float) MIN_SIZE);
				sample.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				// We need an Editor object to make preference changes.
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt(TEXT_SIZE_TOKEN, size);
				editor.commit();
				setResult(Activity.RESULT_OK);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Previews the same formula while dragging without saving; the value is stored
				// only in onStopTrackingTouch.
				sample.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) ((float) (progress * (MAX_SIZE - MIN_SIZE)) / 100 + (float) MIN_SIZE));
			}
		});

		// Reflects whether GCM is registered. On the first visit with GCM registered,
		// checkToggleButtons turns every rubrique on, and each toggle's listener then registers
		// that rubrique with Cam.
		final ToggleButton tb = (ToggleButton) findViewById(R.id.settings_switch_notifs);
		tb.setChecked(GCMIntentService.isRegistered(this));
		if (tb.isChecked()) {
			tb.setBackgroundResource(R.drawable.btn_toggle_on);
			// check if that's the first time we go to the settings menu
			if (settings.getBoolean("push_first_time", true) == true) {
				checkToggleButtons();
			}
		} else {
			tb.setBackgroundResource(R.drawable.btn_toggle_off);
		}
		// The first-visit flag is cleared on every visit, whichever branch ran.
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("push_first_time", false);
		editor.commit();

		// Attached after the initial setChecked, so reflecting the GCM state neither registers nor
		// unregisters. Switching off clears every rubrique toggle before unregistering GCM;
		// switching on checks them all before registering.
		tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					resetToggleButtons();
					GCMIntentService.unregister(getApplicationContext());
					tb.setBackgroundResource(R.drawable.btn_toggle_off);
				} else {
					checkToggleButtons();
					GCMIntentService.register(getApplicationContext());
					tb.setBackgroundResource(R.drawable.btn_toggle_on);
				}
			}
		});
	}

	/**
	 * Checks the toggle in each child row of the rubrique list; each one whose state changes fires
	 * its listener and so starts a Cam registration thread. Rows without that view are skipped by
	 * the instanceof test.
	 */
	private void checkToggleButtons() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		LinearLayout parent = (LinearLayout) findViewById(R.id.settings_notifications_layout);

		int count = parent.getChildCount();

		for (int i = 0; i < count; i++) {
			View v = ((ViewGroup) parent.getChildAt(i)).findViewById(R.id.settings_switch_notifs);

			if (v instanceof ToggleButton) {
				((ToggleButton) v).setChecked(true);
			}
		}

	}

	/**
	 * Mirror of checkToggleButtons that unchecks every rubrique toggle, guarded by the same
	 * availability check used when the list was built.
	 */
	private void resetToggleButtons() {
		if (GCMIntentService.isNotificationsAvailable(this)) {
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			LinearLayout parent = (LinearLayout) findViewById(R.id.settings_notifications_layout);

			int count = parent.getChildCount();

			for (int i = 0; i < count; i++) {
				View v = ((ViewGroup) parent.getChildAt(i)).findViewById(R.id.settings_switch_notifs);

				if (v instanceof ToggleButton) {
					((ToggleButton) v).setChecked(false);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On the rubrique list, back returns to the main page instead of leaving the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (mViewFlipper != null) && (mViewFlipper.getDisplayedChild() > 0)) {
			displayChild(0);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Child 0 is the main page and any higher index a detail page. Moving forward slides the new
	 * page in from the right and the old one out to the left, the return reverses both, and the
	 * action-bar title follows the page. Asking for child 0 while it is already shown does
	 * nothing.
	 */
	private void displayChild(int child) {

		if (child > 0) {
			// notification detail
			TranslateAnimation inAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			inAnimation.setDuration(ANIMATION_LENGTH);
			mViewFlipper.setInAnimation(inAnimation);

			TranslateAnimation outAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			outAnimation.setDuration(ANIMATION_LENGTH);
			mViewFlipper.setOutAnimation(outAnimation);

			mViewFlipper.setDisplayedChild(child);

			getSupportActionBar().setTitle(R.string.settings_notification_item);

		} else {
			// settings : load only if needed
			if (mViewFlipper.getDisplayedChild() != 0) {
				TranslateAnimation inAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
				inAnimation.setDuration(ANIMATION_LENGTH);
				mViewFlipper.setInAnimation(inAnimation);

				TranslateAnimation outAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
						Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
				outAnimation.setDuration(ANIMATION_LENGTH);
				mViewFlipper.setOutAnimation(outAnimation);

				mViewFlipper.setDisplayedChild(child);

				getSupportActionBar().setTitle(R.string.page_settings);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Passes the new intent on to CamHandlerService.
		CamHandlerService.onNewIntent(this, intent);
	}

	@Override
	public void onDestroy() {
		unbindService(camConnection);
		super.onDestroy();
	}
	
	/**
	 * Called from camConnection once CamHandlerService is connected.
	 */
	private void onCreated()
	{
		//Nothing needed so far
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
		// Returned only when home went back to the main page; every other path returns the
		// superclass result.
		boolean retour = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			if (mViewFlipper != null && mViewFlipper.getDisplayedChild() > 0) {
				displayChild(0);
				break;
			}
			// Finishes, then falls into the default branch, so the superclass still handles the
			// home item.
			finish();
			// falls through to the default handling
		default:
			return super.onOptionsItemSelected(item);
		}
		return retour;
	}

	@Override
	public void setTitle(CharSequence title) {
		// Routes titles to the ActionBarSherlock bar rather than the platform window title.
		getSupportActionBar().setTitle(title);
	}

	/**
	 * Copies the launching intent's extras and flags to the service intent; BIND_AUTO_CREATE
	 * starts the service if it is not running.
	 */
	private void attachCamHandler() {
		Intent intent = new Intent(this, CamHandlerService.class);
		
		if ((getIntent().getExtras() != null)) {
		intent.putExtras(getIntent().getExtras());
		}
		intent.setFlags(getIntent().getFlags());
		bindService(intent, camConnection, BIND_AUTO_CREATE);
	}
}
