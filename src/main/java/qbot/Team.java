/*
 * Keeps the state of each quest team in a Telegram bot: members and applicants, captain and
 * observer, the levels of its scenario, accepted codes, active sectors, hint times, and the time,
 * bonus and penalty for each level. Two static copy-on-write lists hold active and finished teams;
 * create and restore add to the active list, and retire takes a team out and may move it to the
 * finished list. Play goes through start, then startLevel, then submitCode for each incoming code,
 * and finishLevel moves on to the next level whose prefix matches the team key. Hints and timeouts
 * run as tasks on one shared timer, and each task checks the countGamer stamp and the level it was
 * scheduled with. TeamSavedState snapshots the fields for serialization, so restore and
 * scheduleAllTimers can rebuild a running game.
 */
package qbot;

import com.sun.istack.internal.Nullable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.validation.constraints.NotNull;

import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.ReplyKeyboard;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.ReplyKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.KeyboardRow;

/**
 * Instance state is guarded by the team's own monitor: public mutators, timer tasks and the static
 * loops that touch a team all synchronize on it, and private helpers such as startLevel,
 * finishLevel and broadcastScript expect that lock to be held already.
 */
public final class Team
{
	// -- локальные данные команды
	// общий таймер команд
	private static final Timer timer = new Timer(true);
	// список активных команд
	private static final CopyOnWriteArrayList<Team> activeTeams = new CopyOnWriteArrayList<Team>();
	// список завершенных команд
	private static final CopyOnWriteArrayList<Team> finishedTeams = new CopyOnWriteArrayList<Team>();
	// список игроков команды (ИД в телеграме -> имя)
	private final HashMap<Long, String> players = new HashMap<>();
	// список игроков, подавших заявку на вступление в команду
	private final HashMap<Long, String> pendingPlayers = new HashMap<>();

	// hex-ИД команды (по времени создания)
	private final String hexId;
	// имя команды
	private final String teamName;
	// отображаемое имя команды
	private final String displayName;
	// время создания команды
	private final long createdMillis;
	// форматированное время создания команды
	private final String createdText;
	// секретное слово, дающее доступ в игру
	private final String key;

	// все принятые коды уровня
	private final ArrayList<String> autoCodes = new ArrayList<>();
	// коды уровня, принятые от игроков
	private final ArrayList<String> closedCodes = new ArrayList<>();
	// активные сектора
	private final ArrayList<ActiveSector> sectors = new ArrayList<>();

	// ИД капитана команды
	private Long captainId;
	// ИД наблюдателя
	private Long observerId = null;
	// индекс текущего уровня
	private volatile int currentLevelIndex = 0;

	// ссылки-ИД локаций
	private ArrayList<Integer> levelIds;
	/**
	 * Index into Qbot.levelOrders, set by loadScenario and read back by reset, which reloads the
	 * same scenario, and by the restoring constructor, which rebuilds levelIds from it.
	 */
	private int scenarioId;

	// количество нумерованных локаций для текущего набора сценариев
	private int levelCount;
	// номер-позиция локации для текущего набора сценариев
	private int[] levelNumbers;

	// время для каждой локации
	private Duration[] timeSpent;
	// бонус для каждой локации
	private Duration[] bonus;
	// штраф для каждой локации
	private Duration[] penalty;

	// количество принятых кодов уровня
	private int accepted = 0;

	// время начала отсчета уровня команды
	private volatile LocalDateTime timeStarted;
	// время окончания уровня
	private volatile LocalDateTime timeEnd;

	// время отсчета для каждой подсказки
	private volatile LocalDateTime hint1Time;
	/**
	 * Moment of the second hint. startLevel sets it to hint1Time plus the second delay, and
	 * requestHint recomputes it from the moment the first hint is asked for, so an early first
	 * hint pulls the second one forward.
	 */
	private volatile LocalDateTime hint2Time;
	/**
	 * Moment of the third hint, always counted from hint2Time in startLevel or from the moment of
	 * the request in requestHint.
	 */
	private volatile LocalDateTime hint3Time;

	// флаг, что подсказки открыты
	private volatile boolean isHintOpen = false;
	// флаг, что первая подсказка выдана
	private volatile boolean isHint1Given = false;
	// флаг, что вторая подсказка выдана
	private volatile boolean isHint2Given = false;
	// флаг, что третья подсказка выдана
	private volatile boolean isHint3Given = false;

	// флаг, что команда начала игру
	private volatile boolean isStarted = false;
	// флаг, что игра команды завершена
	private volatile boolean isComplete = false;
	// флаг, что команда окончила игру не полностью
	private volatile boolean endWithoutComplete = false;

	// флаг, что ответ с клавиатуры уровня уже принят
    private volatile boolean isAnswerFor = false;
    // метка запуска; таймеры с другой меткой считаются устаревшими
    private volatile long countGamer;
    // текущее состояние клавиатуры команды
    private volatile ReplyKeyboard curKeyboard = null;

	// -----------------
	// - static section
	public static void scheduleAllTimers()
	{
		// Called after teams are restored. Each team rebuilds its own timers under its monitor, so
		// the re-arming cannot interleave with a code that is being submitted to the same team.
		for (Team team : activeTeams)
		{
			synchronized(team)
			{
				team.scheduleTimers();
			}
		}
	}

	// создание новой команды
	public static Team create(Long playerId, String playerName,
			String teamName, String key, int scenarioId)
	{
		// The constructor loads the scenario before the team is added to activeTeams, so lookups
		// through the list see the team only once levelIds and the result arrays exist.
		Team t = new Team(playerId, playerName, teamName, key, scenarioId);
		activeTeams.add(t);
		return t;
	}

	// восстановление активной команды из сохраненного состояния
	public static Team restore(TeamSavedState state)
	{
		// The constructor throws IllegalStateException if this state object was already used, so
		// one snapshot cannot give two live teams.
		Team team = new Team(state);
		activeTeams.add(team);
		return team;
	}

	// восстановление команды из сохраненного состояния в список ЗАВЕРШЕННЫХ
	public static Team restoreFinished(TeamSavedState state)
	{
		// Finished teams keep their results and key for lookups and statistics; startAll,
		// finishAll, resetAll and scheduleAllTimers walk only activeTeams, so they never touch
		// these.
		Team team = new Team(state);
		finishedTeams.add(team);
		return team;
	}

	// удаление команды из активных и добавление ее в завершенные
	public static ArrayList<Long> retire(Team t, boolean isSuccess)
	{
		// remove returns false when the team is not active, for example when it was already
		// retired, so a second call returns null and the team is not added to finishedTeams twice.
		// With isSuccess false the team leaves both lists.
		if (activeTeams.remove(t))
		{
			if (isSuccess)
				finishedTeams.add(t);
			ArrayList<Long> players;
			synchronized(t)
			{
				// Ids are copied under the team lock, so the caller can notify them after the team
				// has left the active list. Member ids come before applicant ids, and an id
				// present in both maps appears twice.
				players = new ArrayList<>(t.players.size() + t.pendingPlayers.size());
				players.addAll(t.players.keySet());
				players.addAll(t.pendingPlayers.keySet());
			}
			return players;
		}
		return null;
	}

	// поиск команды, в которой состоит игрок
	public static Team findByPlayer(Long playerId)
	{
		// Returns the first active team that has the id as a member; ids that only applied, in
		// pendingPlayers, are not matched.
		for (Team t : activeTeams)
		{
			if (t.players.containsKey(playerId))
				return t;
		}
		return null;
	}

	// поиск команды по названию
	public static Team findByName(String teamName)
	{
		// Exact, case-sensitive match. When two active teams share a name, the one added to the
		// list first is returned.
		for (Team t : activeTeams)
		{
			if (t.teamName.equals(teamName))
				return t;
		}
		return null;
	}

	// поиск ЗАВЕРШЕННОЙ команды по отоброжаемому имени
	public static Team findFinishedByDisplayName(String displayName)
	{
		// displayName appends the creation time to the name, which is how finished teams with the
		// same name are told apart.
		for (Team t : finishedTeams)
		{
			if (t.displayName.equals(displayName))
			return t;
		}
		return null;
	}

	// поиск АКТИВНОЙ команды по её hex-ID
	public static Team findByHexId(String hexId)
	{
		// hexId comes from the creation time in milliseconds, so it tells apart teams that share a
		// name.
		for (Team t : activeTeams)
		{
			if (t.hexId.equals(hexId))
				return t;
		}
		return null;
	}
	// поиск ЗАВЕРШЕННОЙ команды по её hex-ID
	public static Team findFinishedByHexId(String hexId)
	{
		for (Team t : finishedTeams)
		{
			if (t.hexId.equals(hexId))
				return t;
		}
		return null;
	}

	// поиск АКТИВНОЙ команды по её ключу ("секретное слово" для доступа к игре)

	public static Team findByKey(String key)
	{
		// A null argument never matches. equals is called on the argument, so a team created with
		// a null key is skipped instead of matching.
		if (key == null)
			return null;
		for (Team t : activeTeams)
		{
			if (key.equals(t.key))
			return t;
		}
		return null;
	}
	// поиск ЗАВЕРШЕННОЙ команды по её ключу ("секретное слово" для доступа к игре)
	public static boolean hasFinishedKey(String key)
	{
		// Only the key is compared; whether the finished team ended normally or without finishing
		// does not matter here.
		if (key == null)
			return false;
		for (Team t : finishedTeams)
		{
			if (key.equals(t.key))
				return true;
		}
		return false;
	}
	// поиск ЛЮБОЙ команды по её ключу ("секретное слово" для доступа к игре)
	public static Team findAnyByKey(String key)
	{
		// Active teams are searched first, so if an active and a finished team share the key, the
		// active one is returned.
		if (key == null)
			return null;
		for (Team t : activeTeams)
		{
			if (key.equals(t.key))
				return t;
		}
		for (Team t : finishedTeams)
		{
			if (key.equals(t.key))
				return t;
		}
		return null;
	}

	// удалить заявку игрока
	public static void removePendingPlayer(Long playerId)
	{
		// The application is withdrawn from every active team, so a player who applied to several
		// teams is cleared from all of them.
		for (Team team : activeTeams)
		{
			synchronized(team)
			{
				team.pendingPlayers.remove(playerId);
			}
		}
	}

	// начать игру
	public static void startAll()
	{
		for (Team team : activeTeams)
		{
			synchronized(team)
			{
				// Teams that have already started are skipped, so calling startAll a second time
				// neither restarts levels nor renews countGamer.
				if (!team.isStarted)
					team.start();
			}
		}
	}

	// завершить игру
	public static void finishAll()
	{
		for (Team team : activeTeams)
		{
			// finishNoFinish takes each team's lock itself and ignores teams that have not started
			// or are already complete. It may retire the team, which the copy-on-write iteration
			// allows.
			team.finishNoFinish();
		}
		// One save is scheduled after all teams are finished, not one per team.
		Qbot.scheduleSave();
	}

	// сброс всех команд
	public static void resetAll()
	{
		for (Team team : activeTeams)
		{
			// reset clears all progress and results but keeps members, applicants, captain, key,
			// observer and the scenario index.
			team.reset();
		}
		Qbot.scheduleSave();
	}

	// распределение сценариев по командам
	public static int assignScenarios(int scenario)
	{
		// Scenario indices are dealt out in a cycle. With scenario = 3 and five teams, the teams
		// get 0, 1, 2, 0, 1 and the method returns 2, the index the next team would get. With
		// scenario = 1, every team gets 0 and the result is 0.
		int i = 0;
		for (Team team : activeTeams)
		{
			team.loadScenario(i++);
			// цикл обхода сценариев
			if (i >= scenario)
				i = 0;
		}
		return i;
	}

	// очистка заявок на вступление
	public static void clearAllPending()
	{
		for (Team team : activeTeams)
		{
			team.clearPending();
		}
	}

	// класс, хранящий результаты игры и соответствует строке статистики
	final static class Row
	{
		/**
		 * One team's finished text block, together with the values the sort in buildGameStats
		 * compares.
		 */
		final String value;
		final int levelNumber;
		final boolean isComplete;
		final boolean endWithoutComplete;
		final Duration result;

		public Row(String value, Duration result, int level, boolean isComplete, boolean endWithoutComplete)
		{
			this.value = value;
			this.result = result;
			this.isComplete = isComplete;
			this.endWithoutComplete = endWithoutComplete;
			this.levelNumber = level;
		}
	}

