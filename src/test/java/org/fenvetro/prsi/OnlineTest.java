/*
 * Drives the app's online screens under Robolectric against a server process that listens on local
 * port 854 and is started once for the class. The screens covered are registration, the server
 * list, chat, profiles, moderation and music download. Helpers set up players in one of two ways:
 * they register them with the server directly over DataOutputStream/DataInputStream, or they write
 * a player's name, uuid and publicid into prefs so that the activities act as that player. Some
 * tests stop and restart the server partway through, and the server keeps players and chat only in
 * memory, so the shared names counter keeps every generated name unique.
 */
package org.fenvetro.prsi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Registration, the server list, the chat and profiles against the server's stand-in in stubs/. */
public class OnlineTest extends AppTest {
	/**
	 * The running server JVM; startServer replaces it, including on the restarts made inside
	 * tests.
	 */
	static Process server;
	/**
	 * Suffix counter for generated names, because the server refuses a name that is already
	 * registered, which would make registered fail its assertion.
	 */
	static int names = 0;

	@BeforeClass
	public static void startServer() throws Exception {
		// Launches the server source file with the same java executable that runs the tests, so no
		// separate build is needed.
		String java = ProcessHandle.current().info().command().get();
		// Each later argument is one game as name:heslo:hracu:maxHracu;
		// serverListShowsTheGamesAndOpensChatAndOwnProfile expects exactly these two. Server
		// output is discarded, but its errors reach the test log.
		server = new ProcessBuilder(java, "stubs/server/PrsiServer.java", "Hospoda:0:2:4", "U Karla:1:1:3")
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Retries for up to 60 s, since compiling and starting the source file takes a while; the
		// first connect that succeeds proves the port is open.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket probe = new Socket("127.0.0.1", 854)) {
				return;
			} catch (IOException e) {
				// Past the deadline, the last connection error is rethrown and fails the whole
				// class.
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopServer() throws InterruptedException {
		// Waiting for the process to exit lets port 854 be bound again when a test restarts the
		// server.
		server.destroy();
		server.waitFor();
	}

	/** Registers a new player straight with the server: its name, uuid and publicid. */
	static Object[] player(String name) throws IOException {
		// For example, player("Lucie") with names at 4 registers Lucie5.
		return registered(name + (++names));
	}

	/**
	 * Uses the name exactly as given, for callers such as the ADMIN test that need an exact name.
	 * Any reply other than registered fails the assertion.
	 */
	static Object[] registered(String name) throws IOException {
		try (Socket s = new Socket("127.0.0.1", 854)) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeUTF("register");
			out.writeUTF(name);
			DataInputStream in = new DataInputStream(s.getInputStream());
			assertEquals("registered", in.readUTF());
			// Array order is name, uuid, publicid, which is how signIn and the tests index it.
			return new Object[]{name, in.readInt(), in.readInt()};
		}
	}

	void signIn(Object[] player) {
		// commit rather than apply, so the values are written before the next activity reads them.
		prefs.edit().putString("hracJmeno", (String) player[0]).putInt("uuid", (Integer) player[1])
				.putInt("publicid", (Integer) player[2]).commit();
	}

