package qbot;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.telegram.telegrambots.bots.DefaultBotOptions;
import org.telegram.telegrambots.meta.api.methods.AnswerCallbackQuery;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.DeleteMessage;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.ReplyKeyboard;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.ReplyKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.ReplyKeyboardRemove;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

public class Qbot {
    static final Logger logger = LogManager.getLogger(Qbot.class);
    public static final File workDir = new File(".");
    public static final File gameFilesDir = new File(workDir, "game_files");
    private static File savesDir = new File(workDir, "saves");
    private static final Timer timer = new Timer(true);

    public static String botUsername;
    public static String botToken2;
    public static DefaultBotOptions.ProxyType proxyType = DefaultBotOptions.ProxyType.NO_PROXY;
    public static String proxyHost;
    public static String proxyPort;
    public static String proxyUser;
    public static String proxyPassword;

    public static String gameEntryCode = "";
    public static boolean allowBack = false;
    public static int count = 0;
    public static boolean allowBet = false;
    public static Duration timeLimit = Duration.ZERO;
    public static final ArrayList<GameTask> list = new ArrayList<>();
    public static final ArrayList<ArrayList<Integer>> fileIds = new ArrayList<>();
    private static volatile boolean started = false;
    private static int tickCount = 0;
    private static int lastTickCount = 0;
    private static final ConcurrentHashMap<Long, Integer> chatLevels = new ConcurrentHashMap<>();

    /**
     * Timer tick used when no save is running. It takes the shared lock so it cannot interleave
     * with NotifyTask or with code that holds the lock during a save.
     */
    static final class IdleCheckTask extends TimerTask {
        private IdleCheckTask() {}

        @Override
        public final void run() {
            synchronized (lock) {
                // While a save is in progress this tick is skipped; NotifyTask performs the tick
                // in that case.
                if (!saveInProgress) {
                    onTimerTick();
                }
            }
        }
    }

    /**
     * Timer task that finishes a pending save. Under the lock it uploads files and runs the tick,
     * then wakes every thread waiting on the lock.
     */
    static final class NotifyTask extends TimerTask {
        private NotifyTask() {}

        @Override
        public final void run() {
            synchronized (lock) {
                if (saveInProgress) {
                    uploadFiles(false);
                    onTimerTick();
                }
                // Called whether or not a save was pending, so a waiter is released even when
                // there was nothing to upload.
                lock.notifyAll();
            }
        }
    }

    /** Сортирует файлы по убыванию числа в имени (до последней точки). */
    static final class FileNameComparator implements Comparator {
        private FileNameComparator() {}

        /**
         * Parses the part of the name before the last dot. Example: "12.sav" gives 12, while
         * "auto.sav" gives 0 because the NumberFormatException is caught.
         */
        private static int parseLeadingNumber(String name) {
            int n;
            try {
                n = Integer.parseInt(name.substring(0, name.lastIndexOf('.')));
            } catch (NumberFormatException e) {
                n = 0;
            }
            return n;
        }

        @Override
        public final int compare(Object o1, Object o2) {
            File f1 = (File) o1;
            File f2 = (File) o2;
            // The arguments are reversed (f2 minus f1) so the order is descending. Example:
            // "3.sav" against "12.sav" gives 12 - 3 = 9 > 0, so "12.sav" sorts first.
            return parseLeadingNumber(f2.getName()) - parseLeadingNumber(f1.getName());
        }
    }

    public static final class MessageSender extends MenuBase {
        final ReplyKeyboardMarkup adminMainKeyboard;
        final ReplyKeyboardMarkup adminKeyboard;
        final ReplyKeyboardMarkup codesKeyboard;
        final InlineKeyboardMarkup adminInlineKeyboard;
        private InlineKeyboardMarkup cachedHelpMarkup;
        final InlineKeyboardMarkup contactMarkup;
        final ReplyKeyboardMarkup cancelKeyboard;
        private final ReplyKeyboardRemove removeKeyboard;
        private final ReplyKeyboardMarkup adminMarkup, captainMarkup;
        private final ReplyKeyboardMarkup codesBackMenu;
        private final InlineKeyboardMarkup acceptInlineMenu;
        final InlineKeyboardMarkup adminInlineMenu;
        private InlineKeyboardMarkup cachedLevelMarkup, hideLegendMarkup;
        private boolean cachedLevelFlag;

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