	// построение статистики
	public static String buildGameStats()
	{
		// Builds one Row for each active and finished team, each under that team's lock, then
		// sorts all rows together, so active and finished teams are ranked in one list.
		ArrayList<Row> rows = new ArrayList<>(activeTeams.size() + finishedTeams.size());
		// строки команд, которые играют
		for (Team team : activeTeams)
		{
			synchronized(team)
			{
				StringBuilder sb = new StringBuilder();
				sb.append("<b>Команда ");
				sb.append(team.teamName);
				sb.append("</b>");
				Duration totalTime = Duration.ZERO;
				Duration totalBonus = Duration.ZERO;
				Duration totalPenalty = Duration.ZERO;
				Duration totalResult = Duration.ZERO;
				// The result of a level is its time minus bonus plus penalty. For example, 30
				// minutes spent, a 5 minute bonus and a 2 minute penalty give 27 minutes; the
				// totals are the sums over all levels. Levels not yet reached still hold the
				// Duration.ZERO set by loadScenario.
				for (int i = 0; i < team.levelIds.size(); i++)
				{
					Duration time = team.timeSpent[i];
					Duration b = team.bonus[i];
					Duration p = team.penalty[i];
					Duration result = time.minus(b).plus(p);

					totalTime = totalTime.plus(time);
					totalBonus = totalBonus.plus(b);
					totalPenalty = totalPenalty.plus(p);
					totalResult = totalResult.plus(result);
				}
				if (team.isComplete)
				{
					if (team.endWithoutComplete)
						sb.append("\n<b>Игра завершена (не финишировали).</b>");
					else
						sb.append("\n<b>Игра завершена.</b>");
				}
				else
				{
					sb.append("\nУровень: <i>");
					// getCurrentLevel reads levelIds at currentLevelIndex, so a team that has not
					// started shows the title of its first level.
					sb.append(team.getCurrentLevel().getTitle());
					sb.append("</i>\n<b>Текущий итог:</b>");
				}
				sb.append("\nВремя: ");
				sb.append(Qbot.formatDuration(totalTime));
				sb.append("\nБонус: ");
				sb.append(Qbot.formatDuration(totalBonus));
				sb.append("\nШтраф: ");
				sb.append(Qbot.formatDuration(totalPenalty));
				sb.append("\nИтого: ");
				sb.append(Qbot.formatDuration(totalResult));
				sb.append("\n\n");
				// The level index is stored as the sort key, so a team further along in its
				// scenario ranks above one with a better time on an earlier level.
				rows.add(new Row(sb.toString(), totalResult, team.currentLevelIndex, team.isComplete, team.endWithoutComplete));
			}
		}
		// завершенные команды
		for (Team team : finishedTeams)
		{
			synchronized(team)
			{
				// Same block as for active teams, but the header also shows the creation time,
				// since finished teams can share a name.
				StringBuilder sb = new StringBuilder();
				sb.append("<b>Команда ");
				sb.append(team.teamName);
				sb.append("</b>");
				sb.append(" (создана: ");
				sb.append(team.createdText);
				sb.append(")");
				Duration totalTime = Duration.ZERO;
				Duration totalBonus = Duration.ZERO;
				Duration totalPenalty = Duration.ZERO;
				Duration totalResult = Duration.ZERO;
				for (int i = 0; i < team.levelIds.size(); i++)
				{
					Duration time = team.timeSpent[i];
					Duration b = team.bonus[i];
					Duration p = team.penalty[i];
					Duration result = time.minus(b).plus(p);

					totalTime = totalTime.plus(time);
					totalBonus = totalBonus.plus(b);
					totalPenalty = totalPenalty.plus(p);
					totalResult = totalResult.plus(result);
				}
				if (team.isComplete)
				{
					if (team.endWithoutComplete)
						sb.append("\n<b>Игра завершена (не финишировали).</b>");
					else
						sb.append("\n<b>Игра завершена.</b>");
				}
				else
				{
					sb.append("\nУровень: <i>");
					sb.append(team.getCurrentLevel().getTitle());
					sb.append("</i>\n<b>Текущий итог:</b>");
				}
				sb.append("\nВремя: ");
				sb.append(Qbot.formatDuration(totalTime));
				sb.append("\nБонус: ");
				sb.append(Qbot.formatDuration(totalBonus));
				sb.append("\nШтраф: ");
				sb.append(Qbot.formatDuration(totalPenalty));
				sb.append("\nИтого: ");
				sb.append(Qbot.formatDuration(totalResult));
				sb.append("\n\n");
				rows.add(new Row(sb.toString(), totalResult, team.currentLevelIndex, team.isComplete, team.endWithoutComplete));
			}
		}

		// Order: teams that ended without finishing go last; among the others, completed teams
		// come first; then the higher level index comes first; then the smaller total result. For
		// example, two completed teams at 1:40 and 1:55 are listed 1:40 first.
		rows.sort((e1, e2) -> {
			if (e1.endWithoutComplete != e2.endWithoutComplete)
			{
				if (e1.endWithoutComplete)
					return 1;
				else
					return -1;
			}
			if (e1.isComplete != e2.isComplete)
			{
				if (e1.isComplete)
					return -1;
				else
					return 1;
			}
			if (e1.levelNumber != e2.levelNumber)
			{
				if (e1.levelNumber > e2.levelNumber)
					return -1;
				else
					return 1;
			}
			// Duration.compareTo sorts ascending, so less total time ranks higher.
			return e1.result.compareTo(e2.result);
		});

		StringBuilder sb = new StringBuilder();
		sb.append("<b>Статистика игры:</b>\n");
		for (Row row : rows)
		{
			sb.append(row.value);
		}
		return sb.toString();
	}

	// имена АКТИВНЫХ команд
	public static ArrayList<String> getActiveTeamNames()
	{
		// Returns the plain team names. Unlike getFinishedTeamNames, these carry no creation time,
		// so two teams with the same name are indistinguishable in this list.
		ArrayList<String> names = new ArrayList<>(activeTeams.size());
		for (Team t : activeTeams)
		{
			names.add(t.teamName);
		}
		return names;
	}

	// отображаемые имена ЗАВЕРШЕННЫХ команд
	public static ArrayList<String> getFinishedTeamNames()
	{
		ArrayList<String> names = new ArrayList<>(finishedTeams.size());
		for (Team t : finishedTeams)
		{
			names.add(t.displayName);
		}
		return names;
	}

	// имена активных команд с числом игроков
	public static ArrayList<String> getActiveTeamLabels()
	{
		// Each team's member count is read under that team's lock, so the label matches a single
		// moment for that team.
		ArrayList<String> labels = new ArrayList<>(activeTeams.size());
		for (Team t : activeTeams)
		{
			synchronized(t)
			{
				int count = t.players.size();
				// The Russian noun form is chosen from the last digit: 0 or 1 gives игрок, 2 to 4
				// give игрока, 5 to 9 give игроков. For example, 3 gives игрока, 7 gives игроков,
				// 12 gives игрока and 21 gives игрок.
				int size = count % 10;
				if (size < 2)
				{
					labels.add(t.teamName + " (" + Integer.toString(count) + " игрок"+")");
				}
				else
				{
					if (size < 5)
					{
						labels.add(t.teamName + " (" + Integer.toString(count) + " игрока" + ")");
					}
					else
					{
						labels.add(t.teamName + " (" + Integer.toString(count) + " игроков"+ ")");
					}
				}
			}
		}
		return labels;
	}

	/**
	 * Each saveState locks only its own team, so the list holds one snapshot per team taken one
	 * after another, not one state of all teams at a single instant.
	 */
	public static ArrayList<TeamSavedState> getActiveStates()
	{
		ArrayList<TeamSavedState> list = new ArrayList<>(activeTeams.size());
		for (Team t : activeTeams)
		{
			list.add(t.saveState());
		}
		return list;
	}

	/**
	 * Finished teams are snapshotted the same way, so they can be restored through
	 * restoreFinished.
	 */
	public static ArrayList<TeamSavedState> getFinishedStates()
	{
		ArrayList<TeamSavedState> list = new ArrayList<>(finishedTeams.size());
		for (Team t : finishedTeams)
		{
			list.add(t.saveState());
		}
		return list;
	}

	/**
	 * Sets the observer on the teams that are active now; teams created or restored afterwards
	 * keep their own value.
	 */
	public static void setObserverForAll(Long observerId)
	{
		for (Team t : activeTeams)
		{
			t.observerId = observerId;
		}
	}

	// замена наблюдателя во всех командах, где он назначен
	public static void replaceObserver(@NotNull Long observerId, @Nullable Long newObserverId)
	{
		// Only teams whose observer equals observerId are changed, and a null newObserverId
		// removes the observer from them. observerId must not be null, since equals is called on
		// it.
		for (Team t : activeTeams)
		{
			synchronized(t)
			{
				if (observerId.equals(t.observerId))
				{
					t.observerId = newObserverId;
				}
			}
		}
	}

	/**
	 * Returns the bold names of the active teams watched by observerId, separated by commas, or
	 * (нет) when no team matches.
	 */
	public static String describeObservedTeams(@NotNull Long observerId)
	{
		StringBuilder observed = new StringBuilder();
		for (Team t : activeTeams)
		{
			if (observerId.equals(t.observerId))
			{
				if (observed.length() > 0)
				{
					observed.append(", ");
				}
				observed.append("<b>").append(t.teamName).append("</b>");
			}
		}

		if (observed.length() > 0)
		{
			return observed.toString();
		}
		return "(нет)";
	}

	public final boolean isCaptain(Long id)
	{
		// equals is called on captainId, so a null argument gives false.
		return captainId.equals(id);
	}
	public final synchronized void addPendingPlayer(@NotNull Long playerId, @NotNull String playerName)
	{
		// A second application from the same id replaces the stored name.
		pendingPlayers.put(playerId, playerName);
	}
	public final synchronized void clearPending()
	{
		pendingPlayers.clear();
	}

	// ПРИНЯТИЕ КАПИТАНОМ ЗАЯВКИ НА ПРИСОЕДИНЕНИЕ
	public final synchronized Long joinByName(String name)
	{
		// Returns the accepted id, or null when the team is full, no applicant has that name, or
		// that applicant is already a member. A Qbot.partyLimit of 0 means no limit; with a limit
		// of 4 and 4 members, no one is accepted.
		Long accepted = null;
		if (Qbot.partyLimit == 0 || players.size() < Qbot.partyLimit)
		{
			// The first applicant with the name in HashMap order is taken, so when several
			// applicants share a name, which one joins is not defined.
			for (Map.Entry<Long, String> e : pendingPlayers.entrySet())
			{
				if (e.getValue().equals(name) && !players.containsKey(e.getKey()))
				{
					players.put(e.getKey(), e.getValue());
					accepted = e.getKey();
					break;
				}
			}
			if (accepted != null)
			{
				pendingPlayers.remove(accepted);
			}
		}
		return accepted;
	}
	//ПРИНЯТИЕ ИГРОКА
	public final synchronized String joinPending(@NotNull Long playerId)
	{
		// Same limit rule as joinByName, but the applicant is picked by id. The result is the
		// applicant's name, or null when the team is full, the id is unknown, or the id is already
		// a member.
		if ((Qbot.partyLimit == 0) || (players.size() < Qbot.partyLimit))
		{
			String name = pendingPlayers.get(playerId);
			if (name != null && !players.containsKey(playerId))
			{
				players.put(playerId, name);
				pendingPlayers.remove(playerId);
				return name;
			}
		}
		return null;
	}

	// СМЕНА КАПИТАНА
	public final synchronized Long changeCaptainByName(String name)
	{
		// Picks the first member with this name who is not the current captain, and returns the
		// new captain id or null. The old captain stays in players.
		for (Map.Entry<Long, String> e : players.entrySet())
		{
			if (e.getValue().equals(name) && !captainId.equals(e.getKey()))
			{
				captainId = e.getKey();
				return captainId;
			}
		}
		return null;
	}
	// УДАЛЕНИЕ ИГРОКА
	public final synchronized Long removePlayerByName(String name)
	{
		// Only the first member with the name is considered. If that member is the captain,
		// nothing is removed, even when another member has the same name.
		Long toRemove = null;
		for (Map.Entry<Long, String> e : players.entrySet())
		{
			if (e.getValue().equals(name))
			{
				toRemove = e.getKey();
				break;
			}
		}
		if ((toRemove != null) && !toRemove.equals(captainId))
		{
			players.remove(toRemove);
			return toRemove;
		}
		return null;
	}

	// КЛАВИАТУРА ВЫБОРА ИМЕНИ ИГРОКА
	private ReplyKeyboardMarkup buildPlayerKeyboard()
	{
		// A back label in the first row, then one row per member name. The keyboard is one-time
		// and resized, and getKeyboardFor returns it for user states 6 and 9.
		ReplyKeyboardMarkup markup = new ReplyKeyboardMarkup();
		List<KeyboardRow> keyboard = new ArrayList<>();

		KeyboardRow row = new KeyboardRow();
		row.add("Назад \uD83D\uDD19");
		keyboard.add(row);
		for (String name : players.values())
		{
			row = new KeyboardRow();
			row.add(name);
			keyboard.add(row);
		}

		markup.setKeyboard(keyboard);
		markup.setOneTimeKeyboard(true);
		markup.setResizeKeyboard(true);

		return markup;
	}

	// -----------------
	// - public section

	public final String getTeamName()
	{
		return teamName;
	}
	public final String getDisplayName()
	{
		return displayName;
	}
	public final String getCreatedText()
	{
		return createdText;
	}
	public final Long getCaptainId()
	{
		return captainId;
	}
	public final String getHexId()
	{
		return hexId;
	}
	public final void setObserverId(Long value)
	{
		observerId = value;
	}
	public final Long getObserverId()
	{
		return observerId;
	}
	public final synchronized String getCurrentLevelName()
	{
		// Requires levelIds to be loaded, which both constructors ensure.
		return getCurrentLevel().getTitle();
	}
	public final boolean isHintsUnlocked()
	{
		// True only after HintOneTask has fired on a level with logic questions. finishLevel and
		// reset clear it.
		return isHintOpen;
	}
	public final boolean isStarted()
	{
		return isStarted;
	}

