package com.se.cvutils;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * Flushes and closes streams that may be null, logging instead of throwing.
 */
public class IOUtils {

    public static void flush(Flushable stream) {
        try {
            if (stream != null)
                stream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void close(Closeable stream) {
        try {
            if (stream != null)
                stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
