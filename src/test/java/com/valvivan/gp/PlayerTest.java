/*
 * A local HTTP server, started once for the class, serves the bodies put in the files map and can
 * send a path in small timed pieces when the pieces map names it. Each test starts a fresh MIDlet
 * and walks its screens with choose and press, which call commandAction directly and then settle
 * on the display's serial queue. Loading and animation run on other threads, so tests poll Stage
 * state through waitFor with a ten second limit. The maps and server are static, so paths put by
 * one test stay served for later ones, and /one.svg is put once in serve.
 */
package com.valvivan.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the MIDlet in MicroEmulator's headless host and drives it with the commands and keys a user
 * sends, against SVGs served from this machine.
 */
public class PlayerTest
{
	private static final String HEAD="<?xml version=\"1.0\"?>\n";
	/**
	 * A single shape; tests that open a drawing made only of this expect a shape count of one.
	 */
	private static final String LINE="<line x1=\"0\" y1=\"0\" x2=\"9\" y2=\"9\"/>";
	/**
	 * Concurrent because server handler threads read it while the test thread puts bodies.
	 */
	private static final Map<String,byte[]> files=new ConcurrentHashMap<>();
	/** Paths sent in pieces of this many bytes, 30 ms apart. */
	private static final Map<String,Integer> pieces=new ConcurrentHashMap<>();
	/**
	 * Set once the server has bound its port; open prefixes it to any path not starting with http.
	 */
	private static String base;
	private Main main;
	private Display display;

	@BeforeClass
	public static void serve() throws Exception
	{
		// Port 0 lets the system pick a free port, read back when base is built.
		HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
		server.createContext("/",exchange -> {
			String path=exchange.getRequestURI().getPath();
			byte[] body=files.get(path);
			// Paths never put, such as missing.png in playsEveryElementKind, get a 404 with no
			// body.
			if(body==null)
			{
				exchange.sendResponseHeaders(404,-1);
				exchange.close();
				return;
			}
			// With no entry in pieces the piece is the whole body, so the loop writes once and
			// never sleeps.
			int piece=pieces.getOrDefault(path,body.length);
			// The full length is declared before any piece is written, so the client knows the
			// size even while the pieces trickle in.
			exchange.sendResponseHeaders(200,body.length);
			try(OutputStream out=exchange.getResponseBody())
			{
				for(int i=0;i<body.length;i+=piece)
				{
					out.write(body,i,Math.min(piece,body.length-i));
					out.flush();
					// The pause follows every piece, the last included, so a 150-byte body in
					// 50-byte pieces takes three writes and 90 ms.
					if(piece<body.length) Thread.sleep(30);
				}
			}
			catch(Exception closedByPlayer) {}
		});
		// A cached pool lets a slow response run beside others, such as p.png trickling while
		// missing.png is answered, or /one.svg being opened after a slow load is left.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base="http://127.0.0.1:"+server.getAddress().getPort();
		put("/one.svg",svg(LINE));
	}

	@Before
	public void start()
	{
		// The cast on the next line needs Main loaded by the same class loader as this test, hence
		// the system loader option.
		Headless.main(new String[]{"--appclassloader","system","com.valvivan.gp.Main"});
		main=(Main)MIDletBridge.getCurrentMIDlet();
		display=Display.getDisplay(main);
		// Without this wait, the first screen might not be current yet when a test reads it.
		settle();
	}

