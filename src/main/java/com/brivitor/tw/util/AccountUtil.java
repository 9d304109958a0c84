/*
 * Static holder for one account name, written through setUserName and shared by the whole process.
 */
package com.brivitor.tw.util;

/**
 * Holds the name of the signed-in account, as the drawer header last read it.
 */
public class AccountUtil {
    private static String userName;

    public static void setUserName(String name) {
        userName = name;
    }
}
