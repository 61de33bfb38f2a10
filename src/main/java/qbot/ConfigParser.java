/*
 * Reads the bot's line-based text files and turns them into static Qbot connection settings, a
 * list of manager accounts, a plain list of lines, or a Scenario of levels and sectors; an
 * instance of the class also holds a finished message made of text and file entries. Each loader
 * reads the file, trims every line and marks blank and // lines as skipped on a StepCursor.
 * loadConfig, loadManagers and loadScenario then pull values out by whole-line [TAG] markers with
 * findValue, findValuePair and findSection, and report any line still left over as a syntax error.
 * Nested blocks are handled by running the same lookups on the slice that findSection returns,
 * which is how parseLevel drives parseSector and parseBotMessage. Two static fields are shared by
 * every call: lineIndex, the line of the latest tag found, and the optional log buffer opened by
 * startLog and drained by finishLog.
 */
package qbot;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.telegram.telegrambots.bots.DefaultBotOptions;

public class ConfigParser {
	/**
	 * Zero-based line of the most recent tag located by findSection, findValue or findValuePair;
	 * error messages add 1 to it. Every lookup overwrites it, so it must be read before the next
	 * lookup runs.
	 */
	private static int lineIndex;
	/**
	 * Buffer for messages while a startLog/finishLog pair is open; null otherwise, and then log
	 * only prints.
	 */
	private static StringBuilder log;

	/**
	 * Result of loadScenario; validate compares it with the scenario currently held in Qbot.games
	 * and Qbot.levelOrders.
	 */
	public static final class Scenario {
		public String entryCode = "";

		public boolean commonStart = true;

		public boolean entryAfterStart = false;

		public boolean autoExitAfterStop = false;

		public boolean autoQuestMode = false;

		public int partyLimit = 0;

		public boolean earlyHints = false;

		/**
		 * Stays ZERO unless ШТРАФ_ДОСРОЧНОЙ_ПОДСКАЗКИ is given, which loadScenario accepts only
		 * after ДОСРОЧНЫЕ_ПОДСКАЗКИ has set earlyHints to true.
		 */
		public Duration earlyHintPenalty = Duration.ZERO;

		/**
		 * Levels in the order their УРОВЕНЬ sections appear in the file; their positions are the
		 * indices stored in levelOrders.
		 */
		public final ArrayList<Menu> levels = new ArrayList<>();

		/**
		 * One list per ПОРЯДОК_УРОВНЕЙ section, each holding indices into levels; loadScenario
		 * adds the identity order 0..n-1 when the file has no such section.
		 */
		public final ArrayList<ArrayList<Integer>> levelOrders = new ArrayList<>();

		/**
		 * Returns false on the first structural change (too few order sections, a changed order, a
		 * different level or sector count) and only logs a warning for changed timings. Nothing is
		 * modified here, and levels and sectors are paired by position, not by title.
		 */
		public final boolean validate() {
			// A warning, not a failure: the check goes on and a common start is still accepted.
			if (!Qbot.autoStart && commonStart) {
				log("ВНИМАНИЕ! У нового сценария включен ОБЩИЙ СТАРТ, но в текущем сценарии был разрешен независимый старт - параметр будет обновлен, но если любая из команд начала игру, она не сможет перейти на следующий уровень до общего старта.");
			}
			// Only the first Qbot.levelOrders.size() sections are compared, so the new scenario must
			// have at least that many.
			if (levelOrders.size() < Qbot.levelOrders.size()) {
				log("ОШИБКА - новый сценарий содержит меньше секций порядка уровней, чем текущий.");
				return false;
			}
			// Order lists must match element by element, e.g. old [0, 2, 1] against new [0, 1, 2]
			// fails at j = 1; order sections beyond the current count are not compared.
			for (int i = 0; i < Qbot.levelOrders.size(); i++) {
				ArrayList<Integer> p1 = Qbot.levelOrders.get(i);
				ArrayList<Integer> p2 = levelOrders.get(i);
				if (p1.size() != p2.size()) {
					log("ОШИБКА - изменился порядок уровней сценария.");
					return false;
				}
				for (int j = 0; j < p1.size(); j++) {
					Integer p1Lev = p1.get(j);
					Integer p2Lev = p2.get(j);
					if (!p2Lev.equals(p1Lev)) {
						log("ОШИБКА - изменился порядок уровней сценария.");
						return false;
					}
				}
			}
			// Unlike order sections, the level count must match exactly, because levels are paired
			// with Qbot.games by index below.
			if (levels.size() != Qbot.games.size()) {
				log("ОШИБКА - изменилось количество уровней сценария.");
				return false;
			}
			for (int i = 0; i < Qbot.games.size(); i++) {
				Menu old = Qbot.games.get(i);
				Menu updated = levels.get(i);
				// durationsEqual treats two nulls as equal, so a level that had no timeout and
				// still has none raises no warning.
				if (!durationsEqual(updated.getTimeout(), old.getTimeout())) {
					log("ВНИМАНИЕ - изменилась длительность уровня '" + updated.getTitle() + "', но изменения не вступят в силу для текущих команд на этом уровне.");
				}
				if (!durationsEqual(updated.getHint1Delay(), old.getHint1Delay())) {
					log("ВНИМАНИЕ - изменилось время первой подсказки уровня '" + updated.getTitle() + "', но изменения не вступят в силу для текущих команд на этом уровне.");
				}
				if (!durationsEqual(updated.getHint2Delay(), old.getHint2Delay())) {
					log("ВНИМАНИЕ - изменилось время второй подсказки уровня '" + updated.getTitle() + "', но изменения не вступят в силу для текущих команд на этом уровне.");
				}
				if (!durationsEqual(updated.getHint3Delay(), old.getHint3Delay())) {
					log("ВНИМАНИЕ - изменилось время третей подсказки уровня '" + updated.getTitle() + "', но изменения не вступят в силу для текущих команд на этом уровне.");
				}
				ArrayList<Stage> oldSt = old.getStages();
				ArrayList<Stage> newSt = updated.getStages();
				// A different sector count is an error, while a changed sector timeout below only
				// warns.
				if (newSt.size() != oldSt.size()) {
					log("ОШИБКА - изменилось количество секторов уровня '" + updated.getTitle() + "'.");
					return false;
				}
				for (int j = 0; j < oldSt.size(); j++) {
					Stage oldStage = oldSt.get(j);
					Stage newStage = newSt.get(j);
					if (!durationsEqual(newStage.getTimeout(), oldStage.getTimeout())) {
						log("ВНИМАНИЕ - изменилась длительность сектора '" + Integer.toString(newStage.getIndex()) + "' на уровне '" + old.getTitle() + "'" + "но изменения не вступят в силу для текущих команд на этом уровне.");
					}
				}
			}
			return true;
		}
	}

