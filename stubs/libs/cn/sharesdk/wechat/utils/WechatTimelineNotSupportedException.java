// Stand-in for ShareSDK (MobTech) WechatTimelineNotSupportedException: the error type a moments share reports when WeChat can't post to moments.
package cn.sharesdk.wechat.utils;

public class WechatTimelineNotSupportedException extends Throwable {
}
