/*
 * Walks a list of strings forward and skips disabled items. Slices share the same Item objects, so
 * skipCurrent in a slice also hides that item from the parent cursor. position is the index last
 * read, and mark is a saved position: commit returns position to mark, and rollback sets mark to
 * the current position.
 */
package qbot;

import java.util.List;

public final class StepCursor{

static final class Item{
public String value;
public int index;
public boolean enabled;

public Item(String v, int i){
value=v;
index=i;
enabled=true;
}
}

private final Item[] items;
private final int start;
private final int end;
private int position=-1;
private int mark=-1;

public StepCursor(List<String> values){
items = new Item[values.size()];
start = -1;
end = values.size();
for(int i=0;i<values.size();i++){
items[i] = new Item(values.get(i),i);
}
}

private StepCursor(Item[] i, int s, int e){
position = s;
mark = s;
start = s;
end = e;
items = i;
}

public final void commit(){
position=mark;
}

public final void rollback(){
mark=position;
}

/**
 * Both bounds are exclusive, because next increments position before reading. For example,
 * slice(1,4) over five values yields items 2 and 3. Equal bounds, or bounds outside this cursor,
 * return null.
 */
public final StepCursor slice(int s, int e){
if(s<start||e>end||e<s) return null;
int size=e-s;
if(size<=0) return null;
return new StepCursor(items, s, e);
}

public final void skipCurrent(){
items[position].enabled=false;
}

/**
 * Returns null at the end; null values are passed over as well.
 */
public final String next(){
Item item;
String v=null;
while(v==null&&position+1<end){
item = items[++position];
if(item.enabled) v=item.value;
}
return v;
}

public final String nextAny(){
Item item;
String v=null;
while(v==null&&position+1<end){
item = items[++position];
v=item.value;
}
return v;
}

public final int currentIndex(){
return items[position].index;
}

public final int getStart(){
return start;
}

}
