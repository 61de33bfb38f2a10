/*
 * Tests ConfigParser's loaders for bot.cfg, managers.cfg, entry-code lists and game scenarios,
 * along with parseDuration and StepCursor. Each loader test writes its text to one file through
 * parse and runs the loader between ConfigParser.startLog and finishLog. It then checks both the
 * value returned and the log captured. A faulty input must name its section or file line in the
 * log, and the loader must return false or null. The bot.cfg test writes Qbot's static proxy
 * fields, so it sets proxyType back to NO_PROXY before later parses run.
 */
package qbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.telegram.telegrambots.bots.DefaultBotOptions;

/** The parser of bot.cfg, managers.cfg, entry_codes.cfg and the scenario, and its StepCursor. */
class ConfigParserTest {

    /**
     * Every parse overwrites the same file.cfg here, so only the text of the latest call is on
     * disk.
     */
    static final Path DIR = Path.of(System.getProperty("work.dir"), "parser");

    /** Parses the text given as a file; returns what the parser logged, the result in result[0]. */
    static <T> String parse(String text, Function<String, T> parser, Object[] result) throws Exception {
        Files.createDirectories(DIR);
        Path file = Files.writeString(DIR.resolve("file.cfg"), text);
        // The log is collected only between startLog and finishLog. The loader must run in
        // between, or its messages are lost. The result goes out through result[0] because the
        // method already returns the log.
        ConfigParser.startLog();
        // Relativizing the absolute file against the absolute current directory hands the loader a
        // path relative to the working directory, the same form as the literal target/work/parser
        // path used for the missing-file check.
        result[0] = parser.apply(Path.of("").toAbsolutePath().relativize(file.toAbsolutePath()).toString());
        return ConfigParser.finishLog();
    }

    /**
     * Prepends the mandatory КОД_ВХОДА section, two lines long. A level appended after it
     * therefore starts on the file's third line, which is why the expected messages cite строка 3.
     */
    static String scenario(String levels) {
        return "[КОД_ВХОДА]\nКОД\n" + levels;
    }

    static final String LEVEL = "[УРОВЕНЬ]\n[НАЗВАНИЕ]\nА\n[ЗАДАНИЕ]\n[ТЕКСТ]\nтекст\n[/ТЕКСТ]\n[/ЗАДАНИЕ]\n[КОДЫ]\nК1\n[/КОДЫ]\n[/УРОВЕНЬ]\n";

    @Test
    void botCfgNeedsItsThreeKeysTakesAProxyAndRefusesAnyOtherLine() throws Exception {
        Object[] ok = new Object[1];
        // Besides the three required keys, this accepts a leading // comment line, a blank line
        // and a full proxy block. The loader stores the proxy type and port in Qbot's static
        // fields.
        parse("// бот\n[BOT_USERNAME]\nqbot\n\n[BOT_TOKEN]\n1:x\n[ADMIN_PASSWORD]\np\n[PROXY_TYPE]\nSOCKS5\n[PROXY_HOST]\nh\n[PROXY_PORT]\n1080\n",
                ConfigParser::loadConfig, ok);
        assertEquals(true, ok[0]);
        assertEquals(DefaultBotOptions.ProxyType.SOCKS5, Qbot.proxyType);
        assertEquals("1080", Qbot.proxyPort);
        // Restored by hand, since the loader leaves the static proxy type set to SOCKS5 for the
        // rest of the JVM.
        Qbot.proxyType = DefaultBotOptions.ProxyType.NO_PROXY;

        Object[] result = new Object[1];
        // Each failing case reuses one result array. The loader returns false for a missing key,
        // for a non-numeric port and for a stray line.
        assertTrue(parse("[BOT_USERNAME]\nqbot\n[BOT_TOKEN]\n1:x\n", ConfigParser::loadConfig, result).contains("Параметр ADMIN_PASSWORD не найден."));
        assertEquals(false, result[0]);
        assertTrue(parse("[BOT_USERNAME]\nqbot\n[BOT_TOKEN]\n1:x\n[ADMIN_PASSWORD]\np\n[PROXY_TYPE]\nHTTP\n[PROXY_HOST]\nh\n[PROXY_PORT]\nx\n",
                ConfigParser::loadConfig, result).contains("Недопустимое значение параметра конфигурации PROXY_PORT."));
        assertEquals(false, result[0]);
        // Counting from one, лишнее is the fifth line: a key takes only the single value line
        // after it.
        assertTrue(parse("[BOT_USERNAME]\nqbot\n[BOT_TOKEN]\n1:x\nлишнее\n[ADMIN_PASSWORD]\np\n", ConfigParser::loadConfig, result)
                .contains("ОШИБКА СИНТАКСИСА в строке 5) файла конфигурации."));
        assertEquals(false, result[0]);
    }

