package com.talbelia.util;

public class Logger
{
    public static void LogInfo(String message) {
        System.out.println("[INFO] " + message);
    }

    public static void LogError(String message) {
        System.err.println("[ERROR] " + message);
    }
}
