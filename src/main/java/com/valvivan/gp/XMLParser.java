/*
 * Downloads an SVG-style XML document over HTTP on its own thread and turns its elements into
 * drawing objects on a Stage. run opens the connection, clears the stage and calls readDocument.
 * readDocument reads one byte at a time through read into the shared lookahead field curent,
 * tracks open elements on a stack whose bottom is "root", and hands each start tag to processTag.
 * processTag builds GShape, Link and Animation objects from the tag name and attribute table and
 * adds them to the stage; a shape whose parent is an a element is also added to the last link.
 * Parse and connection errors reach the stage only as loading states -3 and -2.
 */
package com.valvivan.gp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each call to run reloads the document at url into stage, replacing whatever the stage held.
 */
class XMLParser implements Runnable{

	private Stage stage;
	private String url;
	
	/**
	 * size is the Content-Length reported by the server and position the number of bytes read so
	 * far; read turns their ratio into a percentage for the loading indicator.
	 */
	private long size;
	private long position;
	
	/**
	 * lastLink is the most recent a element, and shapes whose parent is a are appended to its ref
	 * list; lastShape is the target of animate and of a closing text tag.
	 */
	private Link lastLink=null;
	private GShape lastShape=null;
	
	/**
	 * Counts open elements below root; returning to zero after the first element has opened marks
	 * the start of the epilog.
	 */
	private int depth=0;	
	/**
	 * State of the most recently read tag, shared by readTag, readCharData and processTag; tagAttr
	 * is null when the tag has no attributes.
	 */
	private Hashtable tagAttr=null;
	private String tagText=null;
	private String tagName=null;
	
	/**
	 * Holds the lower-cased names of open elements; processTag uses peek to check the parent of
	 * the tag being processed.
	 */
	private Stack stack=null;
	
	/**
	 * A single shared instance thrown by read at end of stream or on stop, so callers tell a
	 * normal end from a parse error by identity (e==EOS).
	 */
	private static final Exception EOS=new Exception();
	
	/**
	 * One-character lookahead: every read method expects it to hold the first unconsumed character
	 * and leaves the next unconsumed one in it.
	 */
	private char curent;
	private InputStream in;
	private HttpConnection con;
	
	/**
	 * Maps an absolute image URL to its Image, so an href used several times by this parser is
	 * downloaded only once; a failed download caches the placeholder.
	 */
	private Hashtable imageLink=new Hashtable(10);
		
	public XMLParser(Stage st,String u){
		stage=st;
		url=u;
	}
	
	/**
	 * Splits on commas and on any character at or below space, skipping empty tokens. For "10,20
	 * 30,40" it returns [10,20,30,40]; "10,20" has only two tokens and throws, so at least two
	 * points are needed.
	 */
	private int[] extractPoints(String points) throws Exception{
		Vector v=new Vector();
		int start=0,end=0;
		while(end<points.length()){
			while(end<points.length() && points.charAt(end)!=',' && points.charAt(end)>' ') end++;
			if(end>start) v.addElement(points.substring(start,end));
			end++;start=end;
		}
		if(v.size()%2!=0) throw new Exception();
		if(v.size()<4) throw new Exception();
		int[] a=new int[v.size()];
		for(int i=0;i<a.length;i++)
			a[i]=toInt(v.elementAt(i).toString());
		return a;
	}
	
