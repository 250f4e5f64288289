/*
 * Asks the server for its game list once on creation and fills the list view from the "serverList"
 * reply. The handler builds a fresh list from the reply, and only the finished list is handed to
 * the UI thread as a new adapter. Two buttons open the chat and profile screens.
 */
package org.fenvetro.prsi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the games on the server; its buttons open the chat and the player's own profile.
 */
public class ServerListActivity extends Activity {
	private ConnectionCare cinstance;
	private ListView seznam;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.serverlist);

		seznam = (ListView) findViewById(R.id.listView1);
		cinstance = ConnectionCare.getInstance();
		// Reply layout: a count, then for each game its name as UTF and three ints for the
		// password flag, current players and maximum players. For example, count 1, then a name,
		// 1, 2, 4 gives one row showing "2/4" with the password marker.
		cinstance.registerForMessage("serverList", this, new Runnable() {
			@Override
			public void run() {
				final ArrayList<NetClasses.ServerListItem> servery = new ArrayList<NetClasses.ServerListItem>();
				int pocet = cinstance.readInt();
				for (int i = 0; i < pocet; i++) {
					NetClasses.ServerListItem item = new NetClasses.ServerListItem();
					item.name = cinstance.readUTF();
					// Only the value 1 means a password; any other int counts as none.
					item.heslo = cinstance.readInt() == 1;
					item.hracu = cinstance.readInt();
					item.maxHracu = cinstance.readInt();
					servery.add(item);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						seznam.setAdapter(new ServerAdapter(servery));
					}
				});
			}
		});
		// The request goes out after the handler is registered, so an early reply already has a
		// handler waiting.
		cinstance.send("getServerList");

		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ServerListActivity.this, ChatActivity.class));
			}
		});
		findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ServerListActivity.this, ProfilActivity.class));
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the handler so a list that arrives late does not touch this closed screen.
		cinstance.unregisterForMessage("serverList", this);
	}

	private class ServerAdapter extends ArrayAdapter<NetClasses.ServerListItem> {
		ServerAdapter(ArrayList<NetClasses.ServerListItem> servery) {
			super(ServerListActivity.this, R.layout.serveritem, servery);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused when the list passes one, and a new row is inflated only
			// otherwise. Every field is set again below, so nothing from the previous item stays
			// visible.
			View v = convertView;
			if (v == null)
				v = getLayoutInflater().inflate(R.layout.serveritem, parent, false);
			NetClasses.ServerListItem item = getItem(position);
			((TextView) v.findViewById(R.id.serverName)).setText(item.name);
			((TextView) v.findViewById(R.id.hraci)).setText(item.hracu + "/" + item.maxHracu);
			// GONE rather than INVISIBLE, so a game without a password leaves no gap where the
			// marker would be.
			v.findViewById(R.id.textView1).setVisibility(item.heslo ? View.VISIBLE : View.GONE);
			return v;
		}
	}
}
