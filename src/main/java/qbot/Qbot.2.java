package qbot;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.telegram.telegrambots.bots.DefaultBotOptions;
import org.telegram.telegrambots.meta.TelegramBotsApi;
import org.telegram.telegrambots.meta.exceptions.TelegramApiException;
import org.telegram.telegrambots.meta.generics.BotSession;
import org.telegram.telegrambots.meta.logging.BotLogger;

public class Qbot {

    static final Logger logger = LogManager.getLogger(Qbot.class);

    public static final File workDir = new File(".");
    public static final File gameFilesDir = new File(workDir, "game_files");

    private static final java.util.Timer timer = new java.util.Timer(true);
    public static final MessageSender lock;

    public static String botUsername;

    public static DefaultBotOptions.ProxyType proxyType = DefaultBotOptions.ProxyType.NO_PROXY;
    public static String proxyHost, proxyPort, proxyUser, proxyPassword;

    public static int count = 0;
    public static Duration timeLimit = Duration.ZERO;

    public static final ArrayList<Menu> games = new ArrayList<>();
    public static final ArrayList<ArrayList<Integer>> fileIdLists = new ArrayList<>();

    private static boolean printSaved = false;
    private static volatile boolean saveInProgress = false;
    private static volatile boolean saveValid = false;
    private static volatile boolean loaded = false;
    private static volatile boolean shuttingDown = false;

    private static final ConcurrentHashMap<String, FileId> fileIds = new ConcurrentHashMap<>();
    private static final ArrayDeque<ControlAction> controlQueue = new ArrayDeque<>();

    private static final class NotifyTask extends TimerTask {
        @Override
        public final void run() {
            // Runs on the timer thread. The save happens while holding lock, and notifyAll wakes
            // the console thread waiting in the "stop" branch whether or not a save was pending.
            synchronized (lock) {
                if (saveInProgress) {
                    saveGame(false);
                    // After a requested save the periodic save is scheduled again.
                    scheduleSave();
                }
                lock.notifyAll();
            }
        }
    }

    private static final class IdleCheckTask extends TimerTask {
        @Override
        public final void run() {
            synchronized (lock) {
                // Skips scheduling while a save flagged by a console command is pending, so the
                // two paths do not both queue a save.
                if (!saveInProgress) {
                    scheduleSave();
                }
            }
        }
    }

    private static final class FileNameComparator implements Comparator {
        private static int parseLeadingNumber(String str) {
            try {
                // Everything before the last dot is taken as the number. A name with no dot makes
                // lastIndexOf return -1, and substring then throws
                // StringIndexOutOfBoundsException, which this catch does not handle.
                str = str.substring(0, str.lastIndexOf('.'));
                return Integer.parseInt(str);
            } catch (NumberFormatException nfe) {
                // A name whose stem is not an integer ranks as 0, so it sorts after all
                // positive-numbered files.
                return 0;
            }
        }

        @Override
        public final int compare(Object obj1, Object obj2) {
            int i1 = parseLeadingNumber(((File) obj1).getName());
            int i2 = parseLeadingNumber(((File) obj2).getName());
            // Sorts files by their numeric name in descending order, so a name like "12.sav" comes
            // before "3.sav". The subtraction can overflow for numbers of opposite sign and large
            // magnitude.
            return i2 - i1;
        }
    }

