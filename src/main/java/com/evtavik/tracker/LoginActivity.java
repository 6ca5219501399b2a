/*
 * Sends the entered login and password to the server as GET parameters on a background task and
 * handles the JSON reply. A reply with "error" shows that text. Otherwise the login, id and secret
 * from the reply are saved through Settings together with the typed password, and the screen
 * closes. url() is the only thing RegActivity overrides, so both screens share this flow.
 */
package com.evtavik.tracker;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Вход по логину и паролю.
 */
public class LoginActivity extends AppCompatActivity {
    App app;
    EditText etLogin, etPassword;
    TextView tvStatus;

    /**
     * RegActivity overrides this; the rest of the flow depends only on the returned address.
     */
    String url() {
        return "http://tracker.example/app/login.php";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getApplication();
        setContentView(R.layout.activity_login);
        etLogin = findViewById(R.id.editTextLogin);
        etPassword = findViewById(R.id.editTextPassword);
        tvStatus = findViewById(R.id.textViewLoginStatus);
    }

    public void onClickOk(View v) {
        // Each tap starts a new task, so tapping again while one is running sends another request.
        new Send().execute(etLogin.getText().toString(), etPassword.getText().toString());
    }

    class Send extends AsyncTask<String, Void, String> {
        String login, password;

        @Override
        protected String doInBackground(String... p) {
            login = p[0];
            password = p[1];
            try {
                // URLEncoder keeps characters such as & or spaces in the values from breaking the
                // query string.
                return new myURL(url() + "?login=" + URLEncoder.encode(login, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).httpget();
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Null means the request threw IOException.
            if (result == null) {
                tvStatus.setText("Нет связи с сервером");
                return;
            }
            try {
                JSONObject data = new JSONObject(result);
                if (data.has("error")) {
                    tvStatus.setText(data.getString("error"));
                    return;
                }
                app.set.updateLoginPasswordId(data.getString("login"), password, data.getLong("id"), data.getString("secret"));
                finish();
            } catch (JSONException e) {
                // A body that is not JSON, such as a server error page, is shown as it came.
                tvStatus.setText(result);
            }
        }
    }
}