	/**
	 * Reads one property out of the lower-cased style attribute and maps its value to a Font,
	 * Graphics, colour or visibility code, falling back to a default when the property or style is
	 * missing.
	 */
	private int getStyle(String style) throws Exception{
		String value="";
		StringBuffer sb=new StringBuffer();
		char ch=0;
		if(tagAttr.containsKey("style")){
			String styleText=tagAttr.get("style").toString().toLowerCase();
			int len=styleText.length();
			int pos=styleText.indexOf(style);
			while(pos!=-1 && !styleText.substring(pos+style.length()).trim().startsWith(":")) pos=styleText.indexOf(style,pos+1);
			if(pos!=-1){
				// Moves pos onto the last character of the name so that the following ++pos reads
				// the character after it.
				pos+=style.length()-1;
				if(pos<len-1) ch=styleText.charAt(++pos);
				while(pos<len && (ch==' '||ch=='\t'||ch=='\r'||ch=='\n') && pos<len-1) ch=styleText.charAt(++pos);
				if(ch!=':') throw new Exception();
				if(pos<len-1) ch=styleText.charAt(++pos);
				while(pos<len && (ch==' '||ch=='\t'||ch=='\r'||ch=='\n') && pos<len-1) ch=styleText.charAt(++pos);
				// The value runs until ';', ',' or whitespace, so "fill: #ff0000;" yields
				// "#ff0000".
				while(pos<len && ch!=';' && ch!=',' && ch!=' ' && ch!='\t' && ch!='\r' && ch!='\n'){
					
					sb.append(ch);
					
					if(pos<len-1)
						ch=styleText.charAt(++pos);
					else
						break;
				}
				value=sb.toString();
			}
		}
		
		if(style.equals("font-size")){
			if(value.equals("large"))
				return Font.SIZE_LARGE;
			else
				if(value.equals("medium"))
					return Font.SIZE_MEDIUM;
				else
					if(value.equals("small"))
						return Font.SIZE_SMALL;
					else
						return Font.SIZE_MEDIUM;
		}
		
		if(style.equals("font-family")){
			if(value.equals("system"))
				return Font.FACE_SYSTEM;
			else
				if(value.equals("monospace"))
					return Font.FACE_MONOSPACE;
				else
					if(value.equals("proportional"))
						return Font.FACE_PROPORTIONAL;
					else
						return Font.FACE_SYSTEM;
		}
		
		if(style.equals("font-style")){
			if(value.equals("normal"))
				return Font.STYLE_PLAIN;
			else
				if(value.equals("italic"))
					return Font.STYLE_ITALIC;
				else
					return Font.STYLE_PLAIN;
		}
		
		if(style.equals("font-weight")){
			if(value.equals("normal"))
				return Font.STYLE_PLAIN;
			else
				if(value.equals("bold"))
					return Font.STYLE_BOLD;
				else
					return Font.STYLE_PLAIN;
		}
		
		if(style.equals("text-anchor")){
			if(value.equals("start"))
				return Graphics.LEFT;
			else
				if(value.equals("middle"))
					return Graphics.HCENTER;
				else
					if(value.equals("end"))
						return Graphics.RIGHT;
					else
						return Graphics.LEFT;
		}
		
		if(style.equals("text-decoration")){
			if(value.equals("none"))
				return Font.STYLE_PLAIN;
			else
				if(value.equals("underline"))
					return Font.STYLE_UNDERLINED;
				else
					return Font.STYLE_PLAIN;
		}
		
		// A missing or malformed stroke becomes 0 through toColor.
		if(style.equals("stroke")){
			return toColor(value);
		}
		
		// Unlike stroke, an absent or malformed fill gives -1, which stays distinct from black
		// (0).
		if(style.equals("fill")){
			if(value.length()==7 && value.charAt(0)=='#'){
				try{return Integer.parseInt(value.substring(1), 16);}catch(Exception e){}
			}
			return -1;
		}
		
		// Returns 1 for visible and 0 for hidden, with 1 for anything else.
		if(style.equals("visibility")){
			if(value.equals("visible"))
				return 1;
			else
				if(value.equals("hidden"))
					return 0;
				else
					return 1;
		}
		
		return Font.STYLE_PLAIN;
	}
	
	/**
	 * Accepts ASCII letters in either case, ':' and '_'.
	 */
	private boolean isFirstNameChar(char c){
		return (Character.toLowerCase(c)>='a' && Character.toLowerCase(c)<='z') || c==':' || c=='_';
	}
	
