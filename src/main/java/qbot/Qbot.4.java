package qbot;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.telegram.telegrambots.bots.DefaultBotOptions;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.ReplyKeyboard;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.ReplyKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.ReplyKeyboardRemove;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.KeyboardRow;

public class Qbot {

	static final Logger logger				= LogManager.getLogger(Qbot.class);

	public static final File workDir 		= new File(".");
	public static final File gameFilesDir 	= new File(workDir, "game_files");
	private static File savesDir 			= new File(workDir, "saves");
	public static String botUsername;
	public static String botToken;
	public static String botToken2;

	public static DefaultBotOptions.ProxyType proxyType		= DefaultBotOptions.ProxyType.NO_PROXY;
	public static String proxyHost;
	public static String proxyPort;
	public static String proxyUser;
	public static String proxyPassword;

	public static String gameEntryCode		= "";
	public static final ArrayList<String> entryCodes = new ArrayList<>();
	public static boolean autoStart			= true;
	public static boolean allowRetry		= false;
	public static boolean allowSkip			= false;
	public static boolean allowBack			= false;
	public static int count 				= 0;
	public static boolean allowBet 			= false;

	public static final ArrayList<Menu> games = new ArrayList<> ();
	public static final ArrayList<ArrayList<Integer>> fileIdLists = new ArrayList<> ();

	static final class IdleCheckTask extends TimerTask {

		private IdleCheckTask () {}

		@Override
		public final void run () {

			// Holding the lock stops a timed save from overlapping a save already started
			// elsewhere; if one is under way the timer tick is skipped rather than queued.
			synchronized (Qbot.lock) {
				if (Qbot.saveInProgress)	return;
				Qbot.saveGame();
			}

		}
	}

	/**
	 * Orders save files by their numeric name, highest first, so saveGame can find the newest save
	 * and keep the newest ones when pruning.
	 */
	static final class FileNameComparator implements Comparator {

		private FileNameComparator () {}

