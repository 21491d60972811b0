/*
 * Holds a link target string and a Vector that starts with one slot and grows by one.
 */
package com.valvivan.gp;

import java.util.Vector;

public class Link
{
	public String href;
	public Vector ref;
	
	public Link(String href)
	{
		this.href=href;
		ref=new Vector(1,1);
	}
}
