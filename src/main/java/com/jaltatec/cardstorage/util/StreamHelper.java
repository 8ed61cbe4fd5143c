/*
 * Static stream helpers: copying in 4 KB chunks, reading a whole stream into a UTF-8 string, and
 * closing without throwing.
 */
package com.jaltatec.cardstorage.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamHelper {

    /**
     * Reads until read returns -1 and closes neither stream, so closing is up to the caller.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    public static String streamToString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(in, out);
        // Decodes only after the whole stream has been buffered. A multi-byte UTF-8 character
        // split across two chunks still decodes correctly.
        return out.toString("UTF-8");
    }

    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // A failing close is printed and swallowed. This lets the helper run in a finally
                // block without replacing an earlier exception.
                e.printStackTrace();
            }
        }
    }
}
