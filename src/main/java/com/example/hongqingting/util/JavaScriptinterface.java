/*
 * Connects a WebView page to the native app. Page script calls each @JavascriptInterface method
 * with comma-, pipe- or colon-delimited strings, which the method splits by position; it then
 * calls the school server or a central endpoint through HttpHelper and stores results through the
 * static MainActivity.databaseHelper. Binding runs check or ssocheck to validate credentials, then
 * finish or ssofinish to save the user, register this device and set SchoolActivity.initialized to
 * true only on a success reply. Errors and progress reach the user as toasts through show, which
 * uses the static activity set by the constructor. Other methods fetch leaderboard, sport and
 * school-list data, start a location request for sign-in and start an Excel export.
 */
package com.example.hongqingting.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.example.hongqingting.MainActivity;
import com.example.hongqingting.Pedometer;
import com.example.hongqingting.SchoolActivity;

import app.data.ExportExcelTask;
import app.data.ToastUtil;
import app.run.LocationCallback;

import app.net.HttpHelper;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * Extends Activity but is created with a plain constructor around a host FragmentActivity. Toasts,
 * preferences and device-ID lookups go through that host; only onRequestPermissionsResult uses
 * this instance as its Context.
 */
public class JavaScriptinterface extends Activity
{

    /**
     * Static, so each constructor call replaces it for every instance, and show and deviceId use
     * the host supplied most recently.
     */
    public static FragmentActivity activity;
    public JavaScriptinterface(FragmentActivity activity)
    {
        super();
        this.activity = activity;
    }

    /**
     * Returns the MD5 digest of the string's bytes, in the platform default charset, as 32
     * lowercase hex characters; check uses it to hash the fourth form field before sending.
     */
    public static String md5Hex(String data) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("md5");
            byte[] byteArray = md5.digest(data.getBytes());
            if (byteArray == null || byteArray.length<1) {
                throw new IllegalArgumentException(
                        "this byteArray must not be null or empty");
            }

