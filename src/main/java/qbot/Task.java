package qbot;

/**
 * Base for runnable jobs with an optional message and log.
 */
abstract class Task implements Runnable{
private String message;
private String log;

public final void setMessage(String message){
this.message=message;
}

public final void setLog(String log){
this.log=log;
}

public final String getMessage(){
return message;
}

public final String getLog(){
return log;
}

/**
 * An empty message counts as no message.
 */
public final boolean hasMessage(){
if(message==null||message.isEmpty()) return false;
return true;
}

public final boolean hasLog(){
if(log==null||log.isEmpty()) return false;
return true;
}

}
