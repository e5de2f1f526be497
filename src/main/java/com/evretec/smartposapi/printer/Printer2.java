/*
 * Builds and sends print jobs for a printer whose rows are 384 dots wide. Text, barcodes, QR codes
 * and images become PrintBuff frames, each a 6-byte header plus dot data, and are queued in buffs.
 * Text held in textEntities or textInLineEntitys is only rasterised when something else is
 * appended or a print starts, so settings read at render time apply at that flush. The start
 * methods send the queue one frame at a time through PrinterCommand.printData, guarded by the
 * isBusy flag. On paper lack they keep the unsent tail in nopaperPrintBuffs, so a later call with
 * an empty queue resumes it. Fed rows add to printHeightPiex, which is persisted so
 * getHistoryPrintLength can report paper used.
 */
package com.evretec.smartposapi.printer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.BatteryManager;
import android.os.Environment;

import com.google.zxing.BarcodeFormat;
import com.evretec.command.printer.PrinterCommand;
import com.evretec.command.magcard.CmdMagcard;
import com.evretec.command.terminal.TerminalCommand2;
import com.evretec.exception.SDKException;
import com.evretec.freetype.FreeTypeLib;
import com.evretec.smartposapi.card.CardReader;
import com.evretec.smartposapi.terminal.TerminalManager;
import com.evretec.utils.BCDDecode;
import com.evretec.utils.BinaryUtils;
import com.evretec.utils.ByteUtil;
import com.evretec.utils.FileUtils;
import com.evretec.utils.HardWareInfoUtil;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * One shared instance holds all queues, flags and counters, and none of its methods is
 * synchronized, so interleaved calls from several threads can mix frames from different jobs.
 * Pending text in textEntities is rendered with lineSpaceing, wordSpacing and isInversion as they
 * are at flush time, not as they were when appendTextEntity2 was called.
 */
public class Printer2 {

    private final String TAG = Printer2.class.getSimpleName();

    /**
     * Result codes returned by the appendImage, appendBarCode and appendQrCode family. The
     * printing wrappers such as printBarCode and printQrCode translate them into PrintRespCode
     * values.
     */
    public static final int APPEND_RESULT_SUCCESS = 0;
    public static final int APPEND_RESULT_IMAGE_DATA_NULL = -1;//待添加图片的数据为空
    public static final int APPEND_RESULT_WIDTH_OVERFLOW = -2; //超出最大宽度

    /**
     * addHri treats any position outside 1..3 as "no text", so this value leaves a barcode without
     * its text line.
     */
    public static final int CONTENT_TYPR_NONE = 0x00;
    public static final int DETECT_BLACK_MARK = 0x00;
    /**
     * Selects the branch in appendTakePaper and takePaper that counts lineCount in units of 24 dot
     * rows, up to 50 units.
     */
    public static final int FEEDING_PAPER = 0x00;
    /**
     * Selects the branch in appendTakePaper and takePaper that uses lineCount directly as the row
     * count of an 8-wide blank frame.
     */
    public static final int FEEDING_PAPER_DOT_MATRIX = 0x01;
    /**
     * Values 1, 2 and 3 match the positions addHri accepts: text above, below, or both above and
     * below the bars.
     */
    public static final int CONTENT_TYPR_UP = 0x01;
    public static final int CONTENT_TYPR_DOWN = 0x02;
    public static final int CONTENT_TYPR_UP_DOWM = 0x03;

    /**
     * Printable row width in dots. Every image frame header states this width, images wider than
     * this are scaled down, and any xOffset plus width beyond it is rejected. At 8 dots per byte,
     * one row is 48 bytes, as printBlack's buffer shows.
     */
    private static final int MAX_PX = 384;
    /**
     * Of the font paths declared here, this class itself loads only this file and boldTTFPath into
     * FreeTypeLib. The others are only published for callers.
     */
    public static final String SYSTEM_FONT_FZZDX_TTF = "system/fonts/fzzdx.ttf";
    public static final String boldTTFPath = "system/fonts/fzzdxct.ttf";
    //微软雅黑
    public static final String SYSTEM_FONTS_MSYH_TTF = "system/fonts/MSYH.TTF";
    public static final String SYSTEM_FONTS_SIMSUN_TTC = "system/fonts/simsun.ttc";
    public static final String SYSTEM_FONTS_SIMKAI_TTF = "system/fonts/SIMKAI.TTF";
    public static final String SYSTEM_FONTS_MSGOTHIC_TTC = "system/fonts/MSGOTHIC.TTC";
    public static final String SYSTEM_FONTS_IMPACT_REGULAR_TTF = "system/fonts/IMPACT_REGULAR.TTF";
    public static final String SYSTEM_FONTS_AVENIR_NEXT_CONDENSED_BLOD_TTF = "system/fonts/AVENIR_NEXT_CONDENSED_BLOD.TTF";

    /**
     * Lays out queued TextEntity lists into lines (parseLines) and draws them into one bitmap
     * (drawLines). It is used by every flush of textEntities and by appendQrCodeWithText.
     */
    private TextConvertor mTextConvertor = new TextConvertor();

    /**
     * Frames waiting for the next startPrint, startSaveCachePrint or startPrintWithTextInLine.
     * getPrintBuffer and initPrinter also empty it.
     */
    private List<PrintBuff> buffs = new ArrayList<>();
    /**
     * Job cache for startSaveCachePrint. Once filled, the same frames are reprinted on every call
     * until clearPrintBuffer empties it.
     */
    private List<PrintBuff> buffsSave = new ArrayList<>();
    private BatteryManager mBatManger = null;

    /**
     * Created by whichever getInstance overload runs first. If that is the Context-free one, the
     * instance never gets a BatteryManager or preferences, and later calls cannot add them.
     */
    private static Printer2 self;

    /**
     * FreeType handle that holds at most one font face at a time. initFontLibrary only probes both
     * faces, and appendTextEntity reloads the face it needs on every call.
     */
    private FreeTypeLib mFreeTypeLib = new FreeTypeLib();
    /**
     * Extra dot rows between text lines. getDrawBitmap and getDrawBitmapInLine apply any value,
     * while addLineSpace uses only values from 1 to 98.
     */
    private int lineSpaceing = 0;
    /**
     * Extra dots after each character. It is checked to lie in 0..336 by setWordSpacing, added per
     * character in appendTextEntity, and passed to parseLines.
     */
    private int wordSpacing = 0;
    private boolean reverse = false;    //是否黑色底白色字
    private boolean isBusy = false;         //是否打印忙
    private boolean isBold = false;         //是否粗体
    private boolean isExistFontLibrary = false;

    //方向
    private boolean isInversion = false;

    //自动分行需用到
    private final int BITMAP_MAX_WIDTH = 384;
    /**
     * Text waiting to be rasterised by getDrawBitmap into one bitmap. Each append of an image,
     * barcode, QR code or paper feed flushes it first, so output keeps the order of calls.
     */
    private List<TextEntity> textEntities = new ArrayList<TextEntity>();    //语言类型+文字
    /**
     * One output row built by appendTextEntity. codePoints, width in dots and fontSize in pixels
     * are what getBuff reads to draw the row.
     */
    private class TextLine {
        int width;
        int fontSize;
        List<Integer> codePoints;
        TextLine() {
            codePoints = new ArrayList<>();
        }
        float lineHeight = 0;
        Align align = Align.LEFT;
        float offsetY = 0;
        int lineIndex = 0;
        StringBuffer textBuilder = new StringBuffer();
        List<String> texts = new ArrayList<>();
        List<Paint> paints = new ArrayList<>();
        List<Float> heights = new ArrayList<>();
        List<Integer> indents = new ArrayList<>();
        boolean visible = true;
    }

    /**
     * Running total of dot rows fed. It is loaded in initDbLibrary and written back through
     * savePrintHeightPiex after every change.
     */
    private long printHeightPiex = 0;

    // 保存打印信息的数据库
    private SharedPreferences mSpPrinter = null;

    // 累计打印高度
    private static final String PRINT_HEIGHT_PIEX = "height_piex";

    /**
     * Relative path of a file whose whole content is the gray level as decimal text.
     */
    private final String GRAY_LEVEL_PATH = "data/Socsiconfig/print_greyscale.cfg";
    private String mainBoard = null;

    // FreeType 字库当前加载状态
    private boolean normalInited = false;
    /**
     * Together with normalInited, this records which face mFreeTypeLib currently holds, so
     * appendTextEntity can deinit it before loading the next one.
     */
    private boolean boldInited = false;

    // 按行绘制的文字
    private List<TextEntity> textInLineEntitys = new ArrayList<>();

    /**
     * 返回打印灰度值
     *
     * @return int
     */
    private int getSystemPrintGrayLevel() {
        // Returns the parsed level, -2 when the content is not a plain integer, and -1 when the
        // file is missing or unreadable. Integer.valueOf does not trim, so content such as "5\n"
        // already falls into the -2 case.
        if (FileUtils.isFileExists(GRAY_LEVEL_PATH)) {
            byte[] data = FileUtils.readFile2Bytes(GRAY_LEVEL_PATH);
            if (data != null) {
                try {
                    return Integer.valueOf(new String(data));
                } catch (Exception e) {
                    e.printStackTrace();
                    return -2;
                }
            }
        }
        return -1;
    }

    /**
     * 设置打印灰度值
     *
     * @param level
     * @return boolean
     */
    private boolean setSystemPrintGrayLevel(int level) {
        // Writes the level as decimal text, but only when the file already exists. It never
        // creates the file, and returns false when it is absent.
        if (FileUtils.isFileExists(GRAY_LEVEL_PATH)) {
            byte[] buffer = (level + "").getBytes();
            InputStream is = new ByteArrayInputStream(buffer);
            return FileUtils.writeFileFromIS(GRAY_LEVEL_PATH, is, false);
        }
        return false;
    }

