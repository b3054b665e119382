/*
 * Copies one file's bytes to another path and reports the outcome as a boolean instead of
 * throwing; a missing source or any I/O error prints the trace and returns false.
 */
package com.garsario.core.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public final class FileCopier {

    public static boolean copyFile(String srcFile, String destFile)
    {
        try{
            File des = new File(destFile);
            File source = new File(srcFile);
            // Try-with-resources closes both streams even when a read or write fails, and an
            // existing destination is truncated and overwritten.
            try (FileInputStream input =new FileInputStream(source);
                 FileOutputStream fileOutputStream = new FileOutputStream(des)) {
                byte[] buffer = new byte[1024];
                int count ;
                do {
                    count = input.read(buffer);
                    if (count != -1) {
                        // Only the count actually read is written, so a final short chunk of 300
                        // bytes writes 300 bytes, not 1024.
                        fileOutputStream.write(buffer, 0, count);
                    } else {
                        break;
                    }
                } while (true);
                fileOutputStream.flush();
            }
            return true;
        }catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
