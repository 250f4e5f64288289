/*
 * Keeps one TCP connection for the chat screen. run connects on its own thread, sends getChat with
 * uuid, reads the initial batch into list, then reads pushed events until the socket closes,
 * passing each to ChatActivity callbacks. Outgoing data goes through addItem and then sendMessage,
 * which writes the queued strings with writeUTF and integers with writeInt on a new thread.
 * lastMessage lets isOutDated report more than 45 s without a new read cycle.
 */
package org.fenvetro.prsi;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import org.fenvetro.prsi.ChatActivity.ChatMsg;

public class ChatSocket implements Runnable {
	private Socket echoSocket;
	DataOutputStream out = null;
	DataInputStream in = null;

	/**
	 * Pending outgoing items; sendMessage accepts only String and Integer entries.
	 */
	private ArrayList itemList = new ArrayList();

	private ArrayList<ChatMsg> list = new ArrayList<ChatMsg>();
	private String serverName;
	private int port;
	private ChatActivity ac;
	private int uuid;
	/**
	 * Starts at construction time, so the 45 s window counts from when the socket is built.
	 */
	private long lastMessage;

	ChatSocket(String serverName, int port, ChatActivity ac, int uuid) {
		this.serverName = serverName;
		this.port = port;
		this.ac = ac;
		this.uuid = uuid;
		this.lastMessage = System.currentTimeMillis();
	}

	public void run() {
		try {
			echoSocket = new Socket();
			echoSocket.connect(new InetSocketAddress(serverName, port), 8000);
			out = new DataOutputStream(echoSocket.getOutputStream());
			in = new DataInputStream(new BufferedInputStream(
					echoSocket.getInputStream()));

			addItem("getChat");
			addItem(uuid);
			sendMessage();
			
			String response = readUTF();
			
			// A "chat" reply carries a count followed by that many records, each made of sender,
			// message, publicId and time in that order.
			if (response.equals("chat")) {
				
				int size = readInt();
				// The batch is filled under the same lock that ChatActivity.refreshView takes.
				synchronized (list) {
					for (int i = 0; i < size; i++) {
						ChatMsg msg = new ChatMsg();
						msg.sender = readUTF();
						msg.message = readUTF();
						msg.publicId = readInt();
						msg.time = readInt();
						list.add(msg);
					}
				}
				ac.refreshView();
				
				
				while (!echoSocket.isClosed()) {
					// Stamped before each blocking read, so a long read with no data makes
					// isOutDated turn true.
					lastMessage = System.currentTimeMillis();
					String code = readUTF();
					if (code.equals("chatUpdate")) {
						ChatMsg msg = new ChatMsg();
						msg.sender = readUTF();
						msg.message = readUTF();
						msg.publicId = readInt();
						msg.time = readInt();
						ac.refreshViewUpdate(msg);
						ac.checkPromote(msg);
					} else if (code.equals("countUpdate")) {

						int count = readInt();
						ac.updateCount(count);
					}
				}
			} else if (response.equals("malobodu")) {
				String msg = readUTF();
				ac.maloBodu(msg);
				echoSocket.close();				
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public String readUTF() throws IOException {
		return in.readUTF();
	}
	
	public int readInt() throws IOException {
		return in.readInt();
	}

	void close() {
		try {
			if (echoSocket != null) {
				echoSocket.close();
			}
		} catch (IOException e) {

		}
	}

	/**
	 * For example, 50000 ms since lastMessage is more than 45000 and returns true.
	 */
	boolean isOutDated() {
		long now = System.currentTimeMillis();
		long timeOut = 45000;
		long elapsed = now - lastMessage;
		if (elapsed > timeOut) {
			return true;
		} else {
			return false;
		}
	}

	public DataInputStream getDataInput() {
		return in;
	}

	public void addItem(Object obj) {
		synchronized (itemList) {
			itemList.add(obj);
		}
	}

	public void sendMessage() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (ChatSocket.this.out != null) {
					// The whole queue is written under its lock, so an addItem from another thread
					// waits until the write is done. If out is still null, nothing is written and
					// the items stay queued for a later call.
					synchronized (itemList) {
					try {
					for (Object item : itemList) {
						if(item instanceof String) {
							ChatSocket.this.out.writeUTF((String)item);
						}
						else if(item instanceof Integer) {
							ChatSocket.this.out.writeInt((Integer)item);
						}
						else {
							throw new RuntimeException();
						}
					}
					ChatSocket.this.out.flush();
					} catch (IOException e) {
					}
					ChatSocket.this.itemList.clear();
					}
					}
			}
		};
		new Thread(r).start();
	}

	public ArrayList<ChatMsg> getList() {
		return list;
	}

	public boolean isClosed() {
		// Reports false before run has created the socket.
		return echoSocket == null ? false : echoSocket.isClosed();
	}

	public void sendEndConnection() {
		addItem("endConnection");
		sendMessage();
	}
}
