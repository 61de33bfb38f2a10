/*
 * Runs a Telegram quest bot. A loader thread takes control actions from a queue and loads entry
 * codes, manager accounts, cached file ids, the scenario and the newest save. Meanwhile main reads
 * console commands and holds the polling session. MessageSender receives updates and walks each
 * chat through numeric states kept in chatLevels, replying with text, keyboards and media. Game
 * state lives in static collections that the loader, timer tasks and console guard by
 * synchronizing on the MessageSender held in lock. Its synchronized send and onUpdateReceived take
 * that same monitor. Timer tasks write numbered .sav files, and loadSave reads them back in the
 * same field order.
 */
package qbot;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.validation.constraints.NotNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.telegram.telegrambots.ApiContextInitializer;
import org.telegram.telegrambots.bots.DefaultBotOptions;
import org.telegram.telegrambots.meta.TelegramBotsApi;
import org.telegram.telegrambots.meta.api.methods.ActionType;
import org.telegram.telegrambots.meta.api.methods.AnswerCallbackQuery;
import org.telegram.telegrambots.meta.api.methods.ForwardMessage;
import org.telegram.telegrambots.meta.api.methods.GetFile;
import org.telegram.telegrambots.meta.api.methods.send.SendAudio;
import org.telegram.telegrambots.meta.api.methods.send.SendChatAction;
import org.telegram.telegrambots.meta.api.methods.send.SendDocument;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.send.SendPhoto;
import org.telegram.telegrambots.meta.api.methods.send.SendVideo;
import org.telegram.telegrambots.meta.api.methods.send.SendVoice;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.DeleteMessage;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.Audio;
import org.telegram.telegrambots.meta.api.objects.Document;
import org.telegram.telegrambots.meta.api.objects.InputFile;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.PhotoSize;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.Video;
import org.telegram.telegrambots.meta.api.objects.Voice;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.ReplyKeyboard;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.ReplyKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.ReplyKeyboardRemove;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.KeyboardRow;
import org.telegram.telegrambots.meta.exceptions.TelegramApiException;
import org.telegram.telegrambots.meta.generics.BotSession;
import org.telegram.telegrambots.meta.logging.BotLogger;

/**
 * Holds every piece of bot state as static fields, so the loader thread, the timer thread, the
 * console thread and the update handler all share one copy. Writes that must not overlap an update
 * are made while holding lock.
 */
public class Qbot {
//#########################################################################################################
//#################################### ЗАГРУЗКА / СОХРАНЕНИЕ ##############################################
//#########################################################################################################

    static final Logger logger = LogManager.getLogger(Qbot.class);

    /**
     * Relative to the process working directory, so config files, game_files and saves are looked
     * up wherever the bot is started from.
     */
    public static final File workDir = new File(".");
    /**
     * Holds the media files sent to players and the fids.bin cache of uploaded file ids. Listings
     * and deletions exclude fids.bin.
     */
    public static final File gameFilesDir = new File(workDir, "game_files");
    /**
     * Holds numbered .sav files; the highest leading number is treated as the newest save.
     */
    private static File savesDir = new File(workDir, "saves");

    /**
     * Assigned once in the static block. Besides sending messages, this object is the monitor for
     * shared state: its send and onUpdateReceived are synchronized instance methods, so they lock
     * the same object that the loader thread, NotifyTask, IdleCheckTask and the stop command
     * synchronize on.
     */
    public static final MessageSender lock;

// Статические переменные состояния:
    public static String  botUsername, botToken, adminPassword;

    /**
     * Chooses the branch in main that sets JVM proxy properties; NO_PROXY connects directly.
     */
    public static DefaultBotOptions.ProxyType proxyType = DefaultBotOptions.ProxyType.NO_PROXY;
    /**
     * Host and port are passed as strings into system properties; the user and password install a
     * default Authenticator only when both are non-null.
     */
    public static String proxyHost, proxyPort, proxyUser, proxyPassword;

    /**
     * Compared case-insensitively with what a new chat types at state 0, and only once
     * scriptLoaded is true, so the empty default cannot admit anyone before a scenario is loaded.
     */
    public static String gameEntryCode = "";
    /**
     * Entry codes matched exactly at state 0. LOAD_ENTRYCODES replaces the whole list and
     * generateEntryCodes appends to it; a code counts as used once it appears in adminList.
     */
    public static final ArrayList<String> entryCodes = new ArrayList<>();
    /**
     * Copied from the scenario on load and reload. When true, teams wait for the organizer's
     * common Start and gameStarted begins false; when false, each captain starts their own team.
     */
    public static boolean autoStart = true;
    /**
     * Copied from the scenario. Together with autoStart and gameStarted it refuses the game code
     * after a common start, and it blocks joining a team that has already started.
     */
    public static boolean allowRetry = false;
    public static boolean autoExitAfterStop = false;
    public static boolean autoQuestMode = false;
    /**
     * Copied from the scenario on load and reload.
     */
    public static int partyLimit = 0;
    /**
     * Copied from the scenario; the RH and RHY callbacks only offer and grant early hints while it
     * is true.
     */
    public static boolean earlyHints = false;
    /**
     * Copied from the scenario on load and reload.
     */
    public static Duration earlyHintPenalty = Duration.ZERO;

    /**
     * Replaced wholesale by LOAD_SCRIPT and overwritten index by index by RELOAD_SCRIPT. Its size
     * is written into each save and must match on load for team progress to be restored.
     */
    public static final ArrayList<Menu> games = new ArrayList<>();
    /**
     * Level orders handed out to teams in turn through activeCount; its size is also checked
     * against the save, like games.
     */
    public static final ArrayList<ArrayList<Integer>> levelOrders = new ArrayList<>();

    /**
     * Set after a fresh upload adds a file id to the cache and cleared by saveGame, which then
     * rewrites fids.bin. Volatile because send and saveGame run on different threads.
     */
    private static volatile boolean fileIdsChanged = false;
    /**
     * Index of the level order the next created team receives; it wraps to 0 at levelOrders.size()
     * and is saved with the game.
     */
    private static int activeCount = 0;
    /**
     * Round-robin index into the organizer chat ids, used to pick an observer for a new team or to
     * replace one who logs out; saved with the game.
     */
    private static int adminRotation = 0;

    /**
     * True once play is under way. LOAD_SCRIPT and the organizer reset or stop set it to
     * !autoStart, and the organizer's Start sets it to true.
     */
    private static boolean gameStarted;
    /**
     * Makes the next saveGame print a confirmation line; set only by the console save and stop
     * commands, and cleared once printed.
     */
    private static boolean printSaved = false;
    /**
     * Runs as a daemon thread (the true argument), so it does not by itself keep the JVM alive.
     * main cancels it on the way out.
     */
    private static final Timer timer = new Timer(true);
    /**
     * saveInProgress marks a save that a scheduled NotifyTask still has to write. saveValid
     * records that loadSave restored a full game, so main reschedules team timers once after
     * connecting.
     */
    private static volatile boolean saveInProgress = false, saveValid = false;
    /**
     * Set by the LOAD_SAVE action whether or not a save was found; main polls it to know the
     * startup loads have finished.
     */
    private static volatile boolean loaded = false;
    /**
     * Becomes true after the first successful LOAD_SCRIPT. Entry by game code or entry code, full
     * save restore and RELOAD_SCRIPT all wait for it.
     */
    private static volatile boolean scriptLoaded = false;
    /**
     * Tells the loader thread to return and ends main's outer loop; every place that sets it also
     * wakes the loader through controlQueue, or is followed by code that does.
     */
    private static volatile boolean shuttingDown = false;
    /**
     * Maps a lowercased game file name to a FileId whose name is the Bot API file id, whose index
     * is the media kind (1 photo, 2 audio, 3 voice, 4 video, 5 document), and whose data is the
     * MD5 of the file when it was uploaded.
     */
    private static final ConcurrentHashMap<String,FileId> fileIds = new ConcurrentHashMap<>();
    /**
     * Per-chat numeric state that drives every dialog. 0 is the entry prompt; 1 to 26 are player
     * and team states; 40 is a logged-in manager; 100 and above are organizer menus and inputs. A
     * chat with no entry is treated as 0.
     */
    private static final ConcurrentHashMap<Long,Integer> chatLevels = new ConcurrentHashMap<>();
    /**
     * Keys are the chats logged in as organizers; its key set is the pool of observers for team
     * questions. Values carry per-dialog context such as the return state, target team hex id and
     * reply ids.
     */
    private static final ConcurrentHashMap<Long,AdminState> adminStates = new ConcurrentHashMap<>();
    /**
     * Manager currently logged in at each chat; state 40 reads it to pick the code prefix shown.
     */
    private static final HashMap<Long,SellsManager> managers = new HashMap<>();
    /**
     * Entry code typed by a chat that is still naming its team in state 26; it is removed when the
     * team is created or the dialog is cancelled.
     */
    private static final HashMap<Long,String> chatNames = new HashMap<>();
    /**
     * Entry codes that have been consumed, in order of use. buildActiveCodesText hides these codes
     * and buildUsedCodesText lists them.
     */
    private static final ArrayList<String> adminList = new ArrayList<>();
    /**
     * Manager accounts loaded from managers.cfg; their passwords are matched at login and used to
     * filter restored manager sessions.
     */
    private static final ArrayList<SellsManager> managers2 = new ArrayList<>();
    /**
     * MD5 instance shared by every digestFile call; it stays null when the algorithm cannot be
     * obtained.
     */
    private static final MessageDigest digest;
    /**
     * FIFO of pending loader work; this deque is also the monitor that queueAction and the
     * shutdown paths notify.
     */
    private static final ArrayDeque<ControlAction> controlQueue = new ArrayDeque<>();

    static {
        // The telegrambots library needs its API context initialized before a bot object is built,
        // so this comes before new MessageSender().
        ApiContextInitializer.init();
        lock = new MessageSender();
        MessageDigest md5 = null;
        // Any failure to obtain MD5 is swallowed and leaves digest null.
        try { md5 = MessageDigest.getInstance("MD5"); } catch(Exception e) {}
        digest = md5;
        (new Thread(() -> { for ( ControlAction task;; ) {
            synchronized (Qbot.controlQueue) {
                // Waits only while the queue is empty; queueAction and the shutdown paths call
                // notifyAll on the same deque. An interrupt ends the thread.
                if (Qbot.controlQueue.isEmpty()) try { Qbot.controlQueue.wait(); } catch(InterruptedException e) { return; }
                // A wakeup with nothing queued leaves task null, which the loop skips.
                task = Qbot.controlQueue.pollFirst();
            }
            // Checked after dequeuing, so once shutdown is signalled any action still waiting is
            // dropped unrun.
            if (Qbot.shuttingDown) return;
            if (task == null) continue;// очередь оказалась пуста
            String logMessage = null, errorMessage = null; // messages
            // Startup actions queued by main pass a null callback; organizer actions pass a Task
            // that reports back into the chat.
            final Task callback = task.getTask(); // callback-функция, исполняемая в конце
            switch (task.getAction()) {
                // A missing or unreadable file keeps the current list, with a warning only if that
                // list was non-empty. A readable file replaces the list even when it holds no
                // codes.
                case LOAD_ENTRYCODES:
                    ArrayList<String> codes;
                    // если файл отсутствует или нет доступа
                    if ((codes = ConfigParser.readStringLines("entry_codes.cfg")) == null) {
                        if (!Qbot.entryCodes.isEmpty())
                            errorMessage = "ВНИМАНИЕ! Файл входных кодов не найден. Оставлен текущий список.";
                        break;
                    }
                    // The clear and addAll happen under lock, so onUpdateReceived never sees the
                    // list half filled while checking a code.
                    synchronized (lock) { // замена списка
                        Qbot.entryCodes.clear(); Qbot.entryCodes.addAll(codes);
                        // errorMessage carries both failures and success reports; it is printed to
                        // the console and handed to the callback.
                        errorMessage = entryCodes.isEmpty()?
                            "Файл входных кодов не содержит ни одного кода":
                            "Загружено входных кодов: " +Integer.toString(entryCodes.size());
                    }
                    break;
                // Same replace-or-keep pattern as entry codes; a successful load reports one line
                // per manager with its name and code prefix.
                case LOAD_MANAGERS:
                    ArrayList<SellsManager> managerList;
                    if ((managerList = ConfigParser.loadManagers("managers.cfg")) == null) {
                        if (!managers2.isEmpty()) errorMessage = "ВНИМАНИЕ! Список менеджеров не загружен.";
                        break;
                    }
                    synchronized (lock) { Qbot.managers2.clear(); Qbot.managers2.addAll(managerList); } // замена списка
                    StringBuilder message = new StringBuilder();
                    for (SellsManager m : Qbot.managers2) {
                        message.append("Менеджер ").append(m.getName())
                        .append(", префикс кодов ").append(m.getCodePrefix()).append("\n");
                    }
                    errorMessage = message.toString();
                    break;
                // Re-reads fids.bin and drops cache entries whose game file has vanished or
                // changed.
                case LOAD_FIDS:
                    loadFileIds();
                    break;
                // Sets loaded even when no save was restored, so main's startup wait ends either
                // way; saveValid alone records success.
                case LOAD_SAVE:
                    saveValid = loadSave();
                    loaded = true;
                    break;
                // Full load. It re-reads the file id cache, parses the scenario while ConfigParser
                // collects a log, then replaces every scenario setting and resets all team
                // progress.
                case LOAD_SCRIPT:
                    loadFileIds();
                    ConfigParser.startLog();
                    ConfigParser.Scenario scenario = ConfigParser.loadScenario("game_script.cfg");
                    // finishLog returns the text gathered since startLog; the callback sends it to
                    // the organizer even when parsing failed.
                    logMessage = ConfigParser.finishLog();
                    // проблемы с файлом, всё хреново
                    if (scenario == null) {
                        errorMessage = "ОШИБКА! Игровой сценарий не загружен.";
                        break;
                    }
                    // Settings, level lists and team reset change together under lock so no update
                    // sees a mix of old and new scenario.
                    synchronized (lock) {
                        Qbot.gameEntryCode = scenario.entryCode;
                        Qbot.autoStart = scenario.commonStart;
                        Qbot.allowRetry = scenario.entryAfterStart;
                        Qbot.autoExitAfterStop = scenario.autoExitAfterStop;
                        Qbot.autoQuestMode = scenario.autoQuestMode;
                        Qbot.partyLimit = scenario.partyLimit;
                        Qbot.earlyHints = scenario.earlyHints;
                        Qbot.earlyHintPenalty = scenario.earlyHintPenalty;
                        // In independent-start mode (autoStart false) play counts as started
                        // straight away; with a common start it waits for the organizer's Start.
                        Qbot.gameStarted = !Qbot.autoStart;// не запускать на автопилоте
                        Team.resetAll();// обнулить прогресс команд
                        // The lists are cleared and refilled rather than replaced, because games
                        // and levelOrders are final fields read by other code.
                        if (!Qbot.games.isEmpty()) games.clear();
                        if (!Qbot.levelOrders.isEmpty()) Qbot.levelOrders.clear();
                        Qbot.games.addAll(scenario.levels);
                        Qbot.levelOrders.addAll(scenario.levelOrders);
                        // Team.assignScenarios gets the new number of level orders, and its result
                        // becomes the next order index handed to a new team.
                        Qbot.activeCount = Team.assignScenarios(levelOrders.size());
                    }
                    // scriptLoaded tells the first load apart from a restart, which also wiped
                    // team progress.
                    if (!scriptLoaded) {
                        errorMessage = "Игровой сценарий успешно загружен.";
                        logger.info("Сценарий успешно загружен.");
                    } else {
                        errorMessage = "Игровой сценарий успешно перезагружен, выполнен общий сброс.";
                        logger.info("ВНИМАНИЕ! Сценарий перезагружен, выполнен общий сброс.");
                    }
                    Qbot.scriptLoaded = true;
                    break;
                // Reload keeps team progress, so it is refused before any scenario exists and
                // accepted only if the new scenario passes validate().
                case RELOAD_SCRIPT:
                    if (!Qbot.scriptLoaded) {// сначала нужно запустить игру
                        errorMessage = "Получена команда Reload (Перезагрузка), но сценарий еще не был загружен. Для первоначальной загрузки сценария используется команда Restart (Загрузка/сброс).";
                        break;
                    }
                    ConfigParser.startLog();
                    if ((scenario = ConfigParser.loadScenario("game_script.cfg")) == null) {
                        errorMessage = "ВНИМАНИЕ! Сценарий не загружен."; // ничего не делаем, результат попытки записываем в лог
                    } else if (!scenario.validate()) { // если он не совпадает по количеству уровней и т.п.
                        errorMessage = "ВНИМАНИЕ! Измененный сценарий не может быть загружен без перезапуска игры. Текущий сценарий не изменен.";
                    } else {
                        synchronized (Qbot.lock) {
                            Qbot.gameEntryCode = scenario.entryCode;
                            Qbot.autoStart = scenario.commonStart;
                            Qbot.allowRetry = scenario.entryAfterStart;
                            Qbot.autoExitAfterStop = scenario.autoExitAfterStop;
                            Qbot.autoQuestMode = scenario.autoQuestMode;
                            Qbot.partyLimit = scenario.partyLimit;
                            Qbot.earlyHints = scenario.earlyHints;
                            Qbot.earlyHintPenalty = scenario.earlyHintPenalty;
                            // Both loops walk the current list sizes and take the same index from
                            // the new scenario, so games and levelOrders keep their length and the
                            // indexes teams hold stay meaningful.
                            for (int i = 0; i < Qbot.games.size(); i++) Qbot.games.set(i, scenario.levels.get(i));
                            for (int i = 0; i < Qbot.levelOrders.size(); i++) Qbot.levelOrders.set(i, scenario.levelOrders.get(i));
                            // перепланировать все запущенные таймеры
                            Team.scheduleAllTimers(); // в блоке сийнхронизации!
                        }
                        errorMessage = "Игровой сценарий успешно перезагружен.";
                        logger.info("ВНИМАНИЕ! Сценарий перезагружен.");
                    }
                    logMessage = ConfigParser.finishLog();
                    // Re-checks cached file ids after the scenario change, so entries for media
                    // files that changed on disk are dropped.
                    loadFileIds();
                    break;
                default: break;
            }
            // вывод сообщений
            if (errorMessage != null) System.out.println(errorMessage);
            // The callback runs on this loader thread after the action has finished and its fields
            // are set; its sends go through the same enqueue path the update handler uses.
            if (callback != null) {
                callback.setMessage(errorMessage);
                callback.setLog(logMessage);
                callback.run();
            }
        }}, "LoaderThread")).start();
    }

