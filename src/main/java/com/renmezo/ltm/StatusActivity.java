/*
 * Fetches line status from two remote XML feeds, parses each into parallel string lists indexed by
 * row, and shows them in a list with a slide-out side menu and a detail panel. onCreate builds the
 * menu, fetches the current status through currentdetails, and wires the menu, swipe, row and
 * info-dialog listeners. Choosing the weekend entry runs thisweekends, whose getData downloads to
 * a cache file and then copies its results into the same lists the current view reads. A row tap
 * closes the menu if it is open and flips a ViewFlipper to a panel filled from those lists, and a
 * tap on that panel flips back. Static flags record which data was loaded last and whether each
 * parse finished, and blflag keeps a new panel animation from starting before the previous one
 * ends.
 */
package com.renmezo.ltm;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.renmezo.ltm.base.BaseActivity;
import com.mellabex.library.MellabexLib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class StatusActivity extends BaseActivity {
	Button btn_status;
	TextView tv_status;
	TextView tv_train;
	ListView lv_status;
	/**
	 * Selects which lists a plain row tap reads: 1 reads the list_now* lists and list_bgall_color,
	 * 2 reads the weekend lists. It is static, so its value outlives this activity instance.
	 */
	public static int flagchk=1;
	/**
	 * Set to 1 after the current data loads and to 0 after the weekend data loads. The weekend
	 * menu entry fetches only while it is 1, so choosing the weekend twice in a row keeps the
	 * lists already shown.
	 */
	static public int thischk_flag=0;
	/**
	 * Parallel lists filled by getDatanow, where index i of each describes the same row. Weekend
	 * loading replaces their contents with weekend data.
	 */
	public static ArrayList<String> list_nowstatus;
	public static ArrayList<String> list_nowmessage;
	public static ArrayList<String> list_nowname;
	ProgressDialog pd;
	TextView tv_header;
	LinearLayout first;
	ListView lvItemsLeft;
	RelativeLayout second;
	ScrollView third;

	Button btn_swipe;
	/**
	 * flag is the direction flaganimation takes next: false opens the menu and true closes it.
	 * blflag is true while a panel animation runs, and it is cleared by the onAnimationEnd
	 * listeners.
	 */
	boolean flag=false,rflag=false,blflag = false,brflag = false;
	LinearLayout main;

	/**
	 * Set to 1 while the menu panel is slid open. Row taps read it to close the panels before
	 * showing the detail view.
	 */
	public static int animation_flag=0;
	/**
	 * Set to 1 by a parser only after a full pass, then read and reset to 0 by onPostExecute. If
	 * the background work throws first, it stays 0 and the error toast shows instead.
	 */
	public static int datachk_now_flag=0;
	public static int datachk_this_flag=0;
	Animation downRAnimation,upRAnimation;
	Animation sdownRAnimation;
	Animation supRAnimation;

	Animation fdownAnimation;
	Animation fupAnimation;
	Animation fsdownAnimation;
	Animation fsupAnimation;
	ConnectionDetector cd;

	TextView tv_setmessage;
	ImageView iv_sign,iv_thirdview_sign;
	/**
	 * Parallel weekend lists filled in document order by getData. list_message comes from separate
	 * Message elements, so it lines up with the others by position only.
	 */
	ArrayList<String> list_train_name;
	ArrayList<String> list_bgall_color;
	ArrayList<String> list_text_color;	
	ArrayList<String> list_bg_color;
	ArrayList<String> list_status;
	ArrayList<String> list_message;
	Context cm;
	/**
	 * Side-menu entries. Their order fixes the positions handled in the lvItemsLeft click
	 * listener, so reordering them needs the same change there.
	 */
	public ArrayList<ListItems> items = new ArrayList<ListItems>();
	ListLazyAdapter adapter;
	Button btnLeft;
	/**
	 * Installed as lv_status's touch listener. The row click listener asks it afterwards whether
	 * the touch was a swipe and in which direction.
	 */
	final SwipeDetector swipeDetector = new SwipeDetector();
	int chk_flag=0;
private boolean isWeekend;
	/**
	 * True while the menu is open, so a left-to-right swipe only opens it and a right-to-left
	 * swipe only closes it.
	 */
	public boolean swipeTestflag = false;
	Button btn_info;
	ViewFlipper vflip;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The window feature has to be requested before any content is set, so this runs ahead of
		// super.onCreate and setContentView.
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_main);
		lv_status=(ListView)findViewById(R.id.lv_status);
		first = (LinearLayout)findViewById(R.id.layoutfirst);
		lvItemsLeft = (ListView)findViewById(R.id.list_firstView);
		second = (RelativeLayout)findViewById(R.id.layout_second);

		third=(ScrollView)findViewById(R.id.layotethird);
		btn_swipe=(Button)findViewById(R.id.btn_swipe);
		main = (LinearLayout)findViewById(R.id.main_layout);
		tv_setmessage=(TextView)findViewById(R.id.tv_setstatus);
		iv_thirdview_sign=(ImageView)findViewById(R.id.iv_setsign);
		tv_header=(TextView)findViewById(R.id.tv_set_header);
		btn_info=(Button)findViewById(R.id.btn_info);
		vflip = (ViewFlipper)findViewById(R.id.viewFlipper1);

		items = new ArrayList<ListItems>();
		list_bgall_color = new ArrayList<String>();
		items.add(new ListItems("Now", R.drawable.icon));
		items.add(new ListItems("This Weekend", R.drawable.icon));
		items.add(new ListItems("Tube Map", R.drawable.icon));
		items.add(new ListItems("More Apps", R.drawable.icon));
		items.add(new ListItems("Journey Planner", R.drawable.icon));
		// Added only when both checks pass. Otherwise the blank entry moves up to position 5.
		if(!isKindleFire())
		    if(android.os.Build.VERSION.SDK_INT > 13){
			items.add(new ListItems("London Taxi", R.drawable.icon));
		    }
		items.add(new ListItems("", R.drawable.icon));
		prepareList();

		// Permits network access on the calling thread under StrictMode.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
		StrictMode.setThreadPolicy(policy);
		cd = new ConnectionDetector(getApplicationContext());
		// Without a connection, none of the listeners below are attached and the panel animations
		// are never built.
		if (!cd.isConnectingToInternet()) {
			Toast.makeText(getApplicationContext(),"Sorry we can't work without Internet connection.", Toast.LENGTH_LONG).show();
		}
		else{
			//Calling Function of now
			currentdetails();
			btn_swipe.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The current value of flag decides whether this tap opens or closes the menu.
					flaganimation();


				}

			});



			btn_info.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Translucent full-screen dialog with website, email and cancel buttons. The
					// two action buttons check connectivity again at tap time, since it may have
					// changed since onCreate.
					final Dialog dialog = new Dialog(StatusActivity.this,android.R.style.Theme_Translucent_NoTitleBar);
					dialog.setContentView(R.layout.dialog_layout);
					Button btn_email = (Button)dialog.findViewById(R.id.dialog_info);
					Button btn_cancel = (Button)dialog.findViewById(R.id.dialog_cancel);
					Button btn_website = (Button)dialog.findViewById(R.id.dialog_website);

					btn_website.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							cd=new ConnectionDetector(getApplicationContext());
							if(!cd.isConnectingToInternet()){
							    Toast.makeText(getApplicationContext(), "Sorry we can't work without Internet connection.", Toast.LENGTH_LONG).show();

							}
							else
							{
								dialog.dismiss();
								Intent viewTwitter = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
								startActivity(viewTwitter);
							}
						}
					}); 

					btn_cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

					btn_email.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							cd=new ConnectionDetector(getApplicationContext());
							if(cd.isConnectingToInternet()){
								dialog.dismiss();
								final Intent _Intent = new Intent(android.content.Intent.ACTION_SEND);
								_Intent.setType("text/plain");
								_Intent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] { "support@mail.example" });
								_Intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
								_Intent.putExtra(android.content.Intent.EXTRA_TEXT, "");

								// Prefer the Gmail client to send the mail from.
								PackageManager pm = getPackageManager();
								List<ResolveInfo> matches = pm.queryIntentActivities(_Intent, 0);
								ResolveInfo best = null;
								// The loop keeps the last matching activity, not the first. With
								// no match, the intent stays implicit and the system picks the
								// handler.
								for (final ResolveInfo info : matches)
								    if (info.activityInfo.packageName.endsWith(".gm") ||  info.activityInfo.name.toLowerCase().contains("gmail"))
									best = info;
								if (best != null)
									_Intent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
								startActivity(_Intent);

							}
							else
							{
							    Toast.makeText(getApplicationContext(), "Sorry we can't work without Internet connection.", Toast.LENGTH_LONG).show();
							}

						}
					});
					dialog.show();
				}
			});
			// One listener is shared by the detail panel's parent, its message text and its scroll
			// view, so a tap anywhere on the panel returns to the list.
			View.OnClickListener thirdViewClick = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					revertThridView();

				}
			};
			findViewById(R.id.layotethirdParent).setClickable(true);
			findViewById(R.id.layotethirdParent).setOnClickListener(thirdViewClick);
			tv_setmessage.setOnClickListener(thirdViewClick);
			third.setClickable(true);
			third.setOnClickListener(thirdViewClick);

			lvItemsLeft.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override 
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// Any menu choice resets the swipe state to closed, matching the panels being
					// slid shut below.
					swipeTestflag=false;
					flag=false;
					if(position == 0){

						Log.i("Test1", "Inside Nowww");
						// Either flagchk 2 or an earlier weekend choice means the list shows other
						// data, so the current lines are fetched again before the menu closes.
						if(StatusActivity.flagchk==2){

							Log.i("Test1", "Inside if condition of Now");
							currentdetails();
							StatusActivity.flagchk=1;
						}
						if (isWeekend) {
							Log.i("Test1", "Inside if condition of Now");
							currentdetails();
							StatusActivity.flagchk=1;
							isWeekend = false;
						}
						first.startAnimation(fupAnimation);
						second.startAnimation(upRAnimation);


					}else if(position == 1){
						Log.i("Test1", "Inside this weekend");
						Log.i("this flagg", ""+thischk_flag);
						// Weekend data is fetched only when the current data was loaded last.
						// flagchk is set to 1 because onPostExecute copies the weekend lists into
						// the list_now* lists that flagchk 1 reads.
						if(StatusActivity.thischk_flag==1){

							Log.i("Test1", "Inside if condition of weekend");
							thisweekends();

							StatusActivity.thischk_flag=0;

						}

						first.startAnimation(fupAnimation);
						second.startAnimation(upRAnimation);
						StatusActivity.flagchk=1;
						isWeekend = true;


					}else if(position == 2){

						// Position 2 finishes this activity without starting another.
						finish();

					}else if(position == 3){

						Intent i = new Intent(getApplicationContext(),LTMActivityAbout.class);
						i.putExtra("value", "statusactivity");
						startActivity(i);
						finish();

					}else if(position == 4){

						Intent i = new Intent(getApplicationContext(),JourneyPlanner_Activity.class);
						i.putExtra("value", "statusactivity");
						startActivity(i);
						finish();


					}else if(position == 5){

						// The panels snap to their closed margins without animation before control
						// passes to the library's launcher.
						if(!isKindleFire()){
						    setLeftMargin(second,0,0);
						    setfLeftMargin(first, -250, 0);
						    MellabexLib.launchApp(StatusActivity.this);
						}


					}
				}
			});
			lv_status.setOnTouchListener(swipeDetector);
			lv_status.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

					// A swipe toggles the menu instead of choosing a row. flag is set first so
					// flaganimation moves in the swiped direction, and swipeTestflag stops it from
					// opening an open menu or closing a closed one.
					if(swipeDetector.swipeDetected()){
						if(SwipeDetector.swipedetectorstatus.equals("ltr")){
							flag=false;
							if(!swipeTestflag)
								flaganimation();
						}
						else if(SwipeDetector.swipedetectorstatus.equals("rtl")){
							flag=true;
							if(swipeTestflag)
								flaganimation();
						}

					}
					else{


						flag=false;


						// The colour is looked up by the tapped position. For current data these
						// are the fixed colours from currentdetails; after a weekend load they are
						// the copied feed colours.
						findViewById(R.id.layotethirdParent).setBackgroundColor(Color.parseColor(list_bgall_color.get(position)));
						if(StatusActivity.flagchk==1)
						{
							// "Minor Delays" shows the delay sign with the feed message, "Good
							// Service" shows fixed text with the good sign, and anything else
							// shows the third sign with the feed message. These checks ignore
							// case.
							if(list_nowstatus.get(position).equalsIgnoreCase("Minor Delays")){
								if(animation_flag == 1){
									first.startAnimation(fupAnimation);
									second.startAnimation(upRAnimation);
								}
								
								// Moves the ViewFlipper to its next child, the detail panel, with
								// the in-animation set just before showNext.
								vflip.setInAnimation(StatusActivity.this, R.anim.in_from_right);
								vflip.showNext();
								vflip.setInAnimation(StatusActivity.this, R.anim.out_to_left);
								
								tv_setmessage.setText(list_nowmessage.get(position));
								third.setBackgroundColor(Color.parseColor(list_bgall_color.get(position)));
								Log.i("Test1", "Called in Row 1 Color Code="+list_bgall_color.get(position));
								iv_thirdview_sign.setBackgroundResource(R.drawable.sign_delay);
							}else if(list_nowstatus.get(position).equalsIgnoreCase("Good Service")){
								
								if(animation_flag == 1){
									first.startAnimation(fupAnimation);
									second.startAnimation(upRAnimation);
								}
								
								vflip.setInAnimation(StatusActivity.this, R.anim.in_from_right);
								vflip.showNext();
								vflip.setInAnimation(StatusActivity.this, R.anim.out_to_left);
								
								tv_setmessage.setText("Good Service");
								third.setBackgroundColor(Color.parseColor(list_bgall_color.get(position)));
								iv_thirdview_sign.setBackgroundResource(R.drawable.sign);
								Log.i("Test1", "Called in Row 2 Color Code="+list_bgall_color.get(position) );
							}else
							{
								
								if(animation_flag == 1){
									first.startAnimation(fupAnimation);
									second.startAnimation(upRAnimation);
								}
								vflip.setInAnimation(StatusActivity.this, R.anim.in_from_right);
								vflip.showNext();
								vflip.setInAnimation(StatusActivity.this, R.anim.out_to_left);
								
								tv_setmessage.setText(list_nowmessage.get(position));
								third.setBackgroundColor(Color.parseColor(list_bgall_color.get(position)));
								iv_thirdview_sign.setBackgroundResource(R.drawable.shap);
								Log.i("Test1", "Called in Row 3 Color Code="+list_bgall_color.get(position));
							}

						}
						else if(StatusActivity.flagchk==2)
						{


							// These checks are case-sensitive, so "Minor delays" and "Minor
							// Delays" each need their own branch.
							if(list_status.get(position).equals("Minor delays")){
								
								if(animation_flag == 1){
									first.startAnimation(fupAnimation);
									second.startAnimation(upRAnimation);
								}
								
								vflip.setInAnimation(StatusActivity.this, R.anim.in_from_right);
								vflip.showNext();
								vflip.setInAnimation(StatusActivity.this, R.anim.out_to_left);
								tv_setmessage.setText(list_message.get(position));
								third.setBackgroundColor(Color.parseColor("#"+list_bg_color.get(position)));
								iv_thirdview_sign.setBackgroundResource(R.drawable.sign_delay);
								Log.i("Test1", "Called in Row 4 Color Code="+list_bgall_color.get(position));
							}else if(list_status.get(position).equals("Minor Delays")){
								if(animation_flag == 1){
									first.startAnimation(fupAnimation);
									second.startAnimation(upRAnimation);
								}
								vflip.setInAnimation(StatusActivity.this, R.anim.in_from_right);
								vflip.showNext();
								vflip.setInAnimation(StatusActivity.this, R.anim.out_to_left);
								tv_setmessage.setText(list_message.get(position));
								third.setBackgroundColor(Color.parseColor("#"+list_bg_color.get(position)));
								iv_thirdview_sign.setBackgroundResource(R.drawable.sign_delay);
								Log.i("Test1", "Called in Row 5 Color Code="+list_bgall_color.get(position));
							}else if(list_status.get(position).equals("Good service")){
								if(animation_flag == 1){
									first.startAnimation(fupAnimation);
									second.startAnimation(upRAnimation);
								}
								vflip.setInAnimation(StatusActivity.this, R.anim.in_from_right);
								vflip.showNext();
								vflip.setInAnimation(StatusActivity.this, R.anim.out_to_left);
								tv_setmessage.setText("Good service");
								third.setBackgroundColor(Color.parseColor("#"+list_bg_color.get(position)));
								iv_thirdview_sign.setBackgroundResource(R.drawable.sign);
								Log.i("Test1", "Called in Row 6 Color Code="+list_bgall_color.get(position));
							}else{
								if(animation_flag == 1){
									first.startAnimation(fupAnimation);
									second.startAnimation(upRAnimation);
								}
								vflip.setInAnimation(StatusActivity.this, R.anim.in_from_right);
								vflip.showNext();
								vflip.setInAnimation(StatusActivity.this, R.anim.out_to_left);
								tv_setmessage.setText(list_message.get(position));
								third.setBackgroundColor(Color.parseColor("#"+list_bg_color.get(position)));
								iv_thirdview_sign.setBackgroundResource(R.drawable.shap);
								Log.i("Test1", "Called in Row 7 Color Code="+list_bgall_color.get(position));
							}
						}
					}
				}
			});
			// The second panel slides right by 250 dips and rests at margins 250/-251, or slides
			// back and rests at 0/0. The first panel slides right by 251 dips to rest at 0, or
			// left by 251 to rest at -251.
			downRAnimation = LeftmakeAnimation(0,250,0,-251);
			upRAnimation = LeftmakeAnimation(0,-251,0,0);
			fdownAnimation = fLeftmakeAnimation(0,251,0,0);
			fupAnimation = fLeftmakeAnimation(0,-251,-251,0);
		}


	}

	private void revertThridView() {
		Log.d("AM", "revertThridView");
		// Leaving the detail view reloads the current data when flagchk shows that other lists are
		// in use.
		if(StatusActivity.flagchk==2){
			currentdetails();
			StatusActivity.flagchk=1;
		}
		// in_from_left is set before showPrevious so the list slides back in from the left.
		vflip.setInAnimation(StatusActivity.this, R.anim.in_from_left);
		vflip.showPrevious();
		vflip.setInAnimation(StatusActivity.this, R.anim.out_to_right);
		
	}

	/**
	 * True only for that manufacturer string together with either the exact model string or any
	 * model starting with the two-letter prefix checked.
	 */
	private boolean isKindleFire() {
		return (Build.MANUFACTURER.equals("Amazon")
				&& (Build.MODEL.equals("Kindle Fire")||Build.MODEL.startsWith("KF")));
	}


	private void currentdetails(){
		// Fourteen fixed background colours, one per row position. CustomFavoritesNow and the row
		// click read them by the same index as list_nowname, so their order must follow the order
		// in which rows arrive from the feed.
		list_bgall_color.clear();

		list_bgall_color.add("#894E24");
		list_bgall_color.add("#DC241F");
		list_bgall_color.add("#FFCE00");
		list_bgall_color.add("#007229");
		list_bgall_color.add("#D799AF");
		list_bgall_color.add("#868F98");
		list_bgall_color.add("#751056");
		list_bgall_color.add("#000000");
		list_bgall_color.add("#0019A8");
		list_bgall_color.add("#00BBB4");
		list_bgall_color.add("#00A0E2");
		list_bgall_color.add("#76D0BD");
		list_bgall_color.add("#003399");
		list_bgall_color.add("#00BBB4");

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				Log.i("Test1", "Now:Inside Async ");
				pd=new ProgressDialog(StatusActivity.this);
				pd.setMessage("Please wait while we get details");

				pd.setCancelable(false);
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
				StrictMode.setThreadPolicy(policy);
				pd.show();
				// Fresh lists are made on each load, so a repeat call does not append to old rows.
				// This is done on the UI thread before doInBackground fills them.
				list_nowname = new ArrayList<String>();
				list_nowstatus = new ArrayList<String>();
				list_nowmessage=new ArrayList<String>();
				super.onPreExecute();
			}
			@Override
			protected Void doInBackground(Void... params) {
				// Any exception from the fetch or parse ends here, leaving datachk_now_flag at 0.
				try {
					getDatanow("http://cloud.tfl.gov.uk/TrackerNet/LineStatus");
				} catch (Exception e) {
					e.printStackTrace();
				}



				return null;
			}

			@Override
			protected void onPostExecute(Void result) {


				super.onPostExecute(result);
				pd.dismiss();

				tv_header.setText("Now");
				// Marks the current data as loaded last, so choosing the weekend entry fetches
				// weekend data again.
				StatusActivity.thischk_flag=1;
				if(datachk_now_flag==1){
					Log.i("Test1", "Now:Inside dataChk_now_flag");
					// The adapter gets list_nowname; its getView reads the status and colour lists
					// by the same position.
					lv_status.setAdapter(new CustomFavoritesNow(StatusActivity.this,list_nowname));
					datachk_now_flag=0;
				}else{
					Toast.makeText(getApplicationContext(), "Internet connection error", 0).show();
				}

			}
		}.execute();


	}

	private void thisweekends(){
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				pd=new ProgressDialog(StatusActivity.this);
				pd.setMessage("Please wait while we get details");

				pd.setCancelable(false);
				pd.show();


				super.onPreExecute();
			}
			@Override
			protected Void doInBackground(Void... params) {
				// The weekend lists are recreated on the background thread before getData appends
				// to them.
				list_bg_color = new ArrayList<String>();
				list_text_color = new ArrayList<String>();
				list_train_name = new ArrayList<String>();
				list_status = new ArrayList<String>();
				list_message=new ArrayList<String>();

				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
				StrictMode.setThreadPolicy(policy);
				getData("http://www.tfl.gov.uk/tfl/businessandpartners/syndication/feed.aspx?email=user%40mail.example&feedId=1");
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {


				super.onPostExecute(result);
				pd.dismiss();


				tv_header.setText("This Weekend");
				StatusActivity.thischk_flag=0;
				// Copying into list_bgall_color, list_nowmessage and list_nowstatus lets the
				// flagchk 1 branch of the row click show weekend rows as if they were current
				// ones. Each list is cleared before the copy.
				if(datachk_this_flag==1){
					list_bgall_color.clear();
					list_bgall_color.addAll(list_bg_color);
					list_nowmessage.clear();
					list_nowmessage.addAll(list_message);
					list_nowstatus.clear();
					list_nowstatus.addAll(list_status);

					lv_status.setAdapter(new CustomFavorites(StatusActivity.this,list_train_name));
					datachk_this_flag=0;
				}else
				{
					Toast.makeText(getApplicationContext(), "Internet connection error", 0).show(); 
				}
			}
		}.execute();
	}

	/**
	 * With flag false, this slides the menu panel in and the content panel right; with flag true,
	 * both slide back. Calls made while blflag is set are dropped.
	 */
	protected void flaganimation() {
		brflag = true;
		if(!blflag)
		{
			if(!flag){
				animation_flag=1;
				first.startAnimation(fdownAnimation);
				second.startAnimation(downRAnimation);
				swipeTestflag=true;
				flag = true;
			}
			else if(flag){
				animation_flag = 0;
				first.startAnimation(fupAnimation);
				second.startAnimation(upRAnimation);
				swipeTestflag=false;
				flag = false; 
			}
			// Reset to false in the end listeners of both animation builders, which re-enables
			// this method.
			blflag = true;
		}
	}

	/**
	 * This Function is used for get data of now for TFL Client.
	 * @param _url
	 */
	public void getDatanow(String _url) {
		NodeList nodelist  = null;
		Document doc;
		try {URL url;
		url = new URL(_url);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		// Parses straight from the URL stream, without the cache file that getData uses.
		doc = db.parse(new InputSource(url.openStream()));
			nodelist = doc.getElementsByTagName("LineStatus");
		} catch (Exception e1) {
			e1.printStackTrace();
		}


		// Each LineStatus element yields one message, one name per Line descendant and one status
		// per direct Status child. The three lists stay aligned only when each entry holds exactly
		// one of each.
		for (int i = 0; i < nodelist.getLength(); i++){
			Node node = nodelist.item(i);
			Element Te = (Element) node;

			list_nowmessage.add(Te.getAttribute("StatusDetails"));
			
			Log.i("Now Message", ""+list_nowmessage);
			NodeList ttLine = null;
			try {

				ttLine = Te.getElementsByTagName("Line");
				for(int j=0;j<ttLine.getLength();j++){
					
					Node nNode = ttLine.item(j);
					Element eElement = (Element) nNode;
					list_nowname.add(eElement.getAttribute("Name"));

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			NodeList ttStatus;
			try {

				ttStatus = Te.getElementsByTagName("Status");
				for(int j=0;j<ttStatus.getLength();j++){
					
					Node nNode = ttStatus.item(j);
					// only the direct status of this LineStatus entry
					if(nNode.getParentNode().getNodeName().equals("LineStatus")){
						Element eElement = (Element) nNode;
						list_nowstatus.add(eElement.getAttribute("Description"));
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// Reached only after the whole loop, so a parse that throws part-way leaves the flag at 0.
		datachk_now_flag=1;

	}

	/**
	 * This is list preparation function for left side panel.
	 */

	private void prepareList(){
		// Binds the menu entries built in onCreate to the side list.
		adapter = new ListLazyAdapter(StatusActivity.this,items); 
		lvItemsLeft.setAdapter(adapter);
	}

	/**
	 * Builds the slide animation of the second panel; on end its margins are set to left/right.
	 */
	
	private TranslateAnimation LeftmakeAnimation(int oldLeftMargin, int newLeftMargin,final int left,final int right) {
		// Translates along x only, from the old to the new offset converted to pixels. The
		// translation moves only the drawing, so the end listener makes the shift permanent by
		// setting margins.
		TranslateAnimation animation = new TranslateAnimation(
				dipsToPixels(oldLeftMargin), dipsToPixels(newLeftMargin), 0.0f,
				0.0f);
		animation.setDuration(250);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// After the animation ends, the margins are applied and blflag is cleared so
				// flaganimation accepts the next toggle.
				second.clearAnimation();
				setLeftMargin(second,left,right);
				blflag = false;
				brflag = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}
		});

		return animation;
	}

	/**
	 * Sets the margins of the second panel in dips.
	 */
	private void setLeftMargin(View view, int leftDip,int rightDip) {
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) second
				.getLayoutParams();

		// The left margin uses leftDip-1, so a left of 250 gives 249 dips; at density 2.0 that is
		// (int)(249*2+0.5) = 498 px. The margins are read from second while requestLayout goes to
		// the passed view, and every caller passes second.
		layoutParams.leftMargin = dipsToPixels(leftDip-1);
		layoutParams.rightMargin = dipsToPixels(rightDip);


		view.requestLayout();

	}


	/**
	 * Same as LeftmakeAnimation, but the end listener clears and repositions the menu panel
	 * through setfLeftMargin.
	 */
	private TranslateAnimation fLeftmakeAnimation(int oldLeftMargin, int newLeftMargin,final int left,final int right) {
		TranslateAnimation animation = new TranslateAnimation(
				dipsToPixels(oldLeftMargin), dipsToPixels(newLeftMargin), 0.0f,
				0.0f);
		animation.setDuration(250);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				first.clearAnimation();
				setfLeftMargin(first,left,right);
				blflag = false;
				brflag = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}
		});

		return animation;
	}

	/**
	 * Sets the margins of the first panel in dips.
	 */
	private void setfLeftMargin(View view, int leftDip,int rightDip) {
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) first
				.getLayoutParams();
		// There is no 1-dip offset here. A left of -250 at density 1.5 gives (int)(-375+0.5) =
		// -374 px, because the cast truncates toward zero.
		layoutParams.leftMargin = dipsToPixels(leftDip);
		layoutParams.rightMargin = dipsToPixels(rightDip);

		view.requestLayout();

	}

	/**
	 * Downloads a file from a given URL and stores it in a local file. It uses
	 * streaming so that it can handle very large files.
	 * 
	 * @param url
	 *            of the file to download
	 */
	private File downloadFile(String url) throws Exception {
		// The cache file name is always the same, so each download replaces the previous one;
		// opening the FileOutputStream truncates it.
		File file = new File(getCacheDir(), "stream.xml");

		if (!file.exists()) {
			file.createNewFile();
		}
		HttpClient client = new DefaultHttpClient();
		try {
		HttpGet get = new HttpGet(url);
		HttpResponse response = client.execute(get);

		HttpEntity entity = response.getEntity();
		// With no entity, the file is returned unchanged, holding whatever an earlier download
		// left or nothing.
		if (entity != null) {
			entity.getContentLength();
			InputStream is = entity.getContent();
			try {
			FileOutputStream fos = new FileOutputStream(file);
			try {
			int count;
			int BUFFER_SIZE = 2048;
			byte data[] = new byte[BUFFER_SIZE];
			// Copies in 2048-byte chunks until read returns a count of zero or less, flushing
			// after each chunk.
			while ((count = is.read(data)) > 0) {
				fos.write(data, 0, count);
				fos.flush();
			}
			} finally {
				fos.close();
			}
			} finally {
				is.close();
			}
		}
		} finally {
			// The finally block shuts down the connection manager even if the request or the copy
			// throws.
			client.getConnectionManager().shutdown();
		}
		return file;
	}


	/**
	 * This Function is used for parse the data of application. and this data for This weekend and the default page.
	 * @param _url
	 */
	public void getData(String _url) {
		NodeList nodelist = null,nodelist1 = null;
		File xmlfile = null;
		URL url;
		
		try {
			// If the download fails, xmlfile stays null. Both parses below then throw inside their
			// own try blocks, nodelist and nodelist1 stay null, and datachk_this_flag is not set.
			xmlfile = downloadFile(_url);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			url = new URL(_url);
			Log.d("Status URL","URL: "+_url);
			// The file is parsed twice, once for each element name.
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			 
			Document doc = db.parse(xmlfile);
			nodelist  =doc.getElementsByTagName("Line");

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			url = new URL(_url);
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = db.parse(xmlfile);
			nodelist1  =doc.getElementsByTagName("Message");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(nodelist1!=null){
			for(int i=0;i<nodelist1.getLength();i++){

				Node nodee = nodelist1.item(i);
				Element Te = (Element) nodee;
				// The blank default is kept when the Message has no Text child or that child has
				// no text node.
				String _message = " ";
				try {
					NodeList tt = Te.getElementsByTagName("Text");

					NodeList Tnode = tt.item(0).getChildNodes();
					_message = Tnode.item(0).getNodeValue();
				} catch (Exception e) {
				}
				list_message.add(_message);
			}
		}

		if(nodelist!=null)
		{
			// Only this list is cleared here; the other three weekend lists are recreated by
			// thisweekends just before this call.
			list_bg_color.clear();
			for(int i=0;i<nodelist.getLength();i++){

				Node node = nodelist.item(i);
				Element Te = (Element) node;

				String _title = " ";
				try {
					NodeList tt = Te.getElementsByTagName("Name");

					NodeList Tnode = tt.item(0).getChildNodes();
					_title = Tnode.item(0).getNodeValue();
				} catch (Exception e) {
				}

				String _textcolor = null;
				try {

					// All child node values are concatenated, so text split across several nodes
					// is joined. A missing Colour leaves a single space.
					StringBuffer buf = new StringBuffer();
					NodeList ll = Te.getElementsByTagName("Colour");

					NodeList Lnode = ll.item(0).getChildNodes();
					for(int j=0;j<Lnode.getLength();j++){
						Node n=Lnode.item(j);
						buf.append(n.getNodeValue());

					}
					_textcolor = buf.toString();
				} catch (Exception e) {
					_textcolor = " ";
					e.printStackTrace();
				}

				// Used when BgColour is missing. The "#" is added below, so it reaches
				// Color.parseColor as a full colour string.
				String _backcolor = "FFFFFF";
				try {
					StringBuffer buf = new StringBuffer();
					NodeList dd = Te.getElementsByTagName("BgColour");

					NodeList Dnode = dd.item(0).getChildNodes();
					for(int j=0;j<Dnode.getLength();j++){
						Node n=Dnode.item(j);
						buf.append(n.getNodeValue());

					}
					_backcolor = buf.toString();
				} catch (Exception e) {
				}

				String _status = " ";
				try {
					StringBuffer buf = new StringBuffer();
					NodeList dd = Te.getElementsByTagName("Text");

					NodeList Snode = dd.item(0).getChildNodes();
					for(int j=0;j<Snode.getLength();j++){
						Node n=Snode.item(j);
						buf.append(n.getNodeValue());

					}
					_status = buf.toString();
				} catch (Exception e) {
				}

				list_train_name.add(_title);
				list_text_color.add(_textcolor);
				// Stored with a leading "#" so Color.parseColor can read it directly in
				// CustomFavorites.
				list_bg_color.add("#"+_backcolor);
				list_status.add(_status);
			}
			// Set whenever the Line list was found, even if it held no elements.
			datachk_this_flag=1;
		}

	}
	@Override
	public void onStart() {
		super.onStart();
		try {
			// The same report is sent from onStart and onStop. Failures are logged and ignored so
			// they never block the lifecycle call.
			sendAnalyticsReport("StatusActivity");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		try {
			sendAnalyticsReport("StatusActivity");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Row adapter for weekend data. Each row's icon, status and background come from the
	 * activity's weekend lists by position, and its name from the list passed to the constructor.
	 */
	public class CustomFavorites extends ArrayAdapter<String> {
		private final Context context;
		private final List<String> list_train_name;

		public CustomFavorites(Context context, List<String> list_train_name) {
			super(context, R.layout.status_rowview, list_train_name);
			this.context = context;
			this.list_train_name = list_train_name;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {


			// A new row is inflated on every call; convertView is not reused.
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View rowView = inflater.inflate(R.layout.status_rowview, parent,
					false);
			ImageView iv = (ImageView)rowView.findViewById(R.id.iv_sign);
			// These assign the activity's tv_status and tv_train fields, so after drawing they
			// point at the last row built.
			tv_status = (TextView)rowView.findViewById(R.id.tv_train_status);
			tv_train = (TextView)rowView.findViewById(R.id.tv_train);
			// An empty status list falls back to the good-service sign. Otherwise the checks
			// ignore case, so the first two branches match the same strings.
			if(list_status.size() > 0){
				if(list_status.get(position).equalsIgnoreCase("Minor delays")){
					iv.setBackgroundResource(R.drawable.sign_delay);
				}else if(list_status.get(position).equalsIgnoreCase("Minor Delays")){
					iv.setBackgroundResource(R.drawable.sign_delay);
				}else if(list_status.get(position).equalsIgnoreCase("Good service")){
					iv.setBackgroundResource(R.drawable.sign);
				}else
				{
					iv.setBackgroundResource(R.drawable.shap);
				}
			}else{
				iv.setBackgroundResource(R.drawable.sign);
			}
			rowView.setBackgroundColor(Color.parseColor(list_bg_color.get(position)));
			tv_status.setText(list_status.get(position));
			tv_train.setText(list_train_name.get(position));
			return rowView;
		}
	}

	/**
	 * Row adapter for current data. The colour comes from list_bgall_color, and the icon from an
	 * exact, case-sensitive match on list_nowstatus.
	 */
	public class CustomFavoritesNow extends ArrayAdapter<String> {
		private final Context context;
		private final List<String> list_nowname;

		public CustomFavoritesNow(Context context, List<String> list_nowname) {
			super(context, R.layout.status_rowview, list_nowname);
			this.context = context;
			this.list_nowname = list_nowname;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {


			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View rowView = inflater.inflate(R.layout.status_rowview, parent,
					false);
			ImageView iv = (ImageView)rowView.findViewById(R.id.iv_sign);
			tv_status = (TextView)rowView.findViewById(R.id.tv_train_status);
			tv_train = (TextView)rowView.findViewById(R.id.tv_train);

			// The row position indexes the fixed colours that currentdetails sets, or the copied
			// weekend colours after a weekend load.
			rowView.setBackgroundColor(Color.parseColor(list_bgall_color.get(position)));
			if(list_nowstatus.size() > 0){
				if(list_nowstatus.get(position).equals("Minor Delays")){
					iv.setBackgroundResource(R.drawable.sign_delay);
				}else if(list_nowstatus.get(position).equals("Good Service")){
					iv.setBackgroundResource(R.drawable.sign);
				}else
				{
					iv.setBackgroundResource(R.drawable.shap);
				}
			}else{
				iv.setBackgroundResource(R.drawable.sign);
			}
			tv_status.setText(list_nowstatus.get(position));
			tv_train.setText(list_nowname.get(position));
			return rowView;
		}
	}
	/**
	 * Rounds by adding 0.5 before the int cast; for example, 250 dips at density 1.5 is
	 * (int)(375.5) = 375 px. Negative values round toward zero instead.
	 */
	private int dipsToPixels(int dips) {
		float scale = getResources().getDisplayMetrics().density;
		int pixels = (int) (dips * scale + 0.5f);
		return pixels;
	}

	@Override
	public void onBackPressed() {
		// Only delegates, so back keeps its default behaviour and finishes the activity.
		super.onBackPressed();
	}
}
