/*
 * Boots the history-calendar MIDlet in MicroEmulator's headless mode with a file-backed record
 * store under a temp home, then drives its screens by calling their command listeners directly.
 * start waits for the main menu; fire sends one command and polls until the shown screen changes;
 * choose, search, add and yearSearch build user steps from those two. Expected counts come from
 * the bundled base.txt, read with the same date and text rules the app is checked against. Each
 * test starts from a deleted store, so only the 940 base events are loaded at first.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator without a window and drives its screens as a user does.
 */
public class MidletTest 
{
	/**
	 * Shared home for every test; user.home points here so the emulator's file record store lands
	 * under it.
	 */
	static final File home =new File (System.getProperty ("java.io.tmpdir"), "midlet-test-home");

	midlet app;

	/**
	 * The store file is deleted before start opens it, so events added by an earlier test are not
	 * reloaded.
	 */
	@Before
	public void freshStore () throws Exception 
	{
		new File (home, ".microemulator/suite-null/RussianHistory.rs").delete ();
		start ();
	}

	/**
	 * Skipped when the test has already ended the MIDlet, as job1 and job9 do.
	 */
	@After
	public void exit () 
	{
		if (MIDletBridge.getMIDletContext (app) !=null)
			app.exitApp ();
	}

	void start () throws Exception 
	{
		// Set before Headless.main so the emulator resolves its store directory under home.
		System.setProperty ("user.home", home.getPath ());
		// The system class loader makes the running instance castable to the test's own midlet
		// class on the next line.
		Headless.main (new String[] {"--rms", "file", "--usesystemclassloader", "midlet"});
		app =(midlet) MIDletBridge.getCurrentMIDlet ();
		// Polls up to 250 × 20 ms = 5 s for the base to load and the main menu to appear.
		for (int i =0; i<250 && current () !=app.mainMenu; i++)
			Thread.sleep (20);
		assertSame (app.mainMenu, current ());
	}

	Displayable current () 
	{
		// Null once the MIDlet has ended.
		return MIDletBridge.getMIDletContext (app) ==null ? null :Display.getDisplay (app).getCurrent ();
	}

	/** Fires c on the current screen as its soft key would, and waits for the next screen. */
	Displayable fire (Command c) throws Exception 
	{
		// The screen before firing is kept so the loop can detect the change; the main menu's
		// listener is the MIDlet, every other screen listens to itself. If nothing changes, the
		// same screen is returned after 5 s.
		Displayable d =current ();
		((CommandListener) (d ==app.mainMenu ? app :d)).commandAction (c, d);
		for (int i =0; i<250 && current () ==d; i++)
			Thread.sleep (20);
		return current ();
	}

	void toMenu () throws Exception 
	{
		while (current () !=app.mainMenu)
			fire (app.backCommand);
	}

	Displayable choose (int index) throws Exception 
	{
		((List) current ()).setSelectedIndex (index, true);
		// Selecting then firing SELECT_COMMAND matches pressing the select key on a List.
		return fire (List.SELECT_COMMAND);
	}

	String message () 
	{
		return ((MessageForm) current ()).text.getText ();
	}

	Vector commands (Displayable d) throws Exception 
	{
		// getCommands is not public on Displayable here, so reflection reads the Vector of added
		// commands.
		Method m =Displayable.class.getDeclaredMethod ("getCommands");
		m.setAccessible (true);
		return (Vector) m.invoke (d);
	}

	Displayable search (Displayable form, String text) throws Exception 
	{
		((SearchForm) form).input.setString (text);
		return fire (app.searchCommand);
	}

	EventListScreen yearSearch (String digits, int period) throws Exception 
	{
		// Menu item 0 is the year search; the period index is 0 for exact year, 1 for decade, 2
		// for century.
		SearchForm form =(SearchForm) choose (0);
		form.choice.setSelectedIndex (period, true);
		return (EventListScreen) search (form, digits);
	}

	Displayable add (String date, String text) throws Exception 
	{
		// After a refused entry and a back step the add form is still current, so it is reused
		// instead of choosing menu item 2 again.
		AddEventForm form =current () instanceof AddEventForm ? (AddEventForm) current () :(AddEventForm) choose (2);
		form.dateField.setString (date);
		form.descriptionField.setString (text);
		return fire (app.okCommand);
	}

