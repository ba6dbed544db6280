/*
 * Base activity that wraps each screen's layout in a DrawerLayout with a MenuListView side menu
 * and styles the action bar with DynamicColors. setContentView(int) builds the drawer and its
 * ActionBarDrawerToggle with the menu locked closed and the home icon unchanged; subclasses call
 * enableMenuDrawerButtonOnActionBar to unlock it. onResume and onPause write a visibility flag and
 * a pause time into the MellabexLib preferences, which other code reads through the static
 * getters. Subclasses must call setContentView(int) in onCreate, since onPostCreate, the lock
 * methods and the drawer checks use the fields it sets.
 */
package com.mellabex.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.appconfig.DynamicColors;
import com.mellabex.library.menu.MenuListView;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.viewsutils.IconFontUtils;
import com.mellabex.library.viewsutils.UIUtils;

public class UbiActivity extends ActionBarActivity {

	/**
	 * Created in setContentView(int); null until then, and onPostCreate and onConfigurationChanged
	 * call it without a null check.
	 */
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Root view built by addANavigationDrawer; content is child 0 and the menu list is child 1.
	 */
	private DrawerLayout mViewWithDrawer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(0);
		// Runs before any content view is set, so it only needs the support action bar.
		setupActionBar();

		setActivityBackgroundColor(DynamicColors.getScreenBackgroundColor(getResources()));

	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onResume() {
		super.onResume();
		setAppVisible(true);

	}

	@Override
	protected void onPause() {
		super.onPause();

		// The flag goes false first, then the pause time in epoch milliseconds is stored; both are
		// committed synchronously.
		setAppVisible(false);
		setAppLastPaused(System.currentTimeMillis());

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
		window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
	}

	/**
	 * Get whether the app is visible in foreground or not
	 */
	public static boolean isAppVisible() {
		// This needs MellabexLib.initialize to have run first, or there are no preferences to read.
		SharedPreferences prefs = MellabexLib.getSharedPrefs();
		// Returns true when the flag was never written, so before the first onPause the app counts
		// as visible.
		return prefs.getBoolean("app_visible", true);
	}

	/**
	 * Set whether the app is visible in foreground or not
	 */
	public static void setAppVisible(boolean isVisible) {
		SharedPreferences prefs = MellabexLib.getSharedPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("app_visible", isVisible);
		editor.commit();
	}

	/**
	 * Get the time the app was last paused (the current time if it was never stored)
	 */
	public static long getAppLastPaused() {
		SharedPreferences prefs = MellabexLib.getSharedPrefs();
		return prefs.getLong("app_last_paused", System.currentTimeMillis());
	}

	/**
	 * Set the last pause for the app
	 */
	public static void setAppLastPaused(long time) {
		SharedPreferences prefs = MellabexLib.getSharedPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("app_last_paused", time);
		editor.commit();
	}

	protected void showMenu(boolean animation) {
		ActivityCompat.invalidateOptionsMenu(this);
	}

	protected void hideMenu() {
		ActivityCompat.invalidateOptionsMenu(this);
	}

	protected void setupActionBar() {

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		actionBar.setTitle(getResources().getString(R.string.app_name));
		actionBar.setBackgroundDrawable(new ColorDrawable(DynamicColors.getNavigationBarBackgroundColor(getResources())));

		// Looks up the platform's own action bar title view id; a zero id or a missing view skips
		// the recolouring.
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		if (actionBarTitleId > 0) {
			TextView title = (TextView) findViewById(actionBarTitleId);
			if (title != null) {
				title.setTextColor(DynamicColors.getNavigationBarIconColor(getResources()));
			}
		}

		actionBar.show();
	}

