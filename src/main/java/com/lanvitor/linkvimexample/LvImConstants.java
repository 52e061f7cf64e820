/*
 * Declares the interface LvImConstants, which has no members.
 */
package com.lanvitor.linkvimexample;

public interface LvImConstants {
}
