/*
 * Names glyphs of the Font Awesome icon font as char constants in the Unicode private-use area.
 * They show as icons only in text drawn with that font, whose asset file name CUSTOM_FONT_PATH
 * holds.
 */
package com.drarovik.timekeeperusls.Utils;

public class FontManager {
    private static final String CUSTOM_FONT_PATH = "fontawesome-webfont.ttf";

    // save custom fonts here
    public static final char SIGNIN = '\uf090';
    public static final char SIGNOUT = '\uf08b';
    public static final char COMMENT = '\uf075';
    public static final char CLOUD_UPLOAD = '\uf0ee';
    public static final char NOTES = '\uf24a';
    public static final char BOOK = '\uf02d';
    public static final char PENCIL = '\uf040';
    public static final char PERSONS = '\uf0c0';
    public static final char CHILD = '\uf1ae'; // f1ae
    public static final char PLUS = '\uf067'; // f067
}
