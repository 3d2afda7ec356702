/*
 * Posting and payment calls. An image is scaled into a fixed file on external storage, uploaded as
 * multipart to the web host, and the returned "articlepic_id" is handed back. Those ids are what
 * uploadPost places in the "uploadFiles" array of the JSON body it publishes through the inherited
 * getStringResponseForJson. postWeixinOrder builds a signed XML unified order by hand, posts it to
 * the WeChat Pay endpoint and parses the XML reply into a WxUnifiedOrderResult.
 */
package cn.torvivel.venus.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import cn.torvivel.venus.domain.RechargeOrderInfo;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.image.Bimp;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;
import cn.torvivel.venus.util.Utils;
import cn.torvivel.venus.xml.WxUnifiedOrderResult;
import cn.torvivel.venus.xml.XmlParse;
import cn.torvivel.venus.xml.XmlParseException;

import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.net.HttpKit;
import com.weldefen.framework.net.ResponseHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceManagerPost extends ServiceManager {

    public static final String TAG = "ServiceManagerPost";

    /**
     * Resizes and rotates the image with Bimp and overwrites post_pic.jpg under .Venus/image on
     * external storage, so every call shares that one path. If preparing the image throws, the
     * exception is swallowed and file stays null; the upload step then runs with a null file, and
     * any exception there also ends in a null return.
     */
    public static String uploadEmotionImageFile(Context context, String filepath) {
        File file = null;
        try {
            String newPath = Environment.getExternalStorageDirectory() + "/.Venus/image/post_pic.jpg";
            Bitmap bitmap = Bimp.revitionImageSize(filepath);
            Bimp.saveBitmapFile(Bimp.rotateBitmap(bitmap, filepath), newPath); // 图片做缩放处理
            file = new File(newPath);
        } catch (Exception e) {
        }
        String uri = PropUtils.getWebHost(context) + "/discovery/upload";
        HttpClient httpclient = null;
        HttpEntity resEntity = null;
        try {
            httpclient = new DefaultHttpClient();
            httpclient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
            HttpPost httppost = new HttpPost(uri);
            MultipartEntity reqEntity = new MultipartEntity();
            ContentBody cbFile = new FileBody(file);
            reqEntity.addPart("fileUpload", cbFile);

            httppost.setEntity(reqEntity);
            HttpResponse response = httpclient.execute(httppost);
            resEntity = response.getEntity();
            String jsonStr = EntityUtils.toString(resEntity, "UTF-8");

            JSONObject jsons = new JSONObject(jsonStr);
            JSONObject json = jsons.getJSONObject("articlepic");
            // The reply must contain an "articlepic" object whose "articlepic_id" is a string. A
            // missing key throws JSONException, and a non-string value throws ClassCastException;
            // both are caught and return null.
            String image_id = (String) json.get("articlepic_id");
            // deletePhoto runs only after the id has been read, so on any failure the scaled copy
            // stays on disk until the next call overwrites it.
            deletePhoto();
            return image_id;

        } catch (Exception e) {
            return null;
        } finally {
            if (resEntity != null) {
                try {
                    resEntity.consumeContent();
                } catch (IOException e) {
                }
            }
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Builds the JSON body from the four text fields. A non-null image list adds an "uploadFiles"
     * array, whose ids are quoted, joined and parsed back with JSONArray, so [a, b] becomes
     * ["a","b"]. An empty list gives "[]", which still sends an empty array. A null list leaves
     * imageIdAll empty, so the key is omitted. An id containing a double quote makes the JSONArray
     * parse throw a JSONException to the caller.
     */
    public static ServiceCallback uploadPost(Context context, String majorCategory, String minorCategory, String content, String title,
                                             List<String> completeImageName) throws JSONException {

        String imageIdAll = "";
        if (completeImageName != null) {
            for (int i = 0; i < completeImageName.size(); i++) {
                imageIdAll = imageIdAll + "\"" + completeImageName.get(i) + "\",";
            }
            // strip the trailing comma
            if (imageIdAll.indexOf(",") != -1) {
                imageIdAll = imageIdAll.substring(0, imageIdAll.length() - 1);
            }
            imageIdAll = "[" + imageIdAll + "]";
        }
        JSONObject jo = new JSONObject();
        jo.put("majorCategory", majorCategory);
        jo.put("minorCategory", minorCategory);
        jo.put("content", content);
        jo.put("title", title);
        if (StringKit.isNotEmpty(imageIdAll))
            jo.put("uploadFiles", new JSONArray(imageIdAll));

        List<Header> headers = new ArrayList<Header>();
        Header headerJson = new BasicHeader("Content-Type", "application/json");
        headers.add(headerJson);
        String requestUrl = PropUtils.getWebHost(context) + "/discovery/publish" + "?token="
                + SessionContext.getInstance(context).getToken();
        Header[] hs = new Header[headers.size()];
        headers.toArray(hs);
        String responseStr = getStringResponseForJson(requestUrl, hs, jo);
        return ServiceCallback.fromJson(parseJsonResponse(responseStr));

    }

    /**
     * Places a unified order for the product and returns the parsed reply. data stays null only
     * when an UnsupportedEncodingException is caught; XmlParseException reaches the caller. The
     * goods name goes unescaped into both the signed string and the CDATA body.
     */
    public static WxUnifiedOrderResult postWeixinOrder(RechargeOrderInfo product) throws XmlParseException {
        String url = "https://api.mch.weixin.qq.com/pay/unifiedorder";
        Random randomno = new Random();
        // nextLong can be negative, so the nonce may start with '-'.
        String nonce_str = String.valueOf(randomno.nextLong());
        // Adds 0–9999 to the current millisecond time, so 1700000000000 plus 42 gives
        // "1700000000042". Two orders can still collide.
        String out_trade_no = String.valueOf(System.currentTimeMillis() + randomno.nextInt(10000));

        String sb = "appid=WX_APP_ID_PLACEHOLDER&body=" + product.getGoodsNmae() + "&device_info=WEB&mch_id=" + "WX_APP_ID_PLACEHOLDER" + "&nonce_str="
                + nonce_str;
        // The signed string joins appid, body, device_info, mch_id and nonce_str as key=value
        // pairs in ascending name order, appends &key=, takes the MD5 and upper-cases it.
        String entity = Utils.getMD5(sb + "&key=" + "WX_APP_ID_PLACEHOLDER").toUpperCase();// MD5加密,并将小写转换成大写

        String xmlstring = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"; // 统一下单
        xmlstring += "<xml>"; // 统一下单
        xmlstring += "<appid><![CDATA[" + "WX_APP_ID_PLACEHOLDER" + "]]></appid>"; // appid
        xmlstring += "<mch_id><![CDATA[" + "WX_APP_ID_PLACEHOLDER" + "]]></mch_id>"; // 商户号
        xmlstring += "<nonce_str><![CDATA[" + nonce_str + "]]></nonce_str>"; // 随机字符串
        xmlstring += "<out_trade_no><![CDATA[" + out_trade_no + "]]></out_trade_no>"; // 订单号
        xmlstring += "<body><![CDATA[" + product.getGoodsNmae() + "]]></body>"; // 商品描述
        xmlstring += "<spbill_create_ip><![CDATA[" + Utils.getLocalIpAddress() + "]]></spbill_create_ip>"; // 终端IP
        xmlstring += "<notify_url><![CDATA[/alipay/partner/notify_url]]></notify_url>"; // 回调地址
        xmlstring += "<trade_type><![CDATA[JSAPI]]></trade_type>"; // 支付方式
        xmlstring += "<openid><![CDATA[" + "WX_APP_ID_PLACEHOLDER" + "]]></openid>"; // openid
        // WeChat Pay reads total_fee as an integer amount in fen, so getPrice() must already be in
        // that unit and form.
        xmlstring += "<total_fee><![CDATA[" + product.getPrice() + "]]></total_fee>"; // 总金额
        xmlstring += "<sign><![CDATA[" + entity + "]]></sign>"; // sign
        xmlstring += "</xml>";
        List<Header> headers = new ArrayList<Header>();
        Header headerJson = new BasicHeader("Content-Type", "text/plain");
        headers.add(headerJson);
        Header[] hs = new Header[headers.size()];
        headers.toArray(hs);
        HttpResponse res = null;
        WxUnifiedOrderResult data = null;
        try {
            res = HttpKit.post(url, hs, new StringEntity(xmlstring, "UTF-8"));
            String responeStr = ResponseHelper.parseString(res);
            // The reply text is turned back into a stream because XmlParse.parseUnifiedOrderResult
            // reads from an InputStream.
            InputStream si = StringKit.string2Stream(responeStr);

            data = XmlParse.parseUnifiedOrderResult(si);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return data;
    }


}