	// запуск игры
	public final synchronized void start()
	{
		Qbot.logger.info(teamName + ", старт");

		// Every timer scheduled from here on carries this stamp. Tasks scheduled before start, or
		// before a finish or reset set the stamp to 0, do nothing.
		countGamer = System.currentTimeMillis();
		isStarted = true;
		// The first level is entered through the same prefix check as the later ones.
		currentLevelIndex = 0;
		// a first level whose prefix does not match the key is skipped, as finishLevel skips later ones
		if (getCurrentLevel().matchesPrefix(key))
			startLevel();
		else
			finishLevel(false);
	}

	private void startLevel()
	{
		// Called with the lock held, from start or finishLevel. It sends the task, starts the
		// level clock, schedules the timeout and hints, activates the sectors that have no start
		// code, then schedules a save.
		Menu game = getCurrentLevel();

		Qbot.logger.info(teamName + ", уровень " + game.getTitle());

		// Runs before the task is sent, so the last message carries the new level's keyboard
		// through getKeyboardFor.
		updateKeyboard();

		// задание
		int number = levelNumbers[currentLevelIndex];
		// number is 0 for a level that is hidden or does not match the key, and such a level gets
		// no numbered heading. For example, with levelNumbers {1, 0, 2} and levelCount 2, the
		// third level is headed as task 2 of 2.
		String header = null;
		if (Qbot.autoQuestMode && number != 0)
		{
			header = new StringBuilder().append("<b>Задание ").append(Integer.toString(number)).append(" из ").append(Integer.toString(levelCount))
					.append("</b>").toString();
		}
		broadcastScript(header, game.getTask(), null);

		// The LocalDateTime fields are turned into Date through the system zone, so the timer
		// fires at the wall-clock moment stored in them.
		ZoneId zone = ZoneId.systemDefault();

		// старт отсчета уровня
		timeStarted = LocalDateTime.now();
		Qbot.logger.info(teamName + ", начат отсчет времени уровня " + game.getTitle());
		Duration timeout = game.getTimeout();
		if (timeout != null)
		{
			// timeEnd stays null when the level has no timeout, and getLevelTimeText then shows no
			// remaining time.
			timeEnd = timeStarted.plus(timeout);
			Date tm = Date.from(timeEnd.atZone(zone).toInstant());
			timer.schedule(new LevelTimeoutTask(game, countGamer), tm);
		}
		// выдача 1-й подсказки уровня
		Duration hint1Delay = game.getHint1Delay();
		if (hint1Delay != null)
		{
			// Hints form a chain: hint 2 is counted from hint 1 and hint 3 from hint 2, and a
			// later hint is scheduled only when every earlier delay exists. For example, delays of
			// 10, 5 and 5 minutes put the hints at 10, 15 and 20 minutes after the start.
			hint1Time = timeStarted.plus(hint1Delay);
			Date tm = Date.from(hint1Time.atZone(zone).toInstant());
			timer.schedule(new HintOneTask(game, countGamer), tm);
			// выдача 2-й подсказки уровня
			Duration hint2Delay = game.getHint2Delay();
			if (hint2Delay != null)
			{
				hint2Time = hint1Time.plus(hint2Delay);
				Date tm2 = Date.from(hint2Time.atZone(zone).toInstant());
				timer.schedule(new HintTwoTask(game, countGamer), tm2);
				// выдача 3-й подсказки уровня
				Duration hint3Delay = game.getHint3Delay();
				if (hint3Delay != null)
				{
					hint3Time = hint2Time.plus(hint3Delay);
					Date tm3 = Date.from(hint3Time.atZone(zone).toInstant());
					timer.schedule(new HintThreeTask(game, countGamer), tm3);
				}
			}
		}

		// запуск секторов
		for (Stage stage : game.getStages())
		{
			// A sector with a start code waits until submitCode receives that code.
			if (stage.hasStartCode())
				continue;

			// сектор без стартового кода активируется сразу
			activateSector(stage);
			if (stage.hasTask())
			{
				String header2 = null;
				// The sector heading appears only in auto-quest mode and only for sectors that
				// show a header.
				if (Qbot.autoQuestMode && stage.isHeaderShown())
				{
					header2 = new StringBuilder().append("<b>Сектор ").append(Integer.toString(stage.getIndex())).append(":</b>").toString();
				}
				broadcastScript(header2, stage.getTask(), null);
			}
		}

		// The save is scheduled after the timers are in place, so a restore from it has hint and
		// timeout moments to re-arm.
		Qbot.scheduleSave();
	}

	private void finishLevel(boolean success)
	{
		// Called with the lock held. It records the time of the current level, then moves to the
		// next level whose prefix matches the key, or completes the game when no level is left.
		Menu game = getCurrentLevel();
		Duration time;
		// success is true only for a hidden code. A counted level then gets its full timeout, or
		// zero when it has no timeout; for example, a 60 minute level left by a hidden code after
		// 12 minutes counts 60 minutes. Otherwise the real elapsed time is charged.
		if (success)
		{
			Duration timeout = game.getTimeout();
			if (!game.isTimeCounted() || timeout == null)
				time = Duration.ZERO;
			else
				time = timeout;
		}
		else
		{
			// timeStarted is null when start skips the first level, so a skipped level gets zero
			// time.
			if (!game.isTimeCounted() || timeStarted == null)
				time = Duration.ZERO;
			else
				time = Duration.between(timeStarted, LocalDateTime.now());
		}
		// The time is set, not added, so calling this twice for one level keeps only the last
		// value.
		timeSpent[currentLevelIndex] = time;

		// Each pass either ends the game or advances one level. Levels whose prefix does not match
		// the key keep zero time and are passed over until a matching level starts.
		while (true)
		{
			if (currentLevelIndex + 1 >= levelIds.size())
			{
				isComplete = true;
				// All pending tasks hold the start stamp, so setting it to zero makes every one of
				// them return at its stamp check.
				countGamer = 0;// исключить старые таймауты

				// Cleared before sendGameOver, so players get their role keyboard from
				// getKeyboardFor instead of a level keyboard.
				curKeyboard = null;
				sendGameOver();
				// перенос команды в завершенные
				if (Qbot.autoExitAfterStop)
				{
					// retire returns null if the team was already taken out of activeTeams, and
					// then no one is prompted.
					ArrayList<Long> affected = retire(this, true);
					if (affected != null)
					{
						Qbot.lock.promptEntryCode(affected);
					}
				}
				Qbot.scheduleSave();
				break;
			}

			// The index moves forward before the per-level state is cleared, so a timer task that
			// wakes now sees a different level and returns.
			currentLevelIndex++;

			// Codes, sectors, hint flags and times are cleared here, so nothing carries over from
			// one level to the next.
			autoCodes.clear();
			closedCodes.clear();
			sectors.clear();
			accepted = 0;
			isHintOpen = false;
			isHint1Given = false;
			isHint2Given = false;
			isHint3Given = false;
			timeStarted = null;
			timeEnd = null;
			hint1Time = null;
			hint2Time = null;
			hint3Time = null;
			isAnswerFor = false;

			Menu level = getCurrentLevel();
			// уровень доступен для ключа команды
			if (level.matchesPrefix(key))
			{
				startLevel();
				break;
			}

			Qbot.logger.info(teamName + ", пропуск уровня " + level.getTitle());
		}
	}

	// рассылка для всех
	private void broadcastScript(String header, ConfigParser script, String next)
	{
		// The header, if any, opens the first text message; null header and null script send
		// nothing.
		StringBuilder text = null;
		if (header != null)
		{
			text = new StringBuilder();
			text.append(header);
		}
		if (script != null)
		{
			int last = script.size() - 1;
			// Type 0 lines are collected into one text message. A type 1 line first flushes the
			// text collected so far, then sends a pending item by name. The keyboard and the next
			// text are attached only on the last line.
			for (int i = 0; i < script.size(); i++)
			{
				switch (script.getType(i))
				{
					case 0:
						if (text == null)
							text = new StringBuilder();
						else
							text.append("\n");
						text.append(script.getText(i));
						break;
					case 1:
						if (text != null)
						{
							String t = text.toString();
							text = null;

							// For each member, the collected text is enqueued before the named
							// item is sent, so each player gets them in script order.
							for (Long playerId : players.keySet())
							{
								SendMessage msg = new SendMessage();
								msg.setChatId(playerId);
								msg.setParseMode("HTML");
								msg.setText(t);

								Qbot.lock.enqueue(playerId, msg);

								// next and the keyboard go only with the item on the last script
								// line; earlier items are sent without them.
								String nxt = null;
								ReplyKeyboard keys = null;
								if (i == last)
								{
									nxt = next;
									keys = getKeyboardFor(playerId);
								}
								String name = script.getText(i);
								Qbot.lock.sendPending(playerId, name, nxt, keys);
							}
						}
						else
						{
							for (Long playerId : players.keySet())
							{
								String nxt = null;
								ReplyKeyboard keys = null;
								if (i == last)
								{
									nxt = next;
									keys = getKeyboardFor(playerId);
								}
								String name = script.getText(i);
								Qbot.lock.sendPending(playerId, name, nxt, keys);
							}
						}
						break;
					default:
						break;
				}
			}
		}
		// Text left after the loop is sent with the keyboard, and next is appended to it. next is
		// dropped if the script ended on a type 1 line.
		if (text != null)
		{
			// next is joined to the last text message with a newline, so it arrives in the same
			// message as the keyboard.
			if (next != null)
			{
				text.append("\n");
				text.append(next);
			}
			String t = text.toString();
			for (Long playerId : players.keySet())
			{
				SendMessage msg = new SendMessage();
				msg.setChatId(playerId);
				msg.setParseMode("HTML");
				msg.setText(t);
				msg.setReplyMarkup(getKeyboardFor(playerId));

				Qbot.lock.enqueue(playerId, msg);
			}
		}
	}

	// отправка одному игроку
	private void sendScript(Long playerId, String header, ConfigParser script, String next)
	{
		// Same script handling as broadcastScript, but for one chat and without a next text; the
		// keyboard goes with the last message.
		StringBuilder text = null;
		if (header != null)
		{
			text = new StringBuilder();
			text.append(header);
		}
		if (script != null)
		{
			int last = script.size() - 1;
			for (int i = 0; i < script.size(); i++)
			{
				switch (script.getType(i))
				{
				case 0:
					if (text == null)
						text = new StringBuilder();
					else
						text.append("\n");
					text.append(script.getText(i));
					break;
				case 1:
					if (text != null)
					{
						String t = text.toString();
						text = null;

						SendMessage msg = new SendMessage();
						msg.setChatId(playerId);
						msg.setParseMode("HTML");
						msg.setText(t);

						Qbot.lock.enqueue(playerId, msg);

						ReplyKeyboard keys = null;
						if (i == last)
						{
							keys = getKeyboardFor(playerId);
						}
						String name = script.getText(i);
						Qbot.lock.sendPending(playerId, name, null, keys);
					}
					else
					{
						ReplyKeyboard keys = null;
						if (i == last)
						{
							keys = getKeyboardFor(playerId);
						}
						String name = script.getText(i);
						Qbot.lock.sendPending(playerId, name, null, keys);
					}
					break;
				default:
					break;
				}
			}
		}
		if (text != null)
		{
			String t = text.toString();

			SendMessage msg = new SendMessage();
			msg.setChatId(playerId);
			msg.setParseMode("HTML");
			msg.setText(t);
			msg.setReplyMarkup(getKeyboardFor(playerId));

			Qbot.lock.enqueue(playerId, msg);
		}
	}

	private void sendGameOver()
	{
		// Two messages per member: the end notice with that member's keyboard, then a closing
		// credit message with Qbot.lock.contactMarkup.
		for (Long playerId : players.keySet())
		{
			// окончание игры
			SendMessage fin = new SendMessage();
			fin.setChatId(playerId);
			fin.setParseMode("HTML");
			// The wording depends on Qbot.autoQuestMode, as all player-facing texts in this class
			// do.
			fin.setText(Qbot.autoQuestMode ? "<b>СТОП ИГРА</b>" : "<b>Конец игры</b>");
			fin.setReplyMarkup(getKeyboardFor(playerId));

			Qbot.lock.enqueue(playerId, fin);

			fin = new SendMessage();
			fin.setChatId(playerId);
			fin.setParseMode("HTML");
			// сообщение об авторе игры
			fin.setText("Эту игру провел\n<b>\uD83D\uDD25Квест-Бот by BotSmith\uD83D\uDD25</b>\nВерсия 1.7.0");
			fin.setReplyMarkup(Qbot.lock.contactMarkup);

			Qbot.lock.enqueue(playerId, fin);
		}
	}

	private boolean containsAutoCode(String code)
	{
		// Case-insensitive, so a code typed in a different letter case counts as already accepted.
		for (int i = 0, c = autoCodes.size(); i < c; i++)
		{
			if (autoCodes.get(i).equalsIgnoreCase(code))
				return true;
		}
		return false;
	}

