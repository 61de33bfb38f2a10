package qbot;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.constraints.NotNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.telegram.telegrambots.bots.DefaultBotOptions;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.ReplyKeyboard;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.ReplyKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.ReplyKeyboardRemove;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.KeyboardRow;

public class Qbot {

    // Логгер класса
    static final Logger logger = LogManager.getLogger(Qbot.class);
	
	public final static File workDir = new File(".");
	public final static File gameFilesDir = new File(workDir, "game_files");
	public final static MessageSender lock;
	public static String botToken2;
	public static DefaultBotOptions.ProxyType proxyType = DefaultBotOptions.ProxyType.NO_PROXY;
	public static String proxyHost;
	public static String proxyUser;
	public static String proxyPassword;
	public static String gameEntryCode = "";
	public static final ArrayList<String> entryCodes = new ArrayList<>();
	public static boolean autoStart = true;
	public static boolean allowRetry = false;
	public static boolean allowSkip = false;
	public static boolean allowBack = false;
	public static int count = 0;
	private static boolean gameStarted;
	private static volatile boolean saveInProgress = false;
	private static final ConcurrentHashMap<Long, Integer> chatLevels = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<Long, AdminState> adminStates = new ConcurrentHashMap<>();
	private static final ArrayList<String> adminList = new ArrayList<>();
	private static final ArrayList<SellsManager> managers2 = new ArrayList<>();
	
	public static final class MessageSender extends SessionBot {

		final ReplyKeyboardMarkup adminMainKeyboard;
	    final ReplyKeyboardMarkup adminKeyboard;
	    final ReplyKeyboardMarkup codesKeyboard;
	    final InlineKeyboardMarkup contactMarkup;
	    final ReplyKeyboardMarkup cancelKeyboard;
	    private final ReplyKeyboardRemove removeKeyboard;
	    private final ReplyKeyboardMarkup adminMarkup;
	    private final ReplyKeyboardMarkup captainMarkup;
	    private final ReplyKeyboardMarkup codeMenu;
	    private final ReplyKeyboardMarkup adminMenu2;
	    private final ReplyKeyboardMarkup preloadMenu;
	    private final ReplyKeyboardMarkup codesMenu;
	    private final ReplyKeyboardMarkup codesBackMenu;
	    private final InlineKeyboardMarkup acceptInlineMenu;
	    final InlineKeyboardMarkup adminInlineMenu;

		static final class PendingReply {
            final Long chatId;
            final String text;
			final String callbackData;
			ReplyKeyboard keyboard;

			public PendingReply(Long chatId, String text, String callbackData, ReplyKeyboard keyboard) {
				this.chatId = chatId;
				this.text = text;
				this.callbackData = callbackData;
				this.keyboard = keyboard;
			}
		}

		private ReplyKeyboard keyboardForState(int state) {
			switch (state) {
			case 0:
				return removeKeyboard;
			case 1:
				// The start buttons appear when auto start is off or the game has not started yet,
				// so once an auto-started game is running they are hidden.
				return mainMenuKeyboard(!autoStart || !gameStarted);
			case 2:
			case 3:
			case 7:
			case 8:
			case 25:
			case 26:
				return cancelKeyboard;
			case 40:
				return codesBackMenu;
			case 100:
				return adminMarkup;
			case 101:
				return captainMarkup;
			case 102:
				return teamSelectKeyboard(true);
			case 104:
				return teamSelectKeyboard(false);
			case 105:
			case 106:
			case 107:
			case 115:
			case 116:
			case 117:
			case 118:
			case 119:
			case 120:
			case 200:
				return cancelKeyboard;
			case 108:
				return codeMenu;
			case 109:
				return codesMenu;
			case 110:
			case 111:
				return allCodesKeyboard();
			case 112:
				return sellsManagersKeyboard();
			case 113:
				return removeKeyboard;
			case 114:
				return teamsKeyboard();
			case 201:
				return adminMenu2;
			case 202:
				return preloadMenu;
			default:
				// Any unlisted state gets a null keyboard, and sendHtml then leaves the reply
				// markup unchanged.
				return null;
			}
		}

