/*
 * Shows a chat room in a WebView and sends typed messages through a ChatSocket that runs on its
 * own thread. On create, it reads uuid, name and publicid from the default shared preferences,
 * builds the socket, and starts both the socket's reader thread and a WebViewRefresher thread. The
 * socket thread fills the shared message list and calls refreshView once, then calls
 * refreshViewUpdate, checkPromote, updateCount or maloBodu as events arrive. These methods build
 * escaped HTML in textHolder and pass UI work to runOnUiThread. The refresher pushes textHolder
 * into the page when flagged, and otherwise polls checkClosed about every 800 ms until onDestroy
 * sets dead.
 */
package org.fenvetro.prsi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.ListIterator;

import org.apache.commons.lang3.StringEscapeUtils;
import com.vdurmont.emoji.EmojiParser;

public class ChatActivity extends Activity {

	WebView webView;
	ArrayList<ChatMsg> list = new ArrayList<ChatMsg>();
	/**
	 * Set in onDestroy; the WebViewRefresher loop ends once it sees true here.
	 */
	boolean dead = false;
	private ImageView statImg;
	private TextView countView;
	private ChatSocket sock;
	Thread getChatThread = null;
	private SharedPreferences prefs;
	private int uuid;
	private String name;
	private int publicid;
	/**
	 * The whole chat as ECMAScript-escaped HTML. The initial list is added last entry first, and
	 * each later update is inserted at the front. The full text is resent on every page refresh.
	 */
	StringBuffer textHolder = new StringBuffer();
	
	protected MediaPlayer mediaPlayer;
	
	/**
	 * Static, so it tracks whether any ChatActivity is between onResume and onPause, not just this
	 * instance.
	 */
	static boolean visible = false;
	
	/**
	 * One chat entry as read from the socket; message is used as a format string whose %s is
	 * replaced by a profile link built from sender and publicId.
	 */
	static class ChatMsg {
		int time;
		int publicId;
		String message;
		String sender;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		visible = true;
	}

	@Override 
	protected void onDestroy() {
		super.onDestroy();
		// Set before the socket is closed so the refresher thread stops polling a connection that
		// is going away.
		dead = true;
		AdView adview = (AdView)findViewById(R.id.adView);
		if (adview != null) {
			adview.stopLoading();
			adview.destroy();
		}
		if (sock != null) {
			sock.sendEndConnection();
			sock.close();
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		visible = false;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.chat);
		countView = (TextView) findViewById(R.id.textView1);
		statImg = (ImageView) findViewById(R.id.imageView1);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setNeedInitialFocus(false);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.setWebChromeClient(new WebChromeClient() {

			public boolean onConsoleMessage(ConsoleMessage cm) {
				Log.d("MyApplication", cm.message() + " -- From line "
						+ cm.lineNumber() + " of " + cm.sourceId());
				return true;
			}

		});
		// The links built in refreshView and refreshViewUpdate call ProfileLink.performClick with
		// the message's publicId, which opens ProfilActivity for that id.
		webView.addJavascriptInterface(
				new Object() {
					public void performClick(int publicid) {
						Intent intent = new Intent(ChatActivity.this,
								ProfilActivity.class);
						intent.putExtra("publicid", publicid);
						startActivityForResult(intent, 0);
					}
				}, "ProfileLink");
		  // Methods exposed this way run on the WebView's JavaScript bridge thread, not the UI
		  // thread, so playMP3 hands its player work back with runOnUiThread; any error is only
		  // printed.
		  webView.addJavascriptInterface(new Object()
		  {
		    public void performClick(String http) 
		    {
		     try {
		     playMP3(http);
		     } catch (Exception e1)
		     {
		    	 e1.printStackTrace();
		     }
		     
		    }
		  }, "PlayMusic");
		// The page starts empty; its refreshView script function later replaces the body with the
		// text passed from Java.
		webView.loadDataWithBaseURL(null, getHtml(), "text/html", "UTF-8", null);
		final Button odeslat = (Button) findViewById(R.id.button1);
		final EditText txt = (EditText) findViewById(R.id.editText1);
		txt.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The key action is not checked, so this fires on both key down and key up; the
				// second click finds an empty field (under 2 chars) and sends nothing.
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					odeslat.performClick();
				}
				
