/*
 * Lets the player choose how to play: one image shows the point target for the saved player count
 * and starts PrsiActivity on Ok, the other opens registration or the server list. onCreate sets up
 * a fullscreen window, holds small screens in portrait and sends both taps through Click.click.
 * onResume reloads the registration id from the default shared preferences, and the second image
 * reads that id when it is tapped.
 */
package org.fenvetro.prsi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class GameTypeActivity extends Activity {
    private ImageView jeden, vice;
    SharedPreferences prefs;
    /**
     * Registration id; -1 is the value MainMenuActivity stores on first start, and it means none
     * is saved, so it decides which screen the second image opens.
     */
    private int uuid;

    @Override
    protected void onCreate(Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // requestWindowFeature must run before setContentView or Android throws.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );

        setContentView( R.layout.gametype );
        getWindow().getDecorView().setBackgroundResource( R.drawable.stul);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        //// Nastavíme orientaci
        float minw; // minimální šířka displaye v DP
        // Below API 13 there is no smallestScreenWidthDp, so the current width in pixels is
        // divided by density; a 480 px wide screen at density 1.5 gives 320 dp and so portrait.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) { minw = getResources().getConfiguration().smallestScreenWidthDp; }
        else { minw = getWindowManager().getDefaultDisplay().getWidth()/getResources().getDisplayMetrics().density; }
        // Pro zařízení s malým displayem je orientace portrét, pro ostřní otočitelné, je-li
        // telefon otočen, na šířku a myslím si, že by to bylo dobré :).
        if (minw < 600) { setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );}
        else{ setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR ); }

        jeden = (ImageView)findViewById(R.id.jeden);
        Click.click(GameTypeActivity.this, jeden, new Runnable(){public void run() {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GameTypeActivity.this);

            // Kept as a string because the ListPreference in NastaveniActivity saves its entry
            // values "2", "3" and "4" as strings.
            int pocetHracu = Integer.parseInt(prefs.getString("pocetHracu", "3"));
            // The point target shown to the player: 2 players give 10 points, 3 give 20 and 4
            // give 30.
            int pocetBodu = pocetHracu * 10 - 10;

            alertDialogBuilder.setMessage("Vyhrává hráč který jako první získá alespoň " + pocetBodu + " bodů.");
            alertDialogBuilder.setTitle("Turnaj");
            alertDialogBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    Intent startNewActivityOpen = new Intent(GameTypeActivity.this, PrsiActivity.class);
                    // With CLEAR_TOP, if PrsiActivity already runs in the task, the activities
                    // above it are closed rather than stacking a second game.
                    startNewActivityOpen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startNewActivityOpen.setAction(Intent.ACTION_MAIN);
                    startActivity(startNewActivityOpen);
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        }});

        vice = (ImageView) findViewById(R.id.vice);

        Click.click(GameTypeActivity.this, vice, new Runnable(){public void run() {
            Intent intent;
            if (uuid == -1)
                intent = new Intent(GameTypeActivity.this, RegistraceActivity.class);
            else
                intent = new Intent(GameTypeActivity.this, ServerListActivity.class);
            startActivity(intent);
        }});
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read here rather than in onCreate so a value stored while another screen was open is
        // seen on the next tap.
        uuid = prefs.getInt("uuid", -1);
        Click.resume();
    }

    protected void onStop() {
        super.onStop();
        Click.resume();
    }

}