    @Test
    void managersNeedNamePasswordAndPrefixAndEntryCodesSkipComments() throws Exception {
        Object[] result = new Object[1];
        // One complete МЕНЕДЖЕР block yields a one-element list whose getters give back the three
        // values.
        parse("[МЕНЕДЖЕР]\n[ИМЯ]\nАнна\n[ПАРОЛЬ]\nп1\n[ПРЕФИКС]\nA-\n[/МЕНЕДЖЕР]\n", ConfigParser::loadManagers, result);
        @SuppressWarnings("unchecked")
        SellsManager anna = ((List<SellsManager>) result[0]).get(0);
        assertEquals("Анна п1 A-", anna.getName() + " " + anna.getPassword() + " " + anna.getCodePrefix());
        // Leaving out ПРЕФИКС makes the whole load return null, not a partial manager.
        assertTrue(parse("[МЕНЕДЖЕР]\n[ИМЯ]\nАнна\n[ПАРОЛЬ]\nп1\n[/МЕНЕДЖЕР]\n", ConfigParser::loadManagers, result)
                .contains("ОШИБКА: заданы не все параметры менеджера (секция МЕНЕДЖЕР на строке"));
        assertNull(result[0]);
        // Борис is the ninth line, outside any section, so the load fails even though the block
        // before it is complete.
        assertTrue(parse("[МЕНЕДЖЕР]\n[ИМЯ]\nАнна\n[ПАРОЛЬ]\nп1\n[ПРЕФИКС]\nA-\n[/МЕНЕДЖЕР]\nБорис\n", ConfigParser::loadManagers, result)
                .contains("ОШИБКА СИНТАКСИСА в строке 9) файла списка менеджеров."));
        assertNull(result[0]);

        // The surrounding spaces are trimmed from A-1, and the comment and blank lines are
        // dropped.
        parse("// коды\n  A-1  \n\nA-2\n", ConfigParser::readStringLines, result);
        assertEquals(List.of("A-1", "A-2"), result[0]);
        // A file that does not exist gives null rather than an exception.
        assertNull(ConfigParser.readStringLines("target/work/parser/нет.cfg"));
    }

    @Test
    void aScenarioErrorIsReportedWithItsLineAndLoadsNothing() throws Exception {
        Object[] result = new Object[1];
        String[][] faults = {
            {LEVEL, "Обязательный параметр КОД_ВХОДА не найден."},
            {scenario(LEVEL.replace("[/УРОВЕНЬ]\n", "")), "для открывающего тэга УРОВЕНЬ (строка 3) не найден закрывающий тэг."},
            {scenario(LEVEL.replace("[КОДЫ]\nК1\n[/КОДЫ]\n", "")), "Ни коды закрытия, ни время автоперехода не заданы. Закрыть уровень невозможно (УРОВЕНЬ на строке 3)."},
            {scenario(LEVEL + LEVEL), "ОШИБКА СИНТАКСИСА: название уровня 'А' дублируется."},
            {scenario(LEVEL.replace("[КОДЫ]", "[СЕКТОР]\n[КОДЫ]\nС\nС\n[/КОДЫ]\n[/СЕКТОР]\n[КОДЫ]")), "Неуникальные коды сектора на строке 11)."},
            {scenario(LEVEL.replace("[/УРОВЕНЬ]", "[ПОДСКАЗКА1]\n[ВРЕМЯ]\n5\n[ТЕКСТ]\nп\n[/ТЕКСТ]\n[/ПОДСКАЗКА1]\n[/УРОВЕНЬ]")),
                "Неверный формат времени первой подсказки (секция ПОДСКАЗКА1 на строке 14)."},
            {scenario(LEVEL + "[ПОРЯДОК_УРОВНЕЙ]\nА\nБ\n[/ПОРЯДОК_УРОВНЕЙ]\n"), "Уровень с названием 'Б' (строка 17) не найден."},
            {scenario("[ШТРАФ_ДОСРОЧНОЙ_ПОДСКАЗКИ]\n0:05\n" + LEVEL), "Присутствует параметр ШТРАФ_ДОСРОЧНОЙ_ПОДСКАЗКИ, но досрочные подсказки не разрешены."},
            {scenario(LEVEL + "лишнее\n"), "ОШИБКА СИНТАКСИСА в строке 15)."},
        };
        // Every fault must both be logged and make loadScenario return null: a scenario with any
        // error loads nothing.
        for (String[] fault : faults) {
            String log = parse(fault[0], ConfigParser::loadScenario, result);
            assertTrue(log.contains(fault[1]), fault[1] + "\n" + log);
            assertNull(result[0], fault[1]);
        }
    }

