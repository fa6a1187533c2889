// Stands in for the phone's NAND access class com.almero.test.Sky_access_nand: keeps each
// value written to an item's index in memory instead of the phone's NAND.
package com.almero.test;

import java.util.HashMap;

public class Sky_access_nand {
	private static final HashMap<Long, Integer> sValues = new HashMap<Long, Integer>();

	public int Access_nand_int_value(int item, int index, int value) {
		synchronized (sValues) {
			sValues.put(((long) item << 32) | (index & 0xFFFFFFFFL), value);
		}
		return value;
	}
}
