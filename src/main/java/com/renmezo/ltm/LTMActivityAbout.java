/*
 * Lists other apps built from a string array, opening each one's link in a viewer when tapped. It
 * also offers email and website buttons and a sliding drawer whose handle image follows its open
 * or closed state.
 */
package com.renmezo.ltm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class LTMActivityAbout extends Activity {

	private List<CustomModel> list = new ArrayList<CustomModel>();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The window feature is requested before setContentView, which is the order Android
		// requires; any failure is printed and the screen still opens.
		try {
			if (Build.VERSION.SDK_INT >= 14)
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);

		setTheme(android.R.style.Theme_Light);

		// entries come in groups of three per app
		String[] apps = getResources().getStringArray(R.array.text_apps);
		// The bound length - 2 keeps i + 2 in range, so only complete triples are used. With 7
		// entries, i takes 0 and 3, giving two models, and entry 6 is dropped.
		for (int i = 0; i < apps.length - 2; i = i + 3) {

			list.add(new CustomModel(apps[i], apps[i + 1], apps[i + 2]));

		}

		ListView listView = (ListView) findViewById(R.id.listView);

		listView.setAdapter(new CustomAdapter(this, list));
		Log.i("listttt", list + "");
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Any failure to start the viewer, such as no app handling the link, is caught and
				// reported with a toast.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(list.get(position).getLink()));
					startActivity(intent);

				} catch (Exception e) {
					Toast.makeText(getApplicationContext(),
							"Could not launch Android Market",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		Button buttonCancel = (Button) findViewById(R.id.buttonCancel);

		// Multiplies the cancel button's background by a fixed colour.
		buttonCancel.getBackground().setColorFilter(0xffcacaca,
				PorterDuff.Mode.MULTIPLY);

		SlidingDrawer slidingDrawer = (SlidingDrawer) findViewById(R.id.slidingDrawer);
		// The handle drawable is swapped on open and close so its image matches the drawer state.
		slidingDrawer.setOnDrawerOpenListener(new OnDrawerOpenListener() {
			public void onDrawerOpened() {
				Button handleButton = (Button) findViewById(R.id.handleButton);
				handleButton.setBackgroundResource(R.drawable.slider_expanded);
			}
		});
		slidingDrawer.setOnDrawerCloseListener(new OnDrawerCloseListener() {
			public void onDrawerClosed() {
				Button handleButton = (Button) findViewById(R.id.handleButton);
				handleButton.setBackgroundResource(R.drawable.slider);
			}
		});

	}

	/**
	 * The message/rfc822 type steers the chooser toward email apps; recipient and subject come
	 * from string resources.
	 */
	public void buttonEmailPressed(View view) {
		Intent intent = new Intent(Intent.ACTION_SEND);

		intent.putExtra(Intent.EXTRA_EMAIL,
				new String[] { getString(R.string.action_email) });
		intent.putExtra(Intent.EXTRA_SUBJECT,
				getString(R.string.action_subject));
		intent.setType("message/rfc822");
		startActivity(Intent.createChooser(intent, "Send email..."));

	}

	public void buttonVisitPressed(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(getString(R.string.action_url)));
		startActivity(intent);

	}

	public void buttonCancelPressed(View view) {
		SlidingDrawer slidingDrawer = (SlidingDrawer) findViewById(R.id.slidingDrawer);
		slidingDrawer.animateClose();
	}

}
