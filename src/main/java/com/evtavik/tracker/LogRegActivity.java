/*
 * Offers a user with no account three ways forward: open the login screen, open the registration
 * screen, or register this device in one step by its identifier. The one-step path sends a GET
 * request in the background. When it gets back a JSON object with the account, it stores that
 * object in app.set and closes the screen; any other reply is shown to the user.
 */
package com.evtavik.tracker;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class LogRegActivity extends AppCompatActivity {
	App app;
	@Override
	protected void onResume() {
        super.onResume(); 
    }		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (App)getApplication(); 
		setContentView(R.layout.activity_log_reg);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is
		// present.
		getMenuInflater().inflate(R.menu.menu_log_reg, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void onClickLogin(View v) {
		Intent i = new Intent(getApplicationContext(), LoginActivity.class);
		startActivity(i);
	}
	public void onClickReg(View v) {
		Intent i = new Intent(getApplicationContext(), RegActivity.class);
		startActivity(i);
	}
	public void onClickRegImei(View v) {
		new regImei().execute();
	}
	/**
	 * Registers the device under app.IDENT_NUM. The reply must be a JSON object with login, id and
	 * secret, and app.IDENT_NUM is passed as the second value of updateLoginPasswordId.
	 */
	class regImei extends AsyncTask<Void, Void, Void>{
		String result;
		@Override
		protected Void doInBackground(Void... params) {
			try {
				myURL url = new myURL("http://tracker.example/app/regimei.php"+"?imei="+app.IDENT_NUM+"&q=321");
				result = url.httpget();
			} catch (MalformedURLException e1) {
				e1.printStackTrace();}
			return null;
		}
		@Override
		protected void onPostExecute(Void v){
			super.onPostExecute(v);
			// result stays null when the URL could not be built or httpget returned nothing, and
			// then nothing happens.
			if (result == null) return;
			String login,secret;
			long id;
			JSONObject data;
			try {
				data = new JSONObject(result);
				login = data.getString("login");
				id = data.getLong("id");
				secret = data.getString("secret");
				app.set.updateLoginPasswordId(login, app.IDENT_NUM, id, secret);
				finish();
			} catch (JSONException e) {
				e.printStackTrace();
				//ответ сервера без учетной записи показывается пользователю
				Toast.makeText(LogRegActivity.this, result, Toast.LENGTH_LONG).show();
			}	
		}
	}
}
