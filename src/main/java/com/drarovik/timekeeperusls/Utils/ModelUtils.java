/*
 * String helpers for model code: one gives the next four-digit code after a stored one, another
 * joins field names with commas.
 */
package com.drarovik.timekeeperusls.Utils;

import java.util.ArrayList;
import java.util.Iterator;

public class ModelUtils {

    /**
     * Null or empty input starts at "0001". Otherwise it returns the number plus one, zero-padded
     * to at least four digits: "0041" gives "0042", and "9999" gives "10000". Non-numeric text
     * throws NumberFormatException.
     */
    public static String incrementCode(String data){
        System.out.println("YEST " + (data == null ? 0 : data.length()));
        String code = "0001";
        if(data != null)
        {
            if(data.length() > 0){
                code = String.format("%04d",Integer.parseInt(data) + 1);
            }
        }
        return code;
    }

    /**
     * Appends a comma after each name, then cuts off the last one, so [id, name] gives "id,name".
     * The list must not be empty, because cutting one character from "" throws.
     */
    public static String buildFields(ArrayList<String> fields){
        Iterator<String> itr = fields.iterator();
        String field = "";

        while (itr.hasNext()) {
            field = field.concat(itr.next() + ",");
        }
        field = field.substring(0, field.length() - 1);

        return field;
    }

    public static int getInt(String fldData) {
        int retData = 0;
        return retData;
    }
}
