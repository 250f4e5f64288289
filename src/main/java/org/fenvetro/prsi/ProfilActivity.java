/*
 * Shows a player's profile as server-rendered HTML in a full-screen WebView. onCreate picks one of
 * three queries from the launching intent's extras and registers handlers for "nameChanged",
 * "errorMsg" and "good" on the shared ConnectionCare instance before it sends that query. The
 * "good" handler reads the HTML and adds JavaScript bridges based on the mod preference, the admin
 * name and whether this is the user's own profile, then loads the page. onDestroy releases the
 * view and dialog and removes all three registrations made under this activity.
 */
package org.fenvetro.prsi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;

public class ProfilActivity extends Activity {
	private WebView wv;
	private ProgressDialog dialog;
	private ConnectionCare cinstance;
	/**
	 * Set only when extras exist without a "publicid" key, and then sent with the getProfile
	 * query.
	 */
	private String name = null;
	/**
	 * Stays 0 unless passed in extras, but the mod and admin bridges send it either way.
	 */
	private int publicid;
	/**
	 * Holds the name typed in the rename dialog until "nameChanged" arrives and it is saved to
	 * preferences.
	 */
	private String jmeno;
	private String query;
	private boolean tablet;
	private SharedPreferences prefs;
	/**
	 * Player id from the "uuid" preference, or -1 when none is stored; sent with own-profile,
	 * rename, ban and promote requests.
	 */
	private int id = -1;
	private boolean isAdmin=false;

