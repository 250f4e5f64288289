/*
 * Holds one app-wide connection to the game server on port 854, opened lazily by a reader thread
 * started from registerForMessage, send or sendMessage. run reads message IDs as UTF strings and
 * runs the handler registered for each ID while holding this object's lock. That handler reads its
 * further fields through readUTF and readInt on the reader thread. send and sendMessage write on
 * new threads, waiting in 10 ms steps until out exists. When run fails it closes the socket and
 * clears the streams and isConnected, so the next call reconnects.
 */
package org.fenvetro.prsi;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

public class ConnectionCare implements Runnable {

	public static final String hostAdd = System.getProperty("prsi.host", "203.0.113.45");

	private Thread th;
	/**
	 * Set to true before the reader thread connects, so it means a connection was started, not
	 * that it is open.
	 */
	volatile boolean isConnected = false;
	/**
	 * Handler and owning activity for each message ID; one registration per ID.
	 */
	HashMap<String, Runnable> messageMap = new HashMap<String, Runnable>();
	HashMap<String, Activity> activityMap = new HashMap<String, Activity>();
	Socket echoSocket = null;
	volatile DataOutputStream out = null;
	DataInputStream in = null;
	private ArrayList itemList = new ArrayList();

	// jedna instance na celou dobu behu programu
	private static final ConnectionCare instance = new ConnectionCare();

	public static ConnectionCare getInstance() {
		return instance;
	}

	private ConnectionCare() {

	}

	public void run() { // reads message ids and runs the registered handlers until the connection fails
		try {
			echoSocket = new Socket(hostAdd, 854);
			out = new DataOutputStream(echoSocket.getOutputStream());
			in = new DataInputStream(echoSocket.getInputStream());
			while (true) {
				String messageID = in.readUTF();
				synchronized (this) {
					// The handler runs under this object's lock, so register and unregister calls
					// from other threads wait until it returns.
					Runnable r = messageMap.get(messageID);
					if (r != null) {
						r.run();
					}
				}
			}
		} catch (Exception e) {
			System.err.println("Connection failure");
			close();
			isConnected = false;
			echoSocket = null;
			out = null;
			in = null;
			return;
		}
	}

	/**
	 * On failure it returns null and closes the socket, so the next read in run fails and resets
	 * the connection; readInt returns 0 in the same case.
	 */
	public String readUTF() {
		String s = null;
		try {
			s = in.readUTF();
		} catch (IOException e) {
			e.printStackTrace();
			close();
		}
		return s;
	}

	public int readInt() {
		int s = 0;
		try {
			s = in.readInt();
		} catch (IOException e) {
			e.printStackTrace();
			close();
		}
		return s;
	}

	public void close() {
		try {
			if (echoSocket != null) {
				echoSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes a single UTF string, starting the connection first if it is not marked as started.
	 */
	public void send(final String message) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				synchronized (ConnectionCare.this) {
					if (!isConnected) {
						isConnected = true;
						th = new Thread(ConnectionCare.this);
						th.start();
					}
				}

				while (out == null) {
					// Gives up if run failed and cleared isConnected while this thread was waiting
					// for out.
					if (!isConnected) {
						return;
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					out.writeUTF(message);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * A later registration for the same ID replaces the earlier handler. The returned stream is
	 * null while the reader thread has not connected yet.
	 */
	public synchronized DataInputStream registerForMessage(String message,
			Activity argActivity, Runnable argRunnable) {
		messageMap.put(message, argRunnable);
		activityMap.put(message, argActivity);
		if (!isConnected) {
			isConnected = true;
			th = new Thread(this);
			th.start();
		}
		return in;
	}

	public synchronized void unregisterForMessage(String message,
			Activity argActivity) {
		// Removes the entry only if this activity still owns it, so one activity's cleanup does
		// not drop a handler that another activity registered later for the same ID.
		if (argActivity == activityMap.get(message)) {
			messageMap.remove(message);
			activityMap.remove(message);
		}
	}

	/**
	 * Reads up to the next newline or the end of the stream, returning null when nothing was read.
	 */
	static String readTilChar(BufferedReader bf) throws IOException {
		int znak;
		StringBuilder sb = new StringBuilder();
		while (((znak = bf.read()) >= 0)) {
			if (znak == '\n') {
				break;
			}
			sb.append((char) znak);
		}
		if (sb.length() == 0) {
			return null;
		} else {
			return sb.toString();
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
		// each message sends the items added before it, once
		final ArrayList items;
		synchronized (itemList) {
			// The queue is copied and cleared under its lock, so items added afterwards go out
			// with the next sendMessage call.
			items = new ArrayList(itemList);
			itemList.clear();
		}
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					synchronized (ConnectionCare.this) {
						if (!isConnected) {
							isConnected = true;
							th = new Thread(ConnectionCare.this);
							th.start();
						}
					}
					while (out == null) {
						if (!isConnected) {
							return;
						}
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					for (Object item : items) {
						if (item instanceof String) {
							out.writeUTF((String) item);
						} else if (item instanceof Integer) {
							out.writeInt((Integer) item);
						} else {
							throw new RuntimeException();
						}
					}
				} catch (Exception e) {
				}
			}
		};
		new Thread(r).start();
	}
}
