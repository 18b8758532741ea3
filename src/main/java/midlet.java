import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * midlet: The class defines the MIDlet and opens the calendar database.
 */
public class midlet extends MIDlet implements CommandListener {

    //Form stuff
    /**''Назад'' command*/
    Command backCommand;
    /**''Поиск'' command*/
    Command searchCommand;
    /**''Выход'' command*/
    Command exitCommand;
    /**''OK'' command*/
    Command okCommand;
    /**''Удалить'' command*/
    Command deleteCommand;
    /**The main menu*/
    List mainMenu;
    /**Database reader*/
    LineReader reader;
    /**Vector of loaded/added events*/
    public Vector events;
    /**Date parts of user-added records*/
    public Vector userDates;
    /**Start dates (YYYYMMDD) of the events*/
    public Vector rangeStarts;
    /**End dates (YYYYMMDD) of the events*/
    public Vector rangeEnds;
    /**Store of user-added events*/
    public HistoryStore store = null;
    /**The database loading progress screen*/
    ProgressCanvas progressCanvas;
    /**Displayed date of the event being processed*/
    public String title;
    /**Number of the line being loaded, used by the progress screen and the error message*/
    public int loadedCount;
    /**Number of user-added events. Decreases when uninitialized/corrupted records are found*/
    public int eventCount;
    /**Position of "##" in the last parsed entry*/
    int entryEnd;
    /**Array with days per month data*/
    public final int[] daysPerMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    /**Array with names of months*/
    public final String[] monthLabels = {"янв", "фев", "мар", "апр", "май", "июн", "июл", "авг", "сен", "окт", "ноя", "дек"};
    private String[] imageNames = {"search", "search", "add", "help", "help", "exit"};
    private Image[] images = {null, null, null, null, null, null};

    public midlet() {
        //init commands
        backCommand = new Command("Назад", Command.BACK, 0);
        searchCommand = new Command("Поиск", Command.OK, 0);
        exitCommand = new Command("Выход", Command.EXIT, 0);
        okCommand = new Command("OK", Command.OK, 0);
        deleteCommand = new Command("Удалить", Command.ITEM, 1);
        reader = new LineReader(getClass().getResourceAsStream("/base.txt"));
        //base arrays
        events = new Vector();
        userDates = new Vector();
        rangeStarts = new Vector();
        rangeEnds = new Vector();
        //open user-added store
        store = new HistoryStore();
        //number of stored user records
        eventCount = store.size();

        //load images
        for (int i = 0; i < imageNames.length; i++) {
            try {
                // A missing image leaves its slot null, and the List shows that item with no icon.
                images[i] = Image.createImage("/" + imageNames[i] + ".png");
            } catch (IOException e) {
                //skip errors - imageless icons are ok. its not vital.
            }
        }

        mainMenu = new List(buildTitle(), List.IMPLICIT, AppConstants.menuItems, images);
        mainMenu.setCommandListener(this);
        //940 built-in events plus the user-added ones
        progressCanvas = new ProgressCanvas(this, mainMenu, "Загрузка БД...", 10, 940 + eventCount);
        Display.getDisplay(this).setCurrent(progressCanvas);
    }

    /**Returns new title for main form.*/
    public final String buildTitle() {
        return "События (" + (940 + eventCount) + ")";
    }

    /**Refreshes main form's title after updating events vector.*/
    public final void refreshTitle() {
        mainMenu.setTitle(buildTitle());
    }

