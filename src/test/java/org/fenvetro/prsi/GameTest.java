/*
 * Tests the Prší game in two ways. Some tests drive PrsiActivity under Robolectric, sending touch
 * events to the hand view and idling the main looper until the computer opponents have moved.
 * Others call LogicGame directly to check the card rules. deal overwrites a freshly started round
 * with a fixed deck, top card and hands, so every outcome is known in advance. Assertions read
 * package-visible fields, view texts, image resource ids and the score passed on to ScoreActivity.
 */
package org.fenvetro.prsi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;

import org.fenvetro.prsi.ui.HorizontalListView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GameTest extends AppTest {
	/**
	 * Colour and rank indexes as passed to Karta.getKarta; rank index 4 has no constant here.
	 */
	static final int RED = 0, LEAF = 1, ZALUD = 2, KULE = 3;
	static final int SEVEN = 0, EIGHT = 1, NINE = 2, TEN = 3, SENIOR = 5, KING = 6, ACE = 7;

	static Karta k(int color, int number) {
		return Karta.getKarta(color, number);
	}

	/** Starts a round, then lays the top card and the hands; the deck keeps the rest in order. */
	PrsiActivity deal(Intent intent, Karta top, Karta[]... hands) {
		// setup runs the lifecycle, which deals a random round; the lines below replace it.
		PrsiActivity game = Robolectric.buildActivity(PrsiActivity.class, intent).setup().get();
		LogicGame g = game.game;
		g.karty.clear();
		// The deck is rebuilt from all 32 cards in colour-major order, minus the top card, which
		// then goes in at index 0.
		for (int c = 0; c < 4; c++)
			for (int n = 0; n < 8; n++)
				if (!k(c, n).equals(top))
					g.karty.add(k(c, n));
		g.karty.add(0, top);
		for (int i = 0; i < hands.length; i++) {
			g.getCards(i).clear();
			for (Karta karta : hands[i]) {
				// Each hand card is also removed from the deck, so no card exists twice.
				g.karty.remove(karta);
				g.getCards(i).add(karta);
			}
		}
		// The lists were changed directly, so the opponent views and the top card image are
		// refreshed by hand.
		for (PrsiActivity.EnemyCardsAdapter enemy : game.e_adapter)
			enemy.update();
		game.resourceImgLoad(game.hraciKarta, Karta.getResource(top));
		game.findViewById(R.id.listView1).requestLayout();
		// Idling lets the requested layout run, so the hand has its card children before tapCard
		// looks for them.
		idle(10);
		return game;
	}

	PrsiActivity deal(Karta top, Karta[]... hands) {
		return deal(new Intent(app, PrsiActivity.class), top, hands);
	}

	/** Touches the card at this position of the player's hand for so long. */
	static void tapCard(PrsiActivity game, int position, long holdMillis) {
		HorizontalListView hand = (HorizontalListView) game.findViewById(R.id.listView1);
		View card = hand.getChildAt(position);
		// The touch point is the centre of the card in the hand's coordinates; y uses the card's
		// height because onLayout places children at top 0.
		float x = card.getLeft() + card.getWidth() / 2f, y = card.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// The looper is idled between down and up, so the hold time passes on the scheduler clock.
		// The default of 50 ms is short enough to count as a tap.
		hand.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		idle(holdMillis);
		hand.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMillis, MotionEvent.ACTION_UP, x, y, 0));
		idle(10);
	}

	static void tapCard(PrsiActivity game, int position) {
		tapCard(game, position, 50);
	}

	/** Waits until the opponents have moved and the player may play again. */
	static void opponentsMove(PrsiActivity game) throws InterruptedException {
		// waitFor gives up after a minute, as written in AppTest.
		waitFor(() -> !game.lockClick);
		idle(10);
	}

	static String enemyText(PrsiActivity game, int enemy, int id) {
		// The enemy argument counts from 1, while the eCardLayout array counts from 0.
		return ((TextView) game.eCardLayout[enemy - 1].findViewById(id)).getText().toString();
	}

	static int imageOf(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void roundAgainstTheComputer() throws Exception {
		// Three players, no animations. The score extra is the tournament total so far, which this
		// round adds to.
		prefs.edit().putString("pocetHracu", "3").putBoolean("animace", false).commit();
		Intent intent = new Intent(app, PrsiActivity.class).putExtra("score", new int[]{5, 3, 1});
		PrsiActivity game = deal(intent, k(RED, TEN), new Karta[]{k(LEAF, EIGHT), k(RED, NINE)},
				new Karta[]{k(LEAF, NINE)}, new Karta[]{k(KULE, SEVEN), k(ZALUD, SEVEN)});

		// LEAF EIGHT matches neither the colour nor the number of RED TEN, so it is refused: the
		// hand keeps 2 cards and the top card is unchanged.
		tapCard(game, 0);
		assertEquals(2, game.game.getCards(0).size());
		assertEquals(k(RED, TEN), game.game.vrchniKarta());

		// the card beside it, 150 ms after the first tap
		idle(140);
		tapCard(game, 1);
		assertEquals(k(RED, NINE), game.game.vrchniKarta());
		opponentsMove(game);
		// Opponent 1 plays LEAF NINE on RED NINE by number and has no cards left.
		assertEquals(k(LEAF, NINE), game.game.vrchniKarta());
		assertEquals(Karta.getResource(k(LEAF, NINE)), imageOf(game.hraciKarta));
		assertEquals("Počet karet: 0", enemyText(game, 1, R.id.pocetKaretView));
		assertEquals("Josef Mák", enemyText(game, 2, R.id.textView1));
		// Opponent 2 holds only sevens, which fit neither the colour nor the number of LEAF NINE,
		// so it draws one: 2 + 1 = 3.
		assertEquals("Počet karet: 3", enemyText(game, 2, R.id.pocetKaretView));
		assertEquals("Počet karet: 1", ((TextView) game.findViewById(R.id.hracKaret)).getText().toString());

		// LEAF EIGHT now follows LEAF NINE by colour and empties the player's hand, which ends the
		// round.
		tapCard(game, 0);
		assertTrue(texts(game.findViewById(R.id.RelativeLayout1)).contains("Přeskoč hru"));
		// The new totals are 5 + 1 = 6, 3 + 2 = 5 and 1 + 0 = 1.
		Intent score = shadowOf(game).getNextStartedActivity();
		assertEquals(ScoreActivity.class.getName(), score.getComponent().getClassName());
		// places: the computer 1st (2 points), the player 2nd (1 point), the other computer last
		assertArrayEquals(new int[]{6, 5, 1}, score.getIntArrayExtra("score"));
		assertTrue(game.isFinishing());
		// Lets the opponents' moves finish before the test ends.
		opponentsMove(game);
	}

	@Test
	public void tableShowsBehindTheCardsFromTheStart() {
		for (String players : new String[]{"2", "3", "4"}) {
			prefs.edit().putString("pocetHracu", players).commit();
			PrsiActivity game = Robolectric.setupActivity(PrsiActivity.class);
			assertEquals(R.drawable.stul, shadowOf(game.findViewById(R.id.RelativeLayout1).getBackground()).getCreatedFromResId());
		}
	}

	@Test
	public void handWiderThanTheScreenScrollsSideways() {
		Karta[] hand = new Karta[10];
		for (int i = 0; i < 10; i++)
			hand[i] = k(i / 8 + 1, i % 8);
		PrsiActivity game = deal(k(RED, TEN), hand, new Karta[]{k(RED, NINE)});
		HorizontalListView list = (HorizontalListView) game.findViewById(R.id.listView1);
		View last = list.getChildAt(9);
		assertTrue(last.getRight() > list.getWidth());

		int y = list.getHeight() / 2;
		// Each swipe drags from near the right edge to the left in 50 px steps. Four swipes ask
		// for more scroll than the cards allow, so the clamp in onLayout stops with the last
		// card's right edge at the view's width.
		for (int swipe = 0; swipe < 4; swipe++) {
			long t = SystemClock.uptimeMillis();
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, list.getWidth() - 10, y, 0));
			for (int x = list.getWidth() - 60; x >= 0; x -= 50)
				list.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, MotionEvent.ACTION_MOVE, x, y, 0));
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 0, y, 0));
			idle(10);
		}
		assertEquals(list.getWidth(), list.getChildAt(9).getRight());
	}

	@Test
	public void sevenMakesTheNextPlayerDrawTwo() throws Exception {
		prefs.edit().putBoolean("animace", false).commit();
		PrsiActivity game = deal(k(RED, TEN), new Karta[]{k(RED, NINE), k(LEAF, EIGHT)},
				new Karta[]{k(ZALUD, EIGHT)}, new Karta[]{k(RED, SEVEN), k(KULE, KING)});
		// The 700 ms hold plays RED NINE on RED TEN. Opponent 1 cannot follow with ZALUD EIGHT;
		// opponent 2 plays RED SEVEN by colour.
		tapCard(game, 0, 700);
		opponentsMove(game);
		assertEquals(k(RED, SEVEN), game.game.vrchniKarta());
		assertEquals(R.drawable.back2, imageOf(game.lizat));

		game.lizat.performClick();
		// One card left plus the two the seven forces makes three; isSpecial is then cleared.
		assertEquals(3, game.game.getCards(0).size());
		assertFalse(game.game.isSpecial);
		opponentsMove(game);
	}

	@Test
	public void aceMakesTheNextPlayerStandWithAnimations() throws Exception {
		PrsiActivity game = deal(k(RED, TEN), new Karta[]{k(RED, ACE), k(LEAF, EIGHT)},
				new Karta[]{k(ZALUD, EIGHT), k(KULE, NINE)}, new Karta[]{k(RED, KING)});
		// No animace preference was written here, and the activity starts with animations on.
		assertTrue(game.animace);
		tapCard(game, 0);
		opponentsMove(game);
		// Opponent 1 has no ace to answer with, so it stands: it keeps both cards and shows
		// "Stojím". Opponent 2 then plays RED KING on the ace by colour.
		assertEquals(2, game.game.getCards(1).size());
		assertEquals("Stojím", enemyText(game, 1, R.id.textView1));
		assertEquals(k(RED, KING), game.game.vrchniKarta());
	}

	@Test
	public void seniorLetsThePlayerChooseTheColour() throws Exception {
		prefs.edit().putBoolean("animace", false).commit();
		PrsiActivity game = deal(k(RED, TEN), new Karta[]{k(RED, SENIOR), k(LEAF, EIGHT)},
				new Karta[]{k(RED, EIGHT), k(ZALUD, EIGHT)}, new Karta[]{k(KULE, KING), k(KULE, ACE)});
		tapCard(game, 0);
		// A deck click while the colour choice is still open leaves the hand at one card.
		game.lizat.performClick();
		assertEquals(1, game.game.getCards(0).size());

		ShadowDialog.getLatestDialog().findViewById(R.id.zalud).performClick();
		assertEquals(View.VISIBLE, game.showColor.getVisibility());
		assertEquals(R.drawable.zalud, imageOf(game.showColor));
		opponentsMove(game);
		// With zalud chosen, opponent 1 plays ZALUD EIGHT and keeps RED EIGHT, although red was
		// the senior's own colour.
		assertEquals(k(ZALUD, EIGHT), game.game.vrchniKarta());
		assertEquals(Arrays.asList(k(RED, EIGHT)), game.game.getCards(1));
	}

	@Test
	public void fourPlayersGetAtMostSixCards() {
		// Eight cards each for four players would use the whole 32-card deck. The activity deals 6
		// each instead (24 cards), shows the warning toast and writes 6 back to the preference.
		prefs.edit().putString("pocetHracu", "4").putString("pocetKaret", "8").commit();
		PrsiActivity game = Robolectric.setupActivity(PrsiActivity.class);
		for (int i = 0; i < 4; i++)
			assertEquals(6, game.game.getCards(i).size());
		assertEquals(game.getString(R.string.kartyVarovani), ShadowToast.getTextOfLatestToast());
		assertEquals("6", prefs.getString("pocetKaret", null));
	}

	@Test
	public void backAsksBeforeLeaving() {
		PrsiActivity game = Robolectric.setupActivity(PrsiActivity.class);
		// The back key raises a confirmation dialog; the game finishes only after the positive
		// button.
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Opravdu chceš odejít z rozehrané hry?", shadowOf(dialog).getMessage());
		assertFalse(game.isFinishing());
		tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(game.isFinishing());
	}

	@Test
	public void skippingTheRestPlacesTheOpponentsInOrder() throws Exception {
		prefs.edit().putBoolean("animace", false).commit();
		PrsiActivity game = deal(k(RED, TEN), new Karta[]{k(RED, NINE)},
				new Karta[]{k(LEAF, EIGHT), k(LEAF, KING)}, new Karta[]{k(ZALUD, EIGHT), k(ZALUD, KING)});
		// RED NINE follows RED TEN and empties the player's hand. The "Přeskoč hru" button, added
		// as the table's last child, then ends the round. Starting from no score, the player gets
		// 2, opponent 1 gets 1 and opponent 2 gets 0.
		tapCard(game, 0);
		ViewGroup table = (ViewGroup) game.findViewById(R.id.RelativeLayout1);
		View preskoc = table.getChildAt(table.getChildCount() - 1);
		assertEquals("Přeskoč hru", ((TextView) preskoc).getText().toString());
		preskoc.performClick();
		assertArrayEquals(new int[]{2, 1, 0}, shadowOf(game).getNextStartedActivity().getIntArrayExtra("score"));
		opponentsMove(game);
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletShowsTheCardsScaled() {
		PrsiActivity game = Robolectric.setupActivity(PrsiActivity.class);
		assertFalse(game.animace);
		assertEquals((int) (105 * game.density * 1.414f), game.findViewById(R.id.listView1).getLayoutParams().height);
		assertEquals((int) (70 * 1.414f), ((BitmapDrawable) game.hraciKarta.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void cardImagesFollowTheCardSetInColourMajorOrder() {
		// getResource reads the card set from Karta.prefs, which is set by hand here because no
		// activity is started.
		Karta.prefs = prefs;
		prefs.edit().putString("typKaret", "dvouhlave").commit();
		// Colour-major numbering counts from 1: LEAF KING is 1 × 8 + 6 + 1 = 15 and KULE ACE is 3
		// × 8 + 7 + 1 = 32.
		assertEquals(R.drawable.a15, Karta.getResource(k(LEAF, KING)));
		prefs.edit().putString("typKaret", "jednohlave").commit();
		assertEquals(R.drawable.b32, Karta.getResource(k(KULE, ACE)));
	}

	@Test
	public void dealingGivesEveryoneTheirCardsFromOneDeck() {
		// Four hands of 6 use 24 cards, leaving 8 in the deck; together they must make 32 distinct
		// cards.
		LogicGame g = new LogicGame(4, 6);
		HashSet<String> seen = new HashSet<>();
		for (int i = 0; i < 4; i++) {
			assertEquals(6, g.getCards(i).size());
			for (Karta karta : g.getCards(i))
				seen.add(karta.color + " " + karta.number);
		}
		assertEquals(8, g.getCards().size());
		for (Karta karta : g.getCards())
			seen.add(karta.color + " " + karta.number);
		assertEquals(32, seen.size());
	}

	/** A two-player table with this top card and these hands. */
	static LogicGame table(Karta top, Karta[] first, Karta[] second) {
		// The hands the constructor dealt are replaced, and the top card is inserted at index 0 of
		// karty.
		LogicGame g = new LogicGame(2, 4);
		g.karty.add(0, top);
		g.getCards(0).clear();
		g.getCards(0).addAll(Arrays.asList(first));
		g.getCards(1).clear();
		g.getCards(1).addAll(Arrays.asList(second));
		return g;
	}

	@Test
	public void cardsFollowColourOrNumberAndSeniorGoesOnAnything() {
		LogicGame g = table(k(RED, TEN), new Karta[]{k(LEAF, EIGHT), k(LEAF, TEN), k(KULE, SENIOR)}, new Karta[]{});
		// RED NINE would follow RED TEN by colour, but it is refused because the player does not
		// hold it.
		assertFalse(g.move(k(LEAF, EIGHT), 0));
		assertFalse(g.move(k(RED, NINE), 0));
		// LEAF TEN follows by number; LEAF EIGHT then follows it by colour, and the senior may go
		// on anything.
		assertTrue(g.move(k(LEAF, TEN), 0));
		assertTrue(g.move(k(LEAF, EIGHT), 0));
		assertTrue(g.move(k(KULE, SENIOR), 0));
		assertEquals(k(KULE, SENIOR), g.vrchniKarta());
		assertTrue(g.getCards(0).isEmpty());
		assertFalse(g.isPlayerInGame(0));
	}

	@Test
	public void sevensStackAndTheNextPlayerDrawsTwoForEach() {
		LogicGame g = table(k(RED, TEN), new Karta[]{k(RED, SEVEN), k(LEAF, NINE)}, new Karta[]{k(LEAF, SEVEN)});
		assertTrue(g.move(k(RED, SEVEN), 0));
		assertTrue(g.move(k(LEAF, SEVEN), 1));
		// After two stacked sevens, player 0 may not play until drawing 2 for each seven: 1 + 4 =
		// 5 cards, including the deck's last card.
		assertFalse(g.move(k(LEAF, NINE), 0));
		Karta last = g.getCards().get(g.getCards().size() - 1);
		g.liznout(0);
		assertEquals(5, g.getCards(0).size());
		assertTrue(g.getCards(0).contains(last));
		assertFalse(g.isSpecial);
		assertTrue(g.move(k(LEAF, NINE), 0));
	}

	@Test
	public void aceMakesTheNextPlayerStandInsteadOfDrawing() {
		LogicGame g = table(k(RED, TEN), new Karta[]{k(RED, ACE), k(RED, EIGHT)}, new Karta[]{k(RED, NINE), k(LEAF, ACE)});
		assertTrue(g.move(k(RED, ACE), 0));
		// After the ace, player 1 cannot play RED NINE. liznout makes the player stand instead of
		// draw: lastMove is 2 and the hand stays at 2 cards.
		assertFalse(g.move(k(RED, NINE), 1));
		g.liznout(1);
		assertEquals(2, g.lastMove);
		assertEquals(2, g.getCards(1).size());
		assertTrue(g.move(k(RED, EIGHT), 0));

		g = table(k(RED, TEN), new Karta[]{k(RED, ACE)}, new Karta[]{k(LEAF, ACE)});
		g.move(k(RED, ACE), 0);
		// On a second table, an ace is accepted as an answer to an ace.
		assertTrue(g.move(k(LEAF, ACE), 1));
	}

	@Test
	public void seniorHoldsTheChosenColourUntilAnotherSenior() {
		LogicGame g = table(k(RED, TEN), new Karta[]{k(LEAF, SENIOR)}, new Karta[]{k(LEAF, NINE), k(ZALUD, NINE), k(RED, SENIOR)});
		assertTrue(g.move(k(LEAF, SENIOR), 0));
		// menicTemp holds the colour chosen after a senior. With zalud chosen, LEAF NINE is
		// refused but another senior is allowed.
		g.menicTemp = new Karta();
		g.menicTemp.color = Karta.Color.zalud;
		assertFalse(g.move(k(LEAF, NINE), 1));
		assertTrue(g.move(k(RED, SENIOR), 1));
		// The colour is chosen again after the second senior, so ZALUD NINE may follow.
		g.menicTemp.color = Karta.Color.zalud;
		assertTrue(g.move(k(ZALUD, NINE), 1));
	}

	@Test
	public void drawingTakesTheLastCardOfTheDeck() {
		// With empty hands, a single draw takes the deck's last card and records lastMove 1.
		LogicGame g = table(k(RED, TEN), new Karta[]{}, new Karta[]{});
		int deck = g.getCards().size();
		Karta last = g.getCards().get(deck - 1);
		g.liznout(0);
		assertEquals(Arrays.asList(last), g.getCards(0));
		assertEquals(deck - 1, g.getCards().size());
		assertEquals(1, g.lastMove);
	}
}