		public static int getUserState(Long chatId) {
			// The map returns null for a chat that has no state yet, and unboxing that null into
			// int throws NullPointerException. Callers must have set a state before reading it.
			return chatLevels.get(chatId);
		}

		private ReplyKeyboard setState(Long chatId, int state) {
			// User states and team-member states are kept apart by ConfigParser.isShortCode. Plain
			// users may only hold states that are not short codes, and setTeamState enforces the
			// opposite rule, so a state can never be mixed up between the two kinds.
			if (ConfigParser.isShortCode(state))
				throw new RuntimeException("Invalid state for user: " + Integer.toString(state));
			chatLevels.put(chatId, state);
			return keyboardForState(state);
		}

		private static ReplyKeyboard setTeamState(Long chatId, Team team, int state) {
			if (!ConfigParser.isShortCode(state))
				throw new RuntimeException("Invalid state for team member: " + Integer.toString(state));
			chatLevels.put(chatId, state);
			return team.getKeyboardFor(chatId);
		}

		private ReplyKeyboard setAdminState(Long chatId, int state, AdminState adminState) {
			// Unlike setState, this applies no short-code check. The AdminState is stored next to
			// the numeric state so later steps can read the admin's pending context.
			chatLevels.put(chatId, state);
			adminStates.put(chatId, adminState);
			return keyboardForState(state);
		}

		private static String buildUsedCodesText(String prefix) {
			final StringBuilder sb;
			(sb = new StringBuilder()).append("\n<b>Использованные входные коды:</b>");
			int cnt = 0;
			for (final String c : adminList) {
				// A null prefix matches every code, while a non-null prefix limits the list to
				// codes from one group.
				if (prefix != null && !c.startsWith(prefix))
					continue;
				++cnt;
				sb.append("\n");
				sb.append(c);
				final Team team;
				if ((team = Team.findAnyByKey(c)) != null) {
					sb.append(" (команда ");
					sb.append("<b>");
					sb.append(team.getTeamName());
					sb.append("</b>");
					sb.append(", создана ");
					sb.append(team.getCreatedText());
					sb.append(")");
				}
			}
			if (cnt > 0) {
				sb.append("\n<b>Итого:</b> ");
				sb.append(Integer.toString(cnt));
			} else
				sb.append(" (нет)");
			return sb.toString();
		}

		private static String buildActiveCodesText(String prefix) {
			final StringBuilder sb;
			(sb = new StringBuilder()).append("\n<b>Активные входные коды:</b>");
			int cnt = 0;
			for (final String c : entryCodes) {
				if (prefix != null && !c.startsWith(prefix))
					continue;
				// Codes already recorded in adminList count as used and are left out here.
				// buildUsedCodesText lists those same codes, so the two lists never overlap.
				if (adminList.contains(c))
					continue;
				++cnt;
				sb.append("\n");
				sb.append(c);
			}
			if (cnt > 0) {
				sb.append("\n<b>Итого:</b> ");
				sb.append(Integer.toString(cnt));
			} else
				sb.append(" (нет)");
			return sb.toString();
		}

		private static SellsManager findSellsManager(String name) {
			SellsManager man;
			for (final SellsManager manager2 : managers2)
				if ((man = manager2).getName().equals(name))
					return man;
			return null;
		}

		public final void promptEntryCode(ArrayList<Long> chatIds) {
			for (final Long chatId : chatIds) {
				// replace only resets chats that are already in the map. A chat never seen before
				// gets the prompt text but no state entry, so getUserState would still fail for
				// it.
				chatLevels.replace(chatId, 0);
				sendHtml(chatId, "Введите код входа в игру:", removeKeyboard);
			}
		}

