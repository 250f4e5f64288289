/*
 * Settings screen built from R.xml.nastaveni. It fills the choices of the player count, card count
 * and card style lists, and enables the backup key entry only when a registration id is stored.
 */
package org.fenvetro.prsi;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class NastaveniActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );

		addPreferencesFromResource(R.xml.nastaveni);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Read once here, so it can be final and captured by the click listener.
		final int uuid = prefs.getInt("uuid", -1);
		Preference zaloha = findPreference("zaloha");

		if (uuid == -1)
			zaloha.setEnabled(false);
		else
			zaloha.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					AlertDialog.Builder builder = new AlertDialog.Builder(NastaveniActivity.this);
					builder.setCancelable(true);
					builder.setTitle("Záložní klíč.");
                    // The mask gives the unsigned 32-bit value, so a negative id stays positive;
                    // uuid 100 gives 100*29 = 2900, shown as "b54".
                    long data = uuid & 0x00000000ffffffffl;
                    data = data * 29;
                    String keyString = Long.toHexString(data);
					builder.setMessage(keyString);
					AlertDialog alert = builder.create();
					alert.show();

					return true;
				}
			});

		CharSequence []entries = {"2", "3", "4"};
		CharSequence []entryValues = {"2", "3", "4"};

		ListPreference lp = (ListPreference) findPreference("pocetHracu");

		lp.setEntries(entries);
		lp.setEntryValues(entryValues);


		CharSequence []entriesKaret = {"4", "5", "6", "7", "8"};
		CharSequence []entryValuesKaret = {"4", "5", "6", "7", "8"};

		ListPreference karet = (ListPreference) findPreference("pocetKaret");
		karet.setEntries(entriesKaret);
		karet.setEntryValues(entryValuesKaret);


        ListPreference typKaret = (ListPreference) findPreference("typKaret");
        CharSequence[] entriesTypKaret = {"Jednohlavé", "Dvouhlavé"};
        // These values are the strings that Karta.getResource and MainMenuActivity compare
        // against.
        CharSequence[] entryValuesTypKaret = {"jednohlave", "dvouhlave"};
        typKaret.setEntries(entriesTypKaret);
        typKaret.setEntryValues(entryValuesTypKaret);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Called each time this screen becomes visible again, as in the other activities.
		Click.resume();
	}
}