    /**Destroy MIDlet. Write user actions & close store.*/
    protected void destroyApp(boolean unconditional) {
        String line;
        int recordIndex;
        // Record numbering in the store starts at 1, not 0.
        recordIndex = 1;
        if (AppConstants.modified == 1) {
            mainMenu.setTitle("Упаковка БД...");
            String entry;
            int dotIndex;
            // Only indexes 940 to 940+eventCount-1 are user events. The loop assumes every counted
            // user record was loaded into events, since eventCount was reduced for each skipped
            // record.
            for (int index = 940; index < 940 + eventCount; index++) {
                entry = events.elementAt(index).toString();
                //entries marked with '!' are written as skip code
                if (entry.startsWith("!")) {
                    line = "!";
                } else {
                    dotIndex = entry.indexOf(": ");
                    // Rebuilds the stored form "date##text" from the original date part and the
                    // text after the first ": " of the displayed entry. User events start at index
                    // 940, and userDates is indexed from 0 for them.
                    line = userDates.elementAt(index - 940).toString() + "##" + entry.substring(dotIndex + (": ").length());
                }
                // Records are rewritten densely from index 1, so gaps left by deleted or
                // unreadable records get compacted.
                store.writeRecord(recordIndex, line);
                recordIndex++;
            }
            //overwrite leftover records with skip code
            if (recordIndex <= store.size()) {
                // The bound is inclusive because record indexes start at 1. Each leftover record
                // from the old, longer list gets the "!" skip code, so startApp drops it on the
                // next run.
                for (int index = recordIndex; index <= store.size(); index++) {
                    store.writeRecord(index, "!");
                }
            }
        }
        //close
        store.close();
    }

    protected void pauseApp() {
    }

    /**Determines if the year is a leap year. Also, sets the right value to February, a moving target.*/
    public final boolean isLeapYear(int year) {
        if (((year) % 4 == 0 && (year) % 100 != 0) || (year) % 400 == 0) {
            // This writes into the shared daysPerMonth array. Every later February lookup depends
            // on the year passed in the most recent call.
            daysPerMonth[1] = 29;
            return true;
        } else {
            daysPerMonth[1] = 28;
            return false;
        }
    }

    /**Returns number of days in the month in the year. If leap year, the right number of days in February is returned*/
    public final String daysInMonth(int month, int year) {
        // Called only for its side effect on daysPerMonth[1]. Without it, February would keep the
        // length from whatever year was checked before.
        isLeapYear(year);
        return ("" + daysPerMonth[month - 1]);
    }

    /**Returns localized name of the month. Available names are:
    0=янв, 1=фев, 2=мар, 3=апр, 4=май, 5=июн, 6=июл,
    7=авг, 8=сен, 9=окт, 10=ноя, 11=дек*/
    public final String monthName(int index) {
        return monthLabels[index];
    }

    /**Parses String -> Int. On error returns 0*/
    private static int parseIntSafe(String number) {
        int result;
        try {
            result = Integer.parseInt(number);
        } catch (NumberFormatException e) {
            result = 0;
        }
        return result;
    }

    /**Adds zero character to one-digit numbers. On 2+ digit numbers does nothing*/
    static public String padTwoDigits(String number) {
        if (number.length() == 1) {
            return "0" + number;
        } else {
            return number;
        }
    }