		private void sendKeyboard(Long chatId, ReplyKeyboard keyboard) {
			SendMessage sm;
			(sm = new SendMessage()).setChatId(chatId);
			sm.setText("⚡");
			sm.setReplyMarkup(keyboard);
			enqueue(chatId, sm);
		}

		public final void sendHtml(Long chatId, String text, ReplyKeyboard keyboard) {
			SendMessage message;
			(message = new SendMessage()).setChatId(chatId);
			message.setParseMode("HTML");
			message.setText(text);
			if (keyboard != null)
				message.setReplyMarkup(keyboard);
			enqueue(chatId, message);
		}

		public final void sendReply(Long chatId, Integer replyToMessageId, String text) {
			SendMessage message;
			(message = new SendMessage()).setChatId(chatId);
			message.setReplyToMessageId(replyToMessageId);
			message.setParseMode("HTML");
			message.setText(text);
			enqueue(chatId, message);
		}

		public final void sendLongMessage(Long chatId, String text, ReplyKeyboard keyboard) {
			// The 3840 limit keeps each message under Telegram's 4096-character text limit,
			// leaving room for HTML markup.
			if (text.length() > 3840) {
				final int maxLength = 3840;
				final ArrayList<String> strings = new ArrayList<>(8);
				String s2 = text;
				int idx;
				// Режем по последнему переводу строки, пока кусок длиннее лимита
				while (s2.length() > maxLength && (idx = s2.lastIndexOf("\n", maxLength - 1)) != -1) {
					final String s3 = s2.substring(0, idx);
					s2 = s2.substring(idx + 1);
					strings.add(s3);
				}
				strings.add(s2);
				for (int size = strings.size(), i = 0; i < size; ++i) {
					SendMessage message;
					(message = new SendMessage()).setChatId(chatId);
					message.setParseMode("HTML");
					message.setText(strings.get(i));
					// The keyboard is attached only to the last piece, so it shows up after all
					// the text has arrived.
					if (keyboard != null && i == size - 1)
						message.setReplyMarkup(keyboard);
					enqueue(chatId, message);
				}
			} else {
				SendMessage message;
				(message = new SendMessage()).setChatId(chatId);
				message.setParseMode("HTML");
				message.setText(text);
				if (keyboard != null)
					message.setReplyMarkup(keyboard);
				enqueue(chatId, message);
			}
		}

		public final void sendPending(Long chatId, String text, String callbackData, ReplyKeyboard keyboard) {
			enqueue(chatId, new MessageSender.PendingReply(chatId, text, callbackData, keyboard));
		}

		private static InlineKeyboardMarkup teamMenuKeyboard(Team team) {
			String key = team.getHexId();

			InlineKeyboardMarkup markup = new InlineKeyboardMarkup();
			List<List<InlineKeyboardButton>> keyboard = new ArrayList<>();
			List<InlineKeyboardButton> row = new ArrayList<>();

			InlineKeyboardButton button = new InlineKeyboardButton();
			button.setText("Статистика");
			// Each callback is a three-letter action tag followed by the team's hex id, so
			// handlers can tell the action from the first three characters.
			String data = "TST" + key;
			button.setCallbackData(data);
			row.add(button);

			button = new InlineKeyboardButton();
			button.setText("Текущий уровень");
			data = "TSL" + key;
			button.setCallbackData(data);
			row.add(button);

			keyboard.add(row);

			row = new ArrayList<>();
			button = new InlineKeyboardButton();
			button.setText("Сообщение");
			data = "TMG" + key;
			button.setCallbackData(data);
			row.add(button);

			button = new InlineKeyboardButton();
			button.setText("Ввод кода");
			data = "TCE" + key;
			button.setCallbackData(data);
			row.add(button);

			keyboard.add(row);

			row = new ArrayList<>();
			button = new InlineKeyboardButton();
			button.setText("Бонус");
			data = "TBN" + key;
			button.setCallbackData(data);
			row.add(button);

			button = new InlineKeyboardButton();
			button.setText("Штраф");
			data = "TPN" + key;
			button.setCallbackData(data);
			row.add(button);

			keyboard.add(row);

			// A team can be deleted only before it has started, so the button is left out once
			// play begins.
			if (!team.isStarted()) {
				row = new ArrayList<>();
				button = new InlineKeyboardButton();
				button.setText("Удалить команду");
				data = "TDL" + key;
				button.setCallbackData(data);
				row.add(button);

				keyboard.add(row);
			}

			markup.setKeyboard(keyboard);
			return markup;
		}

