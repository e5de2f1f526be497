/*
 * Holds the terminal's raw hardware-info bytes and parses them as XML into a map from tag name to
 * text, in order to tell whether the device is a touch-screen model and so whether offline PIN is
 * supported. A lazily created shared instance keeps the bytes; init must succeed before
 * isTouchScreenModel or parse can find any data. isSupportOfflinePin fetches the bytes from
 * TerminalManager, stores them with init and then queries the shared instance, so the two steps
 * see the same bytes when it is called on that instance.
 */
package com.evretec.utils;

import android.util.Log;
import android.util.Xml;

import com.evretec.exception.SDKException;
import com.evretec.smartposapi.terminal.TerminalManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HardWareInfoUtil {
    private static final String TAG = "HardWareInfo";
    /**
     * Map key whose parsed value identifies the model; the value "AND/K21" marks a touch-screen
     * device.
     */
    public static final String PIN_TAG = "PIN";

    /**
     * Stays null until init succeeds; isTouchScreenModel returns false while it is null or empty.
     */
    private byte[] hardWareInfo = null;
    private XmlPullParser parser;
    /**
     * Set to true when an androidinfo tag is seen. It is only ever set in parse, never cleared, so
     * it carries over into later parse calls.
     */
    private boolean infoType = false;
    private static HardWareInfoUtil instance;

    public static HardWareInfoUtil getInstance() {
        if (instance == null) {
            instance = new HardWareInfoUtil();
        }
        return instance;
    }

    /**
     * Rejects null or empty input and keeps the array reference as it is.
     */
    public boolean init(byte[] byteInfo) {
        if (byteInfo == null || byteInfo.length == 0) {
            Log.i(TAG, "init failed hardWareInfo is null");
            return false;
        }
        Log.v(TAG, "hardWareInfo:" + StringUtil.byte2HexStr(byteInfo));

        hardWareInfo = byteInfo;
        return true;

    }

    /**
     * Parses the stored bytes again on every call and is true only when the PIN value equals
     * "AND/K21", ignoring case.
     */
    public boolean isTouchScreenModel() {
        if (hardWareInfo ==null || hardWareInfo.length == 0) {
            return false;
        }
        Map<String, String> infoMap = parse();
        String pin = infoMap.get(PIN_TAG);
        Log.d(TAG, "PIN_TAG:" + pin);
        if (!StringUtil.isEmpty(pin) && "AND/K21".equalsIgnoreCase(pin)) {
            return true;
        }
        return false;
    }

    /**
     * 是否支持PIN，默认支持，只有触屏机不支持
     * @return 0：不支持  1：支持
     */
    public int isSupportOfflinePin() {
        // Defaults to 1 (supported), so a null hardware info or an SDKException leaves the answer
        // at supported.
        int ret = 1;
        byte[] bytes = null;
        try {
            bytes = TerminalManager.getInstance().getHardwareInfo();
            if (bytes != null && init(bytes)) {
                ret = HardWareInfoUtil.getInstance().isTouchScreenModel() ? 0 : 1;
            }
        } catch (SDKException e) {
            e.printStackTrace();
        }

        return ret;
    }
    /**
     * For each START_TAG, reads the name, advances one event and stores that event's text, so
     * <PIN>AND/K21</PIN> gives PIN -> AND/K21. A repeated tag overwrites the earlier value. On a
     * parse error the entries read so far are returned.
     */
    public Map<String, String> parse(){
        Map<String, String> infoMap = new HashMap<String, String>();
        parser = Xml.newPullParser();
        String name ;
        String value;
        InputStream inStream;
        try {
            inStream = new ByteArrayInputStream(hardWareInfo);
            parser.setInput(inStream, "UTF-8");// 为Pull解释器设置要解析的XML数据
            int event = parser.getEventType();// 触发第一个事件

            while (event != XmlPullParser.END_DOCUMENT) {// 文档结束
                switch (event) {
                    case XmlPullParser.START_TAG: {
                        name = new String(parser.getName().getBytes(), "UTF-8");// 获取标签名称
                        event = parser.next();
                        if (name.equals("androidinfo")) {
                            infoType = true;
                        } if (!name.equals("k21info")|| !name.equals("androidinfo"))  {
                            // Before androidinfo is seen, the k21info and hardwareinfo wrapper
                            // tags are skipped; after it, androidinfo and hardwareinfo are
                            // skipped.
                            if (!infoType) {
                                if (!name.equals("k21info") && !name.equals("hardwareinfo")) {
                                    value = parser.getText();
                                    infoMap.put(name, value);
                                }

                            }else if(!name.equals("androidinfo")&&!name.equals("hardwareinfo")){
                                value= parser.getText();
                                infoMap.put(name, value);
                            }
                        }
                        // The loop skips the next() call at its bottom because parser.next() was
                        // already called for this tag.
                        continue;
                    }
                }
                event = parser.next();
            }

        } catch (XmlPullParserException e) {
            Log.e("devtag", "解析异常" + e.toString());
        } catch (Exception e) {
            Log.e("devtag", "异常" + e.toString());
        }
        return infoMap;
    }
}
