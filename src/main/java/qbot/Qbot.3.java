package qbot;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Qbot {
	static final Logger logger = LogManager.getLogger(Qbot.class);
	public static final File workDir = new File(".");
	public static final File gameFilesDir = new File(workDir, "game_files");
	private static File savesDir = new File(workDir, "saves");
	private static final Timer timer = new Timer(true);
	public static final MessageSender lock;
	public static String proxyHost;
	public static int count = 0;
	public static final ArrayList<Menu> games = new ArrayList<>();
	public static final ArrayList<ArrayList<Integer>> fileIdLists = new ArrayList<>();

	private static volatile boolean gameRunning = false;
	private static int activeCount = 0;
	private static int adminRotation = 0;
	private static boolean gameStarted;

	private static volatile boolean saveInProgress = false;
	private static volatile boolean scriptLoaded = false;

	private static final ConcurrentHashMap<Long, Integer> chatLevels = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<Long, AdminState> adminStates = new ConcurrentHashMap<>();
	private static final HashMap<Long, SellsManager> managers = new HashMap<>();
	private static final HashMap<Long, String> chatNames = new HashMap<>();
	private static final ArrayList<String> adminList = new ArrayList<>();
	private static final ArrayList<SellsManager> managers2 = new ArrayList<>();
	private static final MessageDigest digest;

	static final class IdleCheckTask extends TimerTask {
		private IdleCheckTask() {
		}

		@Override
		public final void run() {
			// Checked under lock so this does not race with NotifyTask clearing the flag.
			synchronized (lock) {
				if (!saveInProgress) {
					onIdle();
					return;
				}
			}
		}
	}

	/**
	 * Срабатывает через 15 секунд после scheduleSave(): если флаг ещё
	 * установлен, сбрасывает его и вызывает onIdle(), затем будит всех
	 * ожидающих на lock.
	 */
	static final class NotifyTask extends TimerTask {
		private NotifyTask() {
		}

		@Override
		public final void run() {
			synchronized (lock) {
				if (saveInProgress) {
					saveInProgress = false;
					onIdle();
				}
				// Wakes waiters even when the flag was already cleared, so nobody waiting on lock
				// is left blocked.
				lock.notifyAll();
			}
		}
	}

	/**
	 * Сортирует файлы сохранений по числу в начале имени, по убыванию
	 *
	 */
	static final class FileNameComparator implements Comparator {
		private FileNameComparator() {
		}

		private static int parseLeadingNumber(final String name) {
			String numStr;
			try {
				// Takes everything before the last dot, so "3.sav" gives "3". A name without a dot
				// makes lastIndexOf return -1, and substring then throws
				// StringIndexOutOfBoundsException, which this catch does not handle.
				numStr = name.substring(0, name.lastIndexOf('.'));
				return Integer.parseInt(numStr);
			} catch (NumberFormatException e) {
				// A name that is not a number ranks as 0, so it sorts after every
				// positive-numbered save.
				return 0;
			}
		}

		@Override
		public final int compare(final Object o1, final Object o2) {
			final File file1 = (File) o1;
			final File file2 = (File) o2;
			final String name1 = file1.getName();
			final String name2 = file2.getName();

			final int num1 = parseLeadingNumber(name1);
			final int num2 = parseLeadingNumber(name2);

			// Descending order: a larger leading number sorts first, so index 0 is the newest
			// save, e.g. "12.sav" comes before "7.sav". The subtraction cannot overflow here
			// because both values come from Integer.parseInt, but a very large positive and a very
			// large negative number could wrap.
			return num2 - num1;
		}
	}

	/**
	 * Tries the saves from newest to oldest and stops at the first one that loads; a file that
	 * fails is logged and the next older one is tried. Returns false if the folder is missing,
	 * holds no .sav files, or none of them load.
	 */
	private static boolean loadSave() {
		try {
			if (!savesDir.exists()) {
				return false;
			}
			File[] files = savesDir
					.listFiles(file -> file.getName().endsWith(".sav"));
			if (files != null && files.length > 0) {
				Arrays.sort(files, new FileNameComparator());
				for (File f : files) {
					int version = 0;
					try (FileInputStream fileStream = new FileInputStream(f);
							ObjectInputStream stream = new ObjectInputStream(
									fileStream)) {
						logger.info("Загрузка сохраненной игры...");
						// The read order has to match the write order exactly: version, time, two
						// list lengths, counters, flag, then seven collections. Any change to the
						// format must keep this sequence in step with the writer.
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
						// The version is checked only after the whole file has been read, so a
						// file too old to parse fails in the catch below instead of with this
						// message.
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
						boolean restoreAdmin = false;
						if (!scriptLoaded) {
							System.out.println(
									"Скрипт не загружен, поэтому из найденного сохранения будут загружены только админы.");
							logger.warn(
									"Скрипт не загружен, поэтому из найденного сохранения будут загружены только админы.");
							restoreAdmin = true;
						}
						// The level counts stored in the save must match the loaded script. If
						// they do not, the same admin-only restore path is used as when no script
						// is loaded.
						if (len != games.size() || len2 != fileIdLists.size()) {
							System.out.println(
									"Ошибка: несоответствие количества уровней сохраненной игры! Будут загружены только админы.");
							logger.warn(
									"Ошибка: несоответствие количества уровней сохраненной игры.");
							restoreAdmin = true;
						}
						// Names, the used-password list, managers and admin states are merged even
						// in admin-only mode; only the progress data below depends on
						// restoreAdmin.
						Qbot.chatNames.putAll(chatNames);
						logger.info("Загружено паролей входа: "
								+ Integer.toString(chatNames.size()));
						Qbot.adminList.addAll(adminList);
						logger.info("Загружено использованных паролей входа: "
								+ Integer.toString(adminList.size()));
						// A saved manager is kept only if some current entry in managers2 has the
						// same password; managers without a match are dropped.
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
						if (restoreAdmin) {
							for (Map.Entry<Long, Integer> entry : chatLevels
									.entrySet()) {
								// In admin-only mode, only chats with a level of 40 or more are
								// restored.
								if (entry.getValue() >= 40) {
									Qbot.chatLevels.put(entry.getKey(),
											entry.getValue());
								}
							}
						} else {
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
						String time = formatDuration(Duration.ofMillis(
								System.currentTimeMillis() - savedTime));
						String msg = "Сохранение '" + f.getName()
								+ "' успешно загружено. С момента сохранения прошло "
								+ time;
						System.out.println(msg);
						logger.info(msg);
						return true;
					} catch (Exception e) {
						// A version above 0 means at least the header was read, so it is included
						// in the message.
						String msg = (version > 0)
								? "Ошибка при загрузке сохранения '"
										+ f.getName() + "' (версия "
										+ Integer.toString(version) + ")"
								: "Ошибка при загрузке сохранения '"
										+ f.getName() + "'";
						System.out.println(msg);
						logger.warn(msg);
					}
				}
			}
		} catch (Throwable undeclared) {
			throw Qbot.rethrow(undeclared);
		}
		return false;
	}

	public static void scheduleSave() {
		// The flag is set before the task is scheduled, so IdleCheckTask skips onIdle until
		// NotifyTask clears it 15000 ms later.
		saveInProgress = true;
		timer.schedule(new NotifyTask(), 15000L);
	}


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

	private static boolean deleteGameFile(String name) {
		try {
			// fids.bin can never be deleted through this method, whatever its letter case.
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
	 * Uses the shared digest instance; digest() also resets it for the next call. Calls from more
	 * than one thread at once would mix their input.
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
			throw Qbot.rethrow(undeclared);
		}
	}

	static String formatDuration(Duration d) {
		if (d == null) {
			return "null";
		}
		final StringBuilder sb = new StringBuilder(20);
		// The value is split from the absolute number of seconds, and the sign is added
		// separately; e.g. 3725 s gives "1 ч. 2 м. 5 сек.". Zero parts are left out.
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
		// A duration under one second would otherwise produce an empty string, so it is shown as
		// "0 сек.".
		if (sb.length() == 0) {
			sb.append("0").append(" сек.");
		}
		// trim removes the trailing space left when the last part shown is hours or minutes.
		return sb.toString().trim();
	}
}