    // поставить действие в очередь потока загрузки
    static void queueAction(ControlAction.Actions action, Task callback) {
        synchronized (controlQueue) {
            controlQueue.addLast(new ControlAction(action, callback));
            controlQueue.notifyAll();
        }
    }

    /**
     * Orders save files newest first by the number before the last dot, using right minus left:
     * 3.sav, 12.sav, 7.sav sort as 12, 7, 3. A name that does not parse counts as 0 and sorts
     * after the numbered saves.
     */
    static final class FileNameComparator implements Comparator {
        private FileNameComparator() {}

        /**
         * Parses everything before the last dot: "12.sav" gives 12, "1.2.sav" gives "1.2", which
         * fails and yields 0, and "x.sav" also yields 0.
         */
        private static int parseLeadingNumber(String s) {
            int version = 0;
            try {
                // A name without a dot makes lastIndexOf return -1 and substring throw
                // StringIndexOutOfBoundsException; like a stem that does not parse, it counts as 0.
                version = Integer.parseInt(s.substring(0, s.lastIndexOf('.')));
            } catch (NumberFormatException | StringIndexOutOfBoundsException ignored) {}
            return version;
        }

        @Override
        public final int compare(Object left, Object right) {
            return parseLeadingNumber(((File)right).getName())-parseLeadingNumber(((File)left).getName());
        }
    }

    /**
     * Timer task that writes a pending save and then wakes threads waiting on lock. The stop
     * command relies on that wakeup to return only after the final save is written.
     */
    static final class NotifyTask extends TimerTask {
        private NotifyTask() {}

        @Override
        public final void run() {
            // Taking lock keeps the save from running in the middle of an update or a scenario
            // load.
            synchronized (Qbot.lock) {
                // A save still marked in progress when this fires is written now.
                if (Qbot.saveInProgress) {
                    Qbot.saveInProgress = false;
                    Qbot.saveGame();
                }
                // Wakes every thread waiting on lock, whether or not a save was written.
                Qbot.lock.notifyAll();
            }
        }
    }

    /**
     * Scheduled every five minutes by main. It asks for a save unless one is already pending, so
     * during a run a save is written roughly every five minutes plus the fifteen-second delay of
     * scheduleSave.
     */
    static final class IdleCheckTask extends TimerTask {
        private IdleCheckTask() {}

        @Override
        public final void run() {
            synchronized (Qbot.lock) {
                if (!Qbot.saveInProgress) Qbot.scheduleSave();
            }
        }
    }

    /**
     * Startup and console loop. It loads bot.cfg, queues the startup loads, waits for them, sets
     * up any proxy, registers the bot, then handles console commands until stop or stopdel.
     */
    public static void main(String[] args) throws Exception {
        int i;
        String str;
        String reg;

        System.out.println("Квест-бот для Telegram. Автор: Иван Петров (@example_author)");
        System.out.println("Версия 1.7.0");

        logger.info("Бот запущен. Версия 1.7.0");

        // On a bad config the loader thread is told to exit; it is not a daemon thread, so
        // otherwise it would keep the JVM running after main returns.
        if (!ConfigParser.loadConfig("bot.cfg")) {
            System.out.println("Ошибка при загрузке параметров запуска бота. Завершение работы.");
            synchronized (controlQueue) {
                shuttingDown = true;
                controlQueue.notifyAll();
            }
            return;
        } else {
            // Queue order matters. Managers must be loaded before the save so restored manager
            // sessions can be matched by password, and the script before the save so loadSave can
            // compare level counts and check scriptLoaded.
            queueAction(ControlAction.Actions.LOAD_ENTRYCODES, null);
            queueAction(ControlAction.Actions.LOAD_MANAGERS, null);
            queueAction(ControlAction.Actions.LOAD_SCRIPT, null);
            queueAction(ControlAction.Actions.LOAD_SAVE, null);
            // Polls up to 26 times at 200 ms, about 5.2 seconds in all. If loaded is still false
            // at i == 25, the loader is stopped and main gives up.
            for (i = 0; i <= 25; i++) {
                Thread.sleep(200);
                if (loaded)
                    break;
                else if (i == 25) {
                    System.out.println("Не удалось завершить загрузку бота за отведенное время. Завершение работы.");
                    synchronized (controlQueue) {
                        shuttingDown = true;
                        controlQueue.notifyAll();
                    }
                    return;
                }
            }
        }

        // First run after 300000 ms, five minutes, then every five minutes at a fixed rate.
        timer.scheduleAtFixedRate(new IdleCheckTask(), 300000, 300000);

        switch (proxyType) {
            // An HTTP proxy is set for both http and https, since the Bot API is reached over
            // HTTPS.
            case HTTP:
                reg = proxyHost;
                str = proxyPort;
                System.setProperty("http.proxyHost", reg);
                System.setProperty("http.proxyPort", str);
                System.setProperty("https.proxyHost", reg);
                System.setProperty("https.proxyPort", str);

                // Library logging is switched off when a proxy is in use.
                BotLogger.setLevel(Level.OFF);

                if ((proxyUser != null) && (proxyPassword != null)) {
                    // Installs a JVM-wide Authenticator that answers every authentication request
                    // with the configured proxy credentials.
                    Authenticator.setDefault(new Authenticator() {
                        protected final PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(Qbot.proxyUser, Qbot.proxyPassword.toCharArray());
                        }
                    });
                }

                System.out.println("Подключение к серверу Telegram API через HTTP-прокси " + reg + ":" + str);
                break;

            // SOCKS4 and SOCKS5 use the same JVM socks properties; the version is not set here.
            case SOCKS4:
            case SOCKS5:
                reg = proxyHost;
                str = proxyPort;
                System.setProperty("socksProxyHost", reg);
                System.setProperty("socksProxyPort", str);

                BotLogger.setLevel(Level.OFF);

                if ((proxyUser != null) && (proxyPassword != null)) {
                    Authenticator.setDefault(new Authenticator() {
                        protected final PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(Qbot.proxyUser, Qbot.proxyPassword.toCharArray());
                        }
                    });
                }

                System.out.println("Подключение к серверу Telegram API через SOCKS-прокси " + reg + ":" + str);
                break;

