/*
 * Plays the computer opponents' turns on a background thread for PrsiActivity. run calls playAI
 * for players 1 to pocetHracu-1, repeating rounds while player 0 is not in the game and projelo is
 * false, and then clears lockClick. playAI offers each card in hand order to game.move and keeps
 * the first one accepted. On a senior it picks a color into menicTemp and shows it; if no card is
 * accepted it calls game.liznout. Screen changes go through runOnUiThread, with sleeps so moves
 * can be followed.
 */
package org.fenvetro.prsi;

import android.util.Log;
import android.view.View;

import java.util.List;

public class GameAi implements Runnable {

	
	LogicGame game;
	PrsiActivity activity;
	
	public GameAi(PrsiActivity activity) {
		game = activity.game;
		this.activity = activity;
	}
	@Override
	public void run() {
	 do {
		 	// Index 0 is skipped here; the do-while condition checks it instead.
		 	for (int i=1; i < activity.pocetHracu; i++)
		 	{
		 		// Players after the first get a 600 ms pause, but only when they are still in the
		 		// game.
		 		if (i > 1) {
		 			if (game.isPlayerInGame(i)) {
		 				try {
							Thread.sleep(600);
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
		 			}
		 		}
		 		playAI(i);
		 	}
	  	} 	while (!game.isPlayerInGame(0) && !activity.projelo); 	//pokracuj v tahani protivniku, dokud hrac neni ve hre
			activity.lockClick = false;
	}

	private void playAI(final int idPlayer) {

		try
		{
			if (game.isPlayerInGame(idPlayer)) {
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		List<Karta> karty = game.getCards(idPlayer);
		
		boolean played = false;
		// A player with an empty hand gets no move, draw or screen update.
		if (! karty.isEmpty()) {
			for (Karta karta : karty) {
				played = game.move(karta, idPlayer);
				if (played) {
					Log.d("Tahnuto", karta.color.toString()+karta.number.toString()+" enemyPlayer");				
					if (karta.number.equals(Karta.Number.senior)) {
						game.menicTemp = new Karta();
						// The color is taken from the first card in karty at this point, or zalud
						// if the list is empty; for example, if karty[0] is kule, then kule is
						// shown.
						if (karty.size() != 0 ) {
							karta = karty.get(0);
							game.menicTemp.color = karta.color;
						} else game.menicTemp.color = Karta.Color.zalud;
							
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								activity.showColor.setVisibility(View.VISIBLE);
								if (game.menicTemp.color.equals(Karta.Color.zalud)) {
									activity.showColor.setImageResource(R.drawable.zalud);
								} else if (game.menicTemp.color.equals(Karta.Color.kule)) {
									activity.showColor.setImageResource(R.drawable.kule);
								} else if (game.menicTemp.color.equals(Karta.Color.red)) {
									activity.showColor.setImageResource(R.drawable.herz);
								} else if (game.menicTemp.color.equals(Karta.Color.leaf)) {
									activity.showColor.setImageResource(R.drawable.list);
								}
							}
						});
						
						
					}
					// Only one card is played per turn.
					break;
				}
			}
			if (!played) {
				game.liznout(idPlayer);
			}

            

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.moveEnemyCardAnim(game.lastMove, idPlayer);
				}
			});
			
			try
			{
				if (activity.animace) {
					Thread.sleep(400);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// e_adapter is indexed from 0, so opponent 1 uses slot 0.
					activity.e_adapter[idPlayer-1].update();
					activity.resourceImgLoad(activity.hraciKarta, Karta.getResource(game.vrchniKarta()));
					activity.checkForEnd();
				}
			});
	        
			// Called on the AI thread right after the UI update is queued, so it may run before
			// that update does.
			activity.e_adapter[idPlayer-1].roundService();

			
			
			Log.d("vecer","AI Hráč: "+idPlayer+" ,pocet karet "+game.getCards(idPlayer).size());
		} //konec if
	}
	
}
