/*
 * Shows a large zoomable map image with a bottom navigation bar that hides while the image is
 * touched and comes back when the touch ends, or 500 ms after a fling. The about and status
 * buttons open their screens only when a ConnectionDetector reports a connection; otherwise they
 * show a toast. A banner ad and an interstitial are loaded at creation. The interstitial appears
 * only while isInterstitialAdShow is true: it is set on a fresh launch and cleared when the ad
 * closes or the configuration changes. The minimum zoom depends on orientation and is applied both
 * at creation and on each configuration change.
 */
package com.renmezo.ltm;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.renmezo.ltm.base.AskingPointHelper;
import com.renmezo.ltm.helper.FontHelper;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView.OnImageEventListener;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView.OnImageEvents;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import io.presage.Presage;
import io.presage.utils.IADHandler;

public class LTMActivity extends AskingPointHelper {
	Button map, moreapps;
	public int centerX = 985, centerY = 910;
	private SubsamplingScaleImageView imageView;
	public static final int initialScale = 10;
	public static final String LTM_user = "lastMap";
	private InterstitialAd mInterstitialAd;
	private RelativeLayout bottomNav;
	ImageButton btn_logo;
	Button btn_status;
	ConnectionDetector cd;

	/**
	 * Gates automatic display of the interstitial. It is true only after a launch without saved
	 * state, so a restored activity starts disarmed, and it goes false once an ad closes or the
	 * configuration changes.
	 */
	private boolean isInterstitialAdShow = false;

	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread
	 * constructing the activity, and delayed runnables run there.
	 */
	private Handler handler = new Handler();

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		showLog("LTMActivity-onCreate");
		// A null bundle means a fresh launch rather than a restore, and only that case arms the
		// interstitial.
		if (savedInstanceState == null) {
			isInterstitialAdShow = true;
		}

		bottomNav = (RelativeLayout) findViewById(R.id.bottomnav);

		btn_logo = (ImageButton) findViewById(R.id.buttonLogo);
		btn_status = (Button) findViewById(R.id.buttonstatus);
		moreapps = (Button) findViewById(R.id.more_apps);

		imageView = (SubsamplingScaleImageView) findViewById(R.id.subSample);
		// The load-error listener is registered before loadSubSampleImage sets the image, so even
		// the first failed load is retried.
		setLoadSubSampleListner();