    public static void main(String[] args) throws Exception {
        int i;
        String str;
        String reg;

        System.out.println("Квест-бот для Telegram. Автор: Иван Петров (@example_author)");
        System.out.println("Версия 1.7.0");

        logger.info("Бот запущен. Версия 1.7.0");

        if (!ConfigParser.loadConfig("bot.cfg")) {
            System.out.println("Ошибка при загрузке параметров запуска бота. Завершение работы.");
            synchronized (controlQueue) {
                shuttingDown = true;
                controlQueue.notifyAll();
            }
            return;
        } else {
            enqueueAction(ControlAction.Actions.LOAD_SCRIPT, null);
            enqueueAction(ControlAction.Actions.LOAD_SAVE, null);
            // Polls for up to 26 checks, 200 ms apart, about 5.2 seconds in all, for the queued
            // LOAD_SCRIPT and LOAD_SAVE actions to set loaded. On the last check it gives up.
            for (i = 0; i <= 25; i++) {
                Thread.sleep(200);
                if (loaded)
                    break;
                else if (i == 25) {
                    System.out.println("Не удалось завершить загрузку бота за отведенное время. Завершение работы.");
                    // Setting shuttingDown under controlQueue and notifying releases whatever is
                    // waiting on the control queue, so the process can exit.
                    synchronized (controlQueue) {
                        shuttingDown = true;
                        controlQueue.notifyAll();
                    }
                    return;
                }
            }
        }

        // Idle check every 300000 ms, which is 5 minutes, after an initial 5-minute delay. The
        // timer is a daemon, so it does not keep the JVM alive.
        timer.scheduleAtFixedRate(new IdleCheckTask(), 300000, 300000);

        switch (proxyType) {
            case HTTP:
                reg = proxyHost;
                str = proxyPort;
                // The same host and port serve both http and https, because the Telegram API is
                // reached over HTTPS.
                System.setProperty("http.proxyHost", reg);
                System.setProperty("http.proxyPort", str);
                System.setProperty("https.proxyHost", reg);
                System.setProperty("https.proxyPort", str);

                BotLogger.setLevel(Level.OFF);

                if ((proxyUser != null) && (proxyPassword != null)) {
                    // The default Authenticator is JVM-wide. It is installed only when both the
                    // user and the password are configured, and it reads the static fields each
                    // time it is asked.
                    Authenticator.setDefault(new Authenticator() {
                        protected final PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(Qbot.proxyUser, Qbot.proxyPassword.toCharArray());
                        }
                    });
                }

                System.out.println("Подключение к серверу Telegram API через HTTP-прокси " + reg + ":" + str);
                break;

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

        // Each pass registers the bot and serves console commands. The loop exits once
        // shuttingDown is set.
        while (!shuttingDown) {
            try {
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

            // Team timers restored from a save are started only once, after the first successful
            // connection. Clearing saveValid prevents rescheduling on a later pass.
            if (saveValid) {
                Team.scheduleAllTimers();
                saveValid = false;
            }

            try {
                r_brdr = new BufferedReader(new InputStreamReader(System.in));

                str = r_brdr.readLine();
                while (str != null) {
                    str = str.trim();
                    if (str.equalsIgnoreCase("reload")) {
                        logger.info("Получена команда reload.");

                        enqueueAction(ControlAction.Actions.RELOAD_SCRIPT, null);
                    } else if (str.equalsIgnoreCase("restart")) {
                        logger.info("Получена команда restart.");

                        enqueueAction(ControlAction.Actions.LOAD_SCRIPT, null);
                    } else if (str.equalsIgnoreCase("save")) {
                        logger.info("Получена команда save.");

                        printSaved = true;
                        saveInProgress = true;
                        // The 50 ms delay moves the save onto the timer thread. NotifyTask saves
                        // only because saveInProgress is already true.
                        timer.schedule(new NotifyTask(), 50);
                    } else if (str.equalsIgnoreCase("stop")) {
                        logger.info("Получена команда stop.");

                        // The NotifyTask is scheduled under lock, so it cannot run, and cannot
                        // call notifyAll, before this thread is in wait(). That prevents a missed
                        // wakeup.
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

                        // stopdel deletes the saves and does not save the current game first.
                        deleteSaves();
                        shuttingDown = true;
                        break;
                    } else {
                        System.out.println("Неизвестная команда. Доступны следующие команды:");

                        printHelp();
                    }
                    str = r_brdr.readLine();
                }

                // When stdin reaches end of input, for example a detached console, the thread
                // idles here instead of tearing down the session.
                while (!shuttingDown) {
                    Thread.sleep(1000);
                }
            } finally {
                // The timer and the sender are shut down on every exit from the console loop. A
                // later pass reuses them after cancel and shutdown.
                timer.cancel();
                lock.shutdown();
                System.out.println("Отключение от сервера...");
                BotLogger.setLevel(Level.OFF);

                try {
                    session.stop();
                } catch (Exception e) {
                    // empty block
                }

                System.out.println("Бот отключен от сервера.");
                // The 2-second pause applies only when the loop will run again, before the next
                // reconnect.
                if (!shuttingDown) {
                    Thread.sleep(2000);
                }
            }
        }

        synchronized (controlQueue) {
            shuttingDown = true;
            controlQueue.notifyAll();
        }

        // fileIds are persisted after the control queue has been released for shutdown.
        saveFileIds();
        System.out.println("Бот остановлен.");
        logger.info("Бот остановлен.");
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

    private static void loadFileIds() {
        File file = new File(gameFilesDir, "fids.bin");

        if (file.exists()) {
            try (FileInputStream fs = new FileInputStream(file); ObjectInputStream os = new ObjectInputStream(fs)) {
                // The cache is bound to the bot username. A file written by another bot is
                // rejected through the catch below, which leaves the map empty.
                if (!Qbot.botUsername.equals(os.readUTF())) {
                    throw new RuntimeException("!Qbot.BOT_USERNAME.equals(botName)");
                } else {
                    ConcurrentHashMap<String, FileId> hmap = (ConcurrentHashMap<String, FileId>) os.readObject();

                    if (hmap == null) {
                        throw new RuntimeException("hmap == null");
                    } else {
                        File r_file;
                        fileIds.clear();

                        // keep only entries whose game file still exists with unchanged content
                        for (Map.Entry<String, FileId> entry : hmap.entrySet()) {
                            r_file = findGameFile(entry.getKey());
                            // An entry is kept only when its game file exists and its digest
                            // matches the stored data, so a changed file is re-uploaded instead of
                            // reusing a stale id.
                            if ((r_file != null) && (Arrays.equals(digestFile(r_file), entry.getValue().data))) {
                                fileIds.put(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, whether I/O, class or a mismatch, discards everything loaded so far
                // instead of keeping a partial set.
                fileIds.clear();
                System.out.println("Ошибка при загрузке массива FileIds.");
            }

            if (!(fileIds.isEmpty())) {
                System.out.println("Загружено " + Integer.toString(fileIds.size()) + " записей FileId.");
            }
        }
    }

    private static void saveFileIds() {
        // Nothing is written when the map is empty, so an existing fids.bin is left unchanged.
        if ((!fileIds.isEmpty()) && (gameFilesDir.exists())) {
            File file = new File(gameFilesDir, "fids.bin");

            try (FileOutputStream fs = new FileOutputStream(file); ObjectOutputStream os = new ObjectOutputStream(fs)) {
                // The username is written first, in the same order loadFileIds reads it.
                os.writeUTF(Qbot.botUsername);
                os.writeObject(fileIds);
            } catch (Exception e) {
                System.out.println("Ошибка при сохранении массива FileIds.");
            }
        }
    }

}
