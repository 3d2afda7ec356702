/*
 * Orders Lover entries by their sort letters in three groups: "@" first, then letters compared as
 * strings, then "#", null or empty last.
 */
package cn.torvivel.venus.view;

import java.util.Comparator;

import cn.torvivel.venus.pojo.Lover;

/**
 * 按拼音首字母排序好友："@" 排在最前，"#" 排在最后，其余按字母顺序。
 */
public class PinyinComparator implements Comparator<Lover> {

    @Override
    public int compare(Lover o1, Lover o2) {
        String s1 = o1.getSortLetters();
        String s2 = o2.getSortLetters();
        int r1 = rank(s1);
        int r2 = rank(s2);
        if (r1 != r2) {
            return r1 - r2;
        }
        // Entries inside the "@" group or the "#" group all tie, so a stable sort keeps their
        // input order.
        if (r1 != 1) {
            return 0;
        }
        return s1.compareTo(s2);
    }

    // "@" 为 0，字母为 1，"#"（或没有首字母）为 2
    private int rank(String letters) {
        if ("@".equals(letters)) {
            return 0;
        }
        if (letters == null || letters.length() == 0 || "#".equals(letters)) {
            return 2;
        }
        return 1;
    }
}
