/*
 * Runs one bot for the whole class, with the scenario switched to a common start and to automatic
 * exit after a stop. The tests follow @Order and build on each other's state. Выдры is created
 * with Anna's code in the first test and Бобры in the second. teamMenu and beavers are set in the
 * fifth test and reused in the seventh. Every person writes from a fixed chat id, org() being the
 * organizer in ORG, and menus are compared through BotProcess.buttons as one space-separated
 * string.
 */
package qbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Jobs 16–23 and the common start of job 10: a manager and the organizers, with the common start
 * on. The tests run in order on one game: Выдры and Бобры play, Ежи is deleted before the start.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OrganizerTest {

    /**
     * Each id is a separate chat with one person in it. A message is checked only in the chat it
     * was sent to.
     */
    static final long MANAGER = 6001, OTTERS = 6002, ORG = 6011, ORG2 = 6012, BEAVERS = 6013, HEDGEHOGS = 6014;
    static BotProcess bot;
    static int teamMenu;
    /**
     * The team's id, taken from callback data in the fifth test. The seventh test reuses it after
     * a reset and a stop, so the id survives both.
     */
    static String beavers;

    @BeforeAll
    static void start() throws Exception {
        // The replacement turns the common start on and adds АВТОВЫХОД_ПОСЛЕ_СТОПА right after it.
        bot = new BotProcess("organizers", "[ОБЩИЙ_СТАРТ]\nНЕТ", "[ОБЩИЙ_СТАРТ]\nДА\n[АВТОВЫХОД_ПОСЛЕ_СТОПА]\nДА").start();
    }

    @AfterAll
    static void stop() {
        bot.close();
    }

    static void org(String text) {
        bot.say(ORG, "org", text);
    }

    @Test
    @Order(1)
    void aManagerLogsInWithHisPasswordAndSeesTheCodesOfHisPrefix() {
        // The name alone only brings the entry-code prompt. Sending the manager's password is what
        // opens the menu.
        bot.say(MANAGER, "anna", "Анна");
        bot.expect(MANAGER, "Введите код входа в игру:");
        bot.say(MANAGER, "anna", "anna-2026");
        assertEquals("Использованные коды Активные коды Выход ❌ ", BotProcess.buttons(bot.expect(MANAGER, "Здравствуйте, Анна!")));
        bot.say(MANAGER, "anna", "Активные коды");
        String active = bot.expect(MANAGER, "Активные входные коды:").get("text").asText();
        // Only codes with Anna's SHOP- prefix are listed, two before any is used.
        assertTrue(active.contains("SHOP-7K2M9QXA\nSHOP-3F8D1ZLB\nИтого: 2"), active);
        // The code is followed at once by the team name: entering a code leads straight to
        // creating a team.
        bot.say(OTTERS, "olga", "SHOP-3F8D1ZLB");
        bot.say(OTTERS, "olga", "Выдры");
        bot.expect(OTTERS, "Команда \"Выдры\" принята в игру!");
        bot.say(MANAGER, "anna", "Использованные коды");
        bot.expect(MANAGER, "Использованные входные коды:\nSHOP-3F8D1ZLB (команда Выдры, создана");
        bot.say(MANAGER, "anna", "Выход ❌");
        bot.expect(MANAGER, "Введите код входа в игру:");
    }

    @Test
    @Order(2)
    void anOrganizerLogsInAndOnLeavingHandsHisTeamsToAnother() {
        assertEquals("Игра 🔦 Команды ⭐ Статистика 📊 Вопросы ❓ Скрипт📃 Входные коды Выход ❌ ",
                BotProcess.buttons(bot.loginOrganizer(ORG)));
        bot.createTeam(BEAVERS, "boris", "Бобры");
        // ORG leaves while ORG2 is logged in, so both teams ORG answered pass to ORG2.
        bot.loginOrganizer(ORG2);
        org("Вопросы ❓");
        bot.expect(ORG, "Вы отвечаете на вопросы следующих команд: Выдры, Бобры.");
        org("Назад 🔙");
        org("Выход ❌");
        bot.expect(ORG, "Введите код входа в игру:");
        bot.say(ORG2, "org2", "Вопросы ❓");
        bot.expect(ORG2, "Вы отвечаете на вопросы следующих команд: Выдры, Бобры.");
    }

    @Test
    @Order(3)
    void anOrganizerChoosesTheTeamsWhoseQuestionsHeAnswers() {
        bot.loginOrganizer(ORG);
        org("Вопросы ❓");
        // After logging in again, ORG answers for no team until he picks one.
        bot.expect(ORG, "Вы отвечаете на вопросы следующих команд: (нет).");
        org("Выдры");
        bot.expect(ORG, "Вы отвечаете на вопросы следующих команд: Выдры.");
        org("Назад 🔙");
        bot.expect(ORG, "Главное меню организатора");
    }

    @Test
    @Order(4)
    void theGameMenuDeletesATeamNotStartedAndStartsTheGameForAll() throws Exception {
        bot.createTeam(HEDGEHOGS, "egor", "Ежи");
        // With the common start on, a code sent before the organizer starts the game is refused.
        bot.say(BEAVERS, "boris", "ФОНТАН");
        bot.expect(BEAVERS, "Игра еще не началась");
        org("Команды ⭐");
        org("Ежи");
        JsonNode menu = bot.expect(ORG, "Выберите действие для команды Ежи:");
        // Callback data is a three-letter action followed by the team id. substring(3) strips the
        // action, so the id can be put after any other action.
        String hedgehogs = BotProcess.buttons(menu).split(" ")[0].substring(3);
        // The delete action is the last button and appears only for a team that has not started.
        // After the start, the menu of Бобры has none.
        assertTrue(BotProcess.buttons(menu).endsWith("TDL" + hedgehogs + " "));
        bot.press(ORG, menu.get("message_id").asInt(), "TDL" + hedgehogs);
        assertEquals("TDY" + hedgehogs + " TDN" + hedgehogs + " ", BotProcess.buttons(bot.expect(ORG, "Удалить команду 'Ежи' из игры?")));
        bot.press(ORG, menu.get("message_id").asInt(), "TDY" + hedgehogs);
        bot.expect(ORG, "Команда 'Ежи' удалена.");
        // The deleted team's chat falls back to the entry-code prompt.
        bot.expect(HEDGEHOGS, "Введите код входа в игру:");
        org("Назад 🔙");

        org("Игра 🔦");
        assertEquals("Старт 🔦 Стоп-игра 🏁 Сброс ⛔ Сохранение 🎲 Назад 🔙 ", BotProcess.buttons(bot.expect(ORG, "Меню управления игрой")));
        bot.expect(ORG, "Участвуют следующие команды:\nВыдры (1 игрок)\nБобры (1 игрок)");
        org("Старт 🔦");
        bot.expect(ORG, "Игра началась!");
        bot.expect(OTTERS, "Задание 1 из 2");
        bot.expect(BEAVERS, "Задание 1 из 2");
        // A save from the console gives the Save button a file to send.
        bot.console("save");
        bot.awaitOutput("Игра сохранена.");
        org("Игра 🔦");
        org("Сохранение 🎲");
        assertEquals("Последнее сохранение игры", bot.expectMethod(ORG, "senddocument").get("text").asText());
        org("Назад 🔙");
    }

    @Test
    @Order(5)
    void aTeamsMenuShowsStatisticsMessagesTheCaptainEntersCodesAndGivesBonusAndPenalty() {
        org("Команды ⭐");
        assertEquals("Финишировали 🏁 Назад 🔙 Выдры Бобры ", BotProcess.buttons(bot.expect(ORG, "Команды, участвующие в игре")));
        org("Бобры");
        JsonNode menu = bot.expect(ORG, "Выберите действие для команды Бобры:");
        // Presses in the fifth and seventh tests go to this message, and the team id comes from
        // its first button.
        teamMenu = menu.get("message_id").asInt();
        beavers = BotProcess.buttons(menu).split(" ")[0].substring(3);
        assertFalse(BotProcess.buttons(menu).contains("TDL"));
        bot.press(ORG, teamMenu, "TSL" + beavers);
        bot.expect(ORG, "Статистика текущего уровня\nУровень: Площадь");

        bot.press(ORG, teamMenu, "TMG" + beavers);
        bot.expect(ORG, "Сообщение капитану команды Бобры:");
        org("Соберитесь у входа");
        bot.expect(BEAVERS, "Сообщение организатора\nСоберитесь у входа");

        bot.press(ORG, teamMenu, "TCE" + beavers);
        bot.expect(ORG, "Введите код(ы) команды Бобры:");
        // ФОНТАН and then ЧАСЫ finish the first level, so the team gets the second task.
        org("ФОНТАН");
        bot.expect(ORG, "Код принят!");
        org("ЧАСЫ");
        bot.expect(BEAVERS, "Задание 2 из 2");
        org("Отмена 🔙");
        bot.expect(ORG, "Ввод кодов отменен");

        bot.press(ORG, teamMenu, "TBN" + beavers);
        // Five with no colon is refused, as parseDuration does. 0:05 is accepted, and then the
        // level name is asked for until it exists.
        org("5");
        bot.expect(ORG, "Неверный формат бонусного времени! Введите повторно:");
        org("0:05");
        org("Башня");
        bot.expect(ORG, "Уровень не найден! Введите повторно:");
        org("Площадь");
        bot.expect(ORG, "Команде Бобры назначен бонус 5 м. на уровне Площадь");
        bot.press(ORG, teamMenu, "TPN" + beavers);
        org("1:00");
        org("Финал");
        // The penalty is on the level the team is now on, and the statistics show both amounts.
        bot.expect(ORG, "Команде Бобры назначен штраф 1 ч. на уровне Финал");
        bot.press(ORG, teamMenu, "TST" + beavers);
        String stats = bot.expect(ORG, "Статистика уровней игры").get("text").asText();
        assertTrue(stats.contains("Уровень 1: Площадь\nВремя: ") && stats.contains("Бонус: 5 м.") && stats.contains("Штраф: 1 ч."), stats);
    }

    @Test
    @Order(6)
    void theOverallResultsPutTheTeamFurthestAlongFirstAndTheLogGoesAsAFile() {
        org("Назад 🔙");
        org("Статистика 📊");
        org("Общие итоги 📊");
        String stats = bot.expect(ORG, "Статистика игры:").get("text").asText();
        // Бобры, now on the second level Финал, is listed before Выдры, still on Площадь.
        assertTrue(stats.indexOf("Команда Бобры\nУровень: Финал") < stats.indexOf("Команда Выдры\nУровень: Площадь"), stats);
        org("Лог 📃");
        assertEquals("qbot.log", bot.expectMethod(ORG, "senddocument").get("file").asText());
        org("Назад 🔙");
        // while a game runs the script menu asks the password first
        org("Скрипт📃");
        bot.expect(ORG, "Подтвердите пароль организатора:");
        org("не тот");
        bot.expect(ORG, "Неверный пароль");
    }

    @Test
    @Order(7)
    void resetAndStopGameAskThePasswordAndStoppedTeamsAreFinished() {
        org("Игра 🔦");
        org("Сброс ⛔");
        bot.expect(ORG, "Введите пароль организатора для подтверждения:");
        // The reset puts the teams back to not started, so the start below gives the first task
        // again.
        org("org-2026");
        bot.expect(ORG, "Выполнен общий сброс.");
        bot.say(BEAVERS, "boris", "Задание 🔦");
        bot.expect(BEAVERS, "Игра еще не началась");
        org("Старт 🔦");
        bot.expect(BEAVERS, "Задание 1 из 2");
        bot.say(BEAVERS, "boris", "Время ⏳");
        int time = bot.expect(BEAVERS, "Время уровня").get("message_id").asInt();
        // RH asks for the first hint early and shows its penalty. RHY confirms it and the hint is
        // sent.
        bot.press(BEAVERS, time, "RH");
        bot.expect(BEAVERS, "За 1-ю подсказку будет");
        bot.press(BEAVERS, time, "RHY");
        bot.expect(BEAVERS, "Подсказка 1:");
        org("Игра 🔦");
        org("Стоп-игра 🏁");
        org("не тот");
        bot.expect(ORG, "Неверный пароль");
        // After the wrong password the command must be chosen again before the right one is taken.
        org("Стоп-игра 🏁");
        org("org-2026");
        bot.expect(ORG, "Стоп-игра.");
        bot.expect(BEAVERS, "СТОП ИГРА");
        // With automatic exit on, the stopped team's chat goes back to the entry-code prompt.
        bot.expect(BEAVERS, "Введите код входа в игру:");
        org("Назад 🔙");
        org("Команды ⭐");
        org("Финишировали 🏁");
        JsonNode finished = bot.expect(ORG, "Команды, завершившие игру:");
        // The finished team's button label holds its name and a parenthesized suffix. The regex
        // takes the whole label so it can be sent back as text.
        java.util.regex.Matcher button = java.util.regex.Pattern.compile("Бобры \\([^)]*\\)").matcher(BotProcess.buttons(finished));
        assertTrue(button.find(), BotProcess.buttons(finished));
        String name = button.group();
        org(name);
        JsonNode menu = bot.expect(ORG, "Выберите действие для команды " + name);
        bot.press(ORG, menu.get("message_id").asInt(), "TST" + beavers);
        // the stop adds the level's 15 minutes to the early hint's penalty (7 minutes, less the seconds gone)
        String stats = bot.expect(ORG, "Команда Бобры\nСтатистика уровней игры", "Итог игры (не финишировали)").get("text").asText();
        assertTrue(stats.contains("Площадь\nВремя: 10 м.\nБонус: 0 сек.\nШтраф: 21 м."), stats);
        org("Назад 🔙");
        org("Назад 🔙");
        bot.expect(ORG, "Главное меню организатора");
    }

    @Test
    @Order(8)
    void theScriptMenuReloadsSendsTheScriptAndManagesTheGameFiles() throws Exception {
        org("Скрипт📃");
        assertEquals("Перезагрузка 🔵 Загрузка/сброс 🔴 Скачать скрипт 📃 Игровые файлы 🎲 Назад 🔙 ", BotProcess.buttons(bot.expect(ORG, "Управление сценарием")));
        org("Перезагрузка 🔵");
        bot.expect(ORG, "Игровой сценарий успешно перезагружен.");
        org("Скачать скрипт 📃");
        JsonNode script = bot.expectMethod(ORG, "senddocument");
        assertEquals("Игровой скрипт", script.get("text").asText());
        assertEquals("game_script.cfg", script.get("file").asText());
        org("Игровые файлы 🎲");
        // At this point map.png is the only file in game_files.
        bot.expect(ORG, "Файлы в папке game_files:\nmap.png");
        bot.expect(ORG, "Введите имя удаляемого файла или загрузите новый файл:");
        // An uploaded document lands in game_files under its own name.
        bot.sendDocument(ORG, "org", "note.txt", "заметка".getBytes(StandardCharsets.UTF_8));
        bot.expect(ORG, "Файлы в папке game_files:", "note.txt");
        assertEquals("заметка", Files.readString(bot.dir.resolve("game_files/note.txt")));
        org("Предзагрузка 🔨");
        assertEquals("note.txt", bot.expectMethod(ORG, "senddocument").get("file").asText());
        bot.expect(ORG, "Загрузка файлов завершена!");
        // Typing a file's name deletes it. Typing it a second time finds nothing.
        org("note.txt");
        bot.expect(ORG, "Файл удален");
        org("note.txt");
        bot.expect(ORG, "Указанный файл не найден");
        byte[] changed = Files.readString(bot.dir.resolve("game_script.cfg")).replace("Сколько башен", "Сколько ворот").getBytes(StandardCharsets.UTF_8);
        // A document named game_script.cfg replaces the scenario instead of going into game_files.
        // It is loaded by Загрузка/сброс below, which also resets the game.
        bot.sendDocument(ORG, "org", "game_script.cfg", changed);
        bot.expect(ORG, "Файл сценария заменен");
        org("Назад 🔙");
        org("Загрузка/сброс 🔴");
        bot.expect(ORG, "Игровой сценарий успешно перезагружен, выполнен общий сброс.");
        assertTrue(Files.readString(bot.dir.resolve("game_script.cfg")).contains("Сколько ворот"));
        org("Назад 🔙");
    }

    @Test
    @Order(9)
    void theEntryCodesMenuListsCodesAndGeneratesNewOnes() throws Exception {
        org("Входные коды");
        assertEquals("Использованные коды Активные коды Генератор Назад 🔙 ", BotProcess.buttons(bot.expect(ORG, "Входные коды")));
        org("Использованные коды");
        org("Все коды");
        bot.expect(ORG, "Использованные входные коды:\nSHOP-3F8D1ZLB (команда Выдры");
        org("Назад 🔙");
        org("Активные коды");
        org("Анна");
        // Only one of Anna's two codes is still active, since Выдры used the other.
        bot.expect(ORG, "Активные входные коды:\nSHOP-7K2M9QXA\nИтого: 1");
        org("Назад 🔙");
        org("Генератор");
        org("Анна");
        bot.expect(ORG, "Введите количество генерируемых кодов (от 1 до 200):");
        // 201 is outside 1 to 200, so the same prompt comes back.
        org("201");
        bot.expect(ORG, "Введите количество генерируемых кодов (от 1 до 200):");
        org("3");
        String codes = bot.expect(ORG, "Сгенерированные входные коды:").get("text").asText();
        String[] lines = codes.split("\n");
        // The reply has a header line plus one line per code: 1 + 3 = 4.
        assertEquals(4, lines.length, codes);
        String file = Files.readString(bot.dir.resolve("entry_codes.cfg"));
        // Each new code is SHOP- followed by eight characters from 1–9 and A–Z, and it is written
        // to entry_codes.cfg.
        for (int i = 1; i < 4; i++) assertTrue(lines[i].matches("SHOP-[1-9A-Z]{8}") && file.contains(lines[i]), codes);
    }
}
