/**
 * Static shared state: main-menu and period labels, the last chosen search range, and a flag that
 * screens set after changing events.
 */
public final class AppConstants 
{
	// Main menu
	static final String[] menuItems ={
		"Поиск лет", "Поиск слова", "Добавить", "Помощь", "О программе", "Выход"
	};

	static final String[] periodLabels ={
		"год", "все десятилетие", "весь век"
	};

	static int rangeMode =0; // 0-year,1-decade,2-century
	static int modified =0;
}
