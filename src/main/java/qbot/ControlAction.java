/*
 * Pairs one action kind from a fixed set of load and reload actions with its Task. Both are set
 * once, in the package-private constructor.
 */
package qbot;

public final class ControlAction{

public enum Actions{
LOAD_ENTRYCODES,
LOAD_MANAGERS,
LOAD_FIDS,
LOAD_SCRIPT,
LOAD_SAVE,
RELOAD_SCRIPT
}

private final Actions action;
private final Task task;

ControlAction(Actions action,Task task){
this.action=action;
this.task=task;
}

public final Actions getAction(){
return action;
}

public final Task getTask(){
return task;
}

}
