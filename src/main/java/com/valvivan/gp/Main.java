/*
 * Runs the player application: a menu leads to URL entry, bookmarks, loading-mode settings and
 * help, and a single commandAction routes each command by the screen that sent it. Opening a URL
 * hands it and the streaming flag to the Stage, shows it and starts it; Back from the Stage
 * destroys it. Bookmarks live in a record store with a placeholder record hidden from the list,
 * and loadBookmark rebuilds the list together with a parallel array of record ids used for
 * deletion. Calls that act on the stage from commands run inside synchronized(stage).
 */
package com.valvivan.gp;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements CommandListener
{
	private Display display;
	private Stage stage; 
	private String[] menuItems={"Play URL","Settings","Help"}; 
	private String[] sourceItems={"Enter URL","Bookmarks"};
	private String[] loadModes={"Preloading","Streaming"};
	private List menuList,sourceList;
	private Form loadForm;
	private ChoiceGroup loadList;
	private TextBox box;
	private StringItem helpText,bookText;
	private Form help,bookError;
	private RecordStore bookmark;
	private List bookList;
	/**
	 * Record ids aligned with bookList's entries, so list index i deletes record recordID[i].
	 */
	private int[] recordID;
	//commands
	private Command select = new Command("Select", Command.OK, 1);
	private Command open = new Command("Open", Command.OK, 1);
	private Command back = new Command("Back", Command.OK, 2);
	private Command delete = new Command("Delete", Command.OK, 3);
	private Command add = new Command("Add", Command.OK, 1);
	/**
	 * Loading mode chosen in Settings; true matches index 1 of loadModes.
	 */
	private boolean streaming=false;

	public Main() 
	{
		display = Display.getDisplay(this);
		stage=new Stage();
		menuList=new List("Softvale Player",List.IMPLICIT, menuItems,null);
		sourceList=new List("Play URL",List.IMPLICIT, sourceItems,null);
		loadList=new ChoiceGroup("Select the loading mode", Choice.EXCLUSIVE, loadModes,null);
		loadForm=new Form("Settings");
		loadForm.append(loadList);
		box=new TextBox("Enter URL","http://",1000,TextField.URL);
		bookText=new StringItem("","You don't have current bookmarks.\nTo add new, when you see a movie, press the Add button from the bottom-right corner.");
		helpText=new StringItem("","Here are the main controls: \n 1 - Pause\n 3 - Restart\n 2 - Scroll up\n 8 - Scroll down\n 4 - Scroll left\n 6 - Scroll right\n 5 - Stop loading\n 7 - Reload\n * - Back link\n 0 - Open link\n # - Next link\n\nSoftvale wants to thank you for using our products.\n\nPlease visit us at:\nwww.softvale.example");
		help=new Form("Help");
		help.append(helpText);
		bookError=new Form("Bookmarks");
		bookError.append(bookText);
		menuList.setCommandListener(this);
		sourceList.setCommandListener(this);
		loadForm.setCommandListener(this);
		box.setCommandListener(this);
		stage.setCommandListener(this);
		help.setCommandListener(this);
		bookError.setCommandListener(this);
		menuList.addCommand(select);
		sourceList.addCommand(back);
		sourceList.addCommand(select);
		loadForm.addCommand(back);
		loadForm.addCommand(select);
		box.addCommand(back);
		box.addCommand(open);
		stage.addCommand(back);
		stage.addCommand(add);
		help.addCommand(back);
		bookError.addCommand(back);
		//create bookmark Record Store
		try
		{
			// A new store gets the placeholder first, then two sample addresses; loadBookmark
			// subtracts one from the record count for that placeholder, and deletion from the list
			// never reaches it.
			bookmark = RecordStore.openRecordStore("Bookmark", true);
			if(bookmark.getNumRecords()==0)
			{
				String s="dummy";
				bookmark.addRecord(s.getBytes(),0, s.length());
				s="http://www.softvale.example/samples/demo.svg";
				bookmark.addRecord(s.getBytes(),0, s.length());
				s="http://www.softvale.example/samples/player.svg";
				bookmark.addRecord(s.getBytes(),0, s.length());
			}
			bookmark.closeRecordStore();
		}
		catch (Exception e) {}
	}

	/**
	 * Adds the address only if no record holds equal text, so duplicates are not stored; the store
	 * is opened and closed within each call.
	 */
	void addBookmark(String address)
	{
		try
		{
			boolean old=false;
			bookmark = RecordStore.openRecordStore("Bookmark", true);
			RecordEnumeration records = bookmark.enumerateRecords(null,null,true);
			if(records.numRecords()>0)
				while(records.hasNextElement())
				{
					String recordValue=new String(records.nextRecord());
					if(recordValue.equals(address))
					{
						old=true;
						break;
					}
				}
			if(!old)
				bookmark.addRecord(address.getBytes(),0, address.getBytes().length);
			bookmark.closeRecordStore();
		}
		catch (Exception e){}
	}
	
	
	public void commandAction(Command command, Displayable displayable)
	{
		// Each block tests the source screen, so a command is handled only by its own screen's
		// block.
		if(displayable==menuList)
		{
			if(command == List.SELECT_COMMAND || command==select)
			{
				int k=((List)displayable).getSelectedIndex();
				switch (k)
				{
					case 0:
                		display.setCurrent(sourceList);
						break;
					case 1:
						// Settings opens with the choice that matches the current mode.
						if(streaming)
							loadList.setSelectedIndex(1, true);
						else
							loadList.setSelectedIndex(0, true);
						display.setCurrent(loadForm);
						break;
					case 2:
						display.setCurrent(help);
						break;
				}
			}
		}
		if(displayable==help)
		{
			if(command == back)
                display.setCurrent(menuList);
		}
		if(displayable==bookError)
		{
			if(command == back)
                display.setCurrent(sourceList);
		}
		if(displayable==box)
		{
			   if(command == open)
		        {
					// The URL and mode are set before startup is called, all under the stage's
					// lock.
					synchronized(stage)
					{
			            stage.setUrl(box.getString());
			            stage.setStreaming(streaming);
		            	display.setCurrent(stage);
		            	stage.startup();
					}
		        } 
			   if(command == back)
			        display.setCurrent(sourceList);
		}
		if(displayable==sourceList)
		{
			if(command == List.SELECT_COMMAND || command==select)
			{
				int k=((List)displayable).getSelectedIndex();
				switch (k)
				{
					case 0:
						// Manual entry always starts again from the scheme prefix.
						box.setString("http://");
		                display.setCurrent(box);
						break;
					case 1:
						// loadBookmark leaves bookList null when only the placeholder remains, so
						// the explanation form is shown instead.
						loadBookmark();
						if(bookList!=null)
							display.setCurrent(bookList);
						else
							display.setCurrent(bookError);
						break;
				}
			}
			if(command == back)
                display.setCurrent(menuList);
		}
		if(displayable==bookList)
		{
			if(command == List.SELECT_COMMAND || command==select)
			{
				// A chosen bookmark is copied into the URL box rather than opened directly, so it
				// can be edited before Open.
				box.setString(((List)displayable).getString(((List)displayable).getSelectedIndex()));
                display.setCurrent(box);
			}
			if(command == back)
                display.setCurrent(sourceList);
			if(command==delete)
			{
				try
				{
					bookmark = RecordStore.openRecordStore("Bookmark", false);
					// The selected index maps to a record id through recordID; the list is then
					// rebuilt, and the source screen is shown if no bookmarks remain.
					bookmark.deleteRecord(recordID[bookList.getSelectedIndex()]);
					bookmark.closeRecordStore();
					loadBookmark();
					if(bookList!=null)
						display.setCurrent(bookList);
					else
						display.setCurrent(sourceList);
				}
				catch (Exception e) {}
			}
		}
		if(displayable==loadForm)
		{
			if(command==back)
                display.setCurrent(menuList);
			if(command==select)
			{
				// Index 1 means streaming; any other selection means preloading.
				if(loadList.getSelectedIndex()==1)
					streaming=true;
				else
					streaming=false;
				display.setCurrent(menuList);
			}
		}
		if(displayable==stage)
		{
			if(command==back)
			{
				synchronized(stage)
				{
					// The stage is destroyed before the menu replaces it, under the stage's lock.
					stage.destroy();
					display.setCurrent(menuList);	
				}
			}
			if(command==add)
			{
				synchronized(stage)
				{
					addBookmark(stage.getUrl());
				}
			}
		}
	}

	public void destroyApp(boolean unconditional)
	{
		stage.destroy();
	}

	/**
	 * Subtracts one from the record count for the placeholder; when addresses remain, it copies
	 * them in enumeration order, skipping the placeholder text and noting its position. It then
	 * walks the same enumeration again for ids, skipping that position so both arrays line up.
	 * Example: records placeholder, A, B give count 2, pos 0, addresses {A,B} and the ids of A and
	 * B.
	 */
	private void loadBookmark()
	{
		try
		{
			bookmark = RecordStore.openRecordStore("Bookmark", true);
			int count=bookmark.getNumRecords()-1;
			int i=0,j=0,pos=0;
			if(count>0)
			{
				String[] addresses=new String[count];
				recordID=new int [count];
				RecordEnumeration	records = bookmark.enumerateRecords(null,null,true);
				//the "dummy" placeholder record is left out of the list and its id skipped
				while(records.hasNextElement())
				{
					String recordValue=new String(records.nextRecord());
					if(!recordValue.equals("dummy"))
					{
						addresses[i]=recordValue;
						i++;
					}
					else
						pos=j;
					j++;
				}
				i=0;
				j=0;
				records.reset();
				while(records.hasNextElement())
				{
					int k=records.nextRecordId();
					if(j!=pos)
					{
						recordID[i]=k;
						i++;
					}
					j++;
				}
				bookList=new List("Bookmarks",List.IMPLICIT, addresses,null);
				bookList.setCommandListener(this);
				bookList.addCommand(back);
				bookList.addCommand(delete);
				bookList.addCommand(select);
			}
			else
				bookList=null;
			bookmark.closeRecordStore();
		}
		catch (Exception e) {}
		// Requests garbage collection after the old list and arrays have been replaced.
		System.gc();
	}
	
	public void pauseApp() 
	{
		stage.pause();
	}
	
	public void startApp()
	{
		// The menu is shown unless the stage is current, as when resuming after pauseApp; in that
		// case the stage is started again.
		if(display.getCurrent() != stage)
			display.setCurrent(menuList);
		else
			stage.startup();
	}
	
}
