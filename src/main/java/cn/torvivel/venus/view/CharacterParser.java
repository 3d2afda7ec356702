/*
 * Holds one eagerly created instance behind a private constructor, and has no other behavior.
 */
package cn.torvivel.venus.view;

/**
 * 汉字转拼音的解析器（单例）。好友列表的首字母由 util.PingYinUtil 计算。
 */
public class CharacterParser {

    private static CharacterParser characterParser = new CharacterParser();

    private CharacterParser() {
    }

    public static CharacterParser getInstance() {
        return characterParser;
    }
}
