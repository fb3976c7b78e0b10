/*
 * Holds one mutable static game identifier that any class can read.
 */
package com.bz.updatedomestic.pluginloader;

public class ExtraParams {
    /**
     * Being public and non-final, any code can reassign it at runtime.
     */
    public static String gameId = "YOUR_GAME_ID";
}