				// Returning false lets the EditText still handle the key itself.
				return false;
			}
		});

		prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		// -1 is used for uuid and publicid when the preferences hold no value yet.
		uuid = prefs.getInt("uuid", -1);
		name = prefs.getString("hracJmeno", "Leta jdou");
		publicid = prefs.getInt("publicid", -1);
		
		
		odeslat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				String str = txt.getText().toString();
				// Input of 0 or 1 chars is ignored. Longer input is cut to 160 chars before
				// escaping, so the sent text can be longer; for example "<" becomes "&lt;".
				if (str.length() >= 2) {
					if (str.length() > 160) {
						str = str.substring(0, 160);
					}
					// HTML is escaped first, and emoji are then turned into decimal entities, so
					// the emoji entities are not escaped again.
					str = EmojiParser.parseToHtmlDecimal(StringEscapeUtils.escapeHtml4(str)); 
					txt.setText("");
					InputMethodManager imm = (InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(txt.getWindowToken(), 0);
					txt.clearFocus();
					
					// These three items are queued and then written in this order by sendMessage
					// on a new thread: the command string, uuid as an int, and the text as a UTF
					// string.
					sock.addItem("sendMessage");
					sock.addItem(uuid);
					sock.addItem(str);
					sock.sendMessage();
					
				}
			}
		});
		

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

		// The host comes from the prsi.host system property, or from the string resource when it
		// is unset.
		sock = new ChatSocket(System.getProperty("prsi.host", getString(R.string.hostAddress)),854, this, uuid);
		// The activity shares the socket's list object, so refreshView locks the same object the
		// socket thread locks while filling it.
		list = sock.getList();

		getChatThread = new Thread(sock);
		// Thread priority 2 is below the default of 5.
		getChatThread.setPriority(2);
		getChatThread.start();
		webRefresh = new WebViewRefresher();
		webRefresh.start();
	}

	/**
	 * Called by the refresher about every 800 ms. It shows the offline state when the socket is
	 * closed or when isOutDated reports more than 45 s without a new read cycle; updateCount later
	 * restores the online state.
	 */
	public void checkClosed() {
		if (sock == null) {
			return;
		}
		if (sock.isClosed() || sock.isOutDated()) {

			runOnUiThread(new Runnable() {
				public void run() {
					countView.setText("SPOJENÍ PŘERUŠENO");
					statImg.setImageResource(R.drawable.offline);
				}
			});
		}
	}
	
	public void checkPromote(ChatMsg chtMsg) {
		// Only ADMIN messages that mention the local player's name and contain the "</i><br>"
		// marker are checked.
		if (chtMsg.sender.equals("ADMIN") && chtMsg.message.contains(name) && chtMsg.message.contains("</i><br>")) {
			boolean granted = chtMsg.message.contains("má nyní pravomoci správce");
			boolean mod = prefs.getBoolean("mod", false);
			// The "mod" preference is set to whether the grant phrase is present, and it is
			// written only when that value changes.
			if (granted != mod) {
				SharedPreferences.Editor editor = prefs.edit();					
				editor.putBoolean("mod", granted);
				editor.commit();
			}			
		}		
	}
	
	/**
	 * Called from the socket thread when the server answers "malobodu"; it shows the server's text
	 * as a long toast and then finishes the activity.
	 */
	public void maloBodu(final String zprava) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ChatActivity.this, zprava, Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}
	 protected void playMP3(String http) throws Exception 
	  { 
		  	File cacheDir = new File(this.getFilesDir()+"/music");
			cacheDir.mkdirs();

		  	File tempMp3;
		  	// The cache name is the URL-safe Base64 of the SHA-256 of the URL, so the same URL
		  	// always maps to the same file (32 bytes give 44 chars).
		  	String fileName = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(http.getBytes()), Base64.URL_SAFE | Base64.NO_WRAP);
		  	boolean exist = ((tempMp3 = new File(cacheDir, fileName)).exists());
		    if (!exist)
		    {
				// The download is streamed to the cache file in chunks of up to 1024 bytes; later
				// calls for the same URL skip this block.
				BufferedInputStream in = new BufferedInputStream(new URL(http).openStream());
		        tempMp3.createNewFile();
		        FileOutputStream fos = new FileOutputStream(tempMp3);
		        byte[] data = new byte[1024];
		        int count = 0;
		        while ((count = in.read(data, 0, 1024)) != -1) {
		            fos.write(data, 0, count);
		        }
		        fos.close();
		        if (in != null)
		        	in.close();
		    }
		    // The stream is opened on the calling thread and closed on the UI thread once
		    // setDataSource has taken its descriptor.
		    final FileInputStream fis = new FileInputStream(tempMp3); 
		    
		    runOnUiThread(new Runnable() 
		    {
				@Override
				public void run() 
				{
					// The previous player is stopped and released first, so only one track plays
					// at a time.
					if (mediaPlayer != null)
					{
						mediaPlayer.stop();
				    	mediaPlayer.release();
					}
			    	
			    	mediaPlayer = new MediaPlayer();
			    	try 
			    	{
			    		mediaPlayer.setDataSource(fis.getFD());
			    		fis.close();
						mediaPlayer.prepare();
			    		mediaPlayer.start();
						
					} catch (Exception e)
			    	{
						e.printStackTrace();
					}
				}
			});
	
	  }
	  
	public String getHtml() {
		return "<html style=\"overflow-x: hidden\"><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1\">"
				+ "<style type=\"text/css\">a {color:#5CCC52; text-decoration:none;} </style>"
				+ "<title>Profil</title><script>function refreshView(str){document.getElementById(\"bodyid\").innerHTML=str;}"
				+ "</script></head> <body id=\"bodyid\" style=\"background-color:#215705;margin: 4px 0px 0px 0px;color:#fefefe;font-size:14px;font-weight:bold;\"></body></html>";
	}

	/**
	 * Formats a single new message the same way refreshView does and puts it at the front of
	 * textHolder. For example, "%s: hi" becomes the sender link followed by ": hi". The page
	 * reload is then left to the refresher thread.
	 */
	public void refreshViewUpdate(ChatMsg cm) {
		textHolder.insert(0,
				StringEscapeUtils.escapeEcmaScript(String.format(cm.message,
						"<a href=\"#\" onclick=\"ProfileLink.performClick("+cm.publicId+");return false;\">"+StringEscapeUtils.escapeHtml4(cm.sender)+"</a>"))
				);
		postRefresh();
		
	}
	
	/**
	 * Turns the shouldUpdate flag into page reloads on the UI thread, so socket callbacks never
	 * touch the WebView directly.
	 */
	class WebViewRefresher extends Thread {
		public boolean shouldUpdate = false;
		public void run() {
			while (!dead) {
				if (shouldUpdate) {
					runOnUiThread(new Runnable() {
						public void run() {
							webView.loadUrl("javascript:refreshView(\""+textHolder.toString()+"\");");
						}
					});
					// There is no sleep after a refresh, so the next pass checks the flag again at
					// once.
					shouldUpdate = false;
				} else {
					checkClosed();
					try {
						Thread.sleep(800);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
	}
	private WebViewRefresher webRefresh;
	
	private void postRefresh() {
		webRefresh.shouldUpdate = true;
	}
	
	/**
	 * Called once by the socket thread after the initial batch. It walks the list from its end to
	 * its start while holding the list lock, then loads the result into the page directly.
	 */
	public void refreshView() {
		synchronized (list) {
			ListIterator<ChatMsg> li = list.listIterator(list.size());

			while (li.hasPrevious()) {
				ChatMsg cm = li.previous();
				textHolder.append(StringEscapeUtils.escapeEcmaScript(String
							.format(cm.message,
										"<a href=\"#\" onclick=\"ProfileLink.performClick("+cm.publicId+");return false;\">"+StringEscapeUtils.escapeHtml4(cm.sender)+"</a>")));
			}
			runOnUiThread(new Runnable() {
				public void run() {
					webView.loadUrl("javascript:refreshView(\""+textHolder.toString()+"\");");
				}
			});
		}
	}
	
	/**
	 * Reads up to the next '|' or the end of the stream; "ab|cd" yields "ab" and then "cd". It
	 * returns null when nothing was read, so both an empty field and the end of the stream give
	 * null.
	 */
	static String readTilChar(BufferedReader bf) throws IOException {
		int znak;
		StringBuilder sb = new StringBuilder();
		while (((znak = bf.read()) >= 0)) {
			if (znak == '|') {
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
	
	public void updateCount(final int count) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Each count update also switches the icon back to online after checkClosed has
				// shown offline.
				statImg.setImageResource(R.drawable.online);
				countView.setText(count + " ONLINE");
			}
		});
	}

	/**
	 * Shows the given string in an OK-only dialog that cannot be dismissed by back.
	 */
	class MyJavaScriptInterface {

		private Context ctx;

		MyJavaScriptInterface(Context ctx) {
			this.ctx = ctx;
		}

		public void showHTML(String html) {
			new AlertDialog.Builder(ctx).setTitle("HTML").setMessage(html)
					.setPositiveButton(android.R.string.ok, null)
					.setCancelable(false).create().show();
		}

	}
}
