package qbot;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.time.Duration;

public class AdminState implements Serializable{

private static final long serialVersionUID = -1294590120907058165L;

public int threshold = 100;
public long lastTime;
public int count, level;
public String name, title, text;
public Duration timeout;

/**
 * Custom serialization writes fields in a fixed order; readObject must read them back in exactly
 * this order and types, or older saved states will fail to load.
 */
private void writeObject(ObjectOutputStream stream) throws IOException{
stream.writeInt(threshold);
stream.writeLong(lastTime);
stream.writeInt(count);
stream.writeInt(level);
stream.writeObject(name);
stream.writeObject(title);
stream.writeObject(text);
stream.writeObject(timeout);
}

/**
 * Mirrors writeObject field for field; a stream written before a field was added ends early here
 * and throws.
 */
private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException{
threshold = stream.readInt();
lastTime = stream.readLong();
count = stream.readInt();
level = stream.readInt();
name = (String)stream.readObject();
title = (String)stream.readObject();
text = (String)stream.readObject();
timeout = (Duration)stream.readObject();
}

}
