/*
 * Holds the login user id as a static field, empty until assigned.
 */
package com.lanvitor.linkvimexample;

public class GlobalParams {
    public static String loginUserId = "";
}
