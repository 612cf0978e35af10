package com.aran.common.utility;

import com.aran.common.model.dic;

public class Utils {

    public static boolean InternetConnected = true;

    // Puts each value in place of its {key}
    public static String Format(String text, dic... values) {
        for (dic value : values) {
            text = text.replace("{" + value.Key + "}", value.Value);
        }
        return text;
    }
}
