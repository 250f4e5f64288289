/*
 * Holds one game's rule state. A single 32-card list is both the table pile (its front, where
 * played cards go and vrchniKarta reads) and the draw stack (its back, where liznout takes cards).
 * The constructor builds, shuffles and deals; move checks a card against the top card and any
 * pending effect; liznout resolves that effect or draws one card. isSpecial, konecSerie and
 * lastMove carry state between these calls.
 */
package org.fenvetro.prsi;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class LogicGame {
	/**
	 * True while the effect of a top seven, ace or senior is pending; move sets it and, in this
	 * class, only liznout clears it.
	 */
	public boolean isSpecial = false;
	/**
	 * 0 after a played card, 1 after a draw, 2 after a player only stood on a pending ace.
	 */
	public int lastMove = 0;
	private class Player {
		ArrayList<Karta> karty = new ArrayList<Karta>(); // karty v ruce hrace
	} 
	
	/**
	 * Colour chosen for a played senior; move reads it when a special senior is on top, so it must
	 * be set by then.
	 */
	Karta menicTemp = null;
	
	/**
	 * Cards played since the start or since the last seven penalty; liznout uses it to cap the
	 * sevens it counts.
	 */
	public int konecSerie = 0;
	public LinkedList<Karta> karty; // pole karet
	public Player[] players;
	LogicGame (int pocetHracu, int pocetKaret) {
		
		players = new Player[pocetHracu];
		
		// Inicializuj pole hracu
		for (int i = 0; i < pocetHracu; i++ ) {
			players[i] = new Player();
		}
			
		
		karty = new LinkedList<Karta>();
		
		// Naplni seznam
		for (int i = 0; i < 4; i++ ) {
			for (int j = 0; j < 8; j++ ) {
				Karta tmp = new Karta();
				tmp.color = Karta.Color.values()[i];
				tmp.number = Karta.Number.values()[j];
				karty.add(tmp);
			}
		}
		// Samozrejme zamichat karty...
		for (int zz = 0; zz < 3; zz++ ) {
			// Each of three passes swaps every position with a random one of the 32.
			for (int i = 0; i < 32; i++ ) {
				Random random = new Random();
				int x = random.nextInt(32);
				
				Karta temp = karty.get(x);
				karty.set(x, karty.get(i));
				karty.set(i, temp);
			}
		}
		for (int i = 0; i < pocetHracu; i++ ) {
			for (int j = 0; j < pocetKaret; j++ ) {
				// poll takes from the front, so after dealing, the first remaining card becomes
				// the starting top card.
				players[i].karty.add(karty.poll());
			}
		}
	}

	public List<Karta> getCards () {
		return karty;
	}
	
	public List<Karta> getCards (int playerID) {
		return players[playerID].karty;
	}
	
	public boolean move(Karta karta, int playerId) {
		boolean result = false;
		boolean allowed = false;
		
		Player hrac = players[playerId];

		// contains uses Karta.equals, so any card with the same colour and number matches.
		if (hrac.karty.contains(karta))
		{
			
			Karta stul = vrchniKarta();
			if (stul.number.equals(Karta.Number.seven) && isSpecial) {
				if (karta.number.equals(Karta.Number.seven))
					allowed = true;
			}
			else if (stul.number.equals(Karta.Number.ace) & isSpecial) {
				if (karta.number.equals(Karta.Number.ace)) 
					allowed = true;
			}
			else if (stul.number.equals(Karta.Number.senior)  && isSpecial) {
				if (karta.color.equals(menicTemp.color) | karta.number.equals(Karta.Number.senior)) {
					allowed = true;
					Log.d("wtf", karta.number.toString());
					Log.d("wtf", Boolean.toString(karta.number.equals(Karta.Number.senior)));
				}
			}
			else {
				// Outside a pending effect a senior may be played on any card.
				if (karta.number.equals(Karta.Number.senior)) { 
					allowed = true;
				} else if (stul.color == karta.color || stul.number == karta.number) { 
					allowed = true;
				} 
			}

			if (allowed) {
				lastMove = 0;
				hrac.karty.remove(karta);
				karty.add(0,karta);

				if (karta.number.equals(Karta.Number.seven) || karta.number.equals(Karta.Number.ace)
						|| karta.number.equals(Karta.Number.senior))
				{
					isSpecial = true;
				}
				konecSerie++;
			}
			
			result = allowed;
		} 
		return result;
	}

	public Karta vrchniKarta() {
		return karty.getFirst();
	}

	public void liznout(int playerId) {
		lastMove = 1;
		if (karty.getFirst().number.equals(Karta.Number.seven) && isSpecial) {
			int howFar = 0;
			for (int i = 0; i < 4; i++)
			{
				Karta krt = karty.get(i);
				if (!krt.number.equals(Karta.Number.seven))
					break;
				else
					howFar++;
			}

			// Counts only sevens actually played in the series: a starting seven plus one played
			// seven gives howFar 2 but konecSerie 1, so 2 cards are drawn, not 4.
			if (konecSerie < howFar)
				howFar = konecSerie;

			howFar *= 2;
			for (int i = 0; i < howFar; i++)
			{
				players[playerId].karty.add(karty.getLast());
				karty.removeLast();
			}
			isSpecial = false;
			konecSerie = 0;
		}
		else if (karty.getFirst().number.equals(Karta.Number.ace) && isSpecial) {
			isSpecial = false;
			lastMove = 2;
		}
		else {
			players[playerId].karty.add(karty.getLast());
			karty.removeLast();
		}
	}

	public boolean isPlayerInGame(int i) {
		if (players[i].karty.isEmpty())
			return false;
		else return true;
	}

}
