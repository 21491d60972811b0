/*
 * Runs a scrollable animated scene on a MIDP canvas: a render thread steps every animation by
 * elapsed time and draws every shape into an offscreen buffer, and paint copies that buffer to the
 * screen with scrollbars and status messages. Shapes, animations and links arrive through the
 * synchronized add methods from XMLParser threads, which startup and keys 0 and 7 start for a URL;
 * they report progress through the loading setters. setUrl must come before the first startup,
 * which starts the render thread, a 500 ms timer for the blinking effects, and the first parse;
 * later startup calls only resume from pause.
 */
package com.valvivan.gp;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Stage extends Canvas implements Runnable{
	/**
	 * Shapes, animations and links are shared with parser threads, so they are read and changed
	 * only through synchronized methods or inside synchronized(this) blocks.
	 */
	private Vector gObj;
	private Vector gAnim;
	private Vector gLink;

	private Image buffer;
	private Graphics gB;

	/**
	 * Scene time in hundredths of a second since start_time, passed to each animation.
	 */
	private long time;
	private long start_time, pause_time;
	
	private Thread thread,xmlThread;//watek xmlParsera
	
	private boolean paused;
	boolean isActive;

	//przesuniecie
	private int tx,ty;
	/**
	 * Current scroll offsets, also applied as the translation of gB; they stay within tx..0 and
	 * ty..0.
	 */
	private int sx, sy;
	
	private static final int scrollRate = 10;
	
	private int height,width;
	
	private boolean draw;//rysuj na przemian pauze i animacje
	
	/**
	 * Counts timer ticks that toggle the link highlight; resetting it to 0 makes the active link
	 * blink again.
	 */
	int drawLinkCount; //ile razy replayac linki
	private Timer timer;// timer do replayu lini
	
	//loading
	private boolean loading;
	private int ldState;

	private boolean streaming;//czy strumieniowane
	
	private String url;
	private boolean doStop;//czy zatrzymac
	
	/**
	 * actLnk starts at -1, meaning no link is selected yet.
	 */
	private int actLnk,cntLnk;//indeks aktywnego linku i ilosc linkow

	/**
	 * Cycles 0..3 once per timer tick; values 2 and 3 move the colon in the loading text and
	 * advance pointIndex.
	 */
	int drawState;//faza animacji komunikatu ladowania
	int pointIndex;
	private String points[] = {"      "," .    "," . .  "," . . ."};
	
	private String msg;//message na ekranie

	/**
	 * Height in pixels kept free at the bottom of the screen for the status strip that paint
	 * clears.
	 */
	private int delta = 10;
	
	public Stage() {
		
		drawState = 0;
		gObj = new Vector();
		gAnim = new Vector();
		gLink = new Vector();
		
		
		actLnk = -1;
		cntLnk = 0;

		drawLinkCount = 0;
		
		paused = false;
		isActive = true;
		draw = false;
		
		height = getHeight()-delta;
		width = getWidth();
		sy = 0;
		sx = 0;
		ty = 0;
		tx = 0;
		
		buffer = Image.createImage(width,height);
		gB = buffer.getGraphics();
		
		// No links exist yet, so this sets the link count to 0.
		setLinkCount(linkCount());

		start_time = System.currentTimeMillis();
		pause_time = 0;
		time = 0;
		
		loading = false;
		ldState = 0;
		url = null;
		streaming = false;

		pointIndex = 0;
	}
	
	public synchronized void addAnimation(Animation a) {
		gAnim.addElement(a);
	}
	
	public synchronized void addLink(Link l) {
		gLink.addElement(l);
	}
	
	public synchronized void addShape(GShape s) {
		gObj.addElement(s);
	}
	
	public void adjustScreen(int w, int h) {//dopasowuje ekran w razie potrzeby
		
		width = getWidth();
		height = getHeight()-delta;
		
		// tx and ty are the most negative scroll offsets. When one axis overflows, 5 px are taken
		// from the other axis for the scrollbar that paint draws there. tx is taken again from the
		// narrowed width, so a drawing that only the vertical scrollbar makes too wide can scroll.
		if(w > width) {
			tx = width-w;
			height-=5;
		} else {
			tx = 0;
		}
		
		// Shapes and animations are stepped in drawBuffer, so drawing one in the same loop shows
		// the frame for the current time.
		if(h > height) {
			ty = height-h;
			width-=5;
			if(w > width) tx = width-w;
		} else {
			ty = 0;
		}
		
		//dodaj sie ze 2 scrollbary
		
		buffer = Image.createImage(width,height);
		gB = buffer.getGraphics();
		
		gB.setColor(0xFFFFFF);
		gB.fillRect(0,0,width-1,height-1);
		gB.setColor(0x000000);
		gB.drawRect(0,0,width-1,height-1);
		
		sx = 0;
		sy = 0;
		
	}
	
	public synchronized int animationCount() {
		return gAnim.size();
	}
	
	public synchronized void breakLoading() {
		doStop = true;
	}
	
	public void destroy() {//zabij animacje i wszystko co trzeba, wartości na domyślne itp
		isActive = false;
		
		//zabij watek silnika
		thread = null;
		try {thread.join();}catch(Exception e) {}
		
		//zabij timer
		try {timer.cancel();}catch(Exception e) {}
		timer = null;
		
		
		xmlThread = null;
		try{xmlThread.join();}catch(Exception e) {}
		
		breakLoading();
		setUrl(null);
		
		removeAllObjects();
		
		System.gc();
	}
		
	public void drawBuffer() {
		
		//wyczysc bufor
		gB.setColor(0xFFFFFF);
		// gB is translated by (sx, sy), so (-sx, -sy) is the screen's top left corner; the clear
		// always covers the visible area, not the scrolled drawing.
		gB.fillRect(-sx,-sy,width-1,height-1);
		
		//logika animacji
		synchronized( this ) {
			// Animations are stepped before shapes are drawn so each frame reflects the current
			// time; the lock keeps a parser thread from changing the vectors in mid loop.
			for(int i=0;i<animationCount();i++) {
				getAnimation(i).animate(time);
			}
		}
		

		
		//rysuj obiekty na buforze
		synchronized( this ) {
			for(int i=0;i<shapeCount();i++) {
				getShape(i).draw(gB);
			}
		}
		
		//rysuj rame
		gB.setStrokeStyle(Graphics.SOLID);
		gB.setColor(0x000000);
		gB.drawRect(-sx,-sy,width-1,height-1);
	}
	
	private void drawMessage(String msg,Graphics g) {//wyswietl cos na srodku
		Font f = Font.getDefaultFont();
		int fw = g.getFont().stringWidth(msg);
		g.setFont(f);
		g.setColor(0xFFFFFF);
		g.fillRect((width-fw)/2 -5,height/2 -15,fw+10,20);
		
		//srodek
		g.setColor(0x000000);
		g.drawRect((width-fw)/2 -5,height/2 -15,fw+10,20);
		g.drawString(msg,width/2,height/2,Graphics.HCENTER|Graphics.BASELINE);
	}
	
	public String getAbsoluteUrl(String url) {
		if(url.indexOf("://") == -1) {
			try {
				int a,ai;//liczniki petli
				
				int start = getUrl().indexOf("://");
				String absurl = getUrl().substring(0,start)+":/";
				start+=3;
				String path = getUrl().substring(start,getUrl().length());
				
				//policz ile '/'
				int count = 0;
				for(a=0;a<path.length();a++) {
					if(path.charAt(a) == '/') {
						count++;
					}
				}
				
				//wybierz foldery
				String folders[] = new String[count];
				// folders holds only the segments that end in '/', so the base's file name is dropped.
				// "h/d/f.xml" gives [h, d].
				int i=0,f;
				count=0;
				while((f=path.indexOf('/',i)) != -1) {
					folders[count++] = path.substring(i,f);
					i = f+1;
				}
				i = 0;
				int slashes = 0;
				for(a=0;a<url.length();a++) {
					if(url.charAt(a) == '/') {
						slashes++;
					}
				}
				if(url.charAt(0) == '/') {
					slashes--;
				}
				String subfiles[] = new String[slashes+1];
				
				if(url.charAt(0) == '/')i=1;
				count=0;
				while((f=url.indexOf('/',i)) != -1) {
					subfiles[count++] = url.substring(i,f);
					i = f+1;
				}
				subfiles[count++] = url.substring(i,url.length());
				
				//wybierz foldery -> czy ../
				a = folders.length-1;
				ai=-1;
				while(ai<subfiles.length) {
					ai++;
					if(ai<subfiles.length && subfiles[ai].equals("..")) {	
						a--;				
					} else{
						break;
					}
				}				
				for(i=0;i<=a;i++) {
					absurl = absurl+"/"+folders[i];
				}
				for(i=ai;i<subfiles.length;i++) {
					absurl = absurl+"/"+subfiles[i];
				}
				
				return absurl;
			}catch(Exception e) {
				return url;//zwroc ten co otrzymales
			}			
		} else {
			return url;
		}
	}
	
	public synchronized int getActiveLink() {
		return actLnk;
	}
	
	public synchronized Animation getAnimation(int nr) {
		return (Animation)gAnim.elementAt(nr);
	}
	
	public synchronized Link getLink(int nr) {
		return (Link)gLink.elementAt(nr);
	}
	
	public synchronized int getLinkCount() {
		return cntLnk;
	}
	
	public synchronized int getLoadingState() {
		return ldState;
	}
	
	public synchronized GShape getShape(int nr) {
		return (GShape)gObj.elementAt(nr);
	}
	
	public synchronized String getUrl() {
		return url;
	}
	
	public synchronized boolean isLoading() {
		return loading;
	}
	
	public synchronized boolean isStopped() {
		return doStop;
	}
	
	public synchronized boolean isStreaming() {
		return streaming;
	}
		
	/**
	 * Key 1 toggles play and pause, 3 restarts, 5 stops loading, * and # cycle links, 0 opens the
	 * active link, and 7 reloads the current URL.
	 */
	public void keyPressed(int i) {
		//play/pause
		if(i == KEY_NUM1&&!isLoading()) {
			if(paused) {
				startup();
			}
			else {
				pause();
			}
		}
		
		//reset i play
		if(i == KEY_NUM3) {
			reset();
		}
		
		//stop loading
		if(i == KEY_NUM5) {
			breakLoading();
		}
		
		//poprzedni link
		if(i == KEY_STAR&&!paused&&getLinkCount()>0&&!isLoading()) {
			// Shapes referenced by the old link are deactivated before the index moves; the index
			// wraps, and from -1 it goes to the last link.
			if(getActiveLink()>=0) {
				for(int a=0;a<getLink(getActiveLink()).ref.size();a++) {
					((GShape)getLink(getActiveLink()).ref.elementAt(a)).active = false;
				}
			}
			if(getActiveLink()>0) {
				setActiveLink(getActiveLink()-1);
			}else {
				setActiveLink(getLinkCount()-1);
			}
			
			drawLinkCount = 0;
			for(int a=0;a<getLink(getActiveLink()).ref.size();a++) {
				((GShape)getLink(getActiveLink()).ref.elementAt(a)).active = true;
			}
		}
		
		//nastepny link
		if(i == KEY_POUND&&!paused&&getLinkCount()>0&&!isLoading()) {

			if(getActiveLink()>=0) {
				for(int a=0;a<getLink(getActiveLink()).ref.size();a++) {
					((GShape)getLink(getActiveLink()).ref.elementAt(a)).active = false;
				}
			}
			// From -1 or from the last link the index wraps to 0.
			if(getActiveLink()<getLinkCount()-1) {
				setActiveLink(getActiveLink()+1);
			}else {
				setActiveLink(0);
			}

			drawLinkCount = 0;
			for(int a=0;a<getLink(getActiveLink()).ref.size();a++) {
				((GShape)getLink(getActiveLink()).ref.elementAt(a)).active = true;
			}
		}
		
		//wlacz link
		if(i == KEY_NUM0&&!paused&&getLinkCount()>0&&!isLoading()) {
			if(getLinkCount()>0 &&!isLoading()&&getActiveLink()>=0) {
				// The link's href is resolved against the current page URL and parsed on a new
				// thread.
				xmlThread = new Thread(new XMLParser(this,getAbsoluteUrl(getLink(getActiveLink()).href)));
				xmlThread.start();
			}
		}

		//przeladuj
		if(i == KEY_NUM7&&!paused&&!isLoading()) {
			xmlThread = new Thread(new XMLParser(this,getUrl()));
			xmlThread.start();
		}

		// Passing the key on to keyRepeated makes a single press scroll too.
		keyRepeated(i);
	}
	
	/**
	 * Keys 2/8 scroll up and down and 4/6 scroll left and right, by scrollRate pixels, clamped to
	 * 0 and ty or tx. For example, sy = -5 with key 2 clamps to 0 instead of +5. The old offset is
	 * undone before the new one is applied to gB.
	 */
	public void keyRepeated(int i) {
		
		if(i == KEY_NUM2&&!paused&&!isLoading()&&sy < 0) {
			gB.translate(0, -sy);
			if(sy+scrollRate > 0) {
				sy = 0;
			}else {
				sy += scrollRate;
			}			
			gB.translate(0, sy);
		}
		
		if(i == KEY_NUM8&&!paused&&!isLoading()&&sy > ty) {
			gB.translate(0, -sy);
			if(sy-scrollRate < ty) {
				sy = ty;
			}else {
				sy -= scrollRate;
			}
			gB.translate(0, sy);
		}
		
		if(i == KEY_NUM4&&!paused&&!isLoading()&&sx<0 ) {
			gB.translate(-sx, 0);
			if(sx+scrollRate > 0) {
				sx = 0;
			}else {
				sx += scrollRate;
			}
			gB.translate(sx,0);
		}
		
		if(i == KEY_NUM6&&!paused&&!isLoading()&&sx>tx) {
			gB.translate(-sx,0);
			if(sx-scrollRate < tx) {
				sx = tx;
			}else {
				sx -= scrollRate;
			}
			gB.translate(sx, 0);
		}
	}
	
	public synchronized int linkCount() {
		return gLink.size();
	}
	
	public void paint(Graphics g) {
		if(isShown()) {
			
			g.setColor(0xFFFFFF);
			// Clears the bottom strip, where streaming progress text is drawn.
			g.fillRect(0,getHeight()-delta,getWidth(),delta);
			
			if(ty<0) {
				g.setColor(0xFFFFFF);
				g.setStrokeStyle(Graphics.SOLID);
				g.fillRect(width,0,5,height+5);
				
				g.setColor(0x000000);
				g.drawLine(width+2,0,width+2,height);
				
				// The thumb position is scaled from sy in ty..0 to 0..height-20; with height 200,
				// ty -100 and sy -50 it sits at y 90.
				g.fillRoundRect(width,sy*(height - 20)/ty,5,20,5,5);
			}
			if(tx<0) {
				
				g.setColor(0xFFFFFF);
				g.setStrokeStyle(Graphics.SOLID);
				g.fillRect(0,height,width+5,5);
								
				g.setColor(0x000000);	
				g.drawLine(0,height+2,width,height+2);
				g.fillRoundRect(sx*(width - 20)/tx,height,20,5,5,5);
			}			
			
			g.drawImage(buffer,0,0,Graphics.TOP|Graphics.LEFT);
			 
			//wstrzymanie
			try {		
				Thread.sleep(10);
			}catch(Exception e){}
			// draw flips every 500 ms while paused, so "Paused" blinks.
			if(paused&&!isLoading()&&draw) {
				drawMessage("Paused",g);
			}
			
			if(isLoading()) {
				
				if(isStreaming()) {
					
					Font f = Font.getDefaultFont();
					g.setFont(f);
					g.setColor(0x000000);
					
					// Loading state -1 means connecting and -2 failure; any other value is shown
					// as a percentage. Streaming shows it in the bottom strip, otherwise in a
					// centered box, where -3 also means a syntax error.
					switch(getLoadingState()) {
						case -1:
							g.drawString("Connecting"+points[pointIndex],5,height-14,Graphics.TOP|Graphics.LEFT);
						break;
						
						case -2:
							g.drawString("Failled",5,height-14,Graphics.TOP|Graphics.LEFT);
						break;
						
						default:
							if(drawState>1) {
								msg = " :  ";
							}else {
								msg = "   : ";
							}
							
							g.drawString("Loading"+msg+getLoadingState()+"%",5,height-14,Graphics.TOP|Graphics.LEFT);
						break;
						
					}
					
				}else {
					switch(getLoadingState()) {
						case -3:
							drawMessage("Syntax error",g);
						break;
						
						case -2:
							drawMessage("Failled",g);
						break;
						
						case -1:
							drawMessage("Connecting"+points[pointIndex],g);
						break;
						
						default:
							if(drawState>1) {
								msg = " :  ";
							}else {
								msg = "  : ";
							}
							
							if(isLoading()) {
								drawMessage("Loading"+msg+getLoadingState()+"%",g);
							}
						break;
						
					}
					
				}
				
			}
		}
	}
	
	public void pause() {
		paused = true;
		pause_time = System.currentTimeMillis();
	}
	
	public synchronized void removeAllObjects() {
		
		gObj.removeAllElements();
		gAnim.removeAllElements();
		gLink.removeAllElements();
	}
	
	/**
	 * Restarts scene time from 0, resets every shape and reactivates every animation, also from a
	 * paused state.
	 */
	public void reset() {
		paused = false;
		start_time = System.currentTimeMillis();
		time = 0;
		
		//zresetuj animacje i obiekty
		for(int i=0;i<shapeCount();i++) {
			getShape(i).reset();
		}
		for(int i=0;i<animationCount();i++) {
			getAnimation(i).isActive = true;
		}
	}

	public void run() {
		while(isActive) {
			if( !paused ) {
				// Elapsed milliseconds divided by 10; pause time is excluded because startup moves
				// start_time forward on resume.
				time = (System.currentTimeMillis() - start_time) / 10;
				drawBuffer();	
			}
			else {
				// The buffer is not redrawn while paused, so the last frame stays on screen.
				draw = !draw;//rysuj na przemian animacje i nic
				try{Thread.sleep(500);	}catch(Exception e){}
			}	
			this.repaint();
			this.serviceRepaints();	
		}
	}
	
	public synchronized void setActiveLink(int l) {
		actLnk = l;
	}
	
	public synchronized void setLinkCount(int c) {
		cntLnk = c;
	}
	
	public synchronized void setLoading(boolean l) {
		loading = l;
	}
	
	public synchronized void setLoadingState(int x) {
		ldState = x;
	}

	public synchronized void setStreaming(boolean s) {
		streaming = s;
	}
	
	public synchronized void setUrl(String u) {
		url = u;
	}
	
	public synchronized int shapeCount() {
		return gObj.size();
	}
	
	/**
	 * Only the first call, while thread is null, creates the threads and timer and starts parsing
	 * getUrl().
	 */
	public void startup() {//uruchom watki i w razie wznowienia ustaw czas tak jakby nic sie nie zdazylo
		paused = false;
		if(thread == null) {//jesli watek nie jest jeszcze uruchomiony
			thread = new Thread(this);
			isActive = true;
			thread.start();
			
			timer = new Timer();
            // Every 500 ms the link highlight toggles for the first 10 ticks (five blinks) and
            // then stays off. The timer cancels itself once isActive is false.
            timer.scheduleAtFixedRate(new TimerTask() {
                public void run() {    
				
				if(isActive) {	
					
					if(drawLinkCount<10) {
						GShape.drawLink = !GShape.drawLink;
						drawLinkCount++;
					}else {
						GShape.drawLink = false;
					}
					
					drawState = (drawState+1)%4;
					if(isLoading()&&drawState>1) {			
						pointIndex = (pointIndex+1)%4;
					}
				}else {
					cancel();
				}
				
			}
     			},0,500);
     			
		xmlThread = new Thread(new XMLParser(this,getUrl()));
		xmlThread.start();
     			
		}else {
			// Shifts start_time by the paused duration, so time continues from where it stopped.
			start_time = start_time + (System.currentTimeMillis() - pause_time);
		}
	}
	
	public synchronized void unBreakLoading() {
		doStop = false;
	}
	
}
