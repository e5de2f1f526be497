/*
 * Holds the result of an authorization request: a code, a message and, when it comes from a server
 * reply, the auth file text. parseJson fills all three from a JSON object, while create builds the
 * locally made error results that the downloader uses, which leave authFile null.
 */
package com.evretec.smartposapi.authorization;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  请求返回对象
 */
public class AuthResponse {
    private String code;
    private String msg;
    private String authFile;

    private static final String KEY_CODE = "code";
    private static final String KEY_MSG = "msg";
    private static final String KEY_AUTHFILE = "authfile";


    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getAuthFile() {
        return authFile;
    }

    public void setAuthFile(String authFile) {
        this.authFile = authFile;
    }

    public AuthResponse(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * Empty or null input throws. A JSON error part-way is swallowed and keeps whatever was read
     * before it, e.g. a reply missing authfile keeps code and msg but leaves authFile null, and a
     * malformed string returns empty code and msg.
     */
    public static AuthResponse parseJson(String str) throws IllegalArgumentException {
        if (TextUtils.isEmpty(str)) throw new IllegalArgumentException("The json string is null!");
        AuthResponse response = new AuthResponse("", "");
        try {
            JSONObject object = new JSONObject(str);
            response.setCode(object.getString(KEY_CODE));
            response.setMsg(object.getString(KEY_MSG));
            response.setAuthFile(object.getString(KEY_AUTHFILE));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    public static AuthResponse create(String code, String msg) {
        return new AuthResponse(code, msg);
    }

    @Override
    public String toString() {
        return "InterfaceAuthResponse{" +
                "code='" + code + '\'' +
                ", msg='" + msg + '\'' +
                ", authFile='" + authFile + '\'' +
                '}';
    }
}
