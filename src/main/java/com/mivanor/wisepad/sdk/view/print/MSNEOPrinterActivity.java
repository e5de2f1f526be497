/*
 * Prints a receipt, given as a JSON array in the launching Intent's printdata extra, on a card
 * reader's printer reached through a bound MSWisepadDeviceController service. The service is bound
 * in onStart and unbound in onStop, and device stays null until onServiceConnected runs, so the
 * print button depends on the bind having finished. Printing starts either from the print button
 * or when the listener reports a connection: a PrintTask renders the rows on a background thread
 * through ReceiptBuilder into image commands, and then sends them to the device on the UI thread.
 * Print results set printed, which the exit button turns into the activity's result code and
 * message.
 */
package com.mivanor.wisepad.sdk.view.print;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bbpos.bbdevice.BBDeviceController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.tlv.ErrorLogger;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceController;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;
import com.mivanor.wisepad.sdk.device.WisePadConnection;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSNEOPrinterActivity extends Activity{
	/**
	 * Null before the service binds and again after it disconnects.
	 */
	public MSWisepadDeviceController device = null;
	private Button printButton = null;
	private Button exitButton = null;
	private TextView statusText = null;
	
	/**
	 * Starts empty so renderPrintData returns null when no usable extra arrives; each element is
	 * one row object.
	 */
	private JSONArray printData = new JSONArray();
	
	/**
	 * Written by PrintTask on a background thread and read on the UI thread; once it is non-empty,
	 * the print button resends it without rendering again.
	 */
	private ArrayList<byte[]> printCommands; // final print image data format
	private boolean printed = false; // set once the reader reports a finished print
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ms_neo_printer_activity);

		printButton = (Button) findViewById(R.id.ms_neo_printer_BTN_print);
		exitButton = (Button) findViewById(R.id.ms_neo_printer_BTN_exit);
		statusText = (TextView) findViewById(R.id.ms_neo_printer_TXT_status);

		Intent mIntent = getIntent();
		String whatData = mIntent.getStringExtra("printdata");
		// A missing, empty or unparsable extra leaves printData empty; a parse error is only
		// printed.
		if (whatData != null && whatData.length() > 0) {
			try {
				
				printData = new JSONArray(whatData);				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		printButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(device.getWisepadConnectionState() != WisePadConnection.WisePadConnection_CONNECTED || device.getWisepadConnectionState() != WisePadConnection.WisePadConnection_CONNECTING)
				{
					device.connect();
				}
				
				// Proceeds only if the state reads connected right after connect(); otherwise the
				// listener's connected callback starts a PrintTask later.
				if (device.getWisepadConnectionState() == WisePadConnection.WisePadConnection_CONNECTED)
				{	
					statusText.setText("printing");
					if(printCommands != null && printCommands.size()>0)
					{
						device.print(printCommands);
					}
					else
					{
						PrintTask task = new PrintTask();				
						task.execute("");
					}
				}
				else
					statusText.setText("device not connected");
			}
		});

		exitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent mIntent = new Intent();
				// Both extras carry the same text; the result is RESULT_OK only if a success or
				// data-end print result arrived before exit.
				String message = printed ? "print successful." : "print failed.";
				mIntent.putExtra("statusMessage", message);
				mIntent.putExtra("errMsg", message);

				setResult(printed ? RESULT_OK : RESULT_CANCELED, mIntent);

				finish();
			}
		});
		
		statusText.setText("device not connected");
				
	}

	/**
	 * Reads each row's optional keys: aline picks left, right or center, and any other value falls
	 * back to left; newLine, true by default, moves down a line before drawing; printtext is drawn
	 * as text; printimage is Base64-decoded and drawn centred. A blank printtext with newLine true
	 * still adds a blank line. Returns null when printData is empty or anything throws, otherwise
	 * the image commands in print order.
	 */
	public ArrayList<byte[]> renderPrintData() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		ArrayList<byte[]> commands = null;

		ReceiptBuilder builder=new ReceiptBuilder().getInstance();
		Typeface serif = Typeface.SERIF;
				
		if(printData.length() == 0)
			return null;

		// The canvas height is an estimate of 30 pixels per row plus 500 spare, so 10 rows give
		// 800; if content pushes currentY past that height, the slicing below throws and null is
		// returned.
		int approximateLines = printData.length() *30;
		try
		{

			builder.initCanvas(approximateLines+500);
			// Overrides the size 40 set by initCanvas; every row is drawn at this size in bold
			// serif.
			builder.setTextSize(20);
			builder.setTypeface(Typeface.create(serif, Typeface.BOLD));
			
			for (int i = 0; i < printData.length(); i++) {
				
				
				JSONObject row = printData.getJSONObject(i);
				
				String aline = "left";
				boolean newLine = true;
				if(row.has("aline"))
					aline = row.getString("aline");
				
				if(row.has("newLine"))
					newLine = row.getBoolean("newLine");
				
				if(row.has("printtext"))
				{
					String str = row.getString("printtext");
					
					if(str != null && str.trim().length()>0)
					{
						if(aline.equalsIgnoreCase("left"))
						{
							builder.drawLeftText(str, newLine);
						}
						else if(aline.equalsIgnoreCase("right"))
						{
							builder.drawRightText(str, newLine);
						}
						else if(aline.equalsIgnoreCase("center"))
						{
							builder.drawCenteredText(str, newLine);
						}
						else
						{
							builder.drawLeftText(str, newLine);
						}
							
					}
					else if(newLine)
					{
						builder.drawCenteredText(" ", newLine);
					}
				}
				
				if(row.has("printimage"))
				{
					String str = row.getString("printimage");
					
					if(str != null && str.trim().length()>0)
					{
						// Malformed Base64 throws here, and bytes that do not decode to an image
						// give a null bitmap that fails in drawCenteredBitmap; both paths end in
						// the catch block with null.
						byte[] bytes = Base64.decode(str, Base64.DEFAULT);
						Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
						builder.drawCenteredBitmap(bitmap);
					}
				}
				
			}

			Bitmap bitmap = builder.getBitmap();

			// split the rendered receipt into 2000 pixel high parts plus the remainder
			int totalHeight = builder.getCurrentY();
			int numPartitions;
			// Example: currentY 4500 gives numPartitions 2, slices at y 0 and 2000, then a final
			// slice 500 high from y 4000; currentY 1500 gives one 1500-high slice. Only the
			// rendered height is sent, not the unused bottom of the canvas.
			if (totalHeight > 2000) {
				numPartitions = totalHeight / 2000;
				if (numPartitions == 0) {
					totalHeight = bitmap.getHeight();
				}
			} else {
				numPartitions = 0;
			}

			commands = new ArrayList<byte[]>();
			int y = 0;
			for (int i = 0; i < numPartitions; i++) {
				Bitmap canvasBitmap = Bitmap.createBitmap(bitmap, 0, y, bitmap.getWidth(), 2000);
				// Each slice becomes one printer command through
				// BBDeviceController.getImageCommand and is recycled once converted; index i is
				// always the list's current end.
				commands.add(i, BBDeviceController.getImageCommand(canvasBitmap, 150));
				canvasBitmap.recycle();
				y += 2000;
			}
			Bitmap canvasBitmap = Bitmap.createBitmap(bitmap, 0, y, bitmap.getWidth(), totalHeight - y);
			commands.add(numPartitions, BBDeviceController.getImageCommand(canvasBitmap, 150));
			canvasBitmap.recycle();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			ErrorLogger.logException("com.mivanor.wisepad.sdk", e, true, true);
			commands = null;
		}

		return commands;
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Bound for the visible lifetime and paired with the unbind in onStop.
		bindPrinterService();
	}
	@Override
	protected void onStop()
	{
		super.onStop();

		unbindPrinterService();
	}

	void bindPrinterService() {
		Intent serviceIntent = new Intent(this, MSWisepadDeviceController.class);
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * ServiceConnection callback methods
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,IBinder binder) {

			try
			{
				// Exceptions from this cast or from initialisation are caught and dropped, so the
				// status text stays unchanged.
				MSWisepadDeviceController.LocalBinder b = (MSWisepadDeviceController.LocalBinder) binder;
				device = b.getService();

				if (device != null) 
				{
					boolean isBarcodeEnabled = false;
					// Registers the listener below, so connection and print results come back to
					// this activity; barcode support is passed as off.
					device.initMswipeWisepadDeviceController(new PrinterResponseListener(), true, false, false, isBarcodeEnabled, null);

				}
			}
			catch(Exception e)
			{
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			device = null;
		}
	};

	public void unbindPrinterService() {
		unbindService(serviceConnection);
	}
	
	/**
	 * Response data handler class for MSWisepadDeviceController
	 */
	class PrinterResponseListener implements MSWisepadDeviceControllerResponseListener {

		@Override
		public void onReturnDeviceInfo(Hashtable<String, String> result) {
			
		}

		@Override
		public void onReturnWisePadOfflineCardTransactionResults(CheckCardProcessResults result,Hashtable<String, Object> decodeData) {
			
		}

		@Override
		public void onReturnNfcDetectCardResult(NfcDetectCardResult result,Hashtable<String, Object> decodeData) {
			
		}

		@Override
		public void onReturnNfcDataExchangeResult(boolean returnCode,Hashtable<String, String> data) {

		}

		@Override
		public void onRequestDisplayWispadStatusInfo(DisplayText displayText) {
			
		}

		@Override
		public void onRequestWisePadCheckCardProcess(CheckCardProcess status,ArrayList<String> currencyList) {
			
		}

		@Override
		public void onReturnFunctionKeyResult(FunctionKeyResult result) {

		}

		@Override
		public void onReturnWispadNetwrokSettingInfo(WispadNetwrokSetting setting,boolean isEncrypted, Hashtable<String, Object> decodeData) {

		}

		@Override
		public void onReturnWisepadConnection(WisePadConnection connectionState, BluetoothDevice wispad) {
			// Every connected report starts a new PrintTask, so a reconnect renders and prints
			// again; the other states only update the status text.
			String msg = getString(R.string.ms_unknown);

			if (connectionState == WisePadConnection.WisePadConnection_CONNECTED) {
				msg = getString(R.string.device_connected);
				PrintTask task = new PrintTask();				
				task.execute("");
			} else if (connectionState == WisePadConnection.WisePadConnection_CONNECTING) {
				msg = getString(R.string.device_connecting);
			} else if (connectionState == WisePadConnection.WisePadConnection_NOT_CONNECTED) {
				msg = getString(R.string.device_not_connected);
			} else if (connectionState == WisePadConnection.WisePadConnection_DIS_CONNECTED) {
				msg = getString(R.string.device_disconnected);
			}
			
			statusText.setText(msg);
		}

		@Override
		public void onError(Error error, String message) {

		}

		@Override
		public void onPrintResult(PrintResult status) {
			// Success and data-end both set printed, and nothing sets it back to false, so one
			// success makes exit report success even after later failures.
			String msg = getString(R.string.ms_unknown);

			if (status == PrintResult.PRINT_SUCCESS) {
				printed = true;
				msg = getString(R.string.printer_command_success);
			} else if (status == PrintResult.PRINT_NO_PAPER_OR_COVER_OPENED) {
				msg = getString(R.string.no_paper);
			} else if (status == PrintResult.PRINT_WRONG_PRINTER_COMMAND) {
				msg = getString(R.string.printer_command_not_available);
			} else if (status == PrintResult.PRINT_OVERHEAT) {
				msg = getString(R.string.printer_overheat);
			} else if (status == PrintResult.PRINT_PRINTER_ERROR) {
				msg = getString(R.string.printer_command_not_available);
			} else if (status == PrintResult.PRINT_DATA_END) {
				printed = true;
				msg = getString(R.string.printer_command_success);
			}
			
			statusText.setText(msg);
		}
	}
	
	/**
	 * Splits work across threads: prepareReceipt runs in the background and fills printCommands,
	 * and finishPrint runs afterwards on the UI thread to send them or report failure.
	 */
	private class PrintTask extends AsyncTask<String, String, String>{

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			return prepareReceipt(params);
		}

		@Override
		protected void onPostExecute(String result) {
			finishPrint(result);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			reportProgress(values);
		}
		protected String prepareReceipt(String ... params)
		{
			// The status view must be touched on the UI thread, so this background method posts
			// the update.
			runOnUiThread(new Runnable(){
                @Override
                public void run() {
                	statusText.setText("printing");
                }
            });
			
			printCommands = new ArrayList<byte[]>();
			// renderPrintData can return null, which finishPrint treats the same as an empty list.
			printCommands = renderPrintData();
			return "";
		}
		protected void finishPrint(String msg)
		{
			// Null covers both an empty printData and an exception while rendering.
			if(printCommands != null && printCommands.size()>0)
			{
				device.print(printCommands);
			}
			else
			{
				statusText.setText("unable to print");
			}
		}
		protected void reportProgress(String ... params)
		{
			
		}
	}
	
}
