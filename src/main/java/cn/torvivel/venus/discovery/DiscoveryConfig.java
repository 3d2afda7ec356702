/*
 * Maps each supported discovery item id to its icon drawable; the lists drop rows whose id has no
 * entry here, and every screen reads icons from it.
 */
package cn.torvivel.venus.discovery;

import cn.torvivel.venus.R;

import java.util.HashMap;

public class DiscoveryConfig {
    public final static HashMap<Long, Integer> items = new HashMap<Long, Integer>();
    static
    {
        items.put(1L, R.drawable.ic_xinli);
        items.put(2L, R.drawable.ic_xinli_test);
        items.put(3L, R.drawable.ic_emotion);
        items.put(4L, R.drawable.ic_event);
        items.put(5L, R.drawable.ic_youhui_activity);
        items.put(6L, R.drawable.ic_mbti);
    }
}
