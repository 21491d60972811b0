/*
 * Drives one Attribute's aValue from a start to an end value over time; each of the repeat cycles
 * of length dur restarts from the start, and once begin+dur*repeat has passed, the value is set to
 * the end and the animation goes inactive.
 */
package com.valvivan.gp;

public class Animation {
	public boolean isActive;
	private Attribute ref;
	private int from, to;
	private long begin, dur;
	private int repeat;
	private boolean isColor;

	public Animation(Attribute attr, int f, int t, long b, long d, int r) {
		this.ref = attr;
		from = f;
		to = t;
		begin = b;
		dur = d;
		repeat = r;
		if(repeat<=0)
			repeat = 1;
		// Repeat and dur are clamped to at least 1, so the modulo and division in animate never
		// see zero.
		if(dur<1L)
			dur = 1L;
		if (ref.name.equals("stroke") || ref.name.equals("fill"))
			isColor = true;
		else
			isColor = false;
		isActive = true;
	}

	public void animate(long time) {
		if (isActive && time >= begin) {
			if (time < begin + dur * repeat) {
				if (isColor) {
					int fR = (from>>16)&0xff;
					int fG = (from>>8)&0xff;
					int fB = from&0xff;
					int tR = (to>>16)&0xff;
					int tG = (to>>8)&0xff;
					int tB = to&0xff;
					// Channels are interpolated separately; e.g. blue 0 to 255, dur 100 and
					// time-begin 150 give phase 50 and blue 127.
					int nR = (int) (fR + (tR - fR) * ((time - begin) % dur)
							/ dur);
					int nG = (int) (fG + (tG - fG) * ((time - begin) % dur)
							/ dur);
					int nB = (int) (fB + (tB - fB) * ((time - begin) % dur)
							/ dur);
					ref.aValue = (nR<<16)|(nG<<8)|nB;
				} else {
					ref.aValue = (int) (from + (to - from)
							* ((time - begin) % dur) / dur);
				}
			} else {
				ref.aValue = to;
				isActive = false;
			}
		}
	}

	public final Attribute getAttr() {
		return ref;
	}

}
