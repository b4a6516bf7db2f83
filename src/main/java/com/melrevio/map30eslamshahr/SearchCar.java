/*
 * Runs the ride request screen. RequestRideTask posts the trip details held in DataService, then
 * either ends at once on a result code or receives a list of candidate drivers and shows up to
 * four of them. searchNext asks those drivers one at a time through ChooseDriverTask and shows a
 * 40-second countdown from a Timer whose ticks are posted to the main thread; a refusal moves to
 * the next driver, and running out of drivers calls goEnd, which cancels the request. State is
 * shared through this activity's fields (drivers, svrID, searchNo, ip) and through DataService
 * statics, which an accepted driver fills before the activity finishes with RESULT_OK; cancels go
 * out through BackTask.
 */
package com.melrevio.map30eslamshahr;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchCar extends AppCompatActivity {
	/**
	 * Request body of the last svr2 post, built in RequestRideTask.
	 */
	public String params="";
	/**
	 * Server id for this request as text; set from the svr2 reply's id and sent as svrid with each
	 * svrchoose post.
	 */
	public String svrID="";
	/**
	 * When non-empty, BackTask posts straight to this host instead of through DataService.post;
	 * goEnd and ChooseDriverTask clear it.
	 */
	public String ip="";
	/**
	 * Candidate drivers from the svr2 reply, asked in array order; entries are read for Name,
	 * Code, CarTyp, CarColor, ID and IP.
	 */
	public JSONArray drivers;
	/**
	 * Number of drivers asked so far, 1-based once searching starts; it also picks the row that
	 * shows status and countdown, with 4 and above all using the fourth row.
	 */
	int searchNo=0;
	/**
	 * Created with the activity on the main thread, so runnables posted from the Timer thread run
	 * where views may be touched.
	 */
	final Handler myHandler = new Handler();
	TextView driver1StatusT,driver1TimeT,driver2StatusT,driver2TimeT,driver3StatusT,driver3TimeT,driver4StatusT,driver4TimeT;
	/**
	 * Seconds left in the countdown shown for the driver being asked.
	 */
	int cnt=0;
	Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchcar);
		// Fonts and hidden rows must be set up before the ride task starts, because its result
		// fills and reveals rows.
		init();
		// From API 11 the default executor is serial, so the thread pool lets this task, image
		// downloads and long svrchoose posts run side by side instead of queueing behind each
		// other.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new RequestRideTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new RequestRideTask().execute();
	}
	/**
	 * True between onResume and onPause; result handlers show a dialog only while the screen is
	 * visible and otherwise fall back to a toast or a plain finish.
	 */
	boolean isInside=false;
	@Override
	public void onResume() {
		super.onResume();
		isInside =true;
	}
	@Override
	public void onPause() {
		super.onPause();
		isInside =false;
	}
	public void backClick(View v)
	{
		goBack();
	}
	private void init()
	{
		((TextView)findViewById(R.id.titleT)).setTypeface(DataService.Roya);
		((TextView)findViewById(R.id.desT)).setTypeface(DataService.Roya);

		// Kept as fields because searchNext, the countdown and the choose result update them
		// repeatedly.
		driver1TimeT=(TextView)findViewById(R.id.driver1TimeT);
		driver2TimeT=(TextView)findViewById(R.id.driver2TimeT);
		driver3TimeT=(TextView)findViewById(R.id.driver3TimeT);
		driver4TimeT=(TextView)findViewById(R.id.driver4TimeT);
		driver1StatusT=(TextView)findViewById(R.id.driver1StatusT);
		driver2StatusT=(TextView)findViewById(R.id.driver2StatusT);
		driver3StatusT=(TextView)findViewById(R.id.driver3StatusT);
		driver4StatusT=(TextView)findViewById(R.id.driver4StatusT);
		driver1TimeT.setTypeface(DataService.Yekan);
		driver2TimeT.setTypeface(DataService.Yekan);
		driver3TimeT.setTypeface(DataService.Yekan);
		driver4TimeT.setTypeface(DataService.Yekan);
		driver1StatusT.setTypeface(DataService.Roya);
		driver2StatusT.setTypeface(DataService.Roya);
		driver3StatusT.setTypeface(DataService.Roya);
		driver4StatusT.setTypeface(DataService.Roya);
		((TextView)findViewById(R.id.driver1NameT)).setTypeface(DataService.Roya);
		((TextView)findViewById(R.id.driver2NameT)).setTypeface(DataService.Roya);
		((TextView)findViewById(R.id.driver3NameT)).setTypeface(DataService.Roya);
		((TextView)findViewById(R.id.driver4NameT)).setTypeface(DataService.Roya);
		((TextView)findViewById(R.id.driver1DistanceT)).setTypeface(DataService.Roya);
		((TextView)findViewById(R.id.driver2DistanceT)).setTypeface(DataService.Roya);
		((TextView)findViewById(R.id.driver3DistanceT)).setTypeface(DataService.Roya);
		((TextView)findViewById(R.id.driver4DistanceT)).setTypeface(DataService.Roya);
		// All rows start hidden; RequestRideTask reveals one per returned driver, up to four.
		findViewById(R.id.driver1L).setVisibility(View.GONE);
		findViewById(R.id.driver2L).setVisibility(View.GONE);
		findViewById(R.id.driver3L).setVisibility(View.GONE);
		findViewById(R.id.driver4L).setVisibility(View.GONE);
		findViewById(R.id.driver2Line).setVisibility(View.GONE);
		findViewById(R.id.driver3Line).setVisibility(View.GONE);
		findViewById(R.id.driver4Line).setVisibility(View.GONE);
	}
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// Back is consumed so that leaving always goes through the cancel confirmation.
		if (keyCode==KeyEvent.KEYCODE_BACK)
		{
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode,event);
	}
	/**
	 * Asks for confirmation; on the first button, if a server request id is held it sends a cancel
	 * with did=0 and clears the id, then finishes in both cases.
	 */
	public void goBack()
	{
		DataService.showAlert(SearchCar.this,"انصراف از سرويس","مطمئن به انصراف از سرويس هستيد؟","بله","خير",new DataService.DialogInterface() {
			@Override
			public void onDialogFinished(int bNo) {
				if (bNo==1) {
					// The id is positive only after a reply carrying a driver list or a driver set
					// it, so before that there is nothing on the server to cancel.
					if (DataService.svrID>0) {
						String p = "svr=" + String.valueOf(DataService.svrID) + "&id=" + DataService.idS + "&did=" + 0;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							new BackTask("cancel", p).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						else
							new BackTask("cancel", p).execute();
						DataService.svrID = 0;
						// Setting searchNo to 20 puts it past any list of fewer than 20 drivers,
						// so a choose result that still arrives takes the end-of-list branch
						// instead of asking another driver.
						searchNo=20;
						finish();
					}
					else
					{
						searchNo=20;
						finish();
					}
				}
			}
		});
	}

	/**
	 * Advances to the next driver: increments searchNo, marks that row as awaiting approval,
	 * starts ChooseDriverTask for drivers[searchNo-1] and restarts the countdown. Example: with
	 * three drivers, calls 1, 2 and 3 ask indexes 0, 1 and 2 and use rows 1 to 3.
	 */
	public void searchNext()
	{
		searchNo++;
		if (searchNo==1)
		{
			driver1StatusT.setText(getString(R.string.needOK));
			findViewById(R.id.driver1L).setBackgroundResource(R.drawable.panel);
		}
		else if (searchNo==2)
		{
			driver2StatusT.setText(getString(R.string.needOK));
			findViewById(R.id.driver2L).setBackgroundResource(R.drawable.panel);
		}
		else if (searchNo==3)
		{
			driver3StatusT.setText(getString(R.string.needOK));
			findViewById(R.id.driver3L).setBackgroundResource(R.drawable.panel);
		}
		else
		{
			driver4StatusT.setText(getString(R.string.needOK));
			findViewById(R.id.driver4L).setBackgroundResource(R.drawable.panel);
		}
		// If the task cannot be started, the search ends as if no driver answered.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				new ChooseDriverTask(searchNo - 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				new ChooseDriverTask(searchNo - 1).execute();
		}
		catch (Exception ex)
		{
			goEnd();
			return;
		}
		// A timer failure is ignored; the timer only drives the countdown display, not the search.
		try {
			startTimer();
		}
		catch (Exception ex)
		{

		}
	}
	/**
	 * Each call makes a fresh Timer, so the previous one must be stopped first; ChooseDriverTask's
	 * onPostExecute does this before calling searchNext.
	 */
	public void startTimer()
	{
			timer = new Timer();
			cnt=40;
			// First tick after one second, then every second; ticks run on the Timer's own thread,
			// hence the hop through myHandler.
			timer.schedule(new TimerTask() {
					@Override
					public void run() {
						UpdateGUI();
					}
				}, 1000, 1000);
	}

	/**
	 * The null check makes a second call do nothing, so both the countdown's end and
	 * ChooseDriverTask can call it.
	 */
	public void stopTimer(){
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	private void UpdateGUI() {
		myHandler.post(myRunnable);
	}
	/**
	 * Decrements cnt and writes it into the current driver's row. Starting from 40 it shows 39, 38
	 * and so on, and cancels the timer once it shows 1, which makes 39 ticks in all.
	 */
	final Runnable myRunnable = new Runnable() {
		public void run() {
			cnt--;
			if (searchNo==1)
			{
				driver1StatusT.setText(getString(R.string.needOK));
				driver1TimeT.setText(String.valueOf(cnt));
			}
			else if (searchNo==2)
			{
				driver2StatusT.setText(getString(R.string.needOK));
				driver2TimeT.setText(String.valueOf(cnt));
			}
			else if (searchNo==3)
			{
				driver3StatusT.setText(getString(R.string.needOK));
				driver3TimeT.setText(String.valueOf(cnt));
			}
			else
			{
				driver4StatusT.setText(getString(R.string.needOK));
				driver4TimeT.setText(String.valueOf(cnt));
			}
			if (cnt<=1)
				stopTimer();
		}
	};
	/**
	 * Ends the search with no driver. Clearing ip routes the cancel through DataService.post, the
	 * cancel carries the current DataService.svrID, which is then reset, and the user is told
	 * before the activity finishes.
	 */
	public void goEnd()
	{
		ip="";
		String p = "svr=" + String.valueOf(DataService.svrID) + "&id=" + DataService.idS + "&did=" + 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new BackTask("cancel", p).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new BackTask("cancel", p).execute();
		DataService.svrID = 0;
		if (isInside) {
			DataService.showAlert(SearchCar.this, "خودرو موجود نيست", "متاسفانه در محدوده شما هيچ خودرويي برای سرويس دهی پاسخگو نيست! ", "بله", "", new DataService.DialogInterface() {
				@Override
				public void onDialogFinished(int bNo) {
					finish();
				}
			});
		}
		else {
			Toast.makeText(SearchCar.this, "متاسفانه در محدوده شما هيچ خودرويي برای سرويس دهی پاسخگو نيست!", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/////////RequestRideTask/////////////////////////
	class RequestRideTask extends AsyncTask<String, String, String> {
		/**
		 * Spinner shown while svr2 runs; it is not cancelable, so it cannot be dismissed with back
		 * while the request is in flight.
		 */
		ProgressDialog progDailog;
		public RequestRideTask() {

		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progDailog = new ProgressDialog(SearchCar.this);
			progDailog.setMessage("در حال جستجوی نزديکترين خودرو ...");
			progDailog.setIndeterminate(false);
			progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDailog.setCancelable(false);
			// show can throw once the activity window is gone; that error is ignored.
			try {
				progDailog.show();
			} catch (Exception ex) {
			}
		}
		/**
		 * Raw svr2 reply, kept so that onPostExecute can parse it again for code -4.
		 */
		String s = "";
		int resCode = 0;
		/**
		 * Builds and sends the trip request only when no request id is held; otherwise nothing is
		 * sent and resCode stays 0, which onPostExecute reports as a server error. Free text
		 * passes through DataService's helpers and then UTF-8 URL encoding, while coordinates,
		 * weight, type, price, offcode and id are sent as they are.
		 */
		@Override
		protected String doInBackground(String... aurl) {
			try {
				resCode = 0;
				if (DataService.svrID==0) {
					params = "fromlat=" + String.valueOf(DataService.fromLat) + "&fromlng=" + String.valueOf(DataService.fromLng) + "&weight=" + DataService.weight + "&value=" + URLEncoder.encode(DataService.setInputPostParam(DataService.value), "UTF-8") + "&fromAddress=" + URLEncoder.encode(DataService.SetPrNumbers(DataService.setInputPostParam(DataService.fromAddress)), "UTF-8") + "&tolat=" + String.valueOf(DataService.toLat) + "&tolng=" + String.valueOf(DataService.toLng) + "&toAddress=" + URLEncoder.encode(DataService.SetPrNumbers(DataService.setInputPostParam(DataService.toAddress)), "UTF-8")+"&to2lat=" + String.valueOf(DataService.to2Lat) + "&to2lng=" + String.valueOf(DataService.to2Lng) + "&to2Address=" + URLEncoder.encode(DataService.SetPrNumbers(DataService.setInputPostParam(DataService.to2Address)), "UTF-8") + "&t=" + String.valueOf(DataService.carType) + "&price=" + DataService.myFinalPrice + "&offcode=" + String.valueOf(DataService.offCode) + "&id=" + DataService.idS;
					if (DataService.willBack)
						params+="&willback=1";
					else
						params+="&willback=0";
					// minInc -1 sends min=n; any other value sends the entry at that index of
					// minNames, falling back to n if encoding fails.
					if (DataService.minInc==-1)
						params+="&min=n";
					else
					{
						try {
							params+="&min="+URLEncoder.encode(DataService.minNames[DataService.minInc],"UTF-8");
						}
						catch (UnsupportedEncodingException ex)
						{
							params+="&min=n";
						}
					}
					resCode=0;
					s = DataService.post("svr2", params, 0);
					// A reply without braces counts as failure, and resCode stays 0.
					if (s.length()==0 || !s.contains("{") || !s.contains("}"))
						return null;
					try {
						// Parses only the span from the first { to the last }, dropping any text
						// around the JSON; a parse error or a missing res resets resCode to 0.
						JSONObject r = new JSONObject(s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1));
						resCode=r.getInt("res");
						// drivers and id are optional; when absent, drivers and svrID keep their
						// earlier values.
						if (r.has("drivers"))
							drivers = r.getJSONArray("drivers");
						if (r.has("id"))
						{
							svrID=String.valueOf(r.getInt("id"));
							DataService.ServerSvrID=r.getInt("id");
						}
					} catch (Exception ex) {
						resCode=0;
						return null;
					}
				}
				}
			catch (UnsupportedEncodingException e) {

			}
			return null;
		}
		/**
		 * Maps resCode to an outcome. -4 copies a driver from the reply and finishes with
		 * RESULT_OK; -3, -2, -1 and 0 show a message and finish, and the -2 and -1 dialogs also
		 * offer a phone call; any other code shows the driver list and starts asking.
		 */
		@Override
		protected void onPostExecute(String args)
		{
			super.onPostExecute(args);
			// The held id is cleared first; only the -4 and driver-list branches set it again.
			DataService.svrID=0;
			try {
				if (progDailog != null)
					progDailog.dismiss();
			}catch (Exception ex)
			{

			}
			try {
				if (resCode == -4) {
					try {
						JSONObject r1 = new JSONObject(s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1));
						DataService.svrID = r1.getInt("id");
						DataService.ServerSvrID = r1.getInt("id");
						// ServerSvrID takes serverID when the reply has it, and id otherwise.
						if (r1.has("serverID"))
							DataService.ServerSvrID = r1.getInt("serverID");
						JSONObject r = r1.getJSONObject("driver");
						DataService.driverID = r.getInt("ID");
						DataService.AjancID = r.getInt("AjancID");
						DataService.driverCode = r.getInt("Code");
						DataService.driverCar = r.getString("CarTyp");
						DataService.driverColor = r.getString("CarColor");
						DataService.driverPelak = r.getString("Pelak");
						DataService.driverName = r.getString("Name");
						DataService.ajancName = r.getString("AjancName");
						DataService.ajancPhone = r.getString("Phone");
						DataService.driverMobile = r.getString("Mobile");
						DataService.ClientIP = r.getString("IP");
					} catch (JSONException ex) {

					}
					// Marked as started even if a driver field was missing; fields read before the
					// missing one keep their new values.
					DataService.serviceStarted = true;
					setResult(RESULT_OK);
					finish();
				} else if (resCode == -3) {
					if (isInside) {
						DataService.showAlert(SearchCar.this, "عدم سرويس دهی", "متاسفانه امکان سرويس دهی به شما وجود ندارد. سيستم به دليل سرويس های کنسل شده زياد شما را بلاک کرده است. اگر فکر می کنيد که اشتباه شده است لطفا با پشتيبانی تماس بگيريد تا رفع بلاک شويد.", "بله", "", new DataService.DialogInterface() {
							@Override
							public void onDialogFinished(int bNo) {
									finish();
							}
						});
					}else {
						Toast.makeText(SearchCar.this,"متاسفانه امکان سرويس دهی به شما وجود ندارد. سيستم به دليل سرويس های کنسل شده زياد شما را بلاک کرده است. اگر فکر می کنيد که اشتباه شده است لطفا با پشتيبانی تماس بگيريد تا رفع بلاک شويد.",Toast.LENGTH_LONG).show();
						finish();
					}

				} else if (resCode == -2) {
					if (isInside) {
						DataService.showAlert(SearchCar.this, "عدم پاسخگویی", "متاسفانه در محدوده شما هيچ خودرويي پاسخگو نيست! می توانيد با انتخاب گزينه تماس تلفنی ، بصورت تلفنی از ما سرويس بگيريد", "بله", "تماس تلفنی", new DataService.DialogInterface() {
							@Override
							public void onDialogFinished(int bNo) {
								// Button 2 opens the dialer with the support number before the
								// activity finishes.
								if (bNo == 2) {
									Intent callIntent = new Intent(Intent.ACTION_VIEW);
									callIntent.setData(Uri.parse("tel:" + DataService.supportCall));
									startActivity(callIntent);
								}
								finish();
							}
						});
					}
					else
					finish();
				} else if (resCode == -1) {
					if (isInside) {
						DataService.showAlert(SearchCar.this, "خودرو موجود نيست", "متاسفانه در محدوده شما هيچ خودرويي برای سرويس دهی وجود ندارد! می توانيد بصورت تلفنی از ما سرويس بگيريد. برای اينکار گزينه تماس تلفنی را انتخاب کنيد", "بله", "تماس تلفنی", new DataService.DialogInterface() {
							@Override
							public void onDialogFinished(int bNo) {
								if (bNo == 2) {
									Intent callIntent = new Intent(Intent.ACTION_VIEW);
									callIntent.setData(Uri.parse("tel:" + DataService.supportCall));
									startActivity(callIntent);
								}
								finish();
							}
						});
					}
					else
						finish();

				} else if (resCode==0)
				{
					if (isInside) {
						DataService.showAlert(SearchCar.this, getResources().getString(R.string.serverErr), getResources().getString(R.string.serverErrFull), getResources().getString(R.string.yes), "", new DataService.DialogInterface() {
							@Override
							public void onDialogFinished(int bNo) {
									finish();
							}
						});
					}
					else
					finish();

				} else
				{
					// A reply with a normal code but an empty driver list gets the same message
					// and call option as -1.
					if (drivers.length()==0)
					{
						if (isInside) {
							DataService.showAlert(SearchCar.this, "خودرو موجود نيست", "متاسفانه در محدوده شما هيچ خودرويي برای سرويس دهی وجود ندارد! می توانيد بصورت تلفنی از ما سرويس بگيريد. برای اينکار گزينه تماس تلفنی را انتخاب کنيد", "بله", "تماس تلفنی", new DataService.DialogInterface() {
								@Override
								public void onDialogFinished(int bNo) {
									if (bNo == 2) {
										Intent callIntent = new Intent(Intent.ACTION_VIEW);
										callIntent.setData(Uri.parse("tel:" + DataService.supportCall));
										startActivity(callIntent);
									}
									finish();
								}
							});
						}
						else
							finish();

					}
					else {
							// The reply's request id becomes the held id so that goBack and goEnd
							// can cancel it.
							DataService.svrID = Integer.parseInt(svrID);
							// Rows are filled for the first four drivers only; further entries are
							// still asked by searchNext, but in the fourth row.
							if (drivers.length()>0) {
								findViewById(R.id.driver1L).setVisibility(View.VISIBLE);
								((TextView) findViewById(R.id.driver1NameT)).setText(drivers.getJSONObject(0).getString("Name") + " " + drivers.getJSONObject(0).getString("Code"));
								((TextView) findViewById(R.id.driver1DistanceT)).setText(drivers.getJSONObject(0).getString("CarTyp") + " " + drivers.getJSONObject(0).getString("CarColor"));
								// Each photo is fetched by the driver's Code.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
									new DownloadImageTask((ImageView) findViewById(R.id.driver1I), drivers.getJSONObject(0).getInt("Code")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								else
									new DownloadImageTask((ImageView) findViewById(R.id.driver1I), drivers.getJSONObject(0).getInt("Code")).execute();
								driver1StatusT.setText("وضعيت: در انتظار");
							}
							if (drivers.length()>1) {
								findViewById(R.id.driver2L).setVisibility(View.VISIBLE);
								findViewById(R.id.driver2Line).setVisibility(View.VISIBLE);
								((TextView) findViewById(R.id.driver2NameT)).setText(drivers.getJSONObject(1).getString("Name") + " " + drivers.getJSONObject(1).getString("Code"));
								((TextView) findViewById(R.id.driver2DistanceT)).setText(drivers.getJSONObject(1).getString("CarTyp") + " " + drivers.getJSONObject(1).getString("CarColor"));
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
									new DownloadImageTask((ImageView) findViewById(R.id.driver2I), drivers.getJSONObject(1).getInt("Code")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								else
									new DownloadImageTask((ImageView) findViewById(R.id.driver2I), drivers.getJSONObject(1).getInt("Code")).execute();
								driver2StatusT.setText("وضعيت: در انتظار");
								findViewById(R.id.driver2Line).setVisibility(View.GONE);

							}
							if (drivers.length()>2) {
								findViewById(R.id.driver3L).setVisibility(View.VISIBLE);
								findViewById(R.id.driver3Line).setVisibility(View.VISIBLE);
								((TextView) findViewById(R.id.driver3NameT)).setText(drivers.getJSONObject(2).getString("Name") + " " + drivers.getJSONObject(2).getString("Code"));
								((TextView) findViewById(R.id.driver3DistanceT)).setText(drivers.getJSONObject(2).getString("CarTyp") + " " + drivers.getJSONObject(2).getString("CarColor"));
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
									new DownloadImageTask((ImageView) findViewById(R.id.driver3I), drivers.getJSONObject(2).getInt("Code")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								else
									new DownloadImageTask((ImageView) findViewById(R.id.driver3I), drivers.getJSONObject(2).getInt("Code")).execute();
								driver3StatusT.setText("وضعيت: در انتظار");
								findViewById(R.id.driver3Line).setVisibility(View.GONE);

							}
							if (drivers.length()>3) {
								findViewById(R.id.driver4L).setVisibility(View.VISIBLE);
								findViewById(R.id.driver4Line).setVisibility(View.VISIBLE);
								((TextView) findViewById(R.id.driver4NameT)).setText(drivers.getJSONObject(3).getString("Name") + " " + drivers.getJSONObject(3).getString("Code"));
								((TextView) findViewById(R.id.driver4DistanceT)).setText(drivers.getJSONObject(3).getString("CarTyp") + " " + drivers.getJSONObject(3).getString("CarColor"));
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
									new DownloadImageTask((ImageView) findViewById(R.id.driver4I), drivers.getJSONObject(3).getInt("Code")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								else
									new DownloadImageTask((ImageView) findViewById(R.id.driver4I), drivers.getJSONObject(3).getInt("Code")).execute();
								driver4StatusT.setText("وضعيت: در انتظار");
								findViewById(R.id.driver4Line).setVisibility(View.GONE);

							}
							// Starts by asking the first driver.
							searchNext();
						}
					}
				} catch (Exception ex) {

				}
			}
	}
/////////////////////////////////////
	class ChooseDriverTask extends AsyncTask<String, String, String> {
		/**
		 * index is the 0-based position in drivers, one less than searchNo at the time of the
		 * call.
		 */
		public ChooseDriverTask(int index) {
			driverIndex=index;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		int driverIndex=0;
		String s = "";
		int resCode = 0;
		@Override
		protected String doInBackground(String... aurl) {
			// Asks the server to offer the request to one driver by that driver's ID, passing
			// 70000 as the third argument where the ride request passes 0, and keeps the reply's
			// res. Any failure, including a bad index or an unreadable reply, leaves resCode 0,
			// which is handled as a refusal.
			try {
				ip="";
				s = DataService.post("svrchoose", "id=" + DataService.idS + "&svrid=" + svrID + "&driver=" + String.valueOf(drivers.getJSONObject(driverIndex).getInt("ID")), 70000);
				resCode = 0;
				if (s.length() == 0 || !s.contains("{") || !s.contains("}"))
					return null;
				try {
					JSONObject r = new JSONObject(s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1));
					resCode = r.getInt("res");
				} catch (Exception ex) {
					resCode = 0;

				}
			} catch (Exception e) {
				s = "";
				resCode = 0;
			}
			return null;
		}
		@Override
		protected void onPostExecute(String args)
		{
			super.onPostExecute(args);
			try {
				// The countdown stops whatever the answer was; a later searchNext starts a new
				// one.
				stopTimer();
				if (resCode == 1) {
					try {
						JSONObject r1 = new JSONObject(s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1));
						DataService.svrID = r1.getInt("id");
						JSONObject r = r1.getJSONObject("driver");
						DataService.driverID = r.getInt("ID");
						DataService.AjancID = r.getInt("AjancID");
						DataService.driverCode = r.getInt("Code");
						DataService.driverCar = r.getString("CarTyp");
						DataService.driverColor = r.getString("CarColor");
						DataService.driverPelak = r.getString("Pelak");
						DataService.driverName = r.getString("Name");
						DataService.ajancName = r.getString("AjancName");
						DataService.ajancPhone = r.getString("Phone");
						DataService.driverMobile = r.getString("Mobile");
						// The client IP comes from the driver list entry, not from this reply.
						DataService.ClientIP = drivers.getJSONObject(driverIndex).getString("IP").trim();
					} catch (Exception ex) {

					}
					DataService.serviceStarted = true;
					setResult(RESULT_OK);
					finish();
				} else {
					// Ends once every driver has been asked. Example: with three drivers, searchNo
					// 3 gives 4 > 3 and goEnd runs, while searchNo 2 gives 3 > 3, which is false,
					// so the next driver is asked.
					if ((searchNo + 1) > drivers.length()) {
						//search ended
						goEnd();
					} else //searchNo>0
					{
						// Only rows 1 to 3 are given the no-answer look here; from the fourth
						// attempt on, searchNext reuses the fourth row.
						if (searchNo == 1) {
							findViewById(R.id.driver1L).setBackgroundColor(0xFFFFCCCC);
							driver1StatusT.setText("وضعيت: عدم پاسخ");
							findViewById(R.id.driver1L).setBackgroundResource(R.drawable.paneltransred);
							driver1TimeT.setText("0");
						} else if (searchNo == 2) {
							findViewById(R.id.driver2L).setBackgroundColor(0xFFFFCCCC);
							driver2TimeT.setText("0");
							driver2StatusT.setText("وضعيت: عدم پاسخ");
							findViewById(R.id.driver2L).setBackgroundResource(R.drawable.paneltransred);
						} else if (searchNo == 3)
						{
							findViewById(R.id.driver3L).setBackgroundColor(0xFFFFCCCC);
							driver3TimeT.setText("0");
							driver3StatusT.setText("وضعيت: عدم پاسخ");
							findViewById(R.id.driver3L).setBackgroundResource(R.drawable.paneltransred);
						}
						searchNext();
					}
				}
			}
				catch (Exception ex)
				{

				}
			}
	}


/////////////////////////DownloadImage//////////////////////////////
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;
		int c=0;
		public DownloadImageTask(ImageView bmImage,int c) {
			this.bmImage = bmImage;
			this.c=c;
		}
		/**
		 * Loads the Code-named png from DataService.IP1 and, on any error, the shared profile.png;
		 * if both fail it returns null, which clears the image.
		 */
		protected Bitmap doInBackground(String... urls) {
			Bitmap mIcon11 = null;
			String urldisplay="http://"+DataService.IP1+"/mc/pi/"+String.valueOf(c)+".png";
				try {
					InputStream in = new URL(urldisplay).openStream();
					mIcon11 = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {
					urldisplay="http://"+DataService.IP1+"/mc/pi/profile.png";
					try {
						InputStream in = new URL(urldisplay).openStream();
						mIcon11 = BitmapFactory.decodeStream(in);
						in.close();
					} catch (Exception e1) {

					}
				}
			return mIcon11;
		}
		/**
		 * Runs on the main thread; errors while setting the bitmap are ignored.
		 */
		protected void onPostExecute(Bitmap result) {
			try {
				bmImage.setImageBitmap(result);
			}catch (Exception ex)
			{

			}
		}
	}
//////////////////////BackTask class/////////////////////////////
class BackTask  extends AsyncTask<Void, String, Void>{
	/**
	 * Script name, for example cancel, used in both posting routes.
	 */
	String sFile="";
	String sParams="";
	public BackTask(String file,String params) {
		sFile=file;
		sParams=params;
	}
	@Override
	protected Void doInBackground(Void... unused)
	{
		// With no ip the request goes through DataService.post; otherwise uu and pp are appended
		// and it goes to that host's cu script with 60000 as the last argument.
		if (ip.length()==0)
			DataService.post(sFile, sParams,0);
		else {
			sParams += "&uu=" + DataService.uu + "&pp=" + DataService.pp;
			DataService.postOne("http://" + ip + "/mc/cu/" + sFile + ".php", sParams, 60000);
		}
		return null;
	}
	@Override
	protected void onProgressUpdate(String... item)
	{

	}
	@Override
	protected void onPostExecute(Void unused)
	{

	}
}
//////////////////////////////////////////////////////////////////


}
