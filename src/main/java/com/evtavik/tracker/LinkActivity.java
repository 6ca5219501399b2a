/*
 * Edits one tracking link (its name, begin and end date-time, a hidden flag and an unlimited flag)
 * and then saves, creates, deletes or shares it. onCreate copies the link from the launching
 * intent's extras into static fields. The nested date and time picker dialogs change those fields
 * directly and redraw through UpdateView. onPause and onResume move the name and switch states
 * between the widgets and the statics, so edits survive a pause. The save, new and delete handlers
 * fill a result intent for the caller, start a background task that sends the link to the server,
 * and finish the activity.
 */
package com.evtavik.tracker;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class LinkActivity extends Activity {
	/**
	 * Begin and end of the link's time window, kept static so the picker fragments can read and
	 * set them without a reference to the activity; both are created in onCreate, so no picker may
	 * be shown before it runs.
	 */
	static Calendar cBegda, cEndda;
	static TextView tvu,tvb,tve;
	static Switch sw, swUnlim;
	static boolean hidden, unlim;
	/**
	 * Position of the link in the caller's list; it is returned in the save and delete results,
	 * and NewLink uses it to store the server id into app.linkList.
	 */
	static int _i; 
	/**
	 * id is the server's id for the link, where 0 means it has no server id yet; secret is the
	 * number placed in the shared link text.
	 */
	static long id, secret;
	static String name;
	static TextView tvStat;
	App app;
	/**
	 * Dialog that edits only the date part of cBegda or cEndda, chosen by begin; the time of day
	 * in that calendar is left as it was.
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		boolean begin;
		/**
		 * Must be called before show, because onCreateDialog reads begin to decide which calendar
		 * seeds the picker.
		 */
		void setBegda (boolean begin){
			this.begin = begin;
		}
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Start the picker at the begin or end date being edited
            final int year,month,day;
            if (begin) {
            	year = cBegda.get(Calendar.YEAR);
            	month = cBegda.get(Calendar.MONTH);
            	day = cBegda.get(Calendar.DAY_OF_MONTH);            	
            } else {
            	year = cEndda.get(Calendar.YEAR);
            	month = cEndda.get(Calendar.MONTH);
            	day = cEndda.get(Calendar.DAY_OF_MONTH);                     	
            }
            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * The month is zero-based in both DatePickerDialog and Calendar, so it is stored
         * unchanged; only UpdateView adds one, for display.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if (begin) {
            	cBegda.set(Calendar.YEAR,year);
            	cBegda.set(Calendar.MONTH,month);
            	cBegda.set(Calendar.DAY_OF_MONTH,day);  
            } else {
            	cEndda.set(Calendar.YEAR,year);
            	cEndda.set(Calendar.MONTH,month);
            	cEndda.set(Calendar.DAY_OF_MONTH,day);             	
            }
            LinkActivity.UpdateView();
        }
  }
	/**
	 * Opens the date picker on the begin date; the begin and end handlers differ only in the flag
	 * they pass.
	 */
	public void onClickButtonBegda(View button) {
	  	DatePickerFragment dialogfragment = new DatePickerFragment();
	  	dialogfragment.setBegda (true);
	  	dialogfragment.show (getFragmentManager(), "datePicker");
	}	
	
	/**
	 * Same scheme as DatePickerFragment, but for hour and minute; the seconds and milliseconds in
	 * the calendar are not touched.
	 */
	public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
		public boolean begin;
		public void setBegti (boolean begin){
			this.begin = begin;
		}
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
        	int hour, minute;            
            if (begin) {
            	hour = cBegda.get(Calendar.HOUR_OF_DAY);
            	minute = cBegda.get(Calendar.MINUTE);                    	
            } else {
            	hour = cEndda.get(Calendar.HOUR_OF_DAY);
            	minute = cEndda.get(Calendar.MINUTE);                   	
            }
            // The dialog follows the device's 12 or 24 hour setting, while the stored value is
            // always HOUR_OF_DAY.
            return new TimePickerDialog(getActivity(), this, hour, minute,DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        	if (begin) {
        		cBegda.set(Calendar.HOUR_OF_DAY,hourOfDay);
        		cBegda.set(Calendar.MINUTE, minute);
        	} else {
        		cEndda.set(Calendar.HOUR_OF_DAY,hourOfDay);
        		cEndda.set(Calendar.MINUTE, minute);
        	}
        	UpdateView();
        }
	}	
	public void onClickButtonBegti(View button) {
			TimePickerFragment dialogfragment = new TimePickerFragment();
			dialogfragment.setBegti (true);
			dialogfragment.show (getFragmentManager(), "timePicker");	 
	}
	public void onClickButtonEndda(View button) {
			DatePickerFragment dialogfragment = new DatePickerFragment();
			dialogfragment.setBegda (false);
			dialogfragment.show (getFragmentManager(), "datePicker");		
	}
	public void onClickButtonEndti(View button) {
	  	TimePickerFragment dialogfragment = new TimePickerFragment();
	  	dialogfragment.setBegti (false);
	  	dialogfragment.show (getFragmentManager(), "timePicker");  
	}
	/**
	 * The launching intent must carry extras with name, i, id, hidden, unlim, s, bd and ed; a
	 * missing key yields the Bundle default (null, 0 or false).
	 */
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate (savedInstanceState);
	    app = (App)getApplication();
	    cBegda = Calendar.getInstance();
	    cEndda = Calendar.getInstance();
	    setContentView (R.layout.activity_link);  
	    tvu = (TextView)findViewById(R.id.TextViewNameLink);
	    tvb=  (TextView)findViewById(R.id.TextViewBegda);
	    tve = (TextView)findViewById(R.id.TextViewEndda);
	    sw  =(Switch)findViewById(R.id.switchhiddenLink);
	    tvStat = (TextView)findViewById(R.id.textViewSaveLinkStatus);
	    swUnlim = (Switch)findViewById(R.id.switchUnlimLink);
	    Bundle b = getIntent().getExtras();
	    name = b.getString("name");
	    _i = b.getInt("i");
	    id = b.getLong("id");
	    hidden = b.getBoolean("hidden");
	    unlim = b.getBoolean ("unlim");
	    secret = b.getLong("s");
	    // bd and ed are epoch milliseconds, turned back into the two calendars.
	    cBegda.setTime(new Date(b.getLong("bd")));
	    cEndda.setTime(new Date(b.getLong("ed")));
	    // A link that is not saved yet cannot be saved, deleted or shared
	    if (id == 0) {
	    	Button bSave = (Button)findViewById(R.id.buttonSave);
	    	Button bDel = (Button)findViewById(R.id.buttonDelLink);
	    	Button bShare = (Button)findViewById(R.id.buttonShare);
	    	Button bClipb = (Button)findViewById(R.id.buttonClipBoard);
	    	bSave.setVisibility(Button.INVISIBLE);
	    	bDel.setVisibility(Button.INVISIBLE);
			bShare.setVisibility(Button.INVISIBLE);
			bClipb.setVisibility(Button.INVISIBLE);
	    }
	}
	/**
	 * Writes both calendars as year-month-day hour:minute. For example, month index 2, day 5, hour
	 * 9 and minute 7 print as -03-05 09:07. It runs after every picker change and in onResume.
	 */
	static void UpdateView(){
        String dateStr1 = String.format("%d-%02d-%02d %02d:%02d", 
        		cBegda.get(Calendar.YEAR), cBegda.get(Calendar.MONTH)+1, cBegda.get(Calendar.DATE),
        		cBegda.get(Calendar.HOUR_OF_DAY), cBegda.get(Calendar.MINUTE));
        tvb.setText(dateStr1);
        dateStr1 = String.format("%d-%02d-%02d %02d:%02d", 
        		cEndda.get(Calendar.YEAR), cEndda.get(Calendar.MONTH)+1, cEndda.get(Calendar.DATE),
        		cEndda.get(Calendar.HOUR_OF_DAY), cEndda.get(Calendar.MINUTE));
        tve.setText(dateStr1);	
	}
	
	public boolean onCreateOptionsMenu (Menu menu){
		getMenuInflater().inflate(R.menu.link, menu);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item){
		int id = item.getItemId();
		if (id == R.id.action_settings){
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Redraws from the statics. Because onPause saved the widgets' values there, the last typed
	 * name and switch states come back after a pause.
	 */
	protected void onResume(){
		super.onResume();
		UpdateView();
		tvu.setText(name);	
		sw.setChecked(hidden);
		swUnlim.setChecked(unlim);
	}
	protected void onPause () {
		super.onPause();
		name = tvu.getText().toString();
		hidden = sw.isChecked();
		unlim = swUnlim.isChecked();
	}
	/**
	 * Offers the link through the system share chooser; the secret is appended in decimal as the s
	 * query value.
	 */
	public void onClickShare (View v){
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		String url = String.format ("http://tracker.example/l/?s=%d",secret);
		sendIntent.putExtra (Intent.EXTRA_SUBJECT, "Subject Here");
		sendIntent.putExtra (Intent.EXTRA_TEXT,url);
		startActivity (Intent.createChooser(sendIntent, "Share via"));
	}
	/**
	 * The older text ClipboardManager is used, which is why the deprecation warning is suppressed.
	 */
	@SuppressWarnings("deprecation")
	public void onClickShareClipBoard (View v){
		ClipboardManager cbm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		String url = String.format ("http://tracker.example/l/?s=%d",secret);
		cbm.setText(url);	
	}
	
	/**
	 * Without an account the login screen is opened and nothing is saved. Otherwise the widgets
	 * are read into the statics first, because UpdateLinks reads those statics on its own thread.
	 * The caller receives LINK_UPDATE with the edited fields and index i.
	 */
	public void onClickSaveLink (View v){
		if (!checkLogin()) return;
		name = tvu.getText().toString();		
		hidden = sw.isChecked();
		unlim = swUnlim.isChecked();
		Intent intent = new Intent();
	  	intent.putExtra("hidden", hidden);
	  	intent.putExtra("name", name);
	  	intent.putExtra("begda", cBegda.getTimeInMillis());
	  	intent.putExtra("endda", cEndda.getTimeInMillis());
	  	intent.putExtra("unlim", unlim);
	  	intent.putExtra("i", _i);
	  	new UpdateLinks().execute();		
	  	setResult(app.LINK_UPDATE, intent);
	  	finish();		
	}
	/**
	 * Like onClickSaveLink, but the caller gets LINK_ADD without an index, and NewLink later fills
	 * in the server id.
	 */
	public void onClickNewLink (View v){
		if (!checkLogin()) return;
		name = tvu.getText().toString();		
		hidden = sw.isChecked();
		unlim = swUnlim.isChecked();
		new NewLink().execute();		
	  	Intent intent = new Intent();
	  	intent.putExtra("hidden", hidden);
	  	intent.putExtra("name", name);
	  	intent.putExtra("begda", cBegda.getTimeInMillis());
	  	intent.putExtra("endda", cEndda.getTimeInMillis());
	  	intent.putExtra("unlim", unlim);
	  	setResult(app.LINK_ADD, intent);
	  	finish();
	}	
	/**
	 * Returns LINK_REMOVE with the index, so the caller can drop the entry; this path does not
	 * call checkLogin.
	 */
	public void onClickDelLink (View v){
		Intent intent = new Intent();
	  	intent.putExtra("i", _i);
	  	new DelLinks().execute();
	  	setResult(app.LINK_REMOVE, intent);
	  	finish();
	}


	/**
	 * An account id of 0 in app.set means no account exists yet; in that case LogRegActivity is
	 * started and false tells the caller to stop.
	 */
	boolean checkLogin() {
	  	if (app.set.id == 0){
	  		startActivity(new Intent(app, LogRegActivity.class));
	  		return false;
	  	}						
	  	return true;
	}
	
	/**
	 * Posts the link as a multipart form. The response lines are joined without separators into
	 * result, which onPostExecute parses as a JSON array on the UI thread.
	 */
	class NewLink extends AsyncTask <Void, Void, Void>{
		String result;
		@Override
		protected Void doInBackground(Void... params) {
			try {
			    String charset = "UTF-8";
			    MultipartUtility m = new MultipartUtility("http://tracker.example/app/link_generate55.php", charset);
			    // Locale.US keeps the digits in the date text ASCII whatever the device language
			    // is.
			    String param = String.format(Locale.US,"%d-%02d-%02d %02d:%02d", 
			    		cBegda.get(Calendar.YEAR), cBegda.get(Calendar.MONTH)+1, cBegda.get(Calendar.DATE),
			    		cBegda.get(Calendar.HOUR_OF_DAY), cBegda.get(Calendar.MINUTE));
			    m.addFormField("begda", param);

			    param = String.format(Locale.US,"%d-%02d-%02d %02d:%02d", 
			    		cEndda.get(Calendar.YEAR), cEndda.get(Calendar.MONTH)+1, cEndda.get(Calendar.DATE),
			    		cEndda.get(Calendar.HOUR_OF_DAY), cEndda.get(Calendar.MINUTE));
			    m.addFormField("endda", param);
	    		
			    int h = (hidden)? 1 : 0;
			    int unl = (unlim)? 1 : 0;
			    m.addFormField("id",String.valueOf(app.set.id));
			    // The name is URL-encoded before it goes into the form field.
			    m.addFormField("name",URLEncoder.encode(name, "UTF-8"));
			    m.addFormField("hide",String.valueOf(h));
			    m.addFormField("tz",app.tz_id);
			    m.addFormField("unlim",String.valueOf(unl));
			    String s="";
			    for (String l : m.finish()){
			    	s+=l;
			    }
			    result = s;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		protected void onPostExecute(Void v){
			super.onPostExecute(v);
			// result stays null when the request threw, and is empty when the server sent no body.
			if (result == null) return;
			if (result.length() == 0) return;
			try {
				JSONArray data = new JSONArray (result);
				// A reply such as ["ok",17] sets id to 17, shows "id:=17" and stores 17 on list
				// entry _i; any other reply is shown as raw text.
				if (data.getString(0).equals("ok")){
					id =  data.getLong(1);
					tvStat.setText ("id:="+data.getString(1));
					app.linkList.get(_i).id = id;
				}else{
					tvStat.setText(result);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}		
	}
	/**
	 * Sends the edited fields, with lid identifying the link, as a URL-encoded POST body built by
	 * hand, and shows the server's reply text in tvStat.
	 */
	class UpdateLinks extends AsyncTask <Void, Void, Void>{
		String result;
		@Override
		protected Void doInBackground(Void... params) {
			try {
			    URL url = new URL("http://tracker.example/app/link_update55.php");

			    String param = "begda=" + 
			    		String.format("%d-%02d-%02d %02d:%02d", 
			    		cBegda.get(Calendar.YEAR), cBegda.get(Calendar.MONTH)+1, cBegda.get(Calendar.DATE),
			    		cBegda.get(Calendar.HOUR_OF_DAY), cBegda.get(Calendar.MINUTE));

			    param += "&endda=" + 
			    		String.format("%d-%02d-%02d %02d:%02d", 
			    		cEndda.get(Calendar.YEAR), cEndda.get(Calendar.MONTH)+1, cEndda.get(Calendar.DATE),
			    		cEndda.get(Calendar.HOUR_OF_DAY), cEndda.get(Calendar.MINUTE));
	    		
			    param += "&lid=" + String.valueOf(id);
			    param += "&name=" + URLEncoder.encode(name, "UTF-8");
			    int h = (hidden)? 1 : 0;
			    param += "&hide=" + String.valueOf(h);
			    param += "&tz=" + app.tz_id;
			    int u = (unlim)? 1 : 0;
			    param += "&unlim=" + String.valueOf(u);
			    // The space between date and time becomes %20; the name is already encoded, so it
			    // holds no raw spaces.
			    param = param.replace(" ", "%20");
			    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			    connection.setRequestMethod("POST");
			    connection.setDoOutput(true);
			    // Content-Length is given in bytes, not characters.
			    connection.setRequestProperty("Content-Length", Integer.toString(param.getBytes().length));
			    connection.getOutputStream().write(param.getBytes("UTF-8"));
			    connection.connect();
			    
			    // Reading the response sends the body and blocks this background thread until the
			    // server answers.
			    InputStream in = connection.getInputStream();
			    result = Utils.convertStreamToString(in,"UTF-8");
			    in.close();
			    
			 } catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		protected void onPostExecute(Void v){
			super.onPostExecute(v);
			if (result == null) return;
			if (result.length() == 0) return;
			tvStat.setText(result);
		}
	}
	/**
	 * Posts the link's lid and the time zone id to the delete endpoint and shows the reply text.
	 */
	class DelLinks extends AsyncTask <Void, Void, Void>{
		String result;
		@Override
		protected Void doInBackground(Void... params) {
			try {
			    URL url = new URL("http://tracker.example/app/link_delete.php");
			    String param = "&lid=" + String.valueOf(id);
			    param += "&tz=" + app.tz_id;
			    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			    connection.setRequestMethod("POST");
			    connection.setDoOutput(true);
			    connection.setRequestProperty("Content-Length", Integer.toString(param.getBytes().length));
			    connection.getOutputStream().write(param.getBytes("UTF-8"));
			    connection.connect();
			    
			    InputStream in = connection.getInputStream();
			    result = Utils.convertStreamToString(in,"UTF-8");
			    in.close();
			    
			 } catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		protected void onPostExecute(Void v){
			super.onPostExecute(v);
			if (result == null) return;
			if (result.length() == 0) return;
			tvStat.setText(result);
		}
	}	
	
}