	/** Texts of base.txt lines, for counts computed from the data. */
	static Vector baseLines () throws Exception 
	{
		// Read with BufferedReader rather than LineReader, so expected values do not depend on the
		// app's own reader.
		BufferedReader r =new BufferedReader (new InputStreamReader (MidletTest.class.getResourceAsStream ("/base.txt"), "UTF-8"));
		Vector lines =new Vector ();
		for (String l; (l =r.readLine ()) !=null; )
			lines.addElement (l);
		return lines;
	}

	static int countText (String lowerWord) throws Exception 
	{
		int n =0;
		Vector lines =baseLines ();
		for (int i =0; i<lines.size (); i++)
			if (lines.elementAt (i).toString ().split ("##")[1].toLowerCase ().indexOf (lowerWord)>-1)
				n++;
		return n;
	}

	@Test
	public void job1_startLoadsAllLinesThenShowsMenu_badLineStopsOnError () throws Exception 
	{
		// Each base line becomes one event, and the progress counter ends at the line count.
		assertEquals (940, baseLines ().size ());
		assertEquals ("Загрузка БД...", app.progressCanvas.label);
		assertEquals (940, app.progressCanvas.progress);
		assertEquals ("События (940)", app.mainMenu.getTitle ());
		assertEquals (6, app.mainMenu.size ());
		assertEquals (940, app.events.size ());

		// On resume after a pause the host calls startApp again: the base is not loaded twice.
		MIDletBridge.getMIDletAccess (app).pauseApp ();
		MIDletBridge.getMIDletAccess (app).startApp ();
		Thread.sleep (500);
		assertSame (app.mainMenu, current ());
		assertEquals (940, app.events.size ());

		// As on a first start, a line that does not parse stops the load on its line number.
		app.loadedCount =0;
		app.reader =new LineReader (new ByteArrayInputStream ("1812##Верная\r\n1815-1812##Неверная\n".getBytes ("UTF-8")));
		app.startApp ();
		for (int i =0; i<250 && !(current () instanceof MessageForm); i++)
			Thread.sleep (20);
		assertEquals ("Ошибка", current ().getTitle ());
		assertEquals ("Строка 2", message ());
		// The error screen offers only exit.
		assertEquals (1, commands (current ()).size ());
		assertSame (app.exitCommand, commands (current ()).elementAt (0));

		((MessageForm) current ()).commandAction (app.exitCommand, current ());
		assertNull (MIDletBridge.getMIDletContext (app));
	}

	@Test
	public void job2_yearSearchListsEventsWhoseSpanHoldsTheYear () throws Exception 
	{
		add ("1812", "Своё");
		EventListScreen found =yearSearch ("1812", 0);

		// Starts at 1 for the event added above; then counts dates containing "1812" or a plain
		// year range spanning it, e.g. "1894-1917" does not count but "1805-1815" does.
		int expected =1;
		Vector lines =baseLines ();
		for (int i =0; i<lines.size (); i++) {
			String date =lines.elementAt (i).toString ().split ("##")[0];
			String[] years =date.split ("-");
			if (date.indexOf ("1812")>-1 || (date.matches ("\\d+-\\d+")
			&& Integer.parseInt (years[0])<=1812 && Integer.parseInt (years[1])>=1812))
				expected++;
		}
		assertEquals ("Найдено:"+expected, found.getTitle ());
		// Base events carry "#" and the green icon; own events carry "@" and the red icon and are
		// listed last.
		assertTrue (found.events.contains ("#26 авг 1812: Бородинское сражение"));
		assertSame (found.greenIcon, found.getImage (0));
		assertEquals ("@1812г: Своё", found.events.lastElement ());
		assertSame (found.redIcon, found.getImage (expected-1));

		// The chosen period is preselected on the next search form; an empty field is refused.
		toMenu ();
		// Century search with "18"; the next form must preselect period 2.
		yearSearch ("18", 2);
		toMenu ();
		SearchForm form =(SearchForm) choose (0);
		assertEquals (2, form.choice.getSelectedIndex ());
		assertEquals ("Внимание!", search (form, "").getTitle ());
		assertEquals ("Не введен текст", message ());
	}