	/** Waits until the host has shown the screen that the last step set. */
	private void settle()
	{
		// The latch opens once the display runs this callback in its serial queue, after the
		// screen changes queued before it.
		CountDownLatch shown=new CountDownLatch(1);
		display.callSerially(shown::countDown);
		try {
			// There is no time limit here, so a host that never runs the callback hangs the test.
			shown.await();
		} catch(InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private static void put(String path,String text)
	{
		// Uses the platform default charset, which is enough for the ASCII markup put here.
		files.put(path,text.getBytes());
	}

	/** A 50x50 drawing. */
	private static String svg(String body)
	{
		// The body is inserted unescaped, so callers can pass broken markup, as bad.svg does with
		// an unclosed circle.
		return HEAD+"<svg width=\"50\" height=\"50\">"+body+"</svg>";
	}

	/** A drawing sent slowly: first, then repeated n times. */
	private static void putSlow(String path,String first,String repeated,int n)
	{
		StringBuilder body=new StringBuilder(first);
		for(int i=0;i<n;i++)
			body.append(repeated);
		put(path,svg(body.toString()));
		// With 100 copies of LINE the body passes 3500 bytes, so in 50-byte pieces it needs over
		// 70 writes and more than two seconds, long enough to stop it part way.
		pieces.put(path,50);
	}

	private static void waitFor(String what,BooleanSupplier condition) throws InterruptedException
	{
		// Checks the condition before the clock, so a condition already true returns at once;
		// otherwise it polls every 5 ms and fails after ten seconds.
		for(long end=System.currentTimeMillis()+10000;!condition.getAsBoolean();Thread.sleep(5))
			assertTrue("timed out waiting for "+what,System.currentTimeMillis()<end);
	}

	/** Sends the command with this label that the current screen shows. */
	private void press(String label) throws Exception
	{
		Displayable screen=display.getCurrent();
		// getCommands is looked up as a declared method and made accessible, then read
		// reflectively from the current screen.
		Method commands=Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for(Object command:(Vector<?>)commands.invoke(screen))
			if(((Command)command).getLabel().equals(label))
			{
				// The first command whose label matches exactly is sent on the test thread, and
				// settle waits for whatever screen it sets.
				main.commandAction((Command)command,screen);
				settle();
				return;
			}
		// Reports the screen title so a wrong navigation step is easy to spot.
		throw new AssertionError("no "+label+" on "+screen.getTitle());
	}

	private void choose(int item) throws Exception
	{
		((List)display.getCurrent()).setSelectedIndex(item,true);
		press("Select");
	}

	/** Play URL > Enter URL > Open. */
	private Stage open(String path) throws Exception
	{
		choose(0);
		choose(0);
		((TextBox)display.getCurrent()).setString(path.startsWith("http") ? path : base+path);
		press("Open");
		// Returned as soon as Open is handled; loading goes on in the background, so callers wait
		// with loaded or waitFor.
		return (Stage)display.getCurrent();
	}

	private static Stage loaded(Stage stage,int shapes) throws InterruptedException
	{
		// Requiring loading to have ended stops a count reached mid-stream from passing early.
		waitFor(shapes+" shapes",() -> !stage.isLoading() && stage.shapeCount()==shapes);
		return stage;
	}

	private static boolean blackAt(Stage stage,int x,int y)
	{
		// Paints into an off-screen image the size of the Stage, so the check does not depend on
		// the host repainting.
		Image screen=Image.createImage(stage.getWidth(),stage.getHeight());
		stage.paint(screen.getGraphics());
		int[] pixel=new int[1];
		screen.getRGB(pixel,0,1,x,y,1,1);
		// Alpha is masked off; only zero red, green and blue count as black.
		return (pixel[0]&0xffffff)==0;
	}

	@Test
	public void menuAndHelp() throws Exception
	{
		List menu=(List)display.getCurrent();
		assertEquals("Softvale Player",menu.getTitle());
		assertEquals("Help",menu.getString(2));
		choose(2);
		// Item 2 of the main menu is checked to be Help before it is chosen.
		assertTrue(((StringItem)((Form)display.getCurrent()).get(0)).getText().contains(" 1 - Pause\n 3 - Restart"));
		press("Back");
		assertEquals(menu,display.getCurrent());
	}

	@Test
	public void playsEveryElementKind() throws Exception
	{
		// A new TYPE_INT_RGB image starts with every pixel zero, so this PNG is all black; it is
		// sent in 16-byte pieces.
		BufferedImage picture=new BufferedImage(40,30,BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png=new ByteArrayOutputStream();
		ImageIO.write(picture,"png",png);
		files.put("/p.png",png.toByteArray());
		pieces.put("/p.png",16);
		put("/all.svg",HEAD+"<svg width=\"150\" height=\"150\">\n"
			+"<rect x=\"5\" y=\"5\" width=\"20\" height=\"10\" style=\"stroke-width:1;stroke:#000000;fill:#ff0000\"/>\n"
			+"<circle cx=\"40\" cy=\"40\" r=\"15\" style=\"fill:#00ff00\"><animate attributeName=\"r\" from=\"5\" to=\"30\" begin=\"0\" dur=\"1.5s\" repeatCount=\"10\"/></circle>\n"
			+"<ellipse cx=\"60\" cy=\"20\" rx=\"10\" ry=\"5\" style=\"fill:#0000ff\"><animate attributeName=\"fill\" from=\"#0000ff\" to=\"#ff0000\" begin=\"0\" dur=\"2s\" repeatCount=\"10\"/></ellipse>\n"
			+"<line x1=\"0\" y1=\"0\" x2=\"10\" y2=\"10\"/><polyline points=\"1,1,5,5,9,1\"/><polygon points=\"1,1 5,5 9,1\"/>\n"
			+"<text x=\"85\" y=\"60\" style=\"text-anchor:middle;font-weight:bold\">Middle bold</text>\n"
			+"<image x=\"10\" y=\"10\" width=\"40\" height=\"30\" xlink:href=\"p.png\"/>\n"
			+"<image x=\"60\" y=\"60\" width=\"20\" height=\"20\" xlink:href=\"missing.png\"/>\n"
			+"<a xlink:href=\"b.svg\"><circle cx=\"9\" cy=\"9\" r=\"3\"/></a><text x=\"5\" y=\"90\"></text> end\n</svg>");
		// Eleven shapes: rect, circle, ellipse, line, polyline, polygon, text, two images, the
		// circle inside the link and the empty text; the stray " end" text adds none.
		Stage stage=loaded(open("/all.svg"),11);
		int[] types={5,7,1,3,4,4,6,2,2,7,6};
		for(int i=0;i<types.length;i++)
			assertEquals("shape "+i,types[i],stage.getShape(i).type);
		GShape text=stage.getShape(6);
		assertEquals("Middle bold",text.text);
		assertEquals("",stage.getShape(10).text);
		assertEquals(0xff0000,stage.getShape(0).getAttr("fill").value);
		assertEquals(8,stage.getShape(5).getAttr("count").value);
		assertTrue(text.font.isBold());
		assertEquals(Graphics.HCENTER,text.getAttr("anchor").value);
		assertEquals(40,stage.getShape(7).im.getWidth());
		assertEquals(30,stage.getShape(7).im.getHeight());
		assertEquals(20,stage.getShape(8).im.getWidth());
		// The link's first referenced shape is the circle inside the a element.
		assertEquals(1,stage.linkCount());
		assertEquals(stage.getShape(9),stage.getLink(0).ref.elementAt(0));
		assertEquals(2,stage.animationCount());
		Thread.sleep(300);
		int r=stage.getShape(1).getAttr("r").aValue;
		int fill=stage.getShape(2).getAttr("fill").aValue;
		// 300 ms into a 1.5 s run, r must have left its from value of 5 but not reached 30.
		assertTrue("r "+r,r>5 && r<30);
		// Part way from #0000ff to #ff0000, red and blue are both present and green stays zero.
		assertTrue("fill "+Integer.toHexString(fill),(fill>>16)>0 && (fill&0xff)>0 && (fill&0xff00)==0);
		waitFor("r to grow",() -> stage.getShape(1).getAttr("r").aValue>r);
	}

	@Test
	public void streamingDrawsAsItArrives() throws Exception
	{
		choose(1);
		((ChoiceGroup)((Form)display.getCurrent()).get(0)).setSelectedIndex(1,true);
		press("Select");
		// The a element is closed by </b>, and loading is still expected to end with all four
		// shapes.
		put("/stream.svg",svg("<rect x=\"1\" y=\"1\" width=\"5\" height=\"5\"/>"
			+"<a xlink:href=\"x.svg\">"+LINE+"</b>"
			+"<circle cx=\"5\" cy=\"5\" r=\"4\"/><circle cx=\"7\" cy=\"7\" r=\"4\"/>"));
		pieces.put("/stream.svg",20);
		Stage stage=open("/stream.svg");
		waitFor("a shape while loading",() -> stage.isLoading() && stage.shapeCount()>0);
		loaded(stage,4);
	}

	@Test
	public void loadErrors() throws Exception
	{
		// Binding and then closing a socket leaves a port number with no listener, so the
		// connection fails.
		ServerSocket closed=new ServerSocket(0,1,InetAddress.getByName("127.0.0.1"));
		closed.close();
		Stage stage=open("http://127.0.0.1:"+closed.getLocalPort()+"/none.svg");
		// The expected states are -2 for this failed connection and -3 for the unclosed element
		// further down.
		waitFor("Failled",() -> stage.getLoadingState()==-2);
		waitFor("the end of loading",() -> !stage.isLoading());
		press("Back");
		put("/bad.svg",svg("<circle cx=\"1\" cy=\"1\" r=\"1\">"));
		open("/bad.svg");
		// The Stage from the first open is polled again, which assumes open shows the same Stage
		// instance.
		waitFor("Syntax error",() -> stage.getLoadingState()==-3);
	}

	@Test
	public void stageKeys() throws Exception
	{
		// The black rect spans 20 to 39 on both axes, so (30,30) starts black; after two presses
		// of 8, (30,10) black and (30,30) not means the total shift s satisfies 10 <= s <= 29.
		put("/d/a.svg",HEAD+"<svg width=\"400\" height=\"400\">"
			+"<rect x=\"20\" y=\"20\" width=\"20\" height=\"20\" style=\"fill:#000000\"/>"
			+"<rect x=\"0\" y=\"300\" width=\"5\" height=\"5\"><animate attributeName=\"x\" from=\"0\" to=\"1000\" begin=\"0\" dur=\"20\" repeatCount=\"1\"/></rect>"
			+"<a xlink:href=\"b.svg\"><circle cx=\"200\" cy=\"200\" r=\"3\"/></a>"
			+"<a xlink:href=\"../c.svg\"><circle cx=\"250\" cy=\"250\" r=\"3\"/></a></svg>");
		putSlow("/d/b.svg","<a xlink:href=\"../c.svg\"><circle cx=\"5\" cy=\"5\" r=\"3\"/></a>",LINE,100);
		put("/c.svg",svg(LINE));
		Stage stage=loaded(open("/d/a.svg"),4);
		GShape moving=stage.getShape(1);
		// 1 pauses and resumes
		stage.keyPressed(Canvas.KEY_NUM1);
		int x=moving.getAttr("x").aValue;
		Thread.sleep(200);
		// While paused, x must stay the same over 200 ms.
		assertEquals(x,moving.getAttr("x").aValue);
		stage.keyPressed(Canvas.KEY_NUM1);
		waitFor("the animation to go on",() -> moving.getAttr("x").aValue>x);
		// 3 restarts
		waitFor("x 40",() -> moving.getAttr("x").aValue>=40);
		stage.keyPressed(Canvas.KEY_NUM3);
		Thread.sleep(200);
		assertTrue(moving.getAttr("x").aValue<40);
		// 8 and 6 scroll down and right, 2 and 4 back
		assertTrue(blackAt(stage,30,30));
		stage.keyPressed(Canvas.KEY_NUM8);
		stage.keyPressed(Canvas.KEY_NUM8);
		waitFor("the drawing to go up",() -> blackAt(stage,30,10) && !blackAt(stage,30,30));
		stage.keyPressed(Canvas.KEY_NUM6);
		stage.keyPressed(Canvas.KEY_NUM6);
		waitFor("the drawing to go left",() -> blackAt(stage,10,10));
		stage.keyPressed(Canvas.KEY_NUM2);
		stage.keyPressed(Canvas.KEY_NUM2);
		stage.keyPressed(Canvas.KEY_NUM4);
		stage.keyPressed(Canvas.KEY_NUM4);
		waitFor("the drawing back in place",() -> blackAt(stage,30,30));
		// # and * choose the next and previous link, going round at either end
		GShape first=stage.getShape(2);
		GShape second=stage.getShape(3);
		int[] keys={Canvas.KEY_POUND,Canvas.KEY_POUND,Canvas.KEY_POUND,Canvas.KEY_STAR,Canvas.KEY_STAR};
		for(int i=0;i<keys.length;i++)
		{
			stage.keyPressed(keys[i]);
			// Pressing # moves first, second, then round to first; * then goes back to second and
			// round to first, so first is active after presses 0, 2 and 4.
			assertTrue("key "+i,first.active==(i%2==0) && second.active!=first.active);
		}
		// 0 opens "b.svg" beside a.svg, and 5 stops its slow load
		stage.keyPressed(Canvas.KEY_NUM0);
		// The link b.svg is resolved against /d/a.svg, and more than one shape shows that lines
		// past the link circle have arrived.
		waitFor("b.svg loading",() -> (base+"/d/b.svg").equals(stage.getUrl()) && stage.shapeCount()>1);
		stage.keyPressed(Canvas.KEY_NUM5);
		waitFor("the load to stop",() -> !stage.isLoading());
		// The full body holds 101 shapes, the link circle and 100 lines, so fewer shows the load
		// stopped early.
		assertTrue(stage.shapeCount()<101);
		// then "../c.svg" from b.svg, and 7 reloads it
		stage.keyPressed(Canvas.KEY_POUND);
		stage.keyPressed(Canvas.KEY_NUM0);
		loaded(stage,1);
		assertEquals(base+"/c.svg",stage.getUrl());
		// A second line in the new body shows that 7 fetches the drawing again instead of reusing
		// the loaded shapes.
		put("/c.svg",svg(LINE+LINE));
		stage.keyPressed(Canvas.KEY_NUM7);
		loaded(stage,2);
	}

	@Test
	public void bookmarks() throws Exception
	{
		loaded(open("/one.svg"),1);
		press("Add");
		press("Add");
		press("Back");
		choose(0);
		choose(1);
		List list=(List)display.getCurrent();
		// After two Adds, the list reached from menu item 1 holds three entries, none reading
		// "dummy".
		assertEquals(3,list.size());
		int mine=-1;
		for(int i=0;i<list.size();i++)
		{
			assertFalse(list.getString(i).equals("dummy"));
			if(list.getString(i).equals(base+"/one.svg")) mine=i;
		}
		// Another entry is kept to check that deleting the /one.svg entry leaves it in place.
		String other=list.getString(mine==0 ? 1 : 0);
		choose(mine);
		assertEquals(base+"/one.svg",((TextBox)display.getCurrent()).getString());
		press("Back");
		choose(1);
		list=(List)display.getCurrent();
		list.setSelectedIndex(mine,true);
		press("Delete");
		list=(List)display.getCurrent();
		assertEquals(2,list.size());
		assertTrue(other.equals(list.getString(0)) || other.equals(list.getString(1)));
		// Two more deletes empty the list, after which the same menu item shows a form with the
		// no-bookmarks text.
		press("Delete");
		press("Delete");
		choose(1);
		assertTrue(((StringItem)((Form)display.getCurrent()).get(0)).getText().startsWith("You don't have current bookmarks."));
	}

	@Test
	public void backAndClose() throws Exception
	{
		Stage stage=loaded(open("/one.svg"),1);
		press("Back");
		assertEquals("Softvale Player",display.getCurrent().getTitle());
		// Going back clears the shapes of the Stage that was shown.
		assertEquals(0,stage.shapeCount());
		MIDletBridge.getMIDletAccess(main).destroyApp(true);
	}

	@Test
	public void backDuringLoadThenOpenAnother() throws Exception
	{
		putSlow("/slow.svg","","<circle cx=\"5\" cy=\"5\" r=\"4\"/>",50);
		Stage stage=open("/slow.svg");
		// A positive loading state is expected while the slow body is still arriving.
		waitFor("Loading",() -> stage.isLoading() && stage.getLoadingState()>0);
		press("Back");
		waitFor("the load to end",() -> !stage.isLoading());
		// Leaving mid-load must end that load and still let a new drawing load fully.
		loaded(open("/one.svg"),1);
	}
}
