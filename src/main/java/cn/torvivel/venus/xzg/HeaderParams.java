package cn.torvivel.venus.xzg;

/**
 * H5界面标题栏参数, 由 H5BaseActivity.onH5HeaderReady 设置
 */
public class HeaderParams {

    /**
     * 是否显示返回按钮
     */
    public boolean showBack = true;

    /**
     * 是否显示标题
     */
    public boolean showTitle = true;

    /**
     * 标题是否固定(不随H5页面标题变化)
     */
    public boolean h5TitleFixed = false;

    /**
     * 固定的标题
     */
    public String h5Title;
}
