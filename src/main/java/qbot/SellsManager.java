package qbot;

import java.io.Serializable;

/**
 * A sales manager of managers.cfg: logs in with the password and hands out the entry codes that
 * start with the code prefix.
 */
public class SellsManager implements Serializable{

/**
 * A fixed id keeps managers serialized earlier readable after compatible changes to this class.
 */
private static final long serialVersionUID = 1L;

private final String name;
private final String password;
private final String codePrefix;

/**
 * Stores the values as given; checking them is left to whoever builds the manager.
 */
public SellsManager(String name, String password, String codePrefix){
this.name=name;
this.password=password;
this.codePrefix=codePrefix;
}

public final String getName(){
return name;
}

public final String getPassword(){
return password;
}

public final String getCodePrefix(){
return codePrefix;
}

}
