/*
 * Searches a vector of events by number (mode 1) or by word (mode 2) and shows matches in a new
 * EventListScreen whose back screen is this form. The three-argument constructor builds the word
 * form. The five-argument one builds the number form with a period choice and keeps start and end
 * value vectors aligned by index with the events. Word matching ignores case through a character
 * table. Number matching compares the typed number with each event's start and end values scaled
 * to a year, decade or century.
 */
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SearchForm extends Form implements CommandListener 
{
	midlet app;
	Vector events;
	Vector startValues;
	Vector endValues;
	Displayable backScreen;
	TextField input;
	ChoiceGroup choice;
	int mode;

	/**
	 * Each lower-case character maps to the upper-case character at the same index, so both
	 * strings must keep equal length and order.
	 */
	public static String upperLetters ="ABWGDEVZIJKLMNOPRSTUFHCQYXАБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ";
	public static String lowerLetters ="abwgdevzijklmnoprstufhcqyxабвгдеёжзийклмнопрстуфхцчшщъыьэюя";

	private SearchForm (Vector events, midlet app, Displayable backScreen, int mode)
	{
		super ("Поиск ("+events.size ()+")");

		this.events =events;
		this.backScreen =backScreen;
		this.app =app;
		this.mode =mode;

		setCommandListener (this);

		if (events.size ()>0)
			addCommand (app.searchCommand);

		addCommand (app.backCommand);

		input = (mode==1)
		?(new TextField ("Цифры:", "", 4, TextField.NUMERIC))
		:(new TextField ("Слово:", "", 20, TextField.ANY));

		append (input);

		if (mode==1) {
			// The choice starts at the last used range mode, and each number search writes the
			// selection back to AppConstants.rangeMode.
			append (choice =new ChoiceGroup ("", Choice.EXCLUSIVE, AppConstants.periodLabels, null));
			choice.setSelectedIndex (AppConstants.rangeMode, true);
		}

		Display.getDisplay (app).setCurrent (this);
	}

	SearchForm (Vector events, midlet app, Displayable backScreen) 
	{ this (events, app, backScreen, 2); }

	SearchForm (Vector events, Vector startValues, Vector endValues, midlet app, Displayable backScreen) 
	{
		this (events, app, backScreen, 1);
		this.startValues =startValues;
		this.endValues =endValues;
	}

	public final void commandAction (Command c, Displayable d)
	{
		if (c ==app.searchCommand) {

			String text =input.getString ().trim ();

			if (text.length ()<1) {
				new MessageForm (app, this, "Внимание!")
				.setMessage ("Не введен текст");
				return;
			}

			if (mode==1) {
				AppConstants.rangeMode =choice.getSelectedIndex ();

				new EventListScreen ("Найдено", 
				filterByRange (events, startValues, endValues, text), app, this);
			}
			else
				new EventListScreen ("Найдено", 
				filterByText (events, text), app, this);
		}
		else
			Display.getDisplay (app).setCurrent (backScreen);
	}

	private static String toUpperCase (String str)
	{
		String res ="";
		int l =str.length ();
		char chr;

		for (int i=0; i<l; i++) {
			chr =str.charAt (i);

			int k;

			if ((k =lowerLetters.indexOf (chr))>-1)
				res +=upperLetters.charAt (k);

			else
				res +=chr;
		}
		return res;
	}

	private Vector filterByText (Vector events, String find)
	{
		Vector result =new Vector ();
		String event;
		int l =events.size (), p =0;

		find =toUpperCase (find.trim ());

		for (int i=0; i<l; i++) {

			event =events.elementAt (i).toString ().trim ();

			if (toUpperCase (event).indexOf (find)>-1)
				result.addElement (event);

			// The title shows percent done, checked on every tenth element and updated only when
			// it rises; e.g. 200 events at i=10 show 5%.
			if ((i %10==0) && ((i*100/l)>p)) {
				p =i*100/l;
				setTitle ("Поиск:"+p+"%");
			}
		}
		setTitle ("Поиск");

		return result;
	}

	private Vector filterByRange (Vector events, Vector startValues, Vector endValues, String find)
	{
		Vector result =new Vector ();
		int x =Integer.parseInt (find);
		int l =events.size (), startValue, endValue, p=0, divisor=1;
		String event;

		// Each case picks the divisor for the unit and cuts the typed number to match: input 1812
		// against value 18120000 compares 1812 with 1812 for a year, 181 with 181 for a decade and
		// 18 with 18 for a century.
		switch (AppConstants.rangeMode) {
			case 0: divisor =10000; break; // year
			case 1: divisor =100000; while (x>1000) x /=10; break; // decade
			default: divisor =1000000; while (x>100) x /=100; // century
		}

		for (int i=0; i<l; i++) {

			event =events.elementAt (i).toString ().trim ();
			startValue =Integer.parseInt (startValues.elementAt (i).toString ());
			endValue =Integer.parseInt (endValues.elementAt (i).toString ());

			// An event matches when the scaled number lies between its scaled start and end, both
			// inclusive.
			if ((x>=startValue/divisor) && (x<=endValue/divisor)) {
				result.addElement (event);
			}
			if ((i %10==0) && ((i*100/l)>p)) {
				p =i*100/l;
				setTitle ("Поиск:"+p+"%");
			}
		}
		setTitle ("Поиск");

		return result;
	}

}
