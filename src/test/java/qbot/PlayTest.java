/*
 * Runs one bot process for the whole class and plays a game through its chats. Each step writes a
 * message or presses a button, then waits for the bot's answer in a chosen chat. Both tests share
 * that process and its game state, so each uses its own chat ids (4001–4002 and 4011) and its own
 * team name.
 */
package qbot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** Jobs 11 and 13: a team plays the example scenario and looks at its task, time and codes. */
class PlayTest {

    static BotProcess bot;

    @BeforeAll
    static void start() throws Exception {
        bot = new BotProcess("play").start();
    }

    @AfterAll
    static void stop() {
        bot.close();
    }

    @Test
    void aTeamPlaysEveryKindOfCodeThroughToTheEnd() {
        // ivan creates Совы, so he is the one who receives petr's request and gets the captain's
        // buttons later on.
        bot.createTeam(4001, "ivan", "Совы");
        bot.say(4002, "petr", "ПРИМЕР");
        bot.say(4002, "petr", "Совы");
        // The button data is AJ followed by petr's chat id in lower-case hex, so 4002 gives AJfa2.
        bot.press(4001, bot.expect(4001, "petr подал(а) заявку").get("message_id").asInt(), "AJ" + Long.toHexString(4002));
        bot.expect(4002, "Вас приняли в команду Совы!");
        bot.say(4001, "ivan", "Начать игру 🔦");
        bot.expect(4002, "Задание 1 из 2\nНайдите на площади два кода из трёх.");
        // Starting the game also sends petr the first task, together with its picture.
        bot.expectMethod(4002, "sendphoto");

        // level codes count up to КОЛИЧЕСТВО_КОДОВ; a player's code is told to the captain
        int code = bot.say(4002, "petr", "ФОНТАН");
        // The acceptance replies to petr's own message: say returns that message's id, and the
        // answer carries it as reply_to_message_id.
        assertEquals(code, bot.expect(4002, "Код принят!").get("reply_to_message_id").asInt());
        bot.expect(4001, "Код ФОНТАН принят!\nОтправил(а) petr");
        // The lower-case repeat counts as the same code, so code matching ignores case.
        bot.say(4002, "petr", "фонтан");
        bot.expect(4002, "Код уже принят.");
        bot.say(4002, "petr", "КАМЕНЬ");
        bot.expect(4002, "Неверный код.");
        bot.say(4001, "ivan", "ГОЛУБЬ");
        bot.expect(4001, "Код принят! Бонус 1 м.");
        bot.say(4001, "ivan", "СКАМЬЯ");
        bot.expect(4001, "Код принят! Бонус 30 сек.");
        // The hint tied to СКАМЬЯ reaches petr too, not only ivan who entered the code.
        bot.expect(4002, "Подсказка:\nЧасы видны с любой скамьи.");
        bot.say(4001, "ivan", "ФОНАРЬ");
        bot.expect(4001, "Фонарь здесь ни при чём.");
        // ФОНАРЬ gives its message again on the second try, not "already accepted", and it is not
        // among the five codes counted below.
        bot.say(4001, "ivan", "ФОНАРЬ");
        bot.expect(4001, "Фонарь здесь ни при чём.");

        // a sector opens by its start code and closes by its own code
        bot.say(4001, "ivan", "ПЕРИЛА");
        bot.expect(4001, "Неверный код.");
        bot.say(4001, "ivan", "МОСТ");
        bot.expect(4002, "Сектор 1:\nСектор у моста: найдите код на перилах.");
        bot.say(4001, "ivan", "МОСТ");
        bot.expect(4001, "Код уже принят. Повтор задания сектора:");
        bot.say(4001, "ivan", "ПЕРИЛА");
        bot.expect(4001, "Сектор 1 закрыт! Бонус 2 м.");

        // job 13: task, accepted codes with Показать / Скрыть / Легенда, time and an early hint
        bot.say(4001, "ivan", "Задание 🔦");
        bot.expect(4001, "Задание 1 из 2:");
        // Five codes are counted: the three level codes ФОНТАН, ГОЛУБЬ and СКАМЬЯ, plus the
        // sector's МОСТ and ПЕРИЛА. КАМЕНЬ and ФОНАРЬ are not counted.
        JsonNode codes = bot.expect(4001, "Принято 5 кодов");
        assertEquals("SC ", BotProcess.buttons(codes));
        // SC, CL and HC all act on the same codes message. SC shows the codes by level and sector,
        // CL shows the legend, and HC goes back to the short count.
        bot.press(4001, codes.get("message_id").asInt(), "SC");
        JsonNode detailed = bot.expect(4001, "Принято 5 кодов\nУР(3): ФОНТАН, ГОЛУБЬ, СКАМЬЯ\nC1(2): МОСТ [\u0421], ПЕРИЛА");
        assertEquals("HC CL ", BotProcess.buttons(detailed));
        bot.press(4001, codes.get("message_id").asInt(), "CL");
        bot.expect(4001, "УР: - коды уровня");
        bot.press(4001, codes.get("message_id").asInt(), "HC");
        assertEquals("SC ", BotProcess.buttons(bot.expect(4001, "Принято 5 кодов")));

        bot.say(4002, "petr", "Время ⏳");
        assertEquals("UT ", BotProcess.buttons(bot.expect(4002, "Время уровня\nПрошло:", "До 1-й подсказки:", "Осталось:")));
        bot.say(4001, "ivan", "Время ⏳");
        JsonNode time = bot.expect(4001, "Время уровня");
        assertEquals("UT RH ", BotProcess.buttons(time));
        bot.press(4001, time.get("message_id").asInt(), "RH");
        // RH first asks for confirmation. RHN returns to the time view, while RHY sends hint 1 to
        // petr and moves ivan's countdown on to hint 2.
        assertEquals("RHY RHN ", BotProcess.buttons(bot.expect(4001, "За 1-ю подсказку будет \nштраф")));
        bot.press(4001, time.get("message_id").asInt(), "RHN");
        bot.expect(4001, "До 1-й подсказки:");
        bot.press(4001, time.get("message_id").asInt(), "RH");
        bot.press(4001, time.get("message_id").asInt(), "RHY");
        bot.expect(4002, "Подсказка 1:\nФонтан в центре площади.");
        bot.expect(4001, "До 2-й подсказки:");

        // the level closes; Ложа is only for VIP keys; the answer buttons end the game
        bot.say(4002, "petr", "ЧАСЫ");
        // ЧАСЫ closes level 1. This team has no VIP key, so it never sees the Ложа level and this
        // task is 2 of 2.
        JsonNode finale = bot.expect(4002, "Задание 2 из 2\nСколько башен у крепости?");
        assertEquals("Три Семь ", BotProcess.buttons(finale));
        // Sending the text of the Семь button ends the game. Afterwards even the same answer only
        // gets Игра завершена.
        bot.say(4002, "petr", "Семь");
        bot.expect(4002, "СТОП ИГРА");
        bot.expect(4002, "Эту игру провел");
        bot.say(4002, "petr", "СЕМЬ");
        bot.expect(4002, "Игра завершена");
    }

    @Test
    void onlyATeamWithAVipKeyPlaysTheVipLevel() {
        // The VIP key takes the place of the game code, and the next message names the team, which
        // then sees three levels.
        bot.say(4011, "vip", "VIP-5H6T2WRC");
        bot.say(4011, "vip", "Ложи");
        bot.expect(4011, "Команда \"Ложи\" принята в игру!");
        bot.say(4011, "vip", "Начать игру 🔦");
        bot.expect(4011, "Задание 1 из 3");
        bot.say(4011, "vip", "СЛИВ");
        bot.expect(4011, "Задание 2 из 3\nТолько для гостей с VIP-кодом.");
        bot.say(4011, "vip", "ЛОЖА");
        bot.expect(4011, "Задание 3 из 3");
    }
}
