/*
 * Shows one image full screen from the "media_large" URL through the shared image loader, with a
 * progress view while it loads. An optional HTML caption from "media_legende" can be shown or
 * hidden by tapping the image layout. The action bar is hidden, and the activity binds
 * CamHandlerService with its own extras and flags, forwards new intents to it and unbinds in
 * onDestroy.
 */
package fr.sysato;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fr.sysato.handlers.DataHandler;
import fr.sysato.utils.Utils;

import redshift.service.CamHandlerService;

public class ImageActivity extends SherlockActivity implements View.OnClickListener {

	private View activity_image_legende_layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_image);
		Utils.setTitleFont(this);

		Bundle extras = getIntent().getExtras();
		// Without extras there is no URL to show, so the activity finishes before binding the
		// service.
		if (extras == null) {
			Log.e("ImageActivity", "invalid extra content");
			finish();
			return;
		}
		String url = extras.getString("media_large");
		String legende = extras.getString("media_legende");
		TextView activity_image_legende = (TextView) findViewById(R.id.activity_image_legende);
		View v = findViewById(R.id.activity_image_layout);

		activity_image_legende_layout = findViewById(R.id.activity_image_legende_layout);
		ImageView article_image = (ImageView) findViewById(R.id.activity_image_imageview);

		// With no caption the caption layout is hidden and no click listener is set, so tapping
		// does nothing; otherwise each tap switches the caption between VISIBLE and GONE.
		if (legende == null || legende.equals("")) {
			activity_image_legende_layout.setVisibility(View.GONE);
		} else {
			activity_image_legende.setText(Html.fromHtml(legende));
			v.setOnClickListener(this);
		}

		// The progress view is shown when loading starts and hidden when loading either completes
		// or fails.
		final View progress = findViewById(R.id.progress);
		final View progress_bar = findViewById(R.id.progress_bar);

		DataHandler.getImageLoader(this).displayImage(url, article_image, null, new SimpleImageLoadingListener() {

			@Override
			public void onLoadingStarted(String url, View article_image) {
				progress_bar.setBackgroundResource(R.drawable.loader_fixe);
				progress.setVisibility(View.VISIBLE);

				super.onLoadingStarted(url, article_image);
			}

			@Override
			public void onLoadingFailed(String url, View article_image, FailReason failReason) {
				progress.setVisibility(View.GONE);
				super.onLoadingFailed(url, article_image, failReason);
			}

			@Override
			public void onLoadingComplete(String url, View article_image, Bitmap loadedImage) {
				progress.setVisibility(View.GONE);
				super.onLoadingComplete(url, article_image, loadedImage);
			}
		});

		getSupportActionBar().hide();

		attachCamHandler();
	}

	@Override
	public void onClick(View v) {
		activity_image_legende_layout
				.setVisibility(activity_image_legende_layout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// New intents delivered to this running activity are passed to the service's static
		// handler.
		CamHandlerService.onNewIntent(this, intent);
	}

	@Override
	public void onDestroy() {
		// Pairs with the bindService call in attachCamHandler, which runs only with extras.
		if (getIntent().getExtras() != null) unbindService(camConnection);
		super.onDestroy();
	}

	/**
	 * Both callbacks are empty; the binding is made only for its effect, and BIND_AUTO_CREATE
	 * keeps the service created while it is bound.
	 */
	private ServiceConnection camConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder ibinder) {
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
		}
	};

	private void attachCamHandler() {

		Intent intent = new Intent(this, CamHandlerService.class);

		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}

		// The service intent copies this activity's extras and flags.
		intent.setFlags(getIntent().getFlags());
		bindService(intent, camConnection, BIND_AUTO_CREATE);
	}
}
