/*
 * Stores one drawable shape as a type code and an array of Attributes, where each constructor
 * fixes which index holds which property and draw reads them by those indexes. draw uses only the
 * current aValue of each Attribute, so animations that change aValue move or recolour the shape,
 * and reset returns all of them to their base values. getAttr finds an Attribute by name so an
 * animation can target it. A shape is drawn only when its visibility aValue is 1, and when it is
 * active and the static drawLink flag is set, a dotted black box is drawn around its bounds.
 */
package com.valvivan.gp;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GShape
{
	int type;
	/**
	 * Within this class it is read only by draw, to decide on the dotted highlight box.
	 */
	boolean active;
	private Attribute[] attr;
	Image im=null;
	String text=null;
	Font font=null;
	/**
	 * Shared by all shapes; when set, every active shape gets a dotted highlight box.
	 */
	static boolean drawLink;
	
	//type=1: arc
	public GShape(int x, int y, int rx,int ry, int b, int e, int stroke, int fill, int visib, boolean arc)
	{
		attr=new Attribute[]
		{
				new Attribute("visibility",visib),
				new Attribute("cx",x),
				new Attribute("cy",y),
				new Attribute("rx",rx),
				new Attribute("ry",ry),
				new Attribute("begin",b),
				new Attribute("end",e),
				new Attribute("stroke",stroke),
				new Attribute("fill",fill)
		};
		active=false;
		type=1;
	}
	
	//type=2: image 
	public GShape(Image img, int xpos, int ypos, int visib)
	{
		im=img;
		attr=new Attribute[]{new Attribute("visibility",1),new Attribute("x",xpos),new Attribute("y",ypos)};
		active=false;
		type=2;
	}
	
	//type=3: line
	public GShape(int x1, int y1, int x2, int y2, int stroke, int visib)
	{
		attr=new Attribute[]
		{
				new Attribute("visibility",visib),
				new Attribute("x1",x1),
				new Attribute("y1",y1),
				new Attribute("x2",x2),
				new Attribute("y2",y2),
		        new Attribute("stroke",stroke)
		};
		active=false;
		type=3;
	}
	
	//type=4: polyline or polygon (visibility, count, stroke, fill, points); a polygon repeats its first point at the end
	public GShape(int[] point, int stroke, int visib,int type_p)
	{
		// point holds x,y pairs; the array has 4 header slots plus one per coordinate, plus 2 more
		// when type_p is 1 to close the polygon. Example: 3 points (6 ints) with type_p 1 give 12
		// slots and a count of 8.
		attr=new Attribute[point.length+2*type_p+4];
		attr[0]=new Attribute("visibility",visib);
		attr[1]=new Attribute("count",point.length+2*type_p);
		attr[2]=new Attribute("stroke",stroke);
		// fill takes the stroke colour; the type 4 branch of draw reads only the stroke at index
		// 2.
		attr[3]=new Attribute("fill",stroke);
		int k=0;
		for(int i=0;i<point.length;i+=2)
		{
			k++;
			// Points are named px1/py1, px2/py2 and so on, starting at index 4.
			attr[i+4]=new Attribute("px"+k,point[i]);
			attr[i+5]=new Attribute("py"+k,point[i+1]);
		}
		if(type_p==1)
		{
			// The closing point reuses the first point's Attribute objects, so animating the first
			// vertex also moves the closing one.
			attr[point.length+4]=attr[4];
			attr[point.length+5]=attr[5];
		}
		active=false;
		type=4;
	}
	
	//type=5: rect
	public GShape(int x, int y, int width, int height, int rx, int ry, int stroke, int fill, int visib)
	{
		attr=new Attribute[]
		{
				new Attribute("visibility",visib),
				new Attribute("x",x),
				new Attribute("y",y),
				new Attribute("width",width),
				new Attribute("height",height),
				new Attribute("rx",rx),
				new Attribute("ry",ry),
				new Attribute("stroke",stroke),
				new Attribute("fill",fill)
		};
		active=false;
		type=5;
	}
	
	//type=6: text
	public GShape(String text,Font font, int x, int y, int stroke, int anchor, int visib)
	{
		this.text=text;
		this.font=font;
		attr=new Attribute[]
		{
				new Attribute("visibility",visib),
				new Attribute("x",x),
				new Attribute("y",y),
				new Attribute("stroke",stroke),
				new Attribute("anchor",anchor)
		};
		active=false;
		type=6;
	}

	//type=7: circle
	public GShape(int cx, int cy, int r, int stroke, int fill, int visib, boolean circle)
	{
		attr=new Attribute[]
		{
				new Attribute("visibility",visib),
				new Attribute("cx",cx),
				new Attribute("cy",cy),
				new Attribute("r",r),
				new Attribute("stroke",stroke),
				new Attribute("fill",fill)
		};
		active=false;
		type=7;
	}
	
	public void draw(Graphics g)
	{
		switch(type)
		{
			case 1:
				if(attr[0].aValue==1)
				{
					g.setStrokeStyle(Graphics.SOLID);
					// A negative colour means no fill; the same test at index 7 skips the outline,
					// which is drawn after the fill so it lies on top.
					if(attr[8].aValue>=0)
					{
						g.setColor(attr[8].aValue);
						// cx,cy is the centre, so the box starts at cx-rx, cy-ry and measures 2rx
						// by 2ry; the sweep is end minus begin, e.g. begin 0 and end 90 draw a
						// quarter.
						g.fillArc(attr[1].aValue-attr[3].aValue, attr[2].aValue-attr[4].aValue, attr[3].aValue*2, attr[4].aValue*2, attr[5].aValue, attr[6].aValue-attr[5].aValue);
					}
					if(attr[7].aValue>=0)
					{
						g.setColor(attr[7].aValue);
						g.drawArc(attr[1].aValue-attr[3].aValue, attr[2].aValue-attr[4].aValue, attr[3].aValue*2, attr[4].aValue*2, attr[5].aValue, attr[6].aValue-attr[5].aValue);
					}
					if(active && drawLink)
					{
						g.setStrokeStyle(Graphics.DOTTED);
						g.setColor(0,0,0);
						// The highlight box extends one pixel beyond the shape's bounds on each
						// side.
						g.drawRect(attr[1].aValue-attr[3].aValue-1, attr[2].aValue-attr[4].aValue-1, attr[3].aValue*2+2, attr[4].aValue*2+2);
					}
				}
				break;
			case 2:
				if(attr[0].aValue==1)
				{
					// x and y give the image's top-left corner.
					g.drawImage(im, attr[1].aValue,attr[2].aValue,Graphics.TOP|Graphics.LEFT);
					if(active && drawLink)
					{
						g.setStrokeStyle(Graphics.DOTTED);
						g.setColor(0,0,0);
						g.drawRect(attr[1].aValue-2, attr[2].aValue-2, im.getWidth()+3, im.getHeight()+3);
					}
				}
				break;
			case 3:
				if(attr[0].aValue==1)
				{
					g.setColor(attr[5].aValue);
					g.setStrokeStyle(Graphics.SOLID);
					g.drawLine(attr[1].aValue, attr[2].aValue, attr[3].aValue, attr[4].aValue);
					if(active && drawLink)
					{
						g.setStrokeStyle(Graphics.DOTTED);
						g.setColor(0,0,0);
						// min and abs give the same bounding box whichever end of the line comes
						// first.
						g.drawRect(Math.min(attr[1].aValue, attr[3].aValue)-1, Math.min(attr[2].aValue, attr[4].aValue)-1, Math.abs(attr[1].aValue-attr[3].aValue)+2,Math.abs(attr[2].aValue-attr[4].aValue)+2);
					}
				}
				break;
			case 4:
				if(attr[0].aValue==1)
				{
					g.setColor(attr[2].aValue);
					g.setStrokeStyle(Graphics.SOLID);
					int i;
					// count is the number of coordinates, so i stops two short, pairing each point
					// with the next; e.g. a count of 8 draws 3 segments.
					for(i=0;i<attr[1].aValue-2;i+=2)
						g.drawLine(attr[i+4].aValue, attr[i+5].aValue, attr[i+6].aValue, attr[i+7].aValue);
					if(active && drawLink)
					{
						// The bounds start at the first point and widen over the remaining points.
						int maxx=attr[4].aValue;
						int minx=attr[4].aValue;
						int maxy=attr[5].aValue;
						int miny=attr[5].aValue;
						for(i=2;i<attr[1].aValue;i+=2)
						{
							maxx=Math.max(maxx,attr[i+4].aValue);
							minx=Math.min(minx,attr[i+4].aValue);
							maxy=Math.max(maxy,attr[i+5].aValue);
							miny=Math.min(miny,attr[i+5].aValue);
						}
						g.setStrokeStyle(Graphics.DOTTED);
						g.setColor(0,0,0);
						g.drawRect(minx-1, miny-1, maxx-minx+2,maxy-miny+2);
					}
				}
				break;
			case 5:
				if(attr[0].aValue==1)
				{
					g.setStrokeStyle(Graphics.SOLID);
					if(attr[8].aValue>=0)
					{
						g.setColor(attr[8].aValue);
						// rx and ry are passed as the arc width and height of the rounded corners.
						g.fillRoundRect(attr[1].aValue, attr[2].aValue, attr[3].aValue, attr[4].aValue, attr[5].aValue, attr[6].aValue);
					}
					if(attr[7].aValue>=0)
					{
						g.setColor(attr[7].aValue);
						g.drawRoundRect(attr[1].aValue, attr[2].aValue, attr[3].aValue, attr[4].aValue, attr[5].aValue, attr[6].aValue);
					}
					if(active && drawLink)
					{
						g.setStrokeStyle(Graphics.DOTTED);
						g.setColor(0,0,0);
						g.drawRect(attr[1].aValue-1, attr[2].aValue-1,attr[3].aValue+2,attr[4].aValue+2);
					}
				}
				break;
			case 6:
				if(attr[0].aValue==1)
				{
					g.setColor(attr[3].aValue);
					g.setFont(font);
					// The anchor attribute gives the horizontal anchor, and TOP is always added,
					// so y is the top edge of the text.
					g.drawString(text,attr[1].aValue, attr[2].aValue, Graphics.TOP|attr[4].aValue);
					if(active && drawLink)
					{
						g.setStrokeStyle(Graphics.DOTTED);
						g.setColor(0,0,0);
						// The box follows the anchor: for left it starts at x, for right it ends
						// at x, for centre it is split around x; any other anchor value draws no
						// box.
						switch (attr[4].aValue)
						{
							case Graphics.LEFT:
							g.drawRect(attr[1].aValue-3, attr[2].aValue,font.stringWidth(text)+3, font.getHeight());
								break;
							case Graphics.RIGHT:
								g.drawRect(attr[1].aValue-font.stringWidth(text)-1, attr[2].aValue,font.stringWidth(text)+1, font.getHeight());
								break;
							case Graphics.HCENTER:
								g.drawRect(attr[1].aValue-font.stringWidth(text)/2-2, attr[2].aValue,font.stringWidth(text)+2, font.getHeight());
								break;
						}
					}
				}
				break;
			case 7:
				if(attr[0].aValue==1)
				{
					g.setStrokeStyle(Graphics.SOLID);
					if(attr[5].aValue>=0)
					{
						g.setColor(attr[5].aValue);
						// A circle is a full 360-degree arc in a square of side 2r centred on
						// cx,cy.
						g.fillArc(attr[1].aValue-attr[3].aValue, attr[2].aValue-attr[3].aValue, attr[3].aValue*2, attr[3].aValue*2, 0, 360);
					}
					if(attr[4].aValue>=0)
					{
						g.setColor(attr[4].aValue);
						g.drawArc(attr[1].aValue-attr[3].aValue, attr[2].aValue-attr[3].aValue, attr[3].aValue*2, attr[3].aValue*2, 0, 360);
					}
					if(active && drawLink)
					{
						g.setStrokeStyle(Graphics.DOTTED);
						g.setColor(0,0,0);
						g.drawRect(attr[1].aValue-attr[3].aValue-1, attr[2].aValue-attr[3].aValue-1, attr[3].aValue*2+2, attr[3].aValue*2+2);
					}
				}
				break;
		}
	}

	/**
	 * Linear search by exact name; returns the first match, or null when none matches.
	 */
	public Attribute getAttr(String s)
	{
		for(int i=0;i<attr.length;i++)
			if(attr[i].name.compareTo(s)==0)
				return attr[i];
		return null; 
	}
	
	/**
	 * Restores each attribute's aValue to its base value; a polygon's shared closing-point
	 * attributes are simply reset twice.
	 */
	public void reset()
	{
		for(int i=0;i<attr.length;i++)
			attr[i].reset();
	}
}