	@Test
	public void job3_wordSearchIgnoresCaseAndSearchesAgainWithinFound () throws Exception 
	{
		add ("1783", "Присоединение Крыма");
		// "КРЫМ" finds lower-case "крым", so matching ignores case.
		EventListScreen found =(EventListScreen) search (choose (1), "КРЫМ");
		assertEquals ("Найдено:"+(countText ("крым")+1), found.getTitle ());
		assertEquals ("@1783г: Присоединение Крыма", found.events.lastElement ());

		// The search command on a result list opens a form that searches only within those
		// results; "апр" matches the month in the date text.
		EventListScreen again =(EventListScreen) search (fire (app.searchCommand), "апр");
		assertEquals ("Найдено:1", again.getTitle ());
		assertEquals ("#08 апр 1783: Присоединение Крыма", again.events.elementAt (0));

		search (fire (app.searchCommand), "");
		assertEquals ("Не введен текст", message ());
	}

	@Test
	public void job4_viewEventShowsWholeTextAndGoesBack () throws Exception 
	{
		add ("1961", "Своё событие в год полёта Гагарина");
		EventListScreen found =(EventListScreen) search (choose (1), "гагарин");

		// Index 0 is the base event, titled "Событие"; index 1 is the own event, titled "Мое
		// событие".
		MessageForm view =(MessageForm) choose (0);
		assertEquals ("Событие", view.getTitle ());
		assertEquals ("12 апр 1961: Полёт Гагарина", message ());
		assertSame (found, fire (app.backCommand));

		view =(MessageForm) choose (1);
		assertEquals ("Мое событие", view.getTitle ());
		assertEquals ("1961г: Своё событие в год полёта Гагарина", message ());
		assertSame (found, fire (app.backCommand));
	}

	@Test
	public void job5_addEventCountsItAndRefusesBadInput () throws Exception 
	{
		// A valid add returns to the main menu and raises the count in its title.
		assertSame (app.mainMenu, add ("4-6.08.1812", "Новое событие"));
		assertEquals ("События (941)", app.mainMenu.getTitle ());
		assertEquals ("@4-6 авг 1812: Новое событие", yearSearch ("1812", 0).events.lastElement ());
		toMenu ();
		assertEquals ("@4-6 авг 1812: Новое событие", ((EventListScreen) search (choose (1), "НОВОЕ")).events.lastElement ());
		toMenu ();

		// A nonexistent day, a reversed range and an empty date are each refused.
		String[] badDates ={"31.02.2000", "1815-1812", ""};
		for (int i =0; i<badDates.length; i++) {
			add (badDates[i], "Текст");
			assertTrue (message ().startsWith ("Введена неверная дата!"));
			fire (app.backCommand);
		}
		add ("1812", "");
		assertEquals ("Не введен текст", message ());
		// Count stays 941, so refused entries are not stored.
		assertEquals ("События (941)", app.mainMenu.getTitle ());
		assertEquals (941, app.events.size ());
	}

	@Test
	public void job6_deleteMarksOwnEventOnce () throws Exception 
	{
		add ("1380", "Своё");
		search (choose (1), "1380");
		// A base event's view offers no delete command.
		assertFalse (commands (choose (0)).contains (app.deleteCommand));
		fire (app.backCommand);

		// The last result is the own event.
		Displayable own =choose (((List) current ()).size ()-1);
		assertEquals ("Мое событие", own.getTitle ());
		fire (app.deleteCommand);
		assertTrue (message ().startsWith ("Запись помечена на удаление"));
		// A second delete on the same event is refused.
		assertSame (own, fire (app.backCommand));
		fire (app.deleteCommand);
		assertTrue (message ().startsWith ("Не могу пометить запись на удаление"));
	}

	@Test
	public void job7_ownEventsAreKeptAndDeletedOnesAreGone () throws Exception 
	{
		add ("1.1.2000", "Альфа");
		add ("1990", "Бета");
		// Exit through menu item 5 saves both own events; a restart shows 940 + 2 = 942.
		choose (5);
		start ();
		assertEquals ("События (942)", app.mainMenu.getTitle ());

		String[] gone ={"альфа", "бета"};
		for (int i =0; i<gone.length; i++) {
			search (choose (1), gone[i]);
			choose (0);
			fire (app.deleteCommand);
			// Each deletion takes effect on the next start: 941 after the first, 940 after the
			// second.
			app.exitApp ();
			start ();
			assertEquals ("События ("+(941-i)+")", app.mainMenu.getTitle ());
		}
		assertEquals ("Найдено:0", search (choose (1), "бета").getTitle ());
	}