	/**
	 * Writes the Qbot connection fields straight from the file and returns false on the first
	 * missing or invalid value; fields assigned before that failure keep their new values.
	 */
	public static boolean loadConfig(String path) {
		List<String> lines = readFileLines(path);
		if (lines == null){
			log("Файл конфигурации не найден.");
			return false;
		}
		// Trimming lets tags and values be indented; matchesOpenTag compares the whole line, so a
		// line with leading spaces would otherwise never match.
		for (int i = 0; i < lines.size(); i++) {
			lines.set(i, lines.get(i).trim());
		}
		StepCursor cursor = new StepCursor(lines);
		cursor.rollback();
		String curLine;
		// Pre-pass marks blank lines and lines starting with // as skipped, so the leftover check
		// at the end does not count them as syntax errors.
		while ((curLine = cursor.nextAny()) != null) {
			if (curLine.isEmpty() || curLine.startsWith("//")) {
				cursor.skipCurrent();
			}
		}
		cursor.commit();
		// The three credentials are required and checked in this order; the first one missing
		// stops the load.
		Qbot.botUsername = findValue(cursor, "BOT_USERNAME");
		if (Qbot.botUsername == null) {
			log("Параметр BOT_USERNAME не найден.");
			return false;
		}
		Qbot.botToken = findValue(cursor, "BOT_TOKEN");
		if (Qbot.botToken == null){
			log("Параметр BOT_TOKEN не найден.");
			return false;
		}
		Qbot.adminPassword = findValue(cursor, "ADMIN_PASSWORD");
		if (Qbot.adminPassword == null){
			log("Параметр ADMIN_PASSWORD не найден.");
			return false;
		}
		
		// параметры прокси-сервера
		curLine = findValue(cursor, "PROXY_TYPE");
		// Proxy settings are read only when PROXY_TYPE is present; without it the Qbot proxy
		// fields are left as they were.
		if (curLine != null) {
			switch (curLine) {
			case "SOCKS4":
				Qbot.proxyType = DefaultBotOptions.ProxyType.SOCKS4;
				break;
			case "SOCKS5":
				Qbot.proxyType = DefaultBotOptions.ProxyType.SOCKS5;
				break;
			case "HTTP":
				Qbot.proxyType = DefaultBotOptions.ProxyType.HTTP;
				break;
			case "NONE":
				Qbot.proxyType = DefaultBotOptions.ProxyType.NO_PROXY;
				break;
			default:
				log("Параметр конфигурации PROXY_TYPE имеет недопустимое значение.");
				return false;
			}
			Qbot.proxyHost = findValue(cursor, "PROXY_HOST");
			curLine = findValue(cursor, "PROXY_PORT");
			if (curLine != null) {
				try {
					// Parsing and re-printing normalises the port text, e.g. "08080" becomes
					// "8080"; a minus sign or any non-digit throws and fails the load.
					Qbot.proxyPort =  Integer.toString(Integer.parseUnsignedInt(curLine));
				} catch (NumberFormatException e) {
					log("Недопустимое значение параметра конфигурации PROXY_PORT.");
					return false;
				}
			}
			// Host and port are required for every accepted PROXY_TYPE, NONE included.
			if (Qbot.proxyHost == null || Qbot.proxyPort == null) {
				log("Не задано имя хоста или номер порта прокси-сервера.");
				return false;
			}
			// User and password are optional and become null when absent.
			Qbot.proxyUser = findValue(cursor, "PROXY_USER");
			Qbot.proxyPassword = findValue(cursor, "PROXY_PASSWORD");
		}
		
		boolean result = true;
		cursor.commit();
		// Every line no lookup has consumed is reported with its 1-based number and makes the
		// result false, though the Qbot fields set above remain.
		while ((curLine = cursor.next()) != null) {
			log("ОШИБКА СИНТАКСИСА в строке "
					+ Integer.toString(cursor.currentIndex() + 1) + ") файла конфигурации.");
			result = false;
		}
		return result;
	}

	/**
	 * Returns one SellsManager per МЕНЕДЖЕР section, or null when the file is missing, a section
	 * lacks ИМЯ, ПАРОЛЬ or ПРЕФИКС, or stray lines remain; a partial list is never returned.
	 */
	public static ArrayList<SellsManager> loadManagers(String path) {
		List<String> lines = readFileLines(path);
		if (lines == null) {
			log("Файл учетных записей менеджеров не найден.");
			return null;
		}
		for (int i = 0; i < lines.size(); i++) {
			lines.set(i, lines.get(i).trim());
		}
		StepCursor cursor = new StepCursor(lines);
		cursor.rollback();
		String curLine;
		while ((curLine = cursor.nextAny()) != null) {
			if (curLine.isEmpty() || curLine.startsWith("//")) {
				cursor.skipCurrent();
			}
		}
		cursor.commit();
		ArrayList<SellsManager> result = new ArrayList<>();
		StepCursor chunk;
		// findSection returns null both when no section is left and when an opening tag has no
		// closing tag, and either case ends the loop.
		while ((chunk = findSection(cursor, "МЕНЕДЖЕР")) != null) {
			// Capture the section's line now, because findValue overwrites the shared lineIndex.
			int lineNo = lineIndex + 1;
			String name = findValue(chunk, "ИМЯ");
			String password = findValue(chunk, "ПАРОЛЬ");
			String descr = findValue(chunk, "ПРЕФИКС");
			if (name == null || password == null || descr == null) {
				log("ОШИБКА: заданы не все параметры менеджера (секция МЕНЕДЖЕР на строке "
						+ Integer.toString(lineNo) + ").");
				return null;
			}
			result.add(new SellsManager(name, password, descr));
		}
		boolean valid = true;
		cursor.commit();
		while ((curLine = cursor.next()) != null) {
			log("ОШИБКА СИНТАКСИСА в строке "
					+ Integer.toString(cursor.currentIndex() + 1) + ") файла списка менеджеров.");
			valid = false;
		}
		// Stray lines void the whole result even when every section parsed.
		return valid ? result : null;
	}

	/**
	 * Returns every non-blank line not starting with //, trimmed and in file order, or null
	 * without logging when the file cannot be read; a file holding only comments yields an empty
	 * list.
	 */
	public static ArrayList<String> readStringLines(String path) {
		List<String> lines = readFileLines(path);
		if (lines == null) {
			return null;
		}
		for (int i = 0; i < lines.size(); i++) {
			lines.set(i, lines.get(i).trim());
		}
		StepCursor cursor = new StepCursor(lines);
		cursor.rollback();
		String curLine;
		while ((curLine = cursor.nextAny()) != null) {
			if (curLine.isEmpty() || curLine.startsWith("//")) {
				cursor.skipCurrent();
			}
		}
		cursor.commit();
		ArrayList<String> result = new ArrayList<>();
		// Each line is marked consumed as it is taken; no tag syntax is checked here.
		while ((curLine = cursor.next()) != null) {
			cursor.skipCurrent();
			result.add(curLine);
		}
		return result;
	}

