package qbot;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.telegram.telegrambots.bots.DefaultBotOptions;
import org.telegram.telegrambots.meta.api.methods.GetFile;
import org.telegram.telegrambots.meta.api.objects.Document;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.ReplyKeyboard;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.ReplyKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.ReplyKeyboardRemove;
import org.telegram.telegrambots.meta.exceptions.TelegramApiException;

public class Qbot
{
    static final Logger logger = LogManager.getLogger(Qbot.class);

    // ---- file paths ----
    public static final File workDir      = new File(".");
    public static final File gameFilesDir = new File(workDir, "game_files");

    public static String botUsername;
    public static String botToken2;
    public static DefaultBotOptions.ProxyType proxyType = DefaultBotOptions.ProxyType.NO_PROXY;
    public static String proxyHost;
    public static String proxyPort;
    public static String proxyUser;
    public static String proxyPassword;
    public static String gameEntryCode = "";
    public static final ArrayList<String> entryCodes = new ArrayList<>();

    // ---- game settings ----
    public static boolean autoStart = true;
    public static boolean allowRetry = false;
    public static boolean allowBack = false;
    public static int count = 0;
    public static boolean allowBet = false;
    public static Duration timeLimit = Duration.ZERO;

    public static final ArrayList<Menu> games = new ArrayList<>();

    public static final ArrayList<ArrayList<Integer>> fileIdLists = new ArrayList<>();
    private static volatile boolean gameRunning = false;
    private static int activeCount = 0;
    private static int adminRotation = 0;
    private static boolean gameStarted;
    private static volatile boolean scriptLoaded = false;

    // ---- state machine: chatId -> state number ----
    private static final ConcurrentHashMap<Long, Integer> chatLevels = new ConcurrentHashMap<>();

    // ---- chatId -> entry code awaiting a team name ----
    private static final HashMap<Long, String> chatNames = new HashMap<>();
    // ---- organizers: chatId -> AdminState ----
    private static final ConcurrentHashMap<Long, AdminState> adminStates = new ConcurrentHashMap<>();
    private static final HashMap<Long, SellsManager> managers = new HashMap<>();

    private static final ArrayList<String> adminList = new ArrayList<>();

    // Periodic tick, skipped while the timer is stopped
    static final class TickTask extends TimerTask
    {
        private TickTask() {}

        @Override
        public final void run()
        {
            synchronized (Qbot.timerLock)
            {
                if (!Qbot.timerStopped)
                {
                    Qbot.onTimerTick();
                }
            }
        }
    }

    /**
     * Orders files by the number before the last dot in the name, largest first: "12.jpg" comes
     * before "3.jpg". A name whose part before the dot is not a number counts as 0.
     */
    static final class FileNameComparator implements Comparator
    {
        private FileNameComparator() {}

        private static int parseLeadingNumber(String s)
        {
            try
            {
                return Integer.parseInt(s.substring(0, s.lastIndexOf(46)));
            }
            catch (NumberFormatException ex) { return 0; }
        }

        @Override
        public final int compare(Object a, Object b)
        {
            File fa = (File) a;
            File fb = (File) b;
            int aInt = parseLeadingNumber(fa.getName());
            int bInt = parseLeadingNumber(fb.getName());
            return bInt - aInt;
        }
    }

    public static final class MessageSender extends MenuBase
    {
        final ReplyKeyboardMarkup adminMainKeyboard;
        final ReplyKeyboardMarkup adminKeyboard;
        final ReplyKeyboardMarkup codesKeyboard;
        final InlineKeyboardMarkup adminInlineKeyboard;
        private InlineKeyboardMarkup cachedHelpMarkup;
        final InlineKeyboardMarkup contactMarkup;
        final ReplyKeyboardMarkup cancelKeyboard;

        private final ReplyKeyboardRemove removeKeyboard;
        private final ReplyKeyboardMarkup adminMarkup;
        private final ReplyKeyboardMarkup captainMarkup;
        private final ReplyKeyboardMarkup codeMenu;
        private final ReplyKeyboardMarkup adminMenu2;
        private final ReplyKeyboardMarkup preloadMenu;
        private final ReplyKeyboardMarkup codesBackMenu;

        private final InlineKeyboardMarkup acceptInlineMenu;

