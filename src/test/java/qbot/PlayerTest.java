/*
 * Covers how players get into a game and how a captain runs the team: the game code or an entry
 * code, applying and being accepted, adding and removing players, handing over captaincy,
 * questions to an organizer, and how a task picture is sent. One bot process serves all four
 * tests. It is started with a setting pair that adds АВТОВЫХОД_ПОСЛЕ_СТОПА set to ДА, which the
 * entry-code test relies on. Each test keeps to its own chat ids and team name.
 */
package qbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** Jobs 7–10, 14 and 15: players form teams, the captain steers the team and asks questions. */
class PlayerTest {

    static BotProcess bot;

    @BeforeAll
    static void start() throws Exception {
        bot = new BotProcess("players", "[ОБЩИЙ_СТАРТ]\nНЕТ", "[ОБЩИЙ_СТАРТ]\nНЕТ\n[АВТОВЫХОД_ПОСЛЕ_СТОПА]\nДА").start();
    }

    @AfterAll
    static void stop() {
        bot.close();
    }

    @Test
    void theGameCodeLetsAPlayerCreateATeamOrApplyToOne() {
        bot.createTeam(3001, "ivan", "Совы");
        bot.say(3002, "petr", "пример");
        // After the game code the bot offers the existing teams as buttons, so Совы must be among
        // them.
        assertTrue(BotProcess.buttons(bot.expect(3002, "Вы вошли в игру. Выберите команду или создайте новую:")).contains("Совы"));
        bot.say(3002, "petr", "Совы");
        bot.expect(3002, "Вы подали заявку в команду Совы.");
        JsonNode request = bot.expect(3001, "petr подал(а) заявку на вступление в команду.");
        // Accept carries the applicant's chat id in hex (3002 is bba, giving AJbba), while
        // decline, DJ, carries none.
        assertEquals("AJ" + Long.toHexString(3002) + " DJ ", BotProcess.buttons(request));
        bot.press(3001, request.get("message_id").asInt(), "AJ" + Long.toHexString(3002));
        bot.expect(3001, "Игрок petr добавлен в команду.");
        bot.expect(3002, "Вас приняли в команду Совы!");
        bot.say(3003, "olga", "ПРИМЕР");
        bot.expect(3003, "Вы вошли в игру");
        bot.say(3003, "olga", "Филины");
        // A name that matches no team is refused; no team is created from it.
        bot.expect(3003, "Такой команды нет в списке.");
    }

    @Test
    void anEntryCodeNamesATeamThenAppliesToItAndIsSpentWhenTheTeamFinishes() {
        // One entry code serves twice: first it names a new team for anna, then for boris it files
        // a request to that same team.
        bot.say(3011, "anna", "SHOP-7K2M9QXA");
        bot.expect(3011, "Код принят!\nВведите название своей команды:");
        bot.say(3011, "anna", "Ежи");
        bot.expect(3011, "Команда \"Ежи\" принята в игру!");
        bot.say(3012, "boris", "SHOP-7K2M9QXA");
        bot.expect(3012, "Данный код использован для входа в команду Ежи.");
        bot.expect(3011, "boris подал(а) заявку на вступление в команду.");

        // the team plays through: the hidden code closes a level, the VIP level is skipped
        bot.say(3011, "anna", "Начать игру 🔦");
        bot.expect(3011, "Задание 1 из 2\nНайдите на площади два кода из трёх.");
        // СЛИВ closes level 1 at once, and with no VIP key the next task is 2 of 2.
        bot.say(3011, "anna", "СЛИВ");
        bot.expect(3011, "Задание 2 из 2\nСколько башен у крепости?");
        bot.say(3011, "anna", "Семь");
        bot.expect(3011, "СТОП ИГРА");
        // Once the game stops, anna is asked for an entry code again; this follows from the
        // setting added in start.
        bot.expect(3011, "Введите код входа в игру:");

        bot.say(3013, "vera", "SHOP-7K2M9QXA");
        // After Ежи has finished, the code is refused as used, even to a player who never used it.
        bot.expect(3013, "Код уже использован для входа.");
    }

