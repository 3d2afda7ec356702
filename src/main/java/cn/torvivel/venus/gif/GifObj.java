/*
 * Pairs a message id string with the list of GifTextDrawable objects animating in that message;
 * both are set in the constructor and only exposed through getters.
 */
package cn.torvivel.venus.gif;

import java.util.List;

/**
 * 一条消息（按 id）正在播放的 GIF 表情动画。
 */
public class GifObj {

    private String gifId;
    private List<GifTextDrawable> gifTextDrawableList;

    public GifObj(String gifId, List<GifTextDrawable> gifTextDrawableList) {
        this.gifId = gifId;
        this.gifTextDrawableList = gifTextDrawableList;
    }

    public String getGifId() {
        return gifId;
    }

    public List<GifTextDrawable> getGifTextDrawableList() {
        return gifTextDrawableList;
    }
}
