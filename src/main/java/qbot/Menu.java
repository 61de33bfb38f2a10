package qbot;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.telegram.telegrambots.meta.api.objects.replykeyboard.ReplyKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.KeyboardRow;

public final class Menu{

private final ArrayList<String> codes = new ArrayList<>();
private final ArrayList<TimedCode> timedCodes = new ArrayList<>();
private final ArrayList<Level2> levels = new ArrayList<>();
private final ArrayList<String> hiddenCodes = new ArrayList<>();
private final ArrayList<Stage> stages = new ArrayList<>();
private final HashMap<String,String> labels = new HashMap<>();
private ArrayList<String> keyboardLabels;
private String title;
private boolean enabled = true;
private boolean locked = false;
private ConfigParser onEnter;
private ConfigParser warnAction;
private ConfigParser kickAction;
private ConfigParser banAction;
private Duration timeout = null;
private Duration warnDelay;
private Duration kickDelay;
private Duration banDelay;
private Duration limit;
private int codeCount = 0;
private ReplyKeyboardMarkup keyboard;
private String prefix = null;
private boolean active = true;

public static final class TimedCode{

public String code;
public Duration duration;

public TimedCode(String code,Duration duration){
this.code=code;
this.duration=duration;
}
}

public static final class Level2{

public String code;
public Duration duration;
public ConfigParser action;
public boolean hidden;

public Level2(String code, ConfigParser action, Duration duration, boolean hidden){
this.code = code;
this.action = action;
this.duration = duration;
this.hidden = hidden;
}
}

/**
 * Checks for exact-case duplicates across plain, timed and level codes; lookups ignore case, so
 * codes differing only in case pass here but shadow each other later.
 */
public final boolean validateCodes(){
ArrayList<String> all = new ArrayList<>(codes.size()+timedCodes.size()+levels.size());
all.addAll(codes);
for(TimedCode tc:timedCodes)
all.add(tc.code);
for(Level2 l:levels)
all.add(l.code);
boolean valid=true;
// Pairwise scan is quadratic in the number of codes, and every duplicate pair is reported, so a
// code repeated three times prints three warnings.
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

public final void setLimit(Duration limit){
this.limit=limit;
}

public final Duration getLimit(){
return limit;
}

/**
 * Adding a code resets codeCount to the list size, overwriting any earlier setCodeCount; call
 * setCodeCount after all codes are added.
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
 * Case-insensitive match; a null argument never matches and returns false.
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

public final Level2 findLevel(String code){
int len = levels.size();
Level2 l2;
String ec;
for(int i=0;i<len;i++){
l2 = levels.get(i);
ec = l2.code;
if(ec.equalsIgnoreCase(code)) return l2;
}
return null;
}

public final TimedCode findTimedCode(String code){
int len = timedCodes.size();
TimedCode tcl;
String ec;
for(int i=0;i<len;i++){
tcl = timedCodes.get(i);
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

public final void setEnabled(boolean enabled){
this.enabled = enabled;
}

public final boolean isEnabled(){
return enabled;
}

public final void setLocked(boolean locked){
this.locked = locked;
}

public final boolean isLocked(){
return locked;
}

public final void addTimedCode(String code, Duration duration){
timedCodes.add(new TimedCode(code,duration));
}

public final void addLevel(String code, ConfigParser action, Duration duration, boolean hidden){
levels.add(new Level2(code,action,duration,hidden));
}

public final void addHiddenCode(String code){
hiddenCodes.add(code);
}

/**
 * Stage indices are 1-based: the first stage added gets index 1, matching getStage.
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
 * Takes the 1-based stage index; 0 or anything past the size returns null rather than throwing.
 */
public final Stage getStage(int idx){
idx--;
if(idx>=0&&idx<stages.size()) return stages.get(idx);
return null;
}

public final void setOnEnter(ConfigParser action){
onEnter = action;
}

public final ConfigParser getOnEnter(){
return onEnter;
}

/**
 * A null label falls back to the button name; re-adding a name overwrites its label but adds a
 * second button.
 */
public final void addButton(String name, String label){
if(keyboardLabels==null) keyboardLabels = new ArrayList<>();
keyboardLabels.add(name);
labels.put(name,(label==null)?name:label);
}

/**
 * Puts each button on its own row; clearing keyboardLabels afterwards makes a second call a no-op,
 * and buttons added later start a fresh keyboard on the next call.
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

public final void setWarning(ConfigParser action, Duration delay){
warnAction = action;
warnDelay = delay;
}

public final void setKick(ConfigParser action, Duration delay){
kickAction = action;
kickDelay = delay;
}

public final void setBan(ConfigParser action, Duration delay){
banAction = action;
banDelay = delay;
}

public final ConfigParser getWarnAction(){
return warnAction;
}

public final ConfigParser getKickAction(){
return kickAction;
}

public final ConfigParser getBanAction(){
return banAction;
}

public final Duration getWarnDelay(){
return warnDelay;
}

public final Duration getKickDelay(){
return kickDelay;
}

public final Duration getBanDelay(){
return banDelay;
}

public final void setPrefix(String prefix){
this.prefix = prefix;
}

/**
 * With no prefix set every input matches; otherwise a null input never matches. For prefix "ab",
 * "abc" matches and "xab" does not.
 */
public final boolean matchesPrefix(String prefix){
if(this.prefix==null) return true;
if(prefix==null) return false;
return prefix.startsWith(this.prefix);
}

public final void setActive(boolean active){
this.active = active;
}

public final boolean isActive(){
return active;
}

}
