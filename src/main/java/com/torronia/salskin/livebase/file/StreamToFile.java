/*
 * Copies an input stream into a file path, creating parent directories, and reports whether the
 * whole stream was written. Both the output file and the caller's stream are closed before
 * returning, so the caller must not reuse the stream.
 */
package com.torronia.salskin.livebase.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class StreamToFile {

    /**
     * recevier数据流写入到指定路径文件并关闭数据流
     */
    public static boolean copyStreamToFile(InputStream receiver, String targetFilePath, boolean overwrite) {
        File targetFile = new File(targetFilePath);
        FileOutputStream out = null;
        boolean processed = false;
        try {
            // When overwrite is false and the target already exists, nothing is written and the
            // method returns false.
            if (overwrite && targetFile.exists()) {
                targetFile.delete();
            }
            if (!targetFile.exists() && receiver != null) {
                File dirs = new File(targetFile.getParent());
                dirs.mkdirs();
                byte[] buffer = new byte[1024];
                out = new FileOutputStream(targetFile);
                int length = 0;
                while ((length = receiver.read(buffer)) != (-1)) {
                    out.write(buffer, 0, length);
                }
                // This is set only after read returns -1, so a read or write error leaves the
                // result false and may leave a partly written file.
                processed = true;
            }
        } catch (Exception e) {
            if (e != null) {
                e.printStackTrace();
            }
        } finally {
            IoUtils.closeQuietly(out);
            IoUtils.closeQuietly(receiver);
        }
        return processed;
    }


}
