package qbot;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.telegram.telegrambots.meta.api.objects.replykeyboard.ReplyKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.KeyboardRow;

public final class Stage{

private final ArrayList<String> codes = new ArrayList<>();
private final ArrayList<Menu.TimedCode> timedCodes = new ArrayList<>();
private final ArrayList<Menu.Level2> levels = new ArrayList<>();
private final HashMap<String,String> labels = new HashMap<>();
private ArrayList<String> keyboardLabels;
private ConfigParser action;
private Duration limit = null;
private Duration warnDelay = null;
private Duration kickDelay = null;
private Duration banDelay = null;
private Duration timeout = null;
private int codeCount = 0;
private String name;
private String text;
private String hint;
private int index;
private ReplyKeyboardMarkup keyboard;
private boolean active = true;

/**
 * Same duplicate check as in Menu but silent; exact-case only, while lookups ignore case.
 */
public final boolean validateCodes(){
ArrayList<String> all = new ArrayList<>(codes.size()+timedCodes.size()+levels.size());
all.addAll(codes);
for(Menu.TimedCode tc:timedCodes)
all.add(tc.code);
for(Menu.Level2 l:levels)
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
 * Resets codeCount to the list size, overwriting an earlier setCodeCount.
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
 * An empty name still counts as a name here, unlike Task.hasName.
 */
public final boolean hasName(){
return name!=null;
}

/**
 * A stage with no name never matches, including when the argument is null.
 */
public final boolean matchesName(String name){
return this.name!=null&&this.name.equalsIgnoreCase(name);
}

/**
 * Case-insensitive; a null argument returns false.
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

public final Menu.Level2 findLevel(String code){
int len = levels.size();
Menu.Level2 l2;
String ec;
for(int i=0;i<len;i++){
l2 = levels.get(i);
ec = l2.code;
if(ec.equalsIgnoreCase(code)) return l2;
}
return null;
}

public final Menu.TimedCode findTimedCode(String code){
int len = timedCodes.size();
Menu.TimedCode tcl;
String ec;
for(int i=0;i<len;i++){
tcl = timedCodes.get(i);
ec = tcl.code;
if(ec.equalsIgnoreCase(code)) return tcl;
}
return null;
}

public final void setLimit(Duration limit){
this.limit=limit;
}

public final Duration getLimit(){
return limit;
}

public final void addTimedCode(String code, Duration duration){
timedCodes.add(new Menu.TimedCode(code,duration));
}

public final void addLevel(String code, ConfigParser action, Duration duration, boolean hidden){
levels.add(new Menu.Level2(code,action,duration,hidden));
}

public final void setAction(ConfigParser action){
this.action = action;
}

public final ConfigParser getAction(){
return action;
}

public final boolean hasAction(){
return action!=null;
}

/**
 * A null label falls back to the name; repeated names add duplicate buttons but keep only the last
 * label.
 */
public final void addButton(String name, String label){
if(keyboardLabels==null) keyboardLabels = new ArrayList<>();
keyboardLabels.add(name);
labels.put(name,(label==null)?name:label);
}

/**
 * One button per row; the label list is dropped after building, so later calls without new buttons
 * change nothing.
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

public final void setName(String name){
this.name = name;
}

public final String getText(){
return text;
}

public final void setText(String text){
this.text = text;
}

public final String getHint(){
return hint;
}

public final void setHint(String hint){
this.hint = hint;
}

/**
 * Set by Menu.addStage as a 1-based position.
 */
public final void setIndex(int index){
this.index = index;
}

public final int getIndex(){
return index;
}

public final void setWarnDelay(Duration delay){
this.warnDelay = delay;
}

public final Duration getWarnDelay(){
return warnDelay;
}

public final void setBanDelay(Duration delay){
this.banDelay = delay;
}

public final Duration getBanDelay(){
return banDelay;
}

public final void setKickDelay(Duration delay){
this.kickDelay = delay;
}

public final Duration getKickDelay(){
return kickDelay;
}

public final void setTimeout(Duration timeout){
this.timeout = timeout;
}

public final Duration getTimeout(){
return timeout;
}

public final void setActive(boolean active){
this.active = active;
}

public final boolean isActive(){
return active;
}

}