            final StringBuilder hexValue = new StringBuilder();
            for (int i = 0; i < byteArray.length; i++) {
                final int val = byteArray[i] & 0xff;// 将每个字节归一成正数
                if (val < 16) {
                    // 转为16进制后，小于16的，需要在前面补0，以形成两位数
                    hexValue.append("0");
                }
                // Example: byte 0x0A gives val 10 and is padded to "0a"; byte -1 gives val 255 and
                // "ff", so each byte yields exactly two characters.
                hexValue.append(Integer.toHexString(val));
            }
            return hexValue.toString().toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            // Reached only if the runtime has no MD5 provider; the checked exception is rethrown
            // unchecked, so callers need no try block.
            throw new RuntimeException("\u00fb\ufffd\ufffdmd5\ufffd\ufffd\ufffd\ufffd\u3de8\ufffd\ufffd");
        }
    }

    /**
     * Returns the ANDROID_ID setting when it looks usable; otherwise returns a random UUID that is
     * generated once and kept in private SharedPreferences.
     */
    public static String deviceId(FragmentActivity activity)
    {
        String androidID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ID, one of three fixed placeholder values, or an ID shorter than five characters
        // counts as unusable and triggers the stored-UUID fallback.
        if (androidID == null ||
                androidID.equals("9774d56d682e549c") ||
                androidID.equals("0000000000000000") ||
                androidID.equals("ffffffffffffffff") ||
                androidID.length() < 5)
        {

            final SharedPreferences prefs = activity.getSharedPreferences("device_id", Context.MODE_PRIVATE);
            final String id = prefs.getString("id", "");
            // An empty stored value means no fallback ID exists yet. The new UUID is saved with
            // apply(), which writes asynchronously, and is returned at once; later calls read it
            // back.
            if (id.isEmpty())
            {
                final String uuid = UUID.randomUUID().toString();
                prefs.edit().putString("id", uuid).apply();

                return uuid;
            }
            else
            {
                return id;
            }
        }
        else
        {
            return androidID;
        }
    }

    /**
     * 提交绑定信息，返回服务器结果
     */
    @JavascriptInterface
    public String check(String formData)
    {
        // formData must be "modeldata,userno,pwd,host". A shorter string throws an index error
        // that the catch swallows, and this default text is returned.
        String strResult = "链接失败...请检查网络是否畅通";
        try
        {
            this.show("加载中......");
            // Fields are taken by position after splitting on commas, so a comma inside any field
            // shifts every later field.
            String modeldata = formData.split(",")[0];
            String userno = formData.split(",")[1];
            String pwd = formData.split(",")[2];
            String host = formData.split(",")[3];
            // Only the fourth field is hashed; the password is sent as entered.
            host = md5Hex(host);

            // The body is one form field named name holding a JSON array, e.g.
            // ["bangding","m","u","p","<md5 hex>"], URL-encoded as UTF-8.
            String params1 = JSON.toJSONString(new String[]{"bangding", modeldata, userno, pwd, host});
            String postdata = "name="+ URLEncoder.encode(params1, "UTF-8");
            //读取本地学校的服务器地址
            String fileurl = MainActivity.databaseHelper.getServerUrl(modeldata);
            fileurl = fileurl.replace("/DragonFlyServ/","/DragonFlyServ/DflyServer");

            strResult = HttpHelper.postForm(fileurl, postdata);
            // A non-blank reply goes back to the page unparsed. A blank reply is also returned as
            // it is, after a toast.
            if(StringUtils.isBlank(strResult))
            {
                String[] cloudHosts = new String[] { "cloud-server.example", "mirror-server.example", "backup-server.example" };
                // The campus-network hint is shown only when the URL contains none of the three
                // listed hosts.
                for (int j = 0; j < 3; j++)
                {
                    if (fileurl.contains(cloudHosts[j]))
                    {
                        this.show("链接失败...请检查网络是否畅通");
                        return strResult;
                    }
                }
                this.show("链接失败...请检查网络是否畅通(如是校园网环境，请连接校园网)");
                return strResult;
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return strResult;
    }
    @JavascriptInterface
    public void show(String message)
    {

        // Toasts through ToastUtil on the static host activity; every bridge method uses it to
        // report progress and errors.
        ToastUtil.show(activity,message);


    }

    /**
     * 获取排行榜数据
     */
    @JavascriptInterface
    public String phb(String ranges)
    {
        // Stays null until the request returns. If a later step throws, whatever strResult held at
        // that moment is returned.
        String strResult = null;
        try
        {

            // ranges must hold two comma-separated values, sent as phfanwei and sjfanwei; fewer
            // throws an index error that the catch absorbs.
            String phfanwei = ranges.split(",")[0];
            String sjfanwei = ranges.split(",")[1];
            // The stored user info is read by position: field 0 is sent as studentno, field 1 as
            // uid and field 2 as schoolno.
            String userinfo = MainActivity.databaseHelper.getUserInfo();
            String userno = userinfo.split(",")[1];
            String studentno = userinfo.split(",")[0];
            String systemtype = userinfo.split(",")[2];

            // Posted to Api/webserver/phb under the base URL. Values are inserted as they are
            // between single quotes.
            String params1 = "{'phfanwei':'"+phfanwei+"','sjfanwei':'"+sjfanwei+"','uid':'"+userno+"','studentno':'"+studentno+"','schoolno':'"+systemtype+"'}";
            strResult = HttpHelper.postJson(MainActivity.databaseHelper.getBaseUrl() + "Api/webserver/phb",params1);
            if (!StringUtils.isBlank(strResult)) {
                System.out.println(strResult);
                Map strmap = (Map)JSON.parse(strResult);
                // If r is not "1", the result is "". If r and m are both "1", the result is
                // result|myresult. If m is "-1", it is "error"; any other m is returned as it is.
                // A missing r sets strResult to null, the equals call then throws, and null is
                // returned.
                strResult = (String) strmap.get("r");
                if(strResult.equals("1"))
                {
                    strResult = (String) strmap.get("m");
                    if(strResult.equals("1"))
                    {
                        String phb= (String) strmap.get("result");
                        // E.g. result "A" and myresult "5" give "A|5"; a missing myresult appears
                        // as the text "null".
                        strResult= phb + "|" + strmap.get("myresult");
                    }
                    else if(strResult.equals("-1"))
                    {
                        strResult = "error";
                    }

                }
                else
                {
                    strResult = "";
                }
            } else {
                strResult = "链接失败...请检查网络是否畅通";
                this.show(strResult);
                return strResult;
            }


        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return strResult;
    }

    /**
     * 获取运动数据
     */
    @JavascriptInterface
    public String sportdata()
    {
        // Reply handling matches phb. A blank reply is returned as it is after the toast; this
        // default text is returned only if an exception occurs before the request completes.
        String strResult = "链接失败...请检查网络是否畅通";
        try
        {

            // Only field 0 of the stored user info, studentno, is sent.
            String studentno = MainActivity.databaseHelper.getUserInfo().split(",")[0];
            String params2 = "{'studentno':'" + studentno + "'}";
            strResult = HttpHelper.postJson(MainActivity.databaseHelper.getBaseUrl() + "Api/webserver/sportdata",params2);

            if (!StringUtils.isBlank(strResult)) {

                Map strmap = (Map)JSON.parse(strResult);
                strResult = (String) strmap.get("r");
                if(strResult.equals("1"))
                {
                    strResult = (String) strmap.get("m");
                    if(strResult.equals("1"))
                    {
                        String school= (String) strmap.get("school");
                        // On success, three reply fields are joined with pipes:
                        // school|majornolist|majorlist.
                        strResult= school + "|" + strmap.get("majornolist") + "|" + strmap.get("majorlist");
                    }
                    else if(strResult.equals("-1"))
                    {
                        strResult = "error";
                    }

                }
                else
                {
                    strResult = "";
                }

            } else {
                this.show("链接失败...请检查网络是否畅通");
                return strResult;
            }


        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return strResult;
    }

    /**
     * 通过统一认证获取用户资料
     */
    public static JSONObject ssoLogin(String loginuser,String userpwd)
    {

        // Uses an OAuth 2.0 password grant in two GETs: the first exchanges the credentials for a
        // token, the second fetches the profile with it. Returns null on a blank first reply, a
        // result-message object on "401", the profile JSON on success, or the parsed token reply
        // unchanged when it lacks access_token.
        StringBuffer sb = new StringBuffer();
        sb.append("https://sso.school.example/oauth2.0/accessToken?");
        sb.append("grant_type").append("=").append("password");
        sb.append("&");
        sb.append("client_id").append("=").append("YOUR_CLIENT_ID");
        sb.append("&");
        // Uri.encode percent-escapes the credentials, so characters such as & or = cannot split
        // the query string.
        sb.append("username").append("=").append(Uri.encode(loginuser));
        sb.append("&");
        sb.append("password").append("=").append(Uri.encode(userpwd));


        String response = HttpHelper.get(sb.toString());
        if (StringUtils.isBlank(response))
        {
            return null;
        }
        else
        {
            // A reply of exactly "401" becomes an object whose result field holds the
            // wrong-credentials message, which ssocheck then returns.
            if (response.equals("401"))
            {
                JSONObject json = JSON.parseObject("{'result':'账号或密码错,请检查您的输后入重试.'}");
                return json;
            }
            else
            {
                JSONObject json = JSON.parseObject(response);
                if(json.containsKey("access_token"))
                {
                    //第二步：通过获取到的token令牌调取用户信息
                    String access_token = json.getString("access_token");
                    StringBuffer sb1 = new StringBuffer();
                    sb1.append("https://sso.school.example/oauth2.0/profile?");
                    sb1.append("access_token").append("=").append(access_token);

                    response = HttpHelper.get(sb1.toString());
                    String token = json.getString("access_token");
                    // The token reply is replaced by the profile, so callers read the user fields
                    // from its attributes object.
                    json = JSON.parseObject(response);
                }
                //正确的取回用户资料
                return json;
            }
        }
    }

    /**
     * 统一认证校验
     */
    @JavascriptInterface
    public String ssocheck(String formData)
    {
        // Fields 2 and 3 of formData are the username and password; fields 0 and 1 are not read
        // here.
        String strResult = "链接失败...请检查网络是否畅通";
        try
        {
            this.show("加载中......");
            String loginuser = formData.split(",")[2];
            String userpwd = formData.split(",")[3];

            //第一步：获取令牌
            JSONObject checksso = ssoLogin(loginuser, userpwd);
            if(checksso != null)
            {
                // A profile with attributes yields "姓名:<XM>,性别:<XB>". Otherwise the result field
                // is returned: the wrong-credentials message from ssoLogin, or null when the reply
                // had none.
                JSONObject sson = checksso.getJSONObject("attributes");
                if(sson != null)
                {
                    String xm = sson.getString("XM"); //姓名
                    String xb = sson.getString("XB"); //性别
                    strResult = "姓名:" + xm + "," + "性别:" + xb;
                }
                else
                {
                    String errorresult = checksso.getString("result");
                    strResult = errorresult;
                }
            }
            else
            {
                strResult = "链接失败...请检查网络是否畅通";
                this.show(strResult);
                return strResult;
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return strResult;
    }

    /**
     * 完成绑定
     */
    @JavascriptInterface
    public void finish(String info)
    {
        // info is "<type>|<payload>". The type is stored under the key type, inserted when no
        // value exists yet and updated otherwise.
        String logintype = info.split("\\|")[0];
        if(MainActivity.databaseHelper.getString("type").equals(""))
        {
            MainActivity.databaseHelper.putString("type",logintype);
        }
        else
        {
            MainActivity.databaseHelper.updateString("type",logintype);
        }
        // Non-student payloads are split by position. E.g. "k:M,k:I,S,U,P" gives modeldata M
        // (after the first colon), userimg I (after the second), then sexdata S, userno U and
        // phoneuuid P (comma fields 2 to 4).
        if(!logintype.equals("student"))
        {
            info = info.split("\\|")[1];
            String modeldata = info.split(":")[1].split(",")[0];
            String userimg = info.split(":")[2].split(",")[0];
            String sexdata = info.split(",")[2];
            String userno = info.split(",")[3];
            String phoneuuid = info.split(",")[4];

            // The argument order differs from the student branch. saveLogin records status "1"
            // before the server has answered.
            MainActivity.databaseHelper.saveUserInfo(userno,sexdata,phoneuuid,userimg,modeldata,"","");
            MainActivity.databaseHelper.saveLogin(modeldata,"",userimg,"","","","1");
            //获取设备编号，如无则获取失败，要求赋予权限之后再试
            String deviceId = deviceId(this.activity);
            if(deviceId.equals("")){
                this.show("请赋予权限之后退出重试");
                MainActivity.databaseHelper.clear();
                SchoolActivity.initialized = false;
                return;
            }
            SchoolActivity.initialized = false; //绑定成功后才跳转到系统
            // Only IOException is caught. An index error from a short info string, or from a
            // success reply with no comma, propagates to the page's call.
            try
            {
                //提交绑定数据
                String params1 = "['bangdingschool_local','" + sexdata + "','" + userno + "','"+deviceId+"','"+ Build.BRAND+"','"+Build.MODEL+"','android','"+Build.VERSION.RELEASE+"']";
                // The single-quoted array lists the action, sexdata, userno, the device ID, brand,
                // model, "android" and the OS release. It is URL-encoded into the name field.
                String postdata = "name=" + URLEncoder.encode(params1, "UTF-8");
                //读取本地学校的服务器地址
                String fileurl = MainActivity.databaseHelper.getServerUrl(sexdata);

                // sexdata is the school key for the server URL here, and the URL before the
                // DflyServer rewrite is the one saved on success.
                String value = HttpHelper.postForm(fileurl.replace("/DragonFlyServ/","/DragonFlyServ/DflyServer"), postdata);
                if (!StringUtils.isBlank(value)) {
                    // "failed" stops with a toast. "success,<bdno>" completes the binding. Any
                    // other non-blank reply is shown as text and leaves initialized false.
                    if (value.equals("failed")) {
                        this.show("绑定失败，请退出重新绑定");
                        return;
                    } else if (value.startsWith("success")) {
                        String bdno = value.split(",")[1];
                        //取得密钥
                        String androidkey = MainActivity.databaseHelper.getSchoolConfig(sexdata);
                        MainActivity.databaseHelper.saveServerUrl(fileurl,userno);
                        // The stored student ID is the device ID with bdno appended, e.g. "abc123"
                        // + "42" gives "abc12342". The URL, ID and school config key are all saved
                        // under userno.
                        MainActivity.databaseHelper.saveStudentId(deviceId+bdno,userno);
                        MainActivity.databaseHelper.saveKey(androidkey,userno);
                        this.show("绑定成功");
                        SchoolActivity.initialized = true; //正确的跳转到系统
                    } else {
                        this.show(value);
                    }
                } else {
                    this.show("链接失败...请检查网络是否畅通");
                    return;
                }
            }
            catch(IOException ioex)
            {
                ioex.printStackTrace();
                this.show("链接失败...请检查网络是否畅通");
            }
        }
        else
        {
            // Student payloads have more fields: modeldata, userno, userimg and nickname follow
            // the first to fourth colons, and comma fields 4, 5 and 6 give systemtype, sexdata and
            // phoneuuid.
            info = info.split("\\|")[1];
            String modeldata = info.split(":")[1].split(",")[0];
            String systemtype = info.split(",")[4];
            String phoneuuid = info.split(",")[6];
            String userno = info.split(":")[2].split(",")[0];
            String sexdata = info.split(",")[5];
            String userimg = info.split(":")[3].split(",")[0];
            String nickname = info.split(":")[4].split(",")[0];

            // In this branch systemtype is the school key for the server URL and config, and
            // sexdata is the key the URL, student ID and key are saved under.
            MainActivity.databaseHelper.saveUserInfo(sexdata,systemtype,phoneuuid,userno,modeldata,userimg,nickname);
            MainActivity.databaseHelper.saveLogin(modeldata,"",userno,"","","","1");
            //获取设备编号，如无则获取失败，要求赋予权限之后再试
            String deviceId = deviceId(this.activity);
            if(deviceId.equals("")){
                this.show("请赋予权限之后退出重试");
                MainActivity.databaseHelper.clear();
                SchoolActivity.initialized = false;
                return;
            }
            SchoolActivity.initialized = false; //绑定成功后才跳转到系统
            try
            {
                //提交绑定数据
                String params1 = "['bangdingschool_local','" + systemtype + "','" + sexdata + "','"+deviceId+"','"+ Build.BRAND+"','"+Build.MODEL+"','android','"+Build.VERSION.RELEASE+"']";
                String postdata = "name=" + URLEncoder.encode(params1, "UTF-8");
                //读取本地学校的服务器地址
                String fileurl = MainActivity.databaseHelper.getServerUrl(systemtype);

                String value = HttpHelper.postForm(fileurl.replace("/DragonFlyServ/","/DragonFlyServ/DflyServer"), postdata);
                if (!StringUtils.isBlank(value)) {
                    if (value.equals("failed")) {
                        this.show("绑定失败，请退出重新绑定");
                        return;
                    } else if (value.startsWith("success")) {
                        String bdno = value.split(",")[1];
                        //取得密钥
                        String androidkey = MainActivity.databaseHelper.getSchoolConfig(systemtype);
                        MainActivity.databaseHelper.saveServerUrl(fileurl,sexdata);
                        MainActivity.databaseHelper.saveStudentId(deviceId+bdno,sexdata);
                        MainActivity.databaseHelper.saveKey(androidkey,sexdata);
                        // This branch's success toast also shows the SDK level.
                        this.show("绑定成功["+Build.VERSION.SDK_INT+"]");
                        SchoolActivity.initialized = true; //正确的跳转到系统
                    } else {
                        this.show(value);
                    }
                } else {
                    this.show("链接失败...请检查网络是否畅通");
                    return;
                }
            }
            catch(IOException ioex)
            {
                ioex.printStackTrace();
                this.show("链接失败...请检查网络是否畅通");
            }
        }


    }


    /**
     * 统一认证后完成绑定
     */
    @JavascriptInterface
    public void ssofinish(String info)
    {
        // Type handling matches finish. The non-student branch here instead registers with a fixed
        // central endpoint and takes the server URL, student ID and key from its reply.
        String logintype = info.split("\\|")[0];
        if(MainActivity.databaseHelper.getString("type").equals(""))
        {
            MainActivity.databaseHelper.putString("type",logintype);
        }
        else
        {
            MainActivity.databaseHelper.updateString("type",logintype);
        }
        if(!logintype.equals("student"))
        {
            info = info.split("\\|")[1];
            String modeldata = info.split(":")[1].split(",")[0];
            String userimg = info.split(":")[2].split(",")[0];
            String sexdata = info.split(",")[2];
            String userno = info.split(",")[3];
            String phoneuuid = info.split(",")[4];

            // Unlike finish, neither branch of this method calls saveLogin.
            MainActivity.databaseHelper.saveUserInfo(userno,sexdata,phoneuuid,userimg,modeldata,"","");

            //获取设备编号，如无则获取失败，要求赋予权限之后再试
            String deviceId = deviceId(this.activity);
            if(deviceId.equals("")){
                this.show("请赋予权限之后退出重试");
                MainActivity.databaseHelper.clear();
                SchoolActivity.initialized = false;
                return;
            }
            SchoolActivity.initialized = false; //绑定成功后才跳转到系统
            try
            {
                //提交绑定数据
                String params1 = "['bangdingschool','" + sexdata + "','" + userno + "','"+deviceId+"']";
                String postdata = "name=" + URLEncoder.encode(params1, "UTF-8");
                String fileurl = "http://cloud-server.example:8012/cloud/DflyServer";
                String value = HttpHelper.postForm(fileurl, postdata);
                if (!StringUtils.isBlank(value)) {
                    if (value.equals("failed")) {
                        this.show("绑定失败，请退出重新绑定");
                        return;
                    } else if (value.startsWith("success")) {
                        // The reply must be "success,<server url>,<student id>,<key>". Fewer
                        // fields throw an index error that the IOException catch does not handle.
                        String servicedata = value.split(",")[1];
                        String androidid = value.split(",")[2];
                        String androidkey = value.split(",")[3];
                        MainActivity.databaseHelper.saveServerUrl(servicedata,userno);
                        MainActivity.databaseHelper.saveStudentId(androidid,userno);
                        MainActivity.databaseHelper.saveKey(androidkey,userno);
                        this.show("绑定成功");
                        SchoolActivity.initialized = true; //正确的跳转到系统
                    } else {
                        this.show(value);
                    }
                } else {
                    this.show("链接失败...请检查网络是否畅通");
                    return;
                }
            }
            catch(IOException ioex)
            {
                ioex.printStackTrace();
                this.show("链接失败...请检查网络是否畅通");
            }
        }
        else
        {
            // Student SSO payloads differ: systemtype follows the colon inside comma field 1, and
            // comma fields 2, 3 and 4 give phoneuuid, userno and sexdata. E.g. "a:M,b:T,P,U,S"
            // yields modeldata M, systemtype T, then P, U and S.
            info = info.split("\\|")[1];
            String modeldata = info.split(":")[1].split(",")[0];
            String systemtype = info.split(",")[1].split(":")[1];
            String phoneuuid = info.split(",")[2];
            String userno = info.split(",")[3];
            String sexdata = info.split(",")[4];

            MainActivity.databaseHelper.saveUserInfo(userno,phoneuuid,sexdata,systemtype,modeldata,"","");
            //获取设备编号，如无则获取失败，要求赋予权限之后再试
            String deviceId = deviceId(this.activity);
            if(deviceId.equals("")){
                this.show("请赋予权限之后退出重试");
                MainActivity.databaseHelper.clear();
                SchoolActivity.initialized = false;
                return;
            } else
            {
                SchoolActivity.initialized = false; //绑定成功后才跳转到系统
            }
            try
            {
                //提交绑定数据:bangdingschool_local
                String params1 = "['bangdingschool_local','" + phoneuuid + "','" + userno + "','"+deviceId+"','"+ Build.BRAND+"','"+Build.MODEL+"','android','"+Build.VERSION.RELEASE+"']";
                String postdata = "name=" + URLEncoder.encode(params1, "UTF-8");
                //读取本地学校的服务器地址
                String fileurl = MainActivity.databaseHelper.getServerUrl(phoneuuid);
                fileurl = fileurl.replace("/DragonFlyServ/","/DragonFlyServ/DflyServer");

                String value = HttpHelper.postForm(fileurl, postdata);
                if (!StringUtils.isBlank(value)) {
                    if (value.equals("failed")) {
                        this.show("绑定失败，请退出重新绑定");
                        return;
                    } else if (value.startsWith("success")) {
                        // The saved URL is read again by school key, so it is the stored form
                        // without the DflyServer rewrite. Reply fields 2 and 3 supply the student
                        // ID and key, so the reply needs at least four comma fields.
                        String servicedata = MainActivity.databaseHelper.getServerUrl(phoneuuid);
                        String androidid = value.split(",")[2];
                        String androidkey = value.split(",")[3];
                        MainActivity.databaseHelper.saveServerUrl(servicedata,userno);
                        MainActivity.databaseHelper.saveStudentId(androidid,userno);
                        MainActivity.databaseHelper.saveKey(androidkey,userno);
                        this.show("绑定成功");
                        SchoolActivity.initialized = true; //正确的跳转到系统
                    } else {
                        this.show(value);
                    }
                } else {
                    this.show("链接失败...请检查网络是否畅通");
                    return;
                }
            }
            catch(IOException ioex)
            {
                ioex.printStackTrace();
                this.show("链接失败...请检查网络是否畅通");
            }
        }


    }

    /**
     * 获取地址信息
     */
    @JavascriptInterface
    public String getaddress()
    {
        String address= MainActivity.databaseHelper.getBaseUrl();
        address = address.split("/")[2].split(":")[0];
        return address;
    }

    /**
     * 获取学号
     */
    @JavascriptInterface
    public String getstudentno()
    {
        // Passes the stored value straight to the page without any processing.
        String address= MainActivity.databaseHelper.getStudentNo();
        return address;
    }

    /**
     * 获取本地学校配置信息
     */
    @JavascriptInterface
    public String getlocalschoolno()
    {
        String address= MainActivity.databaseHelper.getLocalSchoolNo();
        return address;
    }

    /**
     * 获取位置信息（固定返回零坐标）
     */
    @JavascriptInterface
    public String getlocation()
    {
        // Always returns zero coordinates in query-string form and does not use location services.
        return "lat=0.0&lon=0.0";
    }

    /**
     * 获取学校列表
     */
    @JavascriptInterface
    public String getschoolno()
    {
        // Builds HTML option tags for the page's school list. A live reply is parsed as a JSON
        // array, and each school is also saved locally. A blank reply falls back to the cached
        // list, of which only schoolno and schoolname are read.
        String result = "";
        try
        {
            String params1 = "['getschoolno']";
            String postdata = "name=" + URLEncoder.encode(params1, "UTF-8");
            String fileurl = "http://cloud-server.example:8012/cloud/DflyServer";

            String reply = HttpHelper.postForm(fileurl, postdata);
            if (!StringUtils.isBlank(reply)) {
                // The literal "failed" ends with a toast and an empty result. Any other reply must
                // be a JSON array of objects, or parsing throws, and that exception is not caught
                // here.
                if (reply.equals("failed")) {
                    this.show("无法加载学校信息");
                    return result;
                } else {
                    String strslist = reply;
                    JSONArray js = JSON.parseArray(strslist);
                    for (Object objid : js) {
                        Map objdetail = (Map) JSON.parse(objid.toString());
                        String strid = (String) objdetail.get("schoolno");
                        String schoolname = (String) objdetail.get("schoolname");
                        String strschooldescription = (String) objdetail.get("address");
                        String h5url = (String) objdetail.get("h5url");
                        String androidkey = (String) objdetail.get("androidkey");
                        String parameter = (String) objdetail.get("parameter");
                        // Each school's fields, including androidkey and parameter, are stored
                        // through databaseHelper together with the host activity.
                        MainActivity.databaseHelper.saveSchool(strid,schoolname,strschooldescription,h5url,androidkey,parameter,this.activity);
                        // Each option ends with ';', e.g. "<option value='7'>A</option>;".
                        String info = "<option value='"+strid+"'>"+schoolname+"</option>;";
                        result += info;
                    }
                }
            } else {
                //取本地存储的数据
                String strslist = MainActivity.databaseHelper.getSchoolListCache();
                // A cached list of ten characters or fewer counts as empty; a toast is shown and
                // "" is returned.
                if(strslist.length()>10)
                {
                    JSONArray js = JSON.parseArray(strslist);
                    for (Object objid : js) {
                        Map objdetail = (Map) JSON.parse(objid.toString());
                        String strid = (String) objdetail.get("schoolno");
                        String schoolname = (String) objdetail.get("schoolname");
                        String info = "<option value='"+strid+"'>"+schoolname+"</option>;";
                        result += info;
                    }
                }
                else
                {
                    this.show("不能获取学校信息，请检查网络连接");
                    return result;
                }
            }
        }
        catch(IOException ioex)
        {
            ioex.printStackTrace();
            this.show("不能获取学校信息，请检查网络连接");
            return result;
        }

        // Drops the trailing ';' after the last option; Math.max keeps an empty result from
        // calling substring(0, -1). E.g. two schools give "<option value='1'>A</option>;<option
        // value='2'>B</option>".
        result = result.substring(0,Math.max(0,result.length()-1));
        return result;
    }

    /**
     * These hold the arguments of the latest qiandao call on this instance, the same object that
     * is handed to LocationCallback.
     */
    public String signInCode;
    public String signInAddress;
    public String signInNote;
    public String signInTag;
    /**
     * 签到
     * @param code 签到的编号
     * @param address 签到的地址
     * @param note 签到的备注
     * @param tag 签到的分组
     */
    @JavascriptInterface
    public void qiandao(String code,String address,String note,String tag)
    {
        try {
                //声明AMapLocationClient类对象
                LocationCallback locationcallback = new LocationCallback(3,this);
                locationClient = new AMapLocationClient(Pedometer.instance);
                //设置定位监听
                locationClient.setLocationListener(locationcallback);
                // 初始化定位参数
                AMapLocationClientOption locationOption = new AMapLocationClientOption();
                //设置定位间隔,单位毫秒
                locationOption.setInterval(1000);
                //设置是否返回地址信息
                locationOption.setNeedAddress(false);
                //网络请求超时，单位是毫秒
                locationOption.setHttpTimeOut(8000);
                //关闭缓存机制
                locationOption.setLocationCacheEnable(false);
                //设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
                locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
                // The options ask for a fix every 1000 ms, no address lookup, an 8000 ms network
                // timeout and no cached locations.
                locationClient.setLocationOption(locationOption);
                //启动定位
                locationClient.startLocation();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        // These assignments run after startLocation returns, not before it.
        signInCode = code;
        signInAddress = address;
        signInNote = note;
        signInTag = tag;
    }

    /**
     * Holds the client from the latest qiandao call; it is null until the first call, and each
     * call replaces it.
     */
    public AMapLocationClient locationClient = null;

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Reads only the first result, so an empty grantResults array throws. On denial, the
        // no-argument Activity.finish runs, not the bridge's finish(String).
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this , "权限申请成功", Toast.LENGTH_SHORT).show();
        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            Toast.makeText(this , "权限申请失败，用户拒绝权限", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @JavascriptInterface
    public void excel(String info)
    {
        // Each call creates a new ExportExcelTask that runs on Pedometer.instance with info as its
        // upload tag, then calls execute on it.
        ExportExcelTask excelTask = new ExportExcelTask();
        excelTask.activity = Pedometer.instance;
        excelTask.uploadTag = info;
        excelTask.execute();
    }





}