	/**
	 * Builds a Scenario in a fixed order: top-level parameters, УРОВЕНЬ sections, title and code
	 * checks, ПОРЯДОК_УРОВНЕЙ sections, then the leftover check. The first error logs a message
	 * and returns null.
	 */
	public static Scenario loadScenario(String path) {
		List<String> lines = readFileLines(path);
		if (lines == null) {
			log("Файл сценария не найден.");
			return null;
		}
		log("Парсинг файла сценария...");
		for (int i = 0; i < lines.size(); i++) {
			lines.set(i, lines.get(i).trim());
		}
		StepCursor cursor = new StepCursor(lines);
		cursor.rollback();
		String curLine;
		while ((curLine = cursor.nextAny()) != null) {
			if (curLine.isEmpty() || curLine.startsWith("//")) {
				cursor.skipCurrent();
			}
		}
		cursor.commit();

		Scenario scenario = new Scenario();
		// An empty entry code is rejected the same way as a missing one.
		curLine = findValue(cursor, "КОД_ВХОДА");
		if (curLine == null || curLine.isEmpty()) {
			log("Обязательный параметр КОД_ВХОДА не найден.");
			return null;
		}
		scenario.entryCode = curLine;

		// Values are matched exactly and case-sensitively, so "да" fails the load; an absent
		// ОБЩИЙ_СТАРТ keeps the default true.
		curLine = findValue(cursor, "ОБЩИЙ_СТАРТ");
		if (curLine != null) {
			switch (curLine) {
			case "ДА":
				scenario.commonStart = true;
				break;
			case "НЕТ":
				scenario.commonStart = false;
				break;
			default:
				log("Недопустимое значение параметра ОБЩИЙ_СТАРТ уровня.");
				return null;
			}
		}

		// Each ДА/НЕТ parameter keeps the Scenario default when it is absent. Any other value
		// fails the whole load. entryAfterStart holds the refusal: it feeds Qbot.allowRetry, which
		// keeps new players out of a started team when true, so ДА stores false.
		curLine = findValue(cursor, "ВХОД_ПОСЛЕ_СТАРТА");
		if (curLine != null) {
			switch (curLine) {
			case "ДА":
				scenario.entryAfterStart = false;
				break;
			case "НЕТ":
				scenario.entryAfterStart = true;
				break;
			default:
				log("Недопустимое значение параметра ВХОД_ПОСЛЕ_СТАРТА уровня.");
				return null;
			}
		}

		curLine = findValue(cursor, "АВТОВЫХОД_ПОСЛЕ_СТОПА");
		if (curLine != null) {
			switch (curLine) {
			case "ДА":
				scenario.autoExitAfterStop = true;
				break;
			case "НЕТ":
				scenario.autoExitAfterStop = false;
				break;
			default:
				log("Недопустимое значение параметра АВТОВЫХОД_ПОСЛЕ_СТОПА уровня.");
				return null;
			}
		}
		
		curLine = findValue(cursor, "РЕЖИМ_АВТОКВЕСТА");
		if (curLine != null) {
			switch (curLine) {
			case "ДА":
				scenario.autoQuestMode = true;
				break;
			case "НЕТ":
				scenario.autoQuestMode = false;
				break;
			default:
				log("Недопустимое значение параметра РЕЖИМ_АВТОКВЕСТА уровня.");
				return null;
			}
		}
		// Read with parseInt, so a leading minus is accepted here, unlike the unsigned port and
		// code counts.
		curLine = findValue(cursor, "ОГРАНИЧЕНИЕ_СОСТАВА");
		if (curLine != null) {
			try {
				scenario.partyLimit = Integer.parseInt(curLine);
			} catch (NumberFormatException e) {
				log("Недопустимое значение параметра ОГРАНИЧЕИЕ_СОСТАВА уровня.");
				return null;
			}
		}
		
		curLine = findValue(cursor, "ДОСРОЧНЫЕ_ПОДСКАЗКИ");
		if (curLine != null) {
			switch (curLine) {
			case "ДА":
				scenario.earlyHints = true;
				break;
			case "НЕТ":
				scenario.earlyHints = false;
				break;
			default:
				log("Недопустимое значение параметра ДОСРОЧНЫЕ_ПОДСКАЗКИ уровня.");
				return null;
			}
		}
		// ДОСРОЧНЫЕ_ПОДСКАЗКИ must be read first: a penalty given while earlyHints is false,
		// including when that parameter is absent, fails the load.
		curLine = findValue(cursor, "ШТРАФ_ДОСРОЧНОЙ_ПОДСКАЗКИ");
		if (curLine != null) {
			if (scenario.earlyHints == false) {
				log("Присутствует параметр ШТРАФ_ДОСРОЧНОЙ_ПОДСКАЗКИ, но досрочные подсказки не разрешены.");
				return null;
			}
			Duration earlyHintPenalty = parseDuration(curLine);
			if (earlyHintPenalty == null) {
				log("Неверный формат времени параметра ШТРАФ_ДОСРОЧНОЙ_ПОДСКАЗКИ.");
				return null;
			}
			scenario.earlyHintPenalty = earlyHintPenalty;
		}

		StepCursor chunk;
		// Each level is parsed on its own slice, and chunk.getStart() supplies the section's line
		// for the error message.
		while ((chunk = findSection(cursor, "УРОВЕНЬ")) != null) {
			Menu level = parseLevel(chunk);
			if (level == null) {
				log("ОШИБКА СИНТАКСИСА уровня (строка "
						+ Integer.toString(chunk.getStart() + 1) + ").");
				return null;
			}
			scenario.levels.add(level);
			log("Загружен уровень '" + level.getTitle() + "'");
		}
		cursor.commit();
		// Titles must be unique before ПОРЯДОК_УРОВНЕЙ maps titles to indices; each level is
		// compared with every later one.
		for (int i = 0; i < scenario.levels.size(); i++) {
			Menu level = scenario.levels.get(i);
			for (int j = i + 1; j < scenario.levels.size(); j++) {
				Menu next = scenario.levels.get(j);
				if (level.getTitle().equals(next.getTitle())) {
					log("ОШИБКА СИНТАКСИСА: название уровня '" + level.getTitle() + "' дублируется.");
					return null;
				}
			}
			if (!level.validateCodes()) {
				log("ОШИБКА: уровень '" + level.getTitle() + "' содержит неуникальные коды.");
				return null;
			}
		}

		// Each line of an order section is a level title turned into its index, e.g. levels A, B,
		// C and a section listing C then A give [2, 0]. Titles may be left out or repeated, but an
		// unknown title fails the load.
		while ((chunk = findSection(cursor, "ПОРЯДОК_УРОВНЕЙ")) != null) {
			ArrayList<Integer> translated = new ArrayList<>();
			String title;

			boolean found;
			while ((title = chunk.next()) != null) {
				chunk.skipCurrent();
				found = false;
				for (int i = 0; i < scenario.levels.size(); i++) {
					Menu level = scenario.levels.get(i);
					if (title.equals(level.getTitle())) {
						found = true;
						translated.add(i);
						break;
					}
				}
				if (!found) {
					log("Уровень с названием '" + title + "' (строка "
							+ Integer.toString(chunk.currentIndex() + 1) + ") не найден.");
					return null;
				}
			}
			translated.trimToSize();
			scenario.levelOrders.add(translated);
		}

		// Without any order section every level runs in definition order, e.g. three levels give
		// [0, 1, 2].
		if (scenario.levelOrders.isEmpty()) {
			ArrayList<Integer> defaultOrder = new ArrayList<>(scenario.levels.size());
			for (int i = 0; i < scenario.levels.size(); i++) {
				defaultOrder.add(i);
			}
			scenario.levelOrders.add(defaultOrder);
			log("Не найдена ни одна секция порядка уровней. Порядок уровней соответвует порядку их определения в файле скрипта.");
		}

		boolean valid = true;
		cursor.commit();
		// Leftover lines are logged one by one and the scenario is discarded.
		while ((curLine = cursor.next()) != null) {
			log("ОШИБКА СИНТАКСИСА в строке "
					+ Integer.toString(cursor.currentIndex() + 1) + ").");
			valid = false;
		}
		if (valid) {
			log("Загружено уровней: " + Integer.toString(scenario.levels.size()));
			log("Парсинг успешно завершен.");
			return scenario;
		}
		return null;
	}