            default:
                System.out.println("Подключение к серверу Telegram API...");
                break;
        }

        TelegramBotsApi api = new TelegramBotsApi();
        BotSession session;
        BufferedReader r_brdr;

        // Each pass registers the bot and runs the console loop. A pass ends with break when
        // registration fails or on stop and stopdel, all of which set shuttingDown.
        while (!shuttingDown) {
            try {
                // registerBot starts the long-polling session that delivers updates to lock's
                // onUpdateReceived.
                session = api.registerBot(lock);
            } catch (TelegramApiException tae) {
                System.out.println("Не удается подключиться к серверу, завершение.");
                logger.error("Не удается подключиться к серверу, завершение.", tae);

                shuttingDown = true;
                break;
            }

            System.out.println();
            System.out.println("Бот подключен к серверу Telegram. Доступные команды:");
            printHelp();

            // Timers of teams restored from a save are rescheduled only after the session is
            // running; clearing the flag keeps any later pass from scheduling them twice.
            if (saveValid) {
                Team.scheduleAllTimers();
                saveValid = false;
            }

            try {
                r_brdr = new BufferedReader(new InputStreamReader(System.in));

                // readLine returns null at end of input; the loop then falls to the idle wait
                // below instead of stopping the bot.
                str = r_brdr.readLine();
                while (str != null) {
                    str = str.trim();
                    if (str.equalsIgnoreCase("reload")) {
                        logger.info("Получена команда reload.");

                        queueAction(ControlAction.Actions.RELOAD_SCRIPT, null);
                    } else if (str.equalsIgnoreCase("restart")) {
                        logger.info("Получена команда restart.");

                        queueAction(ControlAction.Actions.LOAD_SCRIPT, null);
                    } else if (str.equalsIgnoreCase("save")) {
                        logger.info("Получена команда save.");

                        // The save is written by a NotifyTask 50 ms later on the timer thread,
                        // under lock; printSaved makes it print a confirmation.
                        printSaved = true;
                        saveInProgress = true;
                        timer.schedule(new NotifyTask(), 50);
                    } else if (str.equalsIgnoreCase("stop")) {
                        logger.info("Получена команда stop.");

                        // lock is held while the final save is scheduled, so the NotifyTask cannot
                        // take the monitor until wait releases it. wait then returns after the
                        // task's notifyAll, once the save is on disk.
                        synchronized (lock) {
                            printSaved = true;
                            saveInProgress = true;
                            timer.schedule(new NotifyTask(), 50);

                            shuttingDown = true;
                            lock.wait();
                        }
                        break;
                    } else if (str.equalsIgnoreCase("stopdel")) {
                        logger.info("Получена команда stopdel.");

                        // stopdel deletes every .sav file and does not write a new one before
                        // stopping.
                        deleteSaves();
                        shuttingDown = true;
                        break;
                    } else {
                        System.out.println("Неизвестная команда. Доступны следующие команды:");

                        printHelp();
                    }
                    str = r_brdr.readLine();
                }

                // Keeps the bot running after console input ends until shuttingDown is set.
                while (!shuttingDown) {
                    Thread.sleep(1000);
                }
            } finally {
                // Cancelling the timer stops further automatic saves before the session is closed.
                timer.cancel();
                lock.stop();
                System.out.println("Отключение от сервера...");
                BotLogger.setLevel(Level.OFF);

                // Errors while stopping the session are ignored so the shutdown steps below still
                // run.
                try {
                    session.stop();
                } catch (Exception e) {
                    // empty block
                }

                System.out.println("Бот отключен от сервера.");
                if (!shuttingDown) {
                    Thread.sleep(2000);
                }
            }
        }

        // Wakes the loader thread so it sees shuttingDown and returns.
        synchronized (controlQueue) {
            shuttingDown = true;
            controlQueue.notifyAll();
        }

        // Writes the file id cache once more on the way out; saveFileIds skips this when the cache
        // is empty.
        saveFileIds();
        System.out.println("Бот остановлен.");
        logger.info("Бот остановлен.");
        // Flushes and stops log4j so the last log lines are written.
        LogManager.shutdown();
    }

    private static void printHelp() {
        System.out.println("reload - повторная загрузка игрового сценария с полным сохранением состояния.");
        System.out.println("restart - повторная загрузка игрового сценария с сохранением состава команд и перезапуск игры.");
        System.out.println("save - сохранение текущей игры в файл.");
        System.out.println("stop - сохранение игры и полное завершение работы бота. Сохранения не удаляются.");
        System.out.println("stopdel - полное завершение работы бота и удаление всех сохранений.");
        System.out.println();
    }

    /**
     * Reads fids.bin, which holds the bot username and then the serialized map. A file from
     * another bot username is rejected, because Bot API file ids belong to the bot that uploaded
     * them. An entry is kept only while its game file exists with the same MD5 as at upload time.
     */
    private static void loadFileIds() {
        File file = new File(gameFilesDir, "fids.bin");

        if (file.exists()) {
            try (FileInputStream fs = new FileInputStream(file); ObjectInputStream os = new ObjectInputStream(fs)) {
                // Throwing here goes to the catch, which clears the cache, so a mismatched file
                // leaves no stale ids behind.
                if (!Qbot.botUsername.equals(os.readUTF())) {
                    throw new RuntimeException("!Qbot.BOT_USERNAME.equals(botName)");
                } else {
                    // Unchecked cast; a map of another type surfaces as an exception that the
                    // catch below turns into an empty cache.
                    ConcurrentHashMap<String, FileId> hmap = (ConcurrentHashMap<String, FileId>) os.readObject();

                    if (hmap == null) {
                        throw new RuntimeException("hmap == null");
                    } else {
                        File r_file;
                        // The current cache is cleared only after the header and map have been
                        // read successfully, and is then refilled with the entries that are still
                        // valid.
                        fileIds.clear();

                        // keep only entries whose game file still exists with unchanged content
                        for (Map.Entry<String, FileId> entry : hmap.entrySet()) {
                            r_file = findGameFile(entry.getKey());
                            if ((r_file != null) && (Arrays.equals(digestFile(r_file), entry.getValue().data))) {
                                fileIds.put(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                fileIds.clear();
                System.out.println("Ошибка при загрузке массива FileIds.");
            }

            // The count is printed only when something survived the checks.
            if (!(fileIds.isEmpty())) {
                System.out.println("Загружено " + Integer.toString(fileIds.size()) + " записей FileId.");
            }
        }
    }

    /**
     * Written in the format loadFileIds expects: the bot username as UTF, then the whole map. With
     * an empty cache or no game_files folder nothing is written and any existing fids.bin stays.
     */
    private static void saveFileIds() {
        if ((!fileIds.isEmpty()) && (gameFilesDir.exists())) {
            File file = new File(gameFilesDir, "fids.bin");

            try (FileOutputStream fs = new FileOutputStream(file); ObjectOutputStream os = new ObjectOutputStream(fs)) {
                os.writeUTF(Qbot.botUsername);
                os.writeObject(fileIds);
            } catch (Exception e) {
                System.out.println("Ошибка при сохранении массива FileIds.");
            }
        }
    }

	/**
	 * Tries save files newest first and returns true at the first one that loads. Reads must match
	 * saveGame's write order field for field. If no scenario is loaded, or the level counts
	 * differ, only logins are restored, not teams or player states.
	 */
	private static boolean loadSave() {
		try {
			if (!savesDir.exists()) {
				return false;
			}
			File[] files = savesDir
					.listFiles(file -> file.getName().endsWith(".sav"));
			if (files != null && files.length > 0) {
				// Newest first by the number in the file name, so an unreadable latest save falls
				// back to the one before it.
				Arrays.sort(files, new FileNameComparator());
				for (File f : files) {
					// Declared outside the try so the error message in the catch can name the
					// version that was read.
					int version = 0;
					try (FileInputStream fileStream = new FileInputStream(f);
							ObjectInputStream stream = new ObjectInputStream(
									fileStream)) {
						logger.info("Загрузка сохраненной игры...");
						// Header written by saveGame: version, save time in epoch milliseconds,
						// sizes of games and levelOrders, activeCount, adminRotation and
						// gameStarted.
						version = stream.readInt();
						long savedTime = stream.readLong();
						int len = stream.readInt();
						int len2 = stream.readInt();
						int acount = stream.readInt();
						int arotate = stream.readInt();
						boolean gameS = stream.readBoolean();
						ConcurrentHashMap<Long, Integer> chatLevels = (ConcurrentHashMap<Long, Integer>) stream
								.readObject();
						ConcurrentHashMap<Long, AdminState> adminStates = (ConcurrentHashMap<Long, AdminState>) stream
								.readObject();
						HashMap<Long, SellsManager> managers = (HashMap<Long, SellsManager>) stream
								.readObject();
						HashMap<Long, String> chatNames = (HashMap<Long, String>) stream
								.readObject();
						ArrayList<String> adminList = (ArrayList<String>) stream
								.readObject();
						ArrayList<Team.TeamSavedState> teams = (ArrayList<Team.TeamSavedState>) stream
								.readObject();
						ArrayList<Team.TeamSavedState> teams_finished = (ArrayList<Team.TeamSavedState>) stream
								.readObject();
						// Checked only after everything has been read; a file that fails earlier
						// to deserialize is also caught and skipped.
						if (version < 3) {
							throw new RuntimeException(
									"Версия сохранения не поддерживается!");
						}
						if (chatLevels == null || adminStates == null
								|| managers == null || chatNames == null
								|| adminList == null || teams == null
								|| teams_finished == null) {
							throw new RuntimeException(
									"Deserealised collection is null");
						}
						// restoreAdmin switches to the partial restore: organizer and manager
						// sessions come back, team progress does not.
						boolean restoreAdmin = false;
						if (!scriptLoaded) {
							System.out.println(
									"Скрипт не загружен, поэтому из найденного сохранения будут загружены только админы.");
							logger.warn(
									"Скрипт не загружен, поэтому из найденного сохранения будут загружены только админы.");
							restoreAdmin = true;
						}
						// Different level counts mean the saved team positions would not fit the
						// loaded scenario.
						if (len != games.size() || len2 != levelOrders.size()) {
							System.out.println(
									"Ошибка: несоответствие количества уровней сохраненной игры! Будут загружены только админы.");
							logger.warn(
									"Ошибка: несоответствие количества уровней сохраненной игры.");
							restoreAdmin = true;
						}
						// Entries are merged into the current maps and lists with putAll and
						// addAll, not swapped in, so a partial restore adds used codes and pending
						// team names too.
						Qbot.chatNames.putAll(chatNames);
						logger.info("Загружено паролей входа: "
								+ Integer.toString(chatNames.size()));
						Qbot.adminList.addAll(adminList);
						logger.info("Загружено использованных паролей входа: "
								+ Integer.toString(adminList.size()));
						// A saved manager session is kept only if a manager in the current
						// managers.cfg has the same password, so sessions of removed accounts are
						// dropped.
						for (Map.Entry<Long, SellsManager> entry : managers
								.entrySet()) {
							String pass = entry.getValue().getPassword();
							for (SellsManager man : Qbot.managers2) {
								if (man.getPassword().equals(pass)) {
									Qbot.managers.put(entry.getKey(),
											entry.getValue());
									break;
								}
							}
						}
						Qbot.adminStates.putAll(adminStates);
						logger.info("Загружено организаторов: "
								+ Integer.toString(adminStates.size()));
						// In the partial restore only chats at state 40 or above (managers and
						// organizers) keep their state; other chats fall back to the entry prompt,
						// since a missing chatLevels entry is treated as 0.
						if (restoreAdmin) {
							for (Map.Entry<Long, Integer> entry : chatLevels
									.entrySet()) {
								if (entry.getValue() >= 40) {
									Qbot.chatLevels.put(entry.getKey(),
											entry.getValue());
								}
							}
						} else {
							// Full restore: all chat states, counters, the start flag and every
							// active and finished team.
							Qbot.chatLevels.putAll(chatLevels);
							logger.info("Загружено пользователей: "
									+ Integer.toString(chatLevels.size()));
							activeCount = acount;
							adminRotation = arotate;
							gameStarted = gameS;
							for (Team.TeamSavedState ts : teams) {
								Team t = Team.restore(ts);
								logger.info("Загружена команда "
										+ t.getTeamName());
							}
							for (Team.TeamSavedState ts : teams_finished) {
								Team t = Team.restoreFinished(ts);
								logger.info("Загружена команда "
										+ t.getTeamName() + " (финиш)");
							}
						}
						// Elapsed time since the save; for example 3725000 ms is 3725 seconds,
						// printed as "1 ч. 2 м. 5 сек.".
						String time = formatDuration(Duration.ofMillis(
								System.currentTimeMillis() - savedTime));
						String msg = "Сохранение '" + f.getName()
								+ "' успешно загружено. С момента сохранения прошло "
								+ time;
						System.out.println(msg);
						logger.info(msg);
						return true;
					} catch (Exception e) {
						String msg = (version > 0)
								? "Ошибка при загрузке сохранения '"
										+ f.getName() + "' (версия "
										+ Integer.toString(version) + ")"
								: "Ошибка при загрузке сохранения '"
										+ f.getName() + "'";
						System.out.println(msg);
						logger.warn(msg, e);
					}
				}
			}
		} catch (Throwable undeclared) {
			throw undeclared;
		}
		// Reached when the folder is missing, holds no .sav files, or none of them could be
		// loaded.
		return false;
	}

	/**
	 * Marks a save as pending and writes it after 15 seconds. Several calls in that window each
	 * schedule a NotifyTask, but the first to run clears saveInProgress, so the later ones only
	 * notify.
	 */
	public static void scheduleSave() {
		saveInProgress = true;
		timer.schedule(new NotifyTask(), 15000L);
	}


	/**
	 * Runs under lock so no NotifyTask writes a save while the files are being removed; the result
	 * of each delete call is not checked.
	 */
	private static void deleteSaves() {
		synchronized (lock) {
			try {
				if (savesDir.exists()) {
					File[] files = savesDir.listFiles(file -> file.getName().endsWith(".sav"));
					if (files != null) {
						for (File f : files) {
							f.delete();
						}
						System.out.println("Файлы сохранений (*.sav) удалены.");
						logger.info("Файлы сохранений удалены.");
					}
				}
			} catch (Exception ignored) {
				System.out.println("Ошибка при удалении файлов сохранений.");
			}
		}
	}

	/**
	 * Builds the HTML listing shown to organizers, leaving out fids.bin in any letter case. File
	 * order is whatever listFiles returns, which the JDK does not define.
	 */
	private static String describeGameFiles() {
		try {
			if (!gameFilesDir.exists()) {
				return "Папка <b>game_files</b> не найдена.";
			}
			File[] files = gameFilesDir
					.listFiles(f -> !f.getName().equalsIgnoreCase("fids.bin"));
			if (files == null || files.length == 0) {
				return "Папка <b>game_files</b> пуста.";
			}
			StringBuilder sb = new StringBuilder();
			sb.append("Файлы в папке <b>game_files</b>:");
			for (File f : files) {
				sb.append("\n").append(f.getName());
			}
			return sb.toString();
		} catch (Exception e) {
			logger.error("Stacktrace:", e);
			return "Ошибка доступа к папке <b>game_files</b>";
		}
	}

	/**
	 * Same filter as describeGameFiles but returns bare names for preloading; any problem yields
	 * an empty list.
	 */
	private static ArrayList<String> listGameFiles() {
		ArrayList<String> result = new ArrayList<>();
		try {
			if (!gameFilesDir.exists()) {
				return result;
			}
			File[] files = gameFilesDir
					.listFiles(f -> !f.getName().equalsIgnoreCase("fids.bin"));
			if (files == null || files.length == 0) {
				return result;
			}
			for (File f : files) {
				result.add(f.getName());
			}
			return result;
		} catch (Exception e) {
			logger.error("Stacktrace:", e);
			return result;
		}
	}

	/**
	 * Refuses to delete fids.bin; returns true only when the file existed and File.delete
	 * succeeded.
	 */
	private static boolean deleteGameFile(String name) {
		try {
			if ("fids.bin".equalsIgnoreCase(name)) {
				return false;
			}
			File f = new File(gameFilesDir, name);
			if (f.exists() && f.delete()) {
				return true;
			}
			return false;
		} catch (Exception e) {
			logger.error("Stacktrace:", e);
			return false;
		}
	}


	/**
	 * Resolves the name inside game_files and returns null when it does not exist.
	 */
	private static File findGameFile(String name) {
		try {
			File f = new File(gameFilesDir, name);
			if (f.exists()) {
				return f;
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The scenario is kept in the working directory, not in game_files; returns null when it is
	 * absent.
	 */
	private static File findScriptConfig() {
		try {
			File cfg = new File(workDir, "game_script.cfg");
			if (cfg.exists()) {
				return cfg;
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the file with the highest leading number, or null when there is none.
	 */
	private static File findLatestSave() {
		try {
			if (!savesDir.exists()) {
				return null;
			}
			File[] files = savesDir
					.listFiles(file -> file.getName().endsWith(".sav"));
			if (files != null && files.length > 0) {
				Arrays.sort(files, new FileNameComparator());
				return files[0];
			}
			return null;
		} catch (Exception e) {
			logger.error("Stacktrace:", e);
			return null;
		}
	}

	/**
	 * Feeds the whole file through the shared MD5 instance in 1 KB chunks. digest() returns the
	 * hash and resets the instance for the next call; read errors surface as IOException.
	 */
	private static byte[] digestFile(File file) throws IOException {
		try {
			try (FileInputStream fis = new FileInputStream(file)) {
				byte[] buffer = new byte[1024];
				int bytesRead;
				while ((bytesRead = fis.read(buffer)) != -1) {
					digest.update(buffer, 0, bytesRead);
				}
			}
			return digest.digest();
		} catch (Throwable undeclared) {
			throw undeclared;
		}
	}

	/**
	 * Formats whole seconds as hours, minutes and seconds, skipping zero parts. 3725 s gives "1 ч.
	 * 2 м. 5 сек.", 3600 s gives "1 ч." after trim, 0 gives "0 сек.", and -90 s gives "-1 м. 30
	 * сек.". Fractions of a second are ignored.
	 */
	static String formatDuration(Duration d) {
		if (d == null) {
			return "null";
		}
		final StringBuilder sb = new StringBuilder(20);
		// The sign is handled on its own so the parts are computed from the absolute value.
		long sec = Math.abs(d.getSeconds());
		long hours = sec / 3600;
		long minutes = (sec % 3600) / 60;
		long seconds = sec % 60;
		if (d.getSeconds() < 0) {
			sb.append("-");
		}
		if (hours > 0) {
			sb.append(Long.toString(hours)).append(" ч. ");
		}
		if (minutes > 0) {
			sb.append(Long.toString(minutes)).append(" м. ");
		}
		if (seconds > 0) {
			sb.append(Long.toString(seconds)).append(" сек.");
		}
		// An empty builder means every part was zero, so a zero is written explicitly.
		if (sb.length() == 0) {
			sb.append("0").append(" сек.");
		}
		// trim removes the space left after "ч." or "м." when no later part follows.
		return sb.toString().trim();
	}

	/**
	 * Writes the next numbered save under savesDir and prunes old ones. It is called from
	 * NotifyTask while lock is held, so no update changes state mid-write.
	 */
	static void saveGame () {

		try {
			// A missing folder is created first; if that fails, nothing is written.
			if (!savesDir.exists() && !savesDir.mkdir()) {
				System.out.println("Ошибка при создании директории сохранения игры.");
			} else {
				String saveName;
				File[] saves = savesDir.listFiles(file -> file.getName().endsWith(".sav"));
				if (saves != null && saves.length > 0) {
					Arrays.sort(saves, new FileNameComparator());
					// Next number is the highest existing plus one: with 1.sav, 2.sav and 3.sav
					// present the new file is 4.sav.
					int lastNumber = FileNameComparator.parseLeadingNumber(saves[0].getName());
					lastNumber++;
					saveName = Integer.toString(lastNumber) + ".sav";

					// once more than fifteen saves pile up, keep only the five newest
					if (saves.length > 15) {
						for (int i = 5; i < saves.length; i++) {
							try {
								saves[i].delete();
							} catch (Exception e) {
								System.out.println("Ошибка при удалении старых файлов сохранений.");
								break;
							}
						}
					}
				} else {
					// First save in an empty folder.
					saveName = "1.sav";
				}

				File saveFile = new File(savesDir, saveName);
				try (FileOutputStream fileStream = new FileOutputStream(saveFile);
					 ObjectOutputStream out = new ObjectOutputStream(fileStream)) {
					// Version 3 is the only format loadSave accepts. The header order must match
					// its reads: time, two list sizes, two counters, the start flag, then the
					// seven serialized collections.
					out.writeInt(3);
					out.writeLong(System.currentTimeMillis());
					out.writeInt(games.size());
					out.writeInt(levelOrders.size());
					out.writeInt(activeCount);
					out.writeInt(adminRotation);
					out.writeBoolean(gameStarted);
					out.writeObject(chatLevels);
					out.writeObject(adminStates);
					out.writeObject(managers);
					out.writeObject(chatNames);
					out.writeObject(adminList);
					out.writeObject(Team.getActiveStates());
					out.writeObject(Team.getFinishedStates());
				}

				// Only console-triggered saves announce themselves; automatic saves are silent.
				if (printSaved) {
					System.out.println("Игра сохранена.");
					printSaved = false;
				}
			}
		} catch (Exception e) {
			System.out.println("Ошибка при сохранении игры.");
		}

		// Runs even when the save failed, so newly cached file ids are never lost because of a
		// disk error. The flag is cleared before the call, so fids.bin is written once per new
		// file id.
		if (fileIdsChanged) {
			fileIdsChanged = false;
			saveFileIds();
		}
	}

	/**
	 * The bot itself. Its constructor builds the fixed keyboards once, send executes one outgoing
	 * request of any supported kind, and onUpdateReceived with onCallbackQuery and
	 * handleAdminAction form the per-chat state machine. Button labels here must match the literal
	 * strings the handlers switch on.
	 */
	public static final class MessageSender extends SessionBot {

		/**
		 * Fixed reply keyboards shared by every chat; they are not modified after the constructor.
		 */
		final ReplyKeyboardMarkup adminMainKeyboard, adminKeyboard;
		final ReplyKeyboardMarkup codesKeyboard;
		final ReplyKeyboardMarkup adminMenu;
		final InlineKeyboardMarkup adminInlineKeyboard;
		final InlineKeyboardMarkup helpMarkup;
		/**
		 * Yes and No buttons (RHY and RHN) shown when a captain asks for an early hint that
		 * carries a penalty warning.
		 */
		private InlineKeyboardMarkup cachedHelpMarkup;
		/**
		 * Inline button that opens a link instead of sending callback data.
		 */
		final InlineKeyboardMarkup contactMarkup;
		final ReplyKeyboardMarkup cancelKeyboard;
		/**
		 * Sent with the entry prompt to hide any reply keyboard in the user's client.
		 */
		private final ReplyKeyboardRemove removeKeyboard;

		/**
		 * Organizer game-control menu for state 101 with Start, Stop, Reset, Save and Back.
		 */
		private final ReplyKeyboardMarkup adminMarkup;
		/**
		 * Organizer main menu for state 100, despite the field name.
		 */
		private final ReplyKeyboardMarkup captainMarkup;
		/**
		 * codeMenu is the statistics menu (108), adminMenu2 the script menu (201), preloadMenu the
		 * game files menu (202), codesMenu the entry codes menu (109), and codesBackMenu the
		 * manager menu (40).
		 */
		private final ReplyKeyboardMarkup codeMenu, adminMenu2, preloadMenu, codesMenu, codesBackMenu;

		/**
		 * Single refresh button with data TMS under the organizer's list of teams.
		 */
		private final InlineKeyboardMarkup acceptInlineMenu;

		/**
		 * Single show button with data SC, attached after the detailed view is hidden with HC.
		 */
		final InlineKeyboardMarkup adminInlineMenu;
		/**
		 * Hide (HC) and legend (CL) buttons shown with the detailed view.
		 */
		private InlineKeyboardMarkup hideLegendMarkup;

		/**
		 * Legend keyboard built on first use; cachedLevelFlag records the autoQuestMode value it
		 * was built for, so it is rebuilt only when the mode changes.
		 */
		private InlineKeyboardMarkup cachedLevelMarkup;
		private boolean cachedLevelFlag;

		/**
		 * Deferred media send. As sendPending and send use it, text carries the game file name and
		 * callbackData carries the caption.
		 */
		static final class PendingReply {

			final Long chatId;
			final String text, callbackData;
			ReplyKeyboard keyboard;

			public PendingReply (Long chatId, String text, String callbackData, ReplyKeyboard keyboard) {

				this.chatId = chatId;
				this.text = text;
				this.callbackData = callbackData;
				this.keyboard = keyboard;
			}
		}

		public MessageSender () {

			List<KeyboardRow> keys = new ArrayList<> ();
			KeyboardRow keyRow = new KeyboardRow();
			keyRow.add("Начать игру \uD83D\uDD26");
			keyRow.add("Команда ⭐");
			keys.add(keyRow);

			adminKeyboard = new ReplyKeyboardMarkup();
			adminKeyboard.setKeyboard(keys);
			adminKeyboard.setResizeKeyboard(true);
			keys = new ArrayList<> ();
			KeyboardRow keyRow1 = new KeyboardRow();
			KeyboardRow keyRow2 = new KeyboardRow();
			keyRow1.add("Задание \uD83D\uDD26");
			keyRow1.add("Время ⏳");
			keyRow2.add("Вопросы ❓");
			keyRow2.add("Команда ⭐");
			keys.add(keyRow1);
			keys.add(keyRow2);

			adminMainKeyboard = new ReplyKeyboardMarkup();
			adminMainKeyboard.setKeyboard(keys);
			adminMainKeyboard.setResizeKeyboard(true);
			keys = new ArrayList<> ();
			keyRow = new KeyboardRow();
			keyRow.add("Задание \uD83D\uDD26");
			keyRow.add("Время ⏳");
			keys.add(keyRow);

			codesKeyboard = new ReplyKeyboardMarkup();
			codesKeyboard.setKeyboard(keys);
			codesKeyboard.setResizeKeyboard(true);

			keys = new ArrayList<> ();
			keyRow1 = new KeyboardRow();
			keyRow2 = new KeyboardRow();
			keyRow1.add("Добавить игрока ✅");
			keyRow1.add("Удалить игрока ❌");
			keyRow2.add("Назначить капитана \uD83D\uDD26");
			keyRow2.add("Назад \uD83D\uDD19");
			keys.add(keyRow1);
			keys.add(keyRow2);

			adminMenu = new ReplyKeyboardMarkup();
			adminMenu.setKeyboard(keys);
			adminMenu.setResizeKeyboard(true);

			keys = new ArrayList<> ();
			keyRow = new KeyboardRow();
			keyRow.add("Отмена \uD83D\uDD19");
			keys.add(keyRow);


			cancelKeyboard = new ReplyKeyboardMarkup();
			cancelKeyboard.setKeyboard(keys);
			cancelKeyboard.setResizeKeyboard(true);

			// Inline callback strings such as UT, RH, RHY, RHN, SC, HC, CL and TMS are the exact
			// values onCallbackQuery compares against.
			List<List<InlineKeyboardButton>> rows = new ArrayList<> ();
			List<InlineKeyboardButton> row = new ArrayList<> ();
			InlineKeyboardButton btn = new InlineKeyboardButton ();
			btn.setText("Обновить");
			btn.setCallbackData("UT");
			row.add(btn);
			rows.add(row);

			adminInlineKeyboard = new InlineKeyboardMarkup();
			adminInlineKeyboard.setKeyboard(rows);

			rows = new ArrayList<> ();
			row = new ArrayList<>();
			btn = new InlineKeyboardButton();
			btn.setText("Обновить");
			btn.setCallbackData("UT");
			row.add(btn);
			btn = new InlineKeyboardButton();
			btn.setText("Подсказка");
			btn.setCallbackData("RH");
			row.add(btn);
			rows.add(row);

			helpMarkup = new InlineKeyboardMarkup();
			helpMarkup.setKeyboard(rows);

			rows = new ArrayList<> ();
			row = new ArrayList<>();
			btn = new InlineKeyboardButton();
			btn.setText("Да");
			btn.setCallbackData("RHY");
			row.add(btn);
			btn = new InlineKeyboardButton();
			btn.setText("Нет");
			btn.setCallbackData("RHN");
			row.add(btn);
			rows.add(row);

			cachedHelpMarkup = new InlineKeyboardMarkup();
			cachedHelpMarkup.setKeyboard(rows);

			rows = new ArrayList<> ();
			row = new ArrayList<> ();
			btn = new InlineKeyboardButton ();
			btn.setText("Показать");
			btn.setCallbackData("SC");
			row.add(btn);
			rows.add(row);

			adminInlineMenu = new InlineKeyboardMarkup();
			adminInlineMenu.setKeyboard(rows);

			rows = new ArrayList<> ();
			row = new ArrayList<> ();
			btn = new InlineKeyboardButton ();
			btn.setText("Скрыть");
			btn.setCallbackData("HC");
			row.add(btn);
			btn = new InlineKeyboardButton();
			btn.setText("Легенда");
			btn.setCallbackData("CL");
			row.add(btn);
			rows.add(row);

			hideLegendMarkup = new InlineKeyboardMarkup();
			hideLegendMarkup.setKeyboard(rows);

			rows = new ArrayList<> ();
			row = new ArrayList<> ();
			btn = new InlineKeyboardButton ();
			btn.setText("Обновить");
			btn.setCallbackData("TMS");
			row.add(btn);
			rows.add(row);

			acceptInlineMenu = new InlineKeyboardMarkup();
			acceptInlineMenu.setKeyboard(rows);

			rows = new ArrayList<> ();
			row = new ArrayList<> ();
			btn = new InlineKeyboardButton ();
			btn.setText("Написать разработчику");
			btn.setUrl("t.me/example_developer");
			row.add(btn);
			rows.add(row);

			contactMarkup = new InlineKeyboardMarkup();
			contactMarkup.setKeyboard(rows);

			keys = new ArrayList<> ();
			keyRow = new KeyboardRow();
			KeyboardRow keyRow3 = new KeyboardRow();
			KeyboardRow keyRow4 = new KeyboardRow();
			keyRow.add("Игра \uD83D\uDD26");
			keyRow.add("Команды ⭐");
			keyRow3.add("Статистика \uD83D\uDCCA");
			keyRow3.add("Вопросы ❓");
			keyRow4.add("Скрипт\uD83D\uDCC3");
			keyRow4.add("Входные коды");
			keyRow4.add("Выход ❌");
			keys.add(keyRow);
			keys.add(keyRow3);
			keys.add(keyRow4);

			captainMarkup = new ReplyKeyboardMarkup();
			captainMarkup.setKeyboard(keys);
			captainMarkup.setResizeKeyboard(true);

			keys = new ArrayList<> ();
			keyRow = new KeyboardRow();
			keyRow3 = new KeyboardRow();
			KeyboardRow keyRow5 = new KeyboardRow();
			keyRow.add("Старт \uD83D\uDD26");
			keyRow.add("Стоп-игра \uD83C\uDFC1");
			keyRow3.add("Сброс ⛔");
			keyRow3.add("Сохранение \uD83C\uDFB2");
			keyRow5.add("Назад \uD83D\uDD19");
			keys.add(keyRow);
			keys.add(keyRow3);
			keys.add(keyRow5);

			adminMarkup = new ReplyKeyboardMarkup();
			adminMarkup.setKeyboard(keys);
			adminMarkup.setResizeKeyboard(true);

			keys = new ArrayList<> ();
			keyRow = new KeyboardRow();
			keyRow3 = new KeyboardRow();
			keyRow.add("Общие итоги \uD83D\uDCCA");
			keyRow.add("Лог \uD83D\uDCC3");
			keyRow3.add("Назад \uD83D\uDD19");
			keys.add(keyRow);
			keys.add(keyRow3);

			codeMenu = new ReplyKeyboardMarkup();
			codeMenu.setKeyboard(keys);
			codeMenu.setResizeKeyboard(true);

			keys = new ArrayList<> ();
			keyRow = new KeyboardRow();
			keyRow3 = new KeyboardRow();
			keyRow4 = new KeyboardRow();
			keyRow.add("Перезагрузка \uD83D\uDD35");
			keyRow.add("Загрузка/сброс \uD83D\uDD34");
			keyRow3.add("Скачать скрипт \uD83D\uDCC3");
			keyRow3.add("Игровые файлы \uD83C\uDFB2");
			keyRow4.add("Назад \uD83D\uDD19");
			keys.add(keyRow);
			keys.add(keyRow3);
			keys.add(keyRow4);

			adminMenu2 = new ReplyKeyboardMarkup();
			adminMenu2.setKeyboard(keys);
			adminMenu2.setResizeKeyboard(true);

			keys = new ArrayList<> ();
			keyRow = new KeyboardRow();
			keyRow.add("Предзагрузка \uD83D\uDD28");
			keyRow.add("Назад \uD83D\uDD19");
			keys.add(keyRow);

			preloadMenu = new ReplyKeyboardMarkup();
			preloadMenu.setKeyboard(keys);
			preloadMenu.setResizeKeyboard(true);

			keys = new ArrayList<> ();
			keyRow = new KeyboardRow();
			keyRow3 = new KeyboardRow();
			keyRow.add("Использованные коды");
			keyRow.add("Активные коды");
			keyRow3.add("Генератор");
			keyRow3.add("Назад \uD83D\uDD19");
			keys.add(keyRow);
			keys.add(keyRow3);

			codesMenu = new ReplyKeyboardMarkup();
			codesMenu.setKeyboard(keys);
			codesMenu.setResizeKeyboard(true);

			keys = new ArrayList<> ();
			keyRow = new KeyboardRow();
			keyRow3 = new KeyboardRow();
			keyRow.add("Использованные коды");
			keyRow.add("Активные коды");
			keyRow3.add("Выход ❌");
			keys.add(keyRow);
			keys.add(keyRow3);

			codesBackMenu = new ReplyKeyboardMarkup();
			codesBackMenu.setKeyboard(keys);
			codesBackMenu.setResizeKeyboard(true);

			removeKeyboard = new ReplyKeyboardRemove();
		}

		/**
		 * Both values come from static fields that must be set before registerBot is called.
		 */
		@Override public final String getBotToken()
		{
			return botToken;
		}
		
		@Override public final String getBotUsername()
		{
			return botUsername;
		}
		
		/**
		 * Synchronized, so sends from the update thread, the loader's callbacks and timer code do
		 * not interleave. chatId is used only in the QuestionMessage branch, as the organizer
		 * chat; the other branches take the target from the request. Errors are logged and never
		 * passed back to the caller.
		 */
		@Override public final synchronized void send(Long chatId, Object method)
		{
			try
			{
				if (method instanceof SendMessage)
				{
					execute((SendMessage) method);
				}
				else if (method instanceof PendingReply)
				{
					// For a media send, a cached file id is tried first; otherwise the file is
					// uploaded from game_files according to its extension, and the id Telegram
					// returns is cached for later sends.
					final PendingReply pendingReply = (PendingReply) method;
					final Long targetChatId = pendingReply.chatId;
					// The cache key is the lowercased file name, so "Map.JPG" and "map.jpg" share
					// one entry.
					final String canonicalFileName = pendingReply.text.toLowerCase();
					final String reply = pendingReply.callbackData;
					final ReplyKeyboard keyboard = pendingReply.keyboard;
					
					FileId file = fileIds.get(canonicalFileName);
					
					if (file != null)
					{
						try
						{
							// The stored index says which request type the cached id was uploaded
							// with; an index outside 1 to 5 sends nothing.
							switch (file.index)
							{
								case 1:
									SendPhoto sendPhotoRequest = new SendPhoto();
									sendPhotoRequest.setChatId(targetChatId);
									sendPhotoRequest.setPhoto(file.name);
									sendPhotoRequest.setCaption(reply);
									sendPhotoRequest.setReplyMarkup(keyboard);
									execute(sendPhotoRequest);
									break;
								case 2:
									SendAudio sendAudioRequest = new SendAudio();
									sendAudioRequest.setChatId(targetChatId);
									sendAudioRequest.setAudio(file.name);
									sendAudioRequest.setCaption(reply);
									sendAudioRequest.setReplyMarkup(keyboard);
									execute(sendAudioRequest);
									break;
								case 3:
									SendVoice sendVoiceRequest = new SendVoice();
									sendVoiceRequest.setChatId(targetChatId);
									sendVoiceRequest.setVoice(file.name);
									sendVoiceRequest.setCaption(reply);
									sendVoiceRequest.setReplyMarkup(keyboard);
									execute(sendVoiceRequest);
									break;
								case 4:
									SendVideo sendVideoRequest = new SendVideo();
									sendVideoRequest.setChatId(targetChatId);
									sendVideoRequest.setVideo(file.name);
									sendVideoRequest.setCaption(reply);
									sendVideoRequest.setReplyMarkup(keyboard);
									execute(sendVideoRequest);
									break;
								case 5:
									SendDocument sendDocumentRequest = new SendDocument();
									sendDocumentRequest.setChatId(targetChatId);
									sendDocumentRequest.setDocument(file.name);
									sendDocumentRequest.setCaption(reply);
									sendDocumentRequest.setReplyMarkup(keyboard);
									execute(sendDocumentRequest);
									break;
							}
						}
						catch (TelegramApiException e)
						{
							logger.error("Stacktrace:", e);
						}
					}
					else if (canonicalFileName.endsWith(".jpg") || canonicalFileName.endsWith(".jpeg") || canonicalFileName.endsWith(".png"))
					{
						File fileImage = findGameFile(canonicalFileName);
						if (fileImage != null)
						{
							// The upload chat action is sent first, so the player sees an
							// uploading indicator while the file is sent.
							SendChatAction sendChatActionRequest = new SendChatAction();
							sendChatActionRequest.setChatId(targetChatId);
							sendChatActionRequest.setAction(ActionType.UPLOADPHOTO);
							SendPhoto sendPhotoRequest = new SendPhoto();
							sendPhotoRequest.setPhoto(fileImage);
							sendPhotoRequest.setChatId(targetChatId);
							sendPhotoRequest.setCaption(reply);
							sendPhotoRequest.setReplyMarkup(keyboard);
							try
							{
								execute(sendChatActionRequest);
								Message msg = execute(sendPhotoRequest);
								// Telegram returns a photo in several sizes; the file id of the
								// first one is cached, and an empty list caches nothing.
								List<PhotoSize> photoSizes = msg.getPhoto();
								if (photoSizes.size() > 0)
								{
									FileId fileIdNew = new FileId();
									fileIdNew.name = photoSizes.get(0).getFileId();
									fileIdNew.index = 1;
									// The MD5 is stored with the id so loadFileIds can drop the
									// entry once the file on disk changes.
									fileIdNew.data = digestFile(fileImage);
									fileIds.put(canonicalFileName, fileIdNew);
									
									// The changed flag is set only after a successful upload and
									// cache insert. A send served from the cache above does not
									// set it.
									fileIdsChanged = true;
								}
							}
							catch (TelegramApiException e)
							{
								logger.error("Stacktrace:", e);
							}
							catch (IOException e)
							{
								logger.fatal("Stacktrace:", e);
							}
						}
						else
						{
							System.out.println("ВНИМАНИЕ! Не найден файл изображения '" + canonicalFileName + "'.");
						}
					}
					else if (canonicalFileName.endsWith(".mp3"))
					{
						File fileAudio = findGameFile(canonicalFileName);
						if (fileAudio != null)
						{
							SendChatAction sendChatActionRequest = new SendChatAction();
							sendChatActionRequest.setChatId(targetChatId);
							sendChatActionRequest.setAction(ActionType.UPLOADAUDIO);
							SendAudio sendAudioRequest = new SendAudio();
							sendAudioRequest.setChatId(targetChatId);
							sendAudioRequest.setAudio(fileAudio);
							sendAudioRequest.setCaption(reply);
							sendAudioRequest.setReplyMarkup(keyboard);
							try
							{
								execute(sendChatActionRequest);
								Message msg = execute(sendAudioRequest);
								// The returned message carries the uploaded audio, whose file id
								// is cached under index 2.
								Audio audio = msg.getAudio();

								FileId fileIdNew = new FileId();
								fileIdNew.name = audio.getFileId();
								fileIdNew.index = 2;
								fileIdNew.data = digestFile(fileAudio);
								fileIds.put(canonicalFileName, fileIdNew);
								
								fileIdsChanged = true;
							}
							catch (TelegramApiException e)
							{
								logger.error("Stacktrace:", e);
							}
							catch (IOException e)
							{
								logger.fatal("Stacktrace:", e);
							}
						}
						else
						{
							System.out.println("ВНИМАНИЕ! Не найден аудиофайл '" + canonicalFileName + "'.");
						}
					}
					else if (canonicalFileName.endsWith(".ogg"))
					{
						File fileVoice = findGameFile(canonicalFileName);
						if (fileVoice != null)
						{
							SendChatAction sendChatActionRequest = new SendChatAction();
							sendChatActionRequest.setChatId(targetChatId);
							sendChatActionRequest.setAction(ActionType.UPLOADAUDIO);
							SendVoice sendVoiceRequest = new SendVoice();
							sendVoiceRequest.setChatId(targetChatId);
							sendVoiceRequest.setVoice(fileVoice);
							sendVoiceRequest.setCaption(reply);
							sendVoiceRequest.setReplyMarkup(keyboard);
							try
							{
								execute(sendChatActionRequest);
								Message msg = execute(sendVoiceRequest);
								// A voice upload is cached under index 3.
								Voice voice = msg.getVoice();

								FileId fileIdNew = new FileId();
								fileIdNew.name = voice.getFileId();
								fileIdNew.index = 3;
								fileIdNew.data = digestFile(fileVoice);
								fileIds.put(canonicalFileName, fileIdNew);
								
								fileIdsChanged = true;
							}
							catch (TelegramApiException e)
							{
								logger.error("Stacktrace:", e);
							}
							catch (IOException e)
							{
								logger.fatal("Stacktrace:", e);
							}
						}
						else
						{
							System.out.println("ВНИМАНИЕ! Не найден аудиофайл '" + canonicalFileName + "'.");
						}
					}
					else if (canonicalFileName.endsWith(".mp4"))
					{
						File fileVideo = findGameFile(canonicalFileName);
						if (fileVideo != null)
						{
							SendChatAction sendChatActionRequest = new SendChatAction();
							sendChatActionRequest.setChatId(targetChatId);
							sendChatActionRequest.setAction(ActionType.UPLOADVIDEO);
							SendVideo sendVideoRequest = new SendVideo();
							sendVideoRequest.setChatId(targetChatId);
							sendVideoRequest.setVideo(fileVideo);
							sendVideoRequest.setCaption(reply);
							sendVideoRequest.setReplyMarkup(keyboard);
							try
							{
								execute(sendChatActionRequest);
								Message msg = execute(sendVideoRequest);
								// A video upload is cached under index 4.
								Video video = msg.getVideo();

								FileId fileIdNew = new FileId();
								fileIdNew.name = video.getFileId();
								fileIdNew.index = 4;
								fileIdNew.data = digestFile(fileVideo);
								fileIds.put(canonicalFileName, fileIdNew);
								
								fileIdsChanged = true;
							}
							catch (TelegramApiException e)
							{
								logger.error("Stacktrace:", e);
							}
							catch (IOException e)
							{
								logger.fatal("Stacktrace:", e);
							}
						}
						else
						{
							System.out.println("ВНИМАНИЕ! Не найден видеофайл '" + canonicalFileName + "'.");
						}
					}
					else
					{
						// Any other extension is uploaded as a document and cached under index 5.
						File fileAttack = findGameFile(canonicalFileName);
						if (fileAttack != null)
						{
							SendChatAction sendChatActionRequest = new SendChatAction();
							sendChatActionRequest.setChatId(targetChatId);
							sendChatActionRequest.setAction(ActionType.UPLOADDOCUMENT);
							SendDocument sendDocumentRequest = new SendDocument();
							sendDocumentRequest.setChatId(targetChatId);
							sendDocumentRequest.setDocument(fileAttack);
							sendDocumentRequest.setCaption(reply);
							sendDocumentRequest.setReplyMarkup(keyboard);
							try
							{
								execute(sendChatActionRequest);
								Message msg = execute(sendDocumentRequest);
								Document doc = msg.getDocument();

								FileId fileIdNew = new FileId();
								fileIdNew.name = doc.getFileId();
								fileIdNew.index = 5;
								fileIdNew.data = digestFile(fileAttack);
								fileIds.put(canonicalFileName, fileIdNew);
								
								fileIdsChanged = true;
							}
							catch (TelegramApiException e)
							{
								logger.error("Stacktrace:", e);
							}
							catch (IOException e)
							{
								logger.fatal("Stacktrace:", e);
							}
						}
						else
						{
							System.out.println("ВНИМАНИЕ! Не найден файл '" + canonicalFileName + "'.");
						}
					}
				}
				else if (method instanceof EditMessageText)
				{
					try
					{
						execute((EditMessageText) method);
					}
					catch (TelegramApiException e) {}
				}
				else if (method instanceof SendChatAction)
				{
					execute((SendChatAction) method);
				}
				else if (method instanceof SendDocument)
				{
					execute((SendDocument) method);
				}
				else if (method instanceof AnswerCallbackQuery)
				{
					execute((AnswerCallbackQuery) method);
				}
				else if (method instanceof DeleteMessage)
				{
					execute((DeleteMessage) method);
				}
				else if (method instanceof QuestionMessage)
				{
					// Forwards the player's message into the organizer chat, then sends the
					// question text under it with Yes, No and Answer buttons. The button data
					// tells the callback where the answer has to go.
					QuestionMessage question = (QuestionMessage) method;

					//// Пересылка исходного сообщения ////
					
					ForwardMessage forwardMessageRequest = new ForwardMessage();
					forwardMessageRequest.setFromChatId(question.getChatId());
					forwardMessageRequest.setMessageId(question.getMessageId());
					forwardMessageRequest.setChatId(chatId);
					Message forwardedMessage = execute(forwardMessageRequest);

					//// Сборка данных для кнопок ////

					StringBuilder text = new StringBuilder(64);
					// Callback data is prefix plus hex player chat id, ";", hex player message id,
					// "#", hex forwarded message id. Chat 255, message 16 and forwarded message 32
					// give "LYff;10#20".
					text.append(Long.toHexString(question.getChatId()));
					text.append(';');
					text.append(Integer.toHexString(question.getMessageId()));
					text.append('#');
					text.append(Integer.toHexString(forwardedMessage.getMessageId()));
					
					final String txt = text.toString();
					
					//// Отсылка кнопочек для вопроса ////

					InlineKeyboardMarkup keyboard = new InlineKeyboardMarkup();
					List<List<InlineKeyboardButton>> rows = new ArrayList<>();
					List<InlineKeyboardButton> row1 = new ArrayList<>();
					List<InlineKeyboardButton> row2 = new ArrayList<>();
					
					InlineKeyboardButton buttonY = new InlineKeyboardButton();
					buttonY.setText("Да");
					buttonY.setCallbackData("LY" + txt);
					
					InlineKeyboardButton buttonN = new InlineKeyboardButton();
					buttonN.setText("Нет");
					buttonN.setCallbackData("LN" + txt);
					
					InlineKeyboardButton buttonA = new InlineKeyboardButton();
					buttonA.setText("Ответить");
					buttonA.setCallbackData("LA" + txt);
					
					row1.add(buttonY);
					row1.add(buttonN);
					
					row2.add(buttonA);
					
					rows.add(row1);
					rows.add(row2);
					
					keyboard.setKeyboard(rows);
					
					//// Создание объекта вопроса ////

					SendMessage sendMessageRequest = new SendMessage();
					sendMessageRequest.setChatId(chatId);
					sendMessageRequest.setReplyMarkup(keyboard);
					sendMessageRequest.setParseMode("HTML");
					sendMessageRequest.setText(question.getText());
					
					// The question text is handed to enqueue like any other outgoing text, not
					// executed inside this call.
					enqueue(chatId, sendMessageRequest);
				}
				else if (method instanceof ForwardMessage)
				{
					execute((ForwardMessage) method);
				}
			}
			catch (TelegramApiException e)
			{
				logger.error("Stacktrace:", e);
			}
			catch (Exception e)
			{
				logger.fatal("Stacktrace:", e);
			}
		}

        /**
         * Synchronized on lock, so updates are handled one at a time and never overlap a scenario
         * load or a save. A chat with no state starts at 0. Non-text messages only matter as file
         * uploads in states 201 and 202, or as questions in 7 and 8. Everything else is dispatched
         * on the chat's state.
         */
        public final synchronized void onUpdateReceived(Update update)
        {
            if (update.hasMessage())
            {
                Message message = update.getMessage();
                Long chatId = message.getChatId();
                Integer messageId = message.getMessageId();
                Integer level;
                // First contact registers the chat at state 0, the entry prompt.
                if ((level = chatLevels.get(chatId)) == null)
                {
                    chatLevels.put(chatId, 0);
                    level = 0;
                }
                // Non-text messages in question states 7 and 8 go on to the text branch with empty
                // text, so a photo or voice question is still forwarded to the organizer.
                if (!message.hasText() && level != 7 && level != 8)
                {
                    // Uploading replaces files: game_script.cfg goes to the working directory and
                    // any other name goes into game_files.
                    if (level == 201 || level == 202)
                    {
                        if (message.hasDocument())
                        {
                            Document doc = message.getDocument();
                            try
                            {
                                String fileName = doc.getFileName();
                                // Refuses an upload named fids.bin, which would overwrite the file
                                // id cache.
                                if ("fids.bin".equalsIgnoreCase(fileName))
                                {
                                    sendHtml(chatId,
                                            "Файл <b>fids.bin</b> в папке <b>game_files</b> нельзя заменять другим", null);
                                    return;
                                }

                                GetFile getFile;
                                (getFile = new GetFile()).setFileId(doc.getFileId());
                                File file1 = downloadFile(execute(getFile).getFilePath());

                                // Only the file on disk is replaced; the running scenario changes
                                // only after Reload or Load/Reset.
                                if ("game_script.cfg".equalsIgnoreCase(fileName))
                                {
                                    File scriptFile = new File(workDir, "game_script.cfg");
                                    Files.move(file1.toPath(), scriptFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                                    if (scriptLoaded)
                                        sendHtml(chatId, "Файл сценария заменен", null);
                                    else
                                        sendHtml(chatId, "Файл сценария загружен", null);
                                } else
                                {
                                    if (!gameFilesDir.exists() && !gameFilesDir.mkdir())
                                    {
                                        sendHtml(chatId, "Папка <b>game_files</b> не найдена и не может быть создана (проверьте разрешения на запись файлов).", null);
                                        return;
                                    }
                                    File targetFile = new File(gameFilesDir, fileName);
                                    // The target is compared in canonical form, so a name such as
                                    // "../bot.cfg", which resolves outside game_files, or one that
                                    // resolves to the folder itself, is refused and the downloaded
                                    // copy removed.
                                    File baseDir = gameFilesDir.getCanonicalFile();
                                    File canonicalTarget = targetFile.getCanonicalFile();
                                    if (!canonicalTarget.toPath().startsWith(baseDir.toPath())
                                            || canonicalTarget.equals(baseDir))
                                    {
                                        Files.deleteIfExists(file1.toPath());
                                        sendHtml(chatId, "Недопустимое имя файла.", null);
                                        return;
                                    }
                                    Files.move(file1.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                                    // A replaced media file may have a stale cached id; LOAD_FIDS
                                    // re-checks digests and drops it.
                                    queueAction(ControlAction.Actions.LOAD_FIDS, null);

                                    // In state 202 the full listing is shown again; in 201 a short
                                    // confirmation is enough.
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
                        return;
                    }

                } else
                {
                    // Non-text messages reach here only in states 7 and 8, and the empty text
                    // cannot match any button label there.
                    String text = message.hasText() ? message.getText().trim() : "";
                    String sender;
                    User user = message.getFrom();
                    // Display name used in logs and in join requests: username if set, else first
                    // and last name, else the numeric user id.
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
                        // The entry prompt checks in order: the game code (ignoring case), an
                        // entry code (exact), a manager password, and the organizer password.
                        // Anything else repeats the prompt.
                        SellsManager manager;
                        if (scriptLoaded && text.equalsIgnoreCase(gameEntryCode))
                        {
                            // The game code is refused only when a common start has happened and
                            // allowRetry is set; otherwise the chat moves to team selection at
                            // state 1.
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
                            // Entry codes are accepted only before a common start, or at any time
                            // in independent-start mode.
                            if (!autoStart || !gameStarted)
                            {
                                // First use of a code marks it as used, remembers it for this chat
                                // and asks for a team name in state 26. Later uses join the team
                                // that code created.
                                if (!adminList.contains(text))
                                {
                                    adminList.add(text);
                                    chatNames.put(chatId, text);
                                    sendHtml(chatId, "Код принят!\nВведите название своей команды:",
                                            setState(chatId, 26));
                                } else
                                {
                                    Team team;
                                    // The code's team exists: the chat becomes a pending player at
                                    // state 25, and the captain gets Accept and Decline buttons.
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
                            // Manager login: state 40 and the manager object stored so the code
                            // lists can be filtered by that manager's prefix.
                            ReplyKeyboard keyboard = setState(chatId, 40);
                            managers.put(chatId, manager);
                            sendHtml(chatId, "Здравствуйте, " + manager.getName() + "!", keyboard);
                            logger.info("Вход менеджера " + manager.getName());
                        } else if (text.equals(adminPassword))
                        {
                            // setAdminState stores the new AdminState first, so a size of 1
                            // afterwards means this is the only organizer, who then observes every
                            // team.
                            sendHtml(chatId, "Версия 1.7.0\nГлавное меню организатора", setAdminState(chatId, 100,
                                    new AdminState()));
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
                            // State 40 without a stored manager, for example after a partial
                            // restore, sends the chat back to the entry prompt.
                            if ((manager = managers.get(chatId)) == null)
                            {
                                chatLevels.remove(chatId);
                                sendHtml(chatId, "Введите код входа в игру:", removeKeyboard);
                                logger.warn("ОШИБКА managersMap не содержит заданный chatId " + Long.toString(chatId));
                                return;
                            }
                            String strCodes = manager.getCodePrefix();
                            switch (text)
                            {
                                case "Активные коды":
                                    sendLongMessage(chatId, buildActiveCodesText(strCodes), null);
                                    break;

                                case "Использованные коды":
                                    sendLongMessage(chatId, buildUsedCodesText(strCodes), null);
                                    break;

                                case "Выход ❌":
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
                            // After a common start only joining is possible, and the chosen name
                            // must match an existing team.
                            if (autoStart && gameStarted)
                            {
                                Team team;
                                if ((team = Team.findByName(text)) != null)
                                {
                                    // Joining a team that has started is refused when allowRetry
                                    // is set; the chat stays at state 1.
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
                                // Before a common start, or in independent-start mode, state 1
                                // also offers creating a team and refreshing the list.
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
                            // Cancelling at state 26 releases the entry code: it leaves chatNames
                            // and adminList, so the same code can be entered again.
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
                                String name = null;
                                // Only teams created through an entry code keep that code; teams
                                // created from state 2 get null.
                                if (level == 26) name = chatNames.remove(chatId);
                                // Teams get level orders in turn: activeCount is handed out and
                                // then wraps to 0 when it reaches the number of orders. With 3
                                // orders the teams get 0, 1, 2, 0, 1 and so on.
                                Team team = Team.create(chatId, sender, text, name, activeCount++);
                                if (activeCount >= levelOrders.size()) activeCount = 0;
                                // Observers are assigned round-robin. With two organizers,
                                // rotation 0 gives the first, the next team gets the second, and
                                // the one after that wraps back to the first. The order follows
                                // the map's key set, which is rebuilt for every new team.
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
                            // Team states: 4 is the main team menu, 10 the captain's roster menu,
                            // 5 add player, 6 remove player, 9 change captain, 7 and 8 question
                            // input.
                            if ((team = Team.findByPlayer(chatId)) != null)
                            {
                                switch (level)
                                {
                                    case 4:
                                        switch (text)
                                        {
                                            case "Вопросы ❓":
                                                // Only captains can ask; a non-captain pressing this
                                                // button breaks out and gets no reply.
                                                if (team.isCaptain(chatId))
                                                {
                                                    // When hints are unlocked the captain asks a logic
                                                    // question in state 7; otherwise state 8 sends a
                                                    // plain message, marked for the organizer as
                                                    // questions forbidden.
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
                                            case "Начать игру \uD83D\uDD26":
                                                // A captain can start their own team only in
                                                // independent-start mode, and only once; with
                                                // allowRetry set, pending join requests are dropped
                                                // first.
                                                if (team.isCaptain(chatId) && !autoStart && !team.isStarted())
                                                {
                                                    if (allowRetry) team.clearPending();
                                                    team.start();
                                                    sendHtml(chatId, "Старт!", team.getKeyboardFor(chatId));
                                                    return;
                                                }
                                                break;
                                            default:
                                                // Any text that is not a menu button is treated as a
                                                // code answer for the team.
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
                                        // joinByName returns the accepted player's chat id, or
                                        // null if no pending player has that name.
                                        if ((playerId = team.joinByName(text)) != null)
                                        {
                                            sendHtml(chatId, "Игрок " + text + " добавлен в команду.",
                                                    team.getKeyboardFor(chatId));
                                            // The new member moves to the team menu, and if play
                                            // is under way gets the current task straight away.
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

                                        if ((playerId = team.removePlayerByName(text)) != null)
                                        {
                                            // The removed player's chat goes back to the entry
                                            // prompt.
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
                                        // Returns the new captain's chat id, or null when the name
                                        // is already the captain or not in the team.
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
                                        // The chat stays in state 7 or 8 after sending, so further
                                        // messages go to the organizer as well until Cancel.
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
                                            // Calls send directly; it is synchronized on the same
                                            // object this handler already holds, and Java monitors
                                            // are re-entrant, so this does not block.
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
                                // A chat in a team state without a team gets no reply; the case is
                                // only logged.
                                logger.fatal("Team.getTeam(chatId) is null for chatId " + Long.toString(chatId));
                            }
                        }
                    }
                }
                return;
            }

            if (update.hasCallbackQuery())
            {
                onCallbackQuery(update);
            }
        }

        /**
         * Dispatches inline button presses by their callback data. Prefixes for organizers require
         * a chat state of 100 or more. Each path ends with an AnswerCallbackQuery, which clears
         * the client's loading indicator.
         */
        private void onCallbackQuery(Update update) {
            /*Обработка нажатий кнопок*/
            Message msg = update.getCallbackQuery().getMessage();
            final Integer cbMsgId = msg.getMessageId();
            final String data = update.getCallbackQuery().getData();
            final Long ch = msg.getChatId();
            final StringBuilder list;

            // team holds the chat's numeric state from chatLevels, not a team.
            final Integer team = (Integer) chatLevels.get(ch);

            // Presses from unknown chats or without data are answered and otherwise ignored.
            if (team == null || data == null) {
                final AnswerCallbackQuery answer = new AnswerCallbackQuery();
                answer.setCallbackQueryId(update.getCallbackQuery().getId());
                send(ch, answer);
                return;
            }

            boolean teamNotFound = false;
            //состояния чата от 100 и выше - администраторские
            final boolean admin = team >= 100;

            // Refresh and a declined hint confirmation both redraw the team's level and time view.
            if (data.equals("UT") || data.equals("RHN")) {
                final Team t = Team.findByPlayer(ch);
                if (t != null) {
                    showTeamMenu(ch, cbMsgId, t);
                } else {
                    teamNotFound = true;
                }
            } else if (data.equals("RH")) {
                final Team t = Team.findByPlayer(ch);
                if (t != null) {
                    final String addendum = t.getHintPenaltyWarning();
                    if (earlyHints && t.isCaptain(ch) && addendum != null) {
                        final EditMessageText text = new EditMessageText();
                        text.setChatId(ch);
                        text.setMessageId(cbMsgId);
                        text.setParseMode("HTML");
                        text.setText(addendum);
                        text.setReplyMarkup(cachedHelpMarkup);
                        send(ch, text);
                    } else {
                        showTeamMenu(ch, cbMsgId, t);
                    }
                } else {
                    teamNotFound = true;
                }
            } else if (data.equals("RHY")) {
                final Team t = Team.findByPlayer(ch);
                if (t != null) {
                    // The hint is granted only to a captain while early hints are on; the view is
                    // redrawn in either case.
                    if (earlyHints && t.isCaptain(ch)) t.requestHint(ch);
                    showTeamMenu(ch, cbMsgId, t);
                } else {
                    teamNotFound = true;
                }
            } else if (data.equals("SC")) {
                final Team t = Team.findByPlayer(ch);
                if (t != null) {
                        final EditMessageText text = new EditMessageText();
                        text.setChatId(ch);
                        text.setMessageId(cbMsgId);
                        text.setParseMode("HTML");
                        text.setText(t.describeCodesDetailed());
                        text.setReplyMarkup(hideLegendMarkup);
                        send(ch, text);
                    }
                 else {
                    teamNotFound = true;
                }
            } else if (data.equals("HC")) {
                final Team t = Team.findByPlayer(ch);
                if (t != null) {
                    final EditMessageText text = new EditMessageText();
                    text.setChatId(ch);
                    text.setMessageId(cbMsgId);
                    text.setParseMode("HTML");
                    text.setText(t.describeAcceptedCodes());
                    text.setReplyMarkup(adminInlineMenu);
                    send(ch, text);
                } else {
                    teamNotFound = true;
                }
            } else if (data.equals("CL")) {
                // Legend text for the level view. autoQuestMode switches its wording between codes and
                // answers.
                final String addendum = autoQuestMode
                    ? "<b>УР:</b> - коды уровня\n<b>СX:</b> - коды сектора <i>X</i>\n" +
                        "код [С] - код, открывший сектор\n<b>основной код</b> (полужирный)\n" +
                        "<i>код-подсказка</i> (курсив)\nбонусный код (обычный шрифт)" : "<b>УР:</b> - ответы уровня\n" +
                        "<b>ЗX:</b> - ответы задачи <i>X</i>\nответ [З] - ответ, открывший задачу\n" +
                        "<b>основной ответ</b> (полужирный)\n<i>подсказка</i> (курсив)\n" +
                        "ответ-бонус (обычный шрифт)";
                final EditMessageText text = new EditMessageText();
                text.setChatId(ch);
                text.setMessageId(cbMsgId);
                text.setParseMode("HTML");
                text.setText(addendum);
                //клавиатура кэшируется, пока не изменился режим кодов/ответов
                if (this.cachedLevelMarkup == null || !(this.cachedLevelFlag == autoQuestMode)) {
                    List<List<InlineKeyboardButton>> keyboard = new ArrayList<>(1);
                    List<InlineKeyboardButton> row = new ArrayList<>(2);
                    InlineKeyboardButton button = new InlineKeyboardButton();
                    button.setText("Скрыть");
                    button.setCallbackData("HC");
                    row.add(button);
                    button = new InlineKeyboardButton();
                    // The second button's label follows the current mode but always sends SC.
                    button.setText((autoQuestMode ? "Коды" : "Ответы"));
                    button.setCallbackData("SC");
                    row.add(button);
                    keyboard.add(row);
                    InlineKeyboardMarkup hide = new InlineKeyboardMarkup();
                    hide.setKeyboard(keyboard);
                    this.cachedLevelMarkup = hide;
                    this.cachedLevelFlag = autoQuestMode;
                }
                text.setReplyMarkup(this.cachedLevelMarkup);
                send(ch, text);
            } else if (data.startsWith("AJ")) {
                try {
                    // The suffix is the hex chat id written by acceptInviteKeyboard; "AJff" names
                    // chat 255.
                    final Long t0 = Long.parseLong(data.substring(2), 16);
                    final Team t = Team.findByPlayer(ch);
                    if (t != null) {
                            final EditMessageText text = new EditMessageText();
                            text.setChatId(ch);
                            text.setMessageId(cbMsgId);
                            text.setParseMode("HTML");
                            final String playerName;
                        // Only the current captain can accept; a former captain's button now
                        // answers with a notice.
                        if (t.isCaptain(ch)) {
                            if ((playerName = t.joinPending(t0)) != null) {
                                text.setText("Игрок " + playerName + " добавлен в команду.");
                                final ReplyKeyboard bbm = setTeamState(t0, t, 4);
                                sendHtml(t0, "Вас приняли в команду "
                                        + t.getTeamName() + '!', bbm);
                                if (t.isStarted()) t.sendStatus(t0);
                                logger.info("Игрок " + playerName + " принят в команду "
                                        + t.getTeamName());
                            } else {
                                // On failure the invitation text gets a bold note, but only while
                                // the text still ends with the request phrase. A second failure
                                // finds the note already there, leaves text unset and sends no
                                // edit.
                                final String msg8 = msg.getText(), needle = "на вступление в команду.";
                                final int index = msg8.lastIndexOf(needle);
                                if (index != -1) {
                                    final String s = msg8.substring(0, index + needle.length());
                                    if (s.length() == msg8.length()) {
                                        text.setText(s + "\n<b>Невозможно добавить игрока</b>");
                                        text.setReplyMarkup(acceptInviteKeyboard(t0));
                                    }
                                } else {
                                    text.setText("Ошибка");
                                    logger.error("Строка String searchText = \"на "
                                            + "вступление в команду.\" не найдена.");
                                }
                            }
                        } else {
                            text.setText("Вы больше не являетесь капитаном.");
                        }
                        // Nothing is sent when no branch produced text.
                        if (text.getText() != null) send(ch, text);
                    } else {
                        teamNotFound = true;
                    }
                } catch (NumberFormatException e) {
                    logger.fatal("Stacktrace:", e);
                }
            } else if (data.startsWith("DJ")) {
                final DeleteMessage delMsg = new DeleteMessage();
                delMsg.setChatId(ch.toString());
                delMsg.setMessageId(cbMsgId);
                send(ch, delMsg);
            } else if (data.equals("TMS") && admin) {
                final ArrayList<String> list0 = Team.getActiveTeamLabels();
                list = new StringBuilder();
                list.append("Участвуют следующие команды:");
                for (String s:list0) {
                    list.append("\n");
                    list.append(s);
                }
                if (!list.toString().equals(msg.getText())) {
                    final StringBuilder B = new StringBuilder(list.length() + 8);
                    B.append("<b>Участвуют следующие команды:</b>");
                    for (String s:list0) {
                        B.append("\n");
                        B.append(s);
                    }
                    final EditMessageText text = new EditMessageText();
                    text.setChatId(ch);
                    text.setMessageId(cbMsgId);
                    text.setParseMode("HTML");
                    text.setText(B.toString());
                    text.setReplyMarkup(acceptInlineMenu);
                    send(ch, text);
                }
            } else if (data.startsWith("TST") && admin) {
                // The suffix after the three-letter prefix is the hex id of an active team, or
                // else of a finished one.
                final String name = data.substring(3);
                Team team0 = Team.findByHexId(name);
                if (team0 == null) {
                    team0 = Team.findFinishedByHexId(name);
                }
                if (team0 != null) {
                    final EditMessageText text = new EditMessageText();
                    text.setChatId(ch);
                    text.setMessageId(cbMsgId);
                    text.setParseMode("HTML");
                    text.setText(team0.getTeamStatistics());
                    text.setReplyMarkup(teamMenuKeyboard(team0));
                    send(ch, text);
                } else {
                    teamNotFound = true;
                }
            } else if (data.startsWith("TSL") && admin) {
                // Same lookup as TST, but shows statistics for the team's current level.
                final String name = data.substring(3);
                Team team0 = Team.findByHexId(name);
                if (team0 == null) {
                    team0 = Team.findFinishedByHexId(name);
                }
                if (team0 != null) {
                    final EditMessageText text = new EditMessageText();
                    text.setChatId(ch);
                    text.setMessageId(cbMsgId);
                    text.setParseMode("HTML");
                    text.setText(team0.getCurrentLevelStatistics());
                    text.setReplyMarkup(teamMenuKeyboard(team0));
                    send(ch, text);
                } else {
                    teamNotFound = true;
                }
            } else if (data.startsWith("TMG") && admin) {
                // An organizer already in an input dialog must finish it first, because a new
                // AdminState would overwrite the pending one.
                if (ConfigParser.isOrganizerInputState(team)) {
                    sendHtml(ch, "Завершите предыдущее действие.", null);
                } else {
                    final String name = data.substring(3);
                    final Team team0;
                    if ((team0 = Team.findByHexId(name)) != null) {
                        // The current state is saved in returnState so the chat can go back to it
                        // once the input is done. teamHexId records which team the input is for.
                        final AdminState bbm = new AdminState();
                        bbm.returnState = team;
                        bbm.teamHexId = name;
                        final ReplyKeyboard bb = setAdminState(ch, 115, bbm);
                        final SendMessage msg1 = new SendMessage();
                        msg1.setChatId(ch);
                        msg1.setReplyMarkup(bb);
                        msg1.setParseMode("HTML");
                        msg1.setText("Сообщение капитану команды <b>"
                                + team0.getTeamName() + "</b>:");
                        send(ch, msg1);
                    } else {
                        teamNotFound = true;
                    }
                }
            } else if (data.startsWith("TBN") && admin) {
                if (ConfigParser.isOrganizerInputState(team)) {
                    sendHtml(ch, "Завершите предыдущее действие.", null);
                } else {
                    final String name = data.substring(3);
                    final Team team0;
                    if ((team0 = Team.findByHexId(name)) != null) {
                        final AdminState bbm = new AdminState();
                        bbm.returnState = team;
                        bbm.teamHexId = name;
                        final ReplyKeyboard bb = setAdminState(ch, 118, bbm);
                        final SendMessage msg1 = new SendMessage();
                        msg1.setChatId(ch);
                        msg1.setReplyMarkup(bb);
                        msg1.setParseMode("HTML");
                        msg1.setText("Введите бонусное время команды <b>" +
                                team0.getTeamName() + "</b> (формат ЧЧ:ММ или ЧЧ:ММ:СС):");
                        send(ch, msg1);
                    } else {
                        teamNotFound = true;
                    }
                }
            } else if (data.startsWith("TPN") && admin) {
                if (ConfigParser.isOrganizerInputState(team)) {
                    sendHtml(ch, "Завершите предыдущее действие.", null);
                } else {
                    final String name = data.substring(3);
                    final Team team0;
                    if ((team0 = Team.findByHexId(name)) != null) {
                        final AdminState bbm = new AdminState();
                        bbm.returnState = team;
                        bbm.teamHexId = name;
                        final ReplyKeyboard bb = setAdminState(ch, 116, bbm);
                        final SendMessage msg1 = new SendMessage();
                        msg1.setChatId(ch);
                        msg1.setReplyMarkup(bb);
                        msg1.setParseMode("HTML");
                        msg1.setText("Введите штрафное время команды <b>"
                                + team0.getTeamName() + "</b> (формат ЧЧ:ММ или ЧЧ:ММ:СС):");
                        send(ch, msg1);
                    } else {
                        teamNotFound = true;
                    }
                }
            } else if (data.startsWith("TCE") && admin) {
                if (ConfigParser.isOrganizerInputState(team)) {
                    sendHtml(ch, "Завершите предыдущее действие.", null);
                } else {
                    final String name = data.substring(3);
                    final Team team0;
                    if ((team0 = Team.findByHexId(name)) != null) {
                        final AdminState bbm = new AdminState();
                        bbm.returnState = team;
                        bbm.teamHexId = name;
                        final ReplyKeyboard bb = setAdminState(ch, 120, bbm);
                        final SendMessage msg1 = new SendMessage();
                        msg1.setChatId(ch);
                        msg1.setReplyMarkup(bb);
                        msg1.setParseMode("HTML");
                        msg1.setText("Введите код(ы) команды <b>"
                                + team0.getTeamName() + "</b>:");
                        send(ch, msg1);
                    } else {
                        teamNotFound = true;
                    }
                }
            } else if (data.startsWith("TDL") && admin) {
                final String name = data.substring(3);
                final Team team0;
                if ((team0 = Team.findByHexId(name)) != null) {
                    final EditMessageText text = new EditMessageText();
                    text.setChatId(ch);
                    text.setMessageId(cbMsgId);
                    if (!team0.isStarted()) {
                        text.setText("Удалить команду '" + team0.getTeamName() + "' из игры?");
                        final InlineKeyboardMarkup markup = new InlineKeyboardMarkup();
                        final List<List<InlineKeyboardButton>> keyboard = new ArrayList<>();
                        final List<InlineKeyboardButton> row = new ArrayList<>();
                        InlineKeyboardButton button = new InlineKeyboardButton();
                        button.setText("Да");
                        button.setCallbackData("TDY" + name);
                        row.add(button);
                        button = new InlineKeyboardButton();
                        button.setText("Нет");
                        button.setCallbackData("TDN" + name);
                        row.add(button);
                        keyboard.add(row);
                        markup.setKeyboard(keyboard);
                        text.setReplyMarkup(markup);
                    } else {
                        text.setText("Нельзя удалить команду, начавшую игру.");
                        text.setReplyMarkup(teamMenuKeyboard(team0));
                    }
                    send(ch, text);
                } else {
                    teamNotFound = true;
                }
            } else if (data.startsWith("TDY") && admin) {
                final String name = data.substring(3);
                final Team team0;
                if ((team0 = Team.findByHexId(name)) != null) {
                    final ArrayList<Long> code;
                    // retire returns the chat ids that must go back to the entry prompt, and
                    // promptEntryCode resets each of them to state 0.
                    if ((code = Team.retire(team0, false)) != null) promptEntryCode(code);
                    final EditMessageText text = new EditMessageText();
                    text.setChatId(ch);
                    text.setMessageId(cbMsgId);
                    text.setText("Команда '" + team0.getTeamName() + "' удалена.");
                    send(ch, text);
                } else {
                    teamNotFound = true;
                }
            } else if (data.startsWith("TDN") && admin) {
                final String name = data.substring(3);
                final Team team0;
                if ((team0 = Team.findByHexId(name)) != null) {
                    final EditMessageText text = new EditMessageText();
                    text.setChatId(ch);
                    text.setMessageId(cbMsgId);
                    text.setText("Выберите действие для команды " + team0.getTeamName() + ":");
                    text.setReplyMarkup(teamMenuKeyboard(team0));
                    send(ch, text);
                } else {
                    teamNotFound = true;
                }
            } else if (data.startsWith("LY") && admin) {
                try {
                    final int j = data.indexOf(";"), k = data.indexOf("#");
                    final String teamId = data.substring(2, j), menuId = data.substring(j + 1, k);
                    final Long tid = Long.parseLong(teamId, 16);
                    final Integer mid = Integer.parseInt(menuId, 16);
                    if (Team.findByPlayer(tid) != null) {
                        final SendMessage msg3 = new SendMessage();
                        msg3.setChatId(tid);
                        msg3.setReplyToMessageId(mid);
                        msg3.setText("Да");
                        send(tid, msg3);
                        // In "Вопрос от команды Alpha\nУровень \"L1\"" this gives s0 "Вопрос от
                        // команды ", s1 "Alpha" and s3 "L1". An uppercase heading such as ВОПРОСЫ
                        // ЗАПРЕЩЕНЫ does not match the lowercase "ы ", so it stays in s0.
                        int i = msg.getText().indexOf("ы ") + 2;
                        int p = msg.getText().indexOf("\n", i);
                        int q = msg.getText().indexOf("\"", p) + 1;
                        int r = msg.getText().indexOf("\"", q + 1);
                        final String s0 = msg.getText().substring(0, i), s1 = msg.getText().substring(i, p),
                                s3 = msg.getText().substring(q, r);
                        final StringBuilder B = new StringBuilder();
                        B.append(s0).append("<b>").append(s1);
                        B.append("</b>\nУровень <i>&quot;").append(s3).append("&quot;</i>");
                        B.append("\nОТВЕТ: Да");
                        final EditMessageText text = new EditMessageText();
                        text.setChatId(ch);
                        text.setMessageId(cbMsgId);
                        text.setParseMode("HTML");
                        text.setText(B.toString());
                        send(ch, text);
                    } else {
                        teamNotFound = true;
                    }
                } catch (NumberFormatException e) {
                    logger.fatal("Stacktrace:", e);
                }
            } else if (data.startsWith("LN") && admin) {
                try {
                    int j = data.indexOf(";"), k = data.indexOf("#");
                    final String teamId = data.substring(2, j), menuId = data.substring(j + 1, k);
                    final Long tid = Long.parseLong(teamId, 16);
                    final Integer mid = Integer.parseInt(menuId, 16);
                    if (Team.findByPlayer(tid) != null) {
                        final SendMessage msg3 = new SendMessage();
                        msg3.setChatId(tid);
                        msg3.setReplyToMessageId(mid);
                        msg3.setText("Нет");
                        send(tid, msg3);
                        int i = msg.getText().indexOf("ы ") + 2;
                        int p = msg.getText().indexOf("\n", i);
                        int q = msg.getText().indexOf("\"", p) + 1;
                        int r = msg.getText().indexOf("\"", q + 1);
                        final String s0 = msg.getText().substring(0, i), s1 = msg.getText().substring(i, p),
                                s3 = msg.getText().substring(q, r);
                        final StringBuilder B = new StringBuilder();
                        B.append(s0).append("<b>").append(s1);
                        B.append("</b>\nУровень <i>&quot;").append(s3).append("&quot;</i>");
                        B.append("\nОТВЕТ: Нет");
                        final EditMessageText text = new EditMessageText();
                        text.setChatId(ch);
                        text.setMessageId(cbMsgId);
                        text.setParseMode("HTML");
                        text.setText(B.toString());
                        send(ch, text);
                    } else {
                        teamNotFound = true;
                    }
                } catch (NumberFormatException e) {
                    logger.fatal("Stacktrace:", e);
                }
            } else if (data.startsWith("LA") && admin) {
                if (ConfigParser.isOrganizerInputState(team)) {
                    sendHtml(ch, "Завершите предыдущее действие.", null);
                } else {
                    try {
                        final int j = data.indexOf(";"), k = data.indexOf("#");
                        final String teamId = data.substring(2, j),
                                menuId = data.substring(j + 1, k), messageId = data.substring(k + 1);
                        final AdminState bbm = new AdminState();
                        bbm.returnState = team;
                        bbm.playerChatId = Long.parseLong(teamId, 16);
                        bbm.playerMessageId = Integer.parseInt(menuId, 16);
                        bbm.menuMessageId = cbMsgId;
                        final Integer mid1 = Integer.parseInt(messageId, 16);
                        if (Team.findByPlayer(Long.valueOf(bbm.playerChatId)) != null) {
                            int i = msg.getText().indexOf("ы ") + 2;
                            int p = msg.getText().indexOf("\n", i);
                            int q = msg.getText().indexOf("\"", p) + 1;
                            int r = msg.getText().indexOf("\"", q + 1);
                            final String s0 = msg.getText().substring(0, i), s1 = msg.getText().substring(i, p),
                                    s3 = msg.getText().substring(q, r);
                            final StringBuilder B = new StringBuilder();
                            B.append(s0).append("<b>").append(s1);
                            B.append("</b>\nУровень <i>&quot;").append(s3).append("&quot;</i>");
                            B.append("\nОТВЕТ: (подробно)");
                            bbm.menuText = B.toString();
                            final ReplyKeyboard bColl = setAdminState(ch, 105, bbm);
                            final SendMessage msg1 = new SendMessage();
                            msg1.setChatId(ch);
                            msg1.setReplyToMessageId(mid1);
                            msg1.setReplyMarkup(bColl);
                            msg1.setText("Введите ответ:");
                            send(ch, msg1);
                        } else {
                            teamNotFound = true;
                        }
                    } catch (NumberFormatException e) {
                        logger.fatal("Stacktrace:", e);
                    }
                }
            }
            // Every lookup that failed to find a team replaces the pressed message with one
            // notice.
            if (teamNotFound) {
                final EditMessageText text = new EditMessageText();
                text.setChatId(ch);
                text.setMessageId(cbMsgId);
                text.setText("Команда не найдена.");
                send(ch, text);
            }
            final AnswerCallbackQuery answer = new AnswerCallbackQuery();
            answer.setCallbackQueryId(update.getCallbackQuery().getId());
            send(ch, answer);
        }

        /**
         * Показать команде её меню
         *
         * @param ch     id чата
         * @param msgId  id сообщения
         * @param team   объект команды
         */
        private void showTeamMenu(Long ch, Integer msgId, Team team) {
            final EditMessageText text = new EditMessageText();
            text.setChatId(ch);
            text.setMessageId(msgId);
            text.setParseMode("HTML");
            text.setText(team.getLevelTimeText());
            text.setReplyMarkup(team.getHintKeyboard(ch));
            send(ch, text);
        }

        /**
         * Organizer state machine for states 100 and up. Each case either changes the state and
         * shows the matching keyboard or repeats the current menu. States that take typed input
         * keep their context in the chat's AdminState.
         */
        private void handleAdminAction(final Long chatId, Integer messageId, final String message, final int state) {
            ReplyKeyboard keyboard;
            switch (state) {
                case 100:
                    switch (message) {
                        case "Игра 🔦": {
                            sendHtml(chatId, "Меню управления игрой", setState(chatId, 101));
                            ArrayList<String> teams = Team.getActiveTeamLabels();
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
                            // Before any scenario is loaded, or while a common start is still
                            // pending, the script menu opens directly; otherwise the organizer
                            // password is asked first (state 200).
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
                        case "Входные коды":
                            sendHtml(chatId, "Входные коды", setState(chatId, 109));
                            return;
                        case "Вопросы ❓": {
                            keyboard = setState(chatId, 104);
                            sendHtml(chatId, "Вы отвечаете на вопросы следующих команд: " + Team.describeObservedTeams(chatId)
                                + ".\nВыбрав команду из списка, вы начинаете отвечать на ее вопросы.", keyboard);
                            return;
                        }
                        case "Выход ❌": {
                            // The organizer's teams are handed to the next organizer in rotation;
                            // with nobody left, replaceObserver gets null.
                            chatLevels.remove(chatId);
                            adminStates.remove(chatId);
                            Long newObsChatId = null;

                            if (!adminStates.isEmpty()) {
                                ArrayList<Long> list = new ArrayList<>(adminStates.keySet());

                                if (adminRotation >= list.size())
                                    adminRotation = 0;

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
                            // Sends the newest .sav file as a document to this organizer.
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
                            // Finished teams are looked up by their display name, the same text
                            // teamsKeyboard shows on their buttons.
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
                            // State 200 confirms with the adminPassword value. A wrong entry falls
                            // back to the main menu and does not allow a retry.
                            if (message.equals(adminPassword)) {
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
                            // The Task runs later on the loader thread and reports the parse log
                            // and the result to this organizer's chat.
                            queueAction(ControlAction.Actions.RELOAD_SCRIPT, new Task() {
                                @Override
                                public final void run() {
                                    if (hasLog()) {
                                        sendLongMessage(chatId, getLog(), null);
                                    }
                                    if (hasMessage()) {
                                        sendHtml(chatId, getMessage(), null);
                                    }
                                }
                            });
                            return;
                        case "Загрузка/сброс 🔴":
                            queueAction(ControlAction.Actions.LOAD_SCRIPT, new Task() {
                                @Override
                                public final void run() {
                                    if (hasLog()) {
                                        sendLongMessage(chatId, getLog(), null);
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
                            // Each file name is sent to this organizer as its own caption, which
                            // uploads uncached files and caches their ids for faster later sends.
                            for (String file : listGameFiles()) {
                                sendPending(chatId, file, file, null);
                            }
                            sendHtml(chatId, "<b>Загрузка файлов завершена!</b>", null);
                            return;
                        }
                        default:
                            ReplyKeyboard keyboard1 = keyboardForState(state);

                            // Any other text is taken as a file name to delete from game_files.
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
                            // Picking a team makes this organizer its observer; the updated list
                            // of observed teams is then shown again.
                            Team team = Team.findByName(message);
                            if (team != null)
                                team.setObserverId(chatId);

                            ReplyKeyboard keyboard1 = keyboardForState(state);
                            sendHtml(chatId, "Вы отвечаете на вопросы следующих команд: " + Team.describeObservedTeams(chatId)
                                + ".\nВыбрав команду из списка, вы начинаете отвечать на ее вопросы.", keyboard1);
                            return;
                    }

                case 105:
                    AdminState adminState5 = adminStates.get(chatId);
                    // States 105 and 115 to 120 read the admin's saved state before anything else.
                    // The returnState field holds the menu state to return to, so the switch back
                    // happens even on cancel. adminStates.get returns null if no entry exists, and
                    // the dereference here assumes that setAdminState stored one earlier.
                    final ReplyKeyboard keyboard2 = setState(chatId, adminState5.returnState);
                    switch (message) {
                        case "Отмена 🔙": {
                            sendHtml(chatId, "Действие отменено", keyboard2);
                            return;
                        }
                        default:
                            SendMessage outMessage = new SendMessage();
                            // The AdminState fields are reused as a reply context. playerChatId
                            // holds the target chat, playerMessageId holds the message being
                            // replied to, menuMessageId holds the admin's own message to edit,
                            // and menuText holds the replacement HTML text.
                            outMessage.setChatId(adminState5.playerChatId);
                            outMessage.setReplyToMessageId(adminState5.playerMessageId);
                            outMessage.setText(message);
                            send(adminState5.playerChatId, outMessage);

                            // Replaces the organizer's question message with the text saved by LA,
                            // so the question shows as answered in detail.
                            EditMessageText editedMsg = new EditMessageText();
                            editedMsg.setChatId(chatId);
                            editedMsg.setParseMode("HTML");
                            editedMsg.setMessageId(adminState5.menuMessageId);
                            editedMsg.setText(adminState5.menuText);
                            send(chatId, editedMsg);

                            sendHtml(chatId, "Ответ отправлен", keyboard2);
                    }
                    return;

                case 106:
                    // Whether the password matches or not, the chat returns to the game-control
                    // menu.
                    keyboard = setState(chatId, 101);
                    switch (message) {
                        case "Отмена 🔙": {
                            sendHtml(chatId, "Действие отменено", keyboard);
                            return;
                        }
                        default:
                            if (message.equals(adminPassword)) {
                                // Resets the start flag the same way LOAD_SCRIPT does, then clears
                                // all team progress.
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
                            if (message.equals(adminPassword)) {
                                gameStarted = !autoStart;
                                // finishAll ends play for every team; the start flag goes back to
                                // !autoStart.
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
                            // The log is read from logs/qbot.log under the working directory and
                            // sent as a document.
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
                        // "Все коды" passes a null prefix, which lists codes of every manager.
                        case "Все коды":
                            sendLongMessage(chatId, buildUsedCodesText(null), null);
                            return;
                        default:
                            boolean foundSellsManager = false;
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

                // The chosen manager's prefix is kept in a fresh AdminState, which state 113 reads
                // back.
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
                                    addCodesState.codePrefix = manager.getCodePrefix();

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

                    // State 113 reached without a prefix, for example a second time, sends the
                    // organizer back to the main menu.
                    if (addCodesState == null || addCodesState.codePrefix == null) {
                        sendHtml(chatId, "Возникла ошибка.", setState(chatId, 100));
                        logger.error("ОШИБКА: State.GEN_ENTRYCODES_SELECT_COUNT - adminStateMap не содержит данный chatId");
                        return;
                    }
                    int codesCount;

                    try {
                        // Non-numbers become 0. parseUnsignedInt also accepts values up to
                        // 4294967295, which overflow to negative ints: "4000000000" is rejected by
                        // the range check like "abc", and the prompt repeats in the same state.
                        codesCount = Integer.parseUnsignedInt(message);
                    } catch (NumberFormatException ignored) {
                        codesCount = 0;
                    }
                    if (codesCount <= 0 || codesCount > 200) {
                        sendHtml(chatId, "Введите количество генерируемых кодов (от 1 до 200):", keyboardForState(state));
                        return;
                    }

                    String msgText = generateEntryCodes(addCodesState.codePrefix, codesCount);
                    ReplyKeyboard keyboard1 = setState(chatId, 109);
                    if (msgText != null) {
                        sendLongMessage(chatId, msgText, keyboard1);
                        logger.info("Организатор ID" + Long.toString(chatId) + " добавил "
                            + Integer.toString(codesCount) + " входных кодов с префиксом " + addCodesState.codePrefix);
                    } else {
                        sendHtml(chatId, "При сохранении сгенерированных кодов возникла ошибка. Подробные сведения содержатся в логе.", keyboard1);
                        logger.info("Организатор ID" + Long.toString(chatId) + " попытался добавить "
                            + Integer.toString(codesCount) + " входных кодов, но возникла ошибка.");
                    }

                    // The prefix is cleared, so re-entering state 113 without choosing a manager
                    // again hits the error branch.
                    addCodesState.codePrefix = null;
                    return;
                }

                case 115: {   // admin sends message to Team Captain
                    AdminState adminState6 = adminStates.get(chatId);
                    // The state is switched back before the message is handled, so both Cancel and
                    // a send end in the menu the dialog started from.
                    keyboard = setState(chatId, adminState6.returnState);
                    switch (message) {
                        case "Отмена 🔙": {
                            sendHtml(chatId, "Действие отменено", keyboard);
                            return;
                        }
                        default:
                            Team team = Team.findByHexId(adminState6.teamHexId);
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
                            keyboard = setState(chatId, adminState7.returnState);
                            sendHtml(chatId, "Действие отменено", keyboard);
                            return;
                        }
                        default:
                            Team team = Team.findByHexId(adminState7.teamHexId);
                            if (team != null) {
                                // An unparsable duration keeps state 116, so the organizer can
                                // type it again.
                                Duration penalty = ConfigParser.parseDuration(message);
                                if (penalty == null) {
                                    sendHtml(chatId, "Неверный формат штрафного времени! Введите повторно:", null);
                                    return;
                                }
                                adminState7.duration = penalty;
                                keyboard = setState(chatId, 117);
                                sendHtml(chatId, "Введите название уровня:", keyboard);
                            } else {
                                keyboard = setState(chatId, adminState7.returnState);
                                sendHtml(chatId, "Ошибка. Команда не найдена.", keyboard);
                            }
                            return;
                    }
                }

                case 117: {    // manually add a penalty to a team: duration (116), then level name (117)
                    AdminState adminState8 = adminStates.get(chatId);
                    switch (message) {
                        case "Отмена 🔙": {
                            keyboard = setState(chatId, adminState8.returnState);
                            sendHtml(chatId, "Действие отменено", keyboard);
                            return;
                        }
                        default:
                            Team team = Team.findByHexId(adminState8.teamHexId);
                            if (team != null) {
                                // A level name that does not match keeps state 117 for another
                                // try; on success the penalty is reported with formatDuration.
                                if (team.addPenaltyToLevel(message, adminState8.duration)) {
                                    keyboard = setState(chatId, adminState8.returnState);
                                    sendHtml(chatId, "Команде <b>" + team.getTeamName() + "</b> назначен штраф " + formatDuration(adminState8.duration)
                                        + " на уровне <i>" + message + "</i>", keyboard);
                                } else {
                                    sendHtml(chatId, "Уровень не найден! Введите повторно:", null);
                                }
                            } else {
                                keyboard = setState(chatId, adminState8.returnState);
                                sendHtml(chatId, "Ошибка. Команда не найдена.", keyboard);
                            }
                            return;
                    }
                }

                case 118: {   // manually add a bonus to a team: duration (118), then level name (119)
                    AdminState adminState9 = adminStates.get(chatId);
                    switch (message) {
                        case "Отмена 🔙": {
                            keyboard = setState(chatId, adminState9.returnState);
                            sendHtml(chatId, "Действие отменено", keyboard);
                            return;
                        }
                        default:
                            Team team = Team.findByHexId(adminState9.teamHexId);
                            if (team != null) {
                                Duration bonusTime = ConfigParser.parseDuration(message);
                                if (bonusTime == null) {
                                    sendHtml(chatId, "Неверный формат бонусного времени! Введите повторно:", null);
                                    return;
                                }
                                adminState9.duration = bonusTime;
                                keyboard = setState(chatId, 119);
                                sendHtml(chatId, "Введите название уровня:", keyboard);
                            } else {
                                keyboard = setState(chatId, adminState9.returnState);
                                sendHtml(chatId, "Ошибка. Команда не найдена.", keyboard);
                            }
                            return;
                    }
                }

                case 119: {    // manually add a bonus to a team: duration (118), then level name (119)
                    AdminState adminState10 = adminStates.get(chatId);
                    switch (message) {
                        case "Отмена 🔙": {
                            keyboard = setState(chatId, adminState10.returnState);
                            sendHtml(chatId, "Действие отменено", keyboard);
                            return;
                        }
                        default:
                            Team team = Team.findByHexId(adminState10.teamHexId);
                            if (team != null) {
                                // Same as the penalty step, adding bonus time to the named level.
                                if (team.addBonusToLevel(message, adminState10.duration)) {
                                    keyboard = setState(chatId, adminState10.returnState);
                                    sendHtml(chatId, "Команде <b>" + team.getTeamName() + "</b> назначен бонус " + formatDuration(adminState10.duration)
                                        + " на уровне <i>" + message + "</i>", keyboard);
                                } else {
                                    sendHtml(chatId, "Уровень не найден! Введите повторно:", null);
                                }
                            } else {
                                keyboard = setState(chatId, adminState10.returnState);
                                sendHtml(chatId, "Ошибка. Команда не найдена.", keyboard);
                            }
                            return;
                    }
                }

                case 120: {   // manually send a code from the observer on behalf of a team
                    AdminState adminState11 = adminStates.get(chatId);
                    switch (message) {
                        case "Отмена 🔙":
                            sendHtml(chatId, "Ввод кодов отменен", setState(chatId, adminState11.returnState));
                            return;
                        default:
                            Team team = Team.findByHexId(adminState11.teamHexId);
                            if (team != null) {
                                // The code is submitted for the team with a null sender; the
                                // organizer stays in state 120 for more codes.
                                team.submitCode(message, messageId, chatId, null);
                            } else {
                                sendHtml(chatId, "Ошибка. Команда не найдена.", setState(chatId, adminState11.returnState));
                            }
                            return;
                    }
                }
            }
        }

		/**
		 * Maps a state to the keyboard shown with it. Team lists and manager lists are built fresh
		 * on each call; team member states and unknown states return null, and sendHtml then sends
		 * no keyboard.
		 */
		private ReplyKeyboard keyboardForState(int state) {
			switch (state) {
			case 0:
				return removeKeyboard;
			case 1:
				// Create and Refresh appear only while new teams may be created: in
				// independent-start mode, or before a common start.
				return mainMenuKeyboard(!autoStart || !gameStarted);
			case 2:
			case 3:
			case 7:
			case 8:
			case 25:
			case 26:
				return cancelKeyboard;
			case 40:
				return codesBackMenu;
			case 100:
				return captainMarkup;
			case 101:
				return adminMarkup;
			case 102:
				return teamSelectKeyboard(true);
			case 104:
				return teamSelectKeyboard(false);
			case 105:
			case 106:
			case 107:
			case 115:
			case 116:
			case 117:
			case 118:
			case 119:
			case 120:
			case 200:
				return cancelKeyboard;
			case 108:
				return codeMenu;
			case 109:
				return codesMenu;
			case 110:
			case 111:
				return allCodesKeyboard();
			case 112:
				return sellsManagersKeyboard();
			case 113:
				return removeKeyboard;
			case 114:
				return teamsKeyboard();
			case 201:
				return adminMenu2;
			case 202:
				return preloadMenu;
			default:
				return null;
			}
		}

		/**
		 * Reads the chat's stored state directly from chatLevels.
		 */
		public static int getUserState(Long chatId) {
			return chatLevels.get(chatId);
		}

		private ReplyKeyboard setState(Long chatId, int state) {
			// User states and team-member states are kept apart by ConfigParser.isTeamMemberState. Plain
			// users may only hold states that are not team-member states, and setTeamState enforces the
			// opposite rule, so a state can never be mixed up between the two kinds.
			if (ConfigParser.isTeamMemberState(state))
				throw new RuntimeException("Invalid state for user: " + Integer.toString(state));
			chatLevels.put(chatId, state);
			return keyboardForState(state);
		}

		/**
		 * Team member states take their keyboard from the team, because it depends on whether this
		 * chat is the captain.
		 */
		private static ReplyKeyboard setTeamState(Long chatId, Team team, int state) {
			if (!ConfigParser.isTeamMemberState(state))
				throw new RuntimeException("Invalid state for team member: " + Integer.toString(state));
			chatLevels.put(chatId, state);
			return team.getKeyboardFor(chatId);
		}

		private ReplyKeyboard setAdminState(Long chatId, int state, AdminState adminState) {
			// Unlike setState, this applies no team-member-state check. The AdminState is stored next to
			// the numeric state so later steps can read the admin's pending context.
			chatLevels.put(chatId, state);
			adminStates.put(chatId, adminState);
			return keyboardForState(state);
		}

		/**
		 * Lists consumed codes, filtered by prefix unless prefix is null, each with its team's
		 * name and creation text when a team is found. With prefix "AB" only codes starting with
		 * "AB" count; no match gives " (нет)".
		 */
		private static String buildUsedCodesText(String prefix) {
			final StringBuilder sb;
			(sb = new StringBuilder()).append("\n<b>Использованные входные коды:</b>");
			int cnt = 0;
			for (final String c : adminList) {
				if (prefix != null && !c.startsWith(prefix))
					continue;
				++cnt;
				sb.append("\n");
				sb.append(c);
				final Team team;
				if ((team = Team.findAnyByKey(c)) != null) {
					sb.append(" (команда ");
					sb.append("<b>");
					sb.append(team.getTeamName());
					sb.append("</b>");
					sb.append(", создана ");
					sb.append(team.getCreatedText());
					sb.append(")");
				}
			}
			if (cnt > 0) {
				sb.append("\n<b>Итого:</b> ");
				sb.append(Integer.toString(cnt));
			} else
				sb.append(" (нет)");
			return sb.toString();
		}

		/**
		 * Active codes are entry codes with the prefix that are not yet in adminList.
		 */
		private static String buildActiveCodesText(String prefix) {
			final StringBuilder sb;
			(sb = new StringBuilder()).append("\n<b>Активные входные коды:</b>");
			int cnt = 0;
			for (final String c : entryCodes) {
				if (prefix != null && !c.startsWith(prefix))
					continue;
				if (adminList.contains(c))
					continue;
				++cnt;
				sb.append("\n");
				sb.append(c);
			}
			if (cnt > 0) {
				sb.append("\n<b>Итого:</b> ");
				sb.append(Integer.toString(cnt));
			} else
				sb.append(" (нет)");
			return sb.toString();
		}

		/**
		 * Managers log in by typing their password; the first account whose password equals the
		 * text wins.
		 */
		private static SellsManager findSellsManager(String name) {
			SellsManager man;
			for (final SellsManager manager2 : managers2)
				if ((man = manager2).getPassword().equals(name))
					return man;
			return null;
		}

		/**
		 * replace changes only chats that already have a state, and each of them gets the entry
		 * prompt.
		 */
		public final void promptEntryCode(ArrayList<Long> chatIds) {
			for (final Long chatId : chatIds) {
				chatLevels.replace(chatId, 0);
				sendHtml(chatId, "Введите код входа в игру:", removeKeyboard);
			}
		}

		/**
		 * A message needs text, so a single emoji carries the keyboard change.
		 */
		private void sendKeyboard(Long chatId, ReplyKeyboard keyboard) {
			SendMessage sm;
			(sm = new SendMessage()).setChatId(chatId);
			sm.setText("⚡");
			sm.setReplyMarkup(keyboard);
			enqueue(chatId, sm);
		}

		public final void sendHtml(Long chatId, String text, ReplyKeyboard keyboard) {
			SendMessage message;
			(message = new SendMessage()).setChatId(chatId);
			message.setParseMode("HTML");
			message.setText(text);
			if (keyboard != null)
				message.setReplyMarkup(keyboard);
			enqueue(chatId, message);
		}

		public final void sendReply(Long chatId, Integer replyToMessageId, String text) {
			SendMessage message;
			(message = new SendMessage()).setChatId(chatId);
			message.setReplyToMessageId(replyToMessageId);
			message.setParseMode("HTML");
			message.setText(text);
			enqueue(chatId, message);
		}

		/**
		 * Telegram caps a text message at 4096 characters, so longer text is cut at the last
		 * newline before 3840. A 5000-character text with a newline at 3000 goes out as 3000 and
		 * 1999 characters, the newline dropped. The keyboard rides only on the last part.
		 */
		public final void sendLongMessage(Long chatId, String text, ReplyKeyboard keyboard) {
			if (text.length() > 3840) {
				final int maxLength = 3840;
				final ArrayList<String> strings = new ArrayList<>(8);
				String s2 = text;
				int idx;
				// Режем по последнему переводу строки, пока кусок длиннее лимита
				while (s2.length() > maxLength && (idx = s2.lastIndexOf("\n", maxLength - 1)) != -1) {
					final String s3 = s2.substring(0, idx);
					s2 = s2.substring(idx + 1);
					strings.add(s3);
				}
				strings.add(s2);
				for (int size = strings.size(), i = 0; i < size; ++i) {
					SendMessage message;
					(message = new SendMessage()).setChatId(chatId);
					message.setParseMode("HTML");
					message.setText(strings.get(i));
					if (keyboard != null && i == size - 1)
						message.setReplyMarkup(keyboard);
					enqueue(chatId, message);
				}
			} else {
				SendMessage message;
				(message = new SendMessage()).setChatId(chatId);
				message.setParseMode("HTML");
				message.setText(text);
				if (keyboard != null)
					message.setReplyMarkup(keyboard);
				enqueue(chatId, message);
			}
		}

		/**
		 * text is the game file name and callbackData the caption; send resolves the file when the
		 * request is processed.
		 */
		public final void sendPending(Long chatId, String text, String callbackData, ReplyKeyboard keyboard) {
			enqueue(chatId, new MessageSender.PendingReply(chatId, text, callbackData, keyboard));
		}

		/**
		 * Callback data is a three-letter action prefix plus the team's hex id, which
		 * onCallbackQuery resolves with findByHexId. The delete row appears only before the team
		 * starts.
		 */
		private static InlineKeyboardMarkup teamMenuKeyboard(Team team) {
			String key = team.getHexId();

			InlineKeyboardMarkup markup = new InlineKeyboardMarkup();
			List<List<InlineKeyboardButton>> keyboard = new ArrayList<>();
			List<InlineKeyboardButton> row = new ArrayList<>();

			InlineKeyboardButton button = new InlineKeyboardButton();
			button.setText("Статистика");
			String data = "TST" + key;
			button.setCallbackData(data);
			row.add(button);

			button = new InlineKeyboardButton();
			button.setText("Текущий уровень");
			data = "TSL" + key;
			button.setCallbackData(data);
			row.add(button);

			keyboard.add(row);

			row = new ArrayList<>();
			button = new InlineKeyboardButton();
			button.setText("Сообщение");
			data = "TMG" + key;
			button.setCallbackData(data);
			row.add(button);

			button = new InlineKeyboardButton();
			button.setText("Ввод кода");
			data = "TCE" + key;
			button.setCallbackData(data);
			row.add(button);

			keyboard.add(row);

			row = new ArrayList<>();
			button = new InlineKeyboardButton();
			button.setText("Бонус");
			data = "TBN" + key;
			button.setCallbackData(data);
			row.add(button);

			button = new InlineKeyboardButton();
			button.setText("Штраф");
			data = "TPN" + key;
			button.setCallbackData(data);
			row.add(button);

			keyboard.add(row);

			if (!team.isStarted()) {
				row = new ArrayList<>();
				button = new InlineKeyboardButton();
				button.setText("Удалить команду");
				data = "TDL" + key;
				button.setCallbackData(data);
				row.add(button);

				keyboard.add(row);
			}

			markup.setKeyboard(keyboard);
			return markup;
		}

		/**
		 * Appends the new codes to entry_codes.cfg after a timestamp comment and adds them to
		 * entryCodes. A generated code already in the list is drawn again. Returns the HTML list,
		 * or null when writing fails.
		 */
		private static String generateEntryCodes(String prefix, int count) {
			final StringBuilder sb;
			(sb = new StringBuilder()).append("<b>Сгенерированные входные коды:</b>");
			try (FileWriter fw = new FileWriter("." + File.separator + "entry_codes.cfg", true);
					BufferedWriter bw = new BufferedWriter(fw);
					PrintWriter pw = new PrintWriter(bw)) {
				pw.println();
				pw.println("//Added on " + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date()));
				for (int i = 0; i < count; ++i) {
					String code;
					// Генерируем, пока не получим код, которого ещё нет
					do {
						code = prefix + CodeGenerator.generate();
					} while (entryCodes.contains(code));
					pw.println(code);
					entryCodes.add(code);
					sb.append("\n");
					sb.append(code);
				}
				pw.flush();
			} catch (final IOException e) {
				logger.error("Ошибка при сохранении входных кодов", e);
				return null;
			}
			return sb.toString();
		}

		/**
		 * One-time keyboard listing the active teams, with Create and Refresh on top when
		 * showStart is true.
		 */
		private static ReplyKeyboardMarkup mainMenuKeyboard(boolean showStart) {
			ReplyKeyboardMarkup markup = new ReplyKeyboardMarkup();
			List<KeyboardRow> menu = new ArrayList<>();

			if (showStart) {
				KeyboardRow row = new KeyboardRow();
				row.add("Создать \uD83D\uDD26");
				row.add("Обновить " + '⏳');
				menu.add(row);
			}

			for (final String name : Team.getActiveTeamNames()) {
				KeyboardRow row = new KeyboardRow();
				row.add(name);
				menu.add(row);
			}

			markup.setKeyboard(menu);
			markup.setOneTimeKeyboard(Boolean.TRUE);
			markup.setResizeKeyboard(Boolean.TRUE);
			return markup;
		}

		/**
		 * The flag adds the Finished button; the rows list active team names in both cases.
		 */
		private static ReplyKeyboardMarkup teamSelectKeyboard(boolean activeOnly) {
			ReplyKeyboardMarkup markup = new ReplyKeyboardMarkup();
			List<KeyboardRow> menu = new ArrayList<>();

			KeyboardRow row = new KeyboardRow();
			if (activeOnly)
				row.add("Финишировали \uD83C\uDFC1");
			row.add("Назад \uD83D\uDD19");
			menu.add(row);

			for (final String name : Team.getActiveTeamNames()) {
				row = new KeyboardRow();
				row.add(name);
				menu.add(row);
			}

			markup.setKeyboard(menu);
			markup.setResizeKeyboard(Boolean.TRUE);
			return markup;
		}

		/**
		 * Rows are finished team names, matched back in state 114.
		 */
		private static ReplyKeyboardMarkup teamsKeyboard() {
			final ReplyKeyboardMarkup markup = new ReplyKeyboardMarkup();
			final List<KeyboardRow> menu = new ArrayList<>();
			KeyboardRow row = new KeyboardRow();
			row.add("Назад \uD83D\uDD19");
			menu.add(row);

			for (final String name : Team.getFinishedTeamNames()) {
				row = new KeyboardRow();
				row.add(name);
				menu.add(row);
			}
			markup.setKeyboard(menu);

			markup.setResizeKeyboard(Boolean.TRUE);
			return markup;
		}

		/**
		 * "Все коды" plus one row per configured manager, used by the used and active code lists.
		 */
		private static ReplyKeyboardMarkup allCodesKeyboard() {
			ReplyKeyboardMarkup markup = new ReplyKeyboardMarkup();
			List<KeyboardRow> menu = new ArrayList<>();
			KeyboardRow row = new KeyboardRow();
			row.add("Все коды");
			row.add("Назад \uD83D\uDD19");
			menu.add(row);

			for (final SellsManager manager : managers2) {
				row = new KeyboardRow();
				row.add(manager.getName());
				menu.add(row);
			}
			markup.setKeyboard(menu);

			markup.setResizeKeyboard(Boolean.TRUE);
			return markup;
		}

		private static ReplyKeyboardMarkup sellsManagersKeyboard() {
			ReplyKeyboardMarkup markup = new ReplyKeyboardMarkup();
			List<KeyboardRow> menu = new ArrayList<>();
			KeyboardRow row = new KeyboardRow();
			row.add("Назад \uD83D\uDD19");
			menu.add(row);

			for (final SellsManager manager : managers2) {
				row = new KeyboardRow();
				row.add(manager.getName());
				menu.add(row);
			}
			markup.setKeyboard(menu);

			markup.setResizeKeyboard(Boolean.TRUE);
			return markup;
		}

		/**
		 * Accept carries the applicant's chat in hex, "AJff" for chat 255; Decline carries no id
		 * and only deletes the message.
		 */
		private static InlineKeyboardMarkup acceptInviteKeyboard(@NotNull Long chatId) {
			InlineKeyboardMarkup markup = new InlineKeyboardMarkup();
			List<List<InlineKeyboardButton>> keyboard = new ArrayList<>();
			List<InlineKeyboardButton> row = new ArrayList<>();
			InlineKeyboardButton button = new InlineKeyboardButton();

			button.setText("Принять");
			String data = "AJ" + Long.toHexString(chatId);
			button.setCallbackData(data);
			row.add(button);

			button = new InlineKeyboardButton();
			button.setText("Отклонить");
			data = "DJ";
			button.setCallbackData(data);
			row.add(button);

			keyboard.add(row);
			markup.setKeyboard(keyboard);
			return markup;
		}
	}

}
