/*
 * Wraps contactless card commands behind one shared driver instance and runs a background search
 * that polls for a card until one is found, an SDK error occurs, the time limit passes or
 * stopSearch is called. Most methods forward directly to RfCardCmd and return its result.
 * searchCard starts a SearchThread only when none is current; the thread and stopSearch coordinate
 * through the volatile mSearchCardThread and isSearching fields. The callback receives 0 with the
 * card info, 1 on timeout, or -1 on an SDK error.
 */
package com.evretec.smartposapi.card.rf;

import android.os.SystemClock;

import com.evretec.command.card.RfCardCmd;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.card.NonContactCardTimer;
import com.evretec.smartposapi.device.usagerecord.UsageRecordManager;
import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;

public class UltralightDriver {

  private static UltralightDriver INSTANCE;
  private volatile SearchThread mSearchCardThread;
  private OnSearchCardCallback searchCardCallback;
  /**
   * Stored in milliseconds; searchCard converts its seconds argument into this field.
   */
  private long searchKeepTime = 10000; // 子线程检测卡片存在时间
  private volatile boolean isSearching = true;

  private UltralightDriver() {
  }

  /**
   * Double-checked locking creates the single instance on first use.
   */
  public static UltralightDriver getInstance() {
    if (INSTANCE == null) {
      synchronized (UltralightDriver.class) {
        if (INSTANCE == null) {
          INSTANCE = new UltralightDriver();
        }
      }
    }
    return INSTANCE;
  }


  public byte[] read(byte addr) throws SDKException {
    return RfCardCmd.getInstance().readBlockData(addr);
  }

  public byte[] fastRead(byte s_addr, byte e_addr) throws SDKException {
    return RfCardCmd.getInstance().readBlockRange(s_addr, e_addr);
  }

  public boolean write(byte blockAddr, byte[] dataBuffer) throws SDKException {
    return RfCardCmd.getInstance().setValueBlock(blockAddr, dataBuffer);
  }

  public boolean compatibilityWrite(byte blockAddr, byte[] dataBuffer) throws SDKException {
    return RfCardCmd.getInstance().loadKey(blockAddr, dataBuffer);
  }

  public byte[] readCnt(byte addr) throws SDKException {
    return RfCardCmd.getInstance().readValueBlock(addr);
  }

  public byte[] incrCnt(byte addr) throws SDKException {
    return RfCardCmd.getInstance().readUserBlock(addr);
  }

  public boolean pwdAuth(byte[] pwd) throws SDKException {
    return RfCardCmd.getInstance().writeRaw(pwd);
  }

  public byte[] readSig(byte addr) throws SDKException {
    return RfCardCmd.getInstance().readSectorTrailer((byte)0);
  }

  public byte[] checkTearingEvent(byte keyType) throws SDKException {
    return RfCardCmd.getInstance().readKeyBlock(keyType);
  }

  public byte[] vcsl(byte[] block, byte[] data) throws SDKException {
    return RfCardCmd.getInstance().authenticate(block, data);
  }

  public NfcCommInfo comm(byte[] data) throws SDKException {
    return RfCardCmd.getInstance().nfcCommand((byte) 1, data);
  }

  /**
   * Search card info.触发搜索卡动作
   */
  public void searchCard(int searchKeepTime,
      OnSearchCardCallback onSearchCardCallback) {

    // A call made while a search is current is ignored, including its new time limit and callback.
    if (mSearchCardThread == null) {
      // Seconds to milliseconds, e.g. 10 becomes 10000; the long multiplier keeps large values
      // from overflowing int.
      this.searchKeepTime = searchKeepTime*1000L;
      this.searchCardCallback = onSearchCardCallback;
      isSearching = true;

      mSearchCardThread = new SearchThread();
      mSearchCardThread.start();
    }
  }

  /**
   * Clearing mSearchCardThread lets a new searchCard start at once, while the old thread sees the
   * mismatch and exits at its next check. A card query already in progress is not interrupted.
   */
  public void stopSearch() {
    isSearching = false;
    mSearchCardThread = null;
  }

  /**
   * Search card thread.
   */
  private class SearchThread extends Thread {

