/*
 * Holds a named integer with a base value and a current, animatable value that reset restores.
 */
package com.valvivan.gp;

public class Attribute {
	public String name;
	public int value;
	public int aValue;

	public Attribute(String n, int v) {
		name = n;
		value = v;
		aValue = value;
	}

	public void reset() {
		aValue = value;
	}

}