    /**Parses the date and returns it as a YYYYMMDD integer.
     * Simultaneously builds the displayed date of the event in title.
     * Returns 0 on incorrect passed data.
     * @param date - Text containing the date. It is in form "DD.MM.YYYY", "MM.YYYY" or "YYYY".
     * @param type - Specifies date position in range. If the date goes first in range, 1 should be passed.
     * If the date ends the range, 2 should be passed; then a month or a year gives its last day.*/
    public final int parseDate(String date, int type) {
        int firstDotIndex, secondDotIndex;
        firstDotIndex = date.indexOf('.');
        try {
            if (firstDotIndex < 0) {
                date = date.trim();
                //that's year.
                if (parseIntSafe(date) < 1) {
                    return 0;
                }
                if (type == 1) {
                    title = date;
                    // A single year spans 0101 to 1231. For example, "1812" gives a start of
                    // 18120101 here and an end of 18121231 with type 2.
                    return parseIntSafe(date + "0101");
                } else {
                    // For type 2, title still holds the text set by the type 1 call. If the end
                    // year already appears in it, the range collapses to one year. For example,
                    // "1812" then "1812" gives "1812г", while "1812" then "1815" gives
                    // "1812-1815гг".
                    if (title.indexOf(date) == -1) {
                        title = title + '-' + date + "гг";
                    } else {
                        title = date + "г";
                    }
                    return parseIntSafe(date + "1231");
                }
            } else {
                secondDotIndex = date.indexOf('.', firstDotIndex + 1);
                if (secondDotIndex == -1) {
                    //that's Month.Year
                    String month = date.substring(0, firstDotIndex).trim();
                    String year = date.substring(firstDotIndex + 1).trim();
                    // parseIntSafe returns 0 for non-numeric text, so 0 here covers both an
                    // invalid number and the value zero.
                    if (parseIntSafe(year) == 0 || parseIntSafe(month) == 0) {
                        return 0;
                    } else if (parseIntSafe(year) < 1 || parseIntSafe(month) < 1 || parseIntSafe(month) > 12) {
                        return 0;
                    }
                    if (type == 1) {
                        title = monthName(parseIntSafe(month) - 1) + " " + year;
                        return parseIntSafe(year + padTwoDigits(month) + "01");
                    } else {
                        if (title.indexOf(year) == -1) {
                            title = title + "-";
                        } else {
                            // If the start title already holds both this month and this year, the
                            // start was the same month, so the title is rebuilt as just "мес
                            // YYYYг".
                            if (title.indexOf(monthName(parseIntSafe(month) - 1)) > -1) {
                                title = "";
                            } else {
                                // The year is removed from the start title, so "янв-мар 1812г"
                                // shows the year only once.
                                title = title.substring(0, title.indexOf(" ")) + "-";
                            }
                        }
                        title = title + monthName(parseIntSafe(month) - 1) + " " + year + "г";
                        // Type 2 ends on the last day of the month. For example, "2.1900" gives
                        // 19000228, because 1900 is not a leap year.
                        return parseIntSafe(year + padTwoDigits(month) + daysInMonth(parseIntSafe(month), parseIntSafe(year)));
                    }
                } else {
                    //that's Day.Month.Year
                    String day = date.substring(0, firstDotIndex).trim();
                    String month = date.substring(firstDotIndex + 1, secondDotIndex).trim();
                    String year = date.substring(secondDotIndex + 1).trim();
                    if (parseIntSafe(year) == 0 || parseIntSafe(month) == 0 || parseIntSafe(day) == 0) {
                        return 0;
                    } else if (parseIntSafe(year) < 1 || parseIntSafe(month) < 1 || parseIntSafe(month) > 12 || parseIntSafe(day) < 1 || parseIntSafe(day) > parseIntSafe(daysInMonth(parseIntSafe(month), parseIntSafe(year)))) {
                        return 0;
                    } //filter invalid days, months & years
                    if (type == 1) {
                        title = day + " " + monthName(parseIntSafe(month) - 1) + " " + year + "-";
                    } else {
                        // When the start shares the end's year, the start's year is cut off, and
                        // its month too if the months match. If the days also match, the title is
                        // cleared so the date appears only once.
                        if (title.indexOf(year) > -1) {
                            if (title.indexOf(monthName(parseIntSafe(month) - 1)) == -1) {
                                title = title.substring(0, title.lastIndexOf(' ')) + "-";
                            } else {
                                title = title.substring(0, title.indexOf(" "));
                                if (title.indexOf(day) > -1) {
                                    title = "";
                                } else {
                                    title = title + "-";
                                }
                            }
                        }
                        title = title + day + " " + monthName(parseIntSafe(month) - 1) + " " + year;
                    }
                    // The result is YYYYMMDD as an int. For example, "5.3.1812" gives 18120305.
                    // Years of fewer than four digits still compare in order only if the month and
                    // day keep two digits.
                    return parseIntSafe(year + padTwoDigits(month) + padTwoDigits(day));
                }
            }
        } catch (StringIndexOutOfBoundsException sioobe) {
            return 0;
        }
    }

