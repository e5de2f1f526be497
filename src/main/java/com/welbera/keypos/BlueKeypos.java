/*
 * Bridges host commands to an on-device EMV kernel (emvL2) and PIN pad (ped). execute and
 * execute_HSM look at each Command's ins, p1 and p2. Key downloads, card search, PIN entry and
 * AID/CAPK saving are handled here; everything else goes to emvL2.doCommand wrapped by
 * BluetoothSend.OnSend. The constructor starts the kernel and then, on a background thread, loads
 * a built-in AID list and replays AID and CAPK lines that earlier 0x44 commands saved to external
 * storage, using small flag files to decide what to load. A one-permit semaphore and the shared
 * receiveData, isException and exception fields let the card-search callbacks hand their result
 * back to the calling thread; execute passes the raw reply to command.onReceive, while execute_HSM
 * prefixes it with a two-byte length.
 */
package com.welbera.keypos;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.evretec.aidl.pinservice.OperationPinListener;
import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.ped.Ped;
import com.evretec.smartposapi.terminal.DeviceInfo;
import com.evretec.smartposapi.terminal.TerminalManager;
import com.welbera.keypos.Util.Util;
import com.welbera.keypos.exception.ContinueException;
import com.welbera.keypos.exception.MyCommandException;
import com.welbera.smartposapi.card.CardReader;
import com.evretec.smartposapi.card.IcCardSearchCallback;
import com.evretec.smartposapi.card.MagCardSearchCallback;
import com.evretec.smartposapi.card.RfSearchCallback;
import com.welbera.smartposapi.emv2.EmvL2;
import com.welbera.utils.Pub_DES;
import com.evretec.utils.StringUtil;
import com.evretec.utils.TlvUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class BlueKeypos{
	private Ped ped;
	private EmvL2 emvL2;
	/**
	 * Only written by setRetData and read by getRetData; neither execute method reads or writes
	 * it.
	 */
	private byte[] retdata=null;
	//AID和CAPK的更新标志，1表示启动时需要重新插入
	private String addedAID="0",addedCapk="0";
	/**
	 * Starts with one permit. On the card-search branch of ins 0x41 the method takes the permit
	 * before searching, and a callback gives it back once it has filled receiveData or the error
	 * fields; the acquire near the end of each execute method then blocks until that has happened.
	 * On every other path the permit is free at that point, so the final acquire returns at once.
	 */
	private final Semaphore semaphore = new Semaphore(1);
	private Context context;
	/**
	 * Set by the card-search callbacks or by the search exception handler. The end of each execute
	 * method reads and clears it and throws MyCommandException carrying exception, e.g. 0x9200
	 * when a callback reports retCode 1.
	 */
	private boolean isException=false;
	private int exception;
	/**
	 * Reply for the current command. It is written by the kernel call, a search callback or
	 * onConfirm, and read after the final semaphore acquire; as a field it keeps its previous
	 * value when a branch assigns nothing.
	 */
	private byte[] receiveData;
	/**
	 * Cleared once setProductCmd succeeds or SetDeviceSN has been resent, so the ins 0x44 p1 0x02
	 * p2 0x01 path sends SetDeviceSN at most once per instance.
	 */
	private boolean isFirstTime=true;
	public final int STA_SUCCESS;


	public BlueKeypos(Context context){
		// STA_SUCCESS is a blank final, so this is its only assignment; 0x9000 is the same status
		// that the methods compare kernel replies against as the string "9000".
		STA_SUCCESS=0x9000;
		this.context=context;
		// The mode and init calls run before the loader thread starts, so the default AID load
		// talks to a kernel that has already been set up.
		emvL2=EmvL2.getInstance(context, context.getPackageName());
		emvL2.enableVi218Mode();
		emvL2.Vi218_init();
		ped = Ped.getInstance();

	    // Both loads run in sequence on one new thread, so addDefaultAid finishes before
	    // addAIDAndCapk begins and construction returns without waiting for either.
	    new Thread(new Runnable() {

			@Override
			public void run() {
				addDefaultAid();
				addAIDAndCapk();
			}
		}).start();
	}
	
	/**插默认AID
	 * 如果defaultAid.txt不存在或标志为0，则清空后添加默认AID
	 * */
	private void addDefaultAid(){
		// Fifteen built-in hex records, each sent unchanged as the data of an UpdateAppID command
		// with p1 0x00 and p2 0x11 whenever the default load runs.
		String defaultAid1="05A00000000400039F3704039F37040002000000000000000101010000000000F45084800CF45084800C37C04000000000100000000000000000000005000000000005000000";
		String defaultAid2="07A000000004101000039F3704039F37040002000000000000000101010000000000F45084800CF45084800C37C04000000000100000000000000000000005000000000005000000";
		String defaultAid3="07A000000004306000039F3704039F37040002000000000000000101010000800000F45004800CF45004800C37C04000000000100000000000000000000005000000000005000000";
		String defaultAid4="08A00000000430600100039F3704039F37040002000000000000000101010000800000F45004800CF45004800C37C04000000000100000000000000000000005000000000005000000";
		String defaultAid5="09A0000000041010121300039F3704039F37040002000000000000000101010000000000F45084800CF45084800C37C04000000000100000000000000000000005000000000005000000";
		String defaultAid6="09A0000000041010121500039F3704039F37040002000000000000000101010000000000F45084800CF45084800C37C04000000000100000000000000000000005000000000005000000";
		String defaultAid7="05A00000065800039F3704039F3704008C00010000000000000A460010000000BC40ACF800BC40ACA80037C04000000000100000000000000000000005000000000005000000";
		String defaultAid8="07A000000658101000039F3704039F0206008C00010000000000000A460010000000BC40ACF800BC40ACA80037C04000000000100000000000000000000005000000000005000000";
		String defaultAid9="07A000000658101100039F3704039F0206008C00010000000000000A460010000000BC40ACF800BC40ACA80037004000000000100000000000000000000005000000000005000000";
		String defaultAid10="07A000000658201000039F3704039F0206008C00010000000000000A460010000000BC40ACF800BC40ACA80037C04000000000100000000000000000000005000000000005000000";
		String defaultAid11="05A00000000300039F3704039F0206008C00000000000102030A460010000000DC4004F800DC4000A80037004000000000100000000000000000000005000000000005000000";
		String defaultAid12="07A000000003101000039F3704039F0206008C00000000000102030A460010000000DC4004F800DC4000A80037004000000000100000000000000000000005000000000005000000";
		String defaultAid13="07A000000003201000039F3704039F0206008C00000000000102030A460010000000DC4004F800DC4000A80037004000000000100000000000000000000005000000000005000000";
		String defaultAid14="08A00000000310100100039F3704039F0206008C00000000000102030A460010000000DC4004F800DC4000A80037004000000000100000000000000000000005000000000005000000";
		String defaultAid15="08A00000000310100200039F3704039F0206008C00000000000102030A460010000000DC4004F800DC4000A80037004000000000100000000000000000000005000000000005000000";
		String defaultAid[]={defaultAid1,defaultAid2,defaultAid3,defaultAid4,defaultAid5,defaultAid6,defaultAid7,defaultAid8,defaultAid9,
				defaultAid10,defaultAid11,defaultAid12,defaultAid13,defaultAid14,defaultAid15};
		
		// str ends up holding the last line of defaultAid.txt; it starts as "0", so a missing or
		// empty file also triggers the load.
		String str="0";
	    boolean isTrue=true;
	    File file=new File(context.getFilesDir().getAbsolutePath()+"/defaultAid.txt");
	    if(file.exists()){
		    try {
				InputStream inputStream=new FileInputStream(file);
				InputStreamReader inputStreamReader=new InputStreamReader(inputStream);
				BufferedReader bufferedReader=new BufferedReader(inputStreamReader);
				String line;
				// Each read overwrites str, so only the last line of the marker file matters.
				while ((line=bufferedReader.readLine())!=null) {
					str=line;
				}
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	   
		// Load when there is no marker file or its last line is exactly "0". Success appends "1"
		// with no line break, so a file holding "0" becomes "01" after a later success; "01" does
		// not equal "0", so the next start skips the load.
		if(!file.exists()||str.equals("0")){
			
			FileOutputStream fout=null;
			//先清空所有AID
			Command clearCommand=new UpdateAppID((byte)0x00,(byte)0x22,null);
			Log.d("BlueKeypos", Util.BytesToString(emvL2.doCommand(BluetoothSend.OnSend(clearCommand.onSend()))));
		   // First pass: the first reply other than "9000" sets isTrue false and stops the loop.
		   for(int i=0;i<defaultAid.length;i++){
				Command command=new UpdateAppID((byte)0x00,(byte)0x11,Util.StringToBytes(defaultAid[i]));
				byte[] result=emvL2.doCommand(BluetoothSend.OnSend(command.onSend()));
				if(!Util.BytesToString(result).equals("9000")){
					isTrue=false;
					Log.d("BlueKeypos", "first try, addDefaultAid failed: ret = " + Util.BytesToString(result) + ", aid = " + defaultAid[i]);
					break;
				}else{
					Log.d("BlueKeypos", "update aid: result = " + Util.BytesToString(result));
				}
			}
			// One retry: clear again and resend every record. Unlike the first pass, a failure
			// here does not break; it rewrites the marker to "0" and moves on to the next record.
			// isTrue therefore ends false if any record failed, and the next construction tries
			// again.
			if(!isTrue){
				Command command=new UpdateAppID((byte)0x00,(byte)0x22,null);
				emvL2.doCommand(BluetoothSend.OnSend(command.onSend()));
				isTrue=true;
				for(int i=0;i<defaultAid.length;i++){
					Command command1=new UpdateAppID((byte)0x00,(byte)0x11,Util.StringToBytes(defaultAid[i]));
					byte[] result1=emvL2.doCommand(BluetoothSend.OnSend(command1.onSend()));
					if(!Util.BytesToString(result1).equals("9000")){
						isTrue=false;
						Log.d("BlueKeypos", "second try, addDefaultAid failed: ret = " + Util.BytesToString(result1) + ", aid = " + defaultAid[i]);
						try {
							if(!file.exists()){
								file.createNewFile();
							}
							// Overwrite mode, so after a failed retry the marker is exactly "0".
							fout=new FileOutputStream(file, false);
							fout.write("0".getBytes());
							fout.close();
						} catch (IOException e) {
							e.printStackTrace();
						}finally {
							if (fout!=null) {
								try {
									fout.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}else{
						Log.d("BlueKeypos", "update aid: result = " + Util.BytesToString(result1));
					}
				}
			}
			
			// isTrue is true here only if every record in the last pass that ran returned "9000".
			if(isTrue){
				try {
					if(!file.exists()){
						file.createNewFile();
					}
					// Append mode: a new file holds just "1", while an existing one keeps its
					// earlier text with "1" added to its last line.
					fout=new FileOutputStream(file, true);
					fout.write("1".getBytes());
					fout.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}finally {
					if (fout!=null) {
						try {
							fout.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		}

	}
	
	/**插AID和CAPK
	 * 更新标志为1时，重新插入文件中的AID和CAPK
	 * */
	private void addAIDAndCapk() {
		// Each flag file's last line is read first; a data file is replayed only when its flag is
		// exactly "1" and the file exists. Each aid.txt line is sent as UpdateAppID p1 0x00 p2
		// 0x11 and each capk.txt line as p1 0x01 p2 0x11, the same shape as the 0x44 commands that
		// saved them. Replies are logged but not checked.
		File fileAid=new File("/mnt/sdcard/aid.txt");//aid文件，如果指定路径下找到文件，则查看addedAID文件中的值，若为1则执行插aid操作，若为0则不执行插aid操作
		File fileCapk=new File("/mnt/sdcard/capk.txt");
		
		File fileAidUpdate = new File("/mnt/sdcard/aidUpdate.txt");//用于标记是否插入AID操作，如果有新的AID文件放入指定路径，标志位写1，下次启动时重新插AID
		File fileCapkUpdate = new File("/mnt/sdcard/capkUpdate.txt");
		// If the flag file is absent, addedAID keeps its initial "0" and no AID replay happens.
		if(fileAidUpdate.exists()){
			try {
				InputStream inputStream=new FileInputStream(fileAidUpdate);
				InputStreamReader inputStreamReader=new InputStreamReader(inputStream);
				BufferedReader bufferedReader=new BufferedReader(inputStreamReader);
				String line;
				while ((line=bufferedReader.readLine())!=null) {
					addedAID=line;
				}
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(fileCapkUpdate.exists()){
			try {
				InputStream inputStream=new FileInputStream(fileCapkUpdate);
				InputStreamReader inputStreamReader=new InputStreamReader(inputStream);
				BufferedReader bufferedReader=new BufferedReader(inputStreamReader);
				String line;
				while ((line=bufferedReader.readLine())!=null) {
					addedCapk=line;
				}
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if(addedAID.equals("1")&&fileAid.exists()){
			try {
				InputStream inputStream=new FileInputStream(fileAid);
				InputStreamReader inputStreamReader=new InputStreamReader(inputStream);
				BufferedReader bufferedReader=new BufferedReader(inputStreamReader);
				String line;
				Command command=null;
				while ((line=bufferedReader.readLine())!=null) {
						// Each line of the file is converted from hex and sent as its own command.
						command=new UpdateAppID((byte)0x00, (byte)0x11,Util.StringToBytes(line));
						byte[] byteAidResult=emvL2.doCommand(BluetoothSend.OnSend(command.onSend()));
						Log.d("BlueKeypos", "update aid: " + Util.BytesToString(byteAidResult));
				}
				inputStream.close();
				// The flag is reset to "0" only after the whole file was sent without an
				// IOException, so a read failure leaves it at "1" and the replay repeats on the
				// next start. aid.txt itself is kept, and later 0x44 saves append to it, so each
				// replay resends the full list.
				FileOutputStream fileOut=new FileOutputStream(fileAidUpdate,false);
				fileOut.write("0".getBytes());
				fileOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}

		if(addedCapk.equals("1")&&fileCapk.exists()){
			try {
				InputStream inputStream=new FileInputStream(fileCapk);
				InputStreamReader inputStreamReader=new InputStreamReader(inputStream);
				BufferedReader bufferedReader=new BufferedReader(inputStreamReader);
				String line;
				Command command=null;
				while ((line=bufferedReader.readLine())!=null) {
						command=new UpdateAppID((byte)0x01, (byte)0x11,Util.StringToBytes(line));
						Log.d("BlueKeypos", "update capk:" + Util.BytesToString(emvL2.doCommand(BluetoothSend.OnSend(command.onSend()))));
				}
				inputStream.close();
				// Same reset for the CAPK flag once every capk.txt line has been sent.
				FileOutputStream fileOut=new FileOutputStream(fileCapkUpdate,false);
				fileOut.write("0".getBytes());
				fileOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}	
			
		
		}
	
	}
	
    /**Main Command processor
	 * this is the sole API that is in charge of command delivery to SDK
	 * */
	public byte[] execute(final Command command,int searchTimeout)throws MyCommandException, ContinueException,
			PINPADException, SDKException {
		// Returns the processed reply or throws MyCommandException. Key downloads (ins 0x15) and
		// the ins 0x44 p1 0x02 p2 0x00 path with a "9000" kernel reply return a bare "9000" early.
		// Every other path that does not throw reaches the final semaphore block and goes through
		// command.onReceive.
		if(command.ins!=0x15){//密钥下载指令含密钥数据，不记录日志
			Log.d("BlueKeypos", Util.BytesToString(command.onSend()));
		}
		if(command.ins==0x15){
			String track=null,trackDataInfo=null,trackKsn=null;
			if(!(command.p2==(byte)0xF0||command.p2==(byte)0)){//过滤掉主密钥下载
				// sendData is read as hex: byte 0 is the flag kept in track, byte 1 the key length
				// n in bytes, then n key bytes (trackKsn) and 8 more bytes (trackDataInfo). For n
				// = 0x10, trackLength is 32, the key spans characters 4 to 36 and trackDataInfo
				// spans characters 36 to 52. A payload shorter than that makes substring throw.
				String sendBuf=Util.BytesToString(command.sendData);
				int type=Integer.parseInt(sendBuf.substring(2,4),16);
				int trackLength=type*2;
				trackKsn=sendBuf.substring(4,4+trackLength);
				trackDataInfo=sendBuf.substring(4+trackLength, trackLength+20);
				track=sendBuf.substring(0, 2);
				}
				// Each key kind has its own file, overwritten on each download, holding the flag,
				// a CRLF and trackDataInfo. p2 0x00 and 0xF0 match none of these branches, so
				// their null track is never written.
				if(command.p2==(byte)0x01||command.p2==(byte)0xF1){
					try{
					File trackFile=new File("/mnt/sdcard/trackInfo.txt");
					if(!trackFile.exists()){
						trackFile.createNewFile();
					}
					FileOutputStream trackOut=new FileOutputStream(trackFile, false);
					trackOut.write(track.getBytes());
					trackOut.write("\r\n".getBytes());
					trackOut.write(trackDataInfo.getBytes());
					trackOut.close();
					}catch(IOException e){
						e.printStackTrace();
					}
				}
				else if(command.p2==(byte)0x03||command.p2==(byte)0xF3){
					try{
						File trackFile=new File("/mnt/sdcard/pinInfo.txt");
						if(!trackFile.exists()){
							trackFile.createNewFile();
						}
						FileOutputStream trackOut=new FileOutputStream(trackFile, false);
						trackOut.write(track.getBytes());
						trackOut.write("\r\n".getBytes());
						trackOut.write(trackDataInfo.getBytes());
						trackOut.close();
						}catch(IOException e){
							e.printStackTrace();
						}
				}
				else if(command.p2==(byte)0x04||command.p2==(byte)0xF4){
					try{
						File trackFile=new File("/mnt/sdcard/emvInfo.txt");
						if(!trackFile.exists()){
							trackFile.createNewFile();
						}
						FileOutputStream trackOut=new FileOutputStream(trackFile, false);
						trackOut.write(track.getBytes());
						trackOut.write("\r\n".getBytes());
						trackOut.write(trackDataInfo.getBytes());
						trackOut.close();
						}catch(IOException e){
							e.printStackTrace();
						}
				}
				// isTrue stays false unless a load call reports success, so a missing 0x09 key or
				// an unrecognised p2 ends in the 0x9403 error below.
				boolean isTrue=false;
				switch (command.p2) {
				case (byte)0xF0://明文下载MK
				    // The plain sendData is loaded as the main key. The same bytes, encrypted with
				    // themselves through PubCrypt_DESECB, are then loaded through loadWorkKeyByIdx
				    // with first argument 0x09. The second load runs only if the first succeeded.
				    isTrue=ped.loadMKey((byte)0xff,(byte)0x01, Util.BytesToString(command.sendData), 1,2, null,false);
				    byte[] e=Pub_DES.PubCrypt_DESECB(command.sendData,command.sendData, command.sendData.length, 'e');
				    if(isTrue){
				    	isTrue=ped.loadWorkKeyByIdx((byte)0x09,(byte)0x01, (byte)0x01, Util.BytesToString(e),null);
				    }
					break;
				case (byte)0x00:
					// Only the first 16 bytes (32 hex characters) of sendData are used; the
					// flag/length parsing above was skipped for this p2.
					String sendData=Util.BytesToString(command.sendData).substring(0, 32);
					byte[] ret;
					if(ped.isKeyExist(0x01, 0x09)){//判断3des主密钥
					ret=ped.desEncByWKey((byte)0x01,(byte) 0x01,(byte)0x04,(byte)0x09,Util.StringToBytes(sendData),null);//加密得到加密主密钥
				    //下载主密钥
				    isTrue=ped.loadMKey((byte)0xff,(byte)0x01, Util.BytesToString(ret), 1,2, null,false);
				    // The encrypted main key is encrypted with itself and reloaded under 0x09,
				    // mirroring the 0xF0 case but starting from the desEncByWKey output instead of
				    // the plain data.
				    byte[] encData=Pub_DES.PubCrypt_DESECB(ret, ret, ret.length, 'e');
				    //判断密钥是否下载成功
				    if(isTrue){
				    	isTrue=ped.loadWorkKeyByIdx((byte)0x09,(byte)0x01, (byte)0x01, Util.BytesToString(encData),null);
				    }
					}
					break;
				case (byte)0xF4:
					if(ped.isKeyExist(0x01, 0x09)){//判断mk
						// p2 0xF4, 0xF3 and 0xF1 share one shape: trackKsn goes through
						// desEncByWKey with mode argument 0x02 under 0x09, and the output is
						// loaded with first argument 0x04, 0x03 or 0x02 respectively.
						// trackDataInfo is not used by these cases.
						byte[] macKey=ped.desEncByWKey((byte)0x01,(byte) 0x01,(byte)0x02,(byte)0x09,Util.StringToBytes(trackKsn),null);
						isTrue=ped.loadWorkKeyByIdx((byte)0x04, (byte)0x01, (byte)0x01, Util.BytesToString(macKey), null);
					}
					break;
				case (byte)0x04:
					  if(ped.isKeyExist(0x01, 0x09)){//判断mk
						  // With flag "01" the key passes through two desEncByWKey calls, the
						  // first also given trackDataInfo, before it is loaded. Any other flag
						  // loads the trackKsn hex exactly as received. The 0x03 and 0x01 cases
						  // below follow the same pattern.
						  if(track.equals("01")){//flag=01时需先转换密钥再下载
	                          byte[] macKey=ped.desEncByWKey((byte)0x01,(byte) 0x01,(byte)0x03,(byte)0x09,Util.StringToBytes(trackKsn),Util.StringToBytes(trackDataInfo));
	                          byte[] macKey1=ped.desEncByWKey((byte)0x01,(byte) 0x01,(byte)0x02,(byte)0x09,macKey,null);
	                          //下载mac密钥
	                          isTrue=ped.loadWorkKeyByIdx((byte)0x04, (byte)0x01, (byte)0x01, Util.BytesToString(macKey1), null);
						  }
						  else{
							  //下载mac密钥
	                          isTrue=ped.loadWorkKeyByIdx((byte)0x04, (byte)0x01, (byte)0x01, trackKsn, null);
						  }
					  }
					break;
				case (byte)0xF3:
					if(ped.isKeyExist(0x01, 0x09)){//判断mk
						byte[] pinKey=ped.desEncByWKey((byte)0x01,(byte) 0x01,(byte)0x02,(byte)0x09,Util.StringToBytes(trackKsn),null);
						isTrue=ped.loadWorkKeyByIdx((byte)0x03, (byte)0x02, (byte)0x01, Util.BytesToString(pinKey), null);
					}
					break;
				case (byte)0x03:
					
					if(ped.isKeyExist(0x01, 0x09)){//判断mk
						  if(track.equals("01")){//flag=01时需先转换密钥再下载
	                          byte[] macKey=ped.desEncByWKey((byte)0x01,(byte) 0x01,(byte)0x03,(byte)0x09,Util.StringToBytes(trackKsn),Util.StringToBytes(trackDataInfo));
	                          byte[] macKey1=ped.desEncByWKey((byte)0x01,(byte) 0x01,(byte)0x02,(byte)0x09,macKey,null);
	                          isTrue=ped.loadWorkKeyByIdx((byte)0x03, (byte)0x02, (byte)0x01, Util.BytesToString(macKey1), null);//下载工作密钥
						  }
						  else{
	                          isTrue=ped.loadWorkKeyByIdx((byte)0x03, (byte)0x02, (byte)0x01, trackKsn, null);//下载工作密钥
						  }
					  }
					break;
				case (byte)0xF1:
					if(ped.isKeyExist(0x01, 0x09)){//判断mk
						byte[] dTk=ped.desEncByWKey((byte)0x01,(byte) 0x01,(byte)0x02,(byte)0x09,Util.StringToBytes(trackKsn),null);
						isTrue=ped.loadWorkKeyByIdx((byte)0x02, (byte)0x01, (byte)0x01, Util.BytesToString(dTk), null);//下载tdk
					}
					break;
				case (byte)0x01:
					if(ped.isKeyExist(0x01, 0x09)){//判断mk
						  if(track.equals("01")){//flag=01时需先转换密钥再下载
                           byte[] dTk=ped.desEncByWKey((byte)0x01,(byte) 0x01,(byte)0x03,(byte)0x09,Util.StringToBytes(trackKsn),Util.StringToBytes(trackDataInfo));
                           byte[] dTk1=ped.desEncByWKey((byte)0x01,(byte) 0x01,(byte)0x02,(byte)0x09,dTk,null);
                           isTrue=ped.loadWorkKeyByIdx((byte)0x02, (byte)0x01, (byte)0x01, Util.BytesToString(dTk1), null);//下载tdk
						  }
						  else{
                           isTrue=ped.loadWorkKeyByIdx((byte)0x02, (byte)0x01, (byte)0x01, trackKsn, null);//下载tdk
						  }
					  }
					break;
				default:
					break;
				}
				if(!isTrue){
					throw new MyCommandException(0x9403);//下载密钥失败，返回默认错误码0x9403
				}
			// Key downloads return here, so they skip both the semaphore block and
			// command.onReceive.
			return Util.StringToBytes("9000");
			

		}
		else if(command.ins==0x41){//APP内执行内核
			try {
				// The permit is taken before the branch. The p2 0x01 to 0x03 branches return it
				// right after their kernel call; the search branch leaves it for a callback to
				// release.
				Log.d("semaphoreLog", "semaphore5");
				semaphore.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(command.p2==0x01){
				receiveData=emvL2.doCommand(BluetoothSend.OnSend(command.onSend()));
				semaphore.release();
			}else if(command.p2==0x02){
				receiveData=emvL2.doCommand(BluetoothSend.OnSend(command.onSend()));
				semaphore.release();
			}else if(command.p2==0x03){
				receiveData=emvL2.doCommand(BluetoothSend.OnSend(command.onSend()));
				// A "6985" reply is replaced by the kernel's TLV answer to a DF35-to-9F6C request
				// followed by "9000". If getTLVData returns null, the "6985" reply is kept.
				if(Util.BytesToString(receiveData).equals("6985")){
					Map<String, String> map=new HashMap<String, String>();
					map.put("DF35", "9F6C");
					byte[] cmdTlv = emvL2.getTLVData(TlvUtil.mapToTlv(map));
					if(cmdTlv!=null){
						receiveData=Util.StringToBytes(Util.BytesToString(cmdTlv)+"9000");//取到9F6C数据时追加9000返回
					}
				}
				semaphore.release();
			}else{
				// The kernel receives p1 before any callback alters it with XOR.
				emvL2.setStartTransFiled55P1(command.p1);
				try {
					CardReader cardReader=CardReader.getInstance();
					cardReader.setMagCardSearchCallback(new MagCardSearchCallback() {
						@Override
						public void onSearchResult(int retCode) {
							switch (retCode) {
								case 0:
										// Each callback flips bits of p1 with its own mask before
										// resending the command: 0x06 for mag, 0x05 for IC and
										// 0x03 for RF. For example, p1 0x07 becomes 0x01, 0x02 or
										// 0x04 respectively.
										command.p1^=0x06;
										receiveData=emvL2.doCommand(BluetoothSend.OnSend(command.onSend()));
										Log.d("BlueKeypos", "read mag card length:" + (receiveData==null?0:receiveData.length));
										semaphore.release();
									break;
								case 1:
									// retCode 1 maps to 0x9200 and other non-zero codes to 0x9300;
									// the IC callback also maps 2 to 0x6500. Every case releases
									// the permit so that the final acquire can go on.
									isException=true;
									exception=0x9200;
									semaphore.release();
									break;
								default:
									isException=true;
									exception=0x9300;
									semaphore.release();
									break;
							}
						}
					});
					cardReader.setIcCardSearchCallback(new IcCardSearchCallback() {
						
						@Override
						public void onSearchResult(int retCode) {
							switch (retCode) {
							case 0:
								command.p1^=0x05;
								receiveData=emvL2.doCommand(BluetoothSend.OnSend(command.onSend()));
								Log.d("BlueKeypos", "read ic card length:" + (receiveData==null?0:receiveData.length));
								semaphore.release();
								break;
							case 1:
								isException=true;
								exception=0x9200;
								semaphore.release();
								break;
								case 2:
									isException=true;
									exception=0x6500;
									semaphore.release();
									break;
							default:
								isException=true;
								exception=0x9300;
								semaphore.release();
								break;
							}
							
						}
					});
					cardReader.setRfSearchCallback(new RfSearchCallback() {
						
						@Override
						public void onSearchResult(int retCode, int cardType,
								byte[] uid, byte[] atr) {
							switch (retCode) {
							case 0:
								command.p1^=0x03;
								receiveData=emvL2.doCommand(BluetoothSend.OnSend(command.onSend()));
								Log.d("BlueKeypos", "read rf card length:" + (receiveData==null?0:receiveData.length));
								semaphore.release();
								break;
							case 1:
								isException=true;
								exception=0x9200;
								semaphore.release();
								break;
							default:
								isException=true;
								exception=0x9300;
								semaphore.release();
								break;
							}							
						}
					});
					// The mask is 0x07, the same value stopSearch cancels with. searchTimeout is
					// multiplied by 1000 before the call, e.g. 30 becomes 30000.
					cardReader.searchCard((byte)(0x01|0x02|0x04), searchTimeout*1000);
				} catch (Exception e) {
					e.printStackTrace();
					// If registering the callbacks or starting the search throws, the search is
					// cancelled and 0x9300 is reported through the final block.
					stopSearch();
					isException=true;
					semaphore.release();
					exception=0x9300;
				}
			}
		}
		else if(command.ins==0x18){//ACE显示密码框输密码
			// pinAlgMode is set to -123 for p2 0x00 and to 8 for p2 0x10, and left unset for any
			// other p2. Of the listener methods, only onConfirm does anything: it stores the
			// returned bytes in receiveData.
			Bundle bundle=new Bundle();
			bundle.putBoolean("isOnline", true);//true表示联机，false表示脱机
			bundle.putString("promptString","Please input the password");
			bundle.putIntArray("pinLimit", new int[]{4,5,6,7,8,9,10});
			if(command.p2==(byte)0x00){
				bundle.putInt("pinAlgMode",-123);
			}else if(command.p2==(byte)0x10){
				bundle.putInt("pinAlgMode",8);
			}
			bundle.putInt("desType",1);
			bundle.putInt("keysType", 0);
			bundle.putInt("timeout",60);
			bundle.putBoolean("randomKeyNum",false);//不使用乱序密码键盘
			ped.startPinInput(context, 5, bundle, new OperationPinListener() {
				
				@Override
				public void onInput(int arg0, int arg1) { 
				}
				
				@Override
				public void onError(int arg0) { 
				}
				
				@Override
				public void onConfirm(byte[] arg0, boolean arg1) { 
					receiveData=arg0;
				}
				
				@Override
				public void onCancel() { 
				}
			});
		}
		//升级内核aid和capk获取
		else if(command.ins==0x44){
			// Both save branches append the payload's hex as a CRLF-terminated line and set the
			// matching update flag to "1". They then still forward the command to the kernel, so
			// the data reaches it now and is replayed by addAIDAndCapk on the next construction.
			if(command.p1==0x00&&command.p2==(byte)0x11){
				//保存AID并标记，下次启动时重新插入
				try {
					File fileAid=new File("/mnt/sdcard/aid.txt");
					if(!fileAid.exists()){
						fileAid.createNewFile();
					}
					FileOutputStream fileOut=new FileOutputStream(fileAid, true);
					fileOut.write(Util.BytesToString(command.sendData).getBytes());
					fileOut.write("\r\n".getBytes());
					fileOut.close();
					
					File fileAidUpdate=new File("/mnt/sdcard/aidUpdate.txt");
					if(!fileAidUpdate.exists()){
						fileAidUpdate.createNewFile();
					} 
					FileOutputStream fileOutUpdate=new FileOutputStream(fileAidUpdate, false);
					fileOutUpdate.write("1".getBytes());
					fileOutUpdate.close();
						
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				receiveData=emvL2.doCommand(BluetoothSend.OnSend(command.onSend()));
			}else if(command.p1==0x01&&command.p2==(byte)0x11){
				//保存CAPK并标记，下次启动时重新插入
				try {
					File fileCapk=new File("/mnt/sdcard/capk.txt");
					if(!fileCapk.exists()){
						fileCapk.createNewFile();
					}
					FileOutputStream fileOut=new FileOutputStream(fileCapk, true);
					fileOut.write(Util.BytesToString(command.sendData).getBytes());
					fileOut.write("\r\n".getBytes());
					fileOut.close();
					
					File fileCapkUpdate=new File("/mnt/sdcard/capkUpdate.txt");
					if(!fileCapkUpdate.exists()){
						fileCapkUpdate.createNewFile();
					} 
					FileOutputStream fileOutUpdate=new FileOutputStream(fileCapkUpdate, false);
					fileOutUpdate.write("1".getBytes());
					fileOutUpdate.close();
					
							
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				receiveData=emvL2.doCommand(BluetoothSend.OnSend(command.onSend()));
				
			}else if(command.p1==0x02){
				if(command.p2==(byte)0x00){
					// A successful store clears isFirstTime, so a later read does not resend
					// SetDeviceSN. A "9000" kernel reply returns a bare "9000" at once, skipping
					// onReceive.
					if(TerminalManager.getInstance().setProductCmd((byte)0x02, Util.BytesToString(command.sendData))){
						isFirstTime=false;
					}
					if(Util.BytesToString(emvL2.doCommand(BluetoothSend.OnSend(command.onSend()))).equals("9000")){
						return Util.StringToBytes("9000");
					}
				}else if(command.p2==(byte)0x01){
					if(isFirstTime){
						//如果是第一次获取，则需要补发一条SetDeviceSN的命令
						String result=TerminalManager.getInstance().getProductCmd((byte)0x02);
						SetDeviceSN setDeviceSN=new SetDeviceSN(Util.StringToBytes(result));
						emvL2.doCommand(BluetoothSend.OnSend(setDeviceSN.onSend()));
						isFirstTime=false;
					}
					receiveData=emvL2.doCommand(BluetoothSend.OnSend(command.onSend()));
				}
			}else if(command.p1==0x05){
				//for get firmware version
				if(command.p2==(byte)0x00){
					new DeviceInfo();
					// Spaces are removed, then the text between the first "V" and the first "(" is
					// kept, hex-encoded, followed by "9000", and given "2e" six characters from
					// the end, i.e. before the last version byte. For "V105(b)": "105" becomes
					// "313035" plus "9000", then "31302e359000". A version with no "(" makes
					// substring throw.
					String  version=TerminalManager.getInstance().getDeviceInfo().getFirmwareVersion().replace(" ", "");
					version=version.substring(version.indexOf("V")+1,version.length());
					version=version.substring(0,version.indexOf("("));
					version=StringUtil.str2HexStr(version).replace(" ","")+"9000";
					StringBuffer stringBuffer=new StringBuffer(version);
					stringBuffer.insert(version.length()-6,"2e");
					receiveData=Util.StringToBytes(stringBuffer.toString());
					
				}else if(command.p2==(byte)0x01){//参数版本号
					// Always answers "1.0" hex-encoded plus "9000", which is "312e309000".
					String parameterNo=StringUtil.str2HexStr("1.0").replace(" ", "")+"9000";
					receiveData=Util.StringToBytes(parameterNo);
				}
			}else{
				receiveData=emvL2.doCommand(BluetoothSend.OnSend(command.onSend()));
			}
		}else {
			receiveData=emvL2.doCommand(BluetoothSend.OnSend(command.onSend()));//正常执行指令
		}
		Log.d("BlueKeypos", "receiveData length:" + (receiveData==null?0:receiveData.length));
		try {
			Log.d("semaphoreLog", "semaphore6");
			// On a card search this waits until a callback releases the permit; on every other
			// path it returns at once, because the permit is free.
			semaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(isException){//处理卡片回调结果，如果有异常抛出异常
			isException=false;
			semaphore.release();
			throw new MyCommandException(exception);	
		}else{
				try {
					// Both outcomes return the permit before leaving, so it is back at one for the
					// next call. A MyCommandException from onReceive is rethrown with the same
					// code.
					byte[] result=command.onReceive(receiveData);
					semaphore.release();
					return result;
				} catch (MyCommandException e) {
					semaphore.release();
					throw new MyCommandException(e.getErrorCode());
				}
		}
	}
	
	/**
	 * Same dispatch as execute, with these differences: ins 0x41 has no separate p2 0x02 branch,
	 * so p2 0x02 starts a card search; the search exception handler returns the permit only
	 * through stopSearch; and replies are framed as a two-byte length followed by the data instead
	 * of going through command.onReceive. Key downloads and the ins 0x44 p1 0x02 p2 0x00 path with
	 * a "9000" reply return "00029000", the framed form of "9000".
	 */
	public byte[] execute_HSM(Command command,int searchTimeout)throws MyCommandException, ContinueException,
	PINPADException, SDKException {
		
		if(command.ins!=0x15){//密钥下载指令含密钥数据，不记录日志
			Log.d("BlueKeypos", Util.BytesToString(command.onSend()));
		}
		if(command.ins==0x15){
			String track=null,trackDataInfo=null,trackKsn=null;
			if(!(command.p2==(byte)0xF0||command.p2==(byte)0)){//过滤掉主密钥下载
				// Same layout as in execute: flag byte, length byte n, n key bytes, then 8 bytes
				// kept in trackDataInfo.
				String sendBuf=Util.BytesToString(command.sendData);
				int type=Integer.parseInt(sendBuf.substring(2,4),16);
				int trackLength=type*2;
				trackKsn=sendBuf.substring(4,4+trackLength);
				trackDataInfo=sendBuf.substring(4+trackLength, trackLength+20);
				track=sendBuf.substring(0, 2);
				}
				if(command.p2==(byte)0x01||command.p2==(byte)0xF1){
					try{
					File trackFile=new File("/mnt/sdcard/trackInfo.txt");
					if(!trackFile.exists()){
						trackFile.createNewFile();
					}
					FileOutputStream trackOut=new FileOutputStream(trackFile, false);
					trackOut.write(track.getBytes());
					trackOut.write("\r\n".getBytes());
					trackOut.write(trackDataInfo.getBytes());
					trackOut.close();
					}catch(IOException e){
						e.printStackTrace();
					}
				}
				else if(command.p2==(byte)0x03||command.p2==(byte)0xF3){
					try{
						File trackFile=new File("/mnt/sdcard/pinInfo.txt");
						if(!trackFile.exists()){
							trackFile.createNewFile();
						}
						FileOutputStream trackOut=new FileOutputStream(trackFile, false);
						trackOut.write(track.getBytes());
						trackOut.write("\r\n".getBytes());
						trackOut.write(trackDataInfo.getBytes());
						trackOut.close();
						}catch(IOException e){
							e.printStackTrace();
						}
				}
				else if(command.p2==(byte)0x04||command.p2==(byte)0xF4){
					try{
						File trackFile=new File("/mnt/sdcard/emvInfo.txt");
						if(!trackFile.exists()){
							trackFile.createNewFile();
						}
						FileOutputStream trackOut=new FileOutputStream(trackFile, false);
						trackOut.write(track.getBytes());
						trackOut.write("\r\n".getBytes());
						trackOut.write(trackDataInfo.getBytes());
						trackOut.close();
						}catch(IOException e){
							e.printStackTrace();
						}
				}
				// Cases match execute one for one; a missing 0x09 key or an unknown p2 leaves
				// isTrue false and ends in 0x9403.
				boolean isTrue=false;
				switch (command.p2) {
				case (byte)0xF0://明文下载MK
				    isTrue=ped.loadMKey((byte)0xff,(byte)0x01, Util.BytesToString(command.sendData), 1,2, null,false);
				    byte[] e=Pub_DES.PubCrypt_DESECB(command.sendData,command.sendData, command.sendData.length, 'e');
				    if(isTrue){
				    	isTrue=ped.loadWorkKeyByIdx((byte)0x09,(byte)0x01, (byte)0x01, Util.BytesToString(e),null);
				    }
					break;
				case (byte)0x00:
					String sendData=Util.BytesToString(command.sendData).substring(0, 32);
					byte[] ret;
					if(ped.isKeyExist(0x01, 0x09)){//判断3des主密钥
					ret=ped.desEncByWKey((byte)0x01,(byte) 0x01,(byte)0x04,(byte)0x09,Util.StringToBytes(sendData),null);//加密得到加密主密钥
				    //下载主密钥
				    isTrue=ped.loadMKey((byte)0xff,(byte)0x01, Util.BytesToString(ret), 1,2, null,false);
				    byte[] encData=Pub_DES.PubCrypt_DESECB(ret, ret, ret.length, 'e');
				    //判断密钥是否下载成功
				    if(isTrue){
				    	isTrue=ped.loadWorkKeyByIdx((byte)0x09,(byte)0x01, (byte)0x01, Util.BytesToString(encData),null);
				    }
					}
					break;
				case (byte)0xF4:
					if(ped.isKeyExist(0x01, 0x09)){//判断mk
						byte[] macKey=ped.desEncByWKey((byte)0x01,(byte) 0x01,(byte)0x02,(byte)0x09,Util.StringToBytes(trackKsn),null);
						isTrue=ped.loadWorkKeyByIdx((byte)0x04, (byte)0x01, (byte)0x01, Util.BytesToString(macKey), null);
					}
					break;
				case (byte)0x04:
					  if(ped.isKeyExist(0x01, 0x09)){//判断mk
						  if(track.equals("01")){//flag=01时需先转换密钥再下载
	                          byte[] macKey=ped.desEncByWKey((byte)0x01,(byte) 0x01,(byte)0x03,(byte)0x09,Util.StringToBytes(trackKsn),Util.StringToBytes(trackDataInfo));
	                          byte[] macKey1=ped.desEncByWKey((byte)0x01,(byte) 0x01,(byte)0x02,(byte)0x09,macKey,null);
	                          //下载mac密钥
	                          isTrue=ped.loadWorkKeyByIdx((byte)0x04, (byte)0x01, (byte)0x01, Util.BytesToString(macKey1), null);
						  }
						  else{
							  //下载mac密钥
	                          isTrue=ped.loadWorkKeyByIdx((byte)0x04, (byte)0x01, (byte)0x01, trackKsn, null);
						  }
					  }
					break;
				case (byte)0xF3:
					if(ped.isKeyExist(0x01, 0x09)){//判断mk
						byte[] pinKey=ped.desEncByWKey((byte)0x01,(byte) 0x01,(byte)0x02,(byte)0x09,Util.StringToBytes(trackKsn),null);
						isTrue=ped.loadWorkKeyByIdx((byte)0x03, (byte)0x02, (byte)0x01, Util.BytesToString(pinKey), null);
					}
					break;
				case (byte)0x03:
					
					if(ped.isKeyExist(0x01, 0x09)){//判断mk
						  if(track.equals("01")){//flag=01时需先转换密钥再下载
	                          byte[] macKey=ped.desEncByWKey((byte)0x01,(byte) 0x01,(byte)0x03,(byte)0x09,Util.StringToBytes(trackKsn),Util.StringToBytes(trackDataInfo));
	                          byte[] macKey1=ped.desEncByWKey((byte)0x01,(byte) 0x01,(byte)0x02,(byte)0x09,macKey,null);
	                          isTrue=ped.loadWorkKeyByIdx((byte)0x03, (byte)0x02, (byte)0x01, Util.BytesToString(macKey1), null);//下载工作密钥
						  }
						  else{
	                          isTrue=ped.loadWorkKeyByIdx((byte)0x03, (byte)0x02, (byte)0x01, trackKsn, null);//下载工作密钥
						  }
					  }
					break;
				case (byte)0xF1:
					if(ped.isKeyExist(0x01, 0x09)){//判断mk
						byte[] dTk=ped.desEncByWKey((byte)0x01,(byte) 0x01,(byte)0x02,(byte)0x09,Util.StringToBytes(trackKsn),null);
						isTrue=ped.loadWorkKeyByIdx((byte)0x02, (byte)0x01, (byte)0x01, Util.BytesToString(dTk), null);//下载tdk
					}
					break;
				case (byte)0x01:
					if(ped.isKeyExist(0x01, 0x09)){//判断mk
						  if(track.equals("01")){//flag=01时需先转换密钥再下载
                           byte[] dTk=ped.desEncByWKey((byte)0x01,(byte) 0x01,(byte)0x03,(byte)0x09,Util.StringToBytes(trackKsn),Util.StringToBytes(trackDataInfo));
                           byte[] dTk1=ped.desEncByWKey((byte)0x01,(byte) 0x01,(byte)0x02,(byte)0x09,dTk,null);
                           isTrue=ped.loadWorkKeyByIdx((byte)0x02, (byte)0x01, (byte)0x01, Util.BytesToString(dTk1), null);//下载tdk
						  }
						  else{
                           isTrue=ped.loadWorkKeyByIdx((byte)0x02, (byte)0x01, (byte)0x01, trackKsn, null);//下载tdk
						  }
					  }
					break;
				default:
					break;
				}
				if(!isTrue){
					throw new MyCommandException(0x9403);//下载密钥失败，返回默认错误码0x9403
				}
			// A two-byte length of 0x0002 followed by the status "9000", matching the framing
			// built at the end of this method.
			return Util.StringToBytes("00029000");

		}
		else if(command.ins==0x41){//APP内执行内核
			// Taken here and released by the p2 0x01 or 0x03 branch, or by a search callback.
			try {
				semaphore.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(command.p2==0x01){
				receiveData=emvL2.doCommand(BluetoothSend.OnSend(command.onSend()));
				semaphore.release();
			}else if(command.p2==0x03){
				receiveData=emvL2.doCommand(BluetoothSend.OnSend(command.onSend()));
				if(Util.BytesToString(receiveData).equals("6985")){
					Map<String, String> map=new HashMap<String, String>();
					map.put("DF35", "9F6C");
					byte[] cmdTlv = emvL2.getTLVData(TlvUtil.mapToTlv(map));
					if(cmdTlv!=null){
						receiveData=Util.StringToBytes(Util.BytesToString(cmdTlv)+"9000");//取到9F6C数据时追加9000返回
					}
				}
				semaphore.release();
			}else{
				// The callbacks below match execute's: XOR masks 0x06, 0x05 and 0x03 on p1, and
				// error codes 0x9200, 0x6500 and 0x9300.
				emvL2.setStartTransFiled55P1(command.p1);
				try {
					CardReader cardReader=CardReader.getInstance();
					cardReader.setMagCardSearchCallback(new MagCardSearchCallback() {
						@Override
						public void onSearchResult(int retCode) {
							switch (retCode) {
								case 0:
										command.p1^=0x06;
										receiveData=emvL2.doCommand(BluetoothSend.OnSend(command.onSend()));
										Log.d("BlueKeypos", "read mag card length:" + (receiveData==null?0:receiveData.length));
										semaphore.release();
									break;
								case 1:
									isException=true;
									exception=0x9200;
									semaphore.release();
									break;
								default:
									isException=true;
									exception=0x9300;
									semaphore.release();
									break;
							}
						}
					});
					cardReader.setIcCardSearchCallback(new IcCardSearchCallback() {
						
						@Override
						public void onSearchResult(int retCode) {
							switch (retCode) {
							case 0:
								command.p1^=0x05;
								receiveData=emvL2.doCommand(BluetoothSend.OnSend(command.onSend()));
								Log.d("BlueKeypos", "read ic card length:" + (receiveData==null?0:receiveData.length));
								semaphore.release();
								break;
							case 1:
								isException=true;
								exception=0x9200;
								semaphore.release();
								break;
								case 2:
									isException=true;
									exception=0x6500;
									semaphore.release();
									break;
							default:
								isException=true;
								exception=0x9300;
								semaphore.release();
								break;
							}
							
						}
					});
					cardReader.setRfSearchCallback(new RfSearchCallback() {
						
						@Override
						public void onSearchResult(int retCode, int arg1,
								byte[] arg2, byte[] arg3) {
							switch (retCode) {
							case 0:
								command.p1^=0x03;
								receiveData=emvL2.doCommand(BluetoothSend.OnSend(command.onSend()));
								Log.d("BlueKeypos", "read rf card length:" + (receiveData==null?0:receiveData.length));
								semaphore.release();
								break;
							case 1:
								isException=true;
								exception=0x9200;
								semaphore.release();
								break;
							default:
								isException=true;
								exception=0x9300;
								semaphore.release();
								break;
							}							
						}
					});
					cardReader.searchCard((byte)(0x01|0x02|0x04), searchTimeout*1000);
				} catch (Exception e) {
					e.printStackTrace();
					// stopSearch both cancels the search and returns the permit, so the final
					// acquire does not block.
					stopSearch();
					isException=true;
					exception=0x9300;
				}
			}
		}
		else if(command.ins==0x18){//ACE显示密码框输密码
			Bundle bundle=new Bundle();
			bundle.putBoolean("isOnline", true);//true表示联机，false表示脱机
			bundle.putString("promptString","Please input the password");
			bundle.putIntArray("pinLimit", new int[]{4,5,6,7,8,9,10});
			if(command.p2==(byte)0x00){
				bundle.putInt("pinAlgMode",-123);
			}else if(command.p2==(byte)0x10){
				bundle.putInt("pinAlgMode",8);
			}
			bundle.putInt("desType",1);
			bundle.putInt("keysType", 0);
			bundle.putInt("timeout",60);
			bundle.putBoolean("randomKeyNum",false);//不使用乱序密码键盘
			ped.startPinInput(context, 5, bundle, new OperationPinListener() {
				
				@Override
				public void onInput(int arg0, int arg1) { 
				}
				
				@Override
				public void onError(int arg0) { 
				}
				
				@Override
				public void onConfirm(byte[] arg0, boolean arg1) { 
					receiveData=arg0;
				}
				
				@Override
				public void onCancel() { 
				}
			});
		}
		//升级内核aid和capk获取
		else if(command.ins==0x44){
			if(command.p1==0x00&&command.p2==(byte)0x11){//需要更新AID库
				//保存AID并标记，下次启动时重新插入
				try {
					File fileAid=new File("/mnt/sdcard/aid.txt");
					if(!fileAid.exists()){
						fileAid.createNewFile();
					}
					FileOutputStream fileOut=new FileOutputStream(fileAid, true);
					fileOut.write(Util.BytesToString(command.sendData).getBytes());
					fileOut.write("\r\n".getBytes());
					fileOut.close();
					
					File fileAidUpdate=new File("/mnt/sdcard/aidUpdate.txt");
					if(!fileAidUpdate.exists()){
						fileAidUpdate.createNewFile();
					} 
					FileOutputStream fileOutUpdate=new FileOutputStream(fileAidUpdate, false);
					fileOutUpdate.write("1".getBytes());
					fileOutUpdate.close();
						
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				receiveData=emvL2.doCommand(BluetoothSend.OnSend(command.onSend()));
			}else if(command.p1==0x01&&command.p2==(byte)0x11){//需要更新CAPK库
				//保存CAPK并标记，下次启动时重新插入
				try {
					File fileCapk=new File("/mnt/sdcard/capk.txt");
					if(!fileCapk.exists()){
						fileCapk.createNewFile();
					}
					FileOutputStream fileOut=new FileOutputStream(fileCapk, true);
					fileOut.write(Util.BytesToString(command.sendData).getBytes());
					fileOut.write("\r\n".getBytes());
					fileOut.close();
					
					File fileCapkUpdate=new File("/mnt/sdcard/capkUpdate.txt");
					if(!fileCapkUpdate.exists()){
						fileCapkUpdate.createNewFile();
					} 
					FileOutputStream fileOutUpdate=new FileOutputStream(fileCapkUpdate, false);
					fileOutUpdate.write("1".getBytes());
					fileOutUpdate.close();
					
							
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				receiveData=emvL2.doCommand(BluetoothSend.OnSend(command.onSend()));
				
			}else if(command.p1==0x02){
				if(command.p2==(byte)0x00){
					if(TerminalManager.getInstance().setProductCmd((byte)0x02, Util.BytesToString(command.sendData))){
						isFirstTime=false;
					}
					if(Util.BytesToString(emvL2.doCommand(BluetoothSend.OnSend(command.onSend()))).equals("9000")){
						// Returned already framed, as with key downloads.
						return Util.StringToBytes("00029000");
					}
				}else if(command.p2==(byte)0x01){
					if(isFirstTime){
						//如果是第一次获取，则需要补发一条SetDeviceSN的命令
						String result=TerminalManager.getInstance().getProductCmd((byte)0x02);
						SetDeviceSN setDeviceSN=new SetDeviceSN(Util.StringToBytes(result));
						emvL2.doCommand(BluetoothSend.OnSend(setDeviceSN.onSend()));
						isFirstTime=false;
					}
					receiveData=emvL2.doCommand(BluetoothSend.OnSend(command.onSend()));
				}
			}else if(command.p1==0x05){
				//for get firmware version
				if(command.p2==(byte)0x00){
					new DeviceInfo();
					String  version=TerminalManager.getInstance().getDeviceInfo().getFirmwareVersion().replace(" ", "");
					version=version.substring(version.indexOf("V")+1,version.length());
					version=version.substring(0,version.indexOf("("));
					version=StringUtil.str2HexStr(version).replace(" ","")+"9000";
					StringBuffer stringBuffer=new StringBuffer(version);
					stringBuffer.insert(version.length()-6,"2e");
					receiveData=Util.StringToBytes(stringBuffer.toString());
					
				}else if(command.p2==(byte)0x01){//参数版本号
					String parameterNo=StringUtil.str2HexStr("1.0").replace(" ", "")+"9000";
					receiveData=Util.StringToBytes(parameterNo);
				}
			}else{
				receiveData=emvL2.doCommand(BluetoothSend.OnSend(command.onSend()));
			}
		}else {
			receiveData=emvL2.doCommand(BluetoothSend.OnSend(command.onSend()));
		}
		Log.d("BlueKeypos", "receiveData length:" + (receiveData==null?0:receiveData.length));
		try {
			Log.d("semaphoreLog", "semaphore8");
			// Waits for a search callback; otherwise returns at once, as in execute.
			semaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(isException){//处理卡片回调结果，如果有异常抛出异常
			isException=false;
			semaphore.release();
			throw new MyCommandException(exception);	
		}else{
			//返回格式：两字节长度+数据
			byte[] result=new byte[receiveData.length + 2];
			result[0]=Util.getNumHigh(receiveData.length);
			result[1]=Util.getNumLow(receiveData.length);
			System.arraycopy(receiveData, 0, result, 2, receiveData.length);
			semaphore.release();
			return result;
		}
	}
	
	/**
	 * Cancels the search with mask 0x07, the value searchCard was started with, and returns the
	 * permit so that a caller waiting on the final acquire is not left blocked.
	 */
	private void stopSearch(){
		CardReader cardReader=CardReader.getInstance();
		cardReader.stopSearch(0x07);
		semaphore.release();
	}

	/**
	 * Keeps a caller-supplied array for getRetData to return.
	 */
	public void setRetData(byte[] retdata){
		this.retdata=retdata;
	}
	
	public byte[] getRetData(){
		return retdata;
	}
public void exit(){
	}
}