    @Test
    void aScenarioKeepsItsSettingsLevelsSectorsAndLevelOrder() throws Exception {
        Object[] result = new Object[1];
        // Level Б adds a sector with start code С0, two codes and a code count of 1, placed before
        // the level's own closing codes.
        String second = LEVEL.replace("[НАЗВАНИЕ]\nА", "[НАЗВАНИЕ]\nБ").replace("[КОДЫ]",
                "[СЕКТОР]\n[СТАРТОВЫЙ_КОД]\nС0\n[КОДЫ]\nС1\nС2\n[/КОДЫ]\n[КОЛИЧЕСТВО_КОДОВ]\n1\n[/СЕКТОР]\n[КОДЫ]");
        parse(scenario("[ОБЩИЙ_СТАРТ]\nНЕТ\n[ДОСРОЧНЫЕ_ПОДСКАЗКИ]\nДА\n[ШТРАФ_ДОСРОЧНОЙ_ПОДСКАЗКИ]\n0:05\n" + LEVEL + second
                + "[ПОРЯДОК_УРОВНЕЙ]\nБ\nА\n[/ПОРЯДОК_УРОВНЕЙ]\n"), ConfigParser::loadScenario, result);
        ConfigParser.Scenario s = (ConfigParser.Scenario) result[0];
        assertFalse(s.commonStart);
        assertTrue(s.earlyHints);
        assertEquals(Duration.ofMinutes(5), s.earlyHintPenalty);
        // The order Б, А is stored as positions in the level list: Б is index 1 and А is index 0.
        assertEquals(List.of(List.of(1, 0)), s.levelOrders);
        Stage sector = s.levels.get(1).getStage(1);
        // Lower-case с0 and с2 match the upper-case С0 and С2 of the file, so matching ignores
        // case.
        assertTrue(sector.matchesStartCode("с0") && sector.hasCode("с2"));
        assertEquals(1, sector.getCodeCount());
    }

    @Test
    void durationsAreHoursAndMinutesWithOptionalSeconds() {
        // Hours and minutes: 1 h 30 m is 90 minutes. With a third field, 0:05:10 is 5·60+10 = 310
        // seconds.
        assertEquals(Duration.ofMinutes(90), ConfigParser.parseDuration("1:30"));
        assertEquals(Duration.ofSeconds(310), ConfigParser.parseDuration("0:05:10"));
        // A bare number, a negative sign, letters, a missing field and null all give null.
        for (String bad : new String[] {"5", "-1:00", "a:10", "1:", null}) assertNull(ConfigParser.parseDuration(bad), bad);
    }

    @Test
    void aStepCursorSkipsItemsForEverySliceAndMovesBetweenMarkAndPosition() {
        // rollback on a fresh cursor leaves next starting at a. Items skipped inside a slice take
        // effect on the parent only after commit: b skipped in the slice is passed over when the
        // parent resumes at c.
        StepCursor cursor = new StepCursor(List.of("a", "b", "c", "d"));
        cursor.rollback();
        assertEquals("a", cursor.next());
        cursor.skipCurrent();
        StepCursor slice = cursor.slice(0, 3);
        assertEquals("b", slice.next());
        assertEquals(1, slice.currentIndex());
        slice.skipCurrent();
        assertEquals("c", slice.next());
        assertNull(slice.next());
        cursor.commit();
        assertEquals("c", cursor.next());
        assertEquals("d", cursor.next());
        assertNull(cursor.next());
        // nextAny returns a. After skipCurrent and commit, next starts at b.
        StepCursor all = new StepCursor(List.of("a", "b"));
        assertEquals("a", all.nextAny());
        all.skipCurrent();
        all.commit();
        assertEquals("b", all.next());
        // Slices with a negative start, an end past the four items, or an empty range give null.
        assertNull(cursor.slice(-2, 2));
        assertNull(cursor.slice(1, 5));
        assertNull(cursor.slice(2, 2));
    }
}