	/**
	 * Parses one УРОВЕНЬ slice into a Menu and returns null on the first bad value, after which
	 * loadScenario logs the level's line. The order of lookups matters: sectors first, ТАЙМАУТ
	 * before the КОДЫ check, codes before КОЛИЧЕСТВО_КОДОВ, and ЗАДАНИЕ is required.
	 */
	private static Menu parseLevel(StepCursor cursor) {
		Menu level = new Menu();
		cursor.rollback();
		// НАЗВАНИЕ is mandatory and read first, since later duplicate checks and log lines use the
		// title.
		String curLine = findValue(cursor, "НАЗВАНИЕ");
		if (curLine != null) {
			level.setTitle(curLine);
		} else {
			log("Обязательный параметр НАЗВАНИЕ уровня не найден.");
			return null;
		}
		StepCursor chunk;
		// Sectors are consumed before any level parameter is looked up, because sectors reuse
		// names such as ЗАГОЛОВОК, ТАЙМАУТ, КОДЫ and КОЛИЧЕСТВО_КОДОВ and the level lookups below
		// search the whole level range.
		while ((chunk = findSection(cursor, "СЕКТОР")) != null) {
			// parseSector moves lineIndex, so the СЕКТОР line is saved for both error messages
			// below.
			int lineNo = lineIndex + 1;
			Stage stage = parseSector(chunk);
			if (stage == null) {
				log("Ошибка парсинга сектора на строке "
						+ Integer.toString(lineNo) + ").");
				return null;
			} else if (!stage.validateCodes()) {
				log("Неуникальные коды сектора на строке "
						+ Integer.toString(lineNo) + ").");
				return null;
			}
			level.addStage(stage);
		}
		level.trimStages();
		cursor.commit();

		curLine = findValue(cursor, "ПРЕФИКС_ВХОДНОГО_КОДА");
		if (curLine != null) {
			level.setPrefix(curLine);
		}

		curLine = findValue(cursor, "ЗАГОЛОВОК");
		if (curLine != null) {
			switch (curLine) {
			case "ДА":
				level.setHeaderShown(true);
				break;
			case "НЕТ":
				level.setHeaderShown(false);
				break;
			default:
				log("Недопустимое значение параметра ЗАГОЛОВОК на строке "
						+ Integer.toString(lineIndex + 1) + ".");
				return null;
			}
		}

		// Must be parsed before the КОДЫ check below, whose else branch accepts a level without
		// codes only when a timeout is set.
		curLine = findValue(cursor, "ТАЙМАУТ");
		if (curLine != null) {
			Duration timeout = parseDuration(curLine);
			if (timeout == null) {
				log("Недопустимый формат времени уровня (параметр ТАЙМАУТ на строке "
						+ Integer.toString(lineIndex + 1) + ").");
				return null;
			}
			level.setTimeout(timeout);
		}

		// A КОДЫ section, when present, needs at least one line; each line becomes one closing
		// code.
		StepCursor chunk2 = findSection(cursor, "КОДЫ");
		cursor.commit();
		if (chunk2 != null) {
			boolean found = false;
			while ((curLine = chunk2.next()) != null) {
				chunk2.skipCurrent();
				level.addCode(curLine);
				found = true;
			}
			if (!found) {
				log("В секции КОДЫ не задан ни один код (строка "
						+ Integer.toString(chunk2.getStart() + 1) + ").");
				return null;
			}
		} else if (level.getTimeout() == null) {
			log("Ни коды закрытия, ни время автоперехода не заданы. Закрыть уровень невозможно (УРОВЕНЬ на строке "
					+ Integer.toString((cursor.getStart() + 1)) + ").");
			return null;
		}
		// Optional, but when present it must hold at least one code; its lines go to addHiddenCode
		// instead of addCode.
		chunk2 = findSection(cursor, "СЛИВНЫЕ_КОДЫ");
		cursor.commit();
		if (chunk2 != null) {
			boolean found = false;
			while ((curLine = chunk2.next()) != null) {
				chunk2.skipCurrent();
				level.addHiddenCode(curLine);
				found = true;
			}
			if (!found) {
				log("В секции СЛИВНЫЕ_КОДЫ не задан ни один код (строка "
						+ Integer.toString(chunk2.getStart() + 1) + ").");
				return null;
			}
		}

		// Read after the codes are added: with three КОДЫ lines a count of 1 to 3 is accepted,
		// while 0 or 4 fails the range check.
		curLine = findValue(cursor, "КОЛИЧЕСТВО_КОДОВ");
		if (curLine != null) {
			int codesCount;
			try {
				codesCount = Integer.parseUnsignedInt(curLine);
			} catch (NumberFormatException e) {
				log("Недопустимый формат количества кодов (параметр КОЛИЧЕСТВО_КОДОВ на строке "
						+ Integer.toString(lineIndex + 1) + ").");
				return null;
			}

			if (codesCount <= 0 || codesCount > level.getCodeCount()) {
				log("Заданное количество кодов закрытия уровня должно быть не меньше 1 и не больше фактического количества кодов (параметр КОЛИЧЕСТВО_КОДОВ на строке "
						+ Integer.toString(lineIndex + 1) + ").");
				return null;
			}
			level.setCodeCount(codesCount);
		}

		curLine = findValue(cursor, "ШТРАФ_ТАЙМАУТА");
		if (curLine != null) {
			Duration timeoutPenalty = parseDuration(curLine);
			if (timeoutPenalty == null) {
				log("Недопустимый формат времени параметра ШТРАФ_ТАЙМАУТА (строка "
						+ Integer.toString(lineIndex + 1) + ").");
				return null;
			}
			level.setTimeoutPenalty(timeoutPenalty);
		}

		// ЗАДАНИЕ is mandatory for a level. parseBotMessage passes over lines that are not ТЕКСТ
		// or ФАЙЛ tags, so the answer sections nested inside do not disturb the message.
		chunk = findSection(cursor, "ЗАДАНИЕ");
		if (chunk != null) {
			ConfigParser parser = parseBotMessage(chunk);
			if (parser == null) {
				log("ОШИБКА парсинга секции ЗАДАНИЕ (строка "
						+ Integer.toString(chunk.getStart() + 1) + ").");
				return null;
			}
			chunk.commit();
			level.setTask(parser);

			// Captions come from ВАРИАНТЫ_ОТВЕТА; when АВТОКОДЫ_ОТВЕТА exists, its lines are
			// paired with captions by position, e.g. captions Да, Нет with autocodes c1, c2 give
			// buttons (Да, c1) and (Нет, c2).
			StepCursor inner = findSection(chunk, "ВАРИАНТЫ_ОТВЕТА");
			chunk.commit();
			StepCursor autoCodes = findSection(chunk, "АВТОКОДЫ_ОТВЕТА");
			chunk.commit();
			if (inner != null) {
				boolean found = false;
				if (autoCodes != null) {
					String btnCaption;
					String btnCode;

					while ((btnCaption = inner.next()) != null) {
						// Fewer autocodes than captions fails the level; surplus autocodes are not
						// used.
						if ((btnCode = autoCodes.next()) == null) {
							log("Секция АВТОКОДЫ_ОТВЕТА содержит недостаточно автокодов (строка " + Integer.toString(autoCodes.getStart() + 1) + ").");
							return null;
						}
						inner.skipCurrent();
						autoCodes.skipCurrent();
						level.addButton(btnCaption, btnCode);
						found = true;
					}
				} else {
					// Without АВТОКОДЫ_ОТВЕТА the caption text itself serves as the button's code.
					while ((curLine = inner.next()) != null) {
						inner.skipCurrent();
						level.addButton(curLine, curLine);
						found = true;
					}
				}
				if (!found) {
					log("В секции ВАРИАНТЫ_ОТВЕТА не задан ни один ответ (строка "
							+ Integer.toString(inner.getStart() + 1) + ").");
					return null;
				}
				// The keyboard is built once, after all buttons are added, and only when
				// ВАРИАНТЫ_ОТВЕТА exists.
				level.buildKeyboard();
			}
		} else {
			log("Обязательный параметр ЗАДАНИЕ уровня не найден.");
			return null;
		}
		cursor.commit();
		// The three hint sections are optional and independent; each one present needs a ВРЕМЯ
		// value in H:M or H:M:S form and at least one ТЕКСТ or ФАЙЛ entry.
		chunk = findSection(cursor, "ПОДСКАЗКА1");
		cursor.commit();
		if (chunk != null) {
			curLine = findValue(chunk, "ВРЕМЯ");
			if (curLine != null) {
				Duration hint1Delay = parseDuration(curLine);
				if (hint1Delay == null) {
					log("Неверный формат времени первой подсказки (секция ПОДСКАЗКА1 на строке "
							+ Integer.toString(chunk.getStart() + 1) + ").");
					return null;
				}
				ConfigParser parser = parseBotMessage(chunk);
				if (parser == null) {
					log("ОШИБКА парсинга секции ПОДСКАЗКА1 (строка "
							+ Integer.toString(chunk.getStart() + 1) + ").");
					return null;
				}
				level.setHint1(parser, hint1Delay);
			} else {
				log("Для первой подсказки уровня не задано время (секция ПОДСКАЗКА1 на строке "
						+ Integer.toString(chunk.getStart() + 1) + ").");
				return null;
			}
		}
		chunk = findSection(cursor, "ПОДСКАЗКА2");
		cursor.commit();
		if (chunk != null) {
			curLine = findValue(chunk, "ВРЕМЯ");
			if (curLine != null) {
				Duration hint2Delay = parseDuration(curLine);
				if (hint2Delay == null) {
					log("Неверный формат времени второй подсказки (секция ПОДСКАЗКА2 на строке "
							+ Integer.toString(chunk.getStart() + 1) + ").");
					return null;
				}
				ConfigParser parser = parseBotMessage(chunk);
				if (parser == null) {
					log("ОШИБКА парсинга секции ПОДСКАЗКА2 (строка "
							+ Integer.toString(chunk.getStart() + 1) + ").");
					return null;
				}
				level.setHint2(parser, hint2Delay);
			} else {
				log("Для второй подсказки уровня не задано время (секция ПОДСКАЗКА2 на строке "
						+ Integer.toString(chunk.getStart() + 1) + ").");
				return null;
			}
		}
		chunk = findSection(cursor, "ПОДСКАЗКА3");
		cursor.commit();
		if (chunk != null) {
			curLine = findValue(chunk, "ВРЕМЯ");
			if (curLine != null) {
				Duration hint3Delay = parseDuration(curLine);
				if (hint3Delay == null) {
					log("Неверный формат времени третей подсказки (секция ПОДСКАЗКА3 на строке "
							+ Integer.toString(chunk.getStart() + 1) + ").");;
					return null;
				}
				ConfigParser parser = parseBotMessage(chunk);
				if (parser == null) {
					log("ОШИБКА парсинга секции ПОДСКАЗКА3 (строка "
							+ Integer.toString(chunk.getStart() + 1) + ").");
					return null;
				}
				level.setHint3(parser, hint3Delay);
			} else {
				log("Для третей подсказки уровня не задано время (секция ПОДСКАЗКА3 на строке "
						+ Integer.toString(chunk.getStart() + 1) + ").");
				return null;
			}
		}
		curLine = findValue(cursor, "ВОПРОСЫ_ПО_ЛОГИКЕ");
		if (curLine != null) {
			switch (curLine) {
			case "ДА":
				level.setLogicQuestions(true);
				break;
			case "НЕТ":
				level.setLogicQuestions(false);
				break;
			default:
				log("Недопустимое значение параметра ВОПРОСЫ_ПО_ЛОГИКЕ уровня.");
				return null;
			}
		}
		curLine = findValue(cursor, "УЧИТЫВАТЬ_ВРЕМЯ");
		if (curLine != null) {
			switch (curLine) {
			case "ДА":
				level.setTimeCounted(true);
				break;
			case "НЕТ":
				level.setTimeCounted(false);
				break;
			default:
				log("Недопустимое значение параметра УЧИТЫВАТЬ_ВРЕМЯ уровня.");
				return null;
			}
		}
		String[] travel;
		// Each call takes the next БОНУСНЫЙ_КОД occurrence, with the code on the first following
		// line and its bonus time on the second, e.g. abc then 0:05 adds code abc with five
		// minutes. A tag followed by fewer than two lines ends the loop.
		while ((travel = findValuePair(cursor, "БОНУСНЫЙ_КОД")) != null) {
			String code = travel[0];
			Duration bonusTime = parseDuration(travel[1]);
			if (code.isEmpty() || bonusTime == null) {
				log("Недопустимое значение параметра БОНУСНЫЙ_КОД уровня (строка "
						+ Integer.toString(lineIndex + 1) + ").");
				return null;
			}
			level.addBonusCode(code, bonusTime);
		}
		cursor.commit();
		// All lines of a БОНУСНЫЕ_КОДЫn section share one bonus, looked up as БОНУСНЫЕ_КОДЫn_БОНУС
		// over the whole level range (cursor, not chunk2). An empty section adds nothing and is
		// not an error.
		chunk2 = findSection(cursor, "БОНУСНЫЕ_КОДЫ1");
		cursor.commit();
		if (chunk2 != null) {
			curLine = findValue(cursor, "БОНУСНЫЕ_КОДЫ1_БОНУС");
			Duration bonusTime;
			if (curLine == null) {
				log("Не найден параметр БОНУСНЫЕ_КОДЫ1_БОНУС, обязательный при наличии секции БОНУСНЫЕ_КОДЫ1 (строка "
						+ Integer.toString(chunk2.getStart() + 1) + ").");
				return null;
			}
			bonusTime = parseDuration(curLine);
			if (bonusTime == null) {
				log("Недопустимое значение параметра БОНУСНЫЕ_КОДЫ1_БОНУС уровня (строка "
						+ Integer.toString(lineIndex + 1) + ").");
				return null;
			}
			while ((curLine = chunk2.next()) != null) {
				chunk2.skipCurrent();
				level.addBonusCode(curLine, bonusTime);
			}
		}
		chunk2 = findSection(cursor, "БОНУСНЫЕ_КОДЫ2");
		cursor.commit();
		if (chunk2 != null) {
			curLine = findValue(cursor, "БОНУСНЫЕ_КОДЫ2_БОНУС");
			Duration bonusTime;
			if (curLine == null) {
				log("Не найден параметр БОНУСНЫЕ_КОДЫ2_БОНУС, обязательный при наличии секции БОНУСНЫЕ_КОДЫ2 (строка "
						+ Integer.toString(chunk2.getStart() + 1) + ").");
				return null;
			}
			bonusTime = parseDuration(curLine);
			if (bonusTime == null) {
				log("Недопустимое значение параметра БОНУСНЫЕ_КОДЫ2_БОНУС уровня (строка "
						+ Integer.toString(lineIndex + 1) + ").");
				return null;
			}
			while ((curLine = chunk2.next()) != null) {
				chunk2.skipCurrent();
				level.addBonusCode(curLine, bonusTime);
			}
		}
		chunk2 = findSection(cursor, "БОНУСНЫЕ_КОДЫ3");
		cursor.commit();
		if (chunk2 != null) {
			curLine = findValue(cursor, "БОНУСНЫЕ_КОДЫ3_БОНУС");
			Duration bonusTime;
			if (curLine == null) {
				log("Не найден параметр БОНУСНЫЕ_КОДЫ3_БОНУС, обязательный при наличии секции БОНУСНЫЕ_КОДЫ3 (строка "
						+ Integer.toString(chunk2.getStart() + 1) + ").");
				return null;
			}
			bonusTime = parseDuration(curLine);
			if (bonusTime == null) {
				log("Недопустимое значение параметра БОНУСНЫЕ_КОДЫ3_БОНУС уровня (строка "
						+ Integer.toString(lineIndex + 1) + ").");
				return null;
			}
			while ((curLine = chunk2.next()) != null) {
				chunk2.skipCurrent();
				level.addBonusCode(curLine, bonusTime);
			}
		}

		// Each КОД_ПОДСКАЗКА section needs КОД and a message; БОНУС is optional and stays null
		// when absent.
		while ((chunk = findSection(cursor, "КОД_ПОДСКАЗКА")) != null) {
			curLine = findValue(chunk, "КОД");
			if(curLine == null) {
				log("Не найден обязательный параметр КОД (секция КОД_ПОДСКАЗКА на строке "
						+ Integer.toString(chunk.getStart() + 1) + ").");
				return null;
			}
			Duration bonus = null;
			String bonusVal = findValue(chunk, "БОНУС");
			if (bonusVal != null) {
				if ((bonus = parseDuration(bonusVal)) == null) {
					log("Недопустимый формат бонусного времени кода-подсказки (строка "
							+ Integer.toString(lineIndex + 1) + ").");
					return null;
				}
			}

			ConfigParser parser = parseBotMessage(chunk);
			if (parser == null) {
				log("ОШИБКА парсинга секции КОД_ПОДСКАЗКА на строке "
						+ Integer.toString(chunk.getStart() + 1) + ").");
				return null;
			}
			level.addHintCode(curLine, parser, bonus, false);
		}
		cursor.commit();
		
		// Short form of a hint code: a code line then one text line, wrapped into a one-entry text
		// message. The last addHintCode argument is true here and false for КОД_ПОДСКАЗКА
		// sections.
		while ((travel = findValuePair(cursor, "КОД_ТЕКСТ")) != null) {
			if (travel[0] == null || travel[1] == null) {
				log("Недопустимое значение параметров КОД_ТЕКСТ уровня (строка "
						+ Integer.toString(lineIndex + 1) + ").");;
				return null;
			}
			// finish() has to follow addEntry, since isReady, size and getText read only the
			// arrays it builds.
			ConfigParser cp = new ConfigParser();
			cp.addEntry(travel[1], 0); // SEND_TYPE_TEXT 
			cp.finish();
			level.addHintCode(travel[0], cp, null, true);
		}
		cursor.commit();

		return level;
	}