	/**
	 * Runs before the tag is pushed, so stack.peek() is the parent. Each shape branch requires the
	 * parent to be svg or a, checks its required attributes and throws otherwise.
	 */
	private void processTag() throws Exception{
		if(tagName.equals("line")){
			// line	
			if(!stack.peek().toString().equals("svg") && !stack.peek().toString().equals("a"))
				throw new Exception();
			if(tagAttr==null) throw new Exception();
			if(!tagAttr.containsKey("x1") || !tagAttr.containsKey("y1") || !tagAttr.containsKey("x2") || !tagAttr.containsKey("y2"))
				throw new Exception();
			
			lastShape=new GShape(	toInt(tagAttr.get("x1").toString()),toInt(tagAttr.get("y1").toString()),
									toInt(tagAttr.get("x2").toString()),toInt(tagAttr.get("y2").toString()),
									getStyle("stroke"),getStyle("visibility")
			);
			
			stage.addShape(lastShape);
			
			// ref is changed while holding the stage lock, the same lock readDocument takes when
			// it sets the text of a text shape.
			if(stack.peek().toString().equals("a") && lastLink!=null)
				synchronized(stage){
					lastLink.ref.addElement(lastShape);
				}
		}else
			if(tagName.equals("polyline")){
				// polyline	
				if(!stack.peek().toString().equals("svg") && !stack.peek().toString().equals("a"))
					throw new Exception();
				if(tagAttr==null) throw new Exception();
				if(!tagAttr.containsKey("points")) throw new Exception();
				
				// The last constructor argument, 0 here and 1 for polygon, is the only difference
				// between the two branches.
				lastShape=new GShape(	extractPoints(tagAttr.get("points").toString()),
										getStyle("stroke"),getStyle("visibility"),0
				);
				
				stage.addShape(lastShape);
				
				if(stack.peek().toString().equals("a") && lastLink!=null)
					synchronized(stage){
						lastLink.ref.addElement(lastShape);
					}
			}else
				if(tagName.equals("polygon")){
					// polygon	
					if(!stack.peek().toString().equals("svg") && !stack.peek().toString().equals("a"))
						throw new Exception();
					if(tagAttr==null) throw new Exception();
					if(!tagAttr.containsKey("points")) throw new Exception();
					
					lastShape=new GShape(	extractPoints(tagAttr.get("points").toString()),
											getStyle("stroke"),getStyle("visibility"),1
					);
					
					stage.addShape(lastShape);	
					
					if(stack.peek().toString().equals("a") && lastLink!=null)
						synchronized(stage){
							lastLink.ref.addElement(lastShape);
						}
				}else
					if(tagName.equals("rect")){
						// rect	
						if(!stack.peek().toString().equals("svg") && !stack.peek().toString().equals("a"))
							throw new Exception();
						if(tagAttr==null) throw new Exception();
						if(!tagAttr.containsKey("x") || !tagAttr.containsKey("y")
							|| !tagAttr.containsKey("width") || !tagAttr.containsKey("height"))
							throw new Exception();
						
						int rx=0,ry=0;
						
						// Corner radii apply only when both rx and ry are given; otherwise both
						// stay 0.
						if(tagAttr.containsKey("rx") && tagAttr.containsKey("ry")){
							rx=toInt(tagAttr.get("rx").toString());
							ry=toInt(tagAttr.get("ry").toString());
						}
						
						lastShape=new GShape(	toInt(tagAttr.get("x").toString()),toInt(tagAttr.get("y").toString()),
												toInt(tagAttr.get("width").toString()),toInt(tagAttr.get("height").toString()),
												rx,ry,getStyle("stroke"),getStyle("fill"),getStyle("visibility")
						);
						
						stage.addShape(lastShape);
						
						if(stack.peek().toString().equals("a") && lastLink!=null)
							synchronized(stage){
								lastLink.ref.addElement(lastShape);
							}
					}else
						if(tagName.equals("image")){
							// image	
							if(!stack.peek().toString().equals("svg") && !stack.peek().toString().equals("a"))
								throw new Exception();
							if(tagAttr==null) throw new Exception();
							if(!tagAttr.containsKey("x") || !tagAttr.containsKey("y") || !tagAttr.containsKey("xlink:href")
							|| !tagAttr.containsKey("width") || !tagAttr.containsKey("height")) throw new Exception();
							
							int width=toInt(tagAttr.get("width").toString());
							int height=toInt(tagAttr.get("height").toString());
							
							// Non-positive sizes become 20; width and height are used only for the
							// placeholder image, not passed to GShape.
							if(width<=0) width=20;
							if(height<=0) height=20;

							String href=tagAttr.get("xlink:href").toString();
							href=stage.getAbsoluteUrl(href);

							Image image=null;
							
							if(imageLink.containsKey(href)){
								image=(Image)imageLink.get(href);
							}else{
								// read image
								ContentConnection conn=null;
								InputStream imageStream=null;
								long length=-1;
								byte[] imageArray=null;
								// Any connection or read failure, or a length that is unknown or
								// zero, leaves imageArray null and leads to the placeholder.
								try{
									conn=(ContentConnection)Connector.open(href);
									imageStream=conn.openInputStream();								    
									length=conn.getLength();
									if(length>0){
										imageArray=new byte[(int)length];
										new DataInputStream(imageStream).readFully(imageArray,0,(int)length);
									}
								}catch(Exception e){
								}finally{
									try{
										if(imageStream!=null) imageStream.close();
										if(conn!=null) conn.close();
									}catch(IOException ignored){}
								}
								if(imageArray==null){
									// The placeholder is a box of the requested size outlined one
									// pixel inside its edges, with "!" centred.
									image=Image.createImage(width,height);
									image.getGraphics().drawRect(0,0,image.getWidth()-1,image.getHeight()-1);
									image.getGraphics().setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE));
									image.getGraphics().drawString("!",image.getWidth()/2,image.getHeight()/2,Graphics.HCENTER|Graphics.BASELINE);
								}else{
									try{
										image=Image.createImage(imageArray,0,imageArray.length);
									}catch(Exception ignored){}
								}
								imageLink.put(href,image);
							}
							