	// прием кода с обратной связью
	public final synchronized void submitCode(@NotNull String code, @Nullable Integer messageId, @Nullable Long sourceId,
			@Nullable String playerName)
	{
		// Checks run in a fixed order: hidden code, level keyboard answer, repeat, level code,
		// hint or text code, bonus code, sector codes, sector start codes, otherwise a wrong code.
		// The first branch that matches returns, so a code listed both for the level and for a
		// sector is taken only as a level code. A null sourceId marks an internal submission, such
		// as an auto code, keyboard answer or timeout, and then no replies are sent.
		boolean handled = false;
		if (!isStarted)
		{
			if (sourceId != null)
			{
				// фраза, когда игра еще не началась
				Qbot.lock.sendHtml(sourceId, "Игра еще не началась", null);
			}
			return;
		}
		if (isComplete)
		{
			if (sourceId != null)
			{
				// фраза, когда игра завершена
				Qbot.lock.sendHtml(sourceId, "Игра завершена", null);
			}
			return;
		}
		// Past this point the game is started and not complete, so currentLevelIndex names a real
		// level.
		Menu level = getCurrentLevel();

		// сливной код уровня
		if (level.hasHiddenCode(code))
		{
			if (Qbot.autoQuestMode && sourceId != null)
			{
				// фраза, когда принят сливной код
				Qbot.lock.sendReply(sourceId, messageId, "Код принят.");

				if (!sourceId.equals(captainId) && playerName != null)
				{
					StringBuilder informCaptain = new StringBuilder();
					informCaptain.append("Код <b>").append(code).append("</b> принят.").append("\nОтправил(а) ").append(playerName);
					Qbot.lock.sendHtml(captainId, informCaptain.toString(), null);
				}
			}
			Qbot.logger.info(teamName + ", принят сливной код: " + code);
			// finishLevel(true) charges the level's full timeout instead of the real elapsed time.
			finishLevel(true);
			return;
		}

		// ответ с клавиатуры уровня: полученный код обрабатывается как введенный
		if (level.hasKeyboard() && !isAnswerFor)
		{
			// The button's label maps to a code, which is then submitted internally without a
			// source, so its own replies are not sent. isAnswerFor is set first, which hides the
			// level keyboard and makes a second press fall through to the normal checks.
			String next = level.getLabel(code);
			if (next != null)
			{
				Qbot.logger.info(teamName + ", принят ответ клав. уровня: " + code);

				isAnswerFor = true;
				updateKeyboard();
				// The nested call runs under the same monitor, which Java allows because intrinsic
				// locks are reentrant.
				submitCode(next, null, null, null);
				return;
			}
		}

		// повторный ввод уже принятого кода
		if (containsAutoCode(code))
		{
			// Repeats get replies only when a player sent them; internal repeats are only logged.
			if (sourceId != null)
			{
				// Every active sector whose start code equals this code has its task sent again to
				// the whole team, and the sender gets a short reply before each.
				for (int i = 0; i < sectors.size(); i++)
				{
					ActiveSector as = sectors.get(i);
					Stage stage = as.findSector(level);
					if (stage.matchesStartCode(code) && stage.hasTask())
					{
						// повтор задания сектора по его стартовому коду
						String lead = Qbot.autoQuestMode ? "Код уже принят. Повтор задания сектора:" : "Ответ уже принят. Повтор задания:";
						Qbot.lock.sendReply(sourceId, messageId, lead);

						String header = null;
						if (Qbot.autoQuestMode && stage.isHeaderShown())
						{
							header = new StringBuilder().append("<b>Сектор ").append(Integer.toString(stage.getIndex())).append(":</b>").toString();
						}
						broadcastScript(header, stage.getTask(), null);

						handled = true;
					}
				}

				// A repeated level hint code sends that hint to the sender only, not to the team.
				Menu.HintCode lc = level.findHintCode(code);
				if (lc != null)
				{
					// фразы, когда повторно введен код-подсказка уровня
					String lead = Qbot.autoQuestMode ? "Код уже принят.\n<b>Подсказка:</b>" : "Ответ уже принят.\n<b>Повтор:</b>";

					sendScript(sourceId, lead, lc.message, null);
					handled = true;
				}
				if (!handled)
				{
					// фразы, когда код уже принят
					String lead = Qbot.autoQuestMode ? "Код уже принят." : "Ответ уже принят.";
					Qbot.lock.sendReply(sourceId, messageId, lead);
				}
			}
			Qbot.logger.info(teamName + ", код уже принят: " + code);
			return;
		}

		// обычный код
		if (level.hasCode(code))
		{
			Qbot.logger.info(teamName + ", принят код: " + code);

			// autoCodes holds every accepted code, internal ones included, and drives the repeat
			// check; closedCodes holds only codes that came with a player name and is what the
			// code counts report.
			autoCodes.add(code);
			if (playerName != null)
			{
				closedCodes.add(code);
			}
			// The level ends once getCodeCount level codes are accepted. For example, with 3
			// required, the third new code calls finishLevel(false), which charges the elapsed
			// time.
			if (++accepted >= level.getCodeCount())
			{
				if (Qbot.autoQuestMode && sourceId != null)
				{
					// фраза, когда обычный код принят последний
					Qbot.lock.sendReply(sourceId, messageId, "Код принят!");

					if (!sourceId.equals(captainId) && playerName != null)
					{
						// фраза, когда обычный код принят последний, сообщение идет к капитану
						String inform;
						inform = new StringBuilder().append("Код ").append("<b>").append(code).append("</b> принят!")
								.append("\nОтправил(а) ").append(playerName).toString();
						Qbot.lock.sendHtml(captainId, inform, null);
					}
				}
				// The reply is sent before finishLevel, so the sender sees that the code was
				// accepted before the next level's task.
				finishLevel(false);
				return;
			}
			if (sourceId != null)
			{
				// фразы, когда обычный код принят
				String lead = Qbot.autoQuestMode ? "Код принят!" : "Ответ принят!";
				Qbot.lock.sendReply(sourceId, messageId, lead);

				// для каждого пользователя, кроме капитана
				if (!sourceId.equals(captainId) && playerName != null)
				{
					String inform = (Qbot.autoQuestMode ? "Код <b>" : "Ответ <b>") + code + "</b> принят!" + "\nОтправил(а) " + playerName;
					Qbot.lock.sendHtml(captainId, inform, null);
				}
			}
			return;
		}

		// код-подсказка или код-текст уровня
		{
			Menu.HintCode lc = level.findHintCode(code);
			if (lc != null)
			{
				// A text code only answers with the first line of its script and is not stored, so
				// it can be entered again and gets the same answer.
				if (lc.textCode)
				{
					String t = lc.message.getText(0);
					Qbot.lock.sendReply(sourceId, messageId, t);
					Qbot.logger.info(teamName + ", принят код-текст: " + code);
					return;
				}
				// Stored so that a second entry is caught as a repeat; the bonus is then not added
				// again.
				autoCodes.add(code);

				// A null bonus adds nothing, so a hint code without a bonus just reveals its text.
				addBonus(lc.bonus);

				if (sourceId != null)
				{
					if (playerName != null)
					{
						closedCodes.add(code);
					}
					if (Qbot.autoQuestMode)
					{
						String text = null;
						String s;

						if (lc.bonus != null)
						{
							text = Qbot.formatDuration(lc.bonus);
							s = new StringBuilder().append("Код принят! Бонус ").append(text).toString();
						}
						else
						{
							s = "Код принят!";
						}
						Qbot.lock.sendReply(sourceId, messageId, s);

						// для каждого пользователя, кроме капитана
						if (!sourceId.equals(captainId) && playerName != null)
						{
							String inform;
							if (text != null)
							{
								inform = new StringBuilder().append("Код <b>").append(code).append("</b> принят! Бонус ").append(text)
										.append("\nОтправил(а) ").append(playerName).toString();
							}
							else
							{
								inform = new StringBuilder().append("Код <b>").append(code).append("</b> принят!")
										.append("\nОтправил(а) ").append(playerName).toString();
							}
							Qbot.lock.sendHtml(captainId, inform, null);
						}
					}
				}

				// The hint goes to the whole team, while the acceptance reply above goes only to
				// the sender.
				String lead = Qbot.autoQuestMode ? "<b>Подсказка:</b>" : null;
				broadcastScript(lead, lc.message, null);
				Qbot.logger.info(teamName + ", принят код-подсказка: " + code);
				return;
			}
		}

		// код с бонусом
		{
			// Bonus codes are checked only after level and hint codes, so a string listed both as
			// hint and bonus is taken as a hint.
			Menu.TimedCode tc = level.findBonusCode(code);
			if (tc != null)
			{
				autoCodes.add(code);
				// The bonus goes to the current level, and formatDuration below assumes it is not
				// null.
				addBonus(tc.bonus);
				if (sourceId != null)
				{
					// учитывается только код, отправленный игроком
					if (playerName != null)
					{
						closedCodes.add(code);
					}
					// обратная связь для квестера по бонусному коду
					String text = Qbot.formatDuration(tc.bonus);
					String s = (Qbot.autoQuestMode ? "Код принят! Бонус " : "Ответ принят! Бонус ") + text;
					Qbot.lock.sendReply(sourceId, messageId, s);

					// для каждого пользователя, кроме капитана
					if (!sourceId.equals(captainId) && playerName != null)
					{
						String inform = (Qbot.autoQuestMode ? "Код <b>" : "Ответ <b>") + code + "</b> принят! Бонус " + text + "\nОтправил(а) "
								+ playerName;
						Qbot.lock.sendHtml(captainId, inform, null);
					}
				}
				Qbot.logger.info(teamName + ", принят бонусный код: " + code);
				return;
			}
		}

		// секторы
		{
			ArrayList<String> queue = null;
			// код обработан хотя бы одним сектором
			boolean isAnswerFor = false;
			// код принят сектором от игрока
			boolean isAnswerText = false;
			// Every active sector is checked, so one code can count for several sectors. Follow-up
			// codes are queued and submitted only after the loop, because submitting them inside
			// it could change the sectors list during iteration.
			for (Iterator<ActiveSector> iter = sectors.iterator(); iter.hasNext();)
			{
				ActiveSector as = iter.next();
				Stage stage = as.findSector(level);
				// A keyboard answer removes the sector at once, without its close bonus or
				// penalty, and queues the code named by the label.
				if (stage.hasKeyboard())
				{
					String next = stage.getLabel(code);
					if (next != null)
					{
						iter.remove();
						updateKeyboard();
						if (queue == null)
							queue = new ArrayList<>();
						queue.add(next);

						isAnswerFor = true;
						Qbot.logger.info(teamName + ", принят ответ клав. сектора: " + code);
						continue;
					}
				}
				// Repeats are checked per sector and before new codes, so a code already taken by
				// one sector can still be new for another.
				if (as.hasCode(code))
				{
					if (sourceId != null)
					{
						Menu.HintCode lc = stage.findHintCode(code);
						if (lc != null)
						{
							String lead = Qbot.autoQuestMode ? "Код уже принят.\n<b>Подсказка:</b>" : "Ответ уже принят.\n<b>Повтор:</b>";

							sendScript(sourceId, lead, lc.message, null);
						}
						else
						{
							String lead = Qbot.autoQuestMode ? "Код уже принят." : "Ответ уже принят.";
							Qbot.lock.sendReply(sourceId, messageId, lead);
						}
					}
					isAnswerFor = true;
					Qbot.logger.info(teamName + ", код сектора уже принят: " + code);
					continue;
				}
				if (stage.hasCode(code))
				{
					// as.codes keeps the sector's own accepted codes; they are not added to
					// autoCodes, so the repeat check for sector codes happens in this loop.
					as.codes.add(code);

					if (sourceId != null)
					{
						isAnswerText = true;
					}
					// The sector closes when its count reaches getCodeCount. For example, with 2
					// required, the first code gets an accepted reply; the second removes the
					// sector, adds the close bonus and penalty, and queues its close auto code.
					if (++as.accepted >= stage.getCodeCount())
					{
						iter.remove();
						updateKeyboard();

						// A sector closed by codes takes its close bonus and penalty. The timeout
						// bonus and penalty are used in SectorTimeoutTask.
						Duration bonus = stage.getCloseBonus();
						Duration penalty = stage.getClosePenalty();

						addBonus(bonus);
						addPenalty(penalty);

						String next = stage.getCloseAutoCode();
						if (next != null)
						{
							if (queue == null)
								queue = new ArrayList<>();
							queue.add(next);
						}

						if (Qbot.autoQuestMode && sourceId != null)
						{
							String number = Integer.toString(stage.getIndex());
							String lead;
							// When a sector has both a close bonus and a close penalty, only the
							// bonus is named in the reply, although both are applied.
							if (bonus != null)
							{
								lead = new StringBuilder().append("Сектор ").append(number).append(" закрыт! Бонус ")
										.append(Qbot.formatDuration(bonus)).toString();
							}
							else if (penalty != null)
							{
								lead = new StringBuilder().append("Сектор ").append(number).append(" закрыт! Штраф ")
										.append(Qbot.formatDuration(penalty)).toString();
							}
							else
							{
								lead = new StringBuilder().append("Сектор ").append(number).append(" закрыт!").toString();
							}
							Qbot.lock.sendReply(sourceId, messageId, lead);

							// для каждого пользователя, кроме капитана
							if (!sourceId.equals(captainId) && playerName != null)
							{
								String inform = lead + "\nКод <b>" + code + "</b> отправил(а) " + playerName;
								Qbot.lock.sendHtml(captainId, inform, null);
							}
						}
					}
					else
					{
						if (sourceId != null)
						{
							String lead = Qbot.autoQuestMode ? "Код принят!" : "Ответ принят!";
							Qbot.lock.sendReply(sourceId, messageId, lead);

							// для каждого пользователя, кроме капитана
							if (!sourceId.equals(captainId) && playerName != null)
							{
								String inform = (Qbot.autoQuestMode ? "Код <b>" : "Ответ <b>") + code + "</b> принят!" + "\nОтправил(а) "
										+ playerName;
								Qbot.lock.sendHtml(captainId, inform, null);
							}
						}
					}
					isAnswerFor = true;
					Qbot.logger.info(teamName + ", принят код сектора: " + code);
					continue;
				}

				Menu.HintCode lc = stage.findHintCode(code);
				if (lc != null)
				{
					// As at level level, a sector text code only answers and is stored nowhere.
					if (lc.textCode)
					{
						String t = lc.message.getText(0);
						Qbot.lock.sendReply(sourceId, messageId, t);

						isAnswerFor = true;
						Qbot.logger.info(teamName + ", принят код-текст: " + code);
						continue;
					}
					// Stored in the sector, so entering it again takes the repeat branch above and
					// the bonus is not added twice.
					as.codes.add(code);

					addBonus(lc.bonus);

					if (sourceId != null)
					{
						isAnswerText = true;
						if (Qbot.autoQuestMode)
						{
							String text = null;
							String s;

							if (lc.bonus != null)
							{
								text = Qbot.formatDuration(lc.bonus);

								s = new StringBuilder().append("Код принят! Бонус ").append(text).toString();
							}
							else
							{
								s = "Код принят!";
							}
							Qbot.lock.sendReply(sourceId, messageId, s);

							// для каждого пользователя, кроме капитана
							if (!sourceId.equals(captainId) && playerName != null)
							{
								String inform;
								if (text != null)
								{
									inform = new StringBuilder().append("Код <b>").append(code).append("</b> принят! Бонус ").append(text)
											.append("\nОтправил(а) ").append(playerName).toString();
								}
								else
								{
									inform = new StringBuilder().append("Код <b>").append(code).append("</b> принят!")
											.append("\nОтправил(а) ").append(playerName).toString();
								}
								Qbot.lock.sendHtml(captainId, inform, null);
							}
						}
					}

					String lead = Qbot.autoQuestMode ? "<b>Подсказка:</b>" : null;
					broadcastScript(lead, lc.message, null);
					isAnswerFor = true;
					Qbot.logger.info(teamName + ", принят код-подсказка: " + code);
					continue;
				}

				// A sector bonus code adds its bonus to the current level's total, not to a
				// separate sector account.
				Menu.TimedCode tc = stage.findBonusCode(code);
				if (tc != null)
				{
					as.codes.add(code);
					addBonus(tc.bonus);
					if (sourceId != null)
					{
						String text = Qbot.formatDuration(tc.bonus);

						// фраза, когда принят бонусный код сектора
						String s = (Qbot.autoQuestMode ? "Код принят! Бонус " : "Ответ принят! Бонус ") + text;
						Qbot.lock.sendReply(sourceId, messageId, s);

						// для каждого пользователя, кроме капитана
						if (!sourceId.equals(captainId) && playerName != null)
						{
							String inform = (Qbot.autoQuestMode ? "Код <b>" : "Ответ <b>") + code + "</b> принят! Бонус " + text + "\nОтправил(а) "
									+ playerName;
							Qbot.lock.sendHtml(captainId, inform, null);
						}
						isAnswerText = true;
					}
					isAnswerFor = true;
					Qbot.logger.info(teamName + ", принят бонусный код: " + code);
					continue;
				}
			}
			// closedCodes gets the code once, even when several sectors accepted it.
			if (isAnswerText && playerName != null)
			{
				closedCodes.add(code);
			}
			// Each queued code runs as an internal submission and can itself close the level or
			// start sectors.
			if (queue != null && queue.size() > 0)
			{
				for (String callback : queue)
				{
					submitCode(callback, null, null, null);
				}
			}
			// If any sector handled the code, the start-code search below is skipped.
			if (isAnswerFor)
			{
				return;
			}
		}

		// поиск сектора по стартовому коду
		for (int i = 0, c = level.getStages().size(); i < c; i++)
		{
			// Every stage whose start code equals the code is activated, not only the first. A
			// start code that was already used never reaches here, because containsAutoCode
			// catches it first.
			Stage stage = level.getStages().get(i);
			if (stage.matchesStartCode(code))
			{
				activateSector(stage);

				if (Qbot.autoQuestMode && sourceId != null)
				{
					// handled becomes true after the first matching stage, so a code that starts
					// several sectors gets a single reply.
					if (!handled)
						Qbot.lock.sendReply(sourceId, messageId, "Код принят!");
				}
				if (stage.hasTask())
				{
					String number = Integer.toString(stage.getIndex());
					String header = null;
					if (Qbot.autoQuestMode && stage.isHeaderShown())
					{
						header = new StringBuilder().append("<b>Сектор ").append(number).append(":</b>").toString();
					}
					broadcastScript(header, stage.getTask(), null);
				}
				handled = true;
				Qbot.logger.info(teamName + ", принят стартовый код сектора: " + code);
			}
		}
		// Storing the start code in autoCodes is what makes a later entry of it a repeat that
		// resends the sector task.
		if (handled)
		{
			autoCodes.add(code);
			if (playerName != null)
			{
				closedCodes.add(code);
			}
			return;
		}
		// A wrong code gets a reply only when a player sent it; an unmatched internal code is only
		// logged.
		if (sourceId != null)
		{
			String lead = Qbot.autoQuestMode ? "Неверный код." : "Неверный ответ.";
			Qbot.lock.sendReply(sourceId, messageId, lead);
		}
		Qbot.logger.info(teamName + ", неверный код: " + code);
	}

