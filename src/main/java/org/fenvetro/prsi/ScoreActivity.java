package org.fenvetro.prsi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tournament's points after a round, index 0 the player, then the opponents in their order.
 * While nobody has reached pocetHracu * 10 - 10 points, the button starts the next round;
 * afterwards the winner is named and the button returns to the menu.
 */
public class ScoreActivity extends Activity {
	// The names that the game screen shows
	static final String[] jmena = new String[]{"Ty", "Karel Dub", "Josef Mák", "Pavel Zima"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		final int[] score = getIntent().getIntArrayExtra("score");
		int cil = score.length * 10 - 10;
		int vitez = -1;
		for (int i = 0; i < score.length; i++) {
			if (score[i] >= cil && (vitez == -1 || score[i] > score[vitez]))
				vitez = i;
		}
		final boolean konec = vitez != -1;

		setContentView(konec ? R.layout.endscore : R.layout.score);
		if (konec)
			((TextView) findViewById(R.id.textView1)).setText("Vítěz turnaje: " + jmena[vitez]);

		LinearLayout seznam = (LinearLayout) findViewById(R.id.linearLayout1);
		for (int i = 0; i < score.length; i++) {
			View radek = getLayoutInflater().inflate(R.layout.scoreitem, seznam, false);
			((TextView) radek.findViewById(R.id.textView1)).setText(jmena[i]);
			((TextView) radek.findViewById(R.id.bodu)).setText(score[i] + " bodů");
			seznam.addView(radek);
		}

		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				if (konec) {
					intent = new Intent(ScoreActivity.this, MainMenuActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				} else {
					intent = new Intent(ScoreActivity.this, PrsiActivity.class);
					intent.putExtra("score", score);
				}
				startActivity(intent);
				finish();
			}
		});
	}
}