		private static String generateEntryCodes(String prefix, int count) {
			final StringBuilder sb;
			(sb = new StringBuilder()).append("<b>Сгенерированные входные коды:</b>");
			// The file is opened in append mode, so each batch is added under a timestamp comment
			// and earlier codes are kept. On any IOException this returns null, not a partial
			// list, and callers must handle that null.
			try (FileWriter fw = new FileWriter("." + File.separator + "entry_codes.cfg", true);
					BufferedWriter bw = new BufferedWriter(fw);
					PrintWriter pw = new PrintWriter(bw)) {
				pw.println();
				pw.println("//Added on " + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date()));
				for (int i = 0; i < count; ++i) {
					String code;
					// Генерируем, пока не получим код, которого ещё нет
					do {
						code = prefix + CodeGenerator.generate();
					} while (entryCodes.contains(code));
					pw.println(code);
					entryCodes.add(code);
					sb.append("\n");
					sb.append(code);
				}
				pw.flush();
			} catch (final IOException e) {
				logger.error("Ошибка при сохранении входных кодов", e);
				return null;
			}
			return sb.toString();
		}

		private static ReplyKeyboardMarkup mainMenuKeyboard(boolean showStart) {
			ReplyKeyboardMarkup markup = new ReplyKeyboardMarkup();
			List<KeyboardRow> menu = new ArrayList<>();

			if (showStart) {
				KeyboardRow row = new KeyboardRow();
				row.add("Создать \uD83D\uDD26");
				row.add("Обновить " + '⏳');
				menu.add(row);
			}

			for (final String name : Team.getActiveTeamNames()) {
				KeyboardRow row = new KeyboardRow();
				row.add(name);
				menu.add(row);
			}

			markup.setKeyboard(menu);
			markup.setOneTimeKeyboard(Boolean.TRUE);
			markup.setResizeKeyboard(Boolean.TRUE);
			return markup;
		}

		private static ReplyKeyboardMarkup teamSelectKeyboard(boolean activeOnly) {
			ReplyKeyboardMarkup markup = new ReplyKeyboardMarkup();
			List<KeyboardRow> menu = new ArrayList<>();

			KeyboardRow row = new KeyboardRow();
			if (activeOnly)
				row.add("Финишировали \uD83C\uDFC1");
			row.add("Назад \uD83D\uDD19");
			menu.add(row);

			for (final String name : Team.getActiveTeamNames()) {
				row = new KeyboardRow();
				row.add(name);
				menu.add(row);
			}

			markup.setKeyboard(menu);
			markup.setResizeKeyboard(Boolean.TRUE);
			return markup;
		}

		private static ReplyKeyboardMarkup teamsKeyboard() {
			final ReplyKeyboardMarkup markup = new ReplyKeyboardMarkup();
			final List<KeyboardRow> menu = new ArrayList<>();
			KeyboardRow row = new KeyboardRow();
			row.add("Назад \uD83D\uDD19");
			menu.add(row);

			for (final String name : Team.getFinishedTeamNames()) {
				row = new KeyboardRow();
				row.add(name);
				menu.add(row);
			}
			markup.setKeyboard(menu);

			markup.setResizeKeyboard(Boolean.TRUE);
			return markup;
		}

