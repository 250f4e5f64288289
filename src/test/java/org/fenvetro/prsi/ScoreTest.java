/*
 * Checks the score screen shown between rounds. With 2, 1 and 0 points it lists each player and
 * their points, and its button starts PrsiActivity with the same array and finishes itself. With
 * 20, 3 and 7 it names Ty as the tournament winner instead, and the button leads back to
 * MainMenuActivity.
 */
package org.fenvetro.prsi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScoreTest extends AppTest {

	ScoreActivity score(int... points) {
		return Robolectric.buildActivity(ScoreActivity.class,
				new Intent(app, ScoreActivity.class).putExtra("score", points)).setup().get();
	}

	@Test
	public void scoresLeadToTheNextRoundUntilSomeoneReachesTheTarget() {
		ScoreActivity screen = score(2, 1, 0);
		assertEquals("Ty\n2 bodů\nKarel Dub\n1 bodů\nJosef Mák\n0 bodů\nDalší kolo\n",
				texts(screen.findViewById(android.R.id.content)));
		screen.findViewById(R.id.button1).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(PrsiActivity.class.getName(), next.getComponent().getClassName());
		assertArrayEquals(new int[]{2, 1, 0}, next.getIntArrayExtra("score"));
		assertTrue(screen.isFinishing());

		// 20 points ends the tournament and 2 does not, so the target lies between them.
		screen = score(20, 3, 7);
		assertTrue(texts(screen.findViewById(android.R.id.content)).startsWith("Vítěz turnaje: Ty\n"));
		screen.findViewById(R.id.button1).performClick();
		assertEquals(MainMenuActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
