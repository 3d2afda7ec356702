/*
 * Membership calls against the API host, each carrying the session token in the query. Three reads
 * fetch with HttpKit.getStringResponse and are parsed into MemberInfo, MemberPriceList and
 * PrivilegeList. A purchase goes through the inherited getStringResponse and is parsed into a
 * ServiceCallback. No state is shared between calls.
 */
package cn.torvivel.venus.data;

import android.content.Context;

import cn.torvivel.venus.domain.MemberInfo;
import cn.torvivel.venus.domain.MemberPriceList;
import cn.torvivel.venus.domain.PrivilegeList;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;

import com.weldefen.framework.net.HttpKit;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;

public class ServiceManagerMember extends ServiceManager {

    public static final String TAG = "ServiceManagerMember";

    public static MemberInfo getMemberInfo(Context context) throws JSONException{
        String requestUrl = PropUtils.getApiHost(context) + "/v2/member/getInfo?token="
                + SessionContext.getInstance(context).getToken();
        String responseStr = HttpKit.getStringResponse(requestUrl);
        return MemberInfo.fromJson(parseJsonResponse(responseStr));
    }

    public static MemberPriceList getMemberPriceList(Context context) throws JSONException {
        String requestUrl = PropUtils.getApiHost(context) + "/v2/member/getPrice?token="
                + SessionContext.getInstance(context).getToken();
        String responseStr = HttpKit.getStringResponse(requestUrl);
        // The price list is the only reply here read through parseArrayResponse, so this
        // endpoint's body is handled as an array instead of an object.
        return MemberPriceList.fromJson(parseArrayResponse(responseStr));
    }

    public static PrivilegeList getMemberPrivilegeList(Context context) throws JSONException {
        String requestUrl = PropUtils.getApiHost(context) + "/v2/member/getPrivilege?token="
                + SessionContext.getInstance(context).getToken();
        String responseStr = HttpKit.getStringResponse(requestUrl);
        return PrivilegeList.fromJson(parseJsonResponse(responseStr));
    }

    /**
     * Buys membership for priceId, which is placed in the URL path. The pair list is empty, so the
     * id and the token are all the server receives besides the JSON Content-Type header. Parsing
     * failures reach the caller as JSONException.
     */
    public static ServiceCallback buyVipMember(Context context, String priceId) throws JSONException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        List<Header> headers = new ArrayList<Header>();
        Header headerJson = new BasicHeader("Content-Type", "application/json");
        headers.add(headerJson);
        String requestUrl = PropUtils.getApiHost(context) + "/v2/member/"+ priceId +
                "/buy?token=" + SessionContext.getInstance(context).getToken();
        Header[] hs = new Header[headers.size()];
        headers.toArray(hs);
        String responseStr = getStringResponse(requestUrl, hs, params);
        return ServiceCallback.fromJson(parseJsonResponse(responseStr));
    }

}
