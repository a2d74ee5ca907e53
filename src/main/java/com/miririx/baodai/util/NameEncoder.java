/*
 * Form-encodes a string as UTF-8, so a space becomes "+" and null stays null.
 */
package com.miririx.baodai.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 中文姓名、地名提交前按 UTF-8 做 URL 编码，避免传输中乱码
 */
public class NameEncoder {

    public static String encode(String name) {
        if (name == null) {
            return null;
        }
        try {
            return URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return name;
        }
    }
}
