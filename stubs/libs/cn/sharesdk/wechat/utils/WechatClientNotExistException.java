// Stand-in for ShareSDK (MobTech) WechatClientNotExistException: the error type a WeChat share reports when WeChat is not installed.
package cn.sharesdk.wechat.utils;

public class WechatClientNotExistException extends Throwable {
}
