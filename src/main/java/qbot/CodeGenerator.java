/*
 * Produces random eight-character codes using SecureRandom. Each character comes from a 35-symbol
 * alphabet of the digits 1 to 9 and the letters A to Z, so zero and lowercase letters never
 * appear.
 */
package qbot;

import java.security.SecureRandom;
import java.util.Random;

public final class CodeGenerator{

private static final char[] alphabet;
private static final Random random;
private static final char[] buffer;

static{
StringBuilder sb = new StringBuilder();
for(char c='1';c<='9';c++) sb.append(c);
for(char c='A';c<='Z';c++) sb.append(c);
alphabet = sb.toString().toCharArray();
random = new SecureRandom();
buffer = new char[8];
}

public static String generate(){
for(int i=0;i<8;i++) buffer[i] = alphabet[random.nextInt(alphabet.length)];
return new String(buffer);
}

}
