// Stand-in for Prší's game server, which is not rebuilt here. It keeps players, the chat and the
// game list in memory and answers the app on port 854 with DataInputStream/DataOutputStream (UTF
// strings and ints): ConnectionCare's requests and ChatSocket's chat.
// Start: java stubs/server/PrsiServer.java "name:heslo:hracu:maxHracu" ...  (heslo 0 or 1)
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PrsiServer {
	static class Player {
		int uuid, publicid;
		String name;
		boolean mod, banned;
	}

	static class Msg {
		String sender, message;
		int publicId, time;
	}

	static String[] games;
	static final Map<Integer, Player> players = new HashMap<>();
	static final List<Msg> chat = new ArrayList<>();
	static final List<DataOutputStream> readers = new ArrayList<>();
	static final Random random = new Random();

	public static void main(String[] args) throws IOException {
		games = args;
		ServerSocket server = new ServerSocket(854);
		// ChatSocket counts 45 s without a message as a lost connection.
		Thread counter = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e) {
					return;
				}
				synchronized (PrsiServer.class) {
					sendCount();
				}
			}
		});
		counter.setDaemon(true);
		counter.start();
		System.out.println("PrsiServer on port 854");
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	static void serve(Socket socket) {
		DataOutputStream out = null;
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			while (true) {
				String request = in.readUTF();
				if (request.equals("endConnection"))
					break;
				handle(request, in, out);
			}
		} catch (IOException e) {
			// the app closed the connection
		} finally {
			synchronized (PrsiServer.class) {
				if (readers.remove(out))
					sendCount();
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	static void handle(String request, DataInputStream in, DataOutputStream out) throws IOException {
		switch (request) {
			case "register": register(in.readUTF(), out); break;
			case "getServerList": serverList(out); break;
			case "getMyProfile": profile(players.get(in.readInt()), true, out); break;
			case "getProfile": profile(byName(in.readUTF()), false, out); break;
			case "getProfileByPublicid": profile(byPublicid(in.readInt()), false, out); break;
			case "changeName": changeName(in.readInt(), in.readUTF(), out); break;
			case "promote": promote(in.readInt(), in.readInt()); break;
			case "modBan": modBan(in.readInt(), in.readInt()); break;
			case "getChat": getChat(in.readInt(), out); break;
			case "sendMessage": sendMessage(in.readInt(), in.readUTF()); break;
			default: throw new IOException("unknown request " + request);
		}
		synchronized (PrsiServer.class) {
			out.flush();
		}
	}

	static String nameError(String name) {
		if (name.trim().isEmpty())
			return "Jméno nesmí být prázdné.";
		if (byName(name) != null)
			return "Jméno " + name + " už někdo používá.";
		return null;
	}

	static synchronized void register(String name, DataOutputStream out) throws IOException {
		String error = nameError(name);
		if (error != null) {
			out.writeUTF("errorMsg");
			out.writeUTF(error);
			return;
		}
		Player p = new Player();
		do {
			p.uuid = random.nextInt(Integer.MAX_VALUE);
		} while (p.uuid == 0 || players.containsKey(p.uuid));
		p.publicid = players.size() + 1;
		p.name = name;
		players.put(p.uuid, p);
		out.writeUTF("registered");
		out.writeInt(p.uuid);
		out.writeInt(p.publicid);
	}

	static synchronized void serverList(DataOutputStream out) throws IOException {
		out.writeUTF("serverList");
		out.writeInt(games.length);
		for (String game : games) {
			String[] f = game.split(":");
			out.writeUTF(f[0]);
			out.writeInt(Integer.parseInt(f[1]));
			out.writeInt(Integer.parseInt(f[2]));
			out.writeInt(Integer.parseInt(f[3]));
		}
	}

	static synchronized Player byName(String name) {
		for (Player p : players.values())
			if (p.name.equals(name))
				return p;
		return null;
	}

	static synchronized Player byPublicid(int publicid) {
		for (Player p : players.values())
			if (p.publicid == publicid)
				return p;
		return null;
	}

	// The page's links call the JavaScript bridges that ProfilActivity adds.
	static synchronized void profile(Player p, boolean own, DataOutputStream out) throws IOException {
		if (p == null) {
			out.writeUTF("errorMsg");
			out.writeUTF("Hráč nenalezen.");
			return;
		}
		String html = "<html><body style=\"background-color:#215705;color:#fefefe\"><h2>" + p.name + "</h2>"
				+ "<p>Číslo hráče: " + p.publicid + "</p>" + (p.mod ? "<p>Správce</p>" : "")
				+ (own ? "<a href=\"#\" onclick=\"namechange.performClick();return false;\">Změnit jméno</a>"
						: "<script>if(admin)document.write('<a href=\"#\" onclick=\"admin.performClick();return false;\">Povýšit</a> ');"
						+ "if(mod)document.write('<a href=\"#\" onclick=\"modBan.performClick();return false;\">Zakázat chat</a>');</script>")
				+ "</body></html>";
		out.writeUTF("good");
		out.writeUTF(html);
	}

	static synchronized void changeName(int uuid, String name, DataOutputStream out) throws IOException {
		Player p = players.get(uuid);
		String error = p == null ? "Hráč nenalezen." : nameError(name);
		if (error != null) {
			out.writeUTF("errorMsg");
			out.writeUTF(error);
			return;
		}
		p.name = name;
		out.writeUTF("nameChanged");
	}

	static synchronized void promote(int uuid, int publicid) throws IOException {
		Player admin = players.get(uuid);
		Player target = byPublicid(publicid);
		if (admin == null || !admin.name.equals("ADMIN") || target == null)
			return;
		target.mod = true;
		addMessage("ADMIN", "<i>" + target.name.replace("%", "%%") + " má nyní pravomoci správce</i><br>", 0);
	}

	static synchronized void modBan(int uuid, int publicid) {
		Player mod = players.get(uuid);
		Player target = byPublicid(publicid);
		if (mod != null && mod.mod && target != null)
			target.banned = true;
	}

	static synchronized void getChat(int uuid, DataOutputStream out) throws IOException {
		if (!players.containsKey(uuid)) {
			out.writeUTF("malobodu");
			out.writeUTF("Chat je jen pro registrované hráče.");
			return;
		}
		out.writeUTF("chat");
		out.writeInt(chat.size());
		for (Msg m : chat)
			writeMsg(out, m);
		readers.add(out);
		sendCount();
	}

	static synchronized void sendMessage(int uuid, String text) throws IOException {
		Player p = players.get(uuid);
		if (p != null && !p.banned)
			addMessage(p.name, "%s: " + text.replace("%", "%%") + "<br>", p.publicid);
	}

	static void addMessage(String sender, String message, int publicId) {
		Msg m = new Msg();
		m.sender = sender;
		m.message = message;
		m.publicId = publicId;
		m.time = (int) (System.currentTimeMillis() / 1000);
		chat.add(m);
		for (DataOutputStream reader : new ArrayList<>(readers)) {
			try {
				reader.writeUTF("chatUpdate");
				writeMsg(reader, m);
				reader.flush();
			} catch (IOException e) {
				readers.remove(reader);
			}
		}
	}

	static void writeMsg(DataOutputStream out, Msg m) throws IOException {
		out.writeUTF(m.sender);
		out.writeUTF(m.message);
		out.writeInt(m.publicId);
		out.writeInt(m.time);
	}

	static void sendCount() {
		for (DataOutputStream reader : new ArrayList<>(readers)) {
			try {
				reader.writeUTF("countUpdate");
				reader.writeInt(readers.size());
				reader.flush();
			} catch (IOException e) {
				readers.remove(reader);
			}
		}
	}
}