	// запрос статуса игры
	public final synchronized void sendStatus(Long sourceId)
	{
		if (!isStarted)
		{
			// фраза, когда игра еще не началась
			Qbot.lock.sendHtml(sourceId, "Игра еще не началась", null);
			return;
		}
		if (isComplete)
		{
			// фраза, когда игра завершена
			Qbot.lock.sendHtml(sourceId, "Игра завершена", null);
			return;
		}
		Menu game = getCurrentLevel();

		String header;
		// The same numbering as in startLevel: a level with number 0 gets the plain heading.
		int number = levelNumbers[currentLevelIndex];
		if (Qbot.autoQuestMode && number != 0)
		{
			header = new StringBuilder().append("<b>Задание ").append(Integer.toString(number)).append(" из ").append(Integer.toString(levelCount))
					.append(":</b>").toString();
		}
		else
		{
			header = "<b>Задание:</b>";
		}
		sendScript(sourceId, header, game.getTask(), null);

		// выданные подсказки
		if (isHint1Given)
		{
			// Only hints already given are sent again, so the status never reveals a hint early.
			header = "<b>Подсказка 1:</b>";
			sendScript(sourceId, header, game.getHint1(), null);
		}
		if (isHint2Given)
		{
			header = "<b>Подсказка 2:</b>";
			sendScript(sourceId, header, game.getHint2(), null);
		}
		if (isHint3Given)
		{
			header = "<b>Подсказка 3:</b>";
			sendScript(sourceId, header, game.getHint3(), null);
		}

		// задания активных секторов
		for (ActiveSector as : sectors)
		{
			// Sectors that are active and have a task are repeated, in activation order.
			Stage stage = as.findSector(game);
			if (stage.hasTask())
			{
				header = null;
				if (Qbot.autoQuestMode && stage.isHeaderShown())
				{
					header = new StringBuilder().append("<b>Сектор ").append(Integer.toString(stage.getIndex())).append(":</b>").toString();
				}
				else
				{
					header = "<b>Текущая задача:</b>";
				}
				sendScript(sourceId, header, stage.getTask(), null);
			}
		}

		// сводка принятых кодов
		if (!closedCodes.isEmpty())
		{
			// The code count comes with Qbot.lock.adminInlineMenu so the reader can ask for more.
			String info = describeAcceptedCodes();
			Qbot.lock.sendHtml(sourceId, info, Qbot.lock.adminInlineMenu);
		}
		else
		{
			// фраза, когда не принято ни одного кода
			Qbot.lock.sendHtml(sourceId, "<b>Не принят ни один код</b>", null);
		}
		return;
	}

	public final synchronized String describeAcceptedCodes()
	{
		int count = closedCodes.size();
		// Russian noun forms: 1, and above 20 a last digit of 1, give код; 2 to 4, and above 20 a
		// last digit of 2 to 4, give кода; everything else gives кодов. For example, 3 gives кода,
		// 12 gives кодов and 22 gives кода.
		int rem = count % 10;
		// фраза в случае отсутствия кодов
		if (count == 0)
			return "<b>Не принят ни один код</b>";
		StringBuilder sb = new StringBuilder();
		if (count == 1 || count > 20 && rem == 1)
		{
			// фразы, когда принят 1 код
			sb.append("<b>Принят ");
			sb.append(Integer.toString(count));
			sb.append(Qbot.autoQuestMode ? " код</b>" : " ответ</b>");
		}
		else if(count < 5 || count > 20 && rem > 1 && rem < 5)
		{
			// фразы для 2-4 кодов
			sb.append("<b>Принято ");
			sb.append(Integer.toString(count));
			sb.append(Qbot.autoQuestMode ? " кода</b>" : " ответа</b>");
		}
		else
		{
			// фразы для 5 и более кодов
			sb.append("<b>Принято ");
			sb.append(Integer.toString(count));
			sb.append(Qbot.autoQuestMode ? " кодов</b>" : " ответов</b>");
		}
		return sb.toString();
	}
	public final synchronized String describeCodesDetailed()
	{
		// Groups player-entered codes: level codes first, then one line per sector. Bold marks
		// counted codes, italics marks hint codes, bonus codes are plain, and start codes get a
		// bracketed letter.
		if (closedCodes.isEmpty())
			return describeAcceptedCodes();

		final Menu level = getCurrentLevel();
		final ArrayList<Stage> sectors = level.getStages();
		final int sectorCount = sectors.size();

		@SuppressWarnings("unused")
		class Column
		{
			private Team team;
			ArrayList<String> texts;
			ArrayList<Column> groups;

			Column(Team team)
			{
				this.team = team;
			}
		}

		// root.texts collects level codes and root.groups has one Column per stage. A stage's
		// texts stays null until a code falls into it, and stages with null texts are left out of
		// the output.
		Column root = new Column(this);
		root.texts = new ArrayList<>(closedCodes.size());
		root.groups = new ArrayList<>(sectorCount);
		for (int i = 0; i < sectorCount; i++)
		{
			root.groups.add(new Column(this));
		}

		// A code that is not a level code is checked against every stage, so a code that belongs
		// to several stages is listed under each of them.
		for (int i = 0; i < closedCodes.size(); i++)
		{
			String code = closedCodes.get(i);
			if (level.hasCode(code))
			{
				root.texts.add("<b>" + code + "</b>");
				continue;
			}
			if (level.findHintCode(code) != null)
			{
				root.texts.add("<i>" + code + "</i>");
				continue;
			}
			if (level.findBonusCode(code) != null)
			{
				root.texts.add(code);
				continue;
			}

			for (int j = 0; j < sectorCount; j++)
			{
				Column sector = root.groups.get(j);
				Stage stage = sectors.get(j);
				if (stage.matchesStartCode(code))
				{
					if (sector.texts == null)
						sector.texts = new ArrayList<>(1);
					if (Qbot.autoQuestMode)
						sector.texts.add(code + " <i>[\u0421]</i>");
					else
						sector.texts.add(code + " <i>[\u0417]</i>");
					continue;
				}
				if (stage.hasCode(code))
				{
					if (sector.texts == null)
						sector.texts = new ArrayList<>();
					sector.texts.add("<b>" + code + "</b>");
					continue;
				}
				if (stage.findHintCode(code) != null)
				{
					if (sector.texts == null)
						sector.texts = new ArrayList<>();
					sector.texts.add("<i>" + code + "</i>");
					continue;
				}
				if (stage.findBonusCode(code) != null)
				{
					if (sector.texts == null)
						sector.texts = new ArrayList<>();
					sector.texts.add(code);
					continue;
				}
			}
		}

		StringBuilder sb = new StringBuilder();
		sb.append(describeAcceptedCodes());

		if (!root.texts.isEmpty())
		{
			sb.append("\n<b>УР</b>(");
			sb.append(Integer.toString(root.texts.size()));
			sb.append("): ");
			for (int i = 0, c = root.texts.size(); i < c; i++)
			{
				sb.append(root.texts.get(i));
				if (i < c - 1)
					sb.append(", ");
			}
		}
		// Group labels are 1-based positions in the stage list (i + 1), not stage.getIndex().
		for (int i = 0; i < root.groups.size(); i++)
		{
			Column group = root.groups.get(i);
			if (group.texts != null)
			{
				if (Qbot.autoQuestMode)
					sb.append("\n<b>C");
				else
					sb.append("\n<b>\u0417");
				sb.append(Integer.toString(i + 1));
				sb.append("</b>(");
				sb.append(Integer.toString(group.texts.size()));
				sb.append("): ");
				for (int j = 0, c = group.texts.size(); j < c; j++)
				{
					sb.append(group.texts.get(j));
					if (j < c - 1)
						sb.append(", ");
				}
			}
		}
		return sb.toString();
	}