    @Test
    void theCaptainAddsRemovesPlayersAndHandsOverCaptaincy() {
        bot.createTeam(3021, "gleb", "Лисы");
        // dina (3022) and egor (3023) both apply, so the captain has two requests to choose from.
        for (long chat = 3022; chat <= 3023; chat++) {
            String name = chat == 3022 ? "dina" : "egor";
            bot.say(chat, name, "ПРИМЕР");
            bot.expect(chat, "Вы вошли в игру");
            bot.say(chat, name, "Лисы");
            bot.expect(chat, "Вы подали заявку в команду Лисы.");
        }
        bot.say(3021, "gleb", "Команда ⭐");
        assertEquals("Добавить игрока ✅ Удалить игрока ❌ Назначить капитана 🔦 Назад 🔙 ", BotProcess.buttons(bot.expect(3021, "⚡")));
        bot.say(3021, "gleb", "Добавить игрока ✅");
        assertTrue(BotProcess.buttons(bot.expect(3021, "Выберите игрока, подавшего заявку")).contains("egor"));
        bot.say(3021, "gleb", "egor");
        bot.expect(3021, "Игрок egor добавлен в команду.");
        bot.expect(3023, "Вас приняли в команду Лисы!");
        // The add list stays open after egor, so typing dina adds her too. Назад leaves that list
        // before the remove menu is opened.
        bot.say(3021, "gleb", "dina");
        bot.expect(3021, "Игрок dina добавлен в команду.");
        bot.say(3021, "gleb", "Назад 🔙");
        bot.say(3021, "gleb", "Удалить игрока ❌");
        bot.say(3021, "gleb", "dina");
        bot.expect(3021, "Игрок dina исключен из команды.");
        bot.expect(3022, "Вас исключили из команды :(");
        bot.say(3021, "gleb", "Назад 🔙");
        bot.say(3021, "gleb", "Назначить капитана 🔦");
        bot.say(3021, "gleb", "egor");
        bot.expect(3021, "Права капитана переданы.");
        // Only egor's keyboard is checked for Команда ⭐, the captain's menu button.
        assertTrue(BotProcess.buttons(bot.expect(3023, "Вы назначены капитаном команды Лисы!")).contains("Команда ⭐"));
    }

    @Test
    void theCaptainStartsAsksTheObserverAndGetsTheTaskFileById() throws Exception {
        bot.loginOrganizer(3030);
        bot.createTeam(3031, "zoya", "Совята");
        bot.say(3031, "zoya", "Начать игру 🔦");
        bot.expect(3031, "Задание 1 из 2");
        assertEquals("map.png", bot.expectMethod(3031, "sendphoto").get("file").asText());
        bot.expect(3031, "Старт!");

        bot.say(3031, "zoya", "Вопросы ❓");
        bot.expect(3031, "Сообщение организатору:");
        // say returns the id of the question message, which the answers below must reply to.
        int question = bot.say(3031, "zoya", "Где фонтан?");
        bot.expect(3031, "Вопрос отправлен организатору.");
        JsonNode forward = bot.expect(3030, "Где фонтан?");
        assertEquals("forwardmessage", forward.get("method").asText());
        JsonNode header = bot.expect(3030, "Вопрос от команды Совята\nУровень \"Площадь\"");
        // The data is chat id, question id and forwarded copy's id, all in hex. For chat 3031 it
        // starts with bd7;.
        String ids = Long.toHexString(3031) + ";" + Integer.toHexString(question) + "#" + Integer.toHexString(forward.get("message_id").asInt());
        assertEquals("LY" + ids + " LN" + ids + " LA" + ids + " ", BotProcess.buttons(header));
        bot.press(3030, header.get("message_id").asInt(), "LY" + ids);
        // LY answers Да as a reply to the question, and the organizer then sees ОТВЕТ: Да. LA
        // instead waits for a typed answer.
        assertEquals(question, bot.expect(3031, "Да").get("reply_to_message_id").asInt());
        bot.expect(3030, "ОТВЕТ: Да");
        bot.press(3030, header.get("message_id").asInt(), "LA" + ids);
        bot.expect(3030, "Введите ответ:");
        bot.say(3030, "org", "У башни с часами");
        assertEquals(question, bot.expect(3031, "У башни с часами").get("reply_to_message_id").asInt());
        bot.expect(3030, "Ответ отправлен");
        // Отмена leaves question mode, so the next Задание is taken as a command, not as a
        // question.
        bot.say(3031, "zoya", "Отмена 🔙");

        // the file goes by its Telegram id while it is unchanged, and is uploaded again once changed
        bot.say(3031, "zoya", "Задание 🔦");
        bot.expect(3031, "Задание 1 из 2:");
        // Sent again while unchanged, the picture goes by the file id the Telegram side returned,
        // which starts with F.
        assertTrue(bot.expectMethod(3031, "sendphoto").get("file").asText().startsWith("F"));
        bot.console("save");
        bot.awaitOutput("Игра сохранена.");
        // Appending the file to itself changes its contents but keeps its name. After reload the
        // picture is sent by name again.
        Files.write(bot.dir.resolve("game_files/map.png"), Files.readAllBytes(bot.dir.resolve("game_files/map.png")), java.nio.file.StandardOpenOption.APPEND);
        bot.console("reload");
        bot.awaitOutput("Игровой сценарий успешно перезагружен.");
        bot.say(3031, "zoya", "Задание 🔦");
        bot.expect(3031, "Задание 1 из 2:");
        assertEquals("map.png", bot.expectMethod(3031, "sendphoto").get("file").asText());
    }
}
