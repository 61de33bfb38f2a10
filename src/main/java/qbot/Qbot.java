package qbot;

import java.io.File;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.telegram.telegrambots.ApiContextInitializer;
import org.telegram.telegrambots.bots.DefaultBotOptions;

public class Qbot {
//#########################################################################################################
//#################################### ЗАГРУЗКА / СОХРАНЕНИЕ ##############################################
//#########################################################################################################

    static final Logger logger = LogManager.getLogger(Qbot.class);

    public static final File workDir = new File(".");
    public static final File gameFilesDir = new File(workDir, "game_files");
    private static File savesDir = new File(workDir, "saves");

    public static final MessageSender lock;

// Статические переменные состояния:
    public static String  botUsername, botToken, botToken2;

    public static DefaultBotOptions.ProxyType proxyType = DefaultBotOptions.ProxyType.NO_PROXY;
    public static String proxyHost, proxyPort, proxyUser, proxyPassword;

    public static String gameEntryCode = "";
    public static final ArrayList<String> entryCodes = new ArrayList<>();
    public static boolean autoStart = true;
    public static boolean allowRetry = false;
    public static boolean allowSkip = false;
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
    private static boolean printSaved = false;
    private static final Timer timer = new Timer(true);
    private static volatile boolean saveInProgress = false, saveValid = false;
    private static volatile boolean loaded = false;
    private static volatile boolean scriptLoaded = false;
    private static volatile boolean shuttingDown = false;
    private static final ConcurrentHashMap<String,FileId> fileIds = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Long,Integer> chatLevels = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Long,AdminState> adminStates = new ConcurrentHashMap<>();
    private static final HashMap<Long,SellsManager> managers = new HashMap<>();
    private static final HashMap<Long,String> chatNames = new HashMap<>();
    private static final ArrayList<String> adminList = new ArrayList<>();
    private static final ArrayList<SellsManager> managers2 = new ArrayList<>();
    private static final MessageDigest digest;
    private static final ArrayDeque<ControlAction> controlQueue = new ArrayDeque<>();

