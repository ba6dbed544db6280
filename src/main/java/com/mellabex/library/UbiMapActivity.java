package com.mellabex.library;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.maps.MapActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.appconfig.DynamicColors;
import com.mellabex.library.menu.MenuListView;
import com.mellabex.library.utils.CommonUtils;

/**
 * The twin of UbiActivity for the screens that host a Maps add-on MapView: each layout set through
 * setContentView(int) is wrapped in a DrawerLayout with the menu list, the platform action bar (if
 * the theme has one) is coloured from DynamicColors, and the app's visibility and last pause time
 * are kept in shared preferences. A layout's R.id.menu button (Map's own header) opens and closes
 * the drawer.
 */
public class UbiMapActivity extends MapActivity {

	private ActionBarDrawerToggle mDrawerToggle;

	private DrawerLayout mViewWithDrawer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(0);
		setupActionBar();

		setActivityBackgroundColor(DynamicColors.getScreenBackgroundColor(getResources()));
	}

	/**
	 * No screen shows a route; Map says so again itself.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		UbiActivity.setAppVisible(true);
	}

	@Override
	protected void onPause() {
		super.onPause();

		UbiActivity.setAppVisible(false);
		UbiActivity.setAppLastPaused(System.currentTimeMillis());
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
		window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
	}

	/**
	 * A map screen may draw its own header with a theme that has no action bar; then there is
	 * nothing to set up.
	 */
	protected void setupActionBar() {

		ActionBar actionBar = getActionBar();
		if (actionBar == null) {
			return;
		}
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		actionBar.setTitle(getResources().getString(R.string.app_name));
		actionBar.setBackgroundDrawable(new ColorDrawable(DynamicColors.getNavigationBarBackgroundColor(getResources())));

		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		if (actionBarTitleId > 0) {
			TextView title = (TextView) findViewById(actionBarTitleId);
			if (title != null) {
				title.setTextColor(DynamicColors.getNavigationBarIconColor(getResources()));
			}
		}

		actionBar.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// As in UbiActivity: any item other than home finishes the activity, and home toggles the
		// drawer when the indicator is on.
		if (item.getItemId() != android.R.id.home) {
			finish();
			return true;
		}

		if (mDrawerToggle != null && mDrawerToggle.isDrawerIndicatorEnabled()) {
			return mDrawerToggle.onOptionsItemSelected(item);
		}
		finish();
		return super.onOptionsItemSelected(item);
	}

	public void setActivityBackgroundColor(int color) {
		View view = this.getWindow().getDecorView();
		view.setBackgroundColor(color);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Screens opened from the menu go back to HOME
		if (getIntent().getBooleanExtra("menu_on", false)) {
			MenuListView.goToHome(this);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (mDrawerToggle != null) {
			mDrawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mDrawerToggle != null) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * Only this overload adds the drawer, which starts locked closed as in UbiActivity: the user
	 * opens it with the layout's menu button.
	 */
	@Override
	public void setContentView(int layoutResID) {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mainView = inflater.inflate(layoutResID, null);

		mViewWithDrawer = new DrawerLayout(this);
		FrameLayout frameLayout = new FrameLayout(this);
		frameLayout.addView(mainView);
		mViewWithDrawer.addView(frameLayout, 0);
		mViewWithDrawer.addView(new MenuListView(this, mViewWithDrawer), 1);
		mViewWithDrawer.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		mDrawerToggle = new ActionBarDrawerToggle(this, mViewWithDrawer, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {

			@Override
			public void onDrawerClosed(View view) {
				ActivityCompat.invalidateOptionsMenu(UbiMapActivity.this);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				ActivityCompat.invalidateOptionsMenu(UbiMapActivity.this);
				CommonUtils.hideKeyboard(UbiMapActivity.this, mViewWithDrawer.getWindowToken());

				UbiAnalytics.getInstance().trackEvent("" + getTitle(), "Menu", "Open", "");
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
				mViewWithDrawer.bringChildToFront(drawerView);
				mViewWithDrawer.requestLayout();
			}

			@Override
			public void onDrawerStateChanged(int newState) {

			}

		};
		mDrawerToggle.setDrawerIndicatorEnabled(false);
		mViewWithDrawer.setDrawerListener(mDrawerToggle);
		mViewWithDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		View menuButton = mainView.findViewById(R.id.menu);
		if (menuButton != null) {
			menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mViewWithDrawer.isDrawerOpen(GravityCompat.START)) {
						mViewWithDrawer.closeDrawer(GravityCompat.START);
					} else {
						mViewWithDrawer.openDrawer(GravityCompat.START);
					}
				}
			});
		}

		super.setContentView(mViewWithDrawer);
	}

}
