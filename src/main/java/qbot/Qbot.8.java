package qbot;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.telegram.telegrambots.bots.DefaultBotOptions;
import org.telegram.telegrambots.meta.api.methods.ActionType;
import org.telegram.telegrambots.meta.api.methods.send.SendChatAction;
import org.telegram.telegrambots.meta.api.methods.send.SendDocument;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.InputFile;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.ReplyKeyboard;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.ReplyKeyboardMarkup;

public class Qbot {
    static final Logger logger = LogManager.getLogger(Qbot.class);
    public static final File workDir = new File(".");
    public static final File gameFilesDir = new File(workDir, "game_files");
    public static String botUsername;
    public static String botToken2;
    public static DefaultBotOptions.ProxyType proxyType = DefaultBotOptions.ProxyType.NO_PROXY;
    public static String proxyHost;
    public static String gameEntryCode = "";
    public static final ArrayList<String> entryCodes = new ArrayList<>();
    public static boolean autoStart = true;
    public static boolean allowRetry = false;
    public static int proxyPort = 0;
    private static final ConcurrentHashMap<Long, Integer> chatLevels = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Long, AdminState> adminStates = new ConcurrentHashMap<>();
    private static final ArrayList<SellsManager> managers2 = new ArrayList<>();

    public static final class MessageSender extends MenuBase {
        final ReplyKeyboardMarkup mainMenu;
        final ReplyKeyboardMarkup captainMenu;
        final ReplyKeyboardMarkup playerMenu;
        final InlineKeyboardMarkup levelInlineMenu;
        final InlineKeyboardMarkup hintInlineMenu;
        final ReplyKeyboardMarkup gameMenu;
        private final ReplyKeyboardMarkup adminMenu;
        private final ReplyKeyboardMarkup cancelMenu;
        private final ReplyKeyboardMarkup scriptMenu;
        private final ReplyKeyboardMarkup statsMenu;
        private final InlineKeyboardMarkup acceptInlineMenu;
        final InlineKeyboardMarkup observerInlineMenu;