    /**Parses event input of the form "date##text". The date can be a single date, a century
    or a range of dates or centuries. The start and end dates are added to rangeStarts and rangeEnds.
     *@return If all went OK, 1 is returned. On parsing errors, 0 is returned to initiate upper error dialogue.*/
    public final int parseEntry(String entry) {
        if (entry.length() < 1) {
            return 0;
        }
        // entryEnd is kept in a field so the caller can take the text after "##".
        entryEnd = entry.indexOf("##");
        if (entryEnd == -1) {
            return 0;
        }
        entry = entry.substring(0, entryEnd);
        int rangeStart;
        int rangeEnd;
        int dashIndex = entry.indexOf('-');
        // A dash at position 0 does not count as a range.
        if (dashIndex > 0) {
            //this is a range.
            String start = entry.substring(0, dashIndex).trim();
            String end = entry.substring(dashIndex + 1).trim();
            //counting dots: the start may leave out the month and year that the end has
            int startDotCount = 0;
            for (int i = 0; i < start.length(); i++) {
                if (start.charAt(i) == '.') {
                    startDotCount++;
                }
            }
            int endDotCount = 0;
            for (int i = 0; i < end.length(); i++) {
                if (end.charAt(i) == '.') {
                    endDotCount++;
                }
            }
            // Each side can have at most two dots, and the start can never be more specific than
            // the end.
            if (startDotCount > 2 || endDotCount > 2 || startDotCount > endDotCount) {
                return 0;
            }

            //ok, that's valid dashed format. Complete the start with the missing parts of the end.
            if (startDotCount + 1 == endDotCount) {
                // Completes a shorter start from the end. For example, "5-7.03.1812" becomes start
                // "5.03.1812", and "5.03-7.04.1812" becomes "5.03.1812".
                start = start + end.substring(end.lastIndexOf('.'));
            } else if (startDotCount + 2 == endDotCount) {
                start = start + end.substring(end.indexOf('.'));
            }

            //range of centuries?
            int centuryIndex = entry.indexOf("в");
            if (centuryIndex > -1) {
                //that's 'century' way.
                end = end.substring(0, end.indexOf("в")).trim();
                if (parseIntSafe(start) == 0 || parseIntSafe(end) == 0) {
                    return 0;
                }
                // Century N covers years (N-1)*100+1 to (N-1)*100+100. For example, 19 gives 1801
                // to 1900.
                rangeStart = parseDate("" + ((parseIntSafe(start) - 1) * 100 + 1), 1);
                rangeEnd = parseDate("" + ((parseIntSafe(end) - 1) * 100 + 100), 2);
                // A range must strictly increase, so equal start and end dates are rejected as
                // well.
                if (rangeStart == 0 || rangeEnd == 0 || rangeStart >= rangeEnd) {
                    return 0;
                }
                rangeStarts.addElement(Integer.toString(rangeStart));
                rangeEnds.addElement(Integer.toString(rangeEnd));
                // The start and end parseDate calls built a year title, which is replaced here by
                // the raw century text.
                title = entry.trim();
                return 1;
            } else {
                rangeStart = parseDate(start, 1);
                rangeEnd = parseDate(end, 2);
                if (rangeStart == 0 || rangeEnd == 0 || rangeStart >= rangeEnd) {
                    return 0;
                }
                rangeStarts.addElement(Integer.toString(rangeStart));
                rangeEnds.addElement(Integer.toString(rangeEnd));
                return 1;
            }
        } else //is it a whole century?
        {
            int centuryIndex = entry.indexOf("в");
            if (centuryIndex > -1) {
                //that's 'century' way.
                String centuryNumber = entry.substring(0, centuryIndex).trim();
                if (parseIntSafe(centuryNumber) == 0) {
                    return 0;
                }
                rangeStart = parseDate("" + ((parseIntSafe(centuryNumber) - 1) * 100 + 1), 1);
                rangeEnd = parseDate("" + ((parseIntSafe(centuryNumber) - 1) * 100 + 100), 2);
                if (rangeStart == 0 || rangeEnd == 0) {
                    return 0;
                }
                rangeStarts.addElement(Integer.toString(rangeStart));
                rangeEnds.addElement(Integer.toString(rangeEnd));
                title = centuryNumber + " в";
                return 1;
            } else {
                //that's a single date.
                rangeStart = parseDate(entry, 1);
                rangeEnd = parseDate(entry, 2);
                if (rangeStart == 0 || rangeEnd == 0) {
                    return 0;
                }
                rangeStarts.addElement(Integer.toString(rangeStart));
                rangeEnds.addElement(Integer.toString(rangeEnd));
                return 1;
            }
        }
    }

