/*
 * Parses XML with a namespace-aware SAX reader and pushes its events into a handler the caller
 * supplies, so the parsed result lives in the handler. The URL variant fetches over HTTP and hands
 * the response body to the stream variant. The order-result helper builds an order handler, runs
 * the stream parse and returns what that handler collected. Any failure is logged and rethrown as
 * an XmlParseException that carries only the original message.
 */
package cn.torvivel.venus.xml;

import com.weldefen.framework.log.Logger;
import com.weldefen.framework.net.HttpKit;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParse {

    private final static String TAG = XmlParse.class.getSimpleName();

    public static WxUnifiedOrderResult parseUnifiedOrderResult(InputStream ins) throws XmlParseException {
        XmlWechatOrderHandler handler = new XmlWechatOrderHandler();
        parse(ins, handler);
        return handler.getUnifiedOrderResult();
    }

    /**
     * Fetches the URL with a GET and parses the body. When the response is null nothing is parsed
     * and no error reaches the caller. An XmlParseException from the inner parse is caught here
     * too, so it is logged a second time and wrapped again.
     */
    public static void parse(String urls, DefaultHandler handler) throws XmlParseException {
        try {
            HttpResponse response = HttpKit.get(urls);
            if (response != null) {
                parse(response.getEntity().getContent(), handler);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Xml Parse Exception!!", e);
            throw new XmlParseException(e.getMessage());
        }
    }

    public static void parse(InputStream stream, DefaultHandler handler) throws XmlParseException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness makes the reader fill localName, which handlers that match on
        // localName rely on; without it, localName may arrive empty.
        factory.setNamespaceAware(true);
        try {
            SAXParser saxParser = factory.newSAXParser();
            XMLReader reader = saxParser.getXMLReader();
            // 不解析外部实体
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setContentHandler(handler);
            InputSource ins = new InputSource(stream);
            reader.parse(ins);
        } catch (Exception e) {
            Logger.e(TAG, "Xml Parse Exception!!", e);
            throw new XmlParseException(e.getMessage());
        }
    }
}
