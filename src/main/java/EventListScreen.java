/*
 * Shows a vector of event strings as an implicit list titled with its count, e.g. "Найдено:12".
 * The first character of each string is a marker that picks the icon and is hidden. Selecting an
 * item opens a MessageForm with the text minus the marker, search opens a SearchForm over the same
 * vector, and back returns to the given screen.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class EventListScreen extends List implements CommandListener
{
	midlet app;
	Vector events;
	Displayable backScreen;
	Image greenIcon;
	Image redIcon;

	EventListScreen (String title, Vector events, midlet app, Displayable backScreen) 
	{
		super (title+':'+events.size (), Choice.IMPLICIT);

		this.events =events;
		this.app =app;
		this.backScreen =backScreen;

		// If either image fails to load, its field stays null and items are appended without that
		// icon.
		try {
			greenIcon =Image.createImage ("/green.png");
			redIcon =Image.createImage ("/red.png");
		}
		catch (IOException ex) {
		}

		String str, suffix;
		int upto;

		for (int i=0; i<events.size (); i++) {

			str =events.elementAt (i).toString ();

			// Shorter strings show everything but the marker; longer ones show characters 1 to 31
			// plus "...", e.g. a 40-character string shows 31.
			if (str.length ()<32) {
				upto =str.length ();
				suffix ="";
			}
			else {
				upto =32;
				suffix ="...";
			}

			// first character is the entry marker, '#' for built-in events
			append (str.substring (1, upto)+suffix, 
			(str.substring (0, 1).indexOf ('#') >-1) ? greenIcon :redIcon);
		}

		setCommandListener (this);

		if (events.size ()>1)
			addCommand (app.searchCommand);

		addCommand (app.backCommand);

		Display.getDisplay (app).setCurrent (this);
	}

	public final void commandAction (Command c, Displayable d) 
	{
		if (c ==app.searchCommand)
			new SearchForm (events, app, this);

		else if (c ==app.backCommand)
			Display.getDisplay (app).setCurrent (backScreen);

		else
			new MessageForm (app, this, 
			(events.elementAt (getSelectedIndex ()).toString ().substring (0, 1).indexOf ('#') >-1) ?
				"Событие" : "Мое событие")
				.setMessage (events.elementAt (getSelectedIndex ()).toString ().substring (1));
	}
}
