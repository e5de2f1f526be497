/*
 * Requests recent transactions from the gateway's wm34 SOAP operation and hands them to a listener
 * on the main thread. requestTransactionHistory builds an inner <mt3> block with the amount,
 * terminal number, adapter name and fixed values, encrypts it, wraps it with the encrypted secret,
 * SDK version and transaction type as escaped text, and starts the inherited network thread.
 * onResponse decrypts the wm34Result text via parseResultText and walks the decrypted XML with
 * parseTransactions to fill historyList and responseValues. getErrorMessage then judges from
 * responseValues whether the reply was an error. Build failures propagate to the caller, while
 * reply failures reach the listener, whose posted callback also clears SessionState.busy.
 */
package com.mivanor.wisepad.sdk.manager.history;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkRequestThread;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.HistoryData;
import com.mivanor.wisepad.sdk.data.HistoryResponseData;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class TransactionHistoryRequest extends NetworkRequestThread {

	/**
	 * First holds TxMessage from parseResultText; after a clear it holds the "de" marker, Error
	 * and ErrMsg written by parseTransactions.
	 */
	public HashMap<String,String> responseValues=new HashMap<String, String>();
	private MSWisepadControllerResponseListener listener=null;
	int _resultCount=0;
	 String wrappedXml="";
	/**
	 * Filled by parseTransactions with one entry per closed top-level <mt1>, and sent to the
	 * listener on success.
	 */
	private ArrayList<HistoryData> historyList=new ArrayList<HistoryData>(); 
	Context context 										=	null;
	public TransactionHistoryRequest(Context context,MSWisepadControllerResponseListener listener) {
		super(context);
		this.context=context;
		this.listener=listener;
		serviceUrl= PreferenceStore.getWebServiceUrl();
		
	}
	/**
	 * There is no catch here, so encryption or start() failures propagate to the caller and the
	 * listener is not notified.
	 */
	public  void requestTransactionHistory(String secret,String transactionType,String transactionCount,String adapterName,String terminalNo,MSWisepadController.NETWORK_SOURCE network_source) throws Exception
	{

		SdkUtils.storeDeviceId(context, network_source);
		// Stored in SessionState because the wrapper below encrypts SessionState.transactionType.
		SessionState.transactionType=transactionType;
		requestInProgress=true;
		StringBuffer outerWrapper=new StringBuffer();
		outerWrapper.append("<mt3>");
		// t2 and t3 both carry terminalNo, while t6 and t7 are the constants "0" and "Next".
		outerWrapper.append("<t1>"+SessionState.getAmount()+"</t1>");
		outerWrapper.append("<t2>"+terminalNo+"</t2>");
		outerWrapper.append("<t3>"+terminalNo+"</t3>");
		outerWrapper.append("<t4>"+adapterName+"</t4>");
		outerWrapper.append("<t5></t5>");
		outerWrapper.append("<t6>0</t6>");
		outerWrapper.append("<t7>Next</t7>");
	
		outerWrapper.append("</mt3>");
		
		
		///----------Wrapper----------
		StringBuffer sb=new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
		sb.append("<soap12:Body>");
		sb.append("<wm34 xmlns=\"MSWIPEGATEWAY\">");
		sb.append("<p1>");
		
		// This local shadows the wrappedXml field; the local is what gets sent, while
		// getErrorMessage later works on the field.
		String wrappedXml="";
		wrappedXml+="&lt;de&gt;";
		wrappedXml+="&lt;mt1&gt;";
		wrappedXml+="&lt;t1&gt;"+ SdkUtils.encrypt(secret)+"&lt;/t1&gt;";
		wrappedXml+="&lt;t2&gt;"+ SdkUtils.encrypt(PreferenceStore.getVersion())+"&lt;/t2&gt;";
		wrappedXml+="&lt;t3&gt;"+ SdkUtils.encrypt(SessionState.transactionType)+"&lt;/t3&gt;";
		wrappedXml+="&lt;/mt1&gt;";
	
		wrappedXml+="&lt;mt2&gt;&lt;t1&gt;" + SdkUtils.encryptSecure(outerWrapper.toString(), context)+"&lt;/t1&gt;&lt;/mt2&gt;";
		wrappedXml+="&lt;/de&gt;";
	
		
		
		
		sb.append(wrappedXml);
		sb.append("</p1>");
		sb.append("</wm34>");
		sb.append("</soap12:Body>");
		sb.append("</soap12:Envelope>");
	   
		// The inherited thread sends requestPayload only when hasPayload is set, so both are
		// assigned before start().
		hasPayload=true;
		requestPayload=sb.toString();
		start();

		
	}
	@Override
	public void onResponse(String result,String errorMessage,String requestTag)
	{
		// A non-empty errorMessage from the transport skips parsing and is reported as the failure
		// reason.
		if(errorMessage.length()==0)
		{
			try
			{

				responseValues.clear();
				String responseText=parseResultText(result);
				if(responseText.length()==0)
				{
					String message=responseValues.get("TxMessage");
					// A null TxMessage means parseResultText found no wm34Result element.
					if(message==null)
					{
						responseText=SdkUtils.getErrorMessage(context,20005);
					}
					else
					{
						responseValues.clear();
						responseText=parseTransactions(message);
						// parseTransactions returns "" whenever it completes, so getErrorMessage
						// is what decides success or failure from the collected values.
						if(responseText.length()==0)
							responseText=getErrorMessage(null);
					}
				}
				errorMessage=responseText;
			}
			catch(Exception e)
			{
				// Any parse exception, including ones rethrown by the parsers, becomes error
				// 20033.
				errorMessage=SdkUtils.getErrorMessage(context,20033);
				e.printStackTrace();
			}
		}

	
    	final HistoryResponseData data=new HistoryResponseData();
    	if(errorMessage.length()>0)
    	{
    		data.setResponseStatus(false);
    		data.setResponseFailureReason(errorMessage);
    	}
    	else
    	{
    		data.setHistoryData(historyList);
    		data.setResponseStatus(true);
    	}
    	// The busy flag and timestamp are updated on the main thread just before the listener
    	// runs, in every outcome.
    	Handler handler=new Handler(context.getMainLooper());
    	handler.post(new Runnable() {
			public void run() {
				SessionState.busy=false;
				SessionState.timestamp=System.currentTimeMillis();
				listener.onReponseData(data);
			}
		});
		
	}
	/**
	 * Ignores its argument. No <de> seen gives 20005. With ErrMsg present, an empty value gives
	 * 20005, "record not found" (any case) gives 20036, and any other text is returned as is. The
	 * stored Error value is not consulted.
	 */
	public String getErrorMessage(StringBuffer errorResult)
	{
	
		String responseResult=responseValues.get("de");
		if(responseResult==null)
				return SdkUtils.getErrorMessage(context,20005);
		
		responseResult=responseValues.get("ErrMsg");
		if(responseResult!=null)
		{
			if(responseResult.length()==0)
				return SdkUtils.getErrorMessage(context,20005);
			if(responseResult.equalsIgnoreCase("record not found"))
				return SdkUtils.getErrorMessage(context,20036);
			return responseResult;
		}
		// With no ErrMsg, the reply counts as success: the field is wrapped in <de> tags and "" is
		// returned.
		wrappedXml="<de>"+wrappedXml+"</de>";
		return "";
	}
	
	public String parseResultText(String responseXml) throws Exception
	{
		XmlPullParser parser=Xml.newPullParser();
		String result="";
		
		try
		{
			parser.setInput(new StringReader(responseXml));
			int eventType=parser.getEventType();
			String responseText="";
			boolean done=false;
			while(!done)
			{
				if(eventType==XmlPullParser.END_DOCUMENT)
					break;
				
				if(eventType==XmlPullParser.START_TAG && "wm34Result".equalsIgnoreCase(parser.getName().trim()))
				{
					 eventType=parser.next();
					 if(eventType==XmlPullParser.TEXT)
						 responseText=parser.getText();	             
		              
					 StringBuffer buffer=new StringBuffer();
					 // Collects the first five characters only when the text has at least five, so
					 // shorter texts are always sent to decryption.
					 for(int i=0;i<5;i++)
					 {
						 if(responseText.length()<5)
							 break;
						 buffer.append(responseText.charAt(i));
					 }
					 if(buffer.toString().equalsIgnoreCase("false"))
						 result=responseText.substring(6);
					 else
					 {
						 try
						 {
							String transactionStatus =SdkUtils.decryptSecure(responseText, context);
							 responseValues.put("TxMessage",transactionStatus==null?"":transactionStatus);
						 }
						 catch(Exception ex)
						 {
							 // If decryption fails, TxMessage stays unset and 20003 is returned
							 // instead.
							 result=SdkUtils.getErrorMessage(context,20003);
						 }
					 }
					 done=true;
				
				}
				
				// After the result tag is handled the parser still advances once, and then the
				// loop exits on done.
				if(eventType!=XmlPullParser.END_DOCUMENT)
					eventType=parser.next();
				
			}
		}
		catch(IOException e)
		{
		    e.printStackTrace();
			throw e;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		return result;
	}
	public String parseTransactions(String responseXml) throws Exception
	{
		XmlPullParser parser=Xml.newPullParser();
		String responseText="";
		try
		{
			parser.setInput(new StringReader(responseXml));
			int eventType=parser.getEventType();
			
			
			boolean done=false;
			// nesting depth of the <de> and <mt1> elements
			int deCount=0,mt1Count=0;
			
			String tagName=null;
			HistoryData _historyData=null;
			
			while(!done)
			{
			if(eventType==XmlPullParser.END_DOCUMENT)
				break;
			
			// The parser advances before anything is examined, so the initial START_DOCUMENT event
			// is skipped; END_DOCUMENT is caught at the top of the next iteration.
			eventType=parser.next();
			
			if(eventType ==XmlPullParser.START_TAG)
			{
				// Fields are read only inside the first top-level <de> and the outermost <mt1>; a
				// nested <mt1> raises mt1Count to 2, so its children are ignored.
				if(deCount==1 && mt1Count==1)
				{
					tagName=parser.getName().toString();
				if(parser.getName().trim().equalsIgnoreCase("Error"))
				{
					// nextText leaves the parser on this element's END_TAG, so the mt1 and de
					// checks below see a name that matches neither.
					responseText=parser.nextText();
					responseText=(responseText==null?"false":responseText);
					responseValues.put("Error", responseText);
				}
				else if(parser.getName().trim().equalsIgnoreCase("ErrMsg"))
				{
					responseText=parser.nextText();
					responseText=(responseText==null?"false":responseText);
					responseValues.put("ErrMsg", responseText);
				}
				
				
				else if(tagName.equalsIgnoreCase("t1"))
				{
					responseText=parser.nextText();
					// An empty t1 to t5 value is stored as a single space rather than "".
					responseText=((responseText==null ||responseText.length()==0) ?" ":responseText);
					_historyData.trxDate =  responseText;
					
				}
				else if(tagName.equalsIgnoreCase("t2"))
				{
					responseText=parser.nextText();
					responseText=((responseText==null ||responseText.length()==0) ?" ":responseText);
					_historyData.TrxAmount =  responseText;
					
				}
				else if(tagName.equalsIgnoreCase("t3"))
				{
					responseText=parser.nextText();
					responseText=((responseText==null ||responseText.length()==0) ?" ":responseText);
					_historyData.trxType =  responseText;
				
				}
				else if(tagName.equalsIgnoreCase("t4"))
				{
					responseText=parser.nextText();
					responseText=((responseText==null ||responseText.length()==0) ?" ":responseText);
					_historyData.merchantInvoce =  responseText;
					
				}
				
				else if(tagName.equalsIgnoreCase("t5"))
				{
					responseText=parser.nextText();
					responseText=((responseText==null ||responseText.length()==0) ?" ":responseText);
							_historyData.voucherSale =  responseText;
					
				}
				
				}
				
				 if(mt1Count>0 && parser.getName().trim().equalsIgnoreCase("mt1"))
				{
					mt1Count++;
				}
				else if(mt1Count==0 && parser.getName().trim().equalsIgnoreCase("mt1"))
				{
					// A fresh HistoryData is created only for an outermost <mt1>, which guarantees
					// the t1 to t5 branches have an object to fill.
					mt1Count++;
					_historyData =new HistoryData();
				}
				
				 if(deCount>0 && parser.getName().trim().equalsIgnoreCase("de"))
				deCount++;
				else if(deCount==0 && parser.getName().trim().equalsIgnoreCase("de"))
				{
					// This marker entry is how getErrorMessage tells that a <de> element was
					// present.
					responseValues.put("de","");
					deCount++;
				}
			}
			else if(eventType==XmlPullParser.END_TAG)
			{
				if(mt1Count==1 && parser.getName().trim().equalsIgnoreCase("mt1"))
					{
						// An entry is added when its outermost <mt1> closes, including an <mt1>
						// that carried only Error or ErrMsg.
						historyList.add(_historyData);
						mt1Count=0;
					}
				// If a </de> arrives while an <mt1> is still open, mt1Count is reset without
				// adding the pending entry.
				if(mt1Count==1 && parser.getName().trim().equalsIgnoreCase("de"))
					mt1Count--;
				
				// -1 stops all further de counting. For
				// <de><mt1><t1>A</t1></mt1></de><de><mt1>…</mt1></de>, only one entry, with date
				// A, is produced.
				if(deCount==1 && parser.getName().trim().equalsIgnoreCase("de"))
					deCount=-1;
				if(deCount>1 && parser.getName().trim().equalsIgnoreCase("de"))
					deCount--;
				
				 
			}
			}
			return "";
		}
		catch(IOException e)
		{
		    e.printStackTrace();
			throw e;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}
}