    /*
     * 获取Pos机的M_B信息，判断是否为高电压主板
     * M_B:GY***为高电压主板
     */
    private boolean isHighVol() {
        // mainBoard caches the M_B value, so the hardware info is read only until one parse
        // succeeds. Any exception on the way yields false rather than propagating.
        boolean isOk = false;
        try {
            if (StringUtil.isEmpty(mainBoard)) {
                byte[] bHW = TerminalManager.getInstance().getHardwareInfo();
                if (HardWareInfoUtil.getInstance().init(bHW)) {
                    mainBoard = HardWareInfoUtil.getInstance().parse().get("M_B");
                }
            }
            if (!StringUtil.isEmpty(mainBoard)) {
                if (mainBoard.contains("GY")) {
                    isOk = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isOk;
    }

    /**
     * Without a Context there is no BatteryManager and no preferences, so savePrintHeightPiex does
     * nothing and getHistoryPrintLength returns -1.
     */
    @Deprecated
    public static Printer2 getInstance() {
        if (self == null) {
            self = new Printer2();
        }
        return self;
    }

    /**
     * The context is used only when no instance exists yet. Once self is set, any later context is
     * ignored.
     */
    public static Printer2 getInstance(Context context) {
        if (self == null) {
            self = new Printer2(context);
        }
        return self;
    }

    /**
     * initFontLibrary must run in the constructor because isExistFontLibrary, which it sets, gates
     * initPrinter and every start method.
     */
    public Printer2() {
        super();
        initFontLibrary();
        initTypefaces();
    }
    public Printer2(Context context) {
        super();
        mBatManger = (BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
        // Runs before the font setup, so printHeightPiex already holds the stored total before any
        // print can add to it.
        initDbLibrary(context);
        initFontLibrary();
        initTypefaces();
    }

    private void initDbLibrary(Context context) {
        // Must come before the next getSharedPreferences call. It is what binds the "Printer" file
        // to the external folder while the default directory is temporarily swapped.
        createSharePreference(context, "printer");
        mSpPrinter = context.getSharedPreferences("Printer", context.MODE_PRIVATE);
        if (mSpPrinter != null) {
            // A missing key reads as -1, and then the counter keeps its initial 0.
            long height = mSpPrinter.getLong(PRINT_HEIGHT_PIEX, -1);
            if (height != -1) {
                printHeightPiex = height;
            }
        }
    }

    /**
     * Uses reflection on ContextImpl to keep the printer's preferences file ("Printer") in a folder
     * on external storage, but only when that storage is mounted. Any failure is swallowed, and
     * the default location is then used.
     */
    private void createSharePreference(Context context, String dirPath) {
        // Reflection reaches the hidden ContextImpl field that decides where preference files
        // live. Any missing class, method or field just ends in the catch.
        try {
            Class<?> mContextImplClass = Class.forName("android.app.ContextImpl");
            Method mGetImpl = mContextImplClass.getDeclaredMethod("getImpl", Context.class);
            mGetImpl.setAccessible(true);
            // getImpl is static, hence the null receiver. The result is the ContextImpl behind the
            // given context.
            Object obj = mGetImpl.invoke(null, context);
            Log.d("csdn", "mContextImpl=" + obj);
            Field mPreferencesDir = mContextImplClass
                    .getDeclaredField("mPreferencesDir");
            mPreferencesDir.setAccessible(true);
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                // The folder name is /mnt/sdcard/ plus dirPath plus new_shared_pres; with the
                // "printer" argument from initDbLibrary that is
                // /mnt/sdcard/printer/new_shared_pres.
                File f = new File("/mnt/sdcard/" + dirPath, "new_shared_pres");
                if (!f.exists()) {
                    f.mkdirs();
                }
                Object defaultDir = mPreferencesDir.get(obj);
                mPreferencesDir.set(obj, f);
                // only the printer's own file is bound to this folder; the app's other
                // preferences stay in the private default folder
                context.getSharedPreferences("Printer", Context.MODE_PRIVATE);
                mPreferencesDir.set(obj, defaultDir);
                Log.d("csdn", "修改sp路径成功");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initFontLibrary() {
        // Each face is loaded and released at once: this only checks that both files load, and it
        // leaves mFreeTypeLib empty with both inited flags false.
        int ret1 = mFreeTypeLib.init(boldTTFPath);
        mFreeTypeLib.deinit();
        int ret2 = mFreeTypeLib.init(SYSTEM_FONT_FZZDX_TTF);
        mFreeTypeLib.deinit();
        // Both faces must load (return 0), otherwise every start method and initPrinter answers
        // Printer_NO_TTF.
        if (ret1 == 0 && ret2 == 0) {
            isExistFontLibrary = true;
        }
    }

    public int getPrintGrayLevel() {
        // Parameter type 0x07 is the same slot setPrintConcentration writes, so gray level and
        // concentration read and write one printer setting.
        PrinterParameter parameter = new PrinterParameter();
        parameter.parameterType = 0x07;
        try {
            PrinterCommand.getInstance().loadParameter(parameter);
        } catch (SDKException e) {
            e.printStackTrace();
        }
        // On SDKException the error is only printed, and the value returned is whatever
        // parameterNumber held after the failed load.
        return parameter.parameterNumber;
    }

    /**
     * Unlike setPrintConcentration, this applies no range check or clamp, and it reports failures
     * only through the stack trace.
     */
    public void setPrintGrayLevel(int level) {
        PrinterParameter parameter = new PrinterParameter();
        parameter.parameterType = 0x07;
        parameter.parameterNumber = level;
        try {
            PrinterCommand.getInstance().saveParameter(parameter);
        } catch (SDKException e) {
            e.printStackTrace();
        }
    }

    public PrintRespCode initPrinter() throws SDKException {
        // Busy and font checks come first, so in those cases the queued frames and text are left
        // untouched.
        if (isBusy) {
            return PrintRespCode.Printer_Busy;
        }
        if (!isExistFontLibrary) {
            return PrintRespCode.Printer_NO_TTF;
        }

        // Only buffs and textEntities are cleared. textInLineEntitys, buffsSave and
        // nopaperPrintBuffs keep their content across initPrinter.
        if (buffs != null) {
            buffs.clear();
        }
        if (textEntities != null) {
            textEntities.clear();
        }

        boolean ping = PrinterCommand.getInstance().ping();
        if (ping) {
            return PrintRespCode.Print_Success;
        } else {
            return PrintRespCode.Printer_Fail;
        }
    }

    /**
     * 终端是否有打印机
     *
     * @return
     * @throws SDKException
     */
    public boolean havePrinter() throws SDKException {
        // Model types 6 and 7 report no printer. Every other value, listed or not, falls through
        // to true.
        boolean havePrinter = true;
        int x = TerminalCommand2.getInstance().getDeviceModel().getModelType();

        switch (x) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 9:
                break;
            case 6:
            case 7:
                havePrinter = false;
            default:
                break;
        }
        return havePrinter;
    }

    /**
     * 获取打印机状态
     *
     * @return
     * @throws SDKException
     */
    public PrintRespCode getPrinterStatus() throws SDKException {
        //打印繁忙时不用获取状态
        if (isBusy) {
            return PrintRespCode.Printer_Busy;
        }
        // The magnetic card reader is closed for the status query and reopened afterwards only if
        // CardReader reports it open.
        CmdMagcard.getInstance().colsedMagCardReader();
        PrintRespCode ret = PrinterCommand.getInstance().getPrintStatus();
        // A busy answer is re-queried up to 10 more times, 100 ms apart, so the call can take
        // about one second before returning the last status.
        if (ret == PrintRespCode.Printer_Busy) {
            for (int i = 0; i < 10; i++) {
                ret = PrinterCommand.getInstance().getPrintStatus();
                if (ret == PrintRespCode.Printer_Busy) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
        }
        if (CardReader.getInstance().isMagOpen())
            CmdMagcard.getInstance().openMagCardReader();
        return ret;
    }

    /**
     * 追加打印走指定行数纸
     * @param feedType 为0直接走纸（单位24个像素，最大50） 为1点阵打印机走指定曝光行
     * @param lineCount 走纸行数
     * @return
     */
    public PrintRespCode appendTakePaper(int feedType, int lineCount) {

        // In-line text is flushed first. Its appendImage call flushes pending textEntities ahead
        // of it, so normal text, then in-line text, then the feed frame come out in that order.
        if (textInLineEntitys != null && textInLineEntitys.size() > 0) {
            Bitmap bitmap = getDrawBitmapInLine(textInLineEntitys);
            textInLineEntitys.clear();
            appendImage(bitmap);
        }
        if (textEntities != null && textEntities.size() > 0) {
            Bitmap bitmap = getDrawBitmap(parseTextEntities(textEntities));
            textEntities.clear();
            appendImage(bitmap);
        }

        PrintBuff printBuff = null;
        if (feedType == FEEDING_PAPER) {//为0直接走纸
            // The limit of 50 units is 1200 rows. Larger counts return Printer_Fail without
            // queueing anything, but the text flushed above stays queued.
            if (lineCount > 50) {//不能超过1200个像素点
                return PrintRespCode.Printer_Fail;
            }
            // Example: lineCount 3 becomes 72 rows, a 72-byte zero buffer, and a header with width
            // field 1 and height field 72, i.e. one blank byte per row.
            lineCount = lineCount * 24;
            byte[] var = new byte[lineCount * 1];
            printBuff = getPrintBuff(1, lineCount, var);
        } else if (feedType == FEEDING_PAPER_DOT_MATRIX) {//点阵打印机走指定曝光行
            // Dot-matrix feed: lineCount rows of 8 zero bytes, described by a header with width
            // field 8. There is no upper limit here.
            byte[] var = new byte[lineCount * 8];
            printBuff = getPrintBuff(8, lineCount, var);
        }
        buffs.add(printBuff);
        return PrintRespCode.Print_Success;
    }

    /**
     * 走指定行数纸
     *
     * @param feedType 为0直接走纸（单位24个像素，最大50） 为1点阵打印机走指定曝光行
     * @param lineCount 走纸行数
     * @return
     */
    public PrintRespCode takePaper(int feedType, int lineCount) {
        // Sends the feed at once instead of queueing it. It does not flush pending text and does
        // not check or set isBusy.
        PrintBuff printBuff = null;
        if (feedType == FEEDING_PAPER) {//为0直接走纸
            if (lineCount > 50) {
                return PrintRespCode.Printer_Fail;
            }
            byte[] var = new byte[lineCount * 1 * 24];
            printBuff = getPrintBuff(1, lineCount * 24, var);
        } else if (feedType == FEEDING_PAPER_DOT_MATRIX) {//点阵打印机走指定曝光行
            byte[] var = new byte[lineCount * 8];
            printBuff = getPrintBuff(8, lineCount, var);
        }
        // Mode block of eight 0xFF bytes, passed unchanged to printData by every send path in this
        // class.
        byte[] printModel = new byte[8];
        Arrays.fill(printModel, (byte) 0xFF);
        try {
            PrintRespCode ret = PrinterCommand.getInstance().printData((byte) 0x4D, (byte) 0xFF, (byte) 0x00,
                    printBuff.prnMsg, printModel, printBuff.prn);
            // The counter grows only after printData returns without throwing, whatever
            // PrintRespCode it returned.
            printHeightPiex += (lineCount * 24);
            savePrintHeightPiex(printHeightPiex);
            return ret;
        } catch (SDKException e) {
            e.printStackTrace();
            return PrintRespCode.print_Unknow;
        }
    }


    /**
     * Builds the same 6-byte header layout as getPrintTitle. Bytes 0-1 come from feedType and
     * bytes 2-3 from lineCount, each formatted as a four-digit decimal string and run through
     * BCDDecode.str2Bcd, of which two bytes are kept. Bytes 4-5 are zero. The four-digit format
     * holds values up to 9999.
     */
    private PrintBuff getPrintBuff(int feedType, int lineCount, byte[] var) {
        byte[] printValue = new byte[6];
        String params = String.format(Locale.US, "%04d", feedType);
        System.arraycopy(BCDDecode.str2Bcd(params), 0, printValue, 0, 2);
        params = String.format(Locale.US, "%04d", lineCount);
        System.arraycopy(BCDDecode.str2Bcd(params), 0, printValue, 2, 2);
        System.arraycopy(new byte[]{0x00, 0x00}, 0, printValue, 4, 2);

        PrintBuff printBuff = new PrintBuff(printValue, var);

        return printBuff;
    }

    /**
     * 走指定行数纸
     *
     * @param lineCount
     *            走纸的像素数(最大参数255)
     * @return boolean
     * @throws SDKException
     */
    public boolean takePaperLine(int lineCount) throws SDKException {
        // Adds lineCount * 24 rows (8 gives 192) before sending, so the counter grows even when
        // setParamPair returns false or throws. The byte cast keeps only the low 8 bits, so 300 is
        // sent as 44.
        printHeightPiex += (lineCount * 24);
        savePrintHeightPiex(printHeightPiex);
        return PrinterCommand.getInstance().setParamPair((byte) 0x4C, (byte) lineCount);
    }

    public boolean takeBackPaperLine(int lineCount) throws SDKException {
        // Subtracts from the counter, which can therefore fall below zero. getHistoryPrintLength
        // reports -1 for a negative stored total.
        printHeightPiex -= (lineCount * 24);
        savePrintHeightPiex(printHeightPiex);
        return PrinterCommand.getInstance().setParamPair((byte) 0x42, (byte) lineCount);
    }

    private PrintRespCode checkBlackmark() throws SDKException {
        // Delegates to the printer's feedPaper command and returns its status unchanged.
        return PrinterCommand.getInstance().feedPaper();
    }

    /**
     * 设置行间距
     *
     * @param value
     */
    public void setLineSpace(int value) {
        // No range check: any value is used by the bitmap renderers, while addLineSpace ignores
        // values outside 1..98.
        lineSpaceing = value;
    }

    /**
     * 设置字间距
     *
     * @param value
     */
    public boolean setWordSpacing(int value) {
        // Out-of-range values leave the previous spacing in place and return false.
        if (value < 0 || value > 336) {
            return false;
        }

        wordSpacing = value;
        return true;
    }

    /**
     * 设置打印浓度
     *
     * @param printConcentration
     *            打印浓度(范围 0-15，大于7按7处理)
     * @return boolean
     * @throws SDKException
     */
    public boolean setPrintConcentration(int printConcentration) throws SDKException {
        // Values 8 to 15 pass the check but are sent as 7; for example 12 becomes 7. Negative
        // values or values over 15 throw SDKException.
        if (printConcentration < 0 || printConcentration > 0x0F) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }

        if (printConcentration > 0x7) {
            printConcentration = 0x7;
        }

        PrinterParameter param = new PrinterParameter();
        param.parameterType = 0x07;
        param.parameterNumber = printConcentration;

        return PrinterCommand.getInstance().saveParameter(param);
    }

    /**
     * 设置是否反向打印(设置为true后，所有打印内容都会反向打印，包括字符)
     *
     * @param reverse true:是，false:否
     */
    public void setReverse(boolean reverse) {
        // Passed to BitmapUtils.drawPxPonit for every image appended later, including text bitmaps
        // rendered at a later flush.
        this.reverse = reverse;
    }

    public void setInversion(boolean inversion) {
        // Read by drawLines and getDrawBitmapInLine, which rotate their output 180 degrees when it
        // is set. Queued text takes the value current at flush time.
        isInversion = inversion;
    }

    /**
     * 追加一幅图像到打印缓冲区（整幅图像覆盖式追加添加）
     *
     * @param bitmap 图像
     * @return 0、成功。
     * -1、待添加图片的数据为空
     * -2、超出最大宽度
     */
    public int appendImage(Bitmap bitmap) {
        // For a bitmap wider than 384 dots, the width and height handed on come from
        // BitmapUtils.ratio's scaled result. The offset is 0 and the inner overload uses threshold
        // 200.
        if (bitmap == null)
            return APPEND_RESULT_IMAGE_DATA_NULL;

        Bitmap bitmap2 = bitmap;
        if (bitmap.getWidth() > MAX_PX) {
            bitmap2 = BitmapUtils.ratio(bitmap, (float) MAX_PX, (float) 0);
        }
        return appendImage(0, bitmap2.getWidth(), bitmap2.getHeight(), bitmap);
    }

    /**
     * 追加一幅图像到打印缓冲区
     *
     * @param xOffset 图像横向偏移量 像素
     * @param bimapMaxWidth 图像的最大宽度 像素
     * @param bitmapMaxHeight 图像的最大高度 像素
     * @param bitmap 图像
     * @return 0、成功。
     * -1、待添加图片的数据为空
     * -2、超出最大宽度
     */
    public int appendImage(int xOffset, int bimapMaxWidth, int bitmapMaxHeight, Bitmap bitmap) {
        Log.d(TAG, "width =" + bimapMaxWidth + " height = " + bitmapMaxHeight);
        // Pending text is flushed before this image so the output keeps call order. The list is
        // cleared before the recursive appendImage call, so that call finds it empty and does not
        // loop.
        if (textEntities != null && textEntities.size() > 0) {
            Bitmap bitmap2 = getDrawBitmap(parseTextEntities(textEntities));
            textEntities.clear();
            appendImage(bitmap2);
        }

        //pos机打印的图片像素宽度固定为384，不足384像素点，打印出来的图像自动左对齐
        if (bitmap == null) {
            return APPEND_RESULT_IMAGE_DATA_NULL;

        } else if (bimapMaxWidth + xOffset > MAX_PX) {//像素点比绘制图片的要大
            return APPEND_RESULT_WIDTH_OVERFLOW;
        }

        // 200 is the binarisation threshold for this overload; the other overload takes it as a
        // parameter.
        byte[][] bs = BitmapUtils.drawPxPonit(bitmap, bimapMaxWidth, bitmapMaxHeight, xOffset, reverse, 200);

        // 打印图片高度32对齐
        int yOffset = bitmapMaxHeight % 32; // 分帧打印最后一贞图片
        // Every frame header states 384 dots by 32 rows, except the last one, which states height
        // % 32 when that is not zero. Height 100 ends with a 4-row header; height 96 ends with a
        // 32-row one.
        for (int i = 0; i < bs.length; i++) {
            if (i == bs.length - 1) {
                if (yOffset > 0) {
                    buffs.add(new PrintBuff(getPrintTitle(MAX_PX, yOffset), bs[i]));
                } else {
                    buffs.add(new PrintBuff(getPrintTitle(MAX_PX, 32), bs[i]));
                }
            } else {
                buffs.add(new PrintBuff(getPrintTitle(MAX_PX, 32), bs[i]));
            }
        }
        return 0;
    }

    /**
     * 追加一副图像到打印缓冲区
     *
     * @param xOffset 图像横向偏移量 像素
     * @param bimapMaxWidth 图像的最大宽度 像素
     * @param bitmapMaxHeight 图像的最大高度 像素
     * @param bitmap 图像
     * @param threshold 二值化阈值 范围0-255
     * @return 0、成功。
     * -1、待添加图片的数据为空
     * -2、超出最大宽度
     */
    public int appendImage(int xOffset, int bimapMaxWidth, int bitmapMaxHeight, Bitmap bitmap, int threshold) {
        // Same flow as the four-argument overload, except that the caller's threshold replaces the
        // fixed 200.
        Log.d(TAG, "width =" + bimapMaxWidth + " height = " + bitmapMaxHeight);
        if (textEntities != null && textEntities.size() > 0) {
            Bitmap bitmap2 = getDrawBitmap(parseTextEntities(textEntities));
            textEntities.clear();
            appendImage(bitmap2);
        }

        //pos机打印的图片像素宽度固定为384，不足384像素点，打印出来的图像自动左对齐
        if (bitmap == null) {
            return APPEND_RESULT_IMAGE_DATA_NULL;

        } else if (bimapMaxWidth + xOffset > MAX_PX) {//像素点比绘制图片的要大
            return APPEND_RESULT_WIDTH_OVERFLOW;
        }

        // threshold is handed straight to drawPxPonit. appendImage(Bitmap, Align), appendBarCode
        // and appendQrCode use 128 or 200.
        byte[][] bs = BitmapUtils.drawPxPonit(bitmap, bimapMaxWidth, bitmapMaxHeight, xOffset, reverse, threshold);

        // 打印图片高度32对齐
        int yOffset = bitmapMaxHeight % 32; // 分帧打印最后一贞图片
        for (int i = 0; i < bs.length; i++) {
            if (i == bs.length - 1) {
                if (yOffset > 0) {
                    buffs.add(new PrintBuff(getPrintTitle(MAX_PX, yOffset), bs[i]));
                } else {
                    buffs.add(new PrintBuff(getPrintTitle(MAX_PX, 32), bs[i]));
                }
            } else {
                buffs.add(new PrintBuff(getPrintTitle(MAX_PX, 32), bs[i]));
            }
        }
        return 0;
    }

    /**
     * 图像打印头部
     * @param bimapMaxWidth 图像的最大宽度 像素
     * @param lineNum 行数
     * @return 返回长度为6的byte数组
     */
    private byte[] getPrintTitle(int bimapMaxWidth, int lineNum) {
        // bimapMaxWidth and lineNum are each written as a four-digit decimal string through
        // BCDDecode.str2Bcd into bytes 0-1 and 2-3. Every caller in this class passes 384 as the
        // width.
        byte[] imgParms = new byte[6];
        String params = String.format(Locale.US, "%04d", bimapMaxWidth); // 图片宽度
        System.arraycopy(BCDDecode.str2Bcd(params), 0, imgParms, 0, 2);
        params = String.format(Locale.US, "%04d", lineNum); //分帧打印一帧图片高度
        System.arraycopy(BCDDecode.str2Bcd(params), 0, imgParms, 2, 2);
        System.arraycopy(new byte[]{0x00, 0x00}, 0, imgParms, 4, 2); //打印方式，正常打印
        return imgParms;
    }


    /**
     * 追加一幅图像到打印缓冲区（指定图片对其方式）
     *
     * @param bitmap 图像
     * @param align  居左 居中 居右
     * @return 0、成功。
     * -1、待添加图片的数据为空
     * -2、超出最大宽度
     */
    public int appendImage(Bitmap bitmap, Align align) {
        // Scales down to 384 when wider, then places the image from the free space. With width 200
        // the free space is 184: RIGHT uses 184, CENTER 92, LEFT 0. Any other Align value keeps
        // the full 184, like RIGHT.
        if (bitmap == null)
            return APPEND_RESULT_IMAGE_DATA_NULL;

        if (bitmap.getWidth() > MAX_PX) {
            bitmap = BitmapUtils.ratio(bitmap, MAX_PX, 0);
        }
        int xOffset = MAX_PX - bitmap.getWidth();

        if (align == Align.CENTER) {
            xOffset /= 2;
        } else if (align == Align.LEFT) {
            xOffset = 0;
        }

        return appendImage(xOffset, bitmap.getWidth(), bitmap.getHeight(), bitmap,
                128);
    }

    /**
     * 点阵条形码打印
     * @param xOffset     横向偏移量
     * @param yOffset     纵向偏移量
     * @param bitmapHeight 图像高度 单位 像素
     * @param bitmapDepth 图像内容位图深度 单位 像素
     * @param barCode     内容
     * @return
     * @throws SDKException
     */
    public PrintRespCode printDimensionalBarCode(int xOffset, int yOffset, int bitmapHeight, int bitmapDepth,
                                                 String barCode) throws SDKException {
        // Sends immediately, bypassing the frame queue and isBusy. The counter grows by
        // bitmapHeight before the command, and the barcode text is sent GBK-encoded.
        if (!checkVolTooLow()) {
            return PrintRespCode.Printer_Vol_TooLow;
        }
        printHeightPiex += bitmapHeight;
        savePrintHeightPiex(printHeightPiex);
        return PrinterCommand.getInstance().printImage(xOffset, yOffset, LengthUtil.len2LLVAR(bitmapHeight), bitmapDepth,
                StringUtil.str2bytesGBK(barCode));
    }

    /**
     * 条形码打印
     *
     * @param bimapMaxWidth 最大条码宽度单位像素
     * @param bimapMaxHeight 最大条码高度单位像素
     * @param xOffset 条形码横向偏移量
     * @param bitmapDepth 未使用
     * @param barCode 条形码的文本内容
     * @return 打印结果 PrintRespCode
     */
    public PrintRespCode printBarCode(int bimapMaxWidth, int bimapMaxHeight, int xOffset, int bitmapDepth,
                                      String barCode) {
        if (!checkVolTooLow()) {
            return PrintRespCode.Printer_Vol_TooLow;
        }

        Bitmap bimapTemp = null;
        // A first pass at module width 1 gives the code's natural width. Null means it cannot be
        // produced within the maximum size and is reported as Printer_Bitmap_TooWide.
        bimapTemp = GraphicsCodeUtils.CreateOneDCodeByPixel(barCode, bimapMaxWidth, bimapMaxHeight,
                BarcodeFormat.CODE_128, 1);

        if (bimapTemp == null) {
            return PrintRespCode.Printer_Bitmap_TooWide;
        }

        // Integer scale factor: max 300 with natural width 140 gives 2, and the code is rebuilt at
        // module width 2. A quotient of 0 or 1 keeps the first bitmap.
        int bitmapWidth = bimapMaxWidth / bimapTemp.getWidth();
        Bitmap bitmap = null;
        if (bitmapWidth > 1) {
            bitmap = GraphicsCodeUtils.CreateOneDCodeByPixel(barCode, bimapMaxWidth, bimapMaxHeight,
                    BarcodeFormat.CODE_128, bitmapWidth);
        } else {
            bitmap = bimapTemp;
        }

        int ret = appendImage(xOffset, bitmap.getWidth(), bitmap.getHeight(), bitmap);
        if (ret == APPEND_RESULT_SUCCESS) {
            // startPrint sends the whole queue, so anything appended earlier prints together with
            // this barcode.
            return startPrint();
        } else if (ret == APPEND_RESULT_WIDTH_OVERFLOW) {
            return PrintRespCode.Printer_Bitmap_TooWide;
        } else if (ret == APPEND_RESULT_IMAGE_DATA_NULL) {
            return PrintRespCode.Print_NO_CONTENT;
        } else {
            return PrintRespCode.print_Unknow;
        }
    }

    /**
     * 二维码打印 
     *
     * @param bimapMaxWidth 最大条码宽度 单位像素
     * @param bimapMaxHeight 最大条码高度 单位像素
     * @param xOffset 二维码打印位置
     * @param barCode 二维码内容
     * @return
     */
    public PrintRespCode printQrCode(int bimapMaxWidth, int bimapMaxHeight, int xOffset, String barCode) {
        if (!checkVolTooLow()) {
            return PrintRespCode.Printer_Vol_TooLow;
        }
        // A null bitmap from the generator is reported as Print_NO_CONTENT. A code that ends up
        // past 384 dots with its offset is reported as Printer_Bitmap_TooWide.
        Bitmap bitmap = GraphicsCodeUtils.generateQRCode(barCode, bimapMaxWidth, bimapMaxHeight);
        if (bitmap == null) {
            return PrintRespCode.Print_NO_CONTENT;
        }
        // 计算出的二维码坐标加上偏移量
        int ret = appendImage(xOffset, bitmap.getWidth(), bitmap.getHeight(), bitmap);
        if (ret == APPEND_RESULT_SUCCESS) {
            return startPrint();

        } else if (ret == APPEND_RESULT_WIDTH_OVERFLOW) {
            return PrintRespCode.Printer_Bitmap_TooWide;
        } else if (ret == APPEND_RESULT_IMAGE_DATA_NULL) {
            return PrintRespCode.Print_NO_CONTENT;
        } else {
            return PrintRespCode.print_Unknow;
        }
    }

    // width barWidth 单位px
    public int appendBarCode(int width, int height, int xOffset, int bitmapDepth, String barCode) {

        // Same natural-width probe and integer scaling as printBarCode, but the code is only
        // queued, with threshold 128, and the append result code is returned.
        if (textEntities != null && textEntities.size() > 0) {
            Bitmap bitmap2 = getDrawBitmap(parseTextEntities(textEntities));
            textEntities.clear();
            appendImage(bitmap2);
        }

        Bitmap bimapTemp = null;

        bimapTemp = GraphicsCodeUtils.CreateOneDCodeByPixel(barCode, width, height, BarcodeFormat.CODE_128, 1);
        if (bimapTemp == null) {
            return APPEND_RESULT_WIDTH_OVERFLOW;
        }

        int bitmapWidth = (int) (width / bimapTemp.getWidth());
        Bitmap bitmap = null;
        if (bitmapWidth > 1) {
            bitmap = GraphicsCodeUtils.CreateOneDCodeByPixel(barCode, width, height, BarcodeFormat.CODE_128,
                    bitmapWidth);
        } else {
            bitmap = bimapTemp;
        }
        if (bitmap == null) {
            return APPEND_RESULT_WIDTH_OVERFLOW;
        }
        int ret = appendImage(xOffset, bitmap.getWidth(), bitmap.getHeight(), bitmap, 128);
        return ret;
    }

    // barheight barWidth 单位px
    public int appendBarCodeByPixel(int pixelPoint, int height, int xOffset, int bitmapDepth, String barCode) {

        if (textEntities != null && textEntities.size() > 0) {
            Bitmap bitmap2 = getDrawBitmap(parseTextEntities(textEntities));
            textEntities.clear();
            appendImage(bitmap2);
        }

        // The maximum width is whatever remains after the offset: xOffset 40 leaves 344 dots for a
        // code whose module width is pixelPoint. A null result means the code does not fit.
        Bitmap bitmapTemp = GraphicsCodeUtils.CreateOneDCodeByPixel(barCode, 384 - xOffset, height, BarcodeFormat.CODE_128, pixelPoint);

        if(bitmapTemp == null)
        {
            Log.e("width out of bounds");
            return APPEND_RESULT_WIDTH_OVERFLOW;
        }

        int ret = appendImage(xOffset, bitmapTemp.getWidth(), bitmapTemp.getHeight(), bitmapTemp, 128);
        return ret;
    }

    /**
     * 把文字和图片合在一起
     * @param position 1.上置  2.下置  3.上下置
     * @param text  文字
     * @param bitmap bitmap
     * @return
     */

    private Bitmap addHri(int position,String text,Bitmap bitmap) {

        // Adds a human-readable text band to a barcode bitmap and returns a new white RGB_565
        // bitmap of the same width.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // The text size is derived from width and character count and capped at 24: width 300 with
        // 8 characters gives 270 / 8 * 2 = 66, capped to 24; width 200 with 20 characters gives
        // 16. text must not be empty, because a length of 0 makes this division throw
        // ArithmeticException.
        int txtHeight = (width - 30) / text.length() * 2;
        if (txtHeight >= 24) {
            txtHeight = 24;
        }

        // Positions other than 1, 2 and 3, such as 0 or 4, return the barcode unchanged. The size
        // calculation above still runs first.
        if (position > 3 || position < 1) {
            return bitmap;
        }

        int paddingTop = 7;
        int paddingBottom = 7;
        // Height grows by one text band plus 7 dots, and for position 3 by a second band and 7
        // more. A bar height of 80 with text size 24 gives 111, or 142 for position 3.
        int realHeight = height + txtHeight + paddingTop;
        if (position == 3) {
            realHeight += txtHeight;
            realHeight += paddingBottom;

        }

        Bitmap bm = Bitmap.createBitmap(width, realHeight, Bitmap.Config.RGB_565);
        bm.eraseColor(Color.WHITE);

        Canvas canvas = new Canvas(bm);
        Paint paint = new Paint();

        paint.setColor(Color.BLACK);
        paint.setTextSize(txtHeight);
        paint.setStyle(Paint.Style.FILL);

        // Horizontal start that centres the text. It goes negative when the text is wider than the
        // bars, and the text is then clipped on both sides.
        float centerX = (width - paint.measureText(text)) / 2;

        float barTop = 0;
        switch (position) {

            case 1:
                // Text on top: the baseline sits at txtHeight and the bars start 7 dots below the
                // band. With size 24 the bars start at row 31.
                barTop = paddingTop + txtHeight;
                canvas.drawText(text, centerX, txtHeight, paint);
                break;
            case 2:
                barTop = 0;
                // Text below: the bars stay at row 0 and the baseline sits one band under them,
                // leaving the 7 padding rows at the bottom.
                canvas.drawText(text, centerX, height + txtHeight, paint);
                break;
            case 3:
                barTop = paddingTop + txtHeight;
                canvas.drawText(text, centerX, txtHeight, paint);
                // The bottom baseline is height + 2 * txtHeight + 7. For height 80 and size 24
                // that is 135, seven rows above the 142-row total.
                canvas.drawText(text, centerX, height + txtHeight * 2 + paddingBottom, paint);
                break;
            default:
                break;
        }

        Paint barPaint = new Paint();
        barPaint.setColor(Color.BLACK);
        canvas.drawBitmap(bitmap, 0, barTop, barPaint);

        return bm;
    }

    /**
     * 打印条码（可自定义位置）
     *
     * @param width    条码的宽度 像素px
     * @param height   条码的最大高度 像素
     * @param leftOffset  条码的left偏移
     * @param bitmapDepth 未使用
     * @param showtext 1:条形码上方,2:条形码下方，3,条形码上下，4.不显示
     * @param text     条形码值
     * @return 条码绘制对象
     */
    public int appendBarCode(int width, int height, int leftOffset, int bitmapDepth, int showtext, String text) {

        // Same barcode sizing as the five-argument appendBarCode, then addHri adds text per
        // showtext. The result is queued at leftOffset with threshold 200, so the text band adds
        // height, not width.
        if (textEntities != null && textEntities.size() > 0) {
            Bitmap bitmap2 = getDrawBitmap(parseTextEntities(textEntities));
            textEntities.clear();
            appendImage(bitmap2);
        }

        Bitmap bimapTemp = null;

        bimapTemp = GraphicsCodeUtils.CreateOneDCodeByPixel(text, width, height, BarcodeFormat.CODE_128, 1);
        if (bimapTemp == null) {
            return APPEND_RESULT_WIDTH_OVERFLOW;
        }

        int bitmapWidth = (int) (width / bimapTemp.getWidth());

        Bitmap bitmap;
        if (bitmapWidth > 1) {
            bitmap = GraphicsCodeUtils.CreateOneDCodeByPixel(text, width, height, BarcodeFormat.CODE_128,
                    bitmapWidth);
        } else {
            bitmap = bimapTemp;
        }

        Bitmap bitmapbar = addHri(showtext, text, bitmap);
        int ret = appendImage(leftOffset, bitmapbar.getWidth(), bitmapbar.getHeight(), bitmapbar);
        return ret;
    }

    /**
     * 点阵打印机新加的 打印条码（可自定义位置）
     *
     * @param width    条码的宽度 像素px
     * @param height   条码的最大高度 像素
     * @param leftOffset  条码的left偏移
     * @param bitmapDepth 未使用
     * @param showtext 1:条形码上方,2:条形码下方，3,条形码上下，4.不显示
     * @param text     条形码值
     * @param threshold 二值化阈值 范围0-255
     * @return 条码绘制对象
     */
    public int appendBarCode(int width, int height, int leftOffset, int bitmapDepth, int showtext, String text, int threshold) {

        // Identical to the six-argument variant, except that the caller's threshold reaches
        // drawPxPonit.
        if (textEntities != null && textEntities.size() > 0) {
            Bitmap bitmap2 = getDrawBitmap(parseTextEntities(textEntities));
            textEntities.clear();
            appendImage(bitmap2);
        }

        Bitmap bimapTemp = null;

        bimapTemp = GraphicsCodeUtils.CreateOneDCodeByPixel(text, width, height, BarcodeFormat.CODE_128, 1);
        if (bimapTemp == null) {
            return APPEND_RESULT_WIDTH_OVERFLOW;
        }

        int bitmapWidth = (int) (width / bimapTemp.getWidth());

        Bitmap bitmap;
        if (bitmapWidth > 1) {
            bitmap = GraphicsCodeUtils.CreateOneDCodeByPixel(text, width, height, BarcodeFormat.CODE_128, bitmapWidth);
        } else {
            bitmap = bimapTemp;
        }

        Bitmap bitmapbar = addHri(showtext, text, bitmap);
        int ret = appendImage(leftOffset, bitmapbar.getWidth(), bitmapbar.getHeight(), bitmapbar, threshold);
        return ret;
    }

    /**
     * 打印条码（可自定义位置）
     *
     * @param bimapMaxWidth 条码单元像素倍数
     * @param bimapMaxHeight 最大条码高度 单位像素
     * @param align 居左 居中 居右
     * @param xOffset 未使用
     * @param ShowText 1:条形码上方,2:条形码下方，3,条形码上下，4.不显示
     * @param barCode 条形码值
     */
    public PrintRespCode printBarCodeWithContentByPixel(int bimapMaxWidth, int bimapMaxHeight, Align align,
                                                        int xOffset, int ShowText, String barCode) {

        // Here bimapMaxWidth is used as the module width, with 384 as the width limit, and
        // alignment then comes from appendImage(Bitmap, Align) at threshold 128. xOffset plays no
        // part.
        if (!checkVolTooLow()) {
            return PrintRespCode.Printer_Vol_TooLow;
        }

        // Pending text is flushed first so it prints before the barcode in the startPrint call
        // below.
        if (textEntities != null && textEntities.size() > 0) {
            Bitmap bitmap2 = getDrawBitmap(parseTextEntities(textEntities));
            textEntities.clear();
            appendImage(bitmap2);
        }


        Bitmap bimapTemp = null;
        bimapTemp = GraphicsCodeUtils.CreateOneDCodeByPixel(barCode, MAX_PX, bimapMaxHeight, BarcodeFormat.CODE_128, bimapMaxWidth);
        if (bimapTemp == null) {
            return PrintRespCode.Printer_Bitmap_TooWide;
        }

        Bitmap bitmap = addHri(ShowText, barCode, bimapTemp);
        int ret = appendImage(bitmap, align);


        if (ret == APPEND_RESULT_SUCCESS) {
            return startPrint();
        } else if (ret == APPEND_RESULT_WIDTH_OVERFLOW) {
            return PrintRespCode.Printer_Bitmap_TooWide;
        } else if (ret == APPEND_RESULT_IMAGE_DATA_NULL) {
            return PrintRespCode.Print_NO_CONTENT;
        } else {
            return PrintRespCode.print_Unknow;
        }

    }
    /**
     * 打印条码（可自定义位置）
     *
     * @param bimapMaxWidth 最大条码宽度单位像素
     * @param bimapMaxHeight 最大条码高度单位像素
     * @param align 居左 居中 居右
     * @param xOffset 未使用
     * @param ShowText 1:条形码上方,2:条形码下方，3,条形码上下，4.不显示
     * @param barCode 文本内容
     */
    public PrintRespCode printBarCodeWithContent(int bimapMaxWidth, int bimapMaxHeight, Align align,
                                                 int xOffset,
                                                 int ShowText, String barCode) {

        // Combines printBarCode's natural-width scaling, addHri's text band and alignment through
        // appendImage(Bitmap, Align), then prints the whole queue with startPrint.
        if (!checkVolTooLow()) {
            return PrintRespCode.Printer_Vol_TooLow;
        }

        if (textEntities != null && textEntities.size() > 0) {

            Bitmap bitmap2 = getDrawBitmap(parseTextEntities(textEntities));
            textEntities.clear();
            appendImage(bitmap2);
        }


        Bitmap bimapTemp = null;

        bimapTemp = GraphicsCodeUtils.CreateOneDCodeByPixel(barCode, bimapMaxWidth, bimapMaxHeight,
                BarcodeFormat.CODE_128, 1);

        if (bimapTemp == null) {
            return PrintRespCode.Printer_Bitmap_TooWide;
        }

        int bitmapWidth = bimapMaxWidth / bimapTemp.getWidth();
        Bitmap bitmap = null;
        if (bitmapWidth > 1) {

            bitmap = GraphicsCodeUtils.CreateOneDCodeByPixel(barCode, bimapMaxWidth, bimapMaxHeight,
                    BarcodeFormat.CODE_128, bitmapWidth);

        } else {
            bitmap = bimapTemp;
        }

        Bitmap bitmapbar = addHri(ShowText, barCode, bitmap);

        int ret = appendImage(bitmapbar, align);


        if (ret == APPEND_RESULT_SUCCESS) {
            return startPrint();
        } else if (ret == APPEND_RESULT_WIDTH_OVERFLOW) {
            return PrintRespCode.Printer_Bitmap_TooWide;
        } else if (ret == APPEND_RESULT_IMAGE_DATA_NULL) {
            return PrintRespCode.Print_NO_CONTENT;
        } else {
            return PrintRespCode.print_Unknow;
        }

    }

    /**
     * 如果打印的字节大于10000，需要自行分包传递
     * @param bimapMaxWidth 最大条码宽度单位像素
     * @param bimapMaxHeight 最大条码高度单位像素
     * @param xOffset 横向偏移量
     * @param bitmapData bitmap的二进制
     */
    @Deprecated
    public PrintRespCode printBitmap(int bimapMaxWidth, int bimapMaxHeight, int xOffset, byte[] bitmapData)
            throws SDKException {
        // Sends caller-packed dot data directly, bypassing the queue and isBusy. Zero width or
        // height, or 10000 data bytes or more, throw SDKException.
        android.util.Log.d(TAG, "printBitmap: width=" + bimapMaxWidth + ", height=" + bimapMaxHeight + ", offset="
                + xOffset + ", data.length=" + bitmapData.length);

        if (!checkVolTooLow()) {
            return PrintRespCode.Printer_Vol_TooLow;
        }

        if (bimapMaxWidth == 0 || bimapMaxHeight == 0
                || bitmapData.length >= 10000) {
            throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_PARAM);
        }

        int tmpWidth = MAX_PX;
        // The width is padded up to whole bytes: 100 becomes 104, and 384 stays 384. A padded
        // width over 384 throws the image-width error.
        int i = bimapMaxWidth % 8;
        if (i != 0) {
            i = 8 - i;
        }
        tmpWidth = bimapMaxWidth + i;
        if (tmpWidth > MAX_PX) {

            throw new SDKException(SDKException.COMMUNICATE_ERR_IMG_WIDTH);

        } else if (bimapMaxWidth + xOffset > MAX_PX) {
            throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_PARAM);
        }

        byte[] prnMode = new byte[8];
        Arrays.fill(prnMode, (byte) 0xFF);

        byte[] bImgLen = LengthUtil.len2LLVAR(tmpWidth);
        byte[] bImgHigh = LengthUtil.len2LLVAR(bimapMaxHeight);
        byte[] bBlank = LengthUtil.len2LLVAR(xOffset);
        // Unlike the queued frames, this header is built with LengthUtil.len2LLVAR, and its last
        // two bytes carry the offset instead of zeros.
        byte[] imgParms = {bImgLen[0], bImgLen[1], bImgHigh[0], bImgHigh[1], bBlank[0], bBlank[1]};
        //高度
        printHeightPiex += bimapMaxHeight;
        savePrintHeightPiex(printHeightPiex);
        return PrinterCommand.getInstance().printData((byte) 0x4D, (byte) 0xFF, (byte) 0x00, imgParms, prnMode, bitmapData);
    }

    /**
     * 打印条码（可自定义位置）
     *
     * @param bimapMaxWidth 最大条码宽度单位像素
     * @param bimapMaxHeight 最大条码高度单位像素
     * @param align 居左 居中 居右
     * @param xOffset 未使用
     * @param barCode 条形码值
     */
    public int appendBarCode(int bimapMaxWidth, int bimapMaxHeight, Align align, int xOffset, String barCode) {
        // The code is made by Create2DCode with CODE_128 and a last argument of 3. When the target
        // width allows it, it is stretched horizontally by an integer factor: natural width 120
        // within a maximum of 384 gives factor 3 and width 360, at the same height.
        Bitmap bimapTemp = null;
        bimapTemp = GraphicsCodeUtils.Create2DCode(barCode, BarcodeFormat.CODE_128, bimapMaxWidth, bimapMaxHeight, 3);

        if (bimapTemp == null) {
            return APPEND_RESULT_WIDTH_OVERFLOW;
        }

        Bitmap bitmap;
        int bitmapWidth = bimapMaxWidth / bimapTemp.getWidth();

        if (bitmapWidth > 1) {
            bitmap = BitmapUtils.ratio2(bimapTemp, bimapTemp.getWidth() * bitmapWidth, bimapTemp.getHeight());
        } else {
            bitmap = bimapTemp;
        }

        // Pending text is flushed inside the appendImage overload reached from here, so it still
        // lands in buffs ahead of the barcode frames.
        int ret = appendImage(bitmap, align);

        return ret;
    }

    /**
     * 按像素倍数追加一幅条形码图像到打印缓冲区
     *
     * @param bimapMaxWidth 条码单元像素倍数
     * @param bimapMaxHeight 条码高度 单位像素
     * @param align 居左 居中 居右
     * @param xOffset 未使用
     * @param barCode 条形码内容
     * @return 0、成功。
     * -1、待添加图片的数据为空
     * -2、超出最大宽度
     */
    public int appendBarCodeByPixel(int bimapMaxWidth, int bimapMaxHeight, Align align, int xOffset, String barCode) {

        int ret;
        Bitmap bitmap2 = null;
        Log.d("tag", "pixelPoint:" + bimapMaxWidth + "  barcode:" + barCode);
        // bimapMaxWidth is the module width and 384 the width limit. A null bitmap passes through
        // and comes back from appendImage as APPEND_RESULT_IMAGE_DATA_NULL.
        bitmap2 = GraphicsCodeUtils.CreateOneDCodeByPixel(barCode, MAX_PX, bimapMaxHeight, BarcodeFormat.CODE_128, bimapMaxWidth);

        ret = appendImage(bitmap2, align);

        return ret;
    }

    /**
     * 追加一幅二维码图像到打印缓冲区
     *
     * @param bimapMaxWidth 最大条码宽度 单位像素点
     * @param bimapMaxHeight 最大条码高度 单位像素点
     * @param xOffset 条码的偏移量
     * @param barCode 二维码的编码
     * @return 0、成功。
     * -1、待添加图片的数据为空
     * -2、超出最大宽度
     */
    public int appendQrCode(int bimapMaxWidth, int bimapMaxHeight, int xOffset, String barCode) {

        // Uses error correction level 2 when the caller gives none.
        return appendQrCode(bimapMaxWidth, bimapMaxHeight, xOffset, barCode, 2);
    }

    /**
     * 追加一幅二维码图像到打印缓冲区
     *
     * @param bimapMaxWidth 二维码宽度
     * @param bimapMaxHeight 二维码高度
     * @param xOffset 二维码偏移量
     * @param barCode 二维码的编码
     * @param errorLevel 纠错级别
     * @return 0、成功。
     * -1、待添加图片的数据为空
     * -2、超出最大宽度
     */
    public int appendQrCode(int bimapMaxWidth, int bimapMaxHeight, int xOffset, String barCode, int errorLevel) {
        int ret;

        Bitmap bitmap2 = null;

        // Pending text is flushed before the QR frames. If the QR code then cannot be made, the
        // flushed text stays queued even though -1 is returned.
        if (textEntities != null && textEntities.size() > 0) {
            Bitmap bitmap3 = getDrawBitmap(parseTextEntities(textEntities));
            textEntities.clear();
            appendImage(bitmap3);
        }

        bitmap2 = GraphicsCodeUtils.Create2DCode(barCode, BarcodeFormat.QR_CODE, bimapMaxWidth, bimapMaxHeight, errorLevel);
        if (bitmap2 == null) {
            return APPEND_RESULT_IMAGE_DATA_NULL;
        }
        // Queued at xOffset with threshold 200. An offset plus code width beyond 384 returns -2.
        ret = appendImage(xOffset, bitmap2.getWidth(), bitmap2.getHeight(), bitmap2);

        return ret;
    }

    /**
     * 追加一幅含有文字的二维码图像到打印缓冲区，文字可左右居中，顶部居中，底部居中
     *
     * @param qrEntity 二维码条目
     * @param textLeftEntity 左边文本内容
     * @param leftLeftOffset 左边文本内容左偏移量
     * @param textRightEntity 右边文本内容
     * @param rightLeftOffset 右边文本内容左偏移量
     * @param align 条码和文字对其方式(top.bottom,center)
     * @return
     */
    public int appendQrCodeWithText(QrCodeEntity qrEntity, TextEntity textLeftEntity, int leftLeftOffset,
                                    TextEntity textRightEntity, int rightLeftOffset, Align align) {
        // Composes one 384-wide band as tall as the QR code: optional text left of it, the code at
        // leftOffset, optional text right of it, then queues the band. A text bitmap taller than
        // the code returns -2.
        int ret;
        if (qrEntity == null) {
            return APPEND_RESULT_IMAGE_DATA_NULL;
        }

        if (qrEntity.leftOffset + qrEntity.width > MAX_PX) {
            return APPEND_RESULT_WIDTH_OVERFLOW;
        }

        // Despite its name, this is the free width to the right of the code. leftOffset 100 with
        // width 150 leaves 134.
        int textLeftWidth = MAX_PX - qrEntity.leftOffset - qrEntity.width;

        // A local list that hides the field of the same name, so text laid out here never touches
        // the queued textEntities. The final appendImage still flushes that queue ahead of this
        // band.
        List<TextEntity> textEntities = new ArrayList<>();
        Bitmap bitmap2 = null;
        bitmap2 = GraphicsCodeUtils.Create2DCode(qrEntity.barcode, BarcodeFormat.QR_CODE, qrEntity.width,
                qrEntity.height, qrEntity.errorCorrectionLevel); // 生成二维码

        Bitmap textLeftbitmap = null;
        // Left text is laid out only when the code has a left margin. With leftOffset 0 the left
        // entity is silently skipped.
        if (textLeftEntity != null && qrEntity.leftOffset > 0) {

            if (leftLeftOffset > qrEntity.leftOffset) {
                return APPEND_RESULT_WIDTH_OVERFLOW;
            }
            textEntities.add(textLeftEntity);
            if (textLeftEntity.align == Align.CENTER) {
                // Centred text gets the offset as padding on both sides: leftOffset 100 with
                // leftLeftOffset 10 lays out into 80 dots drawn from x 10. Other alignments get 90
                // dots.
                int leftPadding = leftLeftOffset * 2;
                if (leftPadding > qrEntity.leftOffset) {
                    return APPEND_RESULT_WIDTH_OVERFLOW;
                }
                textLeftbitmap = getDrawBitmap(parseTextEntities(textEntities, qrEntity.leftOffset - leftPadding),
                        qrEntity.leftOffset - leftPadding);
            } else {
                textLeftbitmap = getDrawBitmap(parseTextEntities(textEntities, qrEntity.leftOffset - leftLeftOffset),
                        qrEntity.leftOffset - leftLeftOffset);
            }

            textEntities.clear();

            if (textLeftbitmap.getHeight() > qrEntity.height) {
                return APPEND_RESULT_WIDTH_OVERFLOW;
            }
        }

        Bitmap textRightbitmap = null;
        if (textRightEntity != null && textLeftWidth > 0) {
            if (rightLeftOffset > textLeftWidth) {
                return APPEND_RESULT_WIDTH_OVERFLOW;
            }
            textEntities.add(textRightEntity);
            // Same scheme on the right: 134 free dots with rightLeftOffset 10 give a 114-dot
            // region for centred text, drawn from x 260.
            if (textRightEntity.align == Align.CENTER) {
                int rightPadding = rightLeftOffset * 2;
                if (rightPadding > textLeftWidth) {
                    return APPEND_RESULT_WIDTH_OVERFLOW;
                }
                textRightbitmap = getDrawBitmap(parseTextEntities(textEntities, textLeftWidth - rightPadding),
                        textLeftWidth - rightPadding);
            } else {
                textRightbitmap = getDrawBitmap(parseTextEntities(textEntities, textLeftWidth - rightLeftOffset),
                        textLeftWidth - rightLeftOffset);
            }
            textEntities.clear();
            if (textRightbitmap.getHeight() > qrEntity.height) {
                return APPEND_RESULT_WIDTH_OVERFLOW;
            }
        }

        // 把二维码和文字合在一起
        Bitmap bitmap3 = Bitmap.createBitmap(384, qrEntity.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap3);
        canvas.drawRGB(255, 255, 255);

        if (textLeftbitmap != null) {
            if (align == Align.TOP) {
                // LEFT and CENTER text is drawn after its offset. RIGHT text is drawn from the
                // region's start, so it ends leftLeftOffset dots before the code.
                if (textLeftEntity.align == Align.LEFT || textLeftEntity.align == Align.CENTER) {
                    canvas.drawBitmap(textLeftbitmap, leftLeftOffset, 0, null);
                } else {
                    canvas.drawBitmap(textLeftbitmap, 0, 0, null);
                }
            } else if (align == Align.BOTTOM) {
                int top = qrEntity.height - textLeftbitmap.getHeight();
                if (textLeftEntity.align == Align.LEFT || textLeftEntity.align == Align.CENTER) {
                    canvas.drawBitmap(textLeftbitmap, leftLeftOffset, top, null);
                } else {
                    canvas.drawBitmap(textLeftbitmap, 0, top, null);
                }
            } else {
                // Any align other than TOP or BOTTOM centres the text vertically on the code's
                // height.
                int top = (qrEntity.height - textLeftbitmap.getHeight()) / 2;
                if (textLeftEntity.align == Align.LEFT || textLeftEntity.align == Align.CENTER) {
                    canvas.drawBitmap(textLeftbitmap, leftLeftOffset, top, null);
                } else {
                    canvas.drawBitmap(textLeftbitmap, 0, top, null);
                }
            }
        }
        // A failed QR render only leaves its area blank; the text is still composed and queued.
        if (bitmap2 != null) {
            canvas.drawBitmap(bitmap2, qrEntity.leftOffset, 0, null);
        }

        if (textRightbitmap != null) {
            if (align == Align.TOP) {
                if (textRightEntity.align == Align.LEFT || textRightEntity.align == Align.CENTER) {
                    canvas.drawBitmap(textRightbitmap, qrEntity.leftOffset + qrEntity.width + rightLeftOffset, 0,
                            null);
                } else {
                    canvas.drawBitmap(textRightbitmap, qrEntity.leftOffset + qrEntity.width, 0, null);
                }
            } else if (align == Align.BOTTOM) {
                int top = qrEntity.height - textRightbitmap.getHeight();
                if (textRightEntity.align == Align.LEFT || textRightEntity.align == Align.CENTER) {
                    canvas.drawBitmap(textRightbitmap, qrEntity.leftOffset + qrEntity.width + rightLeftOffset, top,
                            null);
                } else {
                    canvas.drawBitmap(textRightbitmap, qrEntity.leftOffset + qrEntity.width, top, null);
                }
            } else {
                int top = (qrEntity.height - textRightbitmap.getHeight()) / 2;
                if (textRightEntity.align == Align.LEFT || textRightEntity.align == Align.CENTER) {
                    canvas.drawBitmap(textRightbitmap, qrEntity.leftOffset + qrEntity.width + rightLeftOffset, top,
                            null);
                } else {
                    canvas.drawBitmap(textRightbitmap, qrEntity.leftOffset + qrEntity.width, top, null);
                }
            }
        }
        ret = appendImage(bitmap3);

        return ret;
    }

    /**
     * 追加一幅含有多个二维码图像到打印缓冲区，二维码可居中，顶部居中，底部居中
     *
     * @param qrEntities 二维码集合
     * @param align 对其方式
     * @return
     */
    public int appendQrCodes(List<QrCodeEntity> qrEntities, Align align) {

        int ret;
        if (qrEntities == null) {
            return APPEND_RESULT_IMAGE_DATA_NULL;
        }

        if (qrEntities.size() == 0) {
            return APPEND_RESULT_IMAGE_DATA_NULL;
        }

        List<Bitmap> list = new ArrayList<>();

        int width = 0;
        int height = 0;
        // Each leftOffset is a gap after the previous code's right edge, not an absolute position.
        // The band is as tall as the tallest code.
        for (QrCodeEntity qrEntity : qrEntities) {

            Bitmap bitmap2 = GraphicsCodeUtils.Create2DCode(qrEntity.barcode, BarcodeFormat.QR_CODE, qrEntity.width,
                    qrEntity.height, qrEntity.errorCorrectionLevel);
            list.add(bitmap2);

            if (qrEntity.height > height) {
                height = qrEntity.height;
            }
            width += qrEntity.leftOffset;
            width += qrEntity.width;
        }

        // Two codes with leftOffset 20 and width 150 need 340 dots and fit at x 20 and x 190. Over
        // 384 returns -2 before anything is drawn.
        if (width > MAX_PX) {
            return APPEND_RESULT_WIDTH_OVERFLOW;
        }

        // 把二维码合在一起
        Bitmap bitmap3 = Bitmap.createBitmap(384, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap3);
        canvas.drawRGB(255, 255, 255);

        if (align == Align.TOP) {
            width = 0;
            for (int i = 0; i < qrEntities.size(); i++) {
                canvas.drawBitmap(list.get(i), width + qrEntities.get(i).leftOffset, 0, null);
                width += qrEntities.get(i).leftOffset;
                width += qrEntities.get(i).width;
            }
        } else if (align == Align.BOTTOM) {
            width = 0;
            for (int i = 0; i < qrEntities.size(); i++) {
                canvas.drawBitmap(list.get(i), width + qrEntities.get(i).leftOffset, height - qrEntities.get(i).height,
                        null);
                width += qrEntities.get(i).leftOffset;
                width += qrEntities.get(i).width;
            }
        } else {
            width = 0;
            for (int i = 0; i < qrEntities.size(); i++) {
                canvas.drawBitmap(list.get(i), width + qrEntities.get(i).leftOffset,
                        (height - qrEntities.get(i).height) / 2, null);
                width += qrEntities.get(i).leftOffset;
                width += qrEntities.get(i).width;
            }
        }

        ret = appendImage(bitmap3);

        return ret;
    }

    /**
     * 清除掉因缺纸缓存在本地的打印内容
     *
     */
    public void clearPaperLackPrintBuffer() {
        // Drops the frames kept for resuming but leaves printerNoPaper set, so an empty start call
        // now answers Print_NO_CONTENT.
        if (nopaperPrintBuffs != null) {
            nopaperPrintBuffs.clear();
        }
    }


    /**
     * 清除缓存
     *
     */
    public void clearPrintBuffer() {

        // Empties only the job cache of startSaveCachePrint. Its next call then takes whatever is
        // queued in buffs.
        if (buffsSave != null) {
            buffsSave.clear();
        }
    }

    /**
     * 获取缓存
     *
     * @return List<PrintBuff>
     */
    public List<PrintBuff> getPrintBuffer() {
        List<PrintBuff> list;

        // Text is flushed so the returned list is complete. Text in textInLineEntitys is not
        // flushed here.
        if (textEntities != null && textEntities.size() > 0) {

            Bitmap bitmap2 = getDrawBitmap(parseTextEntities(textEntities));
            textEntities.clear();
            appendImage(bitmap2);
        }

        // The frames move into a new list and buffs is left empty, so the caller owns them and can
        // pass them to startPrintBuffer or limitTimePrint repeatedly.
        list = new ArrayList<>();
        if (buffs != null) {
            list.addAll(buffs);
            buffs.clear();
        }
        return list;
    }


    /**
     * 限时打印
     *
     * @param time 毫秒
     * @param buffer
     * @return PrintRespCode
     */
    public PrintRespCode limitTimePrint(long time, List<PrintBuff> buffer) {

        // Each pass prints a centred sequence number through startPrint, whose result is ignored,
        // then the given frames. The time is checked only after a full pass, so at least one pass
        // always runs and the last may overrun; time 0 gives exactly one pass. The first failing
        // status ends the loop.
        long printTime = System.currentTimeMillis();
        limitPrintNumber = 1;
        do {
            TextEntity textEntity = new TextEntity(limitPrintNumber + "", FontLattice.SIXTEEN, false, Align.CENTER);
            textEntity.newline = false;
            appendTextEntity2(textEntity);
            startPrint();
            PrintRespCode printRespCode = startPrintBuffer(buffer);
            if (printRespCode != PrintRespCode.Print_Success) {
                return printRespCode;
            }

            long nowTime = System.currentTimeMillis();

            if ((nowTime - printTime) > time) {
                return printRespCode;
            }
            limitPrintNumber++;
        } while (true);
    }

    /**
     * 开始打印缓存
     *
     * @param buffs 缓存buffs
     * @return PrintRespCode
     */
    public PrintRespCode startPrintBuffer(List<PrintBuff> buffs) {
        // Prints a caller-held list without modifying it and without adding to printHeightPiex. A
        // null list throws IllegalArgumentException, and an empty list returns null because ret is
        // never assigned.
        if (!checkVolTooLow()) {
            return PrintRespCode.Printer_Vol_TooLow;
        }

        if (!isExistFontLibrary) {
            return PrintRespCode.Printer_NO_TTF;
        }

        PrintRespCode ret = null;
        if (isBusy) {
            return PrintRespCode.Printer_Busy;
        }
        if (buffs == null) {
            throw new IllegalArgumentException("buffer is not null");
        }
        // Set only after all early returns, so it is reset exactly once, in the finally block.
        isBusy = true;

        byte[] printModel = new byte[8];
        Arrays.fill(printModel, (byte) 0xFF);
        try {
            for (int i = 0; i < buffs.size(); i++) {
                // Frames go out in list order, and sending stops at the first status other than
                // Print_Success, which is returned.
                ret = PrinterCommand.getInstance().printData((byte) 0x4D, (byte) 0xFF, (byte) 0x00, buffs.get(i).prnMsg,
                        printModel, buffs.get(i).prn);
                if (ret != PrintRespCode.Print_Success) {
                    break;
                }
            }

            return ret;
        } catch (SDKException e) {
            e.printStackTrace();
            return PrintRespCode.print_Unknow;
        } finally {

            isBusy = false;
        }
    }

    /**
     * Writes a JPEG at quality 90 to the root of external storage, deleting any existing file of
     * that name first. Open and write errors are only printed, not thrown.
     */
    public static void saveBitmap(Bitmap bitmap, String filename) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filename);
        Log.i("123", file.getAbsolutePath());
        if (file.exists()) {
            file.delete();
        }

        try {
            FileOutputStream out = new FileOutputStream(file);
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                out.flush();
                out.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean checkVolTooLow() {

        return true;
    }

    private boolean checkVolTooLowPresent() {
        int system_power = 0;

        if(mBatManger == null)
        {
            return true;
        }

        system_power = mBatManger == null ? mBatManger.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) : getAndroidCapacity();

        if (system_power <= 10) {
            return isCharging();
        }

        return true;
    }

    /**
     * Without a BatteryManager this returns true. Otherwise it returns isCharging() only when the
     * capacity read is between 15 and 20 inclusive, and true for any other capacity. A false
     * result turns an STX communication error into Printer_Vol_LowWarning.
     */
    private boolean checkVolWarning() {

        int system_power = 0;
        if(mBatManger == null)
        {
            return true;
        }

        system_power = mBatManger == null ? mBatManger.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) : getAndroidCapacity();

        if (system_power >= 15 && system_power <= 20) {
            return isCharging();
        }

        return true;

    }

    /**
     * Reads the battery capacity file from sysfs, drops the last byte read (the line end), and
     * parses the rest: "85\n" gives 85. A read or parse problem that ends here returns 0.
     */
    private int getAndroidCapacity() {
        int power = 0;
        int len = 0;
        FileInputStream fin = null;
        byte[] buffer = new byte[32];

        try {
            fin = new FileInputStream("/sys/class/power_supply/battery/capacity");
            len = fin.read(buffer);
            if (len > 0) {
                byte[] temp = new byte[len - 1];
                System.arraycopy(buffer, 0, temp, 0, len - 1);
                String mess = new String(temp);
                android.util.Log.d("status", "getAndroidPower: power="+mess+", len="+mess.length());
                power = Integer.parseInt(mess);
                return power;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                fin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Number of recent voltage samples averaged by getAndroidFilterPower.
     */
    private int DETECTOR_COUNT = 5;
    /**
     * Sliding window of voltage samples, created on the first call of getAndroidFilterPower.
     */
    private List<Integer> mBattery = null;
    /**
     * Moving average over the last DETECTOR_COUNT readings: the oldest is dropped once five are
     * held. Samples 4000000 and 4100000 average to 4050000. A failed read adds 0 to the window and
     * lowers the average.
     */
    private int getAndroidFilterPower() {

        int voltage = getAndroidRealVoltage();
        if(mBattery != null) {
            if (mBattery.size() >= DETECTOR_COUNT) {
                mBattery.remove(0);
            }
        } else {
            mBattery = new ArrayList<>();
        }

        mBattery.add(voltage);

        long total = 0;
        int power = 0;

        for (int v : mBattery) {
            total += v;
        }

        power = (int) (total / mBattery.size());

        android.util.Log.d(TAG, "getAndroidFilterPower: power="+power);

        return power;
    }

    /**
     * Same read-and-trim pattern as getAndroidCapacity, applied to the voltage_now file. It
     * returns 0 when nothing is read.
     */
    private int getAndroidRealVoltage() {
        int power = 0;
        int len = 0;
        FileInputStream fin = null;
        byte[] buffer = new byte[32];

        try {
            fin = new FileInputStream("/sys/class/power_supply/battery/voltage_now");
            len = fin.read(buffer);
            if (len > 0) {
                byte[] temp = new byte[len-1];
                System.arraycopy(buffer, 0, temp, 0, len-1);
                String mess = new String(temp);
                power = Integer.parseInt(mess);
                return power;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                fin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Returns true only when the status file, minus its last byte, reads "Charging" or "Full" in
     * any letter case. Other states and read errors give false.
     */
    private boolean isCharging() {
        int len = 0;
        FileInputStream fin = null;
        byte[] buffer = new byte[32];

        try {
            fin = new FileInputStream("/sys/class/power_supply/battery/status");
            len = fin.read(buffer);
            if (len > 0) {
                byte[] temp = new byte[len-1];
                System.arraycopy(buffer, 0, temp, 0, len-1);
                String mess = new String(temp);
                android.util.Log.d("status", "isCharging: status="+mess+", len="+mess.length());
                if (mess.equalsIgnoreCase("Charging")
                        || mess.equalsIgnoreCase("full")) {
                    return true;
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                fin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    // 打印信息
    private boolean printerNoPaper = false;
    /**
     * Frames kept after a paper-lack stop. An empty queue at the next start call prints these
     * instead of returning Print_NO_CONTENT.
     */
    private List<PrintBuff> nopaperPrintBuffs = null;
    /**
     * Sequence number printed by limitTimePrint on each pass, restarting at 1 for every call.
     */
    private int limitPrintNumber = 0;
    /**
     * Print that keeps its job. On the first call the queue moves into buffsSave, and later calls
     * reprint buffsSave while newly queued frames stay in buffs until clearPrintBuffer empties the
     * cache.
     */
    public PrintRespCode startSaveCachePrint() {
        if (!checkVolTooLow()) {
            return PrintRespCode.Printer_Vol_TooLow;
        }
        if (!isExistFontLibrary) {
            return PrintRespCode.Printer_NO_TTF;
        }
        if (isBusy) {
            return PrintRespCode.Printer_Busy;
        }
        // Set before the text flush and kept through the early Print_NO_CONTENT return, where the
        // finally block resets it.
        if (!isBusy) {
            isBusy = true;
        }

        PrintRespCode ret = PrintRespCode.Print_Success;

        if (textEntities != null && textEntities.size() > 0) {
            Bitmap bitmap = getDrawBitmap(parseTextEntities(textEntities));
            textEntities.clear();
            appendImage(bitmap);
        }
        List<PrintBuff> buffer = new ArrayList<>();
        if (buffsSave.size() <= 0) {
            buffsSave.addAll(buffs);
            buffs.clear();
        }
        buffer.addAll(buffsSave);

        byte[] printModel = new byte[8];
        Arrays.fill(printModel, (byte) 0xFF);
        try {
            int index = 0;
            if (buffer.size() <= 0) {
                // Only when nothing new is queued does a stored paper-lack remainder get printed.
                // New content instead discards that remainder and the flag.
                if (printerNoPaper && nopaperPrintBuffs != null && nopaperPrintBuffs.size() > 0) {
                    buffer = nopaperPrintBuffs;
                } else {
                    return PrintRespCode.Print_NO_CONTENT;
                }

            } else {
                printerNoPaper = false;
                if (nopaperPrintBuffs != null) {
                    nopaperPrintBuffs.clear();
                    nopaperPrintBuffs = null;
                }
            }
            for (int i = 0; i < buffer.size(); i++) {
                ret = PrinterCommand.getInstance().printData((byte) 0x4D, (byte) 0xFF, (byte) 0x00, buffer.get(i).prnMsg,
                        printModel, buffer.get(i).prn);
                if (ret == PrintRespCode.Print_Success) {
                    byte[] HeightData = new byte[2];
                    // Header bytes 2-3 hold the frame's row count, decoded with
                    // LengthUtil.llvar2Len and added to the counter. Each successful frame is
                    // saved at once, so a later failure keeps the rows already printed.
                    System.arraycopy(buffer.get(i).prnMsg, 2, HeightData, 0, 2);
                    int mHeight = LengthUtil.llvar2Len(HeightData);
                    printHeightPiex += mHeight;
                    savePrintHeightPiex(printHeightPiex);
                    index = i;
                } else {
                    index = i;
                    break;
                }
            }

            // 缺纸后续打成功，清除缺纸缓存
            if (ret == PrintRespCode.Print_Success && printerNoPaper) {
                // Reachable only when this call printed the stored remainder, because new content
                // already cleared the flag above.
                nopaperPrintBuffs.clear();
                nopaperPrintBuffs = null;
                printerNoPaper = false;
            }

            // 缺纸时从失败处回退至多两帧，保存剩余内容以便续打
            if (ret == PrintRespCode.Printer_PaperLack) {
                // Resume point example: a failure at frame 5 keeps frames 3 onward, a failure at
                // frame 1 or 0 keeps everything from frame 0.
                printerNoPaper = true;
                nopaperPrintBuffs = new ArrayList<>();
                if (index > 1) {
                    index--;
                }
                if (index > 0) {
                    index--;
                }
                for (int i = index; i < buffer.size(); i++) {
                    nopaperPrintBuffs.add(buffer.get(i));
                }
            }

        } catch (SDKException e) {
            e.printStackTrace();
            // Only an STX error is checked against the battery state. Any other SDKException
            // becomes print_Unknow.
            if (e.getErrCode().equals(SDKException.COMMUNICATE_ERROR_STX_ERROR[0])) {
                // 有可能是电压太低的原因引起，需要看看电压
                if (checkVolWarning()) {
                    ret = PrintRespCode.print_Unknow;
                } else {
                    ret = PrintRespCode.Printer_Vol_LowWarning;
                }
            } else {
                ret = PrintRespCode.print_Unknow;
            }
        } finally {
            // When buffer is the stored remainder itself, this also empties that list. A new
            // nopaperPrintBuffs made for a repeated paper lack is a separate list and survives.
            buffer.clear();
            isBusy = false;
        }
        return ret;
    }

    /**
     * 开始打印缓存
     *
     * @return PrintRespCode
     */
    public PrintRespCode startPrint() {
        // Main print path. It flushes pending textEntities (not textInLineEntitys), sends every
        // queued frame in order, and always leaves buffs empty.
        if (!checkVolTooLow()) {
            return PrintRespCode.Printer_Vol_TooLow;
        }
        if (!isExistFontLibrary) {
            return PrintRespCode.Printer_NO_TTF;
        }
        if (isBusy) {
            return PrintRespCode.Printer_Busy;
        }
        if (!isBusy) {
            isBusy = true;
        }

        PrintRespCode ret = PrintRespCode.Print_Success;

        if (textEntities != null && textEntities.size() > 0) {

            Bitmap bitmap = getDrawBitmap(parseTextEntities(textEntities));
            textEntities.clear();
            appendImage(bitmap);
        }
        List<PrintBuff> buffer = new ArrayList<>();
        // The queue is copied into a local list and cleared before sending, so frames appended
        // during the send belong to the next job.
        buffer.addAll(buffs);
        buffs.clear();

        byte[] printModel = new byte[8];
        Arrays.fill(printModel, (byte) 0xFF);
        try {
            int index = 0;
            if (buffer.size() <= 0) {
                if (printerNoPaper && nopaperPrintBuffs != null && nopaperPrintBuffs.size() > 0) {
                    buffer = nopaperPrintBuffs;
                } else {
                    return PrintRespCode.Print_NO_CONTENT;
                }

            } else {
                printerNoPaper = false;
                if (nopaperPrintBuffs != null) {
                    nopaperPrintBuffs.clear();
                    nopaperPrintBuffs = null;
                }
            }
            for (int i = 0; i < buffer.size(); i++) {
                ret = PrinterCommand.getInstance().printData((byte) 0x4D, (byte) 0xFF, (byte) 0x00, buffer.get(i).prnMsg,
                        printModel, buffer.get(i).prn);
                if (ret == PrintRespCode.Print_Success) {
                    byte[] HeightData = new byte[2];
                    System.arraycopy(buffer.get(i).prnMsg, 2, HeightData, 0, 2);
                    // Same per-frame height accounting as startSaveCachePrint: the row count from
                    // header bytes 2-3 is added and saved after each successful frame.
                    int mHeight = LengthUtil.llvar2Len(HeightData);
                    printHeightPiex += mHeight;
                    savePrintHeightPiex(printHeightPiex);
                    index = i;


                } else {
                    index = i;
                    break;
                }
            }

            // 缺纸后续打成功，清除缺纸缓存
            if (ret == PrintRespCode.Print_Success && printerNoPaper) {
                nopaperPrintBuffs.clear();
                nopaperPrintBuffs = null;
                printerNoPaper = false;
            }

            // 缺纸时从失败处回退至多两帧，保存剩余内容以便续打
            if (ret == PrintRespCode.Printer_PaperLack) {
                // Same resume bookkeeping as in startSaveCachePrint: the failing frame and up to
                // two before it are kept for the next empty call.
                printerNoPaper = true;
                nopaperPrintBuffs = new ArrayList<>();
                if (index > 1) {
                    index--;
                }
                if (index > 0) {
                    index--;
                }
                for (int i = index; i < buffer.size(); i++) {
                    nopaperPrintBuffs.add(buffer.get(i));
                }
            }

        } catch (SDKException e) {
            e.printStackTrace();
            if (e.getErrCode().equals(SDKException.COMMUNICATE_ERROR_STX_ERROR[0])) {
                // 有可能是电压太低的原因引起，需要看看电压
                if (checkVolWarning()) {
                    ret = PrintRespCode.print_Unknow;
                } else {
                    ret = PrintRespCode.Printer_Vol_LowWarning;
                }
            } else {
                ret = PrintRespCode.print_Unknow;
            }
        } finally {

            buffer.clear();
            // Clears buffs even if the send failed, so unsent frames survive only in
            // nopaperPrintBuffs and only after a paper lack.
            buffs.clear();
            isBusy = false;

        }
        return ret;

    }

    /**
     * commit() writes synchronously, once per successful frame. Without a Context-built instance
     * there are no preferences and nothing is stored.
     */
    private void savePrintHeightPiex(long height) {
        if (mSpPrinter != null) {
            SharedPreferences.Editor mEditor = mSpPrinter.edit();
            mEditor.putLong(PRINT_HEIGHT_PIEX, height);
            mEditor.commit();
        }
    }


    /**
     * @Description 获取打印机历史走纸总长度
     * @return 长度
     */
    public long getHistoryPrintLength() {
        // Converts stored rows at 0.125 per row, rounded: 8000 rows give 1000, and 12 rows give
        // 1.5, rounded to 2. It returns -1 without preferences, with nothing stored, or when the
        // total is negative.
        if (mSpPrinter != null) {
            // 返回单位1mm
            long resultValue = mSpPrinter.getLong(PRINT_HEIGHT_PIEX, -1);
            if (resultValue >= 0) {
                return Math.round(resultValue * 0.125);
            }
        }
        return -1;
    }

    /**
     * 解析文字字段列表
     *
     * @param texts 文字列表
     * @return 文字解析类
     */
    private List<TextConvertor.LinesAttr> parseTextEntities(List<TextEntity> texts) {
        // Uses the full 384-dot width. appendQrCodeWithText calls the two-argument form with
        // narrower regions.
        return parseTextEntities(texts, BITMAP_MAX_WIDTH);
    }

    /**
     * 解析文字字段列表
     *
     * @param entities 文字
     * @return 文字解析类
     */
    private List<TextConvertor.LinesAttr> parseTextEntities(List<TextEntity> entities, int bitmapMaxWidth) {
        // wordSpacing is read here, at flush time, so a change made after appending text still
        // affects it.
        return mTextConvertor.parseLines(entities, bitmapMaxWidth, wordSpacing);
    }

    /**
     * 获取绘制的bitmap
     *
     * @param linesAttrs 文字解析类列表
     * @return bitmap
     */
    private Bitmap getDrawBitmap(List<TextConvertor.LinesAttr> linesAttrs) {
        return getDrawBitmap(linesAttrs, BITMAP_MAX_WIDTH);
    }

    /**
     * 获取绘制的bitmap
     *
     * @param linesAttrs 文字解析类列表
     * @return bitmap
     */
    private Bitmap getDrawBitmap(List<TextConvertor.LinesAttr> linesAttrs, int bitmapMaxWidth) {
        // lineSpaceing and isInversion are read here, at flush time, like wordSpacing.
        return mTextConvertor.drawLines(linesAttrs, bitmapMaxWidth, lineSpaceing, isInversion);
    }

    /**
     * 调整照片旋转角度
     * @param photo 照片
     * @param rotate 旋转角度
     * @return 调整旋转角度后的图片
     */
    private Bitmap adjustPhotoRotation(Bitmap photo, int rotate) {
        // Rotates about the centre into a new bitmap. On OutOfMemoryError it returns null, which
        // appendImage reports as APPEND_RESULT_IMAGE_DATA_NULL.
        Matrix matrix = new Matrix();
        matrix.setRotate(rotate, (float) photo.getWidth() / 2, (float) photo.getHeight() / 2);
        try {
            Bitmap bmp = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
            return bmp;
        } catch (OutOfMemoryError ex) {

        }
        return null;
    }

    private int parseTextSize(FontLattice fontsize) {
        // Maps a FontLattice value to pixels. Null and any value not listed give 24.
        int textSize = 24;
        if (fontsize != null) {
            switch (fontsize) {
                case FORTY_EIGHT:
                    textSize = 48;
                    break;
                case FORTY_FOUR:
                    textSize = 44;
                    break;
                case FORTY:
                    textSize = 40;
                    break;
                case THIRTY_SIX:
                    textSize = 36;
                    break;
                case THIRTY_TWO:
                    textSize = 32;
                    break;
                case THIRTY:
                    textSize = 30;
                    break;
                case TWENTY_EIGHT:
                    textSize = 28;
                    break;
                case TWENTY_TWO:
                    textSize = 22;
                    break;
                case TWENTY:
                    textSize = 20;
                    break;
                case EIGHTEEN:
                    textSize = 18;
                    break;
                case SIXTEEN:
                    textSize = 16;
                    break;
                case EIGHT:
                    textSize = 8;
                    break;
                case TWENTY_SIX:
                    textSize = 26;
                    break;
                case TWENTY_FOUR:
                default:
                    textSize = 24;
            }
        }
        return textSize;
    }

    private void initTypefaces() {
        mTextConvertor.initTypefaces();
    }

    /**
     * Changes the faces used by TextConvertor, which covers text flushed from textEntities.
     * appendTextEntity uses FreeType and getDrawBitmapInLine uses each entity's chnFontTypeface,
     * so neither picks these fonts up.
     */
    public void setFontsDefineByApp(AssetManager assets, String normal, String bold) {
        android.util.Log.d(TAG, "setFontsDefineByApp: "+normal+", "+bold);
        mTextConvertor.setFonts(assets, normal, bold);
    }

    /**
     * @Description 追加文字缓存
     * @param entity 文字
     * @return 0追加成功、-1追加异常
     */
    public int appendTextEntity2(TextEntity entity) {
        // Queues a copy so later changes to the caller's entity do not alter queued text. The
        // defaults for fontsize and engfontsize are also written back into the caller's entity.
        TextEntity textEntity2 = new TextEntity();
        textEntity2.chnFontType = entity.chnFontType;
        textEntity2.engFontType = entity.engFontType;
        textEntity2.align = entity.align;
        if (entity.fontsize == null) {
            entity.fontsize = FontLattice.TWENTY_FOUR;
        }
        textEntity2.fontsize = entity.fontsize;
        if (entity.engfontsize == null) {
            entity.engfontsize = entity.fontsize;
        }
        textEntity2.engfontsize = entity.engfontsize;
        textEntity2.isBoldFont = entity.isBoldFont;
        textEntity2.isUnderLined = entity.isUnderLined;
        textEntity2.newline = entity.newline;
        textEntity2.text = entity.text;
        textEntity2.multipleWidth = entity.multipleWidth;
        textEntity2.multipleHeight = entity.multipleHeight;
        textEntity2.engMultipeWidth = entity.engMultipeWidth;
        textEntity2.engMultipeHeight = entity.engMultipeHeight;
        // -1.0f marks the English multipliers as unset, in which case they follow the Chinese
        // ones.
        if (entity.engMultipeWidth == -1.0f) {
            textEntity2.engMultipeWidth = entity.multipleWidth;
        }
        if (entity.engMultipeHeight == -1.0f) {
            textEntity2.engMultipeHeight = entity.multipleHeight;
        }
        textEntity2.offset = entity.offset;
        textEntity2.isItalic = entity.isItalic;
        textEntity2.lineThrough = entity.lineThrough;
        textEntity2.chnFontTypeface = entity.chnFontTypeface;
        textEntity2.engFontTypeface = entity.engFontTypeface;
        textEntity2.isLineBreak = entity.isLineBreak;
        if (textEntities == null) {
            return APPEND_RESULT_IMAGE_DATA_NULL;
        } else {
            textEntities.add(textEntity2);
            return APPEND_RESULT_SUCCESS;
        }
    }

    /**
     * 追加文字缓存(自动换行)
     * @param textEntity
     * @return
     */
    public int appendTextEntity(TextEntity textEntity) {

        // Renders text straight into queued frames with FreeType, wrapping at 384 dots, instead of
        // using TextConvertor. It returns -9999 for a null entity, -9998 or -9997 when the bold or
        // normal face fails to load, and 0 otherwise.
        if (textEntity == null) {
            return -9999;
        }

        String mes = textEntity.text;
        boolean isbold = textEntity.isBoldFont;
        FontLattice fontSize = textEntity.fontsize;
        Align align = textEntity.align;

        // Any loaded face is released first, so the branch below always loads again and each call
        // costs one font load.
        if (boldInited || normalInited) {
            Log.d(TAG, "mFreeTypeLib deinit");
            mFreeTypeLib.deinit();
            boldInited = false;
            normalInited = false;
        }

        if (isbold) {
            if (!boldInited) {
                int ret = mFreeTypeLib.init(boldTTFPath);
                Log.d(TAG, "mFreeTypeLib init");
                if (ret != 0) {
                    return -9998;
                }
                boldInited = true;
                normalInited = false;
            }
        } else {
            if (!normalInited) {
                int ret = mFreeTypeLib.init(SYSTEM_FONT_FZZDX_TTF);
                if (ret != 0) {
                    return -9997;
                }

                normalInited = true;
                boldInited = false;
            }
        }

        // Only 48, 32 and 24 keep their size; every other value prints at 16. fontsize must not be
        // null, because switching on a null enum throws NullPointerException.
        int pxSize = 16;
        switch (fontSize) {
            case FORTY_EIGHT:
                pxSize = 48;
                break;
            case THIRTY_TWO:
                pxSize = 32;
                break;
            case TWENTY_FOUR:
                pxSize = 24;
                break;
            case SIXTEEN:
            default:
                pxSize = 16;
        }

        // Character advance is half the pixel size for code points below 255 and the full size
        // otherwise, plus wordSpacing. At 24 px that is 12 and 24 dots.
        int bytewidth = (pxSize / 8);
        int width = 0;
        int row = 0;
        int len = mes.codePointCount(0, mes.length());
        List<TextLine> textLines = new ArrayList<>();
        textLines.add(new TextLine());
        // index counts UTF-16 chars while len counts code points, so text holding surrogate pairs
        // stops before its last characters.
        for (int index = 0; index < len;) {
            int code = mes.codePointAt(index);
            index += Character.charCount(code);

            int sWidth = 0;
            if (code < 255) {
                sWidth = (bytewidth * 4);
            } else {
                sWidth = (bytewidth * 8);
            }

            // A newline opens a new row without adding a character. A row that never gets a
            // character keeps width 0 and fontSize 0, so getBuff makes an empty zero-row frame for
            // it.
            if (code == 0x0A) { // \n
                textLines.add(new TextLine());
                row++;
                width = 0;
                continue;
            }

            // printer buff not support '\r'
            if (code == 0x0D) {
                code = 0x14;
            }

            textLines.get(row).codePoints.add(code);
            width += sWidth + wordSpacing;

            textLines.get(row).width = width;
            textLines.get(row).fontSize = pxSize;
            // At 24 px with no word spacing, 16 wide characters fill exactly 384 dots; the 17th
            // reaches 408, is taken back and starts the next row.
            if (width > 384) {
                textLines.get(row).codePoints.remove(textLines.get(row).codePoints.size() - 1);
                textLines.get(row).width -= sWidth;
                textLines.add(new TextLine());

                row++;
                width = sWidth + wordSpacing;
                textLines.get(row).codePoints.add(code);
                textLines.get(row).width = width;
                textLines.get(row).fontSize = pxSize;
            }

        }

        // Each row is queued as its text frame, then a one-row underline frame if requested, then
        // a blank line-space frame when lineSpaceing is in range.
        for (int i = 0; i < textLines.size(); i++) {
            int x = 0;
            TextLine textLine = textLines.get(i);
            if (align == Align.CENTER) {
                x = (384 - textLine.width) / 2;
            }

            if (align == Align.RIGHT) {
                x = 384 - textLine.width;
            }

            PrintBuff printBuff = getBuff(x, textLine);
            buffs.add(printBuff);
            if (textEntity.isUnderLined) {
                addUnderLined(x, textLine.width);
            }
            addLineSpace();
        }
        return 0;
    }

    /**
     * Queues one dot row with the dots from start to start + width set, clipped to 0..383, as a
     * 384-wide, 1-row frame.
     */
    private void addUnderLined(int start, int width) {

        boolean data[][] = new boolean[1][384];
        //清空
        for (int y = 0; y < data[0].length; y++) {
            data[0][y] = false;
        }
        //设置下划线
        for (int i = Math.max(start, 0); i < start + width && i < data[0].length; i++) {
            data[0][i] = true;
        }

        // The row is written as a string of '0' and '1' characters and turned into bytes by
        // BinaryUtils.byte2String before being appended.
        byte prn[] = {};
        for (int i = 0; i < data.length; i++) {
            StringBuffer result = new StringBuffer();
            for (int j = 0; j < data[i].length; j++) {
                if (!data[i][j]) {
                    result.append(0);
                } else {
                    result.append(1);
                }
            }
            //打印
            byte[] bins = BinaryUtils.byte2String(result.toString());
            prn = ByteUtil.append(prn, bins);
        }

        byte[] printValue = new byte[6];
        String params = String.format(Locale.US, "%04d", MAX_PX);
        System.arraycopy(BCDDecode.str2Bcd(params), 0, printValue, 0, 2);
        params = String.format(Locale.US, "%04d", 1);
        System.arraycopy(BCDDecode.str2Bcd(params), 0, printValue, 2, 2);
        System.arraycopy(new byte[]{0x00, 0x00}, 0, printValue, 4, 2);

        PrintBuff printBuff = new PrintBuff(printValue, prn);

        buffs.add(printBuff);

    }

    /**
     * Convenience wrapper around appendTextEntity. fontSize must be non-null for the reason given
     * there.
     */
    public int appendPrnStr(String str, FontLattice fontSize, boolean isbold) {

        TextEntity entity = new TextEntity();
        entity.fontsize = fontSize;
        entity.isBoldFont = isbold;
        entity.text = str;

        return appendTextEntity(entity);
    }

    private void addLineSpace() {
        // 增加行间距
        if (lineSpaceing > 0 && lineSpaceing < 99) {
            byte[] prn = new byte[lineSpaceing * 1];
            PrintBuff printBuff = getPrintBuff(1, lineSpaceing, prn);
            buffs.add(printBuff);

        }
    }

    /**
     * Rasterises one TextLine into a 384-dot-wide frame as tall as its font size, starting px dots
     * from the left.
     */
    private PrintBuff getBuff(int px, TextLine textLine) {

        // 48 bytes per row times fontSize rows: 24 px needs 1152 bytes.
        int length = 384 * textLine.fontSize / 8;
        byte data[] = new byte[length];
        int height = textLine.fontSize;

        //清空
        for (int i = 0; i < length; i++) {
            data[i] = 0;
        }

        int width = px;
        for (int i = 0; i < textLine.codePoints.size(); i++) {

            int code = textLine.codePoints.get(i);
            // The glyph is read as packed bits with a row stride of fontSize bits. A null glyph
            // still advances the pen, leaving a blank cell.
            byte[] bitmap = mFreeTypeLib.getCharMonoBitmap(code, textLine.fontSize);

            int wordwidth;
            if (code < 255) {
                wordwidth = (height / 2);
            } else {
                wordwidth = (height);
            }

            // A character that would cross 384 dots ends the row, which can happen after centring
            // or right alignment.
            if (width + wordwidth > BITMAP_MAX_WIDTH) {
                break;
            }

            if (bitmap != null) {
                //打印
                for (int y = 0; y < wordwidth; y++) {
                    for (int x = 0; x < height; x++) {

                        // Here x is the glyph row and y the column. Row 2, column 5 at pen 12 maps
                        // to bit 785 (byte 98, mask 0x40), and the source bit is 2 * 24 + 5 = 53
                        // at 24 px.
                        int targetBit = x * 384 + y + width;
                        int sourceBit = x * height + y;
                        byte pixel = getPointData(bitmap, sourceBit);
                        if (0 == pixel) {
                            continue;
                        }
                        setPointData(data, targetBit);
                    }
                }
            }

            width += wordwidth;
        }

        PrintBuff printBuff = null;
        printBuff = getPrintBuff(384, textLine.fontSize, data);

        return printBuff;
    }

    /**
     * Bits are numbered most significant first: bit 53 is byte 6 tested with mask 1 << 2.
     */
    private byte getPointData(byte[] source, int x) {

        //获得一个8位数据对应的byte 如果8位数据小于8则在高位补0，凑够8位
        byte temp = source[x / 8];

        byte trans = (byte) (1 << (7 - x % 8));

        if ((temp & trans) == 0) {
            return (byte) 0;
        } else {
            return (byte) 1;
        }
    }

    /**
     * Sets one bit in the same MSB-first order. Bits past the end of the buffer are ignored, so
     * tall glyphs cannot overflow the frame.
     */
    private void setPointData(byte[] source, int x) {
        byte flag = (byte) (1 << (7 - x % 8));
        int index = x / 8;
        if(index >= source.length)
        {
            return;
        }
        source[index] = (byte) (source[index] | flag);
    }

    /**
     * One unit sent by printData. prnMsg is the 6-byte header (width, rows, mode) and prn the dot
     * data. As a non-static inner class, it can only be created through a Printer2 instance.
     */
    public class PrintBuff {
        byte[] prnMsg = new byte[6];
        byte[] prn = {};
        int resCode = 0;


        public PrintBuff(byte[] prnMsg, byte[] prn) {
            this.prn = prn;
            this.prnMsg = prnMsg;
        }

    }

    /**
     * Sends 38 fully black rows immediately, bypassing the queue and isBusy, and adds 38 to the
     * counter before sending.
     */
    public PrintRespCode printBlack() throws SDKException {

        if (!checkVolTooLow()) {
            return PrintRespCode.Printer_Vol_TooLow;
        }

        byte[] prnMode = new byte[8];
        Arrays.fill(prnMode, (byte) 0xFF);

        // 48 bytes per 384-dot row times 38 rows, all bits set.
        byte[] dots = new byte[48 * 38];
        Arrays.fill(dots, (byte) 0xFF);

        byte[] imgParms = StringUtil.hexStr2Bytes("038400380000");
        printHeightPiex += 38;
        savePrintHeightPiex(printHeightPiex);
        return PrinterCommand.getInstance().printData((byte) 0x4D, (byte) 0xFF, (byte) 0x00, imgParms, prnMode, dots);

    }

    /**
     * The type is cast to a byte, so only its low 8 bits reach setMode.
     */
    public boolean setFont(int type) throws SDKException {
        return PrinterCommand.getInstance().setMode((byte) type);
    }

    /**
     * Returns a new entity each call. The caller still has to append it; 32 dashes at size 24 are
     * centred.
     */
    public TextEntity getSeparatorLinetEntity() {
        TextEntity textEntity = new TextEntity("--------------------------------", FontLattice.TWENTY_FOUR,
                false, Align.CENTER);
        return textEntity;
    }

    /**
     * 追加按行绘制的文字
     * @param entity 文字
     */
    public void addTextInLine(TextEntity entity) {
        // Queues a copy, with the same defaults as appendTextEntity2, into textInLineEntitys. Each
        // entry is later drawn as exactly one line, without wrapping.
        TextEntity textEntity2 = new TextEntity();
        textEntity2.chnFontType = entity.chnFontType;
        textEntity2.engFontType = entity.engFontType;
        textEntity2.align = entity.align;
        if (entity.fontsize == null) {
            entity.fontsize = FontLattice.TWENTY_FOUR;
        }
        textEntity2.fontsize = entity.fontsize;
        if (entity.engfontsize == null) {
            entity.engfontsize = entity.fontsize;
        }
        textEntity2.engfontsize = entity.engfontsize;
        textEntity2.isBoldFont = entity.isBoldFont;
        textEntity2.isUnderLined = entity.isUnderLined;
        textEntity2.newline = entity.newline;
        textEntity2.text = entity.text;
        textEntity2.multipleWidth = entity.multipleWidth;
        textEntity2.multipleHeight = entity.multipleHeight;
        textEntity2.engMultipeWidth = entity.engMultipeWidth;
        textEntity2.engMultipeHeight = entity.engMultipeHeight;
        if (entity.engMultipeWidth == -1.0f) {
            textEntity2.engMultipeWidth = entity.multipleWidth;
        }
        if (entity.engMultipeHeight == -1.0f) {
            textEntity2.engMultipeHeight = entity.multipleHeight;
        }
        textEntity2.offset = entity.offset;
        textEntity2.isItalic = entity.isItalic;
        textEntity2.lineThrough = entity.lineThrough;
        textEntity2.chnFontTypeface = entity.chnFontTypeface;
        textEntity2.engFontTypeface = entity.engFontTypeface;
        textEntity2.isLineBreak = entity.isLineBreak;
        textInLineEntitys.add(textEntity2);
    }

    /**
     * 打印按行绘制的文字及缓存
     *
     * @return PrintRespCode
     */
    public PrintRespCode startPrintWithTextInLine() {
        // Like startPrint, but it flushes textInLineEntitys. Its appendImage call pulls any
        // pending textEntities in ahead of the in-line text. Frames sent here do not add to
        // printHeightPiex, and every SDKException becomes print_Unknow.
        if (!checkVolTooLow()) {
            return PrintRespCode.Printer_Vol_TooLow;
        }
        if (!isExistFontLibrary) {
            return PrintRespCode.Printer_NO_TTF;
        }
        if (isBusy) {
            return PrintRespCode.Printer_Busy;
        }
        if (!isBusy) {
            isBusy = true;
        }

        PrintRespCode ret = PrintRespCode.Print_Success;

        // When no in-line text is pending, nothing flushes textEntities here, and it stays queued
        // for the next flush.
        if (textInLineEntitys != null && textInLineEntitys.size() > 0) {
            Bitmap bitmap = getDrawBitmapInLine(textInLineEntitys);
            textInLineEntitys.clear();
            appendImage(bitmap);
        }
        List<PrintBuff> buffer = new ArrayList<>();
        buffer.addAll(buffs);
        buffs.clear();

        byte[] printModel = new byte[8];
        Arrays.fill(printModel, (byte) 0xFF);
        try {
            int index = 0;
            if (buffer.size() <= 0) {
                if (printerNoPaper && nopaperPrintBuffs != null && nopaperPrintBuffs.size() > 0) {
                    buffer = nopaperPrintBuffs;
                } else {
                    return PrintRespCode.Print_NO_CONTENT;
                }

            } else {
                printerNoPaper = false;
                if (nopaperPrintBuffs != null) {
                    nopaperPrintBuffs.clear();
                    nopaperPrintBuffs = null;
                }
            }
            for (int i = 0; i < buffer.size(); i++) {
                ret = PrinterCommand.getInstance().printData((byte) 0x4D, (byte) 0xFF, (byte) 0x00, buffer.get(i).prnMsg,
                        printModel, buffer.get(i).prn);
                index = i;
                if (ret != PrintRespCode.Print_Success) {
                    break;
                }
            }

            // 缺纸后续打成功，清除缺纸缓存
            if (ret == PrintRespCode.Print_Success && printerNoPaper) {
                nopaperPrintBuffs.clear();
                nopaperPrintBuffs = null;
                printerNoPaper = false;
            }

            // 缺纸时从失败处回退至多两帧，保存剩余内容以便续打
            if (ret == PrintRespCode.Printer_PaperLack) {
                // Same resume bookkeeping as startPrint: the failing frame and up to two before it
                // are kept for an empty follow-up call.
                printerNoPaper = true;
                nopaperPrintBuffs = new ArrayList<>();
                if (index > 1) {
                    index--;
                }
                if (index > 0) {
                    index--;
                }
                for (int i = index; i < buffer.size(); i++) {
                    nopaperPrintBuffs.add(buffer.get(i));
                }
            }

        } catch (SDKException e) {
            e.printStackTrace();
            ret = PrintRespCode.print_Unknow;
        } finally {

            buffer.clear();
            buffs.clear();
            isBusy = false;

        }
        return ret;
    }

    /**
     * 将每条文字绘制为一行，生成整幅图片
     * @param entities 文字列表
     * @return bitmap
     */
    private Bitmap getDrawBitmapInLine(List<TextEntity> entities) {
        // The first pass only measures: each line's size is the pixel size times multipleHeight,
        // truncated. entities must not be empty, because textSizes.get(0) is read below.
        List<Float> textSizes = new ArrayList<>();
        for (int i = 0; i < entities.size(); i++) {
            TextEntity entity = entities.get(i);
            float multipleHeight = entity.multipleHeight;
            float multipleWidth = entity.multipleWidth;
            entity.getEngMultipeWidth();
            entity.getEngMultipeHeight();
            int textSize = parseTextSize(entity.getFontsize());
            parseTextSize(entity.getEngfontsize());
            Paint paint = new Paint();
            paint.setTypeface(entity.chnFontTypeface);
            float size = (int) (textSize * multipleHeight);
            paint.setTextSize(size);
            paint.setTextScaleX((float) (1.0 / multipleHeight * multipleWidth));
            textSizes.add(size);
        }

        // Height is the sum of size plus lineSpaceing for each line, plus 5. Sizes 24 and 48 with
        // spacing 4 give 28 + 52 + 5 = 85.
        int bitmapHeight = 0;
        for (Float size : textSizes) {
            bitmapHeight = (int) (bitmapHeight + (size + lineSpaceing));
        }
        bitmapHeight += 5;
        Log.d(TAG, "bitmapHeight =" + bitmapHeight);

        Bitmap bitmap = Bitmap.createBitmap(384, bitmapHeight, Bitmap.Config.RGB_565);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setTextSize(textSizes.get(0));
        paint.getTextSize();
        paint.getTextSize();
        float descent = paint.getFontMetrics().descent;

        // Each baseline is the running sum of the slots, so text sits at the bottom of its slot:
        // 28 and 80 in the example above.
        float y = 0;
        for (int i = 0; i < entities.size(); i++) {
            TextEntity entity = entities.get(i);
            float multipleHeight = entity.multipleHeight;
            float multipleWidth = entity.multipleWidth;
            entity.getEngMultipeWidth();
            entity.getEngMultipeHeight();
            int textSize = parseTextSize(entity.getFontsize());
            parseTextSize(entity.getEngfontsize());
            Paint textPaint = new Paint();
            textPaint.setTypeface(entity.chnFontTypeface);
            textPaint.setTextSize((int) (textSize * multipleHeight));
            // Horizontal scale is multipleWidth / multipleHeight, so width 2 with height 1 draws
            // text twice as wide at normal height.
            textPaint.setTextScaleX((float) (1.0 / multipleHeight * multipleWidth));
            float measureText = textPaint.measureText(entity.text);
            // CENTER and RIGHT use the measured width. Text wider than 384 dots gets a negative x
            // and is clipped.
            float x = entity.align == Align.CENTER ? (384.0f - measureText) / 2.0f : 0.0f;
            if (entity.align == Align.RIGHT) {
                x = 384.0f - measureText;
            }
            y += textSizes.get(i) + lineSpaceing;
            canvas.drawText(entity.text, x, y, textPaint);
        }
        canvas.save();
        canvas.restore();
        // Rotates 180 degrees when isInversion is set, and returns null on OutOfMemoryError as
        // adjustPhotoRotation does.
        return adjustPhotoRotation(bitmap, isInversion ? 180 : 0);
    }

    /**
     * Returns a copy mirrored top to bottom through a (1, -1) scale. A null mark gives null.
     */
    public Bitmap createBitmapForWatermark(Bitmap mark) {
        if (mark == null) {
            return null;
        }

        int w = mark.getWidth();
        int h = mark.getHeight();

        Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);// 创建一个新的和SRC长度宽度一样的位图

        Matrix m = new Matrix();
        m.postScale(1, -1); //垂直翻转

        Bitmap new2 = Bitmap.createBitmap(mark, 0, 0, w, h, m, true);

        return new2;
    }

    /**
     * Encodes the bitmap as PNG. PNG is lossless, so the quality argument has no effect.
     */
    public static byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * 异常黑标检测记录
     */
    public int checkBlackmark1() {

        // Polls the status byte up to 100 times until it reads 8. After a full miss i ends at 101,
        // which the later check uses to tell that case apart.
        byte value = -1;
        int i = 1;
        try {
            for (; i <= 100; i++) {
                value = PrinterCommand.getInstance().readStatusByte();
                if (value == 8) {
                    break;
                }
            }

            Log.d(TAG, "第" + i + "行检测缺纸，返回值:" + value);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The 8-unit feed, and its 192-row addition to the counter, happens whether or not the
            // loop saw the value 8.
            takePaperLine(8);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Never seeing 8 in the polls counts as no black mark found and returns 0.
            if (i > 100) {
                Log.d(TAG, "----------未检测到黑标");
                return 0;
            }

            // 再次检测黑标
            byte value1 = PrinterCommand.getInstance().getStatusByte();
            // After the feed, a status of 8 returns -2; any other value returns 0. SDKException
            // anywhere in the sequence returns -1.
            if (value1 == 8) {
                Log.d(TAG, "确实没纸返回值:" + value1);
                return -2;
            }
            if (value1 == 0) {
                Log.d(TAG, "刚才为黑标返回值:" + value1);
                return 0;
            }
            Log.d(TAG, "刚才为黑标返回值:" + value1);
            return 0;
        } catch (SDKException e) {
            e.printStackTrace();
            Log.d(TAG, "打印失败: " + e.getMessage());
            return -1;
        }
    }

}
