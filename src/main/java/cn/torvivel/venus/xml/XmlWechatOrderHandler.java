/*
 * A SAX handler that turns a flat unified-order response into a single result object. Each
 * startElement clears a shared text buffer, characters appends to it, and endElement copies the
 * trimmed buffer into the result field chosen by the element's local name; names that match no tag
 * are ignored. It needs a namespace-aware parser so that localName is filled. The result object is
 * created once in the constructor, so a second parse with the same instance writes into the same
 * object.
 */
package cn.torvivel.venus.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlWechatOrderHandler extends DefaultHandler {

    private final String TAG_return_code = "return_code";
    private final String TAG_return_msg = "return_msg";
    private final String TAG_appid = "appid";
    private final String TAG_mch_id = "mch_id";
    private final String TAG_nonce_str = "nonce_str";
    private final String TAG_sign = "sign";
    private final String TAG_result_code = "result_code";
    private final String TAG_err_code = "err_code";
    private final String TAG_err_code_des = "err_code_des";
    private final String TAG_prepay_id = "prepay_id";
    private final String TAG_trade_type = "trade_type";

    private WxUnifiedOrderResult unifiedOrderResult;

    public XmlWechatOrderHandler() {
        unifiedOrderResult = new WxUnifiedOrderResult();
        sb = new StringBuilder();
    }

    /**
     * Holds the text gathered since the latest start tag. The parser may deliver one text node in
     * several chunks, so the chunks are appended rather than replaced.
     */
    StringBuilder sb;

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        sb.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // The buffer is cleared only at a start tag, so at the end of an outer element it can
        // still hold the last child's text plus whitespace. That is harmless here because outer
        // element names match none of the tags.
        String value = sb.toString().trim();
        if (value != null) {
            if (TAG_return_code.equals(localName)) {
                unifiedOrderResult.setResult_code(value);
            } else if (TAG_return_msg.equals(localName)) {
                unifiedOrderResult.setReturn_msg(value);
            } else if (TAG_appid.equals(localName)) {
                unifiedOrderResult.setAppid(value);
            } else if (TAG_mch_id.equals(localName)) {
                unifiedOrderResult.setMch_id(value);
            } else if (TAG_nonce_str.equals(localName)) {
                unifiedOrderResult.setNonce_str(value);
            } else if (TAG_sign.equals(localName)) {
                unifiedOrderResult.setSign(value);
            } else if (TAG_result_code.equals(localName)) {
                unifiedOrderResult.setResult_code(value);
            } else if (TAG_err_code.equals(localName)) {
                unifiedOrderResult.setErr_code(value);
            } else if (TAG_err_code_des.equals(localName)) {
                unifiedOrderResult.setErr_code_des(value);
            } else if (TAG_prepay_id.equals(localName)) {
                unifiedOrderResult.setPrepay_id(value);
            } else if (TAG_trade_type.equals(localName)) {
                unifiedOrderResult.setTrade_type(value);
            }
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // Clearing at each start tag keeps a leaf's value separate from the text of the sibling
        // before it.
        sb.setLength(0);
    }

    public WxUnifiedOrderResult getUnifiedOrderResult() {
        return unifiedOrderResult;
    }
}
