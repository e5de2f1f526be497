/*
 * Requests a bank list from the gateway through a SOAP call and reports the outcome to a listener
 * on the main thread. requestBankList checks its inputs, stores them in SessionState, builds the
 * envelope and starts the inherited network request; handleResponse then receives the reply.
 * Parsing runs in two stages that share responseFields. First, parseResultText pulls out and
 * decrypts the wm167Result text as a TxMessage entry. Then parseBankList reads that inner XML,
 * appends one IPGBankListData per record to bankList, and records the NewDataSet, Error and ErrMsg
 * entries that getErrorMessage turns into the final error text, where any non-empty text means
 * failure.
 */
package com.mivanor.wisepad.sdk.manager.gateway;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkRequest;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.IPGBankListData;
import com.mivanor.wisepad.sdk.data.IPGBankResponseData;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.exception.WisepadException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class BankListRequest extends NetworkRequest {
    /**
     * Scratch map shared by the parse steps and getErrorMessage. handleResponse clears it before
     * each stage, so after the first stage it holds only TxMessage, and after the second only the
     * NewDataSet marker, Error and ErrMsg.
     */
    public HashMap<String, String> responseFields = new HashMap();
    /**
     * Records appended by parseBankList as each zz element closes; on success this same list is
     * handed to the response data.
     */
    public ArrayList<IPGBankListData> bankList = new ArrayList();
    Context context = null;
    private MSWisepadControllerResponseListener listener = null;

    public BankListRequest(Context c, MSWisepadControllerResponseListener _listener) {
        super(c);
        this.context = c;
        this.listener = _listener;
        // The URL is read once here, so later changes to the stored web service URL do not reach
        // this instance.
        this.url = PreferenceStore.getWebServiceUrl();
    }

    public void requestBankList(String seesionToken, String ref_id, MSWisepadController.NETWORK_SOURCE networkSource) {
        try {
            // A null argument throws NullPointerException here. That exception and both thrown
            // below all land in the catch, which replaces their specific messages with one generic
            // failure.
            if(ref_id.length() == 0) {
                throw new WisepadException(SdkUtils.getErrorMessage(this.context, 20007), 106, SdkUtils.getErrorMessage(this.context, 20001));
            } else if(seesionToken.length() == 0) {
                throw new WisepadException(SdkUtils.getErrorMessage(this.context, 20014), 107, SdkUtils.getErrorMessage(this.context, 20001));
            } else {
                // The reference id is kept as the transaction type and the token as the system
                // trace number in the shared session state, before anything is sent.
                SessionState.transactionType = ref_id;
                SessionState.systemTraceNumber = seesionToken;
                SdkUtils.storeDeviceId(this.context, networkSource);
                this.postMethod = true;
                // Inner document carrying the session amount; it is encrypted as a whole with
                // encryptSecure, while the three header values below are each encrypted with
                // encrypt.
                String innerXMLStr = "<zz><a>" + SessionState.amount + "</a></zz>";
                // SOAP 1.2 envelope for the wm167 call; the payload is escaped XML inside <p>
                StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                sb.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
                sb.append("<soap12:Body>");
                sb.append("<wm167 xmlns=\"MSWIPEGATEWAY\"><p>&lt;d&gt;");
                sb.append("&lt;a&gt;");
                sb.append("&lt;b&gt;" + SdkUtils.encrypt(seesionToken) + "&lt;/b&gt;");
                sb.append("&lt;c&gt;" + SdkUtils.encrypt(PreferenceStore.getVersion()) + "&lt;/c&gt;");
                sb.append("&lt;d&gt;" + SdkUtils.encrypt(ref_id) + "&lt;/d&gt;");
                sb.append("&lt;/a&gt;");
                sb.append("&lt;b&gt;&lt;c&gt;" + SdkUtils.encryptSecure(innerXMLStr, this.context) + "&lt;/c&gt;&lt;/b&gt;");
                sb.append("&lt;/d&gt;</p></wm167>");
                sb.append("</soap12:Body></soap12:Envelope>");
                this.soapRequest = true;
                this.postMethod = true;
                this.serverType = ServerType.MIVANOR;
                this.requestData = sb.toString();
                // start() comes last so that the body and the SOAP, POST and server type settings
                // are all in place before the request runs.
                this.start();
            }
        } catch (Exception e) {
            // Failures are delivered on the main looper like normal responses, always with reason
            // 20004, error code 20001 and error number 104, so the caller cannot tell which check
            // failed.
            Handler handler = new Handler(Looper.getMainLooper());
            final IPGBankResponseData data = new IPGBankResponseData();
            data.setResponseStatus(false);
            data.setResponseFailureReason(SdkUtils.getErrorMessage(this.context, 20004));
            data.setExceptoinStackTrace("");
            data.setErrorCode(SdkUtils.getErrorMessage(this.context, 20001));
            data.setErrorNo(104);
            handler.post(new Runnable() {
                public void run() {
                    BankListRequest.this.listener.onReponseData(data);
                }
            });
        }

    }

    /**
     * A non-empty status skips parsing and becomes the failure reason as is. With an empty status
     * the reply passes through both parse stages, and the first non-empty error string ends the
     * chain. If no TxMessage was stored by the first stage, the result is error 20005.
     */
    @Override
    public void handleResponse(String result, String status, String errorNo) {
        String errorStr = status;
        if(status.length() == 0) {
            try {
                this.responseFields.clear();
                errorStr = this.parseResultText(result);
                if(errorStr.length() == 0) {
                    String txMessage = this.responseFields.get("TxMessage");
                    if(txMessage == null) {
                        errorStr = SdkUtils.getErrorMessage(this.context, 20005);
                    } else {
                        // The TxMessage entry is dropped so that getErrorMessage sees only what
                        // parseBankList records.
                        this.responseFields.clear();
                        errorStr = this.parseBankList(txMessage);
                        if(errorStr.length() == 0) {
                            // Only a clean parse reaches this step, yet an ErrMsg or a missing
                            // NewDataSet still turns the result into a failure.
                            errorStr = this.getErrorMessage();
                        }
                    }
                }
            } catch (Exception e) {
                // a parse failure is reported as an unreadable response
                if(errorStr == null || errorStr.length() == 0) {
                    errorStr = SdkUtils.getErrorMessage(this.context, 20005);
                }
            }
        }

        // The listener is always called on the main thread, whatever thread delivers the response.
        Handler handler = new Handler(this.context.getMainLooper());
        final IPGBankResponseData data = new IPGBankResponseData();
        if(errorStr.length() > 0) {
            data.setResponseStatus(false);
            data.setResponseFailureReason(errorStr);
        } else {
            // bankList is attached only on success; failures carry just the reason, and no error
            // number is set on this path.
            data.setmIPGBankListData(this.bankList);
            data.setResponseStatus(true);
        }

        handler.post(new Runnable() {
            public void run() {
                BankListRequest.this.listener.onReponseData(data);
            }
        });
    }

    /**
     * Reads the markers left by parseBankList. No NewDataSet element gives error 20005, and so
     * does an ErrMsg that is present but empty. A non-empty ErrMsg is returned as the error. A
     * NewDataSet with no ErrMsg gives an empty result, meaning success. The Error entry is not
     * consulted.
     */
    public String getErrorMessage() {
        String newDataSet = this.responseFields.get("NewDataSet");
        if(newDataSet == null) {
            return SdkUtils.getErrorMessage(this.context, 20005);
        } else {
            String errMsg = this.responseFields.get("ErrMsg");
            if(errMsg != null) {
                return errMsg.length() == 0?SdkUtils.getErrorMessage(this.context, 20005):errMsg;
            } else {
                return "";
            }
        }
    }

    /**
     * Scans for the first wm167Result start tag and looks only at the event right after it; if
     * that event is not text, the result text is empty. The scan stops at that tag or at the end
     * of the document. The returned string is empty unless the result began with false or
     * decryption threw, and on success the decrypted text is stored under TxMessage.
     */
    public String parseResultText(String resultText) throws Exception {
        String errorStr = "";
        boolean done = false;
        XmlPullParser myparser = Xml.newPullParser();

        try {
            myparser.setInput(new StringReader(resultText));
            int event = myparser.getEventType();

            while(!done) {
                if(event != XmlPullParser.END_DOCUMENT) {
                    if(event == XmlPullParser.START_TAG && myparser.getName().trim().equalsIgnoreCase("wm167Result")) {
                        event = myparser.next();
                        String txMessage = "";
                        if(event == XmlPullParser.TEXT) {
                            txMessage = myparser.getText();
                        }

                        StringBuffer msg = new StringBuffer();

                        // The first five characters are copied only when the text has at least
                        // five; a shorter text leaves msg empty and goes on to decryption.
                        for(int i = 0; i < 5 && txMessage.length() >= 5; ++i) {
                            msg.append(txMessage.charAt(i));
                        }

                        // a result starting with "false" carries the error text after the separator
                        if(msg.toString().equalsIgnoreCase("false")) {
                            // Example: "false|Bad token" gives "Bad token". Exactly "false" gives
                            // an empty error, so handleResponse then fails on the missing
                            // TxMessage with 20005.
                            errorStr = txMessage.substring(Math.min(6, txMessage.length()));
                        } else {
                            try {
                                txMessage = SdkUtils.decryptSecure(txMessage, this.context);
                                // A null decryption result is stored as empty rather than left
                                // out, so handleResponse still goes on to parse it.
                                if(txMessage == null) {
                                    txMessage = "";
                                }

                                this.responseFields.put("TxMessage", txMessage);
                            } catch (Exception e) {
                                // A decryption exception becomes error 20003 instead of being
                                // rethrown, so it is reported as that failure rather than as the
                                // generic parse error.
                                errorStr = SdkUtils.getErrorMessage(this.context, 20003);
                            }
                        }

                        done = true;
                    }
                } else {
                    done = true;
                }

                // Advancing once more after done is set does no harm, since the loop exits on its
                // next check.
                if(event != XmlPullParser.END_DOCUMENT) {
                    event = myparser.next();
                }
            }

            return errorStr;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Walks the decrypted XML with two depth counters. newDataSetCount is 0 before the first
     * NewDataSet, 1 inside it, higher inside a nested one, and -1 after it closes. dItemCount is 0
     * outside a zz record and 1 inside one. Field tags are read only while both counters are 1.
     * The method always returns an empty string; problems surface through responseFields or an
     * exception.
     */
    public String parseBankList(String bankListXML) throws Exception {
        XmlPullParser myparser = Xml.newPullParser();

        try {
            myparser.setInput(new StringReader(bankListXML));
            IPGBankListData bankListData = null;
            int event = myparser.getEventType();
            int newDataSetCount = 0;
            int dItemCount = 0;

            // each pass handles one event and then advances once
            while(event != XmlPullParser.END_DOCUMENT) {
                switch(event) {
                    case XmlPullParser.START_TAG:
                        // Example: for NewDataSet, zz, BankCode X, end zz, end NewDataSet, the
                        // NewDataSet and zz start tags raise both counters to 1. BankCode X is
                        // then read into the record, which is appended when zz closes.
                        if(newDataSetCount == 1 && dItemCount == 1) {
                            String tagName = myparser.getName().toString();
                            String text;
                            if(tagName.equalsIgnoreCase("BankCode")) {
                                // nextText leaves the parser on the field's end tag. The zz and
                                // NewDataSet name checks below therefore do not match it, and the
                                // loop's next() moves past it.
                                text = myparser.nextText();
                                if(text == null) {
                                    text = "";
                                }

                                // bankListData is set whenever dItemCount is 1, since only the zz
                                // branch below raises the counter from 0, and it creates the
                                // record first.
                                bankListData.setBankCode(text);
                            } else if(tagName.equalsIgnoreCase("BankName")) {
                                text = myparser.nextText();
                                if(text == null) {
                                    text = "";
                                }

                                bankListData.setBankName(text);
                            } else if(tagName.equalsIgnoreCase("ME_branch")) {
                                text = myparser.nextText();
                                if(text == null) {
                                    text = "";
                                }

                                bankListData.setBankBranch(text);
                            } else if(tagName.equalsIgnoreCase("ME_IFSC")) {
                                text = myparser.nextText();
                                if(text == null) {
                                    text = "";
                                }

                                bankListData.setIFSC(text);
                            } else if(tagName.equalsIgnoreCase("AccountType")) {
                                text = myparser.nextText();
                                if(text == null) {
                                    text = "";
                                }

                                bankListData.setAccountType(text);
                            } else if(tagName.equalsIgnoreCase("AccountNo")) {
                                text = myparser.nextText();
                                if(text == null) {
                                    text = "";
                                }

                                bankListData.setAccountNo(text);
                            } else if(tagName.equalsIgnoreCase("LocationCode")) {
                                text = myparser.nextText();
                                if(text == null) {
                                    text = "";
                                }

                                bankListData.setLocationCode(text);
                            } else if(tagName.equalsIgnoreCase("Address")) {
                                text = myparser.nextText();
                                if(text == null) {
                                    text = "";
                                }

                                bankListData.setAddress(text);
                            } else if(tagName.equalsIgnoreCase("Location")) {
                                text = myparser.nextText();
                                if(text == null) {
                                    text = "";
                                }

                                bankListData.setLocation(text);
                            } else if(tagName.equalsIgnoreCase("pincode")) {
                                text = myparser.nextText();
                                if(text == null) {
                                    text = "";
                                }

                                bankListData.setPincode(text);
                            } else if(myparser.getName().trim().equalsIgnoreCase("Error")) {
                                // Error and ErrMsg are recorded only inside a record. A null text
                                // is stored as "false", which getErrorMessage would then return as
                                // the error.
                                text = myparser.nextText();
                                if(text == null) {
                                    text = "false";
                                }

                                this.responseFields.put("Error", text);
                            } else if(myparser.getName().trim().equalsIgnoreCase("ErrMsg")) {
                                text = myparser.nextText();
                                if(text == null) {
                                    text = "false";
                                }

                                this.responseFields.put("ErrMsg", text);
                            }
                        }

                        // every zz element inside NewDataSet holds one bank record
                        if(dItemCount > 0 && myparser.getName().trim().equalsIgnoreCase("zz")) {
                            ++dItemCount;
                        }

                        if(dItemCount == 0 && myparser.getName().trim().equalsIgnoreCase("zz")) {
                            bankListData = new IPGBankListData();
                            ++dItemCount;
                        }

                        if(newDataSetCount > 0 && myparser.getName().trim().equalsIgnoreCase("NewDataSet")) {
                            ++newDataSetCount;
                        }

                        if(newDataSetCount == 0 && myparser.getName().trim().equalsIgnoreCase("NewDataSet")) {
                            ++newDataSetCount;
                            // getErrorMessage checks for this empty marker; without any NewDataSet
                            // element the response is reported as error 20005.
                            this.responseFields.put("NewDataSet", "");
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if(dItemCount == 1 && myparser.getName().trim().equalsIgnoreCase("zz")) {
                            // The record is appended when its zz closes, and dItemCount returns to
                            // 0 for the next one.
                            this.bankList.add(bankListData);
                            dItemCount = 0;
                        }

                        if(dItemCount == 1 && myparser.getName().trim().equalsIgnoreCase("zz")) {
                            --dItemCount;
                        }

                        if(newDataSetCount == 1 && myparser.getName().trim().equalsIgnoreCase("NewDataSet")) {
                            // Once the first NewDataSet closes, the counter becomes -1. Neither
                            // start-tag branch matches again, so no later field tags are read.
                            newDataSetCount = -1;
                        }

                        if(newDataSetCount > 1 && myparser.getName().trim().equalsIgnoreCase("NewDataSet")) {
                            --newDataSetCount;
                        }
                        break;
                }

                event = myparser.next();
            }

            return "";
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
