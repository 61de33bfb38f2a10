/*
 * Holds an admin's session fields: chat and message ids, menu text, a code prefix, a team id and a
 * duration. Serialization is done by hand, and readObject must read the fields in the same order
 * that writeObject writes them. A field added to one method needs the matching call at the same
 * position in the other, or stored data is read into the wrong fields or fails.
 */
package qbot;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.time.Duration;

public class AdminState implements Serializable{

private static final long serialVersionUID = -1294590120907058165L;

public int returnState = 100;
public long playerChatId;
public int playerMessageId, menuMessageId;
public String menuText, codePrefix, teamHexId;
public Duration duration;

private void writeObject(ObjectOutputStream stream) throws IOException{
stream.writeInt(returnState);
stream.writeLong(playerChatId);
stream.writeInt(playerMessageId);
stream.writeInt(menuMessageId);
stream.writeObject(menuText);
stream.writeObject(codePrefix);
stream.writeObject(teamHexId);
stream.writeObject(duration);
}

private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException{
returnState = stream.readInt();
playerChatId = stream.readLong();
playerMessageId = stream.readInt();
menuMessageId = stream.readInt();
menuText = (String)stream.readObject();
codePrefix = (String)stream.readObject();
teamHexId = (String)stream.readObject();
duration = (Duration)stream.readObject();
}

}