        /**
         * Dispatches an admin's text by menu state in the range 100 to 120 or 200 to 202. Each
         * branch either changes the state through setState or setAdminState and sends that state's
         * keyboard, or stays in the current state and redisplays its keyboard. A state that is not
         * listed sends nothing.
         */
        private void handleAdminAction(final Long chatId, Integer messageId, final String message, final int state) {
            ReplyKeyboard keyboard;
            switch (state) {
                case 100:
                    switch (message) {
                        case "Игра 🔦": {
                            // The state changes to 101 before the team list is sent, so the reply
                            // keyboard belongs to the game menu. The list itself carries the
                            // inline accept menu.
                            sendHtml(chatId, "Меню управления игрой", setState(chatId, 101));
                            ArrayList<String> teams = Team.listTeamNames();
                            StringBuilder sb = new StringBuilder("<b>Участвуют следующие команды:</b>");
                            for (String teamName : teams) {
                                sb.append("\n").append(teamName);
                            }

                            sendHtml(chatId, sb.toString(), acceptInlineMenu);
                            return;
                        }
                        case "Команды ⭐":
                            sendHtml(chatId, "Команды, участвующие в игре", setState(chatId, 102));
                            return;
                        case "Скрипт📃":
                            // The password is skipped when no script is loaded, or when auto-start
                            // is on and nobody has started yet. In any other case, script actions
                            // could interrupt a running game, so state 200 asks for confirmation
                            // first.
                            if (!scriptLoaded || autoStart && !gameStarted) {
                                sendHtml(chatId, "Управление сценарием", setState(chatId, 201));
                                return;
                            } else {
                                sendHtml(chatId, "<b>ВНИМАНИЕ!</b> Любые действия в меню управления сценарием могут прервать текущую игру. Подтвердите пароль организатора:", setState(chatId, 200));
                                return;
                            }
                        case "Статистика 📊":
                            sendHtml(chatId, "Статистика", setState(chatId, 108));
                            return;
                        case "Вопросы ❓": {
                            keyboard = setState(chatId, 104);
                            sendHtml(chatId, "Вы отвечаете на вопросы следующих команд: " + Team.getObservedTeamNames(chatId)
                                + ".\nВыбрав команду из списка, вы начинаете отвечать на ее вопросы.", keyboard);
                            return;
                        }
                        case "Выход ❌": {
                            chatLevels.remove(chatId);
                            adminStates.remove(chatId);
                            Long newObsChatId = null;

                            // The departing admin was removed above, so only the remaining admins
                            // can receive its observed teams. If it was the last admin, the
                            // observer becomes null.
                            if (!adminStates.isEmpty()) {
                                ArrayList<Long> list = new ArrayList<>(adminStates.keySet());

                                // The key list is rebuilt on every exit and its size can shrink,
                                // so the rotation index is wrapped before use. This keeps list.get
                                // from going out of bounds.
                                if (adminRotation >= list.size())
                                    adminRotation = 0;

                                // The post-increment spreads successive handovers across admins in
                                // round-robin order over the current key set. That order is the
                                // map's iteration order, not join order.
                                newObsChatId = list.get(adminRotation++);
                            }
                            Team.replaceObserver(chatId, newObsChatId);
                            sendHtml(chatId, "Введите код входа в игру:", keyboardForState(0));
                            logger.info("Выход организатора ID" + Long.toString(chatId));
                            return;
                        }
                        default:
                            sendHtml(chatId, "Главное меню организатора", keyboardForState(state));
                            return;
                    }

                case 101:
                    switch (message) {
                        case "Назад 🔙": {
                            sendHtml(chatId, "Главное меню организатора", setState(chatId, 100));
                            return;
                        }
                        case "Старт 🔦": {
                            if (!scriptLoaded) {
                                sendHtml(chatId, "Скрипт не загружен. Для начала напишите игру :)", null);
                            } else if (!gameStarted) {  // start game manually
                                sendHtml(chatId, "Игра началась!", setState(chatId, 100));
                                gameStarted = true;
                                // Pending entries are cleared only when both auto-start and
                                // retries are on, and this happens before startAll, so no team
                                // starts with stale pending state.
                                if (autoStart && allowRetry)
                                    Team.clearAllPending();
                                logger.info("Общий старт по команде организатора!");
                                Team.startAll();
                            } else {// game already started or independent start is allowed
                                sendHtml(chatId, "Игра уже началась, либо разрешен независимый старт.", null);
                            }

                            return;
                        }
                        case "Стоп-игра 🏁": {
                            if (!scriptLoaded) {
                                sendHtml(chatId, "Скрипт не загружен. Для начала напишите игру :)", null);
                            } else if (gameStarted) {
                                // ask for the organizer password
                                sendHtml(chatId, "<b>ВНИМАНИЕ!</b> Вы уверены, что хотите остановить игру для всех команд? \nВведите пароль организатора для подтверждения:", setState(chatId, 107));
                            } else {
                                sendHtml(chatId, "Игра еще не началась.", null);
                            }

                            return;
                        }
                        case "Сброс ⛔": {
                            if (!scriptLoaded) {
                                sendHtml(chatId, "Скрипт не загружен. Для начала напишите игру :)", null);
                            } else if (gameStarted) {
                                // ask for the organizer password

                                sendHtml(chatId, "<b>ВНИМАНИЕ!</b> Общий сброс приведет к остановке игры для всех команд и удалению текущей статистики. \nВведите пароль организатора для подтверждения:", setState(chatId, 106));
                            } else {
                                sendHtml(chatId, "Игра еще не началась.", null);
                            }

                            return;
                        }
                        case "Сохранение 🎲": {
                            File saveFile = findLatestSave();
                            if (saveFile != null) {
                                SendChatAction chatAction = new SendChatAction();
                                chatAction.setChatId(chatId);
                                chatAction.setAction(ActionType.UPLOADDOCUMENT);
                                SendDocument document = new SendDocument();
                                document.setChatId(chatId);
                                document.setDocument(saveFile);
                                document.setCaption("Последнее сохранение игры");
                                send(chatId, chatAction);
                                send(chatId, document);
                            } else
                                sendHtml(chatId, "Сохранения не найдены", null);
                            return;
                        }
                        default:
                            sendHtml(chatId, "Меню управления игрой", keyboardForState(state));
                            return;
                    }

                case 102:
                    switch (message) {
                        case "Назад 🔙": {
                            sendHtml(chatId, "Главное меню организатора", setState(chatId, 100));
                            return;
                        }
                        case "Финишировали 🏁":
                            sendHtml(chatId, "Команды, завершившие игру:", setState(chatId, 114));
                            return;
                        default:
                            Team team = Team.findByName(message);
                            if (team != null) {
                                sendHtml(chatId, "Выберите действие для команды " + team.getTeamName() + ":", teamMenuKeyboard(team));
                                return;
                            }

                            sendHtml(chatId, "Команда не найдена", keyboardForState(state));
                            return;
                    }

                case 114:
                    switch (message) {
                        case "Назад 🔙": {
                            sendHtml(chatId, "Команды, участвующие в игре", setState(chatId, 102));
                            return;
                        }
                        default:
                            Team team = Team.findFinishedByDisplayName(message);
                            if (team != null) {
                                sendHtml(chatId, "Выберите действие для команды " + team.getDisplayName() + ":", teamMenuKeyboard(team));
                                return;
                            }

                            sendHtml(chatId, "Команда не найдена", keyboardForState(state));
                            return;
                    }

                case 200:
                    switch (message) {
                        case "Отмена 🔙": {
                            sendHtml(chatId, "Действие отменено", setState(chatId, 100));
                            return;
                        }
                        default:
                            // State 200 confirms with the botToken2 value. A wrong entry falls
                            // back to the main menu and does not allow a retry.
                            if (message.equals(botToken2)) {
                                sendHtml(chatId, "Управление сценарием", setState(chatId, 201));
                            } else
                                sendHtml(chatId, "Неверный пароль", setState(chatId, 100));
                            return;
                    }
                case 201:
                    switch (message) {
                        case "Назад 🔙": {
                            sendHtml(chatId, "Главное меню организатора", setState(chatId, 100));
                            return;
                        }
                        case "Игровые файлы 🎲": {
                            ReplyKeyboard keyboard1 = setState(chatId, 202);
                            sendLongMessage(chatId, describeGameFiles(), null);
                            sendHtml(chatId, "Введите имя удаляемого файла или загрузите новый файл:", keyboard1);
                            return;
                        }
                        case "Перезагрузка 🔵":
                            // Reload and load are queued rather than run inline. The callback runs
                            // later and sends back whatever report or message the action produced.
                            enqueueAction(ControlAction.Actions.RELOAD_SCRIPT, new ActionCallback() {
                                @Override
                                public final void run() {
                                    if (hasReport()) {
                                        sendLongMessage(chatId, getReport(), null);
                                    }
                                    if (hasMessage()) {
                                        sendHtml(chatId, getMessage(), null);
                                    }
                                }
                            });
                            return;
                        case "Загрузка/сброс 🔴":
                            enqueueAction(ControlAction.Actions.LOAD_SCRIPT, new ActionCallback() {
                                @Override
                                public final void run() {
                                    if (hasReport()) {
                                        sendLongMessage(chatId, getReport(), null);
                                    }
                                    if (hasMessage()) {
                                        sendHtml(chatId, getMessage(), null);
                                    }
                                }
                            });
                            return;
                        case "Скачать скрипт 📃": {
                            File fileToSend = findScriptConfig();
                            if (fileToSend != null) {
                                SendChatAction chatAction = new SendChatAction();
                                chatAction.setChatId(chatId);
                                chatAction.setAction(ActionType.UPLOADDOCUMENT);
                                SendDocument document = new SendDocument();
                                document.setChatId(chatId);
                                document.setDocument(fileToSend);
                                document.setCaption("Игровой скрипт");
                                send(chatId, chatAction);
                                send(chatId, document);
                            } else {
                                sendHtml(chatId, "Скрипт не загружен", null);
                            }
                            return;
                        }
                        default:
                            sendHtml(chatId, "Управление сценарием", keyboardForState(state));
                            return;
                    }

                case 202:
                    switch (message) {
                        case "Назад 🔙": {
                            sendHtml(chatId, "Управление сценарием", setState(chatId, 201));
                            return;
                        }
                        case "Предзагрузка 🔨": {
                            sendHtml(chatId, "Началась загрузка файлов игры на сервер Telegram для последующей быстрой отправки. Необходимо дождаться сообщения о завершении процесса загрузки.", null);
                            // Each file is sent one after another on the handler's thread, and the
                            // completion message only goes out after the loop ends.
                            for (String file : listGameFiles()) {
                                sendPending(chatId, file, file, null);
                            }
                            sendHtml(chatId, "<b>Загрузка файлов завершена!</b>", null);
                            return;
                        }
                        default:
                            ReplyKeyboard keyboard1 = keyboardForState(state);

                            // Any text that is not a menu button is treated as the name of a game
                            // file to delete.
                            if (deleteGameFile(message)) {
                                sendHtml(chatId, "Файл удален", keyboard1);
                                sendLongMessage(chatId, describeGameFiles(), null);
                            } else {
                                sendHtml(chatId, "Указанный файл не найден", keyboard1);
                            }
                            return;
                    }

                case 104:
                    switch (message) {
                        case "Назад 🔙": {
                            sendHtml(chatId, "Главное меню организатора", setState(chatId, 100));
                            return;
                        }
                        default:
                            Team team = Team.findByName(message);
                            // Choosing a team adds this admin as its observer. An unknown name
                            // changes nothing and just redisplays the current list.
                            if (team != null)
                                team.setObserverId(chatId);

                            ReplyKeyboard keyboard1 = keyboardForState(state);
                            sendHtml(chatId, "Вы отвечаете на вопросы следующих команд: " + Team.getObservedTeamNames(chatId)
                                + ".\nВыбрав команду из списка, вы начинаете отвечать на ее вопросы.", keyboard1);
                            return;
                    }

                case 105:
                    AdminState adminState5 = adminStates.get(chatId);
                    // States 105 and 115 to 120 read the admin's saved state before anything else.
                    // The threshold field holds the menu state to return to, so the switch back
                    // happens even on cancel. adminStates.get returns null if no entry exists, and
                    // the dereference here assumes that setAdminState stored one earlier.
                    final ReplyKeyboard keyboard2 = setState(chatId, adminState5.threshold);
                    switch (message) {
                        case "Отмена 🔙": {
                            sendHtml(chatId, "Действие отменено", keyboard2);
                            return;
                        }
                        default:
                            SendMessage outMessage = new SendMessage();
                            // The AdminState fields are reused as a reply context. lastTime holds
                            // the target chat, count holds the message being replied to, level
                            // holds the admin's own message to edit, and name holds the
                            // replacement HTML text.
                            outMessage.setChatId(adminState5.lastTime);
                            outMessage.setReplyToMessageId(adminState5.count);
                            outMessage.setText(message);
                            send(adminState5.lastTime, outMessage);

                            EditMessageText editedMsg = new EditMessageText();
                            editedMsg.setChatId(chatId);
                            editedMsg.setParseMode("HTML");
                            // Rewriting the admin's earlier message marks that question as handled
                            // in the admin's chat once the answer is sent.
                            editedMsg.setMessageId(adminState5.level);
                            editedMsg.setText(adminState5.name);
                            send(chatId, editedMsg);

                            sendHtml(chatId, "Ответ отправлен", keyboard2);
                    }
                    return;

                case 106:
                    keyboard = setState(chatId, 101);
                    switch (message) {
                        case "Отмена 🔙": {
                            sendHtml(chatId, "Действие отменено", keyboard);
                            return;
                        }
                        default:
                            if (message.equals(botToken2)) {
                                // After a reset or stop, the flag returns to its idle value for
                                // the start mode. With auto-start it becomes false again, which
                                // waits for a manual start. Otherwise it becomes true, because
                                // teams start independently.
                                gameStarted = !autoStart;
                                Team.resetAll();
                                sendHtml(chatId, "Выполнен общий сброс.", keyboard);
                                logger.info("ВНИМАНИЕ! Выполнен общий сброс!");
                            } else
                                sendHtml(chatId, "Неверный пароль", keyboard);
                            return;
                    }

                case 107:
                    keyboard = setState(chatId, 101);
                    switch (message) {
                        case "Отмена 🔙": {
                            sendHtml(chatId, "Действие отменено", keyboard);
                            return;
                        }
                        default:
                            if (message.equals(botToken2)) {
                                gameStarted = !autoStart;
                                Team.finishAll();
                                sendHtml(chatId, "Стоп-игра.", keyboard);
                                logger.info("Стоп-игра по команде организатора.");
                            } else
                                sendHtml(chatId, "Неверный пароль", keyboard);
                            return;
                    }

                case 108:
                    switch (message) {
                        case "Назад 🔙": {
                            sendHtml(chatId, "Главное меню организатора", setState(chatId, 100));
                            return;
                        }
                        case "Общие итоги 📊": {
                            String statMsg = Team.buildGameStats();
                            sendLongMessage(chatId, statMsg, null);
                            return;
                        }
                        case "Лог 📃": {
                            // The log is looked up at a fixed relative path under the working
                            // directory.
                            File logFile = new File("." + File.separator + "logs" + File.separator + "qbot.log");

                            if (logFile.exists()) {
                                InputFile inputFile = new InputFile();
                                inputFile.setMedia(logFile, logFile.getName());
                                SendChatAction chatAction = new SendChatAction();
                                chatAction.setChatId(chatId);
                                chatAction.setAction(ActionType.UPLOADDOCUMENT);
                                SendDocument document = new SendDocument();
                                document.setChatId(chatId);
                                document.setDocument(inputFile);

                                send(chatId, chatAction);
                                send(chatId, document);
                            } else {
                                sendHtml(chatId, "Файл лога не найден.", null);
                            }
                        }
                        // This return ends the "Лог" case, whether or not the log file was found.
                        return;
                        default:
                            sendHtml(chatId, "Статистика", keyboardForState(state));
                            return;
                    }

                case 109: {
                    switch (message) {
                        case "Назад 🔙": {
                            sendHtml(chatId, "Главное меню организатора", setState(chatId, 100));
                            return;
                        }
                        case "Генератор": {
                            sendHtml(chatId, "Выберите учетную запись менеджера, с которой будут сопоставлены новые коды:", setState(chatId, 112));
                            return;
                        }
                        case "Использованные коды": {
                            sendHtml(chatId, "Выберите менеджера:", setState(chatId, 110));
                            return;
                        }
                        case "Активные коды": {
                            sendHtml(chatId, "Выберите менеджера:", setState(chatId, 111));
                            return;
                        }
                        default:
                            sendHtml(chatId, "Входные коды", keyboardForState(state));
                            return;
                    }
                }

                case 110:
                    switch (message) {
                        case "Назад 🔙": {
                            sendHtml(chatId, "Входные коды", setState(chatId, 109));
                            return;
                        }
                        case "Все коды":
                            sendLongMessage(chatId, buildUsedCodesText(null), null);
                            return;
                        default:
                            boolean foundSellsManager = false;
                            // Managers are matched by exact display name, and the first match
                            // wins.
                            for (SellsManager manager : managers2) {
                                if (manager.getName().equals(message)) {
                                    foundSellsManager = true;
                                    sendLongMessage(chatId, buildUsedCodesText(manager.getCodePrefix()), null);
                                    break;
                                }
                            }
                            if (!foundSellsManager)
                                sendHtml(chatId, "Указанная учетная запись не найдена.", keyboardForState(state));
                            return;
                    }
                case 111: {
                    switch (message) {
                        case "Назад 🔙": {
                            sendHtml(chatId, "Входные коды", setState(chatId, 109));
                            return;
                        }
                        case "Все коды":
                            sendLongMessage(chatId, buildActiveCodesText(null), null);
                            return;
                        default:
                            boolean foundSellsManager = false;
                            for (SellsManager manager : managers2) {
                                if (manager.getName().equals(message)) {
                                    foundSellsManager = true;
                                    sendLongMessage(chatId, buildActiveCodesText(manager.getCodePrefix()), null);
                                    break;
                                }
                            }
                            if (!foundSellsManager)
                                sendHtml(chatId, "Указанная учетная запись не найдена.", keyboardForState(state));
                            return;
                    }
                }

                case 112: {
                    switch (message) {
                        case "Назад 🔙": {
                            sendHtml(chatId, "Входные коды", setState(chatId, 109));
                            return;
                        }
                        default:
                            boolean foundSellsManager = false;
                            for (SellsManager manager : managers2) {
                                if (manager.getName().equals(message)) {
                                    foundSellsManager = true;

                                    AdminState addCodesState = new AdminState();
                                    addCodesState.title = manager.getCodePrefix();

                                    sendHtml(chatId, "Введите количество генерируемых кодов (от 1 до 200):", setAdminState(chatId, 113, addCodesState));
                                    break;
                                }
                            }
                            if (!foundSellsManager)
                                sendHtml(chatId, "Указанная учетная запись не найдена.", keyboardForState(state));
                            return;
                    }
                }

                case 113: {
                    AdminState addCodesState = adminStates.get(chatId);

                    // Guards against entering 113 without choosing a manager in 112, for example
                    // when no stored state exists. In that case the admin is sent back to the main
                    // menu.
                    if (addCodesState == null || addCodesState.title == null) {
                        sendHtml(chatId, "Возникла ошибка.", setState(chatId, 100));
                        logger.error("ОШИБКА: State.GEN_ENTRYCODES_SELECT_COUNT - adminStateMap не содержит данный chatId");
                        return;
                    }
                    int codesCount;

                    try {
                        // parseUnsignedInt rejects a leading minus sign, and any unparsable input
                        // is mapped to 0. Both cases then fail the 1 to 200 range check below, so
                        // the same prompt is shown again.
                        codesCount = Integer.parseUnsignedInt(message);
                    } catch (NumberFormatException ignored) {
                        codesCount = 0;
                    }
                    // Allowed range is 1 to 200 inclusive. Entering "201" or "0" stays in state
                    // 113.
                    if (codesCount <= 0 || codesCount > 200) {
                        sendHtml(chatId, "Введите количество генерируемых кодов (от 1 до 200):", keyboardForState(state));
                        return;
                    }

                    // A null result means the generated codes could not be saved. The state still
                    // goes back to 109 in that case.
                    String msgText = generateEntryCodes(addCodesState.title, codesCount);
                    ReplyKeyboard keyboard1 = setState(chatId, 109);
                    if (msgText != null) {
                        sendLongMessage(chatId, msgText, keyboard1);
                        logger.info("Организатор ID" + Long.toString(chatId) + " добавил "
                            + Integer.toString(codesCount) + " входных кодов с префиксом " + addCodesState.title);
                    } else {
                        sendHtml(chatId, "При сохранении сгенерированных кодов возникла ошибка. Подробные сведения содержатся в логе.", keyboard1);
                        logger.info("Организатор ID" + Long.toString(chatId) + " попытался добавить "
                            + Integer.toString(codesCount) + " входных кодов, но возникла ошибка.");
                    }

                    // The prefix is cleared so a later visit to 113 without going through 112 hits
                    // the error branch above instead of reusing a stale manager.
                    addCodesState.title = null;
                    return;
                }

                case 115: {   // admin sends message to Team Captain
                    AdminState adminState6 = adminStates.get(chatId);
                    keyboard = setState(chatId, adminState6.threshold);
                    switch (message) {
                        case "Отмена 🔙": {
                            sendHtml(chatId, "Действие отменено", keyboard);
                            return;
                        }
                        default:
                            Team team = Team.findByHexId(adminState6.text);
                            SendMessage outMsg = new SendMessage();
                            if (team != null) {
                                Long capChatId = team.getCaptainId();
                                outMsg.setChatId(capChatId);
                                outMsg.setParseMode("HTML");
                                StringBuilder sb = new StringBuilder();
                                sb.append("<b>Сообщение организатора</b>\n");
                                sb.append(message);
                                outMsg.setText(sb.toString());
                                send(capChatId, outMsg);
                                sendHtml(chatId, "Сообщение отправлено", keyboard);
                            } else {
                                sendHtml(chatId, "Ошибка. Команда не найдена.", keyboard);
                            }
                    }
                    return;
                }

                case 116: {    // manually add a penalty to a team: duration (116), then level name (117)
                    AdminState adminState7 = adminStates.get(chatId);
                    switch (message) {
                        case "Отмена 🔙": {
                            keyboard = setState(chatId, adminState7.threshold);
                            sendHtml(chatId, "Действие отменено", keyboard);
                            return;
                        }
                        default:
                            Team team = Team.findByHexId(adminState7.text);
                            if (team != null) {
                                // A null from parse means the format was not recognised. The state
                                // stays 116 and the keyboard is left as is, so the admin can type
                                // again.
                                Duration penalty = DurationUtil.parse(message);
                                if (penalty == null) {
                                    sendHtml(chatId, "Неверный формат штрафного времени! Введите повторно:", null);
                                    return;
                                }
                                // The duration is stored in the admin state because the level name
                                // arrives as a separate message in state 117. The bonus steps 118
                                // and 119 work the same way.
                                adminState7.timeout = penalty;
                                keyboard = setState(chatId, 117);
                                sendHtml(chatId, "Введите название уровня:", keyboard);
                            } else {
                                keyboard = setState(chatId, adminState7.threshold);
                                sendHtml(chatId, "Ошибка. Команда не найдена.", keyboard);
                            }
                            return;
                    }
                }

                case 117: {    // manually add a penalty to a team: duration (116), then level name (117)
                    AdminState adminState8 = adminStates.get(chatId);
                    switch (message) {
                        case "Отмена 🔙": {
                            keyboard = setState(chatId, adminState8.threshold);
                            sendHtml(chatId, "Действие отменено", keyboard);
                            return;
                        }
                        default:
                            Team team = Team.findByHexId(adminState8.text);
                            if (team != null) {
                                // When the level name is unknown, the state stays 117 and the
                                // stored duration is kept, so only the name needs to be entered
                                // again.
                                if (team.addPenaltyToLevel(message, adminState8.timeout)) {
                                    keyboard = setState(chatId, adminState8.threshold);
                                    sendHtml(chatId, "Команде <b>" + team.getTeamName() + "</b> назначен штраф " + formatDuration(adminState8.timeout)
                                        + " на уровне <i>" + message + "</i>", keyboard);
                                } else {
                                    sendHtml(chatId, "Уровень не найден! Введите повторно:", null);
                                }
                            } else {
                                keyboard = setState(chatId, adminState8.threshold);
                                sendHtml(chatId, "Ошибка. Команда не найдена.", keyboard);
                            }
                            return;
                    }
                }

                case 118: {   // manually add a bonus to a team: duration (118), then level name (119)
                    AdminState adminState9 = adminStates.get(chatId);
                    switch (message) {
                        case "Отмена 🔙": {
                            keyboard = setState(chatId, adminState9.threshold);
                            sendHtml(chatId, "Действие отменено", keyboard);
                            return;
                        }
                        default:
                            Team team = Team.findByHexId(adminState9.text);
                            if (team != null) {
                                Duration bonusTime = DurationUtil.parse(message);
                                if (bonusTime == null) {
                                    sendHtml(chatId, "Неверный формат бонусного времени! Введите повторно:", null);
                                    return;
                                }
                                adminState9.timeout = bonusTime;
                                keyboard = setState(chatId, 119);
                                sendHtml(chatId, "Введите название уровня:", keyboard);
                            } else {
                                keyboard = setState(chatId, adminState9.threshold);
                                sendHtml(chatId, "Ошибка. Команда не найдена.", keyboard);
                            }
                            return;
                    }
                }

                case 119: {    // manually add a bonus to a team: duration (118), then level name (119)
                    AdminState adminState10 = adminStates.get(chatId);
                    switch (message) {
                        case "Отмена 🔙": {
                            keyboard = setState(chatId, adminState10.threshold);
                            sendHtml(chatId, "Действие отменено", keyboard);
                            return;
                        }
                        default:
                            Team team = Team.findByHexId(adminState10.text);
                            if (team != null) {
                                if (team.addBonusToLevel(message, adminState10.timeout)) {
                                    keyboard = setState(chatId, adminState10.threshold);
                                    sendHtml(chatId, "Команде <b>" + team.getTeamName() + "</b> назначен бонус " + formatDuration(adminState10.timeout)
                                        + " на уровне <i>" + message + "</i>", keyboard);
                                } else {
                                    sendHtml(chatId, "Уровень не найден! Введите повторно:", null);
                                }
                            } else {
                                keyboard = setState(chatId, adminState10.threshold);
                                sendHtml(chatId, "Ошибка. Команда не найдена.", keyboard);
                            }
                            return;
                    }
                }

                case 120: {   // manually send a code from the observer on behalf of a team
                    AdminState adminState11 = adminStates.get(chatId);
                    switch (message) {
                        case "Отмена 🔙":
                            sendHtml(chatId, "Ввод кодов отменен", setState(chatId, adminState11.threshold));
                            return;
                        default:
                            Team team = Team.findByHexId(adminState11.text);
                            if (team != null) {
                                // Codes typed in this state are submitted as the team's own
                                // answers using the admin's chat and message ids. The state stays
                                // 120 until the admin cancels.
                                team.submitCode(message, messageId, chatId, null);
                            } else {
                                sendHtml(chatId, "Ошибка. Команда не найдена.", setState(chatId, adminState11.threshold));
                            }
                            return;
                    }
                }
            }
        }

