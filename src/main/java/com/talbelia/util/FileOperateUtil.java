package com.talbelia.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.codec.digest.DigestUtils;

public class FileOperateUtil
{
    /**
     * Hex MD5 of the file's bytes, or null when the file can't be read.
     */
    public static String getFileMD5(String path) {
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            return DigestUtils.md5Hex(in);
        } catch (IOException e) {
            Logger.LogError("read file md5 failed! " + e.getMessage());
            return null;
        }
    }

    public static long getFileSize(String path) {
        return new File(path).length();
    }

    /**
     * Drops the file name's last extension only: out/game.apk gives out/game, and a dot in a
     * folder name stays.
     */
    public static String getFilePathWithoutExt(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? path : path.substring(0, path.length() - name.length() + dot);
    }
}