							lastShape=new GShape(	image,toInt(tagAttr.get("x").toString()),toInt(tagAttr.get("y").toString()),getStyle("visibility"));
							
							stage.addShape(lastShape);
							
							if(stack.peek().toString().equals("a") && lastLink!=null)
								synchronized(stage){
									lastLink.ref.addElement(lastShape);
								}
						}else
							if(tagName.equals("ellipse")){
								// ellipse	
								if(!stack.peek().toString().equals("svg") && !stack.peek().toString().equals("a"))
									throw new Exception();
								if(tagAttr==null) throw new Exception();
								if(!tagAttr.containsKey("cx") || !tagAttr.containsKey("cy")
									|| !tagAttr.containsKey("rx") || !tagAttr.containsKey("ry")) throw new Exception();
								
								// Defaults draw a full 0 to 360 arc; the range is overridden only
								// when both begin and end are present.
								int begin=0,end=360;
								
								if(tagAttr.containsKey("begin") && tagAttr.containsKey("end")){
									begin=toInt(tagAttr.get("begin").toString());
									end=toInt(tagAttr.get("end").toString());
								}
								
								lastShape=new GShape(	toInt(tagAttr.get("cx").toString()),toInt(tagAttr.get("cy").toString()),
														toInt(tagAttr.get("rx").toString()),toInt(tagAttr.get("ry").toString()),
														begin,end,
														getStyle("stroke"),getStyle("fill"),getStyle("visibility"),true
								);
								
								stage.addShape(lastShape);
									
								if(stack.peek().toString().equals("a") && lastLink!=null)
									synchronized(stage){
										lastLink.ref.addElement(lastShape);
									}
							}else
								if(tagName.equals("circle")){
									// circle	
									if(!stack.peek().toString().equals("svg") && !stack.peek().toString().equals("a"))
										throw new Exception();
									if(tagAttr==null) throw new Exception();
									if(!tagAttr.containsKey("cx") || !tagAttr.containsKey("cy") || !tagAttr.containsKey("r")) throw new Exception();
																
									lastShape=new GShape(	toInt(tagAttr.get("cx").toString()),toInt(tagAttr.get("cy").toString()),
															toInt(tagAttr.get("r").toString()),
															getStyle("stroke"),getStyle("fill"),getStyle("visibility"),true
									);
									
									stage.addShape(lastShape);
										
									if(stack.peek().toString().equals("a") && lastLink!=null)
										synchronized(stage){
											lastLink.ref.addElement(lastShape);
										}
								}else
									if(tagName.equals("text")){
										// text	
										if(!stack.peek().toString().equals("svg") && !stack.peek().toString().equals("a"))
											throw new Exception();
										if(tagAttr==null) throw new Exception();
										if(!tagAttr.containsKey("x") || !tagAttr.containsKey("y")) throw new Exception();
										
										// The text starts empty and is filled in when the closing
										// text tag is read.
										lastShape=new GShape(	"",
																Font.getFont(getStyle("font-family"),
																			 getStyle("font-style")|getStyle("font-weight")|getStyle("text-decoration"),
																			 getStyle("font-size")
																),
																toInt(tagAttr.get("x").toString()),toInt(tagAttr.get("y").toString()),
																getStyle("stroke"),getStyle("text-anchor"),getStyle("visibility")
										);
										
										stage.addShape(lastShape);
										// Clearing tagText means a text element with no character
										// data ends up empty rather than taking text read earlier.
										tagText="";
										
										if(stack.peek().toString().equals("a") && lastLink!=null)
											synchronized(stage){
												lastLink.ref.addElement(lastShape);
											}
									}else
										if(tagName.equals("a")){
											// a	
											if(!stack.peek().toString().equals("svg"))
												throw new Exception();
											if(tagAttr==null) throw new Exception();
											if(!tagAttr.containsKey("xlink:href"))
												throw new Exception();
											
											lastLink=new Link(tagAttr.get("xlink:href").toString());
											stage.addLink(lastLink);
											stage.setLinkCount(stage.linkCount());
										}else
											if(tagName.equals("animate")){
												// animate	
												if(	stack.peek().toString().equals("svg") ||
													stack.peek().toString().equals("a") ||
													stack.peek().toString().equals("animate")
												)
													throw new Exception();
												if(tagAttr==null) throw new Exception();
												if(lastShape==null) throw new Exception();
												if(!tagAttr.containsKey("attributename") || !tagAttr.containsKey("from") || !tagAttr.containsKey("to")
												   || !tagAttr.containsKey("begin") || !tagAttr.containsKey("dur")  )
													throw new Exception();
	
												if(lastShape.getAttr(tagAttr.get("attributename").toString())==null)
													throw new Exception();
												Attribute atribute=lastShape.getAttr(tagAttr.get("attributename").toString());
												
												int from=0,to=0;
												// Colour attributes are parsed as #rrggbb, others as
												// integers.
												if(atribute.name.equals("stroke") || atribute.name.equals("fill")){
													from=toColor(tagAttr.get("from").toString());
													to=toColor(tagAttr.get("to").toString());
												}else{
													from=toInt(tagAttr.get("from").toString());
													to=toInt(tagAttr.get("to").toString());
												}
												// Times are in hundredths of a second, as produced
												// by toTime.
												int begin=toTime(tagAttr.get("begin").toString());
												int dur=toTime(tagAttr.get("dur").toString());
												int repeat=1;
												
												if(tagAttr.containsKey("repeatcount"))
													repeat=toInt(tagAttr.get("repeatcount").toString());
												
												Animation a=new Animation(atribute,from,to,begin,dur,repeat);
												stage.addAnimation(a);
											}else
												if(tagName.equals("svg")){
													// svg	
													if(!stack.peek().toString().equals("root")) throw new Exception();
													if(tagAttr==null) throw new Exception();
													if(!tagAttr.containsKey("width") || !tagAttr.containsKey("height")) throw new Exception();
													
													int width=toInt(tagAttr.get("width").toString());
													int height=toInt(tagAttr.get("height").toString());
													
													if(width<=0) width=10;
													if(height<=0) height=10;
													
													stage.adjustScreen(width,height);														
												}
		
		System.gc();
	}	
	
	/**
	 * Reads one byte as a char with no charset decoding; -1 cast to char is 65535, which ends the
	 * stream. Progress is position*100/size, so 512 of 2048 bytes gives 25.
	 */
	private void read() throws Exception{
		curent=(char)in.read();
		position++;
		stage.setLoadingState((int)((position*100)/size));
		if(curent==65535) throw EOS;
		if(stage.isStopped()) throw EOS;
	}
	
	/**
	 * Takes the text between matching quotes, rejecting '<' inside it, with no entity decoding,
	 * then consumes the closing quote and any whitespace after it.
	 */
	private String readAttrValue() throws Exception{
		StringBuffer sb=new StringBuffer();
		if((curent!='\'') && (curent!='"')) throw new Exception();
		char term=curent;
		read();
		while(curent!=term){
			if(curent=='<') throw new Exception(); 
			sb.append(curent);
			read();				
		}
		read();
		readWhite();
		return sb.toString();
	}
	
	/**
	 * Returns null when the tag has no attributes. Names are lower-cased, so processTag looks up
	 * "xlink:href", "attributename" and "repeatcount", and a repeated name keeps its last value.
	 */
	private Hashtable readAttributes() throws Exception{
		Hashtable attrs=null;
		while(isFirstNameChar(curent)){
			String attrName=readName().toLowerCase();
			if(curent!='=') throw new Exception();
			read();
			readWhite();
			String attrValue=readAttrValue();
			if(attrs==null) attrs=new Hashtable();
			attrs.put(attrName,attrValue);
		}
		return attrs;
	}	
	
	/**
	 * Collects characters up to '<', keeping whitespace, and leaves '<' in curent.
	 */
	private void readCharData() throws Exception{
		StringBuffer sb=new StringBuffer();
		while(curent!='<'){
			sb.append(curent);
			read();
		}
		tagText=sb.toString();
	}
	
	/**
	 * Expects curent on '/'; the name keeps its original case, and a '/' before the final '>'
	 * throws.
	 */
	private String readClosingTag() throws Exception{
		String closeName;
		read();
		closeName=readName();
		readWhite();
		if(readTagClose()) throw new Exception();
		return closeName;
	}
	
	/**
	 * Resets all parse state, so one parser can be run repeatedly; the stack starts with "root" so
	 * that svg can check its parent.
	 */
	private void readDocument() throws Exception{
		boolean inProlog=true;
		boolean inEpilog=false;
		boolean isEmpty=true;
				
		stack=new Stack();
		stack.addElement("root");
		
		lastLink=null;
		lastShape=null;
		
		depth=0;
		tagAttr=null;
		tagText=null;
		tagName=null;
				
		readXMLTag();
		// readXMLTag leaves curent on the declaration's '>', so one more read is needed to reach
		// the content.
		read();readWhite();
		
		while(!stage.isStopped()){
			if(curent!='<'){
				readCharData();
				// Text before the root element or after it has closed is an error.
				if(inProlog || inEpilog) throw new Exception();
				// the '<' that ended the text is handled on the next pass
				continue;
			}else{
				read();
				switch(curent){
					// Processing instructions, comments and DOCTYPE are skipped up to the first
					// '>'.
					case '?':
					case '!':
						skipTag();
						break;
					case '/':
						depth--;
						String closingTag=readClosingTag();
						String s=stack.pop().toString(); 
						// In streaming mode a mismatched closing name is tolerated and the popped
						// element is still dropped.
						if(!s.equals(closingTag.toLowerCase()) && !stage.isStreaming()) throw new Exception();
						if(lastShape!=null){
							synchronized(stage){			
								// Only a closing text tag copies the collected text, trimmed, into
								// the last shape when that shape has type 6.
								if(lastShape.type==6 && s.equals("text"))
									lastShape.text=tagText.trim();
							}
						}
						break;
					default:
						// readTag returns non-null for a self-closing tag, so only open elements
						// are pushed and counted in depth; processTag errors are ignored while
						// streaming.
						String closeName=readTag();
						try{processTag();}catch(Exception e){if(!stage.isStreaming()) throw e;}
						if(closeName==null){
							depth++;
							stack.push(tagName);
						}
						// A second top-level element is rejected.
						if(inEpilog) throw new Exception();
						inProlog=false;
				}
			}
			if(!inEpilog && !inProlog && depth==0) inEpilog=true;
			try{
				read();readWhite();
			}catch(Exception e){
				// Running out of input after a complete document ends the loop normally; any other
				// error propagates.
				if(e==EOS)
					break;
				else
					throw e;
			}
		}

		// The stream ended or was stopped before the root element closed.
		if(!inEpilog) throw new Exception();
		
		System.gc();
	}
	
	/**
	 * After the first character, letters, digits, '.', '-', '_' and ':' are accepted; trailing
	 * whitespace is consumed.
	 */
	private String readName() throws Exception{
		if(!isFirstNameChar(curent)) throw new Exception();
		StringBuffer sb=new StringBuffer();
		do{
			sb.append(curent);
			read();
		}while(	(Character.toLowerCase(curent)>='a' && Character.toLowerCase(curent)<='z') ||
				(curent>='0' && curent<='9') ||
				curent=='.' || curent=='-' || curent=='_' || curent==':');
		readWhite();
		return sb.toString();
	}
	
	private String readTag() throws Exception{
		tagName=readName().toLowerCase();
		tagAttr=readAttributes();
		// Returns tagName for a self-closing tag and null for an open one.
		return readTagClose()?tagName:null;
	}
	
	/**
	 * Scans to '>', returning true only if the character just before it was '/': "/>" gives true
	 * and ">" gives false.
	 */
	private boolean readTagClose() throws Exception{
		if(curent!='/' && curent!='>') throw new Exception(); 
		boolean closing=false;
		while(curent!='>'){
			closing=curent=='/';
			read();
		}
		return closing;
	}
	
	private void readWhite() throws Exception{
		while(curent==' ' || curent=='\t' || curent=='\r' || curent=='\n')
			read();
	}

	/**
	 * The first five bytes must be "<?xml"; an empty stream returns quietly. Between one and three
	 * attributes are accepted, their names unchecked, and curent is left on '>'.
	 */
	private void readXMLTag() throws Exception{
		StringBuffer sb=new StringBuffer();
		try{
			for(int n=0;n<5;n++){read();sb.append(curent);}
		}catch(Exception e){
			if(e==EOS) return;
			throw e;
		}
		String firstFive=sb.toString();
		if(firstFive.equals("<?xml")){
			read();readWhite();
			Hashtable attrs=readAttributes();
			if(attrs==null) throw new Exception();
			if(attrs.size()>3) throw new Exception();
			if(curent!='?') throw new Exception();
			read();
			if(curent!='>') throw new Exception();
		}else
			throw new Exception();
	}

	public void run(){
		
		con=null;
		in=null;

		// Loading states: -1 while connecting, 0 to 100 as progress, -2 for a connection error and
		// -3 for a parse error, each error held for a second.
		stage.setLoadingState(-1);
		stage.setLoading(true);
		
		stage.unBreakLoading();
		
		try{

			con=(HttpConnection)Connector.open(url,Connector.READ,true);  
			// An unknown length (-1) is rejected because size drives the progress percentage.
			if(con==null || con.getFile()==null || con.getLength()==-1)
				throw new Exception("Eroare la conectare");
	    	in=con.openInputStream();
	    	
	    	// A non-streaming stage is paused before its objects are removed.
	    	if(!stage.isStreaming())
	    		stage.pause();

	    	stage.removeAllObjects();
			System.gc();
				
	    	size=con.getLength();
			position=0;
			
			stage.setActiveLink(-1);
			stage.setLinkCount(0); 
			stage.setLoadingState(0);
			stage.setUrl(url);
			
			try{
				readDocument();
			}catch(Exception e){
				// A stop or streaming mode suppresses the parse-error state.
				if(!stage.isStreaming() && !stage.isStopped()){
					stage.setLoadingState(-3);
					try{Thread.sleep(1000);}catch(Exception ee){}
					// eroare de parsare
				}					
			}
			
		}catch(Exception e){
			stage.setLoadingState(-2);
			try{Thread.sleep(1000);}catch(Exception ee){}
			// eroare de conectare
		}finally{
			try{
				if(in!=null) in.close();
				if(con!=null) con.close();		
			}catch(Exception ignored){}
		}

		// Only a non-streaming stage that is still active is started again.
		if(!stage.isStreaming() && stage.isActive)
			stage.startup();
		
		stage.reset();
		
		stage.setLoadingState(0);
		stage.setLoading(false);
		
		System.gc();
	}
	
	/**
	 * Called with curent just after '<'; reads to the first '>'.
	 */
	private void skipTag() throws Exception{
		read();
		while(curent!='>'){
			read();
		}
	}
	
	/**
	 * "#ff8000" gives 0xFF8000 (16744448); anything not seven characters starting with '#', or not
	 * valid hex, gives 0.
	 */
	private int toColor(String value) throws Exception{
		if(value.length()==7 && value.charAt(0)=='#'){
			try{return Integer.parseInt(value.substring(1), 16);}catch(Exception e){}
		}
		return 0;
	}
	
	/**
	 * Takes the first run of digits, keeping a '-' directly before it: "12.5px" gives 12, "x-7"
	 * gives -7, and "abc" or an overflowing number gives 0.
	 */
	private int toInt(String str) throws Exception{
		int value=0;
		int start=0,end=0;
		str=str.trim();
		try{
			while(start<str.length() && (str.charAt(start)<'0' || str.charAt(start)>'9')) start++;
			end=start;
			if(start>0 && str.charAt(start-1)=='-') start--;
			while(end<str.length() && str.charAt(end)>='0' && str.charAt(end)<='9') end++;
			value=Integer.parseInt(str.substring(start,end));
		}catch(Exception e){
			value=0;
		}
		return value;
	}

	/**
	 * Converts seconds to hundredths using at most two decimals: "1.25" gives 100+20+5=125, "1.5s"
	 * gives 150, "2s" gives 200, and ".5" fails to parse and gives 0.
	 */
	private int toTime(String str) throws Exception{
		int k=0;
		str=str.trim();
		try{
			int idx=str.indexOf('.');
			if(idx!=-1){
				k=100*Integer.parseInt(str.substring(0,idx));
				if(idx+1<str.length())
					k+=10*Integer.parseInt(str.substring(idx+1,idx+2));
				if(idx+2<str.length())
					k+=toInt(str.substring(idx+2,idx+3));
			}else{
				k=100*toInt(str);
			}
		}catch(Exception e){
			k=0;
		}
		return k;
	}

}
