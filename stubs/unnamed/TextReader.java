package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Stand-in for the outside SDK's text reader: a resource as UTF-8 text, or null when it is absent. */
public final class TextReader {

    static String read(String path) {
        try {
            InputStream in = TextReader.class.getResourceAsStream(path);
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