	/**
	 * Connection handlers call this, so the toast and the dismiss are posted to the UI thread;
	 * dialog is assigned in onCreate before any handler is registered.
	 */
	void showBad(final String msg) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getApplication(), msg, Toast.LENGTH_SHORT).show();
				dialog.dismiss();
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {

			requestWindowFeature(Window.FEATURE_NO_TITLE);

			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			float minw;
			// The fallback converts pixel width to dp, e.g. 480 px at density 1.5 gives 320 dp,
			// which counts as a phone.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {

				// Use smallestScreenWidthDp if the device supports it (API
				// level 13+)
				minw = getResources().getConfiguration().smallestScreenWidthDp;
			} else {

				// Otherwise use your technique to calculate screen size
				minw = getWindowManager().getDefaultDisplay().getWidth() / getResources().getDisplayMetrics().density;
			}

			// Below 600 dp the screen stays in portrait; wider screens follow the sensor and are
			// marked as tablets.
			if (minw < 600) {
				// Potraitni
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				tablet = true;
			}

			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			id = prefs.getInt("uuid", -1);
			// the chat's promotions come from ADMIN
			isAdmin = "ADMIN".equals(prefs.getString("hracJmeno", null));
			Bundle extras = getIntent().getExtras();
			// No extras means the user's own profile by id; with extras, publicid takes precedence
			// over name, and extras with neither key send getProfile with a null name.
			if (extras == null) {

				query = "getMyProfile";

			} else {

				if (extras.containsKey("publicid")) {
					publicid = extras.getInt("publicid");
					query = "getProfileByPublicid";
				}else{
					name = extras.getString("name");
					query = "getProfile";
				}

				
			}

			cinstance = ConnectionCare.getInstance();

			wv = new WebView(this);
			wv.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onConsoleMessage(ConsoleMessage cm) {
					Log.d("MyApplication", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
					return true;
				}
			});

			setContentView(wv);

			dialog = ProgressDialog.show(ProfilActivity.this, null, "Načítání", false);
			dialog.setCancelable(true);

			// After a rename succeeds, the new name is stored as "hracJmeno" and the activity
			// restarts without extras, so the fresh instance loads the user's own profile again.
			cinstance.registerForMessage("nameChanged", this, new Runnable() {
				@Override
				public void run() {
					
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								Editor editor = prefs.edit();
								editor.putString("hracJmeno", jmeno);
								editor.commit();
								Intent intent = new Intent(ProfilActivity.this, ProfilActivity.class);
								startActivity(intent);
								ProfilActivity.this.finish();
							} catch (Exception ex) {
								Toast.makeText(ProfilActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
								ProfilActivity.this.finish();

							}
						}
					});

					
					
				}
			});
			cinstance.registerForMessage("errorMsg", this, new Runnable() {

				@Override
				public void run() {
					
					// The error text is read from the connection on the handler's thread, before
					// showBad switches to the UI thread.
					String msg =cinstance.readUTF();
					
					showBad(msg);

				}
			});
			cinstance.registerForMessage("good", this, new Runnable() {

				@Override
				public void run() {

					// The HTML is read here, off the UI thread, and captured as final for the UI
					// runnable.
					final String html = cinstance.readUTF();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

								wv.getSettings().setJavaScriptEnabled(true);
								
								
								
								// Only with the "mod" preference does the page get a "modBan"
								// bridge, which sends modBan with the player id and the viewed
								// publicid.
								boolean mod = prefs.getBoolean("mod", false);
								if (mod) {
									Object obj = new Object() {

										@SuppressWarnings("unused")
										public void performClick() {
											cinstance.addItem("modBan");
											cinstance.addItem(id);
											cinstance.addItem(publicid);
											cinstance.sendMessage();
										}
									};
									wv.addJavascriptInterface(obj, "modBan");
								}

								
								if (isAdmin) {
									Object obj = new Object() {

										@SuppressWarnings("unused")
										public void performClick() {
											cinstance.addItem("promote");
											cinstance.addItem(id);
											cinstance.addItem(publicid);
											cinstance.sendMessage();
										}
									};
									wv.addJavascriptInterface(obj, "admin");
								}
								
								
								// the page carries its flags, since variables set before it loads are lost; for an
								// admin the bridge named admin is that flag
								wv.loadDataWithBaseURL(null, "<script>mod=" + mod + ";" + (isAdmin ? "" : "admin=false;") + "</script>" + html, "text/html", "UTF-8", null);
								// Only the user's own profile gets the "namechange" bridge that
								// opens the rename prompt.
								if (query.equals("getMyProfile")) {

									wv.addJavascriptInterface(new Object() {
										public void performClick() {
											runOnUiThread(new Runnable() {
												public void run() {
													AlertDialog.Builder builder = new AlertDialog.Builder(ProfilActivity.this);

													builder.setTitle("Nové jméno: ");

													final EditText input = new EditText(ProfilActivity.this);
													builder.setView(input);

													// Set up the buttons
													builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															jmeno = input.getText().toString();
															// Assigning the field means a later showBad or
															// onDestroy dismisses this new dialog rather than
															// the first one.
															ProfilActivity.this.dialog = ProgressDialog.show(ProfilActivity.this, null, "Načítání", true);
															cinstance.addItem("changeName");
															cinstance.addItem(id);
															cinstance.addItem(jmeno);
															cinstance.sendMessage();

														}
													});

													builder.create().show();
												}
											});
										}
									}, "namechange");
								}
								// Closes the loading dialog once the page and bridges are set up;
								// any failure above shows the message and closes the activity.
								dialog.dismiss();
							} catch (Exception ex) {
								Toast.makeText(ProfilActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
								ProfilActivity.this.finish();

							}
						}
					});

				}

				// Maps points to a star count by thresholds and repeats the star image tag that
				// many times, e.g. 150 points gives 3 tags and anything below 10 gives an empty
				// string.
				protected String prepareImgString(int body) {
					int star;
					if (body < 10) {
						star = 0;
					} else if (body < 40) {
						star = 1;
					} else if (body < 100) {
						star = 2;
					} else if (body < 180) {
						star = 3;
					} else if (body < 300) {
						star = 4;
					} else {
						star = 5;
					}

					String temp = new String();
					for (int i = 0; i < star; i++) {
						temp = temp + "<img src=\"file:///android_asset/megastar.png\"  style=\"vertical-align: middle;\">";
					}

					return temp;

				}
			});

			// Each request is the query name followed by its single argument, and every query
			// value set above has a branch here.
			if (query.equals("getProfile")) {
				cinstance.addItem(query);
				cinstance.addItem(name);
			} else if (query.equals("getMyProfile")) {
				cinstance.addItem(query);
				cinstance.addItem(id);
			}else if (query.equals("getProfileByPublicid")) {
				cinstance.addItem(query);
				cinstance.addItem(publicid);
			}
			cinstance.sendMessage();

		} catch (Exception ex) {
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
			ex.printStackTrace();
			ProfilActivity.this.finish();

		}
	}

	/**
	 * Reads characters up to a newline or end of stream without keeping the newline; both an empty
	 * line and immediate end of stream return null, so callers cannot tell the two apart.
	 */
	static String readTilChar(BufferedReader bf) throws IOException {
		StringBuilder sb = new StringBuilder();
		int ch;
		while ((ch = bf.read()) >= 0) {

			if (ch == '\n') {
				break;

			} else {
				sb.append((char) ch);
			}

		}
		if (sb.length() == 0) {
			return null;
		}

		return sb.toString();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onCreate may fail before the view or dialog exists, so both are checked for null.
		if (wv != null) {
			wv.destroy();
		}
		if (dialog != null) {
			dialog.dismiss();
		}

		// The registrations are keyed by this activity, so each one is removed with the same
		// message name it was registered under.
		ConnectionCare.getInstance().unregisterForMessage("nameChanged", this);

		ConnectionCare.getInstance().unregisterForMessage("errorMsg", this);

		ConnectionCare.getInstance().unregisterForMessage("good", this);

	}
}