	@Test
	public void job8_helpAndAboutShowTheirTexts () throws Exception 
	{
		assertEquals ("Помощь", choose (3).getTitle ());
		assertTrue (message ().startsWith ("Календарь основных событий русской истории."));
		assertSame (app.mainMenu, fire (app.backCommand));
		assertEquals ("О программе", choose (4).getTitle ());
		assertTrue (message ().startsWith ("Календарь русской истории"));
		assertSame (app.mainMenu, fire (app.backCommand));
	}

	@Test
	public void job9_exitSavesAndEndsTheMidlet () throws Exception 
	{
		add ("1812", "Своё");
		choose (5);
		// Exit ends the MIDlet, so its context is gone.
		assertNull (MIDletBridge.getMIDletContext (app));
		start ();
		assertEquals ("События (941)", app.mainMenu.getTitle ());
	}

	String parse (String date) 
	{
		// parseEntry returns 0 for a rejected line; otherwise title holds the display date and the
		// last rangeStarts/rangeEnds hold yyyymmdd bounds.
		if (app.parseEntry (date+"##Текст")==0)
			return "неверно";
		return app.title+" "+app.rangeStarts.lastElement ()+"-"+app.rangeEnds.lastElement ();
	}

	@Test
	public void parseEntryTakesEachHelpFormatAndRejectsBadDates () throws Exception 
	{
		// A century runs from year 01 to year 00 of the next: "19 в" gives 18010101-19001231.
		assertEquals ("19 в 18010101-19001231", parse ("19 в"));
		assertEquals ("18-19 в 17010101-19001231", parse ("18-19 в"));
		assertEquals ("1812г 18120101-18121231", parse ("1812"));
		assertEquals ("1812-1815гг 18120101-18151231", parse ("1812-1815"));
		// 1900 is not a leap year and 2000 is, so February ends on 28 and 29.
		assertEquals ("фев 1900г 19000201-19000228", parse ("2.1900"));
		assertEquals ("фев 2000г 20000201-20000229", parse ("2.2000"));
		assertEquals ("5 мар 1812 18120305-18120305", parse ("5.03.1812"));
		assertEquals ("29 фев 2000 20000229-20000229", parse ("29.02.2000"));
		assertEquals ("июн-сен 1812г 18120601-18120930", parse ("6-9.1812"));
		assertEquals ("окт 1917-мар 1918г 19171001-19180331", parse ("10.1917-3.1918"));
		assertEquals ("4-6 авг 1812 18120804-18120806", parse ("4-6.08.1812"));
		assertEquals ("26 авг-7 сен 1812 18120826-18120907", parse ("26.08-7.09.1812"));
		assertEquals ("22 июн 1941-9 май 1945 19410622-19450509", parse ("22.06.1941-9.05.1945"));

		// Rejected: impossible days, month 0 or 13, reversed or empty ranges, and a month range
		// whose end is in a different year.
		String[] bad ={"31.02.2000", "29.02.1900", "31.04.2001", "13.1812", "0.1812", "1815-1812", "5.03-5.03.1812",
			"5.1812-1813", "7-5.03.1812", "19-18 в", "", "год"};
		for (int i =0; i<bad.length; i++)
			assertEquals (bad[i], "неверно", parse (bad[i]));
	}

	@Test
	public void rangeSearchCutsInputDownToDecadeAndCentury () throws Exception 
	{
		// Decade search on 1957 covers 1950-1959: 1953 is in, 1961 is out.
		EventListScreen decade =yearSearch ("1957", 1);
		assertTrue (decade.events.contains ("#05 мар 1953: Смерть Сталина"));
		assertFalse (decade.events.contains ("#12 апр 1961: Полёт Гагарина"));
		toMenu ();
		// "195" gives the same list, since input is cut to the decade digits.
		assertEquals (decade.events, yearSearch ("195", 1).events);
		toMenu ();

		// Century search on 1812 covers 1801-1900: 1709 is out, and the overlapping 1894-1917 is
		// in.
		EventListScreen century =yearSearch ("1812", 2);
		assertTrue (century.events.contains ("#26 авг 1812: Бородинское сражение"));
		assertFalse (century.events.contains ("#27 июн 1709: Полтавская битва"));
		assertTrue (century.events.contains ("#1894-1917гг: Правление Николая II"));
		assertFalse (century.events.contains ("#12 апр 1961: Полёт Гагарина"));
		toMenu ();
		assertEquals (century.events, yearSearch ("18", 2).events);
		toMenu ();
		// With period 0, "195" is taken as the year 195 and finds nothing.
		assertEquals ("Найдено:0", yearSearch ("195", 0).getTitle ());
	}
}