    @Override
    public void run() {
      long startTime = SystemClock.elapsedRealtime();

      // The loop runs only while searching is on and this thread is still the current one, so a
      // thread replaced by a later search stops on its own.
      while (isSearching && mSearchCardThread == this) {
        // Once the time limit passes, the search ends and reports 1 with no card info.
        if ((SystemClock.elapsedRealtime() - startTime) > searchKeepTime) {//按照设定时间持续检测卡片存在
          stopSearch();

          if (searchCardCallback != null) {
            searchCardCallback.onSearchResult(1, null);
          }

          break;
        }

        try {


          RFSearchResultInfo rfSearchResultInfo =
              RfCardCmd.getInstance().queryCardStatus((byte) 0x00, (byte) 0x01, true);
          // Checked again after the blocking query, so a search stopped or replaced in the
          // meantime reports nothing.
          if (mSearchCardThread != this) {
            break;
          }
          // Any other status means no card yet, and the loop queries again at once, with no delay
          // between polls.
          if (rfSearchResultInfo.getCardStatus() == 0x04) {
            stopSearch();

            byte cardType = rfSearchResultInfo.getCardType();

            if(cardType == 0x44) { // MifareOne
              if (rfSearchResultInfo.getInfo() != null && rfSearchResultInfo.getInfo().length > 0) {
                // Tests bits 3, 5, 6 and 7 of the last info byte, e.g. 0x08 has bit 3 set. If any
                // of them is set, polling is enabled and the card is queried again, and the type
                // stays 0x44.
                byte re = rfSearchResultInfo.getInfo()[rfSearchResultInfo.getInfo().length - 1];
                Log.d("m1Path","re ="+re);
                byte bit2 = (byte) ((re >> 3) & 0x01);
                byte bit4 = (byte) ((re >> 5) & 0x01);
                byte bit5 = (byte) ((re >> 6) & 0x01);
                byte bit6 = (byte) ((re >> 7) & 0x01);

                Log.d("m1Path","bit2 = "+bit2);
                Log.d("m1Path","bit4 = "+bit4);
                Log.d("m1Path","bit5 = "+bit5);
                Log.d("m1Path","bit6 = "+bit6);
                if (bit2 == 0x01 || bit4 == 0x01 || bit5 == 0x01
                    || bit6 == 0x01) {
                  RfCardCmd.getInstance().setPollingEnabled((byte) 0x01);

                  RfCardCmd.getInstance().queryCardStatus((byte) 0x00, (byte) 0x00,true);

                  cardType = 0x44;
                }
              }

            } else if (cardType == 0x24) { // CpuCard
              try {

                // A readApdu is sent first unless the card mode is 01. A non-null reply to the
                // fixed command turns the type into 0x11, and any exception here is ignored, so
                // the card is then still reported as 0x24.
                if(!"01".equals(rfSearchResultInfo.getCardMode())) {
                  RfCardCmd.getInstance().readApdu();
                }
                NonContactCardTimer.start(NonContactCardTimer.TIME_3_MINUTES);
                byte[] atr = RfCardCmd.getInstance().
                    transceive((byte) 1, StringUtil.hexStr2Bytes("0036000008"));
                //read 8 bytes
                if (atr != null) {
                  cardType = 0x11;
                }
              } catch (Exception e) {

              }
            }

            //set a default 30s timer
            NonContactCardTimer.start(NonContactCardTimer.TIME_30_SECOND);

            if (searchCardCallback != null) {
              rfSearchResultInfo.setCardType(cardType);
              Log.d("UltralightDriver","CardType"+rfSearchResultInfo.getCardType());
              Log.d("UltralightDriver","CardTypeDetail"+rfSearchResultInfo.getCardTypeDetail());
              Log.d("UltralightDriver","ATQA"+rfSearchResultInfo.getATQA());
              Log.d("UltralightDriver","SerialNumber"+rfSearchResultInfo.getSerialNumber());
              Log.d("UltralightDriver","Info"+rfSearchResultInfo.getInfo());
              // Applies only when no detail is set yet: an ATQA of hex 4400 sets a fixed detail
              // value, and any other ATQA leaves it at 0.
              if(rfSearchResultInfo.getCardTypeDetail() == 0) {
                if(!"4400".equals(StringUtil.byte2HexStr(rfSearchResultInfo.getATQA()))) {
                    rfSearchResultInfo.setCardTypeDetail(0);
                }else {
                  rfSearchResultInfo.setCardTypeDetail(0x01100100);
                }
              }
              // The found-card counter goes up only when a callback exists to receive the card.
              UsageRecordManager.getInstance().updateUsage("RfCardSuccFindCounts", 1);
              searchCardCallback.onSearchResult(0, rfSearchResultInfo);
            }
          }
        } catch (SDKException e) {
          e.printStackTrace();
          // An SDK error after the search was stopped or replaced exits quietly; otherwise the
          // search ends and reports -1.
          if (mSearchCardThread != this) {
            break;
          }

          stopSearch();

          if (searchCardCallback != null) {
            searchCardCallback.onSearchResult(-1, null);
          }
        }
      }
    }
  }

  /**
   * The interface On search card callback.
   */
  public interface OnSearchCardCallback {

    /**
     * On search result.
     *
     * @param retCode the ret code 0, 1, -1
     * @param info 检测到卡片后的返回信息
     */
    void onSearchResult(int retCode, RFSearchResultInfo info);
  }
}
