package qbot;

/**
 * Base for runnable jobs with an optional name and description.
 */
abstract class Task implements Runnable{
private String name;
private String description;

public final void setName(String name){
this.name=name;
}

public final void setDescription(String description){
this.description=description;
}

public final String getName(){
return name;
}

public final String getDescription(){
return description;
}

/**
 * An empty name counts as no name.
 */
public final boolean hasName(){
if(name==null||name.isEmpty()) return false;
return true;
}

public final boolean hasDescription(){
if(description==null||description.isEmpty()) return false;
return true;
}

}
