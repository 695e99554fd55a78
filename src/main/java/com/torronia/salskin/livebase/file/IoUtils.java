package com.torronia.salskin.livebase.file;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

    /**
     * Closes the stream when it is not null. A failure to close is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
