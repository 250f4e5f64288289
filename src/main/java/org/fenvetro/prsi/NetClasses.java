/*
 * Plain data holders: a card with the same enums as Karta, a server list entry and a join request
 * carrying a player name.
 */
package org.fenvetro.prsi;

import java.io.Serializable;

public class NetClasses {
	public static class Karta {
		enum Number {
			seven, eight, nine, ten, junior, senior, king, ace		
		}
		
		enum Color {
			red, leaf, zalud, kule
		}
			
		Color color; 
		Number number;
	}
	
	/**
	 * Serializable, so entries can pass through Java serialization, for example as Intent extras.
	 */
	public static class ServerListItem implements Serializable 
	{
		public String name;
		public boolean heslo;
		public int hracu, maxHracu;
	}
	
	public static class joinServer 
	{
		String hracName;
	}
}
