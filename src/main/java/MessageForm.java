/*
 * Shows one text message. It always has a back or exit command: exit when the title is "Ошибка",
 * back otherwise. A delete command is added when the title is "Мое событие". Nothing is displayed
 * until setMessage runs. Delete marks the matching user entry in app.events by replacing its
 * marker with '!' rather than removing it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class MessageForm extends Form implements CommandListener 
{
	StringItem text;
	Displayable backScreen;
	midlet app;

	public MessageForm (midlet app, Displayable backScreen, String title)
	{
		super (title);

		this.app =app;
		this.backScreen =backScreen;

		text =new StringItem ("", "");
		append (text);
		if (title=="Мое событие")
			addCommand (app.deleteCommand);

		addCommand ((title=="Ошибка") ? app.exitCommand :app.backCommand);
	}

	public final void setMessage (String s)
	{

		text.setText (s);

		Display.getDisplay (app).setCurrent (this);
		// The listener is registered here and not in the constructor, so commands act only after a
		// message has been shown.
		setCommandListener (this);
	}

	public final void commandAction (Command c, Displayable d)
	{

		int i, j, found =0;
		String s;

		if (c ==app.exitCommand) {
			app.exitApp ();
			return;
		}

		if (c ==app.deleteCommand) {
			s =text.getText ();
			// user-added entries start at index 940
			j =940 +app.eventCount;

			for (i =940; i<j; i++) {
				String s1 =app.events.elementAt (i).toString ();
				// An entry matches when it is the message plus one leading marker and not already
				// marked '!', e.g. message "abc" matches "@abc" but not "!abc".
				if ((s.length ()+1 !=s1.length ())
				|| ((s1.substring (0, 1).indexOf ('!')==0)) || (s1.indexOf (s) !=1))
					continue;

				app.events.setElementAt ('!'+s1.substring (1), i);

				AppConstants.modified =1;
				new MessageForm (app, this, "Внимание!")
				.setMessage ("Запись помечена на удаление. Она будет удалена физически при выходе из программы");
				found =1;
				break;
			}
			if (found ==0)
				new MessageForm (app, this, "Внимание!")
				.setMessage ("Не могу пометить запись на удаление. Вероятно, она уже помечена");
			return;
		}
		Display.getDisplay (app).setCurrent (backScreen);
	}

}
