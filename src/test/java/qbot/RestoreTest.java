/*
 * Uses one bot process object for three runs. First a game is played and stopped. A restart then
 * loads the save and carries on, and a restart under a scenario with another level count loads the
 * organizers only. The try-with-resources closes the process even when an assertion fails.
 */
package qbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 6, and stopdel of job 5: what a start brings back from the newest save. */
class RestoreTest {

    @Test
    void theNewestSaveBringsBackChatsOrganizersTeamsAndTimersOrOrganizersOnly() throws Exception {
        try (BotProcess bot = new BotProcess("restore", "[ПОДСКАЗКА1]\n[ВРЕМЯ]\n0:02:00", "[ПОДСКАЗКА1]\n[ВРЕМЯ]\n0:00:15")) {
            bot.start();
            bot.loginOrganizer(2001);
            bot.createTeam(2002, "ivan", "Совы");
            bot.say(2002, "ivan", "Начать игру 🔦");
            bot.expect(2002, "Старт!");
            bot.say(2002, "ivan", "ФОНТАН");
            bot.expect(2002, "Код принят!");
            bot.console("stop");
            bot.awaitOutput("Бот остановлен.");
            bot.awaitExit();

            bot.start();
            assertTrue(bot.output().contains("Сохранение '1.sav' успешно загружено."), bot.output());
            bot.say(2002, "ivan", "Задание 🔦");
            bot.expect(2002, "Найдите на площади два кода из трёх.");
            // The code accepted before the stop is still counted after the restart, and hint 1 is
            // among the task's messages.
            bot.expect(2002, "Принят 1 код");
            bot.expect(2002, "Подсказка 1:", "Фонтан в центре площади.");
            bot.say(2001, "org", "Статистика 📊");
            bot.expect(2001, "Статистика");
            bot.console("stop");
            bot.awaitOutput("Бот остановлен.");
            bot.awaitExit();

            // a save of another scenario brings back the organizers alone
            bot.changeScenario(OperatorTest.LODGE, "");
            bot.start();
            assertTrue(bot.output().contains("Ошибка: несоответствие количества уровней сохраненной игры! Будут загружены только админы."), bot.output());
            bot.say(2001, "org", "Назад 🔙");
            bot.expect(2001, "Главное меню организатора");
            bot.say(2002, "ivan", "Задание 🔦");
            // Teams were not loaded, so ivan must enter a game code again, while the organizer
            // still reaches his menu.
            bot.expect(2002, "Введите код входа в игру:");

            bot.console("stopdel");
            bot.awaitOutput("Файлы сохранений (*.sav) удалены.");
            // stopdel exits with status 0 and leaves no .sav file behind.
            assertEquals(0, bot.awaitExit());
            assertTrue(OperatorTest.saves(bot).isEmpty());
        }
    }
}