	ActivityController<ChatActivity> chat(Object[] player) throws Exception {
		signIn(player);
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class).setup();
		// The chat counts as ready once the count text ends in ONLINE; tests send messages only
		// after that.
		waitFor(() -> count(chat).endsWith("ONLINE"));
		return chat;
	}

	static String count(ActivityController<ChatActivity> chat) {
		return ((TextView) chat.get().findViewById(R.id.textView1)).getText().toString();
	}

	static String page(ActivityController<ChatActivity> chat) {
		String url = shadowOf(chat.get().webView).getLastLoadedUrl();
		// Empty instead of null, so contains checks work before the first page has loaded.
		return url == null ? "" : url;
	}

	static void say(ActivityController<ChatActivity> chat, String text) {
		((EditText) chat.get().findViewById(R.id.editText1)).setText(text);
		chat.get().findViewById(R.id.button1).performClick();
	}

	/** Calls a JavaScript bridge as the page's link does. */
	static void js(WebView view, String name, Object... args) throws Exception {
		Object bridge = shadowOf(view).getJavascriptInterface(name);
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals("performClick")) {
				m.setAccessible(true);
				m.invoke(bridge, args);
				return;
			}
		}
		fail(name);
	}

	ProfilActivity profile(Intent intent) throws Exception {
		ProfilActivity profile = Robolectric.buildActivity(ProfilActivity.class, intent).setup().get();
		// Ready when the page HTML has been loaded or a toast has appeared, because the
		// unknown-player case produces only a toast.
		waitFor(() -> shadowOf(web(profile)).getLastLoadDataWithBaseURL() != null || ShadowToast.getTextOfLatestToast() != null);
		return profile;
	}

	static WebView web(ProfilActivity profile) {
		// The profile's WebView is expected to be the first child of the content frame.
		return (WebView) ((ViewGroup) profile.findViewById(android.R.id.content)).getChildAt(0);
	}

	static String html(ProfilActivity profile) {
		return shadowOf(web(profile)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void registrationStoresThePlayerAndOpensTheServerList() throws Exception {
		ActivityController<GameTypeActivity> type = Robolectric.buildActivity(GameTypeActivity.class).setup();
		tap(type.get().findViewById(R.id.vice));
		// The intent from the first tap builds the registration screen as it is.
		Intent next = shadowOf(type.get()).getNextStartedActivity();
		RegistraceActivity registration = Robolectric.buildActivity(RegistraceActivity.class, next).setup().get();
		String name = "Pepa" + (++names);
		((EditText) registration.findViewById(R.id.editText1)).setText(name);
		registration.findViewById(R.id.button1).performClick();
		// The screen finishes only after the server has answered registered.
		waitFor(registration::isFinishing);
		assertTrue(prefs.getInt("uuid", -1) != -1);
		assertTrue(prefs.getInt("publicid", -1) > 0);
		assertEquals(name, prefs.getString("hracJmeno", null));

		// Cycles the activity through stop and restart so the tap runs again with the stored
		// player, and it must now open the server list.
		type.pause().stop().restart().start().resume();
		tap(type.get().findViewById(R.id.vice));
		assertEquals(ServerListActivity.class.getName(), shadowOf(type.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emptyNameShowsTheServersErrorAndStoresNothing() throws Exception {
		RegistraceActivity registration = Robolectric.setupActivity(RegistraceActivity.class);
		// With the field left empty, the server's own error text is shown as a toast and nothing
		// is stored.
		registration.findViewById(R.id.button1).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Jméno nesmí být prázdné.", ShadowToast.getTextOfLatestToast());
		assertFalse(registration.isFinishing());
		assertFalse(prefs.contains("uuid"));
	}

	@Test
	public void registeringAgainAfterTheServerWasDownSendsOnlyTheNewName() throws Exception {
		RegistraceActivity registration = Robolectric.setupActivity(RegistraceActivity.class);
		EditText name = (EditText) registration.findViewById(R.id.editText1);
		String lost = "Ztracen" + (++names);
		// The first attempt, for the name lost, is made while the server is down and must fail.
		stopServer();
		try {
			name.setText(lost);
			registration.findViewById(R.id.button1).performClick();
			// Gives that failing attempt time to run before the server comes back.
			Thread.sleep(500);
		} finally {
			startServer();
		}
		name.setText("Nalezen" + (++names));
		registration.findViewById(R.id.button1).performClick();
		waitFor(registration::isFinishing);
		// Asking for lost's profile must give errorMsg, so the retry registered only the second
		// name.
		try (Socket s = new Socket("127.0.0.1", 854)) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeUTF("getProfile");
			out.writeUTF(lost);
			assertEquals("errorMsg", new DataInputStream(s.getInputStream()).readUTF());
		}
	}

	@Test
	public void serverListShowsTheGamesAndOpensChatAndOwnProfile() throws Exception {
		signIn(player("Lucie"));
		ServerListActivity list = Robolectric.setupActivity(ServerListActivity.class);
		ListView games = (ListView) list.findViewById(R.id.listView1);
		// One row per game passed to the server.
		waitFor(() -> games.getChildCount() == 2);
		assertEquals("Hospoda\n2/4\n", texts(games.getChildAt(0)));
		// U Karla has heslo 1, so its row shows an extra heslo line; Hospoda, with 0, shows only
		// the count, for example 2/4.
		assertEquals("U Karla\nheslo\n1/3\n", texts(games.getChildAt(1)));

		list.findViewById(R.id.button1).performClick();
		assertEquals(ChatActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		list.findViewById(R.id.button2).performClick();
		Intent own = shadowOf(list).getNextStartedActivity();
		assertEquals(ProfilActivity.class.getName(), own.getComponent().getClassName());
		// The own profile is opened without extras; ProfilActivity treats that as the signed-in
		// player.
		assertNull(own.getExtras());
	}

	@Test
	public void chatCarriesMessagesBetweenTwoPlayers() throws Exception {
		Object[] alena = player("Alena"), bohous = player("<b>Bohous");
		// Bohous's name as the page shows it: for <b>Bohous7, substring(3) drops <b>, giving
		// &lt;b&gt;Bohous7.
		String shown = "&lt;b&gt;" + ((String) bohous[0]).substring(3);
		ActivityController<ChatActivity> a = chat(alena);
		say(a, "Ahoj 😀");
		// The emoji comes back as the numeric entity &#128512;.
		waitFor(() -> page(a).contains("Ahoj &#128512;<br>"));

		ActivityController<ChatActivity> b = chat(bohous);
		// A player who joins later gets the earlier messages in the getChat history, with the
		// sender's name as the link text.
		assertTrue(page(b).contains(">" + alena[0] + "<\\/a>: Ahoj &#128512;<br>"));
		waitFor(() -> count(a).equals("2 ONLINE"));
		assertEquals(R.drawable.online, shadowOf(((ImageView) a.get().findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());

		say(b, "x");
		// After sending x the field still holds x, so that text was not sent or cleared.
		assertEquals("x", ((EditText) b.get().findViewById(R.id.editText1)).getText().toString());
		// The server escapes % as %%, and the page must still show 100% unchanged.
		say(b, "Nazdar 100%");
		waitFor(() -> page(a).contains(shown + "<\\/a>: Nazdar 100%<br>"));
		say(b, "<i>ne</i>");
		// Markup typed in a message is shown escaped and never rendered.
		waitFor(() -> page(a).contains(shown + "<\\/a>: &lt;i&gt;ne&lt;\\/i&gt;<br>"));
		String longest = "y".repeat(160);
		say(b, longest + "zzz");
		// 163 characters are sent, and only the first 160 y's appear directly before <br>, so the
		// zzz is cut off.
		waitFor(() -> page(a).contains(": " + longest + "<br>"));

		// Clicking a sender's link opens that player's profile with their publicid as an extra.
		js(a.get().webView, "ProfileLink", bohous[2]);
		Intent link = shadowOf(a.get()).getNextStartedActivity();
		assertEquals(ProfilActivity.class.getName(), link.getComponent().getClassName());
		assertEquals(bohous[2], link.getIntExtra("publicid", -1));
		a.destroy();
		b.destroy();
	}

	@Test
	public void unregisteredPlayerIsRefusedTheChat() throws Exception {
		// uuid 0 is never issued, because register's loop skips 0, so getChat answers malobodu
		// with this message.
		prefs.edit().putInt("uuid", 0).commit();
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class).setup();
		waitFor(chat.get()::isFinishing);
		assertEquals("Chat je jen pro registrované hráče.", ShadowToast.getTextOfLatestToast());
		chat.destroy();
	}

	/** ChatSocket counts 45 s without a message as a lost connection. */
	@Test
	public void chatShowsWhenTheServerIsGone() throws Exception {
		// With no server, the chat must end up showing SPOJENÍ PŘERUŠENO and the offline icon. The
		// restart in finally keeps the server up for the tests that follow.
		stopServer();
		try {
			ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class).setup();
			waitFor(() -> count(chat).equals("SPOJENÍ PŘERUŠENO"));
			assertEquals(R.drawable.offline, shadowOf(((ImageView) chat.get().findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());
			chat.destroy();
		} finally {
			startServer();
		}
	}

	@Test
	public void musicLinkDownloadsAndPlaysThenPlaysFromTheFile() throws Exception {
		// Port 0 lets the system choose a free port.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] song = {'I', 'D', '3', 4, 0, 0};
		// Counts the downloads, so the second play can be shown to come from the stored file.
		AtomicInteger served = new AtomicInteger();
		http.createContext("/", exchange -> {
			served.incrementAndGet();
			exchange.sendResponseHeaders(200, song.length);
			exchange.getResponseBody().write(song);
			exchange.close();
		});
		http.start();
		ActivityController<ChatActivity> chat = chat(player("Hudba"));
		try {
			String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/pisen100.mp3?dl=????&t=" + "a".repeat(200);
			// This URL's Base64 form contains '/', a character no file name may hold, yet the
			// music folder must still end up with exactly one file.
			assertTrue(Base64.encodeToString(url.getBytes(), Base64.NO_WRAP).contains("/"));
			js(chat.get().webView, "PlayMusic", url);
			File[] files = new File(app.getFilesDir(), "music").listFiles();
			assertEquals(1, files.length);
			// The stored file holds exactly the bytes served.
			assertArrayEquals(song, Files.readAllBytes(files[0].toPath()));
			MediaPlayer first = chat.get().mediaPlayer;
			assertTrue(first.isPlaying());

			js(chat.get().webView, "PlayMusic", url);
			// Still one request: the second play uses the file and starts a new MediaPlayer.
			assertEquals(1, served.get());
			assertTrue(chat.get().mediaPlayer != first && chat.get().mediaPlayer.isPlaying());
		} finally {
			http.stop(0);
			chat.destroy();
		}
	}

	@Test
	public void ownProfileChangesTheName() throws Exception {
		Object[] player = player("Karel");
		signIn(player);
		ProfilActivity profile = profile(new Intent(app, ProfilActivity.class));
		assertTrue(html(profile).contains("<h2>" + player[0] + "</h2>"));

		// The namechange bridge opens a dialog for the new name, and its positive button sends it.
		js(web(profile), "namechange");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Novy" + player[0]);
		tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		waitFor(profile::isFinishing);
		assertEquals("Novy" + player[0], prefs.getString("hracJmeno", null));
		// On success the profile stores the new name, finishes and opens a fresh ProfilActivity.
		assertEquals(ProfilActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void profilesByNameOrPublicidAndTheServersErrors() throws Exception {
		Object[] player = player("Jana");
		signIn(player("Divak"));
		ProfilActivity byName = profile(new Intent(app, ProfilActivity.class).putExtra("name", (String) player[0]));
		assertTrue(html(byName).contains("<h2>" + player[0] + "</h2><p>Číslo hráče: " + player[2] + "</p>"));
		// Only a viewer registered as ADMIN gets the admin bridge.
		assertNull(shadowOf(web(byName)).getJavascriptInterface("admin"));
		ProfilActivity byId = profile(new Intent(app, ProfilActivity.class).putExtra("publicid", (Integer) player[2]));
		assertTrue(html(byId).contains("<h2>" + player[0] + "</h2>"));

		// publicid 99999 is far above any publicid given out in this run, so the lookup fails with
		// a toast.
		profile(new Intent(app, ProfilActivity.class).putExtra("publicid", 99999));
		assertEquals("Hráč nenalezen.", ShadowToast.getTextOfLatestToast());
		Robolectric.buildActivity(ProfilActivity.class).setup().destroy();
		// After a profile screen with no extras is destroyed, ConnectionCare's messageMap must
		// hold nothing under good.
		assertNull(ConnectionCare.getInstance().messageMap.get("good"));
	}

	@Test
	public void adminPromotesAModeratorWhoCanBanAPlayerFromTheChat() throws Exception {
		Object[] alena = player("Marta"), bohous = player("Ondrej");
		ActivityController<ChatActivity> b = chat(bohous);
		// The exact name ADMIN is the one the server's promote accepts.
		signIn(registered("ADMIN"));
		ProfilActivity promote = profile(new Intent(app, ProfilActivity.class).putExtra("publicid", (Integer) bohous[2]));
		// The page opens with a script that sets the viewer's flags, here mod=false.
		assertTrue(html(promote).startsWith("<script>mod=false;</script>"));
		js(web(promote), "admin");
		// The promotion has taken effect once prefs records mod.
		waitFor(() -> prefs.getBoolean("mod", false));

		signIn(bohous);
		ProfilActivity ban = profile(new Intent(app, ProfilActivity.class).putExtra("publicid", (Integer) alena[2]));
		assertTrue(html(ban).startsWith("<script>mod=true;admin=false;</script>"));
		// As the new moderator, Ondrej bans Marta from the chat.
		js(web(ban), "modBan");
		ActivityController<ChatActivity> a = chat(alena);
		// The pauses let the ban and the chat connection settle before the two messages are sent
		// in order.
		Thread.sleep(300);
		say(a, "zakazano");
		Thread.sleep(300);
		say(b, "povoleno");
		waitFor(() -> page(a).contains("povoleno"));
		// Marta's message never reaches the chat, while Ondrej's sent after it does.
		assertFalse(page(a).contains("zakazano"));
		a.destroy();
		b.destroy();
	}
}