		/**
		 * Turns a save file name into its number. A non-numeric stem such as "old.sav" yields 0,
		 * so such files sort last and are the first to be deleted when pruning.
		 */
		private static int parseLeadingNumber (String name) {

			try {
				// Strips everything from the last dot, so "12.sav" becomes "12". The listing in
				// saveGame only passes names ending in ".sav", so a dot is always present there; a
				// name with no dot would make substring throw StringIndexOutOfBoundsException,
				// which this catch does not handle.
				name = name.substring(0, name.lastIndexOf('.'));
				return Integer.parseInt(name);
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		@Override
		public final int compare (Object o1, Object o2) {

			final int save1 = parseLeadingNumber(((File) o1).getName());
			final int save2 = parseLeadingNumber(((File) o2).getName());

			// Descending order: larger numbers sort first. The subtraction cannot overflow here
			// because parseInt only yields values from non-negative digit strings or a negated
			// int, and names are produced from positive counters.
			return save2 - save1;
		}
	}

	private static volatile boolean gameRunning = false;
	private static int activeCount = 0;
	private static int adminRotation = 0;
	private static boolean gameStarted;
	private static boolean printSaved = false;
	private static final ConcurrentHashMap<Long, Integer> chatLevels = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<Long, AdminState> adminStates = new ConcurrentHashMap<>();
	private static final HashMap<Long, SellsManager> managers = new HashMap<>();
	private static final HashMap<Long, String> chatNames = new HashMap<>();
	private static final ArrayList<String> adminList = new ArrayList<>();

	/**
	 * Writes a new numbered save into savesDir and prunes old ones. Callers such as IdleCheckTask
	 * hold Qbot.lock; chatNames, managers and adminList are plain collections, so writing them
	 * without that lock can race with other updates.
	 */
	static void saveGame () {

		try {
			if (!savesDir.exists() && !savesDir.mkdir()) {
				System.out.println("Ошибка при создании директории сохранения игры.");
			} else {
				String saveName;
				File[] saves = savesDir.listFiles(file -> file.getName().endsWith(".sav"));
				if (saves != null && saves.length > 0) {
					Arrays.sort(saves, new FileNameComparator());
					// saves[0] has the highest number after the descending sort, so the new name
					// is one past it. Example: 3.sav, 7.sav, 12.sav give 13.sav. A name whose stem
					// does not parse counts as 0, and if every name fails to parse the next save
					// is 1.sav.
					int lastNumber = FileNameComparator.parseLeadingNumber(saves[0].getName());
					lastNumber++;
					saveName = Integer.toString(lastNumber) + ".sav";

					// once more than fifteen saves pile up, keep only the five newest
					if (saves.length > 15) {
						// Indexes 0 to 4 are the five highest-numbered saves and survive. The new
						// save is written after pruning, so six files remain. Example: with 16
						// saves, indexes 5 to 15 (eleven files) are removed. The delete result is
						// not checked, so a failed delete is silently ignored and only a thrown
						// exception stops the loop.
						for (int i = 5; i < saves.length; i++) {
							try {
								saves[i].delete();
							} catch (Exception e) {
								System.out.println("Ошибка при удалении старых файлов сохранений.");
								break;
							}
						}
					}
				} else {
					saveName = "1.sav";
				}

				File saveFile = new File(savesDir, saveName);
				try (FileOutputStream fileStream = new FileOutputStream(saveFile);
					 ObjectOutputStream out = new ObjectOutputStream(fileStream)) {
					// The save layout is positional: a format marker 3, a timestamp, two list
					// sizes, counters, the started flag, then seven serialized objects in this
					// order. Any reader must consume them in exactly this sequence, so reordering
					// or inserting a field here breaks loading of existing files.
					out.writeInt(3);
					out.writeLong(System.currentTimeMillis());
					out.writeInt(games.size());
					out.writeInt(fileIdLists.size());
					out.writeInt(activeCount);
					out.writeInt(adminRotation);
					out.writeBoolean(gameStarted);
					// The maps and lists are written by reference through Java serialization, so
					// every key, value and element type, including AdminState, SellsManager and
					// the team snapshots, must be Serializable or the whole save fails with the
					// generic error below.
					out.writeObject(chatLevels);
					out.writeObject(adminStates);
					out.writeObject(managers);
					out.writeObject(chatNames);
					out.writeObject(adminList);
					out.writeObject(Team.teamsSnapshot());
					out.writeObject(Team.membersSnapshot());
				}

				// The confirmation is printed once and then cleared, so only the save that follows
				// a request for it is reported.
				if (printSaved) {
					System.out.println("Игра сохранена.");
					printSaved = false;
				}
			}
		} catch (Exception e) {
			System.out.println("Ошибка при сохранении игры.");
		}

		// Runs even when the save failed, so a pending follow-up action is never lost because of a
		// disk error. The flag is cleared before the call, so runAfterSave fires once per pending
		// request.
		if (gameRunning) {
			gameRunning = false;
			runAfterSave();
		}
	}

	/**
	 * Builds every reply and inline keyboard once in the constructor so handlers reuse the same
	 * markup objects instead of rebuilding them per message.
	 */
	public static final class MessageSender extends MenuBase {

		final ReplyKeyboardMarkup adminMainKeyboard, adminKeyboard;
		final ReplyKeyboardMarkup codesKeyboard;
		final ReplyKeyboardMarkup adminMenu;
		final InlineKeyboardMarkup adminInlineKeyboard;
		final InlineKeyboardMarkup helpMarkup;
		private InlineKeyboardMarkup cachedHelpMarkup;
		final InlineKeyboardMarkup contactMarkup;
		final ReplyKeyboardMarkup cancelKeyboard;
		private final ReplyKeyboardRemove removeKeyboard;

		private final ReplyKeyboardMarkup adminMarkup;
		private final ReplyKeyboardMarkup captainMarkup;
		private final ReplyKeyboardMarkup codeMenu, adminMenu2, preloadMenu, codesMenu, codesBackMenu;

		private final InlineKeyboardMarkup acceptInlineMenu;

		final InlineKeyboardMarkup adminInlineMenu;
		private InlineKeyboardMarkup hideLegendMarkup;

		private InlineKeyboardMarkup cachedLevelMarkup;
		private boolean cachedLevelFlag;

		/**
		 * Holds one outgoing message together with its keyboard. The keyboard is left mutable so
		 * it can be swapped before sending, while the chat, text and callback data stay fixed.
		 */
		static final class PendingReply {

			final Long chatId;
			final String text, callbackData;
			ReplyKeyboard keyboard;

			public PendingReply (Long chatId, String text, String callbackData, ReplyKeyboard keyboard) {

				this.chatId = chatId;
				this.text = text;
				this.callbackData = callbackData;
				this.keyboard = keyboard;
			}
		}

		public MessageSender () {

			List<KeyboardRow> keys = new ArrayList<> ();
			KeyboardRow keyRow = new KeyboardRow();
			keyRow.add("Начать игру \uD83D\uDD26");
			keyRow.add("Команда ⭐");
			keys.add(keyRow);

			adminKeyboard = new ReplyKeyboardMarkup();
			adminKeyboard.setKeyboard(keys);
			adminKeyboard.setResizeKeyboard(true);
			keys = new ArrayList<> ();
			KeyboardRow keyRow1 = new KeyboardRow();
			KeyboardRow keyRow2 = new KeyboardRow();
			keyRow1.add("Задание \uD83D\uDD26");
			keyRow1.add("Время ⏳");
			keyRow2.add("Вопросы ❓");
			keyRow2.add("Команда ⭐");
			keys.add(keyRow1);
			keys.add(keyRow2);

			adminMainKeyboard = new ReplyKeyboardMarkup();
			adminMainKeyboard.setKeyboard(keys);
			adminMainKeyboard.setResizeKeyboard(true);
			keys = new ArrayList<> ();
			keyRow = new KeyboardRow();
			keyRow.add("Задание \uD83D\uDD26");
			keyRow.add("Время ⏳");
			keys.add(keyRow);

			codesKeyboard = new ReplyKeyboardMarkup();
			codesKeyboard.setKeyboard(keys);
			codesKeyboard.setResizeKeyboard(true);

			keys = new ArrayList<> ();
			keyRow1 = new KeyboardRow();
			keyRow2 = new KeyboardRow();
			keyRow1.add("Добавить игрока ✅");
			keyRow1.add("Удалить игрока ❌");
			keyRow2.add("Назначить капитана \uD83D\uDD26");
			keyRow2.add("Назад \uD83D\uDD19");
			keys.add(keyRow1);
			keys.add(keyRow2);

			adminMenu = new ReplyKeyboardMarkup();
			adminMenu.setKeyboard(keys);
			adminMenu.setResizeKeyboard(true);

			keys = new ArrayList<> ();
			keyRow = new KeyboardRow();
			keyRow.add("Отмена \uD83D\uDD19");
			keys.add(keyRow);


			cancelKeyboard = new ReplyKeyboardMarkup();
			cancelKeyboard.setKeyboard(keys);
			cancelKeyboard.setResizeKeyboard(true);

			List<List<InlineKeyboardButton>> rows = new ArrayList<> ();
			List<InlineKeyboardButton> row = new ArrayList<> ();
			InlineKeyboardButton btn = new InlineKeyboardButton ();
			btn.setText("Обновить");
			// Callback data strings are matched by the update handler, so the same code on
			// different keyboards triggers the same action. Telegram limits callback data to 64
			// bytes.
			btn.setCallbackData("UT");
			row.add(btn);
			rows.add(row);

			adminInlineKeyboard = new InlineKeyboardMarkup();
			adminInlineKeyboard.setKeyboard(rows);

			rows = new ArrayList<> ();
			row = new ArrayList<>();
			btn = new InlineKeyboardButton();
			btn.setText("Обновить");
			btn.setCallbackData("UT");
			row.add(btn);
			btn = new InlineKeyboardButton();
			btn.setText("Подсказка");
			btn.setCallbackData("RH");
			row.add(btn);
			rows.add(row);

			helpMarkup = new InlineKeyboardMarkup();
			helpMarkup.setKeyboard(rows);

			rows = new ArrayList<> ();
			row = new ArrayList<>();
			btn = new InlineKeyboardButton();
			btn.setText("Да");
			btn.setCallbackData("RHY");
			row.add(btn);
			btn = new InlineKeyboardButton();
			btn.setText("Нет");
			btn.setCallbackData("RHN");
			row.add(btn);
			rows.add(row);

			cachedHelpMarkup = new InlineKeyboardMarkup();
			cachedHelpMarkup.setKeyboard(rows);

			rows = new ArrayList<> ();
			row = new ArrayList<> ();
			btn = new InlineKeyboardButton ();
			btn.setText("Показать");
			btn.setCallbackData("SC");
			row.add(btn);
			rows.add(row);

			adminInlineMenu = new InlineKeyboardMarkup();
			adminInlineMenu.setKeyboard(rows);

			rows = new ArrayList<> ();
			row = new ArrayList<> ();
			btn = new InlineKeyboardButton ();
			btn.setText("Скрыть");
			btn.setCallbackData("HC");
			row.add(btn);
			btn = new InlineKeyboardButton();
			btn.setText("Легенда");
			btn.setCallbackData("CL");
			row.add(btn);
			rows.add(row);

			hideLegendMarkup = new InlineKeyboardMarkup();
			hideLegendMarkup.setKeyboard(rows);

			rows = new ArrayList<> ();
			row = new ArrayList<> ();
			btn = new InlineKeyboardButton ();
			btn.setText("Обновить");
			btn.setCallbackData("TMS");
			row.add(btn);
			rows.add(row);

			acceptInlineMenu = new InlineKeyboardMarkup();
			acceptInlineMenu.setKeyboard(rows);

			rows = new ArrayList<> ();
			row = new ArrayList<> ();
			btn = new InlineKeyboardButton ();
			btn.setText("Написать разработчику");
			btn.setUrl("t.me/example_developer");
			row.add(btn);
			rows.add(row);

			contactMarkup = new InlineKeyboardMarkup();
			contactMarkup.setKeyboard(rows);

			keys = new ArrayList<> ();
			keyRow = new KeyboardRow();
			KeyboardRow keyRow3 = new KeyboardRow();
			KeyboardRow keyRow4 = new KeyboardRow();
			keyRow.add("Игра \uD83D\uDD26");
			keyRow.add("Команды ⭐");
			keyRow3.add("Статистика \uD83D\uDCCA");
			keyRow3.add("Вопросы ❓");
			keyRow4.add("Скрипт\uD83D\uDCC3");
			keyRow4.add("Выход ❌");
			keys.add(keyRow);
			keys.add(keyRow3);
			keys.add(keyRow4);

			captainMarkup = new ReplyKeyboardMarkup();
			captainMarkup.setKeyboard(keys);
			captainMarkup.setResizeKeyboard(true);

			keys = new ArrayList<> ();
			keyRow = new KeyboardRow();
			keyRow3 = new KeyboardRow();
			KeyboardRow keyRow5 = new KeyboardRow();
			keyRow.add("Старт \uD83D\uDD26");
			keyRow.add("Стоп-игра \uD83C\uDFC1");
			keyRow3.add("Сброс ⛔");
			keyRow3.add("Сохранение \uD83C\uDFB2");
			keyRow5.add("Назад \uD83D\uDD19");
			keys.add(keyRow);
			keys.add(keyRow3);
			keys.add(keyRow5);

			adminMarkup = new ReplyKeyboardMarkup();
			adminMarkup.setKeyboard(keys);
			adminMarkup.setResizeKeyboard(true);

			keys = new ArrayList<> ();
			keyRow = new KeyboardRow();
			keyRow3 = new KeyboardRow();
			keyRow.add("Общие итоги \uD83D\uDCCA");
			keyRow.add("Лог \uD83D\uDCC3");
			keyRow3.add("Назад \uD83D\uDD19");
			keys.add(keyRow);
			keys.add(keyRow3);

			codeMenu = new ReplyKeyboardMarkup();
			codeMenu.setKeyboard(keys);
			codeMenu.setResizeKeyboard(true);

			keys = new ArrayList<> ();
			keyRow = new KeyboardRow();
			keyRow3 = new KeyboardRow();
			keyRow4 = new KeyboardRow();
			keyRow.add("Перезагрузка \uD83D\uDD35");
			keyRow.add("Загрузка/сброс \uD83D\uDD34");
			keyRow3.add("Скачать скрипт \uD83D\uDCC3");
			keyRow3.add("Игровые файлы \uD83C\uDFB2");
			keyRow4.add("Назад \uD83D\uDD19");
			keys.add(keyRow);
			keys.add(keyRow3);
			keys.add(keyRow4);

			adminMenu2 = new ReplyKeyboardMarkup();
			adminMenu2.setKeyboard(keys);
			adminMenu2.setResizeKeyboard(true);

			keys = new ArrayList<> ();
			keyRow = new KeyboardRow();
			keyRow.add("Предзагрузка \uD83D\uDD28");
			keyRow.add("Назад \uD83D\uDD19");
			keys.add(keyRow);

			preloadMenu = new ReplyKeyboardMarkup();
			preloadMenu.setKeyboard(keys);
			preloadMenu.setResizeKeyboard(true);

			keys = new ArrayList<> ();
			keyRow = new KeyboardRow();
			keyRow3 = new KeyboardRow();
			keyRow.add("Использованные коды");
			keyRow.add("Активные коды");
			keyRow3.add("Генератор");
			keyRow3.add("Назад \uD83D\uDD19");
			keys.add(keyRow);
			keys.add(keyRow3);

			codesMenu = new ReplyKeyboardMarkup();
			codesMenu.setKeyboard(keys);
			codesMenu.setResizeKeyboard(true);

			keys = new ArrayList<> ();
			keyRow = new KeyboardRow();
			keyRow3 = new KeyboardRow();
			keyRow.add("Использованные коды");
			keyRow.add("Активные коды");
			keyRow3.add("Выход ❌");
			keys.add(keyRow);
			keys.add(keyRow3);

			codesBackMenu = new ReplyKeyboardMarkup();
			codesBackMenu.setKeyboard(keys);
			codesBackMenu.setResizeKeyboard(true);

			removeKeyboard = new ReplyKeyboardRemove();
		}

	}

}