		imageView.setOnImageEvent(new OnImageEvents() {

			@Override
			public void onClickStart() {

				// Visibility is checked first so a new runnable is posted only when the bar
				// actually needs to change.
				if (bottomNav.getVisibility() == View.VISIBLE) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							bottomNav.setVisibility(View.INVISIBLE);
						}
					});
				}
			}

			@Override
			public void onClickEnd() {

				if (bottomNav.getVisibility() != View.VISIBLE) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							bottomNav.setVisibility(View.VISIBLE);
						}
					});
				}
			}

			@Override
			public void onFling() {

				// After a fling, the bar reappears 500 ms later through onClickEnd, which still
				// does nothing if the bar is already visible.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						onClickEnd();
					}
				}, 500);
			}
		});

		btn_logo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		moreapps.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				// A new detector is created and checked on every tap, so connectivity is judged at
				// the moment of the click.
				cd = new ConnectionDetector(getApplicationContext());

				if (!cd.isConnectingToInternet()) {
					Toast.makeText(getApplicationContext(),
							"Sorry we can't work without Internet connection.",
							Toast.LENGTH_LONG).show();

				} else {
					Intent i = new Intent(LTMActivity.this,
							LTMActivityAbout.class);
					i.putExtra("value", "ltmactivity");
					startActivity(i);
				}

			}
		});
		
		btn_status.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				cd = new ConnectionDetector(getApplicationContext());

				if (!cd.isConnectingToInternet()) {
					Toast.makeText(getApplicationContext(),
							"Sorry we can't work without Internet connection.",
							Toast.LENGTH_LONG).show();

				} else {
					Intent i = new Intent(getApplicationContext(),
							StatusActivity.class);
					startActivity(i);
				}

			}
		});

		loadMap();

		// These minimum scales must match the ones in onConfigurationChanged, since the two paths
		// set the same limit.
		int currentOrientation = getResources().getConfiguration().orientation;

		if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			imageView.setMinScale(0.385f);
		} else {
			imageView.setMinScale(0.253f);
		}

		imageView.setMaxScale(5f);
		// The scale limits are set before this call, so the requested starting zoom of 1.5 is
		// applied within a 5x maximum.
		loadSubSampleImage(1.5f);
		getSharedPreferences(LTM_user, MODE_PRIVATE);

		loadBannerAdd();

		// The Presage context is set before start; each onResume then asks it for an interstitial.
		Presage.getInstance().setContext(this.getBaseContext());

		Presage.getInstance().start();

		FontHelper.applyFont(findViewById(R.id.mainParentMoreApp),
				getApplicationContext());

		// This runs after isInterstitialAdShow is decided, so onAdLoaded can show the ad right
		// away if the flag is still set.
		loadInertiaAdd();
	}

	/**
	 * Of the callbacks, only onImageLoadError acts. It re-sets the same drawable after one second,
	 * and because the listener stays registered, every later failure schedules another retry.
	 */
	private void setLoadSubSampleListner() {
		imageView.setOnImageEventListener(new OnImageEventListener() {

			@Override
			public void onTileLoadError(Throwable e) {

			}

			@Override
			public void onReady() {

			}

			@Override
			public void onPreviewLoadError(Throwable e) {

			}

			@Override
			public void onImageLoaded() {

			}

			@Override
			public void onImageLoadError(Throwable e) {
				// retry loading the map image after a short delay
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						imageView.setImage(ImageSource
								.resource(R.drawable.londontube));
					}
				}, 1 * 1000);
			}
		});
	}

	/**
	 * The banner view is created in code, added to the adView container, and then sent one request
	 * built with default options.
	 */
	private void loadBannerAdd() {
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.adView);

		AdView adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(getString(R.string.admob__key));
		adContainer.addView(adView);

		AdRequest adRequest = new AdRequest.Builder().build();

		adView.loadAd(adRequest);

	}

	/**
	 * The listener reloads an ad after each close so one is ready later, and it clears the flag so
	 * a new ad does not pop up on its own. An ad that loads while the flag is still set is shown
	 * at once.
	 */
	private void loadInertiaAdd() {

		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(getString(R.string.admob_ini_key));

		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				requestNewInterstitial();
				isInterstitialAdShow = false;
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				showLog("onAdLoaded--");
				if (mInterstitialAd.isLoaded() && isInterstitialAdShow) {

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mInterstitialAd.show();
						}
					});

				}
			}

		});
		requestNewInterstitial();

	}

	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build();

		mInterstitialAd.loadAd(adRequest);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Covers an ad that finished loading while the activity was in the background: it is shown
		// on return if still armed.
		if (mInterstitialAd.isLoaded() && isInterstitialAdShow) {

			mInterstitialAd.show();
		}

		// A Presage interstitial is requested on every resume; its callbacks only log.
		Presage.getInstance().adToServe("interstitial", new IADHandler() {

			@Override
			public void onAdNotFound() {
				Log.i("PRESAGE", "ad not found");
			}

			@Override
			public void onAdFound() {
				Log.i("PRESAGE", "ad found");
			}

			@Override
			public void onAdClosed() {
				Log.i("PRESAGE", "ad closed");
			}
		});
	}

	private void waitAndLoadAdd() {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				if (mInterstitialAd.isLoaded() && isInterstitialAdShow) {

					mInterstitialAd.show();
				}
			}
		}, 2 * 1000);
	}

	protected void loadMap() {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Any configuration change disarms the automatic interstitial before the new orientation
		// is handled.
		isInterstitialAdShow = false;
		super.onConfigurationChanged(newConfig);

		// Orientations other than landscape and portrait leave the current minimum scale in place.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

			showLog("ORIENTATION_LANDSCAPE");
			imageView.setMinScale(0.253f);

		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

			showLog("ORIENTATION_PORTRAIT");
			imageView.setMinScale(0.385f);

		}

	}

	/**
	 * Back does not finish at once; a non-cancelable dialog asks first. Only Yes calls finish, and
	 * No just closes the dialog.
	 */
	@Override
	public void onBackPressed() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle("Exit Application");
		alertDialogBuilder
				.setMessage("Are you sure want to exit Application")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();

						finish();
					}
				})

				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.cancel();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();

	}

	/**
	 * The report is wrapped so that an analytics failure is printed instead of breaking the
	 * lifecycle call; onStop does the same.
	 */
	@Override
	public void onStart() {
		super.onStart();
		try {
			this.sendAnalyticsReport("LTMActivity");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			this.sendAnalyticsReport("LTMActivity");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converts dp to pixels using display density, adding 0.5 to round to nearest: 10 at density
	 * 1.5 gives 15.0 + 0.5 = 15.5, truncated to 15.
	 */
	public int getDip(int pixel) {
		float scale = getBaseContext().getResources().getDisplayMetrics().density;
		return (int) (pixel * scale + 0.5f);
	}

	/**
	 * Dispatches by view id: BackButton finishes, imgContactus opens the inherited
	 * contactUsDialog, and any other id is ignored.
	 */
	public void Listener(View v) {
		int viewID = v.getId();

		switch (viewID) {

		case R.id.BackButton:
			finish();
			break;
		case R.id.imgContactus:
			contactUsDialog();
			break;
		default:
			break;

		}
	}

	public static void showLog(String msg) {

		Log.i("AM", msg);
	}

	/**
	 * Sets the map drawable, then centres on a fixed point in image coordinates at the given
	 * scale, with center-inside as the minimum scale type.
	 */
	protected void loadSubSampleImage(float powZoom) {

		imageView.setImage(ImageSource.resource(R.drawable.londontube));

		imageView.setScaleAndCenter(powZoom, new PointF(1235f, 990f));
		imageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);
	}

}
