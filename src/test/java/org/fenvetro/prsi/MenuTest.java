/*
 * Tests the menu, settings and game-type screens under Robolectric and checks what they store.
 * Covered are the defaults written on first start, the uuid backup file, the rules dialog, the
 * settings backup key, and the choice between registering and the server list.
 * MainMenuActivity.connect is also run against a local HTTP server, once while it is up and once
 * after it has stopped.
 */
package org.fenvetro.prsi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MenuTest extends AppTest {

	@Test
	public void firstStartStoresDefaultsAndShowsNewsOnce() throws Exception {
		// An existing music folder is created so the test can check that the first start removes
		// it.
		File music = new File(app.getFilesDir(), "music/old.mp3");
		music.getParentFile().mkdirs();
		music.createNewFile();

		MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);

		// After the first start, the stored uuid is -1, the value the settings test treats as not
		// registered.
		assertEquals(-1, prefs.getInt("uuid", 0));
		assertEquals("jednohlave", prefs.getString("typKaret", null));
		assertFalse(music.getParentFile().exists());
		Calendar now = Calendar.getInstance();
		// The expected background depends on the date the test runs; only 17 November selects the
		// holiday image.
		boolean svatek = now.get(Calendar.DAY_OF_MONTH) == 17 && now.get(Calendar.MONTH) == Calendar.NOVEMBER;
		assertEquals(svatek ? R.drawable.svatekmainpozadi : R.drawable.mainmenupozadi,
				shadowOf(menu.getWindow().getDecorView().getBackground()).getCreatedFromResId());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals("Novinky", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// A second start shows no further dialog, so the count stays at 1.
		Robolectric.setupActivity(MainMenuActivity.class);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void registeredStartWritesTheUuidBackupOnce() throws Exception {
		// 258 is 0x0102, so the expected backup bytes 0, 0, 1, 2 are the uuid as four big-endian
		// bytes. ver27 is set on that start, and a second start with it set writes no file.
		prefs.edit().putInt("uuid", 258).commit();
		File backup = new File("/sdcard/prsi/backup");
		try {
			Robolectric.setupActivity(MainMenuActivity.class);
			assertTrue(prefs.getBoolean("ver27", false));
			assertArrayEquals(new byte[]{0, 0, 1, 2}, Files.readAllBytes(backup.toPath()));
			backup.delete();
			Robolectric.setupActivity(MainMenuActivity.class);
			assertFalse(backup.exists());
		} finally {
			backup.delete();
		}
	}

	@Test
	public void rulesShowTheFourRuleTexts() {
		MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
		// tap idles past the delay that Click.click puts before running the action.
		tap(menu.findViewById(R.id.pravidla));
		Dialog rules = ShadowDialog.getLatestDialog();
		assertTrue(rules.isShowing());
		String shown = texts(rules.getWindow().getDecorView());
		for (int id : new int[]{R.string.pravidlaHryPredmluva, R.string.pravidlaHryTelo,
				R.string.pravidlaHrySpecialni, R.string.pravidlaHryDomluva})
			assertTrue(shown.contains(menu.getString(id)));
	}

	@Test
	public void exitFinishesTheMenu() {
		MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
		menu.findViewById(R.id.konec).performClick();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void settingsOpenAndShowTheBackupKeyOnlyWhenRegistered() {
		MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
		tap(menu.findViewById(R.id.nastaveni));
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(NastaveniActivity.class.getName(), next.getComponent().getClassName());

		NastaveniActivity settings = Robolectric.buildActivity(NastaveniActivity.class, next).setup().get();
		// No uuid was stored in this test, so the backup key is disabled.
		assertFalse(settings.findPreference("zaloha").isEnabled());

		prefs.edit().putInt("uuid", 10).commit();
		settings = Robolectric.setupActivity(NastaveniActivity.class);
		Preference zaloha = settings.findPreference("zaloha");
		assertTrue(zaloha.isEnabled());
		zaloha.getOnPreferenceClickListener().onPreferenceClick(zaloha);
		assertEquals("122", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void onePlayerAnnouncesTheTournamentAndStartsTheGame() {
		prefs.edit().putString("pocetHracu", "3").commit();
		GameTypeActivity type = Robolectric.setupActivity(GameTypeActivity.class);
		tap(type.findViewById(R.id.jeden));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// For three players the tournament target is 3 × 10 − 10 = 20, the same rule that
		// ScoreActivity uses.
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("alespoň 20 bodů."));
		tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(PrsiActivity.class.getName(), shadowOf(type).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void morePlayersRegisterFirstThenListServers() {
		ActivityController<GameTypeActivity> controller = Robolectric.buildActivity(GameTypeActivity.class).setup();
		GameTypeActivity type = controller.get();
		tap(type.findViewById(R.id.vice));
		assertEquals(RegistraceActivity.class.getName(), shadowOf(type).getNextStartedActivity().getComponent().getClassName());

		prefs.edit().putInt("uuid", 7).commit();
		// Cycling through restart and resume lets GameTypeActivity read the uuid that was just
		// stored.
		controller.pause().stop().restart().start().resume();
		tap(type.findViewById(R.id.vice));
		assertEquals(ServerListActivity.class.getName(), shadowOf(type).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void connectReturnsTheBodyOrTheFailureMarker() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "ahoj\r\nsvete".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		int port = server.getAddress().getPort();
		try {
			// connect joins the response lines with "\n" and adds one at the end, so each "\r\n"
			// becomes "\n".
			assertEquals("ahoj\nsvete\n", MainMenuActivity.connect("http://127.0.0.1:" + port + "/"));
		} finally {
			server.stop(0);
		}
		// After the server has stopped, the request fails and connect returns the marker string
		// instead.
		assertEquals("dadada", MainMenuActivity.connect("http://127.0.0.1:" + port + "/"));
	}
}