	/**
	 * Builds one sector. Every parameter is optional here. A null result means a malformed value.
	 * parseLevel also rejects a sector whose validateCodes() is false.
	 */
	private static Stage parseSector(StepCursor cursor) {
		Stage chunk = new Stage();
		cursor.rollback();
		String curLine = findValue(cursor, "СТАРТОВЫЙ_КОД");
		if (curLine != null) {
			chunk.setStartCode(curLine);
		}
		curLine = findValue(cursor, "ЗАГОЛОВОК");
		if (curLine != null) {
			switch (curLine) {
			case "ДА":
				chunk.setHeaderShown(true);
				break;
			case "НЕТ":
				chunk.setHeaderShown(false);
				break;
			default:
				log("Недопустимое значение параметра ЗАГОЛОВОК на строке "
						+ Integer.toString(lineIndex + 1) + ".");
				return null;
			}
		}
		curLine = findValue(cursor, "АВТОКОД_ЗАКРЫТИЯ");
		if (curLine != null) {
			chunk.setCloseAutoCode(curLine);
		}
		curLine = findValue(cursor, "АВТОКОД_ТАЙМАУТА");
		if (curLine != null) {
			chunk.setTimeoutAutoCode(curLine);
		}
		curLine = findValue(cursor, "ТАЙМАУТ");
		if (curLine != null) {
			Duration t = parseDuration(curLine);
			if (t == null) {
				log("Недопустимый формат времени (параметр ТАЙМАУТ на строке "
						+ Integer.toString(lineIndex + 1) + ").");
				return null;
			}
			chunk.setTimeout(t);
		}
		curLine = findValue(cursor, "БОНУС_ЗАКРЫТИЯ");
		if (curLine != null) {
			Duration t = parseDuration(curLine);
			if (t == null) {
				log("Недопустимый формат времени (параметр БОНУС_ЗАКРЫТИЯ на строке "
						+ Integer.toString(lineIndex + 1) + ").");
				return null;
			}
			chunk.setCloseBonus(t);
		}
		curLine = findValue(cursor, "ШТРАФ_ЗАКРЫТИЯ");
		if (curLine != null) {
			Duration t = parseDuration(curLine);
			if (t == null) {
				log("Недопустимый формат времени (параметр ШТРАФ_ЗАКРЫТИЯ на строке "
						+ Integer.toString(lineIndex + 1) + ").");
				return null;
			}
			chunk.setClosePenalty(t);
		}
		curLine = findValue(cursor, "БОНУС_ТАЙМАУТА");
		if (curLine != null) {
			Duration t = parseDuration(curLine);
			if (t == null) {
				log("Недопустимый формат времени (параметр БОНУС_ТАЙМАУТА на строке "
						+ Integer.toString(lineIndex + 1) + ").");
				return null;
			}
			chunk.setTimeoutBonus(t);
		}
		curLine = findValue(cursor, "ШТРАФ_ТАЙМАУТА");
		if (curLine != null) {
			Duration t = parseDuration(curLine);
			if (t == null) {
				log("Недопустимый формат времени (параметр ШТРАФ_ТАЙМАУТА на строке "
						+ Integer.toString(lineIndex + 1) + ").");
				return null;
			}
			chunk.setTimeoutPenalty(t);
		}
		// Same task layout as a level: the message first, then buttons paired with autocodes by
		// position.
		StepCursor cursor2 = findSection(cursor, "ЗАДАНИЕ");
		cursor.commit();
		if (cursor2 != null) {
			ConfigParser botMessage = parseBotMessage(cursor2);
			if (botMessage == null) {
				log("ОШИБКА парсинга секции ЗАДАНИЕ на строке "
						+ Integer.toString(cursor2.getStart() + 1) + ").");
				return null;
			}
			chunk.setTask(botMessage);
			cursor2.commit();
			StepCursor btnsChunk = findSection(cursor2, "ВАРИАНТЫ_ОТВЕТА");
			cursor2.commit();
			StepCursor autoCodes = findSection(cursor2, "АВТОКОДЫ_ОТВЕТА");
			cursor2.commit();
			if (btnsChunk != null) {
				boolean hasAnswers = false;
				if (autoCodes != null) {
					String btnCaption;
					String btnCode;

					while ((btnCaption = btnsChunk.next()) != null) {
						if ((btnCode = autoCodes.next()) == null) {
							log("Секция АВТОКОДЫ_ОТВЕТА содержит недостаточно автокодов (строка " + Integer.toString(autoCodes.getStart() + 1) + ").");
							return null;
						}
						btnsChunk.skipCurrent();
						autoCodes.skipCurrent();
						chunk.addButton(btnCaption, btnCode);
						hasAnswers = true;
					}
				} else {
					while ((curLine = btnsChunk.next()) != null) {
						btnsChunk.skipCurrent();
						chunk.addButton(curLine, curLine);
						hasAnswers = true;
					}
				}
				if (!hasAnswers) {
					log("В секции ВАРИАНТЫ_ОТВЕТА не задан ни один ответ (строка "
							+ Integer.toString(btnsChunk.getStart() + 1) + ").");
					return null;
				}
				chunk.buildKeyboard();
			}
		}
		// Codes are added before КОЛИЧЕСТВО_КОДОВ, so the range check below compares against the
		// codes just added.
		cursor2 = findSection(cursor, "КОДЫ");
		cursor.commit();
		if (cursor2 != null) {
			boolean hasCodes = false;
			while ((curLine = cursor2.next()) != null) {
				cursor2.skipCurrent();
				chunk.addCode(curLine);
				hasCodes = true;
			}
			if (!hasCodes) {
				log("В секции КОДЫ не задан ни один код (строка "
						+ Integer.toString(cursor2.getStart() + 1) + ").");
				return null;
			}
		}
		curLine = findValue(cursor, "КОЛИЧЕСТВО_КОДОВ");
		if (curLine != null) {
			int codesCount;
			try {
				codesCount = Integer.parseUnsignedInt(curLine);
			} catch (NumberFormatException e) {
				log("Недопустимый формат количества кодов (параметр КОЛИЧЕСТВО_КОДОВ на строке "
						+ Integer.toString(lineIndex + 1) + ").");
				return null;
			}
			if (codesCount <= 0 || codesCount > chunk.getCodeCount()) {
				log("Заданное количество кодов закрытия сектора должно быть не меньше 1 и не больше фактического количества проходных кодов (параметр КОЛИЧЕСТВО_КОДОВ на строке "
						+ Integer.toString(lineIndex + 1) + ").");
				return null;
			}
			chunk.setCodeCount(codesCount);
		}
		String travel[];
		while ((travel = findValuePair(cursor, "БОНУСНЫЙ_КОД")) != null) {
			String code = travel[0];
			Duration bonusTime = parseDuration(travel[1]);
			if (code.isEmpty() || bonusTime == null) {
				log("Недопустимое значение параметра БОНУСНЫЙ_КОД сектора (строка "
						+ Integer.toString(lineIndex + 1) + ").");
				return null;
			}
			chunk.addBonusCode(code, bonusTime);
		}
		cursor.commit();
		cursor2 = findSection(cursor, "БОНУСНЫЕ_КОДЫ1");
		cursor.commit();
		if (cursor2 != null) {
			// As in parseLevel, the shared bonus is looked up over the whole sector range.
			curLine = findValue(cursor, "БОНУСНЫЕ_КОДЫ1_БОНУС");
			Duration bonusTime;
			if (curLine == null) {
				log("Не найден параметр БОНУСНЫЕ_КОДЫ1_БОНУС, обязательный при наличии секции БОНУСНЫЕ_КОДЫ1 (строка "
						+ Integer.toString(cursor2.getStart() + 1) + ").");
				return null;
			}
			bonusTime = parseDuration(curLine);
			if (bonusTime == null) {
				log("Недопустимое значение параметра БОНУСНЫЕ_КОДЫ1_БОНУС уровня (строка "
						+ Integer.toString(lineIndex + 1) + ").");
				return null;
			}
			while ((curLine = cursor2.next()) != null) {
				cursor2.skipCurrent();
				chunk.addBonusCode(curLine, bonusTime);
			}
		}
		cursor2 = findSection(cursor, "БОНУСНЫЕ_КОДЫ2");
		cursor.commit();
		if (cursor2 != null) {
			curLine = findValue(cursor, "БОНУСНЫЕ_КОДЫ2_БОНУС");
			Duration bonusTime;
			if (curLine == null) {
				log("Не найден параметр БОНУСНЫЕ_КОДЫ2_БОНУС, обязательный при наличии секции БОНУСНЫЕ_КОДЫ2 (строка "
						+ Integer.toString(cursor2.getStart() + 1) + ").");
				return null;
			}
			bonusTime = parseDuration(curLine);
			if (bonusTime == null) {
				log("Недопустимое значение параметра БОНУСНЫЕ_КОДЫ2_БОНУС уровня (строка "
						+ Integer.toString(lineIndex + 1) + ").");
				return null;
			}
			while ((curLine = cursor2.next()) != null) {
				cursor2.skipCurrent();
				chunk.addBonusCode(curLine, bonusTime);
			}
		}
		cursor2 = findSection(cursor, "БОНУСНЫЕ_КОДЫ3");
		cursor.commit();
		if (cursor2 != null) {
			curLine = findValue(cursor, "БОНУСНЫЕ_КОДЫ3_БОНУС");
			Duration bonusTime;
			if (curLine == null) {
				log("Не найден параметр БОНУСНЫЕ_КОДЫ3_БОНУС, обязательный при наличии секции БОНУСНЫЕ_КОДЫ3 (строка "
						+ Integer.toString(cursor2.getStart() + 1) + ").");
				return null;
			}
			bonusTime = parseDuration(curLine);
			if (bonusTime == null) {
				log("Недопустимое значение параметра БОНУСНЫЕ_КОДЫ3_БОНУС уровня (строка "
						+ Integer.toString(lineIndex + 1) + ").");
				return null;
			}
			while ((curLine = cursor2.next()) != null) {
				cursor2.skipCurrent();
				chunk.addBonusCode(curLine, bonusTime);
			}
		}
		// Sections are read until none is left, each giving one hint code with its own optional
		// bonus.
		while ((cursor2 = findSection(cursor, "КОД_ПОДСКАЗКА")) != null) {
			curLine = findValue(cursor2, "КОД");
			if (curLine == null) {
				log("Не найден обязательный параметр КОД (секция КОД_ПОДСКАЗКА на строке "
						+ Integer.toString(cursor2.getStart() + 1) + ").");
				return null;
			}
			Duration bonus = null;
			String bonusVal = findValue(cursor2, "БОНУС");
			if (bonusVal != null) {
				if ((bonus = parseDuration(bonusVal)) == null) {
					log("Недопустимый формат времени кода-подсказки (строка "
							+ Integer.toString(lineIndex + 1) + ").");
					return null;
				}
			}
			ConfigParser botMessage = parseBotMessage(cursor2);
			if (botMessage == null) {
				log("ОШИБКА парсинга секции КОД_ПОДСКАЗКА на строке "
						+ Integer.toString(cursor2.getStart() + 1) + ").");
				return null;
			}
			chunk.addHintCode(curLine, botMessage, bonus, false);
		}
		cursor.commit();
		while ((travel = findValuePair(cursor, "КОД_ТЕКСТ")) != null) {
			if (travel[0] == null || travel[1] == null) {
				log("Недопустимое значение параметров КОД_ТЕКСТ сектора (строка "
						+ Integer.toString(lineIndex + 1) + ").");
				return null;
			}
			ConfigParser cp = new ConfigParser();
			cp.addEntry(travel[1], 0); // SEND_TYPE_TEXT
			cp.finish();
			chunk.addHintCode(travel[0], cp, null, true);
		}
		cursor.commit();
		return chunk;
	}

