/*
 * Holds one level's configuration: plain, bonus, hint and hidden codes, ordered stages, a task,
 * three hints each with a delay, timeout settings, an optional code prefix and a reply keyboard.
 * The add and set methods fill it, then buildKeyboard, trimStages and validateCodes finish the
 * setup. At play time the lookup methods compare a player's text with each code list, ignoring
 * case.
 */
package qbot;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.telegram.telegrambots.meta.api.objects.replykeyboard.ReplyKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.KeyboardRow;

public final class Menu{

private final ArrayList<String> codes = new ArrayList<>();
private final ArrayList<TimedCode> bonusCodes = new ArrayList<>();
private final ArrayList<HintCode> hintCodes = new ArrayList<>();
private final ArrayList<String> hiddenCodes = new ArrayList<>();
private final ArrayList<Stage> stages = new ArrayList<>();
private final HashMap<String,String> labels = new HashMap<>();
private ArrayList<String> keyboardLabels;
private String title;
private boolean timeCounted = true;
private boolean logicQuestions = false;
private ConfigParser task;
private ConfigParser hint1;
private ConfigParser hint2;
private ConfigParser hint3;
private Duration timeout = null;
private Duration hint1Delay;
private Duration hint2Delay;
private Duration hint3Delay;
private Duration timeoutPenalty;
private int codeCount = 0;
private ReplyKeyboardMarkup keyboard;
private String prefix = null;
private boolean headerShown = true;

public static final class TimedCode{

public String code;
public Duration bonus;

public TimedCode(String code,Duration bonus){
this.code=code;
this.bonus=bonus;
}
}

public static final class HintCode{

public String code;
public Duration bonus;
public ConfigParser message;
public boolean textCode;

public HintCode(String code, ConfigParser message, Duration bonus, boolean textCode){
this.code = code;
this.message = message;
this.bonus = bonus;
this.textCode = textCode;
}
}

/**
 * Checks plain, bonus and hint codes together for exact, case-sensitive duplicates, so 'abc' and
 * 'ABC' pass, and hidden codes are not checked. A warning is printed for each equal pair. Example:
 * codes [A, B] and bonus codes [B] give the list [A, B, B]. Only positions 1 and 2 match, so one
 * warning is printed and the method returns false. A code listed three times gives three warnings.
 */
public final boolean validateCodes(){
ArrayList<String> all = new ArrayList<>(codes.size()+bonusCodes.size()+hintCodes.size());
all.addAll(codes);
for(TimedCode tc:bonusCodes)
all.add(tc.code);
for(HintCode l:hintCodes)
all.add(l.code);
boolean valid=true;
for(int i=0;i<all.size();i++){
String ci = all.get(i);
for(int j=i+1;j<all.size();j++){
String cj = all.get(j);
if(ci.equals(cj)){
System.out.println(new StringBuilder().append("ВНИМАНИЕ! код '").append(ci).append("' уровня '").append(title).append("' дублируется.").toString());
valid=false;
}
}
}
return valid;
}

public final void setTimeoutPenalty(Duration timeoutPenalty){
this.timeoutPenalty=timeoutPenalty;
}

public final Duration getTimeoutPenalty(){
return timeoutPenalty;
}

/**
 * Each call resets codeCount to the list size, so a value passed to setCodeCount only holds if it
 * comes after the last addCode.
 */
public final void addCode(String code){
codes.add(code);
codeCount = codes.size();
}

public final void setCodeCount(int codeCount){
this.codeCount=codeCount;
}

public final int getCodeCount(){
return codeCount;
}

/**
 * Compares ignoring case. A null argument matches nothing, because equalsIgnoreCase returns false
 * for null.
 */
public final boolean hasCode(String code){
String ec;
int len=codes.size();
for(int i=0;i<len;i++){
ec = codes.get(i);
if(ec.equalsIgnoreCase(code)) return true;
}
return false;
}

/**
 * Returns the first hint code equal to the text ignoring case, or null if there is none.
 * findBonusCode works the same way over the bonus codes.
 */
public final HintCode findHintCode(String code){
int len = hintCodes.size();
HintCode l2;
String ec;
for(int i=0;i<len;i++){
l2 = hintCodes.get(i);
ec = l2.code;
if(ec.equalsIgnoreCase(code)) return l2;
}
return null;
}

public final TimedCode findBonusCode(String code){
int len = bonusCodes.size();
TimedCode tcl;
String ec;
for(int i=0;i<len;i++){
tcl = bonusCodes.get(i);
ec = tcl.code;
if(ec.equalsIgnoreCase(code)) return tcl;
}
return null;
}

public final boolean hasHiddenCode(String code){
String hc;
int len=hiddenCodes.size();
for(int i=0;i<len;i++){
hc = hiddenCodes.get(i);
if(hc.equalsIgnoreCase(code)) return true;
}
return false;
}

public final void setTitle(String title){
this.title = title;
}

public final String getTitle(){
return title;
}

public final void setTimeout(Duration timeout){
this.timeout = timeout;
}

public final Duration getTimeout(){
return timeout;
}

public final void setTimeCounted(boolean timeCounted){
this.timeCounted = timeCounted;
}

public final boolean isTimeCounted(){
return timeCounted;
}

public final void setLogicQuestions(boolean logicQuestions){
this.logicQuestions = logicQuestions;
}

public final boolean hasLogicQuestions(){
return logicQuestions;
}

public final void addBonusCode(String code, Duration bonus){
bonusCodes.add(new TimedCode(code,bonus));
}

public final void addHintCode(String code, ConfigParser message, Duration bonus, boolean textCode){
hintCodes.add(new HintCode(code,message,bonus,textCode));
}

public final void addHiddenCode(String code){
hiddenCodes.add(code);
}

/**
 * The index is the list size after adding, so stages are numbered from 1 in the order they are
 * added. getStage undoes this shift.
 */
public final void addStage(Stage stage){
stages.add(stage);
stage.setIndex(stages.size());
}

public final void trimStages(){
stages.trimToSize();
}

public final ArrayList<Stage> getStages(){
return stages;
}

/**
 * Takes a 1-based index. With three stages, getStage(1) returns the first stage, while 0 and 4
 * return null instead of throwing.
 */
public final Stage getStage(int idx){
idx--;
if(idx>=0&&idx<stages.size()) return stages.get(idx);
return null;
}

public final void setTask(ConfigParser task){
this.task = task;
}

public final ConfigParser getTask(){
return task;
}

/**
 * Names are kept in call order for buildKeyboard, and the label defaults to the name. A repeated
 * name appears twice on the keyboard, and its later label replaces the earlier one.
 */
public final void addButton(String name, String label){
if(keyboardLabels==null) keyboardLabels = new ArrayList<>();
keyboardLabels.add(name);
labels.put(name,(label==null)?name:label);
}

/**
 * Puts each collected name on its own row, then discards the list, so calling this again changes
 * nothing. Buttons added after a build start a new list, which replaces the whole keyboard on the
 * next build, while the labels stay in the map.
 */
public final void buildKeyboard(){
if(keyboardLabels==null) return;
KeyboardRow row;
List<KeyboardRow> rows = new ArrayList<>();
for(String s:keyboardLabels){
row = new KeyboardRow();
row.add(s);
rows.add(row);
}
keyboard = new ReplyKeyboardMarkup();
keyboard.setKeyboard(rows);
keyboard.setResizeKeyboard(true);
keyboardLabels = null;
}

public final boolean hasKeyboard(){
return keyboard!=null;
}

public final ReplyKeyboardMarkup getKeyboard(){
return keyboard;
}

public final String getLabel(String name){
return labels.get(name);
}

public final void setHint1(ConfigParser hint, Duration delay){
hint1 = hint;
hint1Delay = delay;
}

public final void setHint2(ConfigParser hint, Duration delay){
hint2 = hint;
hint2Delay = delay;
}

public final void setHint3(ConfigParser hint, Duration delay){
hint3 = hint;
hint3Delay = delay;
}

public final ConfigParser getHint1(){
return hint1;
}

public final ConfigParser getHint2(){
return hint2;
}

public final ConfigParser getHint3(){
return hint3;
}

public final Duration getHint1Delay(){
return hint1Delay;
}

public final Duration getHint2Delay(){
return hint2Delay;
}

public final Duration getHint3Delay(){
return hint3Delay;
}

public final void setPrefix(String prefix){
this.prefix = prefix;
}

/**
 * With no prefix of its own, every value matches. Otherwise the argument must start with that
 * prefix, case-sensitively: for prefix 'AB', 'AB12' matches but 'ab12' and null do not.
 */
public final boolean matchesPrefix(String prefix){
if(this.prefix==null) return true;
if(prefix==null) return false;
return prefix.startsWith(this.prefix);
}

public final void setHeaderShown(boolean headerShown){
this.headerShown = headerShown;
}

public final boolean isHeaderShown(){
return headerShown;
}

}
