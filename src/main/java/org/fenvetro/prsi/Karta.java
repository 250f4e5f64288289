/*
 * Card value with one of four colours and one of eight numbers, plus a lookup of its drawable for
 * the chosen card style.
 */
package org.fenvetro.prsi;

import android.content.SharedPreferences;

public class Karta {
	enum Number {
		seven, eight, nine, ten, junior, senior, king, ace		
	}
	
	enum Color {
		red, leaf, zalud, kule
	}
		
	Color color; 
	Number number;
	
	@Override
	public boolean equals (Object obj)
	{
		Karta o = (Karta) obj;
		
		return o.color.equals(color) && o.number.equals(number);
	}
	
	public static Karta getKarta(int color, int number) 
	{
		Karta karta = new Karta();
		
		karta.color = Color.values()[color];
		karta.number = Number.values()[number];
		
		return karta;
	}
	
	
	public static SharedPreferences prefs;
	/**
	 * prefs must be set beforehand; assumes the 32 drawables from the base id are consecutive in
	 * colour-major order, so leaf (1) king (6) gives base + 1*8 + 6 = base + 14.
	 */
	static int getResource(Karta karta) {

		int base = 0;

		if (prefs.getString("typKaret", "dvouhlave").equals("dvouhlave"))
			base = R.drawable.a01;
		else
			base = R.drawable.b01;

		int barva = karta.color.ordinal();
		int cislo = karta.number.ordinal();
		return base + barva*8 + cislo;
	}
}