	/**
	 * Collects a message from a range: each [ТЕКСТ]…[/ТЕКСТ] block becomes one text entry and the
	 * line after each [ФАЙЛ] tag one file entry, in file order; other lines are passed over.
	 * Returns null for an unclosed ТЕКСТ, a ФАЙЛ tag with no following line, an empty ТЕКСТ block
	 * or a range with no entries.
	 */
	private static ConfigParser parseBotMessage(StepCursor cursor) {
		ConfigParser result = new ConfigParser();
		String curLine;
		int openTagIndex = -1;
		boolean openTagFound = false;
		boolean openTag2Found = false;
		while ((curLine = cursor.next()) != null) {
			// The previous line was [ФАЙЛ], so this line is a file name relative to
			// Qbot.gameFilesDir; a missing file only logs a warning and the entry is kept.
			if (openTag2Found) {
				openTag2Found = false;
				cursor.skipCurrent();
				result.addEntry(curLine, 1/*SEND_TYPE_FILE*/);
				File f = new File(Qbot.gameFilesDir, curLine);
				if (!f.exists()) {
					log("ВНИМАНИЕ! Файл '" + curLine + "' не найден (параметр ФАЙЛ на строке "
							+ Integer.toString(openTagIndex + 1) + ").");
				}
				continue;
			}
			// Inside a ТЕКСТ block the lines are not taken one by one; once the closing tag
			// appears, the whole block is read from slice(openTagIndex, closeTagIndex).
			if (openTagFound) {
				if (matchesCloseTag(curLine, "ТЕКСТ")) {
					openTagFound = false;
					int closeTagIndex = cursor.currentIndex();
					cursor.skipCurrent();
					StepCursor chunk = cursor.slice(openTagIndex, closeTagIndex);
					String collectedText = collectText(chunk);
					if (collectedText != null) {
						result.addEntry(collectedText, 0/*SEND_TYPE_TEXT*/);
					} else {
						log("Пустая секция ТЕКСТ на строке "
								+ Integer.toString(openTagIndex + 1) + ".");
						return null;
					}
				}
				continue;
			}
			// openTagIndex serves both tags and feeds the line numbers in the messages below.
			if (matchesOpenTag(curLine, "ТЕКСТ")) {
				openTagIndex = cursor.currentIndex();
				cursor.skipCurrent();
				openTagFound = true;
				continue;
			}
			if (matchesOpenTag(curLine, "ФАЙЛ")) {
				openTagIndex = cursor.currentIndex();
				cursor.skipCurrent();
				openTag2Found = true;
				continue;
			}
		}
		// finish runs before the checks, so isReady reports whether any entry was added.
		result.finish();
		if (openTag2Found) {
			log("Не найдено значение параметра ФАЙЛ на строке "
					+ Integer.toString(openTagIndex + 1) + ".");
			return null;
		}
		if (openTagFound) {
			log("ОШИБКА СИНТАКСИСА. В заданном диапазоне для открывающего тэга ТЕКСТ (строка "
					+ Integer.toString(openTagIndex + 1)
					+ ") не найден закрывающий тэг.");
			return null;
		} else if (!result.isReady()) {
			log("ОШИБКА парсинга BotMessage - не найдена ни одна секция ТЕКСТ или ФАЙЛ в секции на строке " + Integer.toString(cursor.getStart() + 1) + ".");
			return null;
		}
		return result;
	}

