/*
 * Holds the preferences file name that the settings code opens.
 */
package com.zalrivia.caisse;

public class CaisseCommon {
    public static final String PREFS_NAME = "AndroCashPrefsFile";
}
