/*
 * Holds one stage of a level: plain, bonus and hint codes, an optional start code, a task, a reply
 * keyboard, two auto codes, and optional timeout, close bonus, close penalty, timeout bonus and
 * timeout penalty Durations. The add and set methods fill it, Menu.addStage gives it its position,
 * and the lookup methods match a player's text ignoring case. The code, keyboard and lookup logic
 * repeats Menu's, except that validateCodes here prints nothing.
 */
package qbot;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.telegram.telegrambots.meta.api.objects.replykeyboard.ReplyKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.KeyboardRow;

public final class Stage{

private final ArrayList<String> codes = new ArrayList<>();
private final ArrayList<Menu.TimedCode> bonusCodes = new ArrayList<>();
private final ArrayList<Menu.HintCode> hintCodes = new ArrayList<>();
private final HashMap<String,String> labels = new HashMap<>();
private ArrayList<String> keyboardLabels;
private ConfigParser task;
private Duration timeout = null;
private Duration closeBonus = null;
private Duration closePenalty = null;
private Duration timeoutPenalty = null;
private Duration timeoutBonus = null;
private int codeCount = 0;
private String startCode;
private String closeAutoCode;
private String timeoutAutoCode;
/**
 * Stays zero until Menu.addStage sets the stage's 1-based position through setIndex.
 */
private int index;
private ReplyKeyboardMarkup keyboard;
private boolean headerShown = true;

/**
 * Runs the same exact, case-sensitive duplicate test as Menu.validateCodes over plain, bonus and
 * hint codes, but only returns false without naming the code. Example: codes [X] with hint codes
 * [X] give false, while [X] with [x] give true.
 */
public final boolean validateCodes(){
ArrayList<String> all = new ArrayList<>(codes.size()+bonusCodes.size()+hintCodes.size());
all.addAll(codes);
for(Menu.TimedCode tc:bonusCodes)
all.add(tc.code);
for(Menu.HintCode l:hintCodes)
all.add(l.code);
boolean valid=true;
for(int i=0;i<all.size();i++){
String ci = all.get(i);
for(int j=i+1;j<all.size();j++){
String cj = all.get(j);
if(ci.equals(cj)) valid=false;
}
}
return valid;
}

/**
 * Resets codeCount to the list size, so setCodeCount must come after the last addCode for its
 * value to hold.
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
 * An empty start code still counts as one here, unlike Task.hasMessage.
 */
public final boolean hasStartCode(){
return startCode!=null;
}

/**
 * A stage with no start code never matches, including when the argument is null.
 */
public final boolean matchesStartCode(String code){
return startCode!=null&&startCode.equalsIgnoreCase(code);
}

/**
 * Scans the plain codes ignoring case; a null argument never matches.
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

public final Menu.HintCode findHintCode(String code){
int len = hintCodes.size();
Menu.HintCode l2;
String ec;
for(int i=0;i<len;i++){
l2 = hintCodes.get(i);
ec = l2.code;
if(ec.equalsIgnoreCase(code)) return l2;
}
return null;
}

/**
 * Returns the first bonus code equal to the text ignoring case, or null if there is none.
 * findHintCode does the same over the hint codes.
 */
public final Menu.TimedCode findBonusCode(String code){
int len = bonusCodes.size();
Menu.TimedCode tcl;
String ec;
for(int i=0;i<len;i++){
tcl = bonusCodes.get(i);
ec = tcl.code;
if(ec.equalsIgnoreCase(code)) return tcl;
}
return null;
}

public final void setTimeout(Duration timeout){
this.timeout=timeout;
}

public final Duration getTimeout(){
return timeout;
}

public final void addBonusCode(String code, Duration bonus){
bonusCodes.add(new Menu.TimedCode(code,bonus));
}

public final void addHintCode(String code, ConfigParser message, Duration bonus, boolean textCode){
hintCodes.add(new Menu.HintCode(code,message,bonus,textCode));
}

public final void setTask(ConfigParser task){
this.task = task;
}

public final ConfigParser getTask(){
return task;
}

/**
 * True once setTask has received a non-null parser.
 */
public final boolean hasTask(){
return task!=null;
}

/**
 * Names keep their call order for buildKeyboard, and the label falls back to the name.
 */
public final void addButton(String name, String label){
if(keyboardLabels==null) keyboardLabels = new ArrayList<>();
keyboardLabels.add(name);
labels.put(name,(label==null)?name:label);
}

/**
 * Puts one button on each row, then drops the name list. A second call with no new addButton calls
 * keeps the current keyboard, and buttons added later replace it entirely on the next build.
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

public final void setStartCode(String startCode){
this.startCode = startCode;
}

public final String getCloseAutoCode(){
return closeAutoCode;
}

public final void setCloseAutoCode(String closeAutoCode){
this.closeAutoCode = closeAutoCode;
}

public final String getTimeoutAutoCode(){
return timeoutAutoCode;
}

public final void setTimeoutAutoCode(String timeoutAutoCode){
this.timeoutAutoCode = timeoutAutoCode;
}

public final void setIndex(int index){
this.index = index;
}

public final int getIndex(){
return index;
}

public final void setCloseBonus(Duration closeBonus){
this.closeBonus = closeBonus;
}

public final Duration getCloseBonus(){
return closeBonus;
}

public final void setTimeoutPenalty(Duration timeoutPenalty){
this.timeoutPenalty = timeoutPenalty;
}

public final Duration getTimeoutPenalty(){
return timeoutPenalty;
}

public final void setClosePenalty(Duration closePenalty){
this.closePenalty = closePenalty;
}

public final Duration getClosePenalty(){
return closePenalty;
}

public final void setTimeoutBonus(Duration timeoutBonus){
this.timeoutBonus = timeoutBonus;
}

public final Duration getTimeoutBonus(){
return timeoutBonus;
}

public final void setHeaderShown(boolean headerShown){
this.headerShown = headerShown;
}

public final boolean isHeaderShown(){
return headerShown;
}

}