    static {
        ApiContextInitializer.init();
        lock = new MessageSender();
        MessageDigest md5 = null;
        // On failure digest stays null, and any later use must allow for that.
        try { md5 = MessageDigest.getInstance("MD5"); } catch(Exception e) {}
        digest = md5;
        (new Thread(() -> { for ( ControlAction task;; ) {
            synchronized (Qbot.controlQueue) {
                // The wait sits inside the queue monitor and is woken by notifyAll in queueAction;
                // an interrupt ends the loader thread for good.
                if (Qbot.controlQueue.isEmpty()) try { Qbot.controlQueue.wait(); } catch(InterruptedException e) { return; }
                task = Qbot.controlQueue.pollFirst();
            }
            // The shutdown flag is checked only after a task is taken, so a task queued during
            // shutdown is dropped without its callback running.
            if (Qbot.shuttingDown) return;
            // pollFirst returns null if another consumer or a spurious wakeup left the queue
            // empty; the loop just waits again.
            if (task == null) continue;// очередь оказалась пуста
            String logMessage = null, errorMessage = null; // messages
            final ActionCallback callback = task.getTask(); // callback-функция, исполняемая в конце
            switch (task.getAction()) {
                case LOAD_ENTRYCODES:
                    ArrayList<String> codes;
                    // если файл отсутствует или нет доступа
                    if ((codes = ConfigParser.readStringLines("entry_codes.cfg")) == null) {
                        // With no readable file the current list is kept; a warning is produced
                        // only when there was a list to keep, so a first start without the file
                        // stays silent.
                        if (!Qbot.entryCodes.isEmpty())
                            errorMessage = "ВНИМАНИЕ! Файл входных кодов не найден. Оставлен текущий список.";
                        break;
                    }
                    // Clear and refill happen under lock so readers holding the same lock never
                    // see a half-replaced list.
                    synchronized (lock) { // замена списка
                        Qbot.entryCodes.clear(); Qbot.entryCodes.addAll(codes);
                        // The result goes into errorMessage so it is printed and handed to the
                        // callback even on success.
                        errorMessage = entryCodes.isEmpty()?
                            "Файл входных кодов не содержит ни одного кода":
                            "Загружено входных кодов: " +Integer.toString(entryCodes.size());
                    }
                    break;
                case LOAD_MANAGERS:
                    ArrayList<SellsManager> managerList;
                    // A null result leaves the current managers untouched, as with entry codes.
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
                case LOAD_FIDS:
                    loadFileIds();
                    break;
                case LOAD_SAVE:
                    saveValid = loadSave();
                    // loaded is set even when loadSave fails; saveValid tells the two cases apart.
                    loaded = true;
                    break;
                case LOAD_SCRIPT:
                    // File ids are reloaded before parsing, presumably so the scenario can resolve
                    // them.
                    loadFileIds();
                    ConfigParser.startLog();
                    ConfigParser.Scenario scenario = ConfigParser.loadScenario("game_script.cfg");
                    // The parser log is collected before the null check, so the callback receives
                    // it even when loading fails.
                    logMessage = ConfigParser.finishLog();
                    // проблемы с файлом, всё хреново
                    if (scenario == null) {
                        errorMessage = "ОШИБКА! Игровой сценарий не загружен.";
                        break;
                    }
                    synchronized (lock) {
                        Qbot.gameEntryCode = scenario.entryCode;
                        Qbot.autoStart = scenario.commonStart;
                        Qbot.allowRetry = scenario.entryAfterStart;
                        Qbot.allowSkip = scenario.autoExitAfterStop;
                        Qbot.allowBack = scenario.autoQuestMode;
                        Qbot.count = scenario.partyLimit;
                        Qbot.allowBet = scenario.earlyHints;
                        Qbot.timeLimit = scenario.earlyHintPenalty;
                        // With common start off, the game counts as started at once; with it on,
                        // play waits for an explicit start.
                        Qbot.gameStarted = !Qbot.autoStart;// не запускать на автопилоте
                        // A full load resets all team progress, which is why the messages below
                        // call it a general reset.
                        Team.resetAll();// обнулить прогресс команд
                        if (!Qbot.games.isEmpty()) games.clear();
                        if (!Qbot.fileIdLists.isEmpty()) Qbot.fileIdLists.clear();
                        Qbot.games.addAll(scenario.levels);
                        Qbot.fileIdLists.addAll(scenario.levelOrders);
                        // Teams are assigned across as many level orders as the scenario defines;
                        // the returned count is kept in activeCount.
                        Qbot.activeCount = Team.assignScenarios(fileIdLists.size());
                    }
                    if (!scriptLoaded) {
                        errorMessage = "Игровой сценарий успешно загружен.";
                        logger.info("Сценарий успешно загружен.");
                    } else {
                        errorMessage = "Игровой сценарий успешно перезагружен, выполнен общий сброс.";
                        logger.info("ВНИМАНИЕ! Сценарий перезагружен, выполнен общий сброс.");
                    }
                    Qbot.scriptLoaded = true;
                    break;
                case RELOAD_SCRIPT:
                    // Reload only replaces content in place, so it needs a scenario already loaded
                    // by a full load.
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
                            Qbot.allowSkip = scenario.autoExitAfterStop;
                            Qbot.allowBack = scenario.autoQuestMode;
                            Qbot.count = scenario.partyLimit;
                            Qbot.allowBet = scenario.earlyHints;
                            Qbot.timeLimit = scenario.earlyHintPenalty;
                            // Element-wise set keeps list sizes and team positions intact; only
                            // level content and orders change.
                            for (int i = 0; i < Qbot.games.size(); i++) Qbot.games.set(i, scenario.levels.get(i));
                            for (int i = 0; i < Qbot.fileIdLists.size(); i++) Qbot.fileIdLists.set(i, scenario.levelOrders.get(i));
                            // перепланировать все запущенные таймеры
                            Team.scheduleAllTimers(); // в блоке сийнхронизации!
                        }
                        errorMessage = "Игровой сценарий успешно перезагружен.";
                        logger.info("ВНИМАНИЕ! Сценарий перезагружен.");
                    }
                    logMessage = ConfigParser.finishLog();
                    // Unlike a full load, file ids are refreshed after reloading the scenario.
                    loadFileIds();
                    break;
                default: break;
            }
            // вывод сообщений
            if (errorMessage != null) System.out.println(errorMessage);
            // Callback gets the message and log even when both are null, e.g. for file-id or save
            // loads.
            if (callback != null) {
                callback.setMessage(errorMessage);
                callback.setLog(logMessage);
                callback.run();
            }
        }}, "LoaderThread")).start();
    }

    // поставить действие в очередь потока загрузки
    static void queueAction(ControlAction.Actions action, ActionCallback callback) {
        // notifyAll wakes the loader thread waiting on this same monitor.
        synchronized (controlQueue) {
            controlQueue.addLast(new ControlAction(action, callback));
            controlQueue.notifyAll();
        }
    }

    /**
     * Sorts files by the number before the last dot, largest first, so the newest numbered save
     * comes first.
     */
    static final class FileNameComparator implements Comparator {
        private FileNameComparator() {}

        private static int parseLeadingNumber(String s) {
            int version = 0;
            try {
                // A name without a dot makes lastIndexOf return -1 and substring throw
                // StringIndexOutOfBoundsException, which is not caught here.
                version = Integer.parseInt(s.substring(0, s.lastIndexOf('.')));
            } catch (NumberFormatException ignored) {}
            return version;
        }

        @Override
        public final int compare(Object left, Object right) {
            // Right minus left gives descending order; e.g. "12.sav" vs "3.sav" yields 3 - 12 =
            // -9, placing 12 first. Subtraction can overflow for numbers of opposite sign and
            // large magnitude.
            return parseLeadingNumber(((File)right).getName())-parseLeadingNumber(((File)left).getName());
        }
    }

    static final class NotifyTask extends TimerTask {
        private NotifyTask() {}

        @Override
        public final void run() {
            synchronized (Qbot.lock) {
                // A save still marked in progress when this fires is abandoned and rescheduled.
                if (Qbot.saveInProgress) {
                    Qbot.saveInProgress = false;
                    Qbot.scheduleSave();
                }
                // Wakes every thread waiting on lock, whether or not a save was rescheduled.
                Qbot.lock.notifyAll();
            }
        }
    }

    static final class IdleCheckTask extends TimerTask {
        private IdleCheckTask() {}

        @Override
        public final void run() {
            synchronized (Qbot.lock) {
                // Schedules a save only when none is pending, so idle checks do not stack saves.
                if (!Qbot.saveInProgress) Qbot.scheduleSave();
            }
        }
    }

}