	// время уровня
	public final synchronized void sendTimeStatus(Long sourceId)
	{
		SendMessage msg = new SendMessage();
		msg.setChatId(sourceId);
		msg.setParseMode("HTML");
		// The text and the hint keyboard are built under the same lock, so they describe the same
		// hint state.
		msg.setText(getLevelTimeText());
		msg.setReplyMarkup(getHintKeyboard(sourceId));

		Qbot.lock.enqueue(sourceId, msg);
	}

	public final synchronized String getHintPenaltyWarning()
	{
		// Returns null when the game is complete or no hint is waiting, for example when the level
		// has no first hint.
		if (isComplete)
			return null;

        LocalDateTime curTime = LocalDateTime.now();
		String text = null;

		if (hint1Time != null)
		{
			if (!isHint1Given)
			{
				// The hint penalty is the time still left until the hint would be free, plus
				// Qbot.earlyHintPenalty. For example, 4 minutes early with a 10 minute limit gives a
				// PT14M penalty. Asking after the hint time makes the first term negative.
				Duration penalty = Duration.between(curTime, hint1Time).plus(Qbot.earlyHintPenalty);
				text = new StringBuilder().append("<b>За 1-ю подсказку будет \nштраф ")
						.append(Qbot.formatDuration(penalty)).append("</b>\nВы уверены?").toString();
			}
			else if (hint2Time != null)
			{
				if (!isHint2Given)
				{
					Duration penalty = Duration.between(curTime, hint2Time).plus(Qbot.earlyHintPenalty);
					text = new StringBuilder().append("<b>За 2-ю подсказку будет \nштраф ")
							.append(Qbot.formatDuration(penalty)).append("</b>\nВы уверены?").toString();
				}
				else if (hint3Time != null && !isHint3Given)
				{
					Duration penalty = Duration.between(curTime, hint3Time).plus(Qbot.earlyHintPenalty);
					text = new StringBuilder().append("<b>За 3-ю подсказку будет \nштраф ")
							.append(Qbot.formatDuration(penalty)).append("</b>\nВы уверены?").toString();
				}
			}
		}

		return text;
	}

	/**
	 * Shows elapsed time, the next hint not yet given (the first, else the second, else the
	 * third), and the remaining level time.
	 */
	public final synchronized String getLevelTimeText()
	{
		if (!isStarted)
		{
			return "<b>Время уровня</b>\n(игра не началась)";
		}
		if (isComplete)
		{
			return "<b>Время уровня</b>\n(игра завершена)";
		}
		StringBuilder sb = new StringBuilder();
		LocalDateTime curTime = LocalDateTime.now();

		sb.append("<b>Время уровня</b>\nПрошло: ");
		// Levels whose time is not counted show that counting has not started, even while
		// timeStarted is set.
		if (timeStarted != null && getCurrentLevel().isTimeCounted())
			sb.append(Qbot.formatDuration(Duration.between(timeStarted, curTime)));
		else
			sb.append("(отсчет не начался)");

		if (hint1Time != null)
		{
			if (!isHint1Given)
			{
				sb.append("\nДо 1-й подсказки: ");
				sb.append(Qbot.formatDuration(Duration.between(curTime, hint1Time)));
			}
			else if (hint2Time != null)
			{
				if (!isHint2Given)
				{
					sb.append("\nДо 2-й подсказки: ");
					sb.append(Qbot.formatDuration(Duration.between(curTime, hint2Time)));
				}
				else if (hint3Time != null && !isHint3Given)
				{
					sb.append("\nДо 3-й подсказки: ");
					sb.append(Qbot.formatDuration(Duration.between(curTime, hint3Time)));
				}
			}
		}

		// timeEnd exists only for levels with a timeout.
		if (timeEnd != null)
		{
			sb.append("\nОсталось: ");
			sb.append(Qbot.formatDuration(Duration.between(curTime, timeEnd)));
		}
		return sb.toString();
	}

	// клавиатура запроса подсказки
	public final synchronized InlineKeyboardMarkup getHintKeyboard(Long sourceId)
	{
		// Qbot.lock.helpMarkup goes only to the captain, only when Qbot.earlyHints is on, and only
		// while some scheduled hint is not yet given; everyone else gets
		// Qbot.lock.adminInlineKeyboard.
		if (Qbot.earlyHints && captainId.equals(sourceId))
		{
			if ((hint1Time != null && !isHint1Given) || (hint2Time != null && !isHint2Given) || (hint3Time != null && !isHint3Given))
			{
				return Qbot.lock.helpMarkup;
			}
		}
		return Qbot.lock.adminInlineKeyboard;
	}

	// Статистика команды
	public final synchronized String getTeamStatistics()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("<b>Команда ");
		sb.append(teamName);
		sb.append("</b>\n<i>Статистика уровней игры</i>");

