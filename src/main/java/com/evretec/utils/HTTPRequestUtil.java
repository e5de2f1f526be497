/*
 * Sends HTTP requests and returns the response body as a string, or a fixed JSON failure text when
 * anything goes wrong. The GET, form POST and JSON-string POST paths each build a new
 * DefaultHttpClient with connect and read timeouts, execute the request, hand the response to
 * httpResponseProcess, and shut the client's connection manager down in finally. The HTTPS paths
 * use HttpsURLConnection with a per-call TLS context whose SystemTrustManager forwards every check
 * to the platform's default trust manager. The date helpers format the current clock time, which
 * abcHttpSend uses to stamp a form request that carries a Base64 payload.
 */
package com.evretec.utils;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HTTPRequestUtil {
    /**
     * Fallback pattern that date2Str(Date, String) uses when it is given a null or empty format.
     */
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String TAG = HTTPRequestUtil.class.getSimpleName();

    /**
     * Connect timeout in milliseconds for httpPostInfo, httpPostJson and httpInfo; SO_TIMEOUT is
     * the socket read timeout for the same methods.
     */
    private static int CONNECTION_TIMEOUT = 5000;// 超时时间
    private static int SO_TIMEOUT = 30000;

    /**
     * Returned in place of a body on every failure path (bad URL, protocol or I/O error, non-200
     * status), so the result can still be parsed as JSON with status -1.
     */
    private static final String HTTP_FAIL_RESULT = "{\"status\":-1,\"msg\":\"网络无法连接\"}";


    /**
     * The caller supplies both timeouts here, unlike the POST helpers, which use the class
     * constants. A new client is created per call and never reused.
     */
    public static  String httpGetInfo(String url, int connectionTimeOut, int soTimeout){
        DefaultHttpClient httpClient = null;

        try {
            Log.d(TAG, "get url:"+url);
            // The URI is parsed before the client exists, so a malformed URL returns the failure
            // text while httpClient is still null.
            HttpGet httpGet = new HttpGet(new URI(url));
            BasicHttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeOut);
            HttpConnectionParams.setSoTimeout(httpParams, soTimeout);
            httpClient = new DefaultHttpClient(httpParams);
            HttpResponse resp = httpClient.execute(httpGet);
            // The body is read inside the try because the finally block shuts down the connection
            // manager, after which the entity's stream can no longer be read.
            return httpResponseProcess(resp);
        } catch (URISyntaxException e) {
            Log.e(TAG, "URL错误");
            return HTTP_FAIL_RESULT;
        } catch (ClientProtocolException e) {
            Log.e(TAG, "协议错误");
            return HTTP_FAIL_RESULT;
        } catch (IOException e) {
            Log.e(TAG, "网络异常");
            return HTTP_FAIL_RESULT;
        } finally {
            // httpClient stays null when URI parsing fails, so the shutdown is skipped in that
            // case.
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }
    
    /**
     * @param xmlString 需要发送的xml
     * @param cardNO 卡号
     */
    public String abcHttpSend(byte[] xmlString, String cardNO){
        // Builds the form fields for one request (fixed metadata, the current date and time, the
        // Base64 payload and the card number) and posts them through httpPostInfo. Network
        // failures come back as HTTP_FAIL_RESULT, not as exceptions.
        Map<String , String> map = new HashMap<String, String>();
        map.put("reqType", "2");
        map.put("osVersion", "android");
        map.put("appVersion", "1.0.0");
        map.put("reserved", "其他");
        map.put("custID", "X990");
        // The date and the time come from two separate clock reads; with "HHmmss", 09:05:03
        // becomes "090503".
        String reqDate = getCurDateStr("yyyyMMdd");
        String reqTime = getCurDateStr("HHmmss");
        map.put("reqDate", reqDate);
        map.put("reqTime", reqTime);
        // Base64.DEFAULT wraps the output at 76 characters and ends it with a newline. Those
        // newlines are percent-encoded along with the rest of the value when httpPostInfo
        // form-encodes the map.
        String xmlStringBase64 = Base64.encodeToString(xmlString, Base64.DEFAULT);
        map.put("sendPackage", xmlStringBase64);
        map.put("cardNO", cardNO);
        String url = "http://203.0.113.10:9000/upay/UPTP.ebf";
        return httpPostInfo(url, map);
    }


    /**
     * Calendar.getInstance() gives the current time in the default time zone and locale.
     */
    public static String getCurDateStr(String format) {
        return date2Str(Calendar.getInstance(), format);
    }


    /**
     * A null Calendar gives null instead of throwing.
     */
    public static String date2Str(Calendar c, String format) {
        if (c == null) {
            return null;
        }
        return date2Str(c.getTime(), format);
    }


    /**
     * A new SimpleDateFormat is made on every call, so no formatter instance is shared between
     * threads. An invalid pattern throws IllegalArgumentException to the caller.
     */
    public static String date2Str(Date d, String format) {// yyyy-MM-dd HH:mm:ss
        if (d == null) {
            return null;
        }
        // For example, a null format on 14:30:05 gives a string ending in "14:30:05", in the
        // FORMAT pattern.
        if (format == null || format.length() == 0) format = FORMAT;
        SimpleDateFormat s = new SimpleDateFormat(format);

        return s.format(d);
    }

    /**
     * KEY_VALUE模式post请求
     */
    public static String httpPostInfo(String url, Map<String, String> amParams) {
        // Every map entry becomes one form field, URL-encoded as UTF-8, so {"a":"x y"} is sent as
        // a=x+y. A null map throws NullPointerException, which none of the catch clauses handle.
        DefaultHttpClient httpClient = null;

        try {
            Log.d(TAG, "post url:"+url);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The field order follows the map's iteration order, which is unspecified for a
            // HashMap such as the one abcHttpSend passes.
            Iterator<Map.Entry<String, String>> iterator = amParams.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            // UnsupportedEncodingException is an IOException, so an encoding failure also ends up
            // as HTTP_FAIL_RESULT.
            HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            HttpPost httpPost = new HttpPost(new URI(url));
            httpPost.setEntity(entity);
            httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=\"UTF-8\"");
            BasicHttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
            httpClient = new DefaultHttpClient(httpParams);
            Log.d("", " httpPost " + httpPost.toString());
            HttpResponse resp = httpClient.execute(httpPost);
            return httpResponseProcess(resp);
        } catch (URISyntaxException e) {
            Log.e(TAG, "URL错误");
            return HTTP_FAIL_RESULT;
        } catch (ClientProtocolException e) {
            Log.e(TAG, "协议错误");
            return HTTP_FAIL_RESULT;
        } catch (IOException e) {
            Log.e(TAG, "网络异常");
            return HTTP_FAIL_RESULT;
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    public static DefaultHttpClient getHttpClient(int connectTimeout, int socketTimeout) {
        return null;
    }

    /**
     * json格式post请求
     */
    public static String httpPostJson(String url, String task) {
        // The task string goes out verbatim as the UTF-8 request body, with no form encoding. The
        // timeouts come from the class constants, and the error handling and client cleanup match
        // httpPostInfo.
        DefaultHttpClient httpClient = null;
        try {
            HttpEntity entity = new StringEntity(task, HTTP.UTF_8);
            HttpPost httpPost = new HttpPost(new URI(url));
            httpPost.setEntity(entity);
            httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=\"UTF-8\"");
            BasicHttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
            httpClient = new DefaultHttpClient(httpParams);
            Log.d(TAG, " httpPost " + httpPost.toString());
            HttpResponse resp = httpClient.execute(httpPost);
            return httpResponseProcess(resp);
        } catch (URISyntaxException e) {
            Log.e(TAG, "URL错误");
            return HTTP_FAIL_RESULT;
        } catch (ClientProtocolException e) {
            Log.e(TAG, "协议错误");
            return HTTP_FAIL_RESULT;
        } catch (IOException e) {
            Log.e(TAG, "网络异常");
            return HTTP_FAIL_RESULT;
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    //http提交网络请求,参数也不需要加密
    private static String httpInfo(String url, Map<String, String> amParams) {
        DefaultHttpClient httpClient = getHttpClient(CONNECTION_TIMEOUT, SO_TIMEOUT);
        try {
            // Converts the map into form fields in the same way as httpPostInfo, but the header it
            // sets carries no charset parameter.
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            Iterator<Map.Entry<String, String>> iterator = amParams.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            HttpPost post = new HttpPost(new URI(url));
            post.setEntity(entity);
            post.addHeader("content-type", "application/x-www-form-urlencoded");
            return httpResponseProcess(httpClient.execute(post));
        } catch (URISyntaxException e) {
            Log.e(TAG, "URL错误");
            return HTTP_FAIL_RESULT;
        } catch (ClientProtocolException e) {
            Log.e(TAG, "协议错误");
            return HTTP_FAIL_RESULT;
        } catch (IOException e) {
            Log.e(TAG, "网络异常");
            return HTTP_FAIL_RESULT;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Serialises the map into one JSON object and posts it as an application/json body. The
     * timeouts are passed through to getHttpClient.
     */
    private static String httpInfoAES(String url, Map<String, ?> amParams, String key, int connectTimeout, int socketTimeout) {
        DefaultHttpClient httpClient = getHttpClient(connectTimeout, socketTimeout);
        try {
            JSONObject json = new JSONObject(amParams);
            StringEntity entity = new StringEntity(json.toString(), HTTP.UTF_8);
            HttpPost post = new HttpPost(new URI(url));
            post.setEntity(entity);
            post.addHeader("content-type", "application/json");
            return httpResponseProcess(httpClient.execute(post));
        } catch (URISyntaxException e) {
            Log.e(TAG, "URL错误");
            return HTTP_FAIL_RESULT;
        } catch (ClientProtocolException e) {
            Log.e(TAG, "协议错误");
            return HTTP_FAIL_RESULT;
        } catch (IOException e) {
            Log.e(TAG, "网络异常");
            return HTTP_FAIL_RESULT;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Only status 200 yields the body. Every other code, including other 2xx codes, gives
     * HTTP_FAIL_RESULT, and the 404 and 500 branches differ only in what they log.
     * EntityUtils.toString uses the charset from the response's Content-Type and falls back to
     * ISO-8859-1 when none is given.
     */
    private static String httpResponseProcess(HttpResponse resp) throws IOException {
        int statusCode = resp.getStatusLine().getStatusCode();
        if (statusCode == 200) {
            return EntityUtils.toString(resp.getEntity());
        } else if (statusCode == 404) {
            Log.i(TAG, "http return 404");
            return HTTP_FAIL_RESULT;
        } else if (statusCode == 500) {
            Log.i(TAG, "http return 500");
            return HTTP_FAIL_RESULT;
        } else {
            Log.i(TAG, " http return " + statusCode);
            return HTTP_FAIL_RESULT;
        }
    }

    /**
     * HTTPS方式的post请求
     */
    private static String httpsInfo(String url, Map<String, ?> amParams, String key,
            int connectTimeout, int socketTimeout) {
        // Posts the map as a UTF-8 JSON body over HttpsURLConnection and returns the body only for
        // HTTP 200. Any other status, or a caught exception, falls through to HTTP_FAIL_RESULT.
        Log.d(TAG, "=====================================================");
        Log.d(TAG, "=====================================================");
        try {
            // Passing null key managers means no client certificate is offered; passing a null
            // SecureRandom uses the default source.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[] { new SystemTrustManager() }, null);
            URL console = new URL(url);
            // The cast requires an https URL. An http URL gives a plain HttpURLConnection, and the
            // resulting ClassCastException is not caught.
            HttpsURLConnection conn = (HttpsURLConnection) console.openConnection();
            conn.setSSLSocketFactory(sc.getSocketFactory());
            conn.setHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    // The default verifier is looked up at verification time, so hostname checking
                    // behaves like the platform default.
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            });
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(socketTimeout);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Content-Type", "application/json");
            // Timeouts, method and headers must be set before connect(), because request
            // properties can no longer be changed once the connection is open.
            conn.connect();

            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            JSONObject json = new JSONObject(amParams);
            // The JSON is encoded explicitly as UTF-8 so that the body bytes match the charset the
            // server is expected to read.
            byte[] bytes = json.toString().getBytes("utf-8");
            out.write(bytes, 0, bytes.length);
            out.flush();
            out.close();
            //接收信息
            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                // readLine drops line terminators, so a body "a\nb" is returned as "ab".
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                String lines = "";
                String line = "";
                while ((line = reader.readLine()) != null) {
                    lines += line;
                }
                Log.d(TAG, "=====================================================");
                Log.d(TAG, "resp=" + lines);
                Log.d(TAG, "=====================================================");
                reader.close();
                // 断开连接
                conn.disconnect();
                return lines;
            }
        }catch (IOException e) {
            Log.e(TAG, "网络异常");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        // Reached both for non-200 status codes and after any of the caught exceptions.
        return HTTP_FAIL_RESULT;
    }

    /**
     * HTTPS方式的post请求，不写入请求体
     */
    private static String httpsInfoAES(String url, Map<String, ?> amParams, String key,
            int connectTimeout, int socketTimeout) {
        // Does the same TLS, hostname and header setup as httpsInfo, then reads the response in
        // the same way.
        Log.d(TAG, "=====================================================");
        Log.d(TAG, "=====================================================");
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[] { new SystemTrustManager() }, null);
            URL console = new URL(url);
            HttpsURLConnection conn = (HttpsURLConnection) console.openConnection();
            conn.setSSLSocketFactory(sc.getSocketFactory());
            conn.setHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            });
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(socketTimeout);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.connect();

            new DataOutputStream(conn.getOutputStream());
            //接收信息
            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                // As in httpsInfo, the lines are joined with no separator between them.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                String lines = "";
                String line = "";
                while ((line = reader.readLine()) != null) {
                    lines += line;
                }
                Log.d(TAG, "=====================================================");
                Log.d(TAG, "resp=" + lines);
                Log.d(TAG, "=====================================================");
                reader.close();
                // 断开连接
                conn.disconnect();
                return lines;
            }
        }catch (IOException e) {
            Log.e(TAG, "网络异常");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        return HTTP_FAIL_RESULT;
    }

    /**
     * Wraps the platform's default X509TrustManager and forwards every check to it unchanged, so
     * certificate chains are validated against the system trust store.
     */
    private static class SystemTrustManager implements X509TrustManager {

        private final X509TrustManager delegate = defaultTrustManager();

        /**
         * Initialising with a null KeyStore selects the system's default trust anchors, and the
         * first X509TrustManager found is used. This runs during field initialisation, so any
         * failure surfaces as IllegalStateException from new SystemTrustManager() in the HTTPS
         * methods, which do not catch it.
         */
        private static X509TrustManager defaultTrustManager() {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            throw new IllegalStateException("No X509TrustManager available");
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            delegate.checkClientTrusted(chain, authType);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            delegate.checkServerTrusted(chain, authType);
        }

        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }
    }

}