	protected void hideActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.hide();
	}

	protected void setActionBarTitle(String title) {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(title);
	}

	public void setActionBarTitleFromFragment(String title) {
		setActionBarTitle(title);
	}

	protected void showActionBarMenuButton() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
	}

	protected void hideActionBarMenuButton() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
	}

	protected void setUpActionButton(final MenuItem menu, final int icon) {

		menu.setVisible(true);
		menu.setIcon(null);

		// An action view set by an earlier call is reused and only its text and click handler are
		// replaced.
		Button actionView = (Button) MenuItemCompat.getActionView(menu);
		if (actionView == null) {

			actionView = new Button(this);

			actionView.setTypeface(IconFontUtils.getIconFontTypeface());
			actionView.setTextSize(30);
			actionView.setTextColor(DynamicColors.getNavigationBarIconColor(getResources()));
			actionView.setBackgroundResource(R.drawable.button_transparent);
			actionView.setGravity(Gravity.CENTER);

			// setPadding(int left, int top, int right, int bottom)
			actionView.setPadding(0, 0, UIUtils.dipToPixels(getResources(), 10), 0);
		}

		// The int is taken as a string resource id, so the text is that glyph drawn in the icon
		// font.
		actionView.setText(icon);

		// A custom action view doesn't pass clicks to the item, so the click is forwarded to
		// onOptionsItemSelected by hand.
		actionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onOptionsItemSelected(menu);
			}
		});

		MenuItemCompat.setActionView(menu, actionView);
	}

	protected void setUpActionButton(final MenuItem menu, final int icon, String actionButtonCaption) {

		menu.setVisible(true);
		menu.setIcon(null);

		Button actionView = (Button) MenuItemCompat.getActionView(menu);
		if (actionView == null) {

			actionView = new Button(this);

			actionView.setTypeface(IconFontUtils.getIconFontTypeface());
			actionView.setTextColor(DynamicColors.getNavigationBarIconColor(getResources()));
			actionView.setBackgroundResource(R.drawable.button_transparent);
			actionView.setGravity(Gravity.CENTER);

			int pad = UIUtils.dipToPixels(getResources(), 10);
			actionView.setPadding(pad, pad, pad, pad);
		}

		// Joins the glyph, two spaces and the caption, e.g. a caption "Book" shows the glyph then
		// "  Book"; unlike the other overload the text size is left default and padding is 10dp on
		// every side.
		actionView.setText("" + getString(icon) + "  " + actionButtonCaption);

		actionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onOptionsItemSelected(menu);
			}
		});

		MenuItemCompat.setActionView(menu, actionView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.actionbar_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean returnValue = false;

		// Every item other than home ends the activity and reports the event handled.
		if (item.getItemId() != android.R.id.home) {
			finish();
			return true;
		}

		// With the drawer indicator on, home opens or closes the menu; otherwise home closes this
		// screen.
		if (mDrawerToggle.isDrawerIndicatorEnabled()) {
			returnValue = mDrawerToggle.onOptionsItemSelected(item);
		} else {
			finish();
			returnValue = super.onOptionsItemSelected(item);
		}

		return returnValue;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.action_action);

		boolean returnValue = false;

		// While the menu is open the action item is hidden; in every other case the default
		// preparation runs.
		if (mViewWithDrawer != null && mViewWithDrawer.isDrawerOpen(GravityCompat.START)) {
			menuItem.setVisible(false);
			returnValue = true;
		} else {
			returnValue = super.onPrepareOptionsMenu(menu);
		}
		return returnValue;
	}

	public void setActivityBackgroundColor(int color) {
		View view = this.getWindow().getDecorView();
		view.setBackgroundColor(color);
	}

	@Override
	public void onBackPressed() {
		// Back has already been handled, usually finishing the screen, before the menu_on extra is
		// checked to go to the home screen.
		super.onBackPressed();

		// If you returned here with the button back
		// then we will return to HOME
		if (getIntent().getBooleanExtra("menu_on", false)) {
			MenuListView.goToHome(this);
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
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void setContentView(int layoutResID) {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent, so the layout's root params are dropped before it is
		// wrapped.
		View mainView = inflater.inflate(layoutResID, null);

		mViewWithDrawer = addANavigationDrawer(mainView);

		mDrawerToggle = new ActionBarDrawerToggle(this, mViewWithDrawer, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {

			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public void onDrawerClosed(View view) {
				// Re-runs onPrepareOptionsMenu so the action item hides or shows with the drawer.
				ActivityCompat.invalidateOptionsMenu(UbiActivity.this); // creates call to
				// onPrepareOptionsMenu()
			}

			/** Called when a drawer has settled in a completely open state. */
			@Override
			public void onDrawerOpened(View drawerView) {
				ActivityCompat.invalidateOptionsMenu(UbiActivity.this); // creates call to
				// onPrepareOptionsMenu()
				CommonUtils.hideKeyboard(UbiActivity.this, mViewWithDrawer.getWindowToken());

				// The current title is the first event argument; a null title becomes the text
				// "null".
				UbiAnalytics.getInstance().trackEvent("" + UbiActivity.this.getSupportActionBar().getTitle(), "Menu", "Open", "");
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
				// Keeps the menu drawn above the content while it slides.
				mViewWithDrawer.bringChildToFront(drawerView);
				mViewWithDrawer.requestLayout();
			}

			@Override
			public void onDrawerStateChanged(int newState) {

			}

		};
		// Starts with the indicator off and the drawer locked closed;
		// enableMenuDrawerButtonOnActionBar reverses both.
		mDrawerToggle.setDrawerIndicatorEnabled(false); // not changing home
		// icon
		mViewWithDrawer.setDrawerListener(mDrawerToggle);

		lockSlidingMenuDrawer();

		// The wrapped DrawerLayout becomes the real content; only this int overload adds the
		// drawer.
		super.setContentView(mViewWithDrawer);
	}

	@SuppressLint("InlinedApi")
	private DrawerLayout addANavigationDrawer(View mainView) {

		DrawerLayout dLayout = new DrawerLayout(this);

		FrameLayout frameLayout = new FrameLayout(this);
		frameLayout.addView(mainView);
		// Content sits at index 0 and the menu list at 1, so the drawer stacks above the content.
		dLayout.addView(frameLayout, 0); // add the layout to view with drawer

		MenuListView lstView = new MenuListView(this, dLayout);
		dLayout.addView(lstView, 1);

		dLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		return dLayout;
	}

	private ImageView getFooterImage() {

		ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.drawable.menu_logo);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(UIUtils.dipToPixels(getResources(), 100), RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		imageView.setLayoutParams(params);
		return imageView;
	}

	protected void enableMenuDrawerButtonOnActionBar() {
		enableMenuDrawerButtonOnActionBar(true);
	}

	protected void disableMenuDrawerButtonOnActionBar() {
		disableMenuDrawerButtonOnActionBar(true);
	}

	/**
	 * With changeIcon false only the lock mode changes; the no-argument versions pass true.
	 */
	protected void enableMenuDrawerButtonOnActionBar(boolean changeIcon) {

		if (changeIcon) {
			if (mDrawerToggle != null) {
				mDrawerToggle.setDrawerIndicatorEnabled(true); // changing home
				// icon
			}
		}

		unLockSlidingMenuDrawer();
	}

	protected void disableMenuDrawerButtonOnActionBar(boolean changeIcon) {

		if (changeIcon) {
			if (mDrawerToggle != null) {
				mDrawerToggle.setDrawerIndicatorEnabled(false); // changing home
				// icon
			}
		}

		lockSlidingMenuDrawer();
	}

	private void lockSlidingMenuDrawer() {
		mViewWithDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	private void unLockSlidingMenuDrawer() {
		mViewWithDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	protected void hideActionBarTitle() {
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	}

	protected boolean isSlidingMenuDrawerVisible() {
		// True while the menu is even partly open, unlike the fully open check in
		// onPrepareOptionsMenu.
		return mViewWithDrawer.isDrawerVisible(GravityCompat.START);
	}

}
