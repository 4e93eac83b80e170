/*
 * Reads one line from a stream a byte at a time, skipping leading CR and LF bytes and stopping at
 * the next CR or LF, end of stream or a read error; each byte becomes one char.
 */
import java.io.InputStream;

public final class LineReader {
    public static String readLine(InputStream in) {
        byte[] buffer = new byte[2];
        StringBuffer s = new StringBuffer();
        boolean hasStuff=false;
        try {
        do {
            if (in.read(buffer,0,1) < 1) break;
            if (buffer[0]!=0x0a && buffer[0]!=0x0d) {
                s.append((char)buffer[0]);
                hasStuff=true;
            }
            else if (hasStuff) break;
            else continue;
        } while (true);
        }
        catch (Exception ex) {
            return s.toString();
        }
        return s.toString();
    }
}