		private static ReplyKeyboardMarkup allCodesKeyboard() {
			ReplyKeyboardMarkup markup = new ReplyKeyboardMarkup();
			List<KeyboardRow> menu = new ArrayList<>();
			KeyboardRow row = new KeyboardRow();
			row.add("Все коды");
			row.add("Назад \uD83D\uDD19");
			menu.add(row);

			for (final SellsManager manager : managers2) {
				row = new KeyboardRow();
				row.add(manager.getButtonText());
				menu.add(row);
			}
			markup.setKeyboard(menu);

			markup.setResizeKeyboard(Boolean.TRUE);
			return markup;
		}

		private static ReplyKeyboardMarkup sellsManagersKeyboard() {
			ReplyKeyboardMarkup markup = new ReplyKeyboardMarkup();
			List<KeyboardRow> menu = new ArrayList<>();
			KeyboardRow row = new KeyboardRow();
			row.add("Назад \uD83D\uDD19");
			menu.add(row);

			for (final SellsManager manager : managers2) {
				row = new KeyboardRow();
				row.add(manager.getButtonText());
				menu.add(row);
			}
			markup.setKeyboard(menu);

			markup.setResizeKeyboard(Boolean.TRUE);
			return markup;
		}

		private static InlineKeyboardMarkup acceptInviteKeyboard(@NotNull Long chatId) {
			InlineKeyboardMarkup markup = new InlineKeyboardMarkup();
			List<List<InlineKeyboardButton>> keyboard = new ArrayList<>();
			List<InlineKeyboardButton> row = new ArrayList<>();
			InlineKeyboardButton button = new InlineKeyboardButton();

			button.setText("Принять");
			// The chat id is encoded in hex after the "AJ" prefix, and the accept handler has to
			// parse it as hex. "DJ" carries no id.
			String data = "AJ" + Long.toHexString(chatId);
			button.setCallbackData(data);
			row.add(button);

			button = new InlineKeyboardButton();
			button.setText("Отклонить");
			data = "DJ";
			button.setCallbackData(data);
			row.add(button);

			keyboard.add(row);
			markup.setKeyboard(keyboard);
			return markup;
		}
	}
	
	static final class IdleCheckTask extends TimerTask {
		private IdleCheckTask() {
		}

		@Override
		public final void run() {
			synchronized (lock) {
				// The save is scheduled only when none is pending, so idle checks never stack
				// saves.
				if (!saveInProgress)
					scheduleSave();
			}
		}
	}

	static final class NotifyTask extends TimerTask {
		private NotifyTask() {
		}

		@Override
		public final void run() {
			synchronized (lock) {
				// If a save was pending, the flag is cleared and another save is scheduled.
				// notifyAll then wakes any thread waiting on lock, and it runs in every case.
				if (saveInProgress) {
					setSaveInProgress(false);
					scheduleSave();
				}
				lock.notifyAll();
			}
		}
	}

	static final class FileNameComparator implements Comparator {
		// Сортирует файлы по числу в начале имени, по убыванию
		private FileNameComparator() {
		}

		private static int parseLeadingNumber(String fileName) {
			int num;
			try {
				// lastIndexOf returns -1 for a name with no dot, and substring(0, -1) then throws
				// StringIndexOutOfBoundsException, which the NumberFormatException catch does not
				// handle. A name like "12.tar.gz" fails to parse and counts as 0.
				num = Integer.parseInt(fileName.substring(0, fileName.lastIndexOf('.')));
			} catch (final NumberFormatException e) {
				num = 0;
			}
			return num;
		}

		@Override
		public final int compare(Object o1, Object o2) {
			final File f1;
			f1 = (File) o1;
			File f2;
			f2 = (File) o2;
			// Subtracting the two parsed numbers sorts descending (higher leading number first).
			// The subtraction can overflow when the values have opposite signs and large
			// magnitude, for example Integer.MAX_VALUE and -1, which would reverse the order for
			// that pair.
			return parseLeadingNumber(f2.getName()) - parseLeadingNumber(f1.getName());
		}
	}
}