        /**
         * Holds a reply to deliver later: the target chat, the text, callback data, and a keyboard
         * that can be replaced after construction.
         */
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
    }

    static final class IdleCheckTask extends TimerTask {
        private IdleCheckTask() {}

        @Override
        public final void run() {
            // All three timer tasks share the lock. A save is scheduled only when none is already
            // in progress, so ticks that overlap a save do not start a second one.
            synchronized (lock) {
                if (!saveInProgress) {
                    scheduleSave();
                }
            }
        }
    }

    private static volatile boolean scriptLoaded = false;

    private static volatile boolean gameRunning = false;
    private static int activeCount = 0;

    static final class NotifyTask extends TimerTask {
        private NotifyTask() {}

        @Override
        public final void run() {
            synchronized (lock) {
                // A pending save flag is cleared and then rescheduled. After that, notifyAll wakes
                // threads waiting on lock, whether or not a save was pending.
                if (saveInProgress) {
                    saveInProgress = false;
                    scheduleSave();
                }
                lock.notifyAll();
            }
        }
    }

    private static int adminRotation = 0;
    private static boolean gameStarted;

    // Sorts files by the number in their name, highest first
    static final class FileNameComparator implements Comparator {
        private FileNameComparator() {}

        private static int parseLeadingNumber(String fileName) {
            int leadingNumber;
            try {
                // Takes everything before the last dot, so "12.save" gives 12. A name with no dot
                // makes lastIndexOf return -1, and substring then throws
                // StringIndexOutOfBoundsException, which the catch below does not handle.
                leadingNumber = Integer.parseInt(fileName.substring(0, fileName.lastIndexOf('.')));
            } catch (NumberFormatException ignored) {
                // Names that are not numbers rank as 0, so they sort after every file with a
                // positive number.
                leadingNumber = 0;
            }
            return leadingNumber;
        }

        @Override
        public final int compare(Object o1, Object o2) {
            File file1 = (File) o1;
            File file2 = (File) o2;

            int leadingNumber1 = parseLeadingNumber(file1.getName());
            int leadingNumber2 = parseLeadingNumber(file2.getName());

            // Descending order by leading number, so the highest-numbered file sorts first. The
            // subtraction can overflow when the two numbers are far apart in sign or size, for
            // example Integer.MAX_VALUE against a negative number, and that would flip the order.
            return leadingNumber2 - leadingNumber1;
        }
    }
}
