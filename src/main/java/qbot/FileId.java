/*
 * Serializable record of a name, an integer index and a byte array. The fields are written and
 * read by hand in that order, so readObject must keep the same order as writeObject to read stored
 * data back.
 */
package qbot;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class FileId implements Serializable{

private static final long serialVersionUID = 2620326820219160660L;

public String name;
public int index;
public byte[] data;

private void writeObject(ObjectOutputStream stream) throws IOException{
stream.writeObject(name);
stream.writeInt(index);
stream.writeObject(data);
}

private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException{
name = (String)stream.readObject();
index = stream.readInt();
data = (byte[])stream.readObject();
}

}
