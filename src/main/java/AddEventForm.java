/*
 * Collects a date and description for a new user event and checks them with app.parseEntry. On OK,
 * a valid entry is appended to app.events and app.userDates and the modified flag is set. Errors
 * go to one reused MessageForm, which returns to this form.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class AddEventForm extends Form implements CommandListener
{
	Displayable backScreen;
	TextField dateField;
	TextField descriptionField;
	/**
	 * Reused for every validation message; dismissing it returns here with the typed values kept.
	 */
	MessageForm alert;
	midlet app;

	AddEventForm (midlet app, Displayable backScreen)
	{
		super (AppConstants.menuItems [2]);

		this.app =app;
		this.backScreen =backScreen;

		dateField =new TextField ("Дата (форматы: см. Помощь)", "", 21, TextField.ANY);
		descriptionField =new TextField ("Описание события", "", 100, TextField.ANY);

		append (dateField);
		append (descriptionField);

		addCommand (app.okCommand);
		addCommand (app.backCommand);

		alert =new MessageForm (app, this, "Внимание!");

		Display.getDisplay (app).setCurrent (this);

		setCommandListener (this);
	}

	public final void commandAction (Command c, Displayable d) {

		if (c ==app.okCommand) {

			String date =dateField.getString ().trim (),
			text =descriptionField.getString ().trim ();

			if (text.length ()==0) {
				alert.setMessage ("Не введен текст");
				return;
			}
			// parseEntry gets the date and text joined by "##"; a result of 0 rejects the entry
			// before any list changes.
			if (app.parseEntry (date+"##"+text)==0) {
				alert.setMessage ("Введена неверная дата! Поле даты д.б. непусто, заполнено в соответствии с одним из форматов, для интервалов начальная дата д.б. < конечной");
				return;
			}
			app.eventCount++;
			app.refreshTitle ();
			// The '@' marker, unlike '#', gives the red icon in EventListScreen; app.title is read
			// only after refreshTitle has run.
			app.events.addElement ("@"+app.title+": "+text);
			app.userDates.addElement (date);

			AppConstants.modified =1;
		}
		else if (c !=app.backCommand)
			return;

		Display.getDisplay (app).setCurrent (backScreen);
	}

}
