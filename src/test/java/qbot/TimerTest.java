/*
 * Lets one team play while the timers run. The organizer opens the team's menu first, and its
 * buttons later show the current level's statistics after the sector has timed out, then the whole
 * game's after the level has moved on by itself.
 */
package qbot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** Job 12: hints, the sector timeout and the level timeout come at their times. */
class TimerTest {

    @Test
    void hintsComeInOrderThenTheSectorAndTheLevelTimeOutWithBonusPenaltyAndAutoCode() throws Exception {
        try (BotProcess bot = new BotProcess("timers",
                "[ВРЕМЯ]\n0:02:00", "[ВРЕМЯ]\n0:00:04",
                "[ТАЙМАУТ]\n0:10:00", "[ТАЙМАУТ]\n0:00:15",
                "[ТАЙМАУТ]\n0:03:00", "[ТАЙМАУТ]\n0:00:01",
                "[ШТРАФ_ТАЙМАУТА]\n0:03", "[ШТРАФ_ТАЙМАУТА]\n0:03\n[БОНУС_ТАЙМАУТА]\n0:01").start()) {
            bot.loginOrganizer(5000);
            bot.createTeam(5001, "ivan", "Совы");
            bot.say(5000, "org", "Команды ⭐");
            bot.say(5000, "org", "Совы");
            JsonNode teamMenu = bot.expect(5000, "Выберите действие для команды Совы:");
            int menu = teamMenu.get("message_id").asInt();
            // The first button's data is a three-letter action followed by the team's id, and that
            // id part is reused for TSL and TST.
            String hexId = BotProcess.buttons(teamMenu).split(" ")[0].substring(3);

            bot.say(5001, "ivan", "Начать игру 🔦");
            bot.say(5001, "ivan", "МОСТ");
            bot.expect(5001, "Сектор 1:");
            bot.expect(5001, "Подсказка 1:\nФонтан в центре площади.");
            // the sector timed out and entered its auto-code for the team
            bot.press(5000, menu, "TSL" + hexId);
            // ЛЕВ is listed as an auto-code after МОСТ even though the team never entered it.
            bot.expect(5000, "Статистика текущего уровня", "В т.ч. автокоды\nМОСТ\nЛЕВ");
            bot.expect(5001, "Подсказка 2:\nЧасы на башне.");
            bot.expect(5001, "Подсказка 3:\nЛев у входа в музей.");
            bot.expect(5001, "Задание 2 из 2");
            bot.press(5000, menu, "TST" + hexId);
            String stats = bot.expect(5000, "Статистика уровней игры").get("text").asText();
            // Level 1's statistics must show a timeout bonus and a penalty together.
            assertTrue(stats.contains("Уровень 1: Площадь\nВремя: 1") && stats.contains("Бонус: 1 м.\nШтраф: 18 м."), stats);
        }
    }
}
