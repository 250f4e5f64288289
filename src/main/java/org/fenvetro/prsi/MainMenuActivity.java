/*
 * Entry menu. onCreate prepares MediaCare, applies the fullscreen and orientation setup, wires the
 * menu images, seeds default preferences on first start, writes a one-time backup of the
 * registration id to external storage, shows a news dialog once per app version, picks the
 * background and clears a music folder under the app files. connect and convertStreamToString
 * together make a blocking HTTP GET that returns the body as text. The rules dialog goes through
 * the showDialog and onCreateDialog pair.
 */
package org.fenvetro.prsi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainMenuActivity extends Activity {

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog.
     */
    protected static final int PRAVIDLA = 0;
    protected static final int SERVERLIST = 1;

	ImageView novaHra;
	ImageView nastaveni;
	ImageView ukoncit;
	ImageView pravidla;
	Intent startNewActivityOpen = null;
    ImageView pokracovat;

    Random randomGenerator = new Random();

	public void onCreate(Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

        // Stores the application context that MediaCare's play methods use, so it runs before
        // anything can play.
        MediaCare.init(getApplicationContext());

		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );

		setContentView( R.layout.mainmenu );

		//// Nastavíme orientaci
		float minw; // minimální šířka displaye v DP
		// Older APIs lack smallestScreenWidthDp, so the current pixel width divided by density is
		// used instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) { minw = getResources().getConfiguration().smallestScreenWidthDp; }
		else { minw = getWindowManager().getDefaultDisplay().getWidth()/getResources().getDisplayMetrics().density; }
		// Pro zařízení s malým displayem je orientace portrét, pro ostřní otočitelné, je-li
		// telefon otočen, na šířku a myslím si, že by to bylo dobré ^^.
		if (minw < 600) { setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );}
		else{ setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR ); }

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// Klik na nastavení
		nastaveni = (ImageView)findViewById( R.id.nastaveni );
		Click.click(MainMenuActivity.this, nastaveni, new Runnable(){public void run() {
			Intent intent = new Intent(MainMenuActivity.this, NastaveniActivity.class);
			startActivity(intent);
		}});

		novaHra = (ImageView)findViewById( R.id.novahra);
		Click.click(MainMenuActivity.this, novaHra, new Runnable(){public void run() {
			Intent intent = new Intent(MainMenuActivity.this, GameTypeActivity.class);
			startActivity(intent);
		}});

		// Pravidla klik.
		pravidla = (ImageView)findViewById( R.id.pravidla);
		Click.click(MainMenuActivity.this, pravidla, new Runnable(){public void run() {
			// The other handlers open a screen whose onResume calls Click.resume
			// (GameTypeActivity, NastaveniActivity); this one stays on the menu, so it calls it
			// itself.
			showDialog(PRAVIDLA);
			Click.resume();
		}});

		// Ukončit hru kdyby někdo
		ukoncit = (ImageView)findViewById( R.id.konec);
		ukoncit.setOnClickListener(new View.OnClickListener(){public void onClick(View v) {
			finish();
		}});

		// Kontrola, jestli je aktivní internet
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = conMgr.getActiveNetworkInfo();
		if (ni != null && ni.getState() != NetworkInfo.State.CONNECTED)
		{
		}


		// Zkontrolujeme jesli je uuid v preferencích, tgm se vytvaří při prvním spustění app
		if (!prefs.contains("uuid")) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("uuid", -1);
            editor.putString("typKaret", "jednohlave");
			editor.commit();
		}

        int uuid = prefs.getInt("uuid", -1);
        // ver27 records whether the backup below has already been written.
        boolean ver27 = prefs.getBoolean("ver27", false);

        // Jednou zapíšeme uuid do souboru se zálohou.
        if (uuid != -1 && ver27 == false) {
            try {
                new File("/sdcard/prsi/").mkdirs();
                File backupFile = new File("/sdcard/prsi/backup");
                backupFile.createNewFile();
                FileOutputStream fOut = new FileOutputStream(backupFile, false);
                // ByteBuffer is big-endian by default, so uuid 258 is written as the bytes 00 00
                // 01 02; append false overwrites any older backup.
                byte[] bytes = ByteBuffer.allocate(4).putInt(uuid).array();
                fOut.write(bytes);
                fOut.flush();
                fOut.close();
                // only a written backup counts; else the next start tries again
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("ver27", true);
                editor.commit();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        try {
            int version = prefs.getInt("version", -1);
            int realVersion = getPackageManager().getPackageInfo(getPackageName(), 0 ).versionCode;
            // Also true on first start, where the default is -1; the new code is saved before the
            // dialog is shown, so each version shows the news once.
            if (version != realVersion) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("version", realVersion);
                editor.commit();

                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Novinky");
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.novinky_layout, null);
                alert.setView(layout);
                alert.setCancelable(true);
                alert.setPositiveButton("Ok", null);
                AlertDialog alertDialog = alert.create();
                alertDialog.show();
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        Calendar rightNow = Calendar.getInstance();
        int day = rightNow.get(Calendar.DAY_OF_MONTH);
        int month = rightNow.get(Calendar.MONTH);
        // DAY_OF_MONTH counts from 1 but MONTH from 0, so the two literals use different scales.
        if (day == 17 && month == 10) {
            getWindow().getDecorView().setBackgroundResource(R.drawable.svatekmainpozadi);
        } else {
            getWindow().getDecorView().setBackgroundResource(R.drawable.mainmenupozadi);
        }

        // Runs on every start; a missing folder does no harm, because isDirectory and delete then
        // just return false.
        deleteRecursive(new File(getFilesDir() + "/music"));

    }

    /**
     * Children go first because File.delete removes a directory only when it is empty.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Blocking GET with the Apache client; Android throws when network I/O runs on the main
     * thread, so callers need a background thread. Any exception, or a response without an entity,
     * yields the fixed string "dadada".
     */
    public static String connect(String add){
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(add);
        try {
            HttpResponse response = httpclient.execute(httpget);
            // The status line is only logged; a non-200 body is still returned as text.
            Log.i("Praeda", response.getStatusLine().toString());
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream instream = entity.getContent();
                String str = convertStreamToString(instream);
                instream.close();
                return str;
            }
        }  catch (Exception e) {
        }
        return "dadada";
    }

    /**
     * Reads with the platform default charset and ends every line with "\n", so "\r\n" breaks
     * become "\n"; the stream is closed in finally even after a read error, and what was read
     * until then is returned.
     */
    private static String convertStreamToString(InputStream is) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
		while ((line = reader.readLine()) != null) {
		sb.append(line + "\n");
	}
	} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}


	/**
	 * The activity creates each managed dialog once per id and reuses it on later showDialog
	 * calls.
	 */
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = new ProgressDialog(MainMenuActivity.this);
		switch(id) {
			case PRAVIDLA:
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.poptext,
						(ViewGroup) findViewById(R.id.layout_root));
				AlertDialog.Builder builder = new AlertDialog.Builder(MainMenuActivity.this);
				builder.setView(layout);
				return builder.create();
            case SERVERLIST:

		}
		return null;
	}

}
