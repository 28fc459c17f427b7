/*
 * Serialises any object to JSON with Gson and prints it to standard output, so model contents can
 * be inspected while debugging.
 */
package com.drarovik.timekeeperusls.Utils;

import com.google.gson.Gson;

public class DebugTools {

    public static void printObject(Object randomObject)
    {
        Gson gson = new Gson();
        System.out.println(gson.toJson(randomObject));
    }
}
