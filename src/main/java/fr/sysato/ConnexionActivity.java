/*
 * Lets the user sign in with an email and password and reports the outcome. The fields start from
 * the stored account, and both the Enter key and the submit button call connect. connect runs
 * XmlRpc.connect on a background thread and then posts the result to the UI thread, which either
 * finishes with RESULT_OK, shows the error text, or shows a no-access dialog. For the activity's
 * whole life it also stays bound to CamHandlerService: the bind happens in onCreate, new intents
 * are forwarded to the service, and the unbind happens in onDestroy.
 */
package fr.sysato;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import fr.sysato.handlers.DataHandler;
import fr.sysato.models.Compte;
import fr.sysato.utils.Stats;
import fr.sysato.utils.Utils;
import fr.sysato.utils.XmlRpc;

import redshift.service.CamHandlerService;

public class ConnexionActivity extends SherlockFragmentActivity {
	private Button connexion_submit;
	private ProgressBar loader;
	/**
	 * Never read inside this class; success is reported to the caller only through
	 * setResult(RESULT_OK).
	 */
	public static final int REQUEST_CODE = 64614;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_connexion);
		
		getSupportActionBar().setTitle(R.string.page_settings);
		getSupportActionBar().setIcon(R.drawable.ic_topbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		
		Utils.setTitleFont(this);

		attachCamHandler();

		TextView connexion_bottom_text = (TextView) findViewById(R.id.connexion_bottom_text);

		connexion_bottom_text.setText(Html.fromHtml(getString(R.string.connexion_no_account)));
		connexion_bottom_text.setMovementMethod(LinkMovementMethod.getInstance());

		connexion_submit = (Button) findViewById(R.id.connexion_submit);
		loader = (ProgressBar) findViewById(R.id.loader);

		final EditText connexion_email = (EditText) findViewById(R.id.connexion_email);
		final EditText connexion_pass = (EditText) findViewById(R.id.connexion_pass);

		// The same Compte instance is captured by both listeners and passed to connect, so its
		// fields after a request are what the result branch reads.
		final Compte compte = DataHandler.getCompte(this);

		Stats.performStat(this, compte, "Espace_client::Mon_compte");

		connexion_email.setText(compte.email);
		connexion_pass.setText(compte.password);

		// Only the ACTION_DOWN of Enter is consumed and starts a connection, so the matching
		// ACTION_UP does not fire a second request; every other key returns false and typing works
		// normally.
		connexion_pass.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					connect(compte, connexion_email.getText().toString(), connexion_pass.getText().toString(), connexion_pass.getWindowToken());

					return true;
				}

				return false;
			}
		});

		connexion_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				connect(compte, connexion_email.getText().toString(), connexion_pass.getText().toString(), connexion_pass.getWindowToken());
			}
		});
	}
	
	/**
	 * The window token comes from the password field so the soft keyboard can be hidden before the
	 * request.
	 */
	private void connect(final Compte compte, final String email, final String pass, IBinder iBinder)
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(iBinder, 0);

		// Runs on the UI thread before the background request starts, using this activity as the
		// context.
		compte.erase(ConnexionActivity.this);

		// Hiding the button blocks further clicks until the UI-thread callback shows it again;
		// Enter in the password field can still call connect meanwhile.
		connexion_submit.setVisibility(View.GONE);
		loader.setVisibility(View.VISIBLE);

		// XmlRpc.connect blocks, so it runs on a plain thread; every view change is then posted
		// back with runOnUiThread, because views may only be touched on the UI thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final String error = XmlRpc.connect(ConnexionActivity.this, compte, email, pass);

				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						connexion_submit.setVisibility(View.VISIBLE);
						loader.setVisibility(View.GONE);

						// Outcome order: a valid login wins even when an error string was also
						// returned; otherwise a non-null error is shown as text; otherwise the
						// account is taken to have no access.
						if(compte.isLoginValid)
						{
							// Toast de confirmation de connexion
							Context context = getApplicationContext();
							CharSequence text = getResources().getString(R.string.connexion_toast_confirm);
							int duration = Toast.LENGTH_LONG;

							Toast toast = Toast.makeText(context, text, duration);
							toast.show();

							setResult(Activity.RESULT_OK);

							finish();
						}
						else if(error != null)
						{
							Context context = getApplicationContext();
							// Concatenating with "" turns the error into a CharSequence for the
							// toast.
							CharSequence text =  error + "";
							int duration = Toast.LENGTH_LONG;

							Toast toast = Toast.makeText(context, text, duration);
							toast.show();
						}
						else
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ConnexionActivity.this, android.R.style.Theme_Holo_Dialog));
							builder.setMessage(R.string.connexion_account_no_access)
							.setPositiveButton(R.string.connexion_account_no_access_valid, new DialogInterface.OnClickListener() {
								// The empty listener means the button only dismisses the dialog.
								public void onClick(DialogInterface dialog, int id) {}
							});
							
							builder.create().show();
						}
					}
				});
			}
		}).start();
	}
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Intents delivered to an already running instance are passed on to the camera handler
		// service.
		CamHandlerService.onNewIntent(this, intent);
	}
	
	@Override
	public void onDestroy() {
		// Pairs with the bindService call in attachCamHandler during onCreate.
		unbindService(camConnection);

		super.onDestroy();
	}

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
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		// There is no break, so after finish() the call still falls through to super.
		case android.R.id.home:
			finish();
		}
		
		return super.onOptionsItemSelected(item);
	}
	

	private ServiceConnection camConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			onCreated();
		}

		public void onServiceDisconnected(ComponentName className) {}
	};

	@Override
	public void setTitle(CharSequence title) {
		// Routes every setTitle call to the support action bar instead of the window title.
		getSupportActionBar().setTitle(title);
	}

	private void attachCamHandler() {
		// The service intent copies the extras and flags of the intent that launched this
		// activity, so the service sees the same launch data; BIND_AUTO_CREATE creates the service
		// if it is not running.
		Intent intent = new Intent(this, CamHandlerService.class);

		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}

		intent.setFlags(getIntent().getFlags());

		bindService(intent, camConnection, Context.BIND_AUTO_CREATE);
	}
}
