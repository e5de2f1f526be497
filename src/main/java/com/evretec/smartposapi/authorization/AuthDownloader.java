/*
 * Sends this device's description to an authorization service and hands back the parsed reply. A
 * lazily created singleton exposes requestAuthFile, which picks one of two endpoints by reading a
 * flag file, posts the JSON from DeviceInfo2.toJsonString, and reports the outcome through
 * AuthCallback as an AuthResponse, whether the request succeeded, got a non-200 status or hit an
 * I/O error. The call blocks the calling thread for as long as the connect and read timeouts
 * allow.
 */
package com.evretec.smartposapi.authorization;

import com.evretec.utils.FileUtils;
import com.evretec.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AuthDownloader {


  private static final String PRIMARY_URL = "http://library.example/library/trans";
  private static final String BACKUP_URL = "http://library.example:8081/library/trans";

  private static AuthDownloader instance;

  private AuthDownloader() {
  }

  /**
   * Synchronized so that concurrent first calls cannot create two instances.
   */
  public static synchronized AuthDownloader getInstance() {
    if (instance == null) {
      instance = new AuthDownloader();
    }
    return instance;
  }

  /**
   * 获取授权文件
   * @param deviceInfo the device info
   * @param callback the callback
   */
  public void requestAuthFile(DeviceInfo2 deviceInfo, AuthCallback callback) {
    BufferedReader br = null;
    OutputStream os = null;
    try {
      String defaultURL;
      // The flag file picks the endpoint: only when its content is exactly true does the request
      // go to BACKUP_URL, and a missing file (null) or any other text keeps PRIMARY_URL.
      String content4app = FileUtils.readFile2String("/sdcard/downloadTest.tt", "UTF-8");

      if(content4app != null && "true".equals(content4app)) {
        defaultURL = BACKUP_URL;
      }else {
        defaultURL = PRIMARY_URL;
      }

      URL url = new URL(defaultURL);
      // 发送Post请求
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
      conn.setRequestMethod("POST");
      // Both limits are 30 seconds, so an unreachable or silent endpoint ends in the IOException
      // branch rather than waiting forever.
      conn.setConnectTimeout(30000);
      conn.setReadTimeout(30000);
      conn.setDoInput(true);
      conn.setDoOutput(true);
      conn.connect();

      os = conn.getOutputStream();
      String param = deviceInfo.toJsonString();
      Log.d("downloadAuthFile", "requestJson ="+param);
      System.out.println("requestJson ="+param);
      os.write(param.getBytes());

      // getResponseCode completes the request and waits for the status. Only 200 reads the body;
      // any other status yields code A0 with the status appended, e.g. a 404 reply ends the
      // message with :404.
      if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
        br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String resp = readAll(br);
        callback.onResult(AuthResponse.parseJson(resp));
      } else {
        callback.onResult(AuthResponse.create("A0", "网络请求失败:" + conn.getResponseCode()));
      }

    } catch (IOException e) {
      e.printStackTrace();
      // Connection, timeout, write and read failures all map to code A1.
      callback.onResult(AuthResponse.create("A1", "网络请求IO异常"));
    } finally {
      try {
        if (os != null) os.close();
        if (br != null) br.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * Lines are joined with no separator between them; an empty body returns an empty string, which
   * parseJson then rejects by throwing.
   */
  private static String readAll(BufferedReader br) throws IOException {
    StringBuilder sb = new StringBuilder();
    String ret;
    while ((ret = br.readLine()) != null) {
      sb.append(ret);
    }
    return sb.toString();
  }

  public interface AuthCallback {
    /**
     * 请求完成
     *
     * @param response the response
     */
    void onResult(AuthResponse response);
  }
}