	/**
	 * Finds the next opening [tag], then the first [/tag] after it, consumes both tag lines and
	 * returns a slice from the opening to the closing index. Sections with the same name cannot
	 * nest, because the first closing tag ends the range. Null means no opening tag, or an opening
	 * tag without a closing one, which is also logged.
	 */
	private static StepCursor findSection(StepCursor cursor, String openTag) {
		int openIndex = -1;
		int closeIndex = -1;
		String current;
		while ((current = cursor.next()) != null) {
			if (matchesOpenTag(current, openTag)) {
				openIndex = cursor.currentIndex();
				// Recorded at the opening tag so callers can report the section's line.
				lineIndex = openIndex;
				cursor.skipCurrent();
				break;
			}
		}
		if (openIndex == -1) {
			return null;
		}
		while ((current = cursor.next()) != null) {
			if (matchesCloseTag(current, openTag)) {
				closeIndex = cursor.currentIndex();
				cursor.skipCurrent();
				break;
			}
		}
		if (closeIndex == -1) {
			log("ОШИБКА СИНТАКСИСА. В заданном диапазоне для открывающего тэга " + openTag + " (строка " + Integer.toString(openIndex + 1) + ") не найден закрывающий тэг.");
			return null;
		}
		return cursor.slice(openIndex, closeIndex);
	}