		if (!isStarted)
		{
			sb.append("\nИгра еще не началась.");
		}
		else
		{
			Duration totalTime = Duration.ZERO;
			Duration totalBonus = Duration.ZERO;
			Duration totalPenalty = Duration.ZERO;
			Duration totalResult = Duration.ZERO;
			// Titles come from Qbot.games by level id. Levels after the current one are marked as
			// not yet given but are still listed, with their zero values.
			for (int i = 0; i < levelIds.size(); i++)
			{
				Duration time = timeSpent[i];
				Duration b = bonus[i];
				Duration p = penalty[i];
				Duration result = time.minus(b).plus(p);

				totalTime = totalTime.plus(time);
				totalBonus = totalBonus.plus(b);
				totalPenalty = totalPenalty.plus(p);
				totalResult = totalResult.plus(result);

				sb.append("\n<b>Уровень ");
				sb.append(Integer.toString(i + 1));
				sb.append(":</b> <i>");
				sb.append(Qbot.games.get(levelIds.get(i)).getTitle());
				sb.append("</i>");
				if (i > currentLevelIndex)
				{
					sb.append(" (не выдан)");
				}

				sb.append("\nВремя: ");
				sb.append(Qbot.formatDuration(time));
				sb.append("\nБонус: ");
				sb.append(Qbot.formatDuration(b));
				sb.append("\nШтраф: ");
				sb.append(Qbot.formatDuration(p));
				sb.append("\nИтого: ");
				sb.append(Qbot.formatDuration(result));
				sb.append("\n");
			}
			// currentLevelIndex 0 means no level has finished yet, so every value shown is still
			// zero.
			if (currentLevelIndex == 0)
			{
				sb.append("\nСтатистика станет доступна после завершения хотя бы одного уровня.");
			}
			if (isComplete)
			{
				if (endWithoutComplete)
					sb.append("\n<b>Итог игры (не финишировали)</b>");
				else
					sb.append("\n<b>Итог игры</b>");
			}
			else
			{
				sb.append("\n<b>Промежуточный итог</b>");
			}
			sb.append("\nВремя игры: ");
			sb.append(Qbot.formatDuration(totalTime));
			sb.append("\nБонусы: ");
			sb.append(Qbot.formatDuration(totalBonus));
			sb.append("\nШтрафы: ");
			sb.append(Qbot.formatDuration(totalPenalty));
			sb.append("\nИтоговое время: ");
			sb.append(Qbot.formatDuration(totalResult));
		}
		return sb.toString();
	}

	// статистика текущего уровня
	public final synchronized String getCurrentLevelStatistics()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("<b>Команда ");
		sb.append(teamName);
		sb.append("</b>\n<i>Статистика текущего уровня</i>");

		if (!isStarted)
		{
			sb.append("\nИгра еще не началась.");
		}
		else
		{
			if (isComplete)
			{
				if (endWithoutComplete)
					sb.append("\nИгра завершена (не финишировали).");
				else
					sb.append("\nИгра завершена.");
			}
			else
			{
				// The elapsed time here counts even on levels whose time is not counted, and the
				// same formula as buildGameStats gives the running result.
				Duration time;
				if (timeStarted != null)
					time = Duration.between(timeStarted, LocalDateTime.now());
				else
					time = Duration.ZERO;
				Duration b = bonus[currentLevelIndex];
				Duration p = penalty[currentLevelIndex];
				Duration result = time.minus(b).plus(p);
				sb.append("\n<b>Уровень:</b> <i>");
				sb.append(getCurrentLevel().getTitle());
				sb.append("</i>");
				sb.append("\nВремя: ");
				sb.append(Qbot.formatDuration(time));
				sb.append("\nБонус: ");
				sb.append(Qbot.formatDuration(b));
				sb.append("\nШтраф: ");
				sb.append(Qbot.formatDuration(p));
				sb.append("\nИтого: ");
				sb.append(Qbot.formatDuration(result));

				// коды, принятые от игроков
				sb.append("\n<b>Закрытые коды</b>");
				for (String code : closedCodes)
				{
					sb.append("\n");
					sb.append(code);
				}

				// все принятые коды
				sb.append("\n<b>В т.ч. автокоды</b>");
				for (String code : autoCodes)
				{
					sb.append("\n");
					sb.append(code);
				}
			}

		}
		return sb.toString();
	}

	// ЗАПРОС ПОДСКАЗКИ
	public final synchronized void requestHint(Long sourceId)
	{
		// Gives the next hint not yet given, at once, and charges the early penalty: the time left
		// until its scheduled moment plus Qbot.earlyHintPenalty. For example, asking 6 minutes
		// early with a 10 minute extra penalty adds 16 minutes.
		if (isComplete)
			return;

		Menu game = getCurrentLevel();
        LocalDateTime curTime = LocalDateTime.now();

		boolean isHintGiven = false;
		if (hint1Time != null)
		{
			if (!isHint1Given)
			{
				Duration penalty = Duration.between(curTime, hint1Time).plus(Qbot.earlyHintPenalty);
				addPenalty(penalty);

				broadcastScript("<b>Подсказка 1:</b>", game.getHint1(), null);
				isHintGiven = true;
				isHint1Given = true;
				Qbot.logger.info(teamName + ", запрос первой подсказки уровня " + game.getTitle());

				// The later hints are rescheduled from now. The tasks for the old moments stay
				// scheduled as well; whichever fires first gives the hint, and the other returns
				// on the given flag.
				Duration hint2Delay = game.getHint2Delay();
				if (hint2Delay != null)
				{
					hint2Time = curTime.plus(hint2Delay);
					Date tm = Date.from(hint2Time.atZone(ZoneId.systemDefault()).toInstant());
					timer.schedule(new HintTwoTask(game, countGamer), tm);

					Duration hint3Delay = game.getHint3Delay();
					if (hint3Delay != null)
					{
						hint3Time = hint2Time.plus(hint3Delay);
						Date tm2 = Date.from(hint3Time.atZone(ZoneId.systemDefault()).toInstant());
						timer.schedule(new HintThreeTask(game, countGamer), tm2);
					}
				}
			}
			else if (hint2Time != null)
			{
				if (!isHint2Given)
				{
					Duration penalty = Duration.between(curTime, hint2Time).plus(Qbot.earlyHintPenalty);
					addPenalty(penalty);

					broadcastScript("<b>Подсказка 2:</b>", game.getHint2(), null);
					isHintGiven = true;
					isHint2Given = true;
					Qbot.logger.info(teamName + ", запрос второй подсказки уровня " + game.getTitle());

					Duration hint3Delay = game.getHint3Delay();
					if (hint3Delay != null)
					{
						hint3Time = curTime.plus(hint3Delay);
						Date tm = Date.from(hint3Time.atZone(ZoneId.systemDefault()).toInstant());
						timer.schedule(new HintThreeTask(game, countGamer), tm);
					}
				}
				else if (hint3Time != null && !isHint3Given)
				{
					Duration penalty = Duration.between(curTime, hint3Time).plus(Qbot.earlyHintPenalty);
					addPenalty(penalty);

					broadcastScript("<b>Подсказка 3:</b>", game.getHint3(), null);
					isHintGiven = true;
					isHint3Given = true;
					Qbot.logger.info(teamName + ", запрос третьей подсказки уровня " + game.getTitle());
				}
			}
		}
		// вывод ошибки, когда на локации подсказки отсутствуют
		if (!isHintGiven)
		{
			// Sent when the level has no timed hints or all of them are already given.
			sendScript(sourceId, "<b>Подсказок нет</b>", null, null);
		}
	}

	private synchronized void reset()
	{
		// Setting the stamp to zero makes every pending task return. loadScenario at the end
		// rebuilds zeroed result arrays for the same scenario.
		countGamer = 0;
		currentLevelIndex = 0;
		autoCodes.clear();
		closedCodes.clear();
		sectors.clear();
		accepted = 0;

		isHintOpen = false;
		isHint1Given = false;
		isHint2Given = false;
		isHint3Given = false;
		timeStarted = null;
		timeEnd = null;
		hint1Time = null;
		hint2Time = null;
		hint3Time = null;
		isStarted = false;
		isComplete = false;
		endWithoutComplete = false;
		isAnswerFor = false;

		curKeyboard = null;
		loadScenario(scenarioId);
	}

	private synchronized void finishNoFinish()
	{
		// Teams that have not started or are already complete are left alone, so finishAll can
		// call this on every active team.
		if (!isStarted || isComplete)
			return;
		isComplete = true;
		endWithoutComplete = true;
		countGamer = 0;// исключить старые таймауты
		curKeyboard = null;
		Menu game;
		// оставшимся уровням засчитывается полное время и штраф
		for (int i = currentLevelIndex; i < levelIds.size(); i++)
		{
			// From the current level on, each level gets its full timeout as time (zero when the
			// time is not counted or there is no timeout), and its timeout penalty is added to
			// what it already has. The real elapsed time of the current level is replaced.
			game = Qbot.games.get(levelIds.get(i));
			Duration time = game.getTimeout();
			Duration penalty = game.getTimeoutPenalty();
			timeSpent[i] = (!game.isTimeCounted() || time == null) ? Duration.ZERO : time;
			this.penalty[i] = this.penalty[i].plus(penalty != null ? penalty : Duration.ZERO);
		}

		// No save is scheduled here; finishAll schedules one after all teams.
		sendGameOver();
		// перенос команды в завершенные
		if (Qbot.autoExitAfterStop)
		{
			ArrayList<Long> affected = retire(this, true);
			if (affected != null)
			{
				Qbot.lock.promptEntryCode(affected);
			}
		}
	}

	// активация секторов
	private void activateSector(Stage stage)
	{
		// A sector with a timeout stores its end moment in the ActiveSector, which saveState
		// keeps, so scheduleTimers can re-arm it after a restore.
		Duration timeout = stage.getTimeout();
		ActiveSector as;
		if (timeout != null)
		{
			LocalDateTime endTime = LocalDateTime.now().plus(timeout);
			Date tm = Date.from(endTime.atZone(ZoneId.systemDefault()).toInstant());

			as = new ActiveSector(stage.getIndex(), endTime);
			timer.schedule(new SectorTimeoutTask(getCurrentLevel(), countGamer, as), tm);
		}
		else
		{
			as = new ActiveSector(stage.getIndex(), null);
		}

		sectors.add(as);
		// Called after every activation, so a newly activated sector with a keyboard takes over
		// the keyboard at once.
		updateKeyboard();
	}

	private void updateKeyboard()
	{
		// The sector search starts at the end of the list, so the most recently activated sector
		// with a keyboard wins. Without one, the level keyboard is used unless its answer was
		// already given.
		if (!isStarted || isComplete)
		{
			curKeyboard = null;
		}
		else
		{
			Menu level = getCurrentLevel();
			for (int i = sectors.size() - 1; i >= 0; i--)
			{
				ActiveSector as = sectors.get(i);
				Stage stage = as.findSector(level);
				if (stage.hasKeyboard())
				{
					curKeyboard = stage.getKeyboard();
					return;
				}
			}
			curKeyboard = isAnswerFor ? null : level.getKeyboard();
		}
	}

	public final synchronized ReplyKeyboard getKeyboardFor(Long id)
	{
		// The user state from Qbot.lock takes precedence over the game keyboard: state 5 lists
		// applicant names, 6 and 9 list member names, 7 and 8 give cancelKeyboard, 10 gives
		// adminMenu. Any other state falls through to curKeyboard, then to the role keyboards.
		switch (Qbot.lock.getUserState(id))
		{
		case 5:
		{
			// клавиатура выбора игрока из заявок
			ReplyKeyboardMarkup markup = new ReplyKeyboardMarkup();
			List<KeyboardRow> keyboard = new ArrayList<>();

			KeyboardRow row = new KeyboardRow();
			row.add("Назад \uD83D\uDD19");
			keyboard.add(row);
			for (String name : pendingPlayers.values())
			{
				row = new KeyboardRow();
				row.add(name);
				keyboard.add(row);
			}

			markup.setKeyboard(keyboard);
			markup.setOneTimeKeyboard(true);
			markup.setResizeKeyboard(true);

			return markup;
		}
		case 6:
		case 9:
			return buildPlayerKeyboard();
		case 7:
		case 8:
			return Qbot.lock.cancelKeyboard;
		case 10:
			return Qbot.lock.adminMenu;
		}
		if (curKeyboard != null)
		{
			return curKeyboard;
		}
		if (isCaptain(id))
		{
			// The captain gets the main admin keyboard once the game is running or Qbot.autoStart
			// is set, and the pre-start keyboard otherwise.
			if (Qbot.autoStart || isStarted)
			{
				return Qbot.lock.adminMainKeyboard;
			}
			else
			{
				return Qbot.lock.adminKeyboard;
			}
		}
		else
		{
			return Qbot.lock.codesKeyboard;
		}
	}

	// бонус текущему уровню
	private void addBonus(Duration timeout)
	{
		// Adds to the current level; a null bonus is ignored.
		if (timeout != null)
		{
			bonus[currentLevelIndex] = bonus[currentLevelIndex].plus(timeout);
		}
	}
	// штраф текущему уровню
	private void addPenalty(Duration delta)
	{
		// Adds to the current level; a null penalty is ignored.
		if (delta != null)
		{
			penalty[currentLevelIndex] = penalty[currentLevelIndex].plus(delta);
		}
	}

	public final synchronized boolean addBonusToLevel(@NotNull String levelName, @NotNull Duration timeout)
	{
		// Adds to the first level in this scenario with exactly this title, and returns false when
		// none matches.
		for (int i = 0; i < levelIds.size(); i++)
		{
			Menu game = Qbot.games.get(levelIds.get(i));
			if (game.getTitle().equals(levelName))
			{
				bonus[i] = bonus[i].plus(timeout);
				return true;
			}
		}
		return false;
	}

	public final synchronized boolean addPenaltyToLevel(@NotNull String levelName, @NotNull Duration delta)
	{
		// Same lookup as addBonusToLevel, but it adds a penalty; the current level index does not
		// matter.
		for (int i = 0; i < levelIds.size(); i++)
		{
			Menu game = Qbot.games.get(levelIds.get(i));
			if (game.getTitle().equals(levelName))
			{
				penalty[i] = penalty[i].plus(delta);
				return true;
			}
		}
		return false;
	}

	// ссылка на ТЕКУЩУЮ локацию игры
	private Menu getCurrentLevel()
	{
		// Relies on levelIds being loaded and currentLevelIndex being inside it, which
		// loadScenario and finishLevel maintain.
		return Qbot.games.get(levelIds.get(currentLevelIndex));
	}

	// -----------------
	// - private section
	private Team(Long captainId, String captainName, String teamName, @Nullable String key, int scenario)
	{
		// A null captain id, captain name or team name is rejected; the key may be null.
		if (captainId == null || captainName == null || teamName == null)
			throw new IllegalArgumentException();
		this.createdMillis = System.currentTimeMillis();
		this.captainId = captainId;
		players.put(captainId, captainName);

		this.teamName = teamName;
		this.key = key;
		// hexId is createdMillis in hexadecimal, so two teams created in the same millisecond get
		// the same id.
		hexId = Long.toHexString(createdMillis);
		createdText = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date(createdMillis));
		displayName = this.teamName + " (" + createdText + ")";
		loadScenario(scenario);
	}

	@SuppressWarnings("unchecked")
	private Team(TeamSavedState state)
	{
		// The consumed flag is transient, so every freshly deserialized state can be used exactly
		// once.
		if (state.consumed)
			throw new IllegalStateException("Team state already consumed");
		players.putAll(state.players);
		pendingPlayers.putAll(state.pendingPlayers);
		this.captainId = state.captainId;

		this.hexId = state.hexId;
		this.teamName = state.teamName;
		this.key = state.key;
		this.createdMillis = state.createdMillis;
		this.createdText = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date(createdMillis));
		this.displayName = this.teamName + " (" + createdText + ")";

		this.scenarioId = state.scenarioId;
		this.accepted = state.acceptedCount;
		this.currentLevelIndex = state.currentLevelIndex;
		this.isHintOpen = state.hintsUnlocked;
		this.isHint1Given = state.isHint1Given;
		this.isHint2Given = state.isHint2Given;
		this.isHint3Given = state.isHint3Given;
		this.isStarted = state.isStarted;
		this.isComplete = state.isComplete;
		this.endWithoutComplete = state.endWithoutComplete;
		this.isAnswerFor = state.isResultFor;
		this.timeStarted = state.timeStarted;
		this.timeEnd = state.timeEnd;
		this.hint1Time = state.hint1Time;
		this.hint2Time = state.hint2Time;
		this.hint3Time = state.hint3Time;
		autoCodes.addAll(state.autoCodes);
		closedCodes.addAll(state.closedCodes);
		this.observerId = state.observerId;
		// A fresh stamp is taken, and scheduleTimers then creates the tasks with it.
		this.countGamer = System.currentTimeMillis();

		sectors.addAll(state.sectors);
		state.consumed = true;

		// levelIds is read from the current Qbot.levelOrders. Saved arrays shorter than this list
		// are padded with zero, and longer ones are cut to its length.
		this.levelIds = Qbot.levelOrders.get(this.scenarioId);
		this.timeSpent = new Duration[this.levelIds.size()];
		this.bonus = new Duration[this.levelIds.size()];
		this.penalty = new Duration[this.levelIds.size()];
		this.levelNumbers = new int[this.levelIds.size()];
		int n = 0;
		for (int i = 0; i < levelIds.size(); i++)
		{
			this.timeSpent[i] = (i < state.timeSpent.length) ? state.timeSpent[i] : Duration.ZERO;
			this.bonus[i] = (i < state.bonus.length) ? state.bonus[i] : Duration.ZERO;
			this.penalty[i] = (i < state.penalty.length) ? state.penalty[i] : Duration.ZERO;
			Menu level = Qbot.games.get(this.levelIds.get(i));
			// Level numbers are recomputed here instead of restored, so they follow the current
			// scenario and key.
			if (level.isHeaderShown() && level.matchesPrefix(key))
			{
				this.levelNumbers[i] = ++n;
			}
		}

		this.levelCount = n;
	}

	/**
	 * Collections and arrays are copied, so the snapshot does not change as play goes on. Duration
	 * and LocalDateTime are immutable, so their references can be shared; the ActiveSector objects
	 * in the copied list are the same ones the team still uses.
	 */
	private synchronized TeamSavedState saveState()
	{
		TeamSavedState state = new TeamSavedState();
		state.players = new HashMap<>(players);
		state.pendingPlayers = new HashMap<>(pendingPlayers);
		state.captainId = this.captainId;
		state.hexId = this.hexId;
		state.teamName = this.teamName;
		state.key = this.key;
		state.createdMillis = this.createdMillis;
		state.scenarioId = this.scenarioId;
		state.acceptedCount = this.accepted;
		state.currentLevelIndex = this.currentLevelIndex;
		state.hintsUnlocked = this.isHintOpen;
		state.isHint1Given = this.isHint1Given;
		state.isHint2Given = this.isHint2Given;
		state.isHint3Given = this.isHint3Given;
		state.isStarted = this.isStarted;
		state.isComplete = this.isComplete;
		state.endWithoutComplete = this.endWithoutComplete;
		state.isResultFor = this.isAnswerFor;
		state.timeStarted = this.timeStarted;
		state.timeEnd = this.timeEnd;
		state.hint1Time = this.hint1Time;
		state.hint2Time = this.hint2Time;
		state.hint3Time = this.hint3Time;
		state.timeSpent = Arrays.copyOf(this.timeSpent, this.timeSpent.length);
		state.bonus = Arrays.copyOf(this.bonus, this.bonus.length);
		state.penalty = Arrays.copyOf(this.penalty, this.penalty.length);

		state.autoCodes = new ArrayList<>(autoCodes);
		state.closedCodes = new ArrayList<>(closedCodes);
		state.sectors = new ArrayList<>(sectors);
		state.observerId = this.observerId;
		return state;
	}

	// перезапуск таймеров после восстановления; просроченные срабатывают сразу
	private synchronized void scheduleTimers()
	{
		// If the level time has already run out, the timeout task runs at once and nothing else is
		// scheduled, because finishLevel starts the next level with its own timers.
		if (isComplete)
			return;
		Menu game = getCurrentLevel();
		ZoneId zone = ZoneId.systemDefault();
		LocalDateTime curTime = LocalDateTime.now();
		if (timeEnd != null)
		{
			if (Duration.between(curTime, timeEnd).isNegative())
			{
				new LevelTimeoutTask(game, countGamer).run();
				return;
			}
			Date tm = Date.from(timeEnd.atZone(zone).toInstant());
			timer.schedule(new LevelTimeoutTask(game, countGamer), tm);
		}
		if (hint1Time != null)
		{
			// A hint that is overdue and not yet given runs at once. A hint already given is
			// scheduled anyway, and its task returns on the given flag.
			if (!isHint1Given && Duration.between(curTime, hint1Time).isNegative())
			{
				new HintOneTask(game, countGamer).run();
			}
			else
			{
				Date tm = Date.from(hint1Time.atZone(zone).toInstant());
				timer.schedule(new HintOneTask(game, countGamer), tm);
			}
		}
		if (hint2Time != null)
		{
			if (!isHint2Given && Duration.between(curTime, hint2Time).isNegative())
			{
				new HintTwoTask(game, countGamer).run();
			}
			else
			{
				Date tm = Date.from(hint2Time.atZone(zone).toInstant());
				timer.schedule(new HintTwoTask(game, countGamer), tm);
			}
		}
		if (hint3Time != null)
		{
			if (!isHint3Given && Duration.between(curTime, hint3Time).isNegative())
			{
				new HintThreeTask(game, countGamer).run();
			}
			else
			{
				Date tm = Date.from(hint3Time.atZone(zone).toInstant());
				timer.schedule(new HintThreeTask(game, countGamer), tm);
			}
		}
		for (ActiveSector as : sectors)
		{
			if (as.timeEnd != null)
			{
				if (Duration.between(curTime, as.timeEnd).isNegative())
				{
					// An overdue sector timeout runs 10 milliseconds later on the timer thread
					// instead of right away inside this loop.
					timer.schedule(new SectorTimeoutTask(game, countGamer, as), 10L);
					continue;
				}
				Date tm = Date.from(as.timeEnd.atZone(zone).toInstant());
				timer.schedule(new SectorTimeoutTask(game, countGamer, as), tm);
			}
		}
	}

	// загрузка сценария: список уровней и обнуление результатов
	private synchronized void loadScenario(int scenario)
	{
		// Result arrays are rebuilt at full length with Duration.ZERO, so the statistics loops can
		// read every index without null checks.
		this.scenarioId = scenario;
		this.levelIds = Qbot.levelOrders.get(scenario);
		this.timeSpent = new Duration[this.levelIds.size()];
		this.bonus = new Duration[this.levelIds.size()];
		this.penalty = new Duration[this.levelIds.size()];
		this.levelNumbers = new int[this.levelIds.size()];
		int n = 0;
		for (int i = 0; i < levelIds.size(); i++)
		{
			this.timeSpent[i] = Duration.ZERO;
			this.bonus[i] = Duration.ZERO;
			this.penalty[i] = Duration.ZERO;
			Menu level = Qbot.games.get(this.levelIds.get(i));
			// Only levels that show a header and match the key are numbered. For example, levels
			// marked shown, hidden, shown give numbers 1, 0, 2 and levelCount 2.
			if (level.isHeaderShown() && level.matchesPrefix(key))
			{
				this.levelNumbers[i] = ++n;
			}
		}
		this.levelCount = n;
	}

	private static class ActiveSector implements Serializable
	{
		/**
		 * Serialization is done by hand in writeObject and readObject, so the field order there
		 * defines the stream format.
		 */
		private static final long serialVersionUID = 5816141091651335371L;
		// номер сектора
		private int sectorId;
		// принятые коды сектора
		ArrayList<String> codes;
		/**
		 * End moment of the sector's timeout, or null when it has none; scheduleTimers uses it to
		 * re-arm after a restore.
		 */
		LocalDateTime timeEnd;
		// число принятых кодов сектора
		int accepted = 0;

		ActiveSector(int sectorId, LocalDateTime timeEnd)
		{
			this.sectorId = sectorId;
			this.timeEnd = timeEnd;
			codes = new ArrayList<>();
		}

		public final Stage findSector(Menu game)
		{
			// Resolves the stored index against the given level; the level must be the one the
			// sector was activated in.
			return game.getStage(sectorId);
		}

		public final boolean hasCode(String code)
		{
			// Case-insensitive, to match containsAutoCode at level level.
			for (int i = 0, c = codes.size(); i < c; i++)
			{
				if (codes.get(i).equalsIgnoreCase(code))
					return true;
			}
			return false;
		}

		private void writeObject(ObjectOutputStream s) throws IOException
		{
			// The write order must match readObject exactly.
			s.writeInt(sectorId);
			s.writeObject(codes);
			s.writeObject(timeEnd);
			s.writeInt(accepted);
		}
		@SuppressWarnings("unchecked")
		private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
		{
			// Reads in the same order as writeObject.
			sectorId = s.readInt();
			codes = (ArrayList<String>) s.readObject();
			timeEnd = (LocalDateTime) s.readObject();
			accepted = s.readInt();
		}
	}

	public static class TeamSavedState implements Serializable
	{
		private static final long serialVersionUID = -6345932107638965067L;
		/**
		 * Not written to the stream, so it starts false after deserialization and only the
		 * restoring constructor sets it.
		 */
		private transient boolean consumed = false;

		private HashMap<Long, String> players;
		private HashMap<Long, String> pendingPlayers;
		private Long captainId;
		private String hexId, teamName, key;
		private long createdMillis;
		private ArrayList<String> autoCodes;
		private ArrayList<String> closedCodes;
		private ArrayList<ActiveSector> sectors;

		private int scenarioId;
		private Duration[] timeSpent;
		private Duration[] bonus;
		private Duration[] penalty;
		private int acceptedCount;
		private int currentLevelIndex;

		private LocalDateTime timeStarted;
		private LocalDateTime timeEnd;
		private LocalDateTime hint1Time;
		private LocalDateTime hint2Time;
		private LocalDateTime hint3Time;

		private boolean hintsUnlocked;
		private boolean isHint1Given, isHint2Given, isHint3Given;
		private boolean isStarted;
		private boolean isComplete, endWithoutComplete;
		private boolean isResultFor;
		private Long observerId;

		private void writeObject(ObjectOutputStream s) throws IOException
		{
			// The write order must match readObject exactly; adding a field means adding it to
			// both methods at the same position.
			s.writeObject(players);
			s.writeObject(pendingPlayers);
			s.writeObject(captainId);
			s.writeObject(hexId);
			s.writeObject(teamName);
			s.writeObject(key);
			s.writeLong(createdMillis);
			s.writeObject(autoCodes);
			s.writeObject(closedCodes);
			s.writeObject(sectors);

			s.writeInt(scenarioId);
			s.writeObject(timeSpent);
			s.writeObject(bonus);
			s.writeObject(penalty);
			s.writeInt(acceptedCount);
			s.writeInt(currentLevelIndex);

			s.writeObject(timeStarted);
			s.writeObject(timeEnd);
			s.writeObject(hint1Time);
			s.writeObject(hint2Time);
			s.writeObject(hint3Time);

			s.writeBoolean(hintsUnlocked);
			s.writeBoolean(isHint1Given);
			s.writeBoolean(isHint2Given);
			s.writeBoolean(isHint3Given);
			s.writeBoolean(isStarted);
			s.writeBoolean(isComplete);
			s.writeBoolean(endWithoutComplete);
			s.writeBoolean(isResultFor);

			s.writeObject(observerId);
		}
		@SuppressWarnings("unchecked")
		private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
		{
			// Reads in the same order as writeObject; the casts fail with ClassCastException if
			// the stream was written in another order.
			players = (HashMap<Long, String>) s.readObject();
			pendingPlayers = (HashMap<Long, String>) s.readObject();
			captainId = (Long) s.readObject();
			hexId = (String) s.readObject();
			teamName = (String) s.readObject();
			key = (String) s.readObject();
			createdMillis = s.readLong();
			autoCodes = (ArrayList<String>) s.readObject();
			closedCodes = (ArrayList<String>) s.readObject();
			sectors = (ArrayList<ActiveSector>) s.readObject();

			scenarioId = s.readInt();
			timeSpent = (Duration[]) s.readObject();
			bonus = (Duration[]) s.readObject();
			penalty = (Duration[]) s.readObject();
			acceptedCount = s.readInt();
			currentLevelIndex = s.readInt();

			timeStarted = (LocalDateTime) s.readObject();
			timeEnd = (LocalDateTime) s.readObject();
			hint1Time = (LocalDateTime) s.readObject();
			hint2Time = (LocalDateTime) s.readObject();
			hint3Time = (LocalDateTime) s.readObject();

			hintsUnlocked = s.readBoolean();
			isHint1Given = s.readBoolean();
			isHint2Given = s.readBoolean();
			isHint3Given = s.readBoolean();
			isStarted = s.readBoolean();
			isComplete = s.readBoolean();
			endWithoutComplete = s.readBoolean();
			isResultFor = s.readBoolean();

			observerId = (Long) s.readObject();
		}
	}

	final class HintOneTask extends TimerTask
	{
		private final Menu level;
		private final long count;

		public HintOneTask(Menu level, long count)
		{
			this.level = level;
			this.count = count;
		}

		public final void run()
		{
			synchronized(Team.this)
			{
				Menu curLevel = getCurrentLevel();
				// Each task returns if the stamp changed, the level changed, or the game is
				// complete, so a task from an earlier level or run does nothing.
				if (countGamer != count || curLevel != level || isComplete)
					return; // протухшая задача
				if (isHint1Given)
					return;
				Qbot.logger.info(teamName + ", первая подсказка уровня " + curLevel.getTitle());

				String header = "<b>Подсказка 1:</b>";
				broadcastScript(header, curLevel.getHint1(), null);
				isHint1Given = true;
				// The hint-open flag is set only by the first timed hint on a level with logic questions. A
				// requested hint never sets it.
				if (curLevel.hasLogicQuestions())
				{
					// The hint-open flag is set only on levels with logic questions.
					isHintOpen = true;
				}
			}
		}
	}

	final class HintTwoTask extends TimerTask
	{
		private final Menu level;
		private final long count;

		public HintTwoTask(Menu level, long count)
		{
			this.level = level;
			this.count = count;
		}

		public final void run()
		{
			synchronized(Team.this)
			{
				Menu curLevel = getCurrentLevel();
				// Same staleness check as HintOneTask; the given flag also covers the case where
				// the hint was requested early.
				if (countGamer != count || curLevel != level || isComplete)
					return; // протухшая задача
				if (isHint2Given)
					return;
				Qbot.logger.info(teamName + ", вторая подсказка уровня " + curLevel.getTitle());

				String header = "<b>Подсказка 2:</b>";
				broadcastScript(header, curLevel.getHint2(), null);
				isHint2Given = true;
			}
		}
	}

	final class HintThreeTask extends TimerTask
	{
		private final Menu level;
		private final long count;

		public HintThreeTask(Menu level, long count)
		{
			this.level = level;
			this.count = count;
		}

		public final void run()
		{
			synchronized(Team.this)
			{
				Menu curLevel = getCurrentLevel();
				// Same staleness check as HintOneTask; the given flag also covers the case where
				// the hint was requested early.
				if (countGamer != count || curLevel != level || isComplete)
					return; // протухшая задача
				if (isHint3Given)
					return;
				Qbot.logger.info(teamName + ", третья подсказка уровня " + curLevel.getTitle());

				String header = "<b>Подсказка 3:</b>";
				broadcastScript(header, curLevel.getHint3(), null);
				isHint3Given = true;
			}
		}
	}

	final class LevelTimeoutTask extends TimerTask
	{
		private final Menu level;
		private final long count;

		public LevelTimeoutTask(Menu level, long count)
		{
			this.level = level;
			this.count = count;
		}

		public final void run()
		{
			synchronized(Team.this)
			{
				Menu curLevel = getCurrentLevel();
				// Same staleness check as the hint tasks; a level that already finished leaves its
				// timeout task without effect.
				if (countGamer != count || curLevel != level || isComplete)
					return; // протухшая задача
				Qbot.logger.info(teamName + ", вышло время уровня " + curLevel.getTitle());

				// A timeout adds the level's timeout penalty on top of the elapsed time that
				// finishLevel(false) charges.
				addPenalty(curLevel.getTimeoutPenalty());
				finishLevel(false);
			}
		}
	}

	final class SectorTimeoutTask extends TimerTask
	{
		private final Menu level;
		private final long count;
		private final ActiveSector as;

		public SectorTimeoutTask(Menu level, long count, ActiveSector as)
		{
			this.level = level;
			this.count = count;
			this.as = as;
		}

		public final void run()
		{
			synchronized(Team.this)
			{
				Menu curLevel = getCurrentLevel();
				// A sector task also carries the level, so a sector from a finished level is never
				// timed out on the next one.
				if (countGamer != count || curLevel != level || isComplete)
					return; // протухшая задача
				// remove fails when the sector was already closed by codes or by its keyboard, so
				// a closed sector gets no timeout bonus or penalty.
				if (sectors.remove(as))
				{
					updateKeyboard();
					Stage stage = as.findSector(curLevel);
					if (stage != null)
					{
						// A sector that times out takes its timeout bonus and penalty. Closing by
						// codes uses the close bonus and penalty instead.
						addBonus(stage.getTimeoutBonus());
						addPenalty(stage.getTimeoutPenalty());

						String callback = stage.getTimeoutAutoCode();
						if (callback != null)
						{
							// The timeout auto code is submitted internally under the same lock
							// and may end the level.
							submitCode(callback, null, null, null);
						}
						Qbot.logger.info(teamName + ", таймаут сектора на уровне " + curLevel.getTitle());
					}
				}
			}
		}
	}

};