        final InlineKeyboardMarkup adminInlineMenu;
        private InlineKeyboardMarkup hideLegendMarkup;
        private InlineKeyboardMarkup cachedLevelMarkup;
        private boolean cachedLevelFlag;

        /**
         * One outgoing message waiting to be sent: target chat, text, optional callback data and
         * keyboard. Only the keyboard can be changed after creation.
         */
        static final class PendingReply
        {
            final Long chatId;
            final String text;
            final String callbackData;
            ReplyKeyboard keyboard;
            public PendingReply(Long chatId, String text, String callbackData, ReplyKeyboard keyboard)
            {
                this.chatId = chatId;
                this.text = text;
                this.callbackData = callbackData;
                this.keyboard = keyboard;
            }
        }

        /**
         * Synchronized on the sender, so updates are handled one at a time and the shared maps and
         * counters below (chatNames, managers, adminList, activeCount, adminRotation) are only
         * touched from this method under that lock.
         */
        public final synchronized void onUpdateReceived(Update update)
        {
            if (update.hasMessage())
            {
                Message message = update.getMessage();
                Long chatId = message.getChatId();
                Integer messageId = message.getMessageId();
                Integer level;
                // A chat seen for the first time starts in state 0, the main menu, and is stored
                // so later messages find a state.
                if ((level = chatLevels.get(chatId)) == null)
                {
                    chatLevels.put(chatId, 0);
                    level = 0;
                }
                // Messages without text are let through to the text branch only in states 7 and 8,
                // where any message is forwarded to the organizer as a question. In other states a
                // non-text message is handled only for the upload states 201 and 202 and is
                // otherwise ignored.
                if (!message.hasText() && level != 7 && level != 8)
                {
                    // States 201 and 202 are the organizer upload states. Both save the file the
                    // same way; 202 replies with the full game file listing and 201 with a
                    // one-line confirmation.
                    if (level == 201 || level == 202)
                    {
                        if (message.hasDocument())
                        {
                            Document doc = message.getDocument();
                            try
                            {
                                String fileName = doc.getFileName();
                                // fids.bin is refused before anything is downloaded, so an upload
                                // can never overwrite it.
                                if ("fids.bin".equalsIgnoreCase(fileName))
                                {
                                    sendHtml(chatId,
                                            "Файл <b>fids.bin</b> в папке <b>game_files</b> нельзя заменять другим", null);
                                    return;
                                }

                                GetFile getFile;
                                (getFile = new GetFile()).setFileId(doc.getFileId());
                                // The file is fetched from Telegram into a local file first and
                                // only then moved. A TelegramApiException at this point leaves
                                // nothing written.
                                File file1 = downloadFile(execute(getFile).getFilePath());

                                // The script is matched by name regardless of case and always
                                // stored as game_script.cfg in the working directory, not in
                                // game_files.
                                if ("game_script.cfg".equalsIgnoreCase(fileName))
                                {
                                    File scriptFile = new File(workDir, "game_script.cfg");
                                    Files.move(file1.toPath(), scriptFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                                    // The reply wording depends only on whether a script was
                                    // already loaded; the new file itself is not loaded here.
                                    if (scriptLoaded)
                                        sendHtml(chatId, "Файл сценария заменен", null);
                                    else
                                        sendHtml(chatId, "Файл сценария загружен", null);
                                } else
                                {
                                    // game_files is created on first upload. If it neither exists
                                    // nor can be made, the downloaded file is left where it is and
                                    // the upload stops.
                                    if (!gameFilesDir.exists() && !gameFilesDir.mkdir())
                                    {
                                        sendHtml(chatId, "Папка <b>game_files</b> не найдена и не может быть создана (проверьте разрешения на запись файлов).", null);
                                        return;
                                    }
                                    File targetFile = new File(gameFilesDir, fileName);
                                    // Both paths are made canonical, so ".." parts or links in the
                                    // sent file name are resolved before the check. A name that
                                    // lands outside game_files, or on game_files itself, is
                                    // rejected and the downloaded copy deleted.
                                    File baseDir = gameFilesDir.getCanonicalFile();
                                    File canonicalTarget = targetFile.getCanonicalFile();
                                    if (!canonicalTarget.toPath().startsWith(baseDir.toPath())
                                            || canonicalTarget.equals(baseDir))
                                    {
                                        Files.deleteIfExists(file1.toPath());
                                        sendHtml(chatId, "Недопустимое имя файла.", null);
                                        return;
                                    }
                                    // An existing file with the same name in game_files is
                                    // replaced.
                                    Files.move(file1.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                                    // Every accepted game file, whatever its type, queues a
                                    // LOAD_FIDS action so the stored file ids are reloaded.
                                    enqueueAction(ControlAction.Actions.LOAD_FIDS, null);

                                    if (level == 202)
                                    {
                                        sendLongMessage(chatId, Qbot.describeGameFiles(), null);
                                    } else
                                    {
                                        sendHtml(chatId,
                                                "Файл <b>" + fileName + "</b> сохранен в папке <b>game_files</b>", null);
                                    }
                                }
                            }
                            catch (TelegramApiException e)
                            {
                                // Telegram errors and all other errors get different replies; both
                                // are logged with the stack trace and the state stays unchanged.
                                logger.error("Stacktrace:", e);
                                sendHtml(chatId, "Ошибка TelegramApi при загрузке файла. См. лог.", null);
                            }
                            catch (Exception e)
                            {
                                logger.fatal("Stacktrace:", e);
                                sendHtml(chatId, "Ошибка при загрузке файла. См. лог.", null);
                            }
                        } else
                        {
                            sendHtml(chatId, "Используйте команду \"Отправить как файл\"", null);
                        }
                        // In the upload states a non-text message never goes on to the text
                        // handling below.
                        return;
                    }

                } else
                {
                    // Only states 7 and 8 reach here without text, and then the text is "".
                    String text = message.hasText() ? message.getText().trim() : "";
                    String sender;
                    User user = message.getFrom();
                    // The display name is the username if set, else first and last name, else the
                    // numeric user id. It is used in logs and in notices to captains.
                    if (user.getUserName() != null)
                        sender = user.getUserName();
                    else
                    {
                        if (user.getFirstName() != null)
                        {
                            if (user.getLastName() != null) sender = user.getFirstName() + " "
                                    + user.getLastName();
                            else sender = user.getFirstName();
                        } else sender = message.getFrom().getId().toString();
                    }

                    // ---- main menu
                    if (level == 0)
                    {
                        SellsManager manager;
                        // Entry codes are checked only once a script is loaded. The game code is
                        // compared ignoring case, the team entry codes exactly.
                        if (scriptLoaded && text.equalsIgnoreCase(gameEntryCode))
                        {
                            // Entry is refused only when all three hold: auto start is on, the
                            // game has started, and retry is allowed.
                            if (!autoStart || !gameStarted || !allowRetry)
                            {
                                ReplyKeyboard keyboard = setState(chatId, 1);
                                if (autoStart && gameStarted)
                                    sendHtml(chatId,
                                            "Вы вошли в игру. Игра уже началась, вы можете вступить в одну из команд:",
                                            keyboard);
                                else
                                    sendHtml(chatId,
                                            "Вы вошли в игру. Выберите команду или создайте новую:", keyboard);
                                logger.info("Новый игрок " + sender);
                            } else
                            {
                                sendHtml(chatId, "Игра уже началась, вход запрещен.", keyboardForState(level));
                                logger.info("Вход запрещен пользователю " + sender);
                            }
                        } else if (scriptLoaded && entryCodes.contains(text))
                        {
                            // A team entry code is accepted only before an auto-start game has
                            // begun.
                            if (!autoStart || !gameStarted)
                            {
                                // The first person to enter a code claims it and goes on to name
                                // the team (state 26). The code is kept in chatNames until the
                                // name is given or the entry is cancelled.
                                if (!adminList.contains(text))
                                {
                                    adminList.add(text);
                                    chatNames.put(chatId, text);
                                    sendHtml(chatId, "Код принят!\nВведите название своей команды:",
                                            setState(chatId, 26));
                                } else
                                {
                                    // A code already claimed either joins its team as a pending
                                    // player, or is reported as spent, or as claimed but with no
                                    // team created yet.
                                    Team team;
                                    if ((team = Team.findByKey(text)) != null)
                                    {
                                        team.addPendingPlayer(chatId, sender);
                                        ReplyKeyboard keyboard = setState(chatId, 25);
                                        sendHtml(chatId,
                                                "Данный код использован для входа в команду " + team.getTeamName() + ". Вашу заявку на вступление должен принять капитан команды.",
                                                keyboard);
                                        sendHtml(team.getCaptainId(),
                                                sender + " подал(а) заявку на вступление в команду.",
                                                acceptInviteKeyboard(chatId));
                                        logger.info("Игрок " + sender + " подал заявку (по входному коду) в команду " + team.getTeamName());
                                    } else if (Team.hasFinishedKey(text))
                                    {
                                        sendHtml(chatId, "Код уже использован для входа.", removeKeyboard);
                                        logger.info(sender + " попытался(ась) войти по использованному коду " + text);
                                    } else
                                    {
                                        sendHtml(chatId,
                                                "Код уже использован для входа, но капитан еще не создал команду. Попробуйте ввести код еще раз немного позже.",
                                                removeKeyboard);
                                    }
                                }
                            } else sendHtml(chatId, "Игра уже началась. Вход невозможен.", null);
                        } else if ((manager = findSellsManager(text)) != null)
                        {
                            ReplyKeyboard keyboard = setState(chatId, 40);
                            managers.put(chatId, manager);
                            sendHtml(chatId, "Здравствуйте, " + manager.getName() + "!", keyboard);
                            logger.info("Вход менеджера " + manager.getName());
                        } else if (text.equals(botToken2))
                        {
                            sendHtml(chatId, "Версия 1.7.0\nГлавное меню организатора", setAdminState(chatId, 100,
                                    new AdminState()));
                            // The first organizer online becomes the observer of every existing
                            // team.
                            if (adminStates.size() == 1) Team.setObserverForAll(chatId);
                            logger.info("Новый организатор ID" + Long.toString(chatId) + " (" + sender + ")");
                        } else
                        {
                            sendHtml(chatId, "Введите код входа в игру:", removeKeyboard);
                            logger.info(sender + " ввел(а) неверный код входа " + text);
                        }
                    } else
                    {
                        // ---------------------- SELLS ----------------------------
                        SellsManager manager;
                        if (level == 40)
                        {
                            // State 40 without a stored manager cannot be served, so the chat goes
                            // back to the start and must log in again.
                            if ((manager = managers.get(chatId)) == null)
                            {
                                chatLevels.remove(chatId);
                                sendHtml(chatId, "Введите код входа в игру:", removeKeyboard);
                                logger.warn("ОШИБКА managersMap не содержит заданный chatId " + Long.toString(chatId));
                                return;
                            }
                            String strCodes = manager.getCodes();
                            switch (text)
                            {
                                case "Активные коды":
                                    sendLongMessage(chatId, buildActiveCodesText(strCodes), null);
                                    break;

                                case "Использованные коды":
                                    sendLongMessage(chatId, buildUsedCodesText(strCodes), null);
                                    break;

                                case "Выход ❌":
                                    // Leaving removes both the state and the manager, so the next
                                    // message starts again at the main menu.
                                    chatLevels.remove(chatId);
                                    managers.remove(chatId);
                                    sendHtml(chatId, "Введите код входа в игру:", removeKeyboard);
                                    logger.info("Выход менеджера " + manager.getName());
                                    break;

                                default:
                                    sendHtml(chatId, "Неизвестная команда", codesBackMenu);
                            }
                            return;
                        } else if (level >= 100)
                        {
                            handleAdminAction(chatId, message.getMessageId(), text, level);
                            return;
                        }

                        // ---- "send join request" cancellation
                        if (level == 3 && text.equals("Отмена \uD83D\uDD19"))
                        {
                            Team.removePendingPlayer(chatId);
                            ReplyKeyboard keyboard = setState(chatId, 1);
                            sendHtml(chatId, autoStart && gameStarted
                                            ? "Вы вошли в игру. Игра уже началась, вы можете вступить в одну из команд:"
                                            : "Вы вошли в игру. Выберите команду или создайте новую:",
                                    keyboard);
                            logger.info("Отмена заявки на вступление в команду игроком " + sender);
                        } else if (level == 25 && text.equals("Отмена \uD83D\uDD19"))
                        {
                            Team.removePendingPlayer(chatId);
                            sendHtml(chatId, "Введите код входа в игру:", setState(chatId, 0));
                            logger.info("Отмена заявки на вступление в команду игроком " + sender);
                        } else if (level == 1)
                        {
                            // With auto start on and the game running, players can only ask to
                            // join existing teams; creating a team is not offered.
                            if (autoStart && gameStarted)
                            {
                                Team team;
                                if ((team = Team.findByName(text)) != null)
                                {
                                    // When retry is allowed, a team that has already started
                                    // accepts no new players.
                                    if (allowRetry && team.isStarted())
                                    {
                                        sendHtml(chatId,
                                                "Вы подали заявку в команду " + team.getTeamName() + ", которая уже начала игру. Правилами данной игры запрещено добавление игроков в команду после старта игры.",
                                                keyboardForState(level));
                                        return;
                                    }
                                    team.addPendingPlayer(chatId, sender);
                                    ReplyKeyboard keyboard = setState(chatId, 3);
                                    sendHtml(chatId, "Вы подали заявку в команду " + text + ".", keyboard);
                                    sendHtml(team.getCaptainId(),
                                            sender + " подал(а) заявку на вступление в команду.",
                                            acceptInviteKeyboard(chatId));
                                    logger.info("Игрок " + sender + " подал заявку в команду " + text);
                                } else
                                {
                                    sendHtml(chatId, "Такой команды нет в списке.", keyboardForState(level));
                                }
                            } else
                            {
                                switch (text)
                                {
                                    case "Создать \uD83D\uDD26":
                                        sendHtml(chatId, "Введите название новой команды:", setState(chatId, 2));
                                        break;

                                    case "Обновить ⏳":
                                        sendHtml(chatId, "Выберите команду:", keyboardForState(level));
                                        break;

                                    default:
                                        Team team;
                                        if ((team = Team.findByName(text)) != null)
                                        {
                                            if (!allowRetry || !team.isStarted())
                                            {
                                                team.addPendingPlayer(chatId, sender);
                                                ReplyKeyboard keyboard = setState(chatId, 3);
                                                sendHtml(chatId,
                                                        "Вы подали заявку в команду " + text + ".", keyboard);
                                                sendHtml(team.getCaptainId(),
                                                        sender + " подал(а) заявку на вступление в команду.",
                                                        acceptInviteKeyboard(chatId));
                                                logger.info("Игрок " + sender + " подал заявку в команду " + text);
                                            } else
                                            {
                                                sendHtml(chatId,
                                                        "Вы подали заявку в команду " + team.getTeamName() + ", которая уже начала игру. Правилами данной игры запрещено добавление игроков в команду после старта игры.",
                                                        keyboardForState(level));
                                            }
                                        } else
                                        {
                                            sendHtml(chatId, "Такой команды нет в списке.", keyboardForState(level));
                                        }
                                }
                            }
                        } else if (level == 2 || level == 26)
                        {
                            // Cancelling a new team name: state 2 returns to the team list. State
                            // 26 also frees the claimed entry code, so someone else can claim it.
                            if (text.equals("Отмена \uD83D\uDD19"))
                            {
                                if (level == 2)
                                {
                                    sendHtml(chatId, "Выберите команду или создайте новую:",
                                            setState(chatId, 1));
                                } else
                                {
                                    String name = chatNames.remove(chatId);
                                    adminList.remove(name);
                                    sendHtml(chatId, "Введите код входа в игру:", setState(chatId, 0));
                                }
                            } else if (autoStart && gameStarted)
                            {
                                if (level == 2)
                                {
                                    sendHtml(chatId,
                                            "Игра уже началась, вы можете только вступить в одну из зарегистрированных команд:",
                                            setState(chatId, 1));
                                } else
                                {
                                    String name = chatNames.remove(chatId);
                                    adminList.remove(name);
                                    sendHtml(chatId, "Игра уже началась. Вход невозможен.", setState(chatId, 0));
                                }
                            } else if (Team.findByName(text) != null)
                            {
                                sendHtml(chatId,
                                        "Команда \"" + text + "\" уже существует. Выберите другое название:", null);
                            } else
                            {
                                // Only teams founded by an entry code (state 26) carry that code;
                                // teams made from state 2 pass null.
                                String name = null;
                                if (level == 26) name = chatNames.remove(chatId);
                                // Teams get file id lists in turn: activeCount is handed out and
                                // then wraps to 0 when it reaches the number of lists. With 3
                                // lists the teams get 0, 1, 2, 0, 1 and so on.
                                Team team = Team.create(chatId, sender, text, name, activeCount++);
                                if (activeCount >= fileIdLists.size()) activeCount = 0;
                                // Observers are also handed out in turn over the organizers online
                                // right now. The index is reset when organizers have left, so it
                                // stays within the list.
                                if (!adminStates.isEmpty())
                                {
                                    ArrayList<Long> observers = new ArrayList<>(adminStates.keySet());
                                    if (adminRotation >= observers.size()) adminRotation = 0;
                                    team.setObserverId(observers.get(adminRotation++));
                                }
                                ReplyKeyboard keyboard = setTeamState(chatId, team, 4);
                                sendHtml(chatId, autoStart
                                                ? "Команда \"" + text + "\" принята в игру!\nДобавьте игроков и ожидайте старт."
                                                : "Команда \"" + text + "\" принята в игру!\nДобавьте игроков и приступайте к игре.",
                                        keyboard);
                                logger.info("Игрок " + sender + " создал команду " + team.getTeamName());
                            }
                        } else
                        {
                            Team team;
                            // All remaining states are team states and need the chat to be in a
                            // team. If it is not, the message is logged and gets no reply.
                            if ((team = Team.findByPlayer(chatId)) != null)
                            {
                                switch (level)
                                {
                                    case 4:
                                        switch (text)
                                        {
                                            // Only the captain may ask questions. Whether hints
                                            // are unlocked decides between a logic question (7)
                                            // and a message marked as forbidden questions (8). For
                                            // other players the text falls through and nothing is
                                            // sent.
                                            case "Вопросы ❓":
                                                if (team.isCaptain(chatId))
                                                {
                                                    if (team.isHintsUnlocked())
                                                    {
                                                        sendHtml(chatId, "Введите вопрос по логике:",
                                                                setTeamState(chatId, team, 7));
                                                    } else
                                                    {
                                                        sendHtml(chatId, "Сообщение организатору:", setTeamState(
                                                                chatId, team, 8));
                                                    }
                                                    return;
                                                }
                                                break;
                                            case "Время ⏳":
                                                team.sendTimeStatus(chatId);
                                                return;
                                            case "Задание \uD83D\uDD26":
                                                team.sendStatus(chatId);
                                                return;
                                            case "Команда ⭐":
                                                if (team.isCaptain(chatId))
                                                {
                                                    sendKeyboard(chatId, setTeamState(chatId, team, 10));
                                                    return;
                                                }
                                                break;
                                            // A manual start is possible only when auto start is
                                            // off, the team has not started and the sender is the
                                            // captain. With retry allowed, pending join requests
                                            // are cleared first.
                                            case "Начать игру \uD83D\uDD26":
                                                if (team.isCaptain(chatId) && !autoStart && !team.isStarted())
                                                {
                                                    if (allowRetry) team.clearPending();
                                                    team.start();
                                                    sendHtml(chatId, "Старт!", team.getKeyboardFor(chatId));
                                                    return;
                                                }
                                                break;
                                            // Any other text in state 4 is taken as an answer code
                                            // for the current level.
                                            default:
                                                team.submitCode(text, messageId, chatId, sender);
                                        }
                                        break;

                                    case 5:
                                        if ((text.equals("Назад \uD83D\uDD19")))
                                        {
                                            sendKeyboard(chatId, setTeamState(chatId, team, 10));
                                            break;
                                        }

                                        Long playerId;
                                        // The named pending player is accepted and moved to state
                                        // 4. If the team has already started, the player is sent
                                        // the current task at once.
                                        if ((playerId = team.joinByName(text)) != null)
                                        {
                                            sendHtml(chatId, "Игрок " + text + " добавлен в команду.",
                                                    team.getKeyboardFor(chatId));
                                            ReplyKeyboard ikm = setTeamState(playerId, team, 4);
                                            sendHtml(playerId, "Вас приняли в команду " + team.getTeamName() + "!", ikm);
                                            logger.info("Игрок " + text + " принят в команду " + team.getTeamName());
                                            if (team.isStarted()) team.sendStatus(playerId);
                                        } else
                                        {
                                            sendHtml(chatId, "Невозможно добавить игрока.",
                                                    team.getKeyboardFor(chatId));
                                        }
                                        break;

                                    case 6:
                                        if (text.equals("Назад \uD83D\uDD19"))
                                        {
                                            sendKeyboard(chatId, setTeamState(chatId, team, 10));
                                            break;
                                        }

                                        // A removed player goes back to the main menu and must
                                        // enter a code again.
                                        if ((playerId = team.removePlayerByName(text)) != null)
                                        {
                                            sendHtml(playerId, "Вас исключили из команды :(", setState(playerId, 0));
                                            sendHtml(chatId, "Игрок " + text + " исключен из команды.",
                                                    team.getKeyboardFor(chatId));
                                            logger.info("Игрок " + text + " исключен из команды " + team.getTeamName());
                                        } else
                                        {
                                            sendHtml(chatId, "Невозможно удалить игрока " + text,
                                                    team.getKeyboardFor(chatId));
                                        }
                                        break;

                                    case 9:
                                        if (text.equals("Назад \uD83D\uDD19"))
                                        {
                                            sendKeyboard(chatId, setTeamState(chatId, team, 10));
                                            break;
                                        }

                                        Long captainId;
                                        // A null result means the named player is already the
                                        // captain or is not in the team.
                                        if ((captainId = team.changeCaptainByName(text)) != null)
                                        {
                                            sendHtml(chatId, "Права капитана переданы.",
                                                    setTeamState(chatId, team, 4));
                                            sendHtml(captainId, "Вы назначены капитаном команды "
                                                    + team.getTeamName() + "!", team.getKeyboardFor(captainId));
                                            logger.info("Капитаном команды " + team.getTeamName()
                                                    + " назначен игрок " + text);
                                        } else
                                        {
                                            sendHtml(chatId,
                                                    "Выбранный игрок уже является капитаном, либо не входит в состав команды.",
                                                    team.getKeyboardFor(chatId));
                                        }
                                        break;

                                    case 10:
                                        switch (text)
                                        {
                                            case "Добавить игрока ✅":
                                                sendHtml(chatId,
                                                        "Выберите игрока, подавшего заявку на вступление в команду:",
                                                        setTeamState(chatId, team, 5));
                                                break;

                                            case "Удалить игрока ❌":
                                                sendHtml(chatId,
                                                        "Выберите игрока, удаляемого из команды:",
                                                        setTeamState(chatId, team, 6));
                                                break;

                                            case "Назначить капитана \uD83D\uDD26":
                                                sendHtml(chatId,
                                                        "Выберите игрока, которому будут переданы права капитана команды:",
                                                        setTeamState(chatId, team, 9));
                                                break;

                                            case "Назад \uD83D\uDD19":
                                                sendKeyboard(chatId, setTeamState(chatId, team, 4));
                                                break;
                                            default:
                                                sendKeyboard(chatId, team.getKeyboardFor(chatId));
                                        }
                                        break;


                                    case 7:
                                    case 8:
                                        // States 7 and 8 stay active after sending, so the captain
                                        // can send more until cancelling. A question is forwarded
                                        // as a reference to the original message, with a header
                                        // naming the team and level.
                                        Long admId;
                                        if (text.equals("Отмена \uD83D\uDD19"))
                                        {
                                            sendKeyboard(chatId, setTeamState(chatId, team, 4));
                                        } else if ((admId = team.getObserverId()) != null)
                                        {
                                            StringBuilder strbld = new StringBuilder();
                                            if (level == 8)
                                            {
                                                strbld.append("ВОПРОСЫ ЗАПРЕЩЕНЫ\n");
                                            }
                                            strbld.append("Вопрос от команды <b>");
                                            strbld.append(team.getTeamName());
                                            strbld.append("</b>\nУровень <i>&quot;");
                                            strbld.append(team.getCurrentLevelName());
                                            strbld.append("&quot;</i>");
                                            send(admId, new QuestionMessage(chatId, messageId,
                                                    strbld.toString()));
                                            sendHtml(chatId, "Вопрос отправлен организатору.", null);
                                        } else
                                        {
                                            sendHtml(chatId,
                                                    "Ни одного организатора нет онлайн. Вопрос не отправлен.",
                                                    setTeamState(chatId, team, 4));
                                        }
                                        break;
                                }
                            } else
                            {
                                logger.fatal("Team.getTeam(chatId) is null for chatId " + Long.toString(chatId));
                            }
                        }
                    }
                }
                // A message update ends here; callback queries are handled only for updates
                // without a message.
                return;
            }

            if (update.hasCallbackQuery())
            {
                onCallbackQuery(update);
            }
        }
    }
}