        /**
         * Handles inline button presses. The callback data prefix selects the action. Every path
         * ends by answering the callback query, including the early return, so the client stops
         * showing the button as pending.
         */
        private void onCallbackQuery(Update update) {
            /*Обработка нажатий кнопок*/
            Message msg = update.getCallbackQuery().getMessage();
            final Integer cbMsgId = msg.getMessageId();
            final String data = update.getCallbackQuery().getData();
            final Long ch = msg.getChatId();
            final StringBuilder list;

            // The chat's stored state. A chat with no state is not served; it only gets the
            // callback answered.
            final Integer team = (Integer) chatLevels.get(ch);

            if (team == null || data == null) {
                final AnswerCallbackQuery answer = new AnswerCallbackQuery();
                answer.setCallbackQueryId(update.getCallbackQuery().getId());
                send(ch, answer);
                return;
            }

            boolean teamNotFound = false;
            //состояния чата от 100 и выше - администраторские
            final boolean admin = team >= 100;

            if (data.equals("UT") || data.equals("RHN")) {
                final Team t = Team.findByChat(ch);
                if (t != null) {
                    showTeamMenu(ch, cbMsgId, t);
                } else {
                    teamNotFound = true;
                }
            } else if (data.equals("RH")) {
                final Team t = Team.findByChat(ch);
                if (t != null) {
                    final String addendum = t.pendingActionText();
                    // The pending action is shown only when betting is enabled, the chat is the
                    // captain's and there is an action; in every other case the plain team menu is
                    // shown.
                    if (allowBet && t.isCaptain(ch) && addendum != null) {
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
                final Team t = Team.findByChat(ch);
                if (t != null) {
                    // Only a captain can confirm, and only while betting is enabled. The menu is
                    // refreshed either way.
                    if (allowBet && t.isCaptain(ch)) t.confirmPendingAction(ch);
                    showTeamMenu(ch, cbMsgId, t);
                } else {
                    teamNotFound = true;
                }
            } else if (data.equals("SC")) {
                final Team t = Team.findByChat(ch);
                if (t != null) {
                        final EditMessageText text = new EditMessageText();
                        text.setChatId(ch);
                        text.setMessageId(cbMsgId);
                        text.setParseMode("HTML");
                        text.setText(t.codesText());
                        text.setReplyMarkup(hideLegendMarkup);
                        send(ch, text);
                    }
                 else {
                    teamNotFound = true;
                }
            } else if (data.equals("HC")) {
                final Team t = Team.findByChat(ch);
                if (t != null) {
                    final EditMessageText text = new EditMessageText();
                    text.setChatId(ch);
                    text.setMessageId(cbMsgId);
                    text.setParseMode("HTML");
                    text.setText(t.statusText());
                    text.setReplyMarkup(adminInlineMenu);
                    send(ch, text);
                } else {
                    teamNotFound = true;
                }
            } else if (data.equals("CL")) {
                // Legend text for the level view. allowBack switches its wording between codes and
                // answers.
                final String addendum = allowBack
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
                if (this.cachedLevelMarkup == null || !(this.cachedLevelFlag == allowBack)) {
                    List<List<InlineKeyboardButton>> keyboard = new ArrayList<>(1);
                    List<InlineKeyboardButton> row = new ArrayList<>(2);
                    InlineKeyboardButton button = new InlineKeyboardButton();
                    button.setText("Скрыть");
                    button.setCallbackData("HC");
                    row.add(button);
                    button = new InlineKeyboardButton();
                    button.setText((allowBack ? "Коды" : "Ответы"));
                    button.setCallbackData("SC");
                    row.add(button);
                    keyboard.add(row);
                    InlineKeyboardMarkup hide = new InlineKeyboardMarkup();
                    hide.setKeyboard(keyboard);
                    this.cachedLevelMarkup = hide;
                    this.cachedLevelFlag = allowBack;
                }
                text.setReplyMarkup(this.cachedLevelMarkup);
                send(ch, text);
            } else if (data.startsWith("AJ")) {
                try {
                    // The rest of the data after "AJ" is the joining player's chat id in
                    // hexadecimal. Example: "AJ1f" gives 31. A malformed id is caught below and
                    // only logged.
                    final Long t0 = Long.parseLong(data.substring(2), 16);
                    final Team t = Team.findByChat(ch);
                    if (t != null) {
                            final EditMessageText text = new EditMessageText();
                            text.setChatId(ch);
                            text.setMessageId(cbMsgId);
                            text.setParseMode("HTML");
                            final String playerName;
                        // Only the current captain may accept. Anyone else sees a notice instead.
                        if (t.isCaptain(ch)) {
                            if ((playerName = t.addPlayer(t0)) != null) {
                                text.setText("Игрок " + playerName + " добавлен в команду.");
                                // The player's chat moves to state 4 and gets the keyboard
                                // returned for it together with the welcome message.
                                final ReplyKeyboard bbm = setTeamState(t0, t, 4);
                                sendHtml(t0, "Вас приняли в команду "
                                        + t.getName() + '!', bbm);
                                t.onPlayerAdded(t0);
                                logger.info("Игрок " + playerName + " принят в команду "
                                        + t.getName());
                            } else {
                                // When the player cannot be added, the note is appended only if
                                // the message still ends with the request phrase. This stops a
                                // second press from appending the note twice; in that case the
                                // text stays null and nothing is sent.
                                final String msg8 = msg.getText(), needle = "на вступление в команду.";
                                final int index = msg8.lastIndexOf(needle);
                                if (index != -1) {
                                    final String s = msg8.substring(0, index + needle.length());
                                    if (s.length() == msg8.length()) {
                                        text.setText(s + "\n<b>Невозможно добавить игрока</b>");
                                        // The accept buttons are attached again so the captain can
                                        // retry.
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
                        // The text is set on every path except when the note was already present,
                        // so this skips a pointless edit.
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
                final ArrayList<String> list0 = Team.teamList();
                list = new StringBuilder();
                list.append("Участвуют следующие команды:");
                for (String s:list0) {
                    list.append("\n");
                    list.append(s);
                }
                if (!list.toString().equals(msg.getText())) {
                    // The extra capacity covers the added "<b>" and "</b>" tags, 7 characters.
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
                // The suffix after the three-letter prefix is tried as a team key first and then
                // as a team name.
                final String name = data.substring(3);
                Team team0 = Team.findByKey(name);
                if (team0 == null) {
                    team0 = Team.findByName(name);
                }
                if (team0 != null) {
                    final EditMessageText text = new EditMessageText();
                    text.setChatId(ch);
                    text.setMessageId(cbMsgId);
                    text.setParseMode("HTML");
                    text.setText(team0.statsText());
                    text.setReplyMarkup(teamMenuKeyboard(team0));
                    send(ch, text);
                } else {
                    teamNotFound = true;
                }
            } else if (data.startsWith("TSL") && admin) {
                final String name = data.substring(3);
                Team team0 = Team.findByKey(name);
                if (team0 == null) {
                    team0 = Team.findByName(name);
                }
                if (team0 != null) {
                    final EditMessageText text = new EditMessageText();
                    text.setChatId(ch);
                    text.setMessageId(cbMsgId);
                    text.setParseMode("HTML");
                    text.setText(team0.levelsText());
                    text.setReplyMarkup(teamMenuKeyboard(team0));
                    send(ch, text);
                } else {
                    teamNotFound = true;
                }
            } else if (data.startsWith("TMG") && admin) {
                // An admin who is already in a multi-step input state must finish it before
                // starting another.
                if (DurationUtil.isBusy(team)) {
                    sendHtml(ch, "Завершите предыдущее действие.", null);
                } else {
                    final String name = data.substring(3);
                    final Team team0;
                    if ((team0 = Team.findByKey(name)) != null) {
                        // The current state is saved in returnState so the chat can go back to it
                        // once the input is done. teamKey records which team the input is for.
                        final AdminState bbm = new AdminState();
                        bbm.returnState = team;
                        bbm.teamKey = name;
                        // State 115 waits for the text of a message to the team captain.
                        final ReplyKeyboard bb = setAdminState(ch, 115, bbm);
                        final SendMessage msg1 = new SendMessage();
                        msg1.setChatId(ch);
                        msg1.setReplyMarkup(bb);
                        msg1.setParseMode("HTML");
                        msg1.setText("Сообщение капитану команды <b>"
                                + team0.getName() + "</b>:");
                        send(ch, msg1);
                    } else {
                        teamNotFound = true;
                    }
                }
            } else if (data.startsWith("TBN") && admin) {
                if (DurationUtil.isBusy(team)) {
                    sendHtml(ch, "Завершите предыдущее действие.", null);
                } else {
                    final String name = data.substring(3);
                    final Team team0;
                    if ((team0 = Team.findByKey(name)) != null) {
                        final AdminState bbm = new AdminState();
                        bbm.returnState = team;
                        bbm.teamKey = name;
                        // State 118 waits for a bonus time in HH:MM or HH:MM:SS.
                        final ReplyKeyboard bb = setAdminState(ch, 118, bbm);
                        final SendMessage msg1 = new SendMessage();
                        msg1.setChatId(ch);
                        msg1.setReplyMarkup(bb);
                        msg1.setParseMode("HTML");
                        msg1.setText("Введите бонусное время команды <b>" +
                                team0.getName() + "</b> (формат ЧЧ:ММ или ЧЧ:ММ:СС):");
                        send(ch, msg1);
                    } else {
                        teamNotFound = true;
                    }
                }
            } else if (data.startsWith("TPN") && admin) {
                if (DurationUtil.isBusy(team)) {
                    sendHtml(ch, "Завершите предыдущее действие.", null);
                } else {
                    final String name = data.substring(3);
                    final Team team0;
                    if ((team0 = Team.findByKey(name)) != null) {
                        final AdminState bbm = new AdminState();
                        bbm.returnState = team;
                        bbm.teamKey = name;
                        // State 116 waits for a penalty time in the same format as the bonus.
                        final ReplyKeyboard bb = setAdminState(ch, 116, bbm);
                        final SendMessage msg1 = new SendMessage();
                        msg1.setChatId(ch);
                        msg1.setReplyMarkup(bb);
                        msg1.setParseMode("HTML");
                        msg1.setText("Введите штрафное время команды <b>"
                                + team0.getName() + "</b> (формат ЧЧ:ММ или ЧЧ:ММ:СС):");
                        send(ch, msg1);
                    } else {
                        teamNotFound = true;
                    }
                }
            } else if (data.startsWith("TCE") && admin) {
                if (DurationUtil.isBusy(team)) {
                    sendHtml(ch, "Завершите предыдущее действие.", null);
                } else {
                    final String name = data.substring(3);
                    final Team team0;
                    if ((team0 = Team.findByKey(name)) != null) {
                        final AdminState bbm = new AdminState();
                        bbm.returnState = team;
                        bbm.teamKey = name;
                        // State 120 waits for one or more codes entered on behalf of the team.
                        final ReplyKeyboard bb = setAdminState(ch, 120, bbm);
                        final SendMessage msg1 = new SendMessage();
                        msg1.setChatId(ch);
                        msg1.setReplyMarkup(bb);
                        msg1.setParseMode("HTML");
                        msg1.setText("Введите код(ы) команды <b>"
                                + team0.getName() + "</b>:");
                        send(ch, msg1);
                    } else {
                        teamNotFound = true;
                    }
                }
            } else if (data.startsWith("TDL") && admin) {
                final String name = data.substring(3);
                final Team team0;
                if ((team0 = Team.findByKey(name)) != null) {
                    final EditMessageText text = new EditMessageText();
                    text.setChatId(ch);
                    text.setMessageId(cbMsgId);
                    // Only a team that has not started may be deleted. The confirmation buttons
                    // carry the same key with the TDY or TDN prefix.
                    if (!team0.hasStarted()) {
                        text.setText("Удалить команду '" + team0.getName() + "' из игры?");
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
                if ((team0 = Team.findByKey(name)) != null) {
                    final ArrayList<String> code;
                    // Removing a team may return a list; when it is not null the entry code prompt
                    // is sent with it.
                    if ((code = Team.remove(team0, false)) != null) promptEntryCode(code);
                    final EditMessageText text = new EditMessageText();
                    text.setChatId(ch);
                    text.setMessageId(cbMsgId);
                    text.setText("Команда '" + team0.getName() + "' удалена.");
                    send(ch, text);
                } else {
                    teamNotFound = true;
                }
            } else if (data.startsWith("TDN") && admin) {
                // Declining the deletion returns to the team's action menu.
                final String name = data.substring(3);
                final Team team0;
                if ((team0 = Team.findByKey(name)) != null) {
                    final EditMessageText text = new EditMessageText();
                    text.setChatId(ch);
                    text.setMessageId(cbMsgId);
                    text.setText("Выберите действие для команды " + team0.getName() + ":");
                    text.setReplyMarkup(teamMenuKeyboard(team0));
                    send(ch, text);
                } else {
                    teamNotFound = true;
                }
            } else if (data.startsWith("LY") && admin) {
                try {
                    // Data format is "LY<player chat hex>;<player message hex>#...". The player
                    // chat id is read between the prefix and ";", and the message to reply to is
                    // read between ";" and "#".
                    final int j = data.indexOf(";"), k = data.indexOf("#");
                    final String teamId = data.substring(2, j), menuId = data.substring(j + 1, k);
                    final Long tid = Long.parseLong(teamId, 16);
                    final Integer mid = Integer.parseInt(menuId, 16);
                    if (Team.findByChat(tid) != null) {
                        final SendMessage msg3 = new SendMessage();
                        msg3.setChatId(tid);
                        // The "Да" answer is sent to the player as a reply to their original
                        // message.
                        msg3.setReplyToMessageId(mid);
                        msg3.setText("Да");
                        send(tid, msg3);
                        // The admin message text is rebuilt from its own layout. Everything up to
                        // the first "ы " is kept, the rest of that line is bolded, and the first
                        // quoted string after it is shown as the level name. Example: "Вопрос
                        // команды X\nУровень \"L\"" gives prefix "Вопрос команды ", bold "X" and
                        // level "L".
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
                    // Same layout as the LY branch; the player receives "Нет" instead.
                    int j = data.indexOf(";"), k = data.indexOf("#");
                    final String teamId = data.substring(2, j), menuId = data.substring(j + 1, k);
                    final Long tid = Long.parseLong(teamId, 16);
                    final Integer mid = Integer.parseInt(menuId, 16);
                    if (Team.findByChat(tid) != null) {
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
                if (DurationUtil.isBusy(team)) {
                    sendHtml(ch, "Завершите предыдущее действие.", null);
                } else {
                    try {
                        // Data format is "LA<player chat hex>;<player message hex>#<message hex>".
                        // The first two fields are stored in the admin state; the last one is the
                        // message the prompt replies to.
                        final int j = data.indexOf(";"), k = data.indexOf("#");
                        final String teamId = data.substring(2, j),
                                menuId = data.substring(j + 1, k), messageId = data.substring(k + 1);
                        final AdminState bbm = new AdminState();
                        bbm.returnState = team;
                        bbm.playerChatId = Long.parseLong(teamId, 16);
                        bbm.playerMessageId = Integer.parseInt(menuId, 16);
                        // The menu message id is kept so the pending result text can be applied to
                        // this message once the answer is entered.
                        bbm.menuMessageId = cbMsgId;
                        final Integer mid1 = Integer.parseInt(messageId, 16);
                        if (Team.findByChat(Long.valueOf(bbm.playerChatId)) != null) {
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
                            // The rebuilt header is stored instead of sent; it is used after the
                            // admin types the detailed answer.
                            bbm.resultText = B.toString();
                            // State 105 waits for the admin's free-text answer to the player.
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
            // Any branch that could not find its team replaces the pressed message with a notice
            // instead of leaving stale buttons.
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
            // Replaces the pressed message in place with the team's menu text and its
            // chat-specific keyboard.
            final EditMessageText text = new EditMessageText();
            text.setChatId(ch);
            text.setMessageId(msgId);
            text.setParseMode("HTML");
            text.setText(team.menuText());
            text.setReplyMarkup(team.menuKeyboard(ch));
            send(ch, text);
        }
    }
}