    protected void startApp() {
        // The platform calls startApp again on resume after pauseApp; the base is loaded only once.
        if (loadedCount > 0) {
            return;
        }
        loadedCount = 1;
        try {
            for (int i = 0; i < 940; i++) {
                String line = reader.readLine();
                //built-in
                title = "";
                if (line != null) {
                    if (parseEntry(line) <= 0) {
                        // loadedCount is the 1-based line number, which the error message reports.
                        showError(loadedCount);    //on failure show & return
                        return;
                    }
                    // Built-in events are marked "#" and user events "@". Their index in events
                    // lines up with rangeStarts and rangeEnds, because each successful parse adds
                    // one element to each.
                    events.addElement("#" + title + ": " + line.substring(entryEnd + ("##").length()));
                }
                progressCanvas.setProgress(loadedCount);
                loadedCount++;
            }
            reader.close();
        } catch (IOException e) {
            showError(loadedCount);
            return;
        } catch (StringIndexOutOfBoundsException sioobe) {
            showError(loadedCount);
            return;
        }
        //user added - load & parse if available. if entry cant be parsed, ignore it
        String line;
        int countToDelete = 0; //count of uninitialized records to remove from count
        if (eventCount > 0) {
            for (int i = 0; i < eventCount; i++) {
                // Reads stop at the count from the constructor, and unreadable or skipped records
                // lower eventCount afterwards.
                line = store.readRecord(i + 1); //record indexes start from 1, not 0
                if (line != null) {
                    // parseEntry runs before the "!" check, so a skip-coded record that still
                    // parses would add range entries without adding an event.
                    if (parseEntry(line) > 0 && !line.startsWith("!")) {
                        events.addElement("@" + title + ": " + line.substring(entryEnd + ("##").length()));
                        userDates.addElement(line.substring(0, entryEnd));
                    } else {
                        countToDelete++;
                    }
                } else {
                    countToDelete++;
                }
                progressCanvas.setProgress(loadedCount);
                loadedCount++;
            }
        }
        // After this, eventCount equals the number of user events actually present in events.
        eventCount -= countToDelete;
        refreshTitle();
        Display.getDisplay(this).setCurrent(mainMenu);
    }

    public final void showError(int record) {
        new MessageForm(this, mainMenu, "Ошибка").setMessage("Строка " + record);
    }

    public final void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }

    public void commandAction(Command c, Displayable s) {
        if (c == List.SELECT_COMMAND) {
            switch (mainMenu.getSelectedIndex()) {
                case 0: //by date
                    new SearchForm(events, rangeStarts, rangeEnds, this, mainMenu);
                    break;
                case 1: //byword
                    new SearchForm(events, this, mainMenu);
                    break;
                case 2: //add
                    new AddEventForm(this, mainMenu);
                    break;
                case 3: //tip
                    new MessageForm(this, mainMenu, AppConstants.menuItems[3]).setMessage("Календарь основных событий русской истории.\nПоиск лет - введите год, десятилетие (например, 195 будет искать даты 50-х гг. XX в.) или первые 2 цифры века (19 для всего XX в.). Выберите переключателем способ поиска и нажмите кнопку.\nПоиск слова - поиск по одному ключевому слову (например, \"апр\" - все события, в которых явно встречается месяц апрель). В найденном можно искать повторно, чтобы детализировать поиск.\nДобавить - этот пункт позволяет пополнить базу своими событиями. Допустимые форматы ввода дат: XX в; XX-YY в; ГГГГ; ГГГГ-ГГГГ; ММ.ГГГГ; ДД.ММ.ГГГГ; ММ-ММ.ГГГГ; ММ.ГГГГ-ММ.ГГГГ; ДД-ДД.ММ.ГГГГ; ДД.ММ-ДД.ММ.ГГГГ; ДД.ММ.ГГГГ-ДД.ММ.ГГГГ, где X,Y - цифры веков, Д,М,Г - цифры дней, месяцев, годов. Удалить добавленную запись можно с экрана \"Мое событие\" (после выбора такой записи из списка найденных). Добавленные события будут выводиться в списках последними и помечаются красными маркерами (события, бывшие в базе изначально - зелеными).\nПредупреждение: приложение интенсивно использует оперативную память устройства, проверки на нехватку памяти в некоммерческой версии не предусмотрены.");
                    break;
                case 4: //about
                    new MessageForm(this, mainMenu, AppConstants.menuItems[4]).setMessage("Календарь русской истории\nLocale: RU\nv. 1.0.2 (free)\n(C) Sample Dev (dev@mail.example)\nМои мидлеты можно скачать на midlets.example");
                    break;
                case 5: //exit
                    // exitApp ends the MIDlet, so falling into default does nothing more.
                    exitApp();
                default:
                    break;
            }
        }
    }
}