	/**
	 * Returns the line right after the first [tag], consuming both lines, or null when the tag is
	 * absent or is the last line. The value is taken as it stands, even if it looks like a tag.
	 */
	private static String findValue(StepCursor cursor, String tag) {
		String result = null;
		cursor.rollback();
		String curLine;
		while ((curLine = cursor.next()) != null) {
			if (matchesOpenTag(curLine, tag)) {
				lineIndex = cursor.currentIndex();
				cursor.skipCurrent();
				result = cursor.next();
				cursor.skipCurrent();
				break;
			}
		}
		cursor.commit();
		return result;
	}

	// значение тэга из двух строк подряд; null, если одной из них нет
	private static String[] findValuePair(StepCursor cursor, String tag) {
		String line1 = null;
		String line2 = null;
		cursor.rollback();
		String curLine;
		// Each call consumes one occurrence, so callers loop until null to read every pair, e.g.
		// two БОНУСНЫЙ_КОД blocks give two iterations.
		while ((curLine = cursor.next()) != null) {
			if (matchesOpenTag(curLine, tag)) {
				lineIndex = cursor.currentIndex();
				cursor.skipCurrent();
				line1 = cursor.next();
				cursor.skipCurrent();
				line2 = cursor.next();
				cursor.skipCurrent();
				break;
			}
		}
		cursor.commit();
		return (line1 != null && line2 != null) ? new String[] { line1, line2 } : null;
	}

	/**
	 * True only for a whole-line opening tag: "[УРОВЕНЬ]" matches УРОВЕНЬ, while "[/УРОВЕНЬ]",
	 * "[УРОВЕНЬ] x" and "[ УРОВЕНЬ ]" do not; the comparison is case-sensitive.
	 */
	private static boolean matchesOpenTag(String line, String tag) {
		if (!line.startsWith("[/") && line.startsWith("[") && line.endsWith("]")) {
			try {
				return line.substring(1, line.length() - 1).equals(tag);
			} catch (IndexOutOfBoundsException ignored) {
			}
		}
		return false;
	}

	/**
	 * Closing-tag counterpart: "[/КОДЫ]" matches КОДЫ, and the name is compared from the third
	 * character on.
	 */
	private static boolean matchesCloseTag(String line, String tag) {
		if (line.startsWith("[/") && line.endsWith("]")) {
			try {
				return line.substring(2, line.length() - 1).equals(tag);
			} catch (IndexOutOfBoundsException ignored) {
			}
		}
		return false;
	}

	/**
	 * Reads all lines as UTF-8 and returns null on any IOException, which callers report as a
	 * missing file.
	 */
	private static List<String> readFileLines(String filename) {
		try {
			List<String> result = new ArrayList<>();
			File curDir = new File(".");
			// The name is appended to the canonical working directory, so a name such as
			// scenario.txt resolves against where the process was started.
			File file = new File(curDir.getCanonicalPath() + File.separator + filename);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
				String curLine;
				while ((curLine = reader.readLine()) != null) {
					result.add(curLine);
				}
				return result;
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Joins the slice's lines with the platform line separator, reading them with nextAny; returns
	 * null when the slice yields no line, which parseBotMessage reports as an empty ТЕКСТ block.
	 */
	private static String collectText(StepCursor chunk) {
		if (chunk == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		boolean firstLine = true;
		String s;
		while ((s = chunk.nextAny()) != null) {
			if (!firstLine) {
				sb.append(System.lineSeparator());
			}
			chunk.skipCurrent();
			sb.append(s);
			firstLine = false;
		}
		return (firstLine) ? null : sb.toString();
	}

	/**
	 * Always prints to standard output; while a log is open each message is also appended after a
	 * newline, so the collected text starts with a line break.
	 */
	private static void log(String msg) {
		if (log != null) {
			log.append("\n");
			log.append(msg);
		}
		System.out.println(msg);
	}

	/**
	 * Opens a buffer for the messages of the following load; calling it again while open keeps the
	 * earlier messages.
	 */
	public static void startLog() {
		if (log == null) {
			log = new StringBuilder();
		}
	}

	/**
	 * Returns the collected text and closes the buffer; it reads log directly, so startLog must
	 * have been called first.
	 */
	public static String finishLog() {
		String result = log.toString();
		log = null;
		return result;
	}

	/**
	 * Accepts H:M or H:M:S with unsigned decimal parts and returns null for anything else, e.g.
	 * "1:30" is 90 minutes, "0:05:10" is 310 seconds and "0:90" is 90 minutes, since parts are not
	 * range-checked. "15", "1:" and "1:2:3:4" give null, the last because "3:4" is not a number.
	 */
	public static Duration parseDuration(String str) {
		if (str == null) {
			return null;
		}
		int indexA = str.indexOf(":");
		if (indexA == -1) {
			return null;
		}
		int indexB = str.indexOf(":", indexA + 1);
		try {
			String p1;
			String p2;
			String p3;
			Duration result;
			if (indexB != -1) {
				p1 = str.substring(0, indexA);
				p2 = str.substring(indexA + 1, indexB);
				p3 = str.substring(indexB + 1);
				result = Duration.ofHours(Integer.parseUnsignedInt(p1)).plusMinutes(Integer.parseUnsignedInt(p2)).plusSeconds(Integer.parseUnsignedInt(p3));
			} else {
				p1 = str.substring(0, indexA);
				p2 = str.substring(indexA + 1);
				result = Duration.ofHours(Integer.parseUnsignedInt(p1)).plusMinutes(Integer.parseUnsignedInt(p2));
			}
			return result;
		} catch (Exception ignored) {
		}
		return null;
	}

	/**
	 * Null-safe equality: two nulls are equal and one null is not, e.g. (null, ZERO) is false.
	 */
	public static boolean durationsEqual(Duration duration1, Duration duration2) {
		if (duration1 != null) {
			return duration1.equals(duration2);
		}
		return duration2 == null;
	}

	/**
	 * Entries gathered by addEntry before finish; both lists grow together, so index i describes
	 * one entry.
	 */
	private ArrayList<String> pendingTexts = new ArrayList<>();

	private ArrayList<Integer> pendingTypes = new ArrayList<>();

	/**
	 * Built by finish and left null when no entry was added; isReady tests exactly this.
	 */
	private String[] texts;

	/**
	 * Entry kinds parallel to texts; this file uses 0 for text and 1 for a file name.
	 */
	private int[] types;

	/**
	 * Valid only before finish, which sets the pending lists to null.
	 */
	public void addEntry(String text, int type) {
		pendingTexts.add(text);
		pendingTypes.add(type);
	}

	/**
	 * Freezes the entries into arrays; with no entries the arrays stay null, so isReady is false.
	 */
	public void finish() {
		if (!pendingTexts.isEmpty()) {
			texts = pendingTexts.toArray(new String[0]);
			types = new int[pendingTypes.size()];
			for (int i = 0; i < types.length; i++) {
				types[i] = pendingTypes.get(i);
			}
		}
		pendingTexts = null;
		pendingTypes = null;
	}

	public boolean isReady() {
		return texts != null;
	}

	/**
	 * Requires isReady(), since texts is null otherwise.
	 */
	public int size() {
		return texts.length;
	}

	public String getText(int index) {
		return texts[index];
	}

	public int getType(int index) {
		return types[index];
	}

	/**
	 * True for the fixed state codes 105, 106, 107, 112, 113, 115 to 120, 200 and 202, e.g. 116 is
	 * true and 114 false.
	 */
	public static boolean isOrganizerInputState(int state) {
		return state == 105
				|| state == 106
				|| state == 107
				|| state == 200
				|| state == 202
				|| (state >= 115 && state <= 120)
				|| state == 112
				|| state == 113;
	}

	/**
	 * True for 4 to 10 inclusive, e.g. 10 is true and 11 false.
	 */
	public static boolean isTeamMemberState(int state) {
		return state >= 4 && state <= 10;
	}
}
