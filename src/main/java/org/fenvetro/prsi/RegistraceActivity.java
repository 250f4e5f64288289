/*
 * Sends the typed name to the server as a "register" message and waits on the shared connection
 * for one of two replies. A "registered" reply is saved with the name to default shared
 * preferences, and then the screen closes. An "errorMsg" reply is shown as a toast and leaves the
 * screen open for another try. Both handlers are keyed to this activity and removed again in
 * onDestroy.
 */
package org.fenvetro.prsi;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Registers a player name with the game server and stores the uuid, publicid and hracJmeno it
 * gives; GameTypeActivity reads the uuid again when it resumes.
 */
public class RegistraceActivity extends Activity {
	/**
	 * The object from ConnectionCare.getInstance, on which other screens also register their
	 * handlers.
	 */
	private ConnectionCare cinstance;
	private SharedPreferences prefs;
	/**
	 * The name last sent; the "registered" handler stores it, so the button click sets it before
	 * the request goes out.
	 */
	private String jmeno;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.registrace);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		cinstance = ConnectionCare.getInstance();

		cinstance.registerForMessage("registered", this, new Runnable() {
			@Override
			public void run() {
				// The two ints are read in the order the reply carries them, uuid first and then
				// publicid.
				final int uuid = cinstance.readInt();
				final int publicid = cinstance.readInt();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("uuid", uuid);
						editor.putInt("publicid", publicid);
						editor.putString("hracJmeno", jmeno);
						// commit writes synchronously, so the values are stored before finish
						// closes the screen.
						editor.commit();
						finish();
					}
				});
			}
		});
		cinstance.registerForMessage("errorMsg", this, new Runnable() {
			@Override
			public void run() {
				final String msg = cinstance.readUTF();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(RegistraceActivity.this, msg, Toast.LENGTH_LONG).show();
					}
				});
			}
		});

		final EditText jmenoView = (EditText) findViewById(R.id.editText1);
		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				jmeno = jmenoView.getText().toString();
				cinstance.addItem("register");
				cinstance.addItem(jmeno);
				cinstance.sendMessage();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering both keys for this owner stops handlers that reference this activity from
		// running after it is destroyed.
		cinstance.unregisterForMessage("registered", this);
		cinstance.unregisterForMessage("errorMsg", this);
	}
}
