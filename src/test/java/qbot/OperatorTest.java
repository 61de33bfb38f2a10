/*
 * Runs the bot through BotProcess as its operator does, each test in its own working folder copied
 * from example/. The first two tests cover startup without bot.cfg and with a broken scenario. One
 * long run then covers reload, autosave, restart, numbered saves, help and stop. Results are read
 * from the console output and from the files the bot writes in that folder.
 */
package qbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Jobs 1–5: the operator starts the bot and steers it from the console. */
class OperatorTest {

    /**
     * changeScenario asserts that the example scenario contains this text exactly. Replacing it
     * with an empty string removes a whole level, which reload must refuse.
     */
    static final String LODGE = "[УРОВЕНЬ]\n[НАЗВАНИЕ]\nЛожа\n[ПРЕФИКС_ВХОДНОГО_КОДА]\nVIP-\n[ЗАДАНИЕ]\n[ТЕКСТ]\n"
            + "Только для гостей с VIP-кодом.\n[/ТЕКСТ]\n[/ЗАДАНИЕ]\n[КОДЫ]\nЛОЖА\n[/КОДЫ]\n[/УРОВЕНЬ]\n";

    /**
     * Sorted file names under saves/. The set is empty until the bot first creates that folder,
     * because BotProcess does not copy it from example/.
     */
    static Set<String> saves(BotProcess bot) throws Exception {
        Set<String> names = new TreeSet<>();
        Path dir = bot.dir.resolve("saves");
        if (Files.isDirectory(dir)) try (Stream<Path> files = Files.list(dir)) {
            files.forEach(f -> names.add(f.getFileName().toString()));
        }
        return names;
    }

    @Test
    void withoutBotCfgTheStartSaysSoAndExits() throws Exception {
        try (BotProcess bot = new BotProcess("operator-no-config")) {
            Files.delete(bot.dir.resolve("bot.cfg"));
            // Waits for the missing-file message instead of the connection message, because this
            // bot never connects.
            bot.start("Файл конфигурации не найден.");
            bot.awaitOutput("Ошибка при загрузке параметров запуска бота. Завершение работы.");
            // Even this failed start ends with exit code 0.
            assertEquals(0, bot.awaitExit());
        }
    }

    @Test
    void aFaultyScenarioIsReportedWithItsLineAndOrganizersStillGetIn() throws Exception {
        // Raising КОЛИЧЕСТВО_КОДОВ from 2 to 4 makes the level invalid, while the rest of the
        // example stays as it is.
        try (BotProcess bot = new BotProcess("operator-faulty", "[КОЛИЧЕСТВО_КОДОВ]\n2", "[КОЛИЧЕСТВО_КОДОВ]\n4")) {
            List<String> lines = Files.readAllLines(bot.dir.resolve("game_script.cfg"));
            bot.start();
            String out = bot.output();
            // indexOf counts from 0, so +1 gives the file line that the message reports.
            assertTrue(out.contains("(параметр КОЛИЧЕСТВО_КОДОВ на строке " + (lines.indexOf("[КОЛИЧЕСТВО_КОДОВ]") + 1) + ")"), out);
            assertTrue(out.contains("ОШИБКА СИНТАКСИСА уровня (строка " + (lines.indexOf("[УРОВЕНЬ]") + 1) + ")"), out);
            assertTrue(out.contains("ОШИБКА! Игровой сценарий не загружен."), out);
            // With no scenario loaded, the game code is answered with the entry-code prompt, but
            // organizer login still works.
            bot.say(1001, "ivan", "ПРИМЕР");
            bot.expect(1001, "Введите код входа в игру:");
            bot.loginOrganizer(1002);
        }
    }

    @Test
    void theConsoleStartsReloadsRestartsSavesAndStopsTheBot() throws Exception {
        try (BotProcess bot = new BotProcess("operator")) {
            // job 1: what start loads, then the console commands
            bot.start();
            String out = bot.output();
            // Entries from the start report: three entry codes, Anna's prefix, the scenario and
            // the command list.
            for (String loaded : new String[] {"Загружено входных кодов: 3", "Менеджер Анна, префикс кодов SHOP-",
                    "Игровой сценарий успешно загружен.", "Доступные команды:", "stopdel - "})
                assertTrue(out.contains(loaded), out);

            // A team starts and has one code accepted, so the reload below has progress to keep.
            bot.createTeam(1010, "ivan", "Совы");
            bot.say(1010, "ivan", "Начать игру 🔦");
            bot.expect(1010, "Старт!");
            bot.say(1010, "ivan", "ФОНТАН");
            bot.expect(1010, "Код принят!");

            // job 2: a changed text is taken and the progress kept; a changed level count is refused
            bot.changeScenario("Найдите на площади два кода из трёх.", "Найдите на площади два кода.");
            bot.console("reload");
            bot.awaitOutput("Игровой сценарий успешно перезагружен.");
            bot.say(1010, "ivan", "Задание 🔦");
            bot.expect(1010, "Найдите на площади два кода.");
            // The code accepted before the reload is still counted.
            bot.expect(1010, "Принят 1 код");
            bot.changeScenario(LODGE, "");
            bot.console("reload");
            bot.awaitOutput("ВНИМАНИЕ! Измененный сценарий не может быть загружен без перезапуска игры.");

            // job 4: a change is saved 15 s later without a word from the operator
            long until = System.currentTimeMillis() + 20_000;
            while (saves(bot).isEmpty() && System.currentTimeMillis() < until) BotProcess.pause(200);
            // Polling for up to 20 s leaves a margin over the 15 s delay before the automatic
            // save.
            assertTrue(!saves(bot).isEmpty(), "no save 15 s after the team started");

            // job 3: restart loads the scenario again and resets the teams
            bot.console("restart");
            // After restart the team exists but its game is reset to not started.
            bot.awaitOutput("Игровой сценарий успешно перезагружен, выполнен общий сброс.");
            bot.say(1010, "ivan", "Задание 🔦");
            bot.expect(1010, "Игра еще не началась");

            // job 4: save writes the next numbered file; past fifteen saves the newest five stay
            for (int i = 100; i < 116; i++) Files.write(bot.dir.resolve("saves/" + i + ".sav"), new byte[0]);
            // With sixteen empty files numbered 100 to 115 in place, save writes 116, one above
            // the highest number, and the old files are pruned to 111–115.
            bot.console("save");
            bot.awaitOutput("Игра сохранена.");
            assertEquals(Set.of("111.sav", "112.sav", "113.sav", "114.sav", "115.sav", "116.sav"), saves(bot));

            // job 5: anything else prints the commands; stop saves, disconnects, keeps the file ids
            bot.console("help");
            bot.awaitOutput("Неизвестная команда. Доступны следующие команды:");
            bot.console("stop");
            bot.awaitOutput("Игра сохранена.");
            bot.awaitOutput("Бот отключен от сервера.");
            bot.awaitOutput("Бот остановлен.");
            assertEquals(0, bot.awaitExit());
            // Stopping saves once more under the next number, 117.
            assertTrue(saves(bot).contains("117.sav"));
            // Stopping writes fids.bin into game_files, which BotProcess excluded when it built
            // the folder.
            assertTrue(Files.exists(bot.dir.resolve("game_files/fids.bin")));
        }
    }
}
