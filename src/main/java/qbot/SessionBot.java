package qbot;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.telegram.telegrambots.bots.TelegramLongPollingBot;

@SuppressWarnings("deprecation")
public abstract class SessionBot extends TelegramLongPollingBot{

static final class Session{
private final ConcurrentLinkedQueue<Object> pending = new ConcurrentLinkedQueue<>();
private final Long chatId;
private long lastAccess;
private volatile long lastUpdate;

public Session(Long chatId){
this.chatId = chatId;
}

public final synchronized void enqueue(Object update){
pending.add(update);
lastUpdate = System.currentTimeMillis();
}

// 3: ready to deliver, 2: idle too long, 1: waiting for the delay, 0: nothing pending
public final synchronized int checkStatus(long accessTime){

long diff = accessTime-lastAccess;
boolean isPendingEmpty = pending.isEmpty();
if(!isPendingEmpty&&diff>1000L) return 3;
if(diff>300000L) return 2;
if(isPendingEmpty) return 0;
return 1;

}

public final synchronized Object take(long accessTime){
lastAccess = accessTime;
return pending.poll();
}

public final long getLastUpdate(){
return lastUpdate;
}

public final Long getChatId(){
return chatId;
}

}

final class SessionSweeper extends TimerTask{

private SessionBot bot;

private SessionSweeper(){
bot = SessionBot.this;
}

@Override
public final void run(){
// The flag is cleared before scanning, so an enqueue during the scan sets it again and the next
// tick runs.
if(!bot.dirty.getAndSet(false)) return;
boolean dirty = false;
Session session;
int status;
Iterator<Map.Entry<Long, Session>> it;
long accessTime = System.currentTimeMillis();
bot.expired.clear();
Session oldest = null;
long oldestTime = Long.MAX_VALUE;
it = bot.sessions.entrySet().iterator();
while(it.hasNext()){
session=it.next().getValue();
status = session.checkStatus(accessTime);
// Status 1 keeps the sweeper running until the delay passes; status 0 lets it go idle.
if(status==3){
bot.expired.add(session);
dirty=true;
}
else if(status==1){
dirty=true;
}
else if(status==2){
// removed only while still idle: an update enqueued since the check keeps the session
bot.sessions.computeIfPresent(session.getChatId(),(id,s)->s.checkStatus(accessTime)==2?null:s);
}
}
if(dirty) bot.dirty.set(true);
// Of all ready sessions, only the one whose latest update is oldest is handled per tick, so at
// most one update is delivered every 33 ms.
for(int i=0;i<bot.expired.size();i++){
session = bot.expired.get(i);
long t = session.getLastUpdate();
if(t<oldestTime){
oldestTime=t;
oldest=session;
}
}
if(oldest==null) return;
Object data = oldest.take(accessTime);
// send runs on the single timer thread; a slow handler delays every other chat, and an exception
// is caught here, since one that left run would cancel the timer for every chat.
try{
bot.send(oldest.getChatId(),data);
}
catch(RuntimeException e){
Qbot.logger.error("Stacktrace:",e);
}
}

}

private final Timer timer = new Timer(true);
private final ConcurrentHashMap<Long,Session> sessions = new ConcurrentHashMap<>(32,0.75f,1);
private final ArrayList<Session> expired = new ArrayList<>();
private final AtomicBoolean dirty = new AtomicBoolean(false);

protected SessionBot(){
super();
// Runs the sweeper every 33 ms on a daemon thread, so it does not keep the JVM alive.
timer.schedule(new SessionSweeper(),33,33);
}

public abstract void send(Long chatId, Object data);

public final void stop(){
timer.cancel();
}

/**
 * compute is atomic for the chat: two first updates at once make one session, and the sweeper does
 * not remove a session while an update is added to it.
 */
public final void enqueue(Long chatId, Object update){
sessions.compute(chatId,(id,session)->{
if(session==null) session = new Session(id);
session.enqueue(update);
return session;
});
dirty.set(true);
}

}
