/*
 * Lays out text as one-bit raster lines with a shared FreeType glyph renderer, queues those lines,
 * and later sends them to the printer through PrinterCommand; it also forwards script, image,
 * bitmap, barcode, paper-feed and status requests. appendPrintString has parseStringWithFormat
 * split text into PrintLine rows of styled CharCell entries, with inline toggles and automatic
 * wrapping. getBuffExtern then draws each row into a grid of "0"/"1" cells, and fillPrintBuff
 * packs that grid into a PrintBuffer added to buffs. startPrint drains buffs to the device. Format
 * settings, style toggles and the loaded font face are shared state that persists across calls.
 * startPrint refuses to run until isInitFontPath is true, and only initTTFPath sets that flag,
 * during rendering.
 */
package com.evretec.controller;

import android.content.Context;
import android.util.Log;

import com.evretec.command.printer.PrinterCommand;
import com.evretec.exception.SDKException;
import com.evretec.freetype.FreeTypeLib;
import com.evretec.smartposapi.printer.PrintRespCode;
import com.evretec.utils.BCDDecode;
import com.evretec.utils.BinaryUtils;
import com.evretec.utils.ByteUtil;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Printer2Controller {


    //< 字库
    private static FreeTypeLib Chineselib = new FreeTypeLib();
    /**
     * Only one face is loaded into the static Chineselib at a time, so switching between this path
     * and boldTTFPath reloads the library.
     */
    private static String normalTTFPath = "system/fonts/fzzdx.ttf";
    // 字库文件路径
    private static String boldTTFPath = "system/fonts/fzzdxct.ttf";

    /**
     * These flags record which face Chineselib currently holds; after a successful switch only one
     * of the normal and bold flags is true. isInitFontPath gates startPrint.
     */
    private static boolean isInitNormalFontPath = false;
    private static boolean isInitBoldFontPath = false;
    private static boolean isInitFontPath = false;


    /**
     * 打印参数定义
     */
    /*** 打印字体, 字号 ***/
    public static final int FONT_HZ16ST_ASC8x16E = 1;
    /**
     * getRealFontSize maps these codes to glyph heights of 16, 24, 32 and 48 dots; any other value
     * stored by setFont renders at 24.
     */
    public static final int FONT_HZ24ST_ASC12x24E = 2;
    public static final int FONT_HZ32ST_ASC16x32E = 3;
    public static final int FONT_HZ48ST_ASC24x48E = 4;

    /*** 打印对齐方式 ***/
    public static final int ALIGN_TYPE_LEFT = 1;
    /**
     * Only these three values pass setAligning; CENTER and RIGHT move the start column in
     * getBuffExtern.
     */
    public static final int ALIGN_TYPE_CENTER = 2;
    public static final int ALIGN_TYPE_RIGHT = 3;

    /*** 条码类型 ***/
    public static final int BARCODE_TYPE_ONE = 0;
    /**
     * Per the printDimensionalBarCode docs, 0 means a one-dimensional code and 1 a two-dimensional
     * code.
     */
    public static final int BARCODE_TYPE_TWO = 1;
    /*** 条码算法 ***/
    public static final int ALGORITHM_CODE128A = 0;
    /**
     * Algorithm codes are passed unchanged to PrinterCommand.printImage.
     */
    public static final int ALGORITHM_CODE128B = 1;
    public static final int ALGORITHM_CODE128C = 2;
    public static final int ALGORITHM_QRCODE = 0xFF;

    /*** 其它 ***/
    private static final int PRINTER_PAPER_WIDTH = 384;

    /**
     * setPrinterParam and getPrinterParam switch on the constant itself, not on these codes;
     * PRN_GRAYSET's 0x07 matches the parameter id setGrayDeep sends.
     */
    public enum Printer2Attribute {
        SCALE_X(0x01),
        SCALE_Y(0x02),
        LINE_SPACE(0x05),
        PRN_GRAYSET(0x07);
        private final int value;

        private Printer2Attribute(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /********* 私有类 ********/
    private class CharCell
    {
        /**
         * One code point, with the style toggles in effect when parseStringWithFormat reached it.
         */
        private int codePoint ;
        private boolean reverse = false;
        private boolean bold = false;
        private boolean underline = false;
    }

    private class PrintLine
    {
        /**
         * width is the running dot width of the laid-out chars, already multiplied by mulWidth;
         * fontSize is the unscaled glyph height of the last char added.
         */
        List<CharCell> chars = new ArrayList<>();
        int width ;    // 单行宽度
        int fontSize ; // 字符高度
    }

    private class StringConfig
    {
        /**
         * lineCount is the index of the line currently being filled, so lines can hold one entry
         * more than lineCount.
         */
        int offset = 0;  // 偏移
        int defaultLineSpace = 3;
        List<PrintLine> lines = new ArrayList<PrintLine>();
        int lineCount = 0 ;
    }

    private class PrintBuffer {
        /**
         * fillPrintBuff fills the header with the width, then the height, each as two BCD bytes,
         * and then two zero bytes; data holds the packed rows in order.
         */
        byte[] header = new byte[6];  // 单行数据头
        byte[] data = new byte[0];    // 单行数据 data
        int padding = 0;

        /**
         * Stores the given array references as they are, replacing the default arrays.
         */
        public PrintBuffer(byte[] header_, byte[] data_) {
            this.data = data_;
            this.header = header_;
        }
    }


    //< function:  根据路径设置使用字库
    //< args: [in] 传入的字库所在全路径
    //< return： 设置状态成功或失败
    private static boolean setFontPath(String path) {
        Log.d("", "setFontPath = " + path);
        // Succeeds only when init returns 0; because Chineselib is static, the face set here is
        // used by every later glyph render.
        return (Chineselib.init(path) == 0);
    }

    /**
     * A queue of rendered lines, appended by getBuffExtern and emptied by startPrint.
     */
    private List<PrintBuffer> buffs = new ArrayList<>();
    /**
     * Set only while startPrint runs; its finally block clears it.
     */
    private boolean isBusy = false;
    private static Printer2Controller printer2Controller = null;
    /**
     * Counts line breaks found by parseStringWithFormat across appends; startPrint resets it when
     * there is content to print.
     */
    private int totalLine = 0;

    //< default config
    private int fontSize = FONT_HZ24ST_ASC12x24E;
    /**
     * These current settings apply to every later appendPrintString call until changed or reset by
     * initDefaultParam.
     */
    private int align = ALIGN_TYPE_LEFT;
    private int mulWidth = 1;
    private int mulHigh = 1;
    private int leftMargin = 0;
    private int rightMargin = 0;
    private int lineSpace = 3;
    private int grayDeep = 0;
    /**
     * Style toggles outlive a single string, so an unclosed \b in one appended string keeps the
     * next string bold.
     */
    private boolean curIsReverse = false;
    private boolean curIsBold = false;
    private boolean curIsUnderLine = false;


    /**
     * Exists only during appendPrintString; it is created at the start and set back to null at the
     * end.
     */
    private StringConfig stringConfig = null;  //< 打印字符串信息
    private Context context = null;

    private Printer2Controller() {
    }

    private Printer2Controller(Context context) {
        this.context = context;

    }

    /**
     * The first call of either getInstance decides whether a Context is stored; later calls return
     * the existing instance and ignore the argument.
     */
    public static Printer2Controller getInstance() {
        if (printer2Controller == null) {
            synchronized (Printer2Controller.class) {
                if (printer2Controller == null) {
                    printer2Controller = new Printer2Controller();
                }
            }
        }
        return printer2Controller;
    }

    public static Printer2Controller getInstance(Context context) {
        if (printer2Controller == null) {
            synchronized (Printer2Controller.class) {
                if (printer2Controller == null) {
                    printer2Controller = new Printer2Controller(context);
                }
            }
        }
        return printer2Controller;
    }

    /**
     * Resets format settings and style toggles, then loads the normal face; it does not set
     * isInitFontPath, so startPrint still needs a rendered string first.
     */
    private boolean initDefaultParam() {
        //< default config
        fontSize = FONT_HZ24ST_ASC12x24E;
        align = ALIGN_TYPE_LEFT;
        mulWidth = 1;
        mulHigh = 1;
        leftMargin = 0;
        rightMargin = 0;
        lineSpace = 3;
        grayDeep = 0;
        curIsReverse = false;
        curIsBold = false;
        curIsUnderLine = false;

       boolean ret = setFontPath(normalTTFPath);
        if (ret) {
            System.out.println("设置正常字库成功");
            isInitNormalFontPath = true;
            // Loading the normal face replaces any bold face in the shared library, so the bold
            // flag must drop.
            isInitBoldFontPath = false;
        } else {
            System.out.println("设置正常字库失败");
            isInitNormalFontPath = false;
        }
        return ret;
    }

    /**
     * Returns only the ping result; whether the default font loaded is discarded.
     */
    public boolean initPrinter() throws SDKException {
        // 判断printer功能是否正常
        initDefaultParam();
        return PrinterCommand.getInstance().ping();
    }

    public byte getPrinterStatus() throws SDKException {
        PrintRespCode ret = PrinterCommand.getInstance().getPrintStatus();
        return transformPrintRespCode(ret);
    }

    public boolean takePaperLine(int line) throws SDKException {
        // Sends parameter 0x4C, and takeBackPaperLine sends 0x42, with the line count cast to a
        // byte, so values above 255 wrap; for example, 300 is sent as 44.
        return PrinterCommand.getInstance().setParamPair((byte) 0x4C, (byte) line);
    }

    public boolean takeBackPaperLine(int line) throws SDKException {
        return PrinterCommand.getInstance().setParamPair((byte) 0x42, (byte) line);
    }

    /**
     * @Description:设置当前字体
     */
    public boolean setFont(int font) {
        // Any value is accepted; values outside the four FONT_ codes render at 24 dots.
        fontSize = font;
        return true;
    }
    /**
     * @Description:获取当前字体
     */
    public int getFont() {
        return fontSize;
    }

    /**
     * @Description:设置对齐方式
     */
    public boolean setAligning(int align) {
        if ((align == ALIGN_TYPE_LEFT) || (align == ALIGN_TYPE_CENTER) || (align == ALIGN_TYPE_RIGHT)) {
           this.align = align;
        } else {
            return false;
        }
        return true;
    }
    /**
     * @Description:获取对齐方式
     */
    public int getAligning() {
        return align;
    }

    /**
     * @Description:设置打印参数
     */
    public boolean setPrinterParam(Printer2Attribute attr, int value) {
        // Returns false when the setter rejects the value; setLineSpace accepts every value.
        boolean ret = false;

        switch (attr) {
            case SCALE_X:
                ret = setMulWidth(value);
                break;
            case SCALE_Y:
                ret = setMulHigh(value);
                break;
            case LINE_SPACE:
                ret = setLineSpace(value);
                break;
            case PRN_GRAYSET:
                ret = setGrayDeep(value);
                break;
            default:
                break;
        }
        return ret;
    }

    private int getPrinterParam(Printer2Attribute attr) {
        int ret = -1;

        switch (attr) {
            case SCALE_X:
                ret = getMulWidth();
                break;
            case SCALE_Y:
                ret = getMulHigh();
                break;
            case LINE_SPACE:
                ret = getLineSpace();
                break;
            case PRN_GRAYSET:
                ret = getGrayDeep();
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Horizontal scale is limited to 1 or 2; getBuffExtern repeats each glyph column this many
     * times.
     */
    private boolean setMulWidth(int mulWidth) {
        if ((mulWidth == 1) || (mulWidth == 2)) {
            this.mulWidth = mulWidth;
            return true;
        }
        return false;
    }

    private int getMulWidth() {
        return mulWidth;
    }

    /**
     * Vertical scale is limited to 1 or 2; getBuffExtern repeats each glyph row this many times.
     */
    private boolean setMulHigh(int mulHigh) {
        if ((mulHigh == 1) || (mulHigh == 2)) {
            this.mulHigh = mulHigh;
        } else {
            return false;
        }
        return true;
    }

    private int getMulHigh() {
        return mulHigh;
    }

    /**
     * Accepts 0 to 383, just under the 384-dot paper width; setRightMargin uses the same range.
     */
    private boolean setLeftMargin(int leftMargin) {
        if ((leftMargin >= PRINTER_PAPER_WIDTH) || (leftMargin < 0)) {
            return false;
        }
        this.leftMargin = leftMargin;
        return true;
    }

    private int getLeftMargin() {
        return leftMargin;
    }

    private boolean setRightMargin(int rightMargin) {
        if ((rightMargin >= PRINTER_PAPER_WIDTH) || (rightMargin < 0)) {
            return false;
        }
        this.rightMargin = rightMargin;
        return true;
    }

    /**
     * No range check; getBuffExtern adds this many blank rows under each glyph row block.
     */
    private boolean setLineSpace(int linespace){
        this.lineSpace = linespace;
        return true;
    }

    private int getLineSpace(){
        return lineSpace;
    }

    /**
     * Accepts 0 to 8. The value is stored before the command is sent, so a failed send still
     * leaves the new level stored and reported by getGrayDeep.
     */
    private boolean setGrayDeep(int grayDeep) {
        if ((grayDeep < 0) || (grayDeep > 8)) {
            return false;
        } else {
            this.grayDeep = grayDeep;
            try {

                // Sends parameter id 0x07 with the level; an SDKException is turned into false.
                return PrinterCommand.getInstance().setParameterBytes((byte) 0x07, (byte) this.grayDeep);
            } catch (SDKException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    private int getGrayDeep() {
        return grayDeep;
    }

    /**
     * Reloads the shared face only when the requested weight is not already loaded. On a load
     * failure it returns false, so callers can go on with whatever face was loaded before.
     */
    private boolean initTTFPath(boolean isBold)
    {
        if(isBold)
        {
            if(!isInitBoldFontPath)   //沒有设置字库
            {
                boolean ret = setFontPath(boldTTFPath);
                if(!ret)
                {
                    System.out.println("设置加粗字库失败");
                    isInitBoldFontPath = false;
                    return  false;
                }
                else
                {
                    System.out.println("设置加粗字库成功");
                    isInitBoldFontPath = true;
                    isInitNormalFontPath = false;
                }
            }

        }
        else
        {
            if(!isInitNormalFontPath)
            {
                boolean ret = setFontPath(normalTTFPath);
                if(!ret)
                {
                    System.out.println("设置正常字库失败");
                    isInitNormalFontPath = false;
                    return false;
                }
                else
                {
                    System.out.println("设置正常字库成功");
                    isInitBoldFontPath = false;
                    isInitNormalFontPath = true;
                }
            }
        }

        // A failed load returns earlier, so isInitFontPath keeps its previous value in that case.
        if((isInitBoldFontPath) || (isInitNormalFontPath) )
        {
            isInitFontPath = true;
        }
        else
        {
            isInitFontPath = false;
        }
        return  true;
    }


    /**
     * Only lines closed by a line feed or an automatic wrap are drawn, because the loop stops
     * before index lineCount. For example, "AB" queues nothing while "AB\n" queues one line. The
     * method always returns 0.
     */
    public int appendPrintString(String content)
    {
        if( stringConfig ==null)
        {
            stringConfig =  new StringConfig();
        }

        System.out.println("---------> line space = "+this.lineSpace);
        parseStringWithFormat(content);

        for(int i = 0 ; i < stringConfig.lineCount ; i++)
        {
            getBuffExtern(i);
        }
        stringConfig = null;
        return 0;
    }

    /**
     * Sends the queued lines in order, each as one printData call with command 0x4d. It stops at
     * the first response other than Print_Success and returns it. The finally block clears the
     * queue, so lines after a failure are dropped, not kept for a retry.
     */
    public PrintRespCode startPrint()
    {
        stringConfig = null;
        if(!isInitFontPath)
        {
            System.out.println("没有字库...");
            return PrintRespCode.Printer_NO_TTF;
        }

        if(isBusy)
        {
            System.out.println("打印机忙");
            return PrintRespCode.Printer_Busy;
        }

        // Print_NO_CONTENT is what comes back if the queue is empty.
        PrintRespCode ret = PrintRespCode.Print_NO_CONTENT;
        if (!isBusy) {
            isBusy = true;
        }

        // The queue is copied and cleared before sending, so lines appended during the send are
        // not part of this run.
        List<PrintBuffer> printBuffers = new ArrayList<>();
        printBuffers.addAll(buffs);
        buffs.clear();
        // The same eight 0xFF bytes go out as the mask with every line.
        byte[] mask = new byte[8];
        java.util.Arrays.fill(mask, (byte) 0xFF);
        try {
            if (printBuffers.size() > 0) {
                System.out.println("totalLine---->" + this.totalLine);
                totalLine = 0;
                System.out.println("printBuffers.size()---->" + printBuffers.size());

                for (int i = 0; i < printBuffers.size(); i++) {
                    ret = PrinterCommand.getInstance()
                            .printData((byte) 0x4d, (byte) 0xff, (byte) 0x00, printBuffers.get(i).header, mask,
                                    printBuffers.get(i).data);
                    if (ret != PrintRespCode.Print_Success) {
                        System.out.println("打印出错了....."+ret);
                        break;
                    }
                }

                return ret;
            } else {
                return PrintRespCode.Print_NO_CONTENT;
            }

        } catch (SDKException e) {
            e.printStackTrace();

           // Any SDKException during the send gives print_Unknow, and the finally block still
           // releases the busy flag.
           return PrintRespCode.print_Unknow;
        } finally {
            printBuffers.clear();
            buffs.clear();
            isBusy = false;
        }
    }

    /**
     * Draws line index of stringConfig into a grid with 384 columns and mulHigh times the glyph
     * height plus lineSpace rows, then queues the packed result. The grid is the only output; the
     * return value is always null.
     */
    private PrintBuffer getBuffExtern(int index)
    {
        int remainder = stringConfig.lines.get(index).width % 8;

        int fontHight = stringConfig.lines.get(index).fontSize ;
        int charWidth = stringConfig.lines.get(index).width ;
        // For example, a 24-dot font with mulHigh 2 and lineSpace 3 gives 51 rows, and the last 3
        // stay blank as spacing.
        int driverHeight = mulHigh * fontHight + lineSpace ;
        String[][] tmpConfig = new String[driverHeight][PRINTER_PAPER_WIDTH];

        //< clear print line
        for (int x = 0; x < tmpConfig.length; x++) {
            for (int y = 0; y < tmpConfig[x].length; y++) {
                tmpConfig[x][y] = "0";
            }
        }

        //< make single line print buffer
        int realCharWRR = fontHight / 8;

        // charWidth is the line's scaled total width, so a 120-dot line starts at column 132 when
        // centred and at 264 when right-aligned.
        int startPoint = 0;
        if (align == ALIGN_TYPE_CENTER)
        {
            startPoint = (PRINTER_PAPER_WIDTH - charWidth) / 2;
        }
        if (align == ALIGN_TYPE_RIGHT)
        {
            startPoint = PRINTER_PAPER_WIDTH - charWidth ;
        }
        int currentX = 0;
        for(int cellIndex = 0; cellIndex < stringConfig.lines.get(index).chars.size(); cellIndex++)
        {
            CharCell curCell = stringConfig.lines.get(index).chars.get(cellIndex);
            int stringToInt = curCell.codePoint;
            // The face is switched per cell when boldness changes; a failed switch is ignored and
            // the cell renders with the loaded face.
            initTTFPath(curCell.bold);
            byte[] bitmap = Chineselib.getCharMonoBitmap(stringToInt,fontHight);
            int padding = 0;
            // Code points below 0xFF take half the glyph height in width, and the others take the
            // full height, times mulWidth; at 24 dots that is 12 or 24 columns.
            if(stringToInt < 0xFF)  //英文 & 符号
            {
                padding = realCharWRR * 4 * mulWidth;
            }
            else  //中文
            {
                padding = realCharWRR * 8 * mulWidth;
            }
            // A null bitmap leaves the cell blank, but currentX still advances by its width.
            if (bitmap != null)
            {
                String charInStr = BinaryUtils.bytes2BinaryStr(bitmap);

                // y walks scaled rows in steps of mulHigh and x walks scaled columns in steps of
                // mulWidth; each source pixel fills a mulHigh by mulWidth block.
                for(int y = 0 ; y< mulHigh * fontHight ; y+= mulHigh)
                {
                    for (int x = 0 ; x <padding ; x += mulWidth)
                    {
                        // The source bit is the column x/mulWidth plus the row y/mulHigh times a
                        // stride of realCharWRR*8 bits; at 24 dots and scale 1, x=5 and y=2 read
                        // bit 5+2*24=53.
                        char result = charInStr.charAt(x/mulWidth + y/mulHigh*realCharWRR*8);
                        // Reverse video swaps the two cell values, so background dots print and
                        // glyph dots stay blank.
                        if (curCell.reverse)
                        {
                            if (result == '0')
                            {
                                for(int m = 0 ; m < mulHigh ; m++)
                                {
                                    for(int n=0 ; n < mulWidth; n++)
                                    {
                                        tmpConfig[y+m][startPoint+x+currentX+n] = "1";
                                    }
                                }
                            } else
                            {
                                for(int m = 0 ; m < mulHigh ; m++)
                                {
                                    for(int n=0 ; n < mulWidth; n++)
                                    {
                                        tmpConfig[y+m][startPoint+x+currentX+n] = "0";
                                    }
                                }
                            }
                        }
                        else
                        {
                            if (result == '0')
                            {
                                for(int m = 0 ; m < mulHigh ; m++)
                                {
                                    for(int n=0 ; n < mulWidth; n++)
                                    {
                                        tmpConfig[y+m][startPoint+x+currentX+n] = "0";
                                    }
                                }
                            } else
                            {
                                for(int m = 0 ; m < mulHigh ; m++)
                                {
                                    for(int n=0 ; n < mulWidth; n++)
                                    {
                                        tmpConfig[y+m][startPoint+x+currentX+n] = "1";
                                    }
                                }
                            }
                        }

                        // The underline sets the bottom two rows of the scaled glyph area, above
                        // the lineSpace rows, at each sampled column.
                        if (curCell.underline) {
                            tmpConfig[fontHight*mulHigh - 1][startPoint+x+currentX] = "1";
                            tmpConfig[fontHight*mulHigh - 2][startPoint+x+currentX] = "1";
                        }
                    }
                }

            }
            // Cells sit side by side; the next cell starts at the current one's scaled width.
            currentX += padding;
        }

        PrintBuffer buff = fillPrintBuff(tmpConfig,driverHeight);
        buffs.add(buff);
        System.out.println("-------- getBuffExtern: index  -----------"+index+"    buffs.add.size:"+buffs.size());
        return null;
    }

    /**
     * Joins each grid row into one "0"/"1" string, converts it with BinaryUtils.byte2String and
     * appends the bytes row after row.
     */
    private PrintBuffer fillPrintBuff(String[][] w, int realPrintHeight) {
        int width = PRINTER_PAPER_WIDTH;
        int driverHeight = realPrintHeight;
        byte[] data = new byte[0];
        for (int x = 0; x < w.length; x++) {
            StringBuffer driverBinaryData = new StringBuffer();
            for (int y = 0; y < w[x].length; y++) {
                driverBinaryData.append(w[x][y]);
            }

            byte[] byte2String = BinaryUtils.byte2String(driverBinaryData.toString());
            data = ByteUtil.append(data, byte2String);
        }
        byte[] head = new byte[6];
        // Width and height are formatted as four decimal digits (384 becomes "0384") and packed
        // into two header bytes each by BCDDecode.str2Bcd.
        System.arraycopy(BCDDecode.str2Bcd(String.format(Locale.US, "%04d", width)), 0, head, 0, 2);
        System.arraycopy(BCDDecode.str2Bcd(String.format(Locale.US, "%04d", driverHeight)), 0, head, 2, 2);
        System.arraycopy(new byte[]{0, 0}, 0, head, 4, 2);
        return new PrintBuffer(head, data);
    }


    /**
     * Walks the text one code point at a time, building PrintLine rows in stringConfig. Carriage
     * returns are dropped and line feeds close a line. Backslash escapes toggle styles, and any
     * other char is appended with its width, wrapping when the line fills up. It always returns 0.
     */
    private int parseStringWithFormat(String string)
    {
        int count = string.codePointCount(0, string.length());
        System.out.printf("count = %d \r\n" , count);
        System.out.printf("string = %s \r\n" , string);

        //< init start
        stringConfig.lines.add(new PrintLine());

        int currentLinePos = 0;
        int offsetLength = 0;
        for( currentLinePos = 0 ; currentLinePos < count ; )
        {
            CharCell curCell = new CharCell();
            int codePoint = string.codePointAt(currentLinePos);

            if(codePoint == 0x0D)
            {
                currentLinePos++;
                continue;
            }
            if (codePoint == 0x0A)
            {

                System.out.printf("找到一个NNNNN \n");
                // A final line feed closes the line without adding an empty PrintLine, but
                // lineCount still rises, so appendPrintString renders that line.
                if( currentLinePos != count - 1 ) //最后一行 如果是换行，则这个换行将被省略
                {
                    stringConfig.lines.add(new PrintLine());
                }

                stringConfig.lineCount += 1;
                totalLine++;
                currentLinePos++;

                // Each new line starts measuring width from column 0.
                offsetLength = 0;
            }
            else
            {
                //< 解析 \l (下划线) \b(加粗)
                if (codePoint == 0x5C && currentLinePos < count - 1)
                {
                    // A backslash followed by l, b or u toggles underline, bold or reverse and
                    // produces no cell, so "\bAB\b" prints AB bold. A backslash at the end, or
                    // followed by anything else, prints as a normal char.
                    int next = string.codePointAt(currentLinePos + 1);
                    if (next == 0x6C)
                    {
                        currentLinePos += 2;
                        curIsUnderLine = !curIsUnderLine;
                        // This cell is thrown away by the continue below; the toggled flags reach
                        // later cells through the assignments after the escape checks.
                        curCell.underline = curIsUnderLine;
                        System.out.println("打印下划线："+curIsUnderLine);
                        continue;
                    }
                    else if (next == 0x62)
                    {
                        currentLinePos += 2;
                        curIsBold= !curIsBold;
                        curCell.bold = curIsBold;
                        System.out.println("加粗："+curIsBold);
                        continue;
                    }
                    else if (next == 0x75)
                    {
                        currentLinePos += 2;
                        curIsReverse = !curIsReverse;
                        curCell.reverse=curIsReverse;
                        System.out.println("反显："+curIsReverse);
                        continue;
                    }
                }
                curCell.bold = curIsBold;
                curCell.reverse = curIsReverse;
                curCell.underline = curIsUnderLine;
                curCell.codePoint = codePoint;

                // Width uses the font and mulWidth in effect now, the same values getBuffExtern
                // uses within this appendPrintString call.
                int charHeight = getRealFontSize();
                // For example, a 24-dot font gives 3 at scale 1, so narrow chars take 12 dots and
                // wide ones 24; at scale 2 they take 24 and 48.
                int charWRR = charHeight / 8 * mulWidth;
                int charWidth = 0;
                if (codePoint < 0xFF) //< 英文 符号
                {
                    charWidth = charWRR * 4;
                } else
                {
                    charWidth = charWRR * 8;
                }

                //< begin combine a new character
                stringConfig.lines.get(stringConfig.lineCount).chars.add(curCell);
                // The line's width is the sum of all cell widths so far.
                stringConfig.lines.get(stringConfig.lineCount).width = offsetLength + charWidth;
                stringConfig.lines.get(stringConfig.lineCount).fontSize = charHeight;
                offsetLength += charWidth;

                //< 如果一行的长度大于运行的长度
                // 如果 前边剩余长度为 0 - 8bit  那么下一个字符整字符的长度 加上 另外的长度
                // 要保证两者相加要小于运行长度
                if (offsetLength > PRINTER_PAPER_WIDTH - 8*(charWRR))
                {
                    // A wrap happens once the width passes 384 minus one full-width glyph, and the
                    // char that crosses the limit stays on this line. At 24 dots the limit is 360:
                    // 31 Latin chars reach 372, and 16 CJK chars fill all 384.
                    stringConfig.lines.add(new PrintLine());
                    stringConfig.lineCount += 1;
                    totalLine ++;
                    offsetLength = 0;
                }

                // Advances by one or two chars depending on the code point's size in UTF-16.
                currentLinePos += Character.charCount(codePoint);
                //< end current character
            }
        }
        System.out.println(" --- totalLineCnt-->" + stringConfig.lineCount);
        return 0;
    }

    private int getRealFontSize()
    {
        // Converts the FONT_ code to a glyph height in dots; unknown codes give 24.
        switch (this.fontSize)
        {
            case FONT_HZ16ST_ASC8x16E:
                return 16;
            case FONT_HZ24ST_ASC12x24E:
                return 24;
            case FONT_HZ32ST_ASC16x32E:
                return 32;
            case FONT_HZ48ST_ASC24x48E:
                return 48;
            default:
                break;
        }
        return 24;
    }

    public int printScript(String script) throws SDKException {
        if (script == null)
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        // The script is sent GBK-encoded as the data of command 0x4a, with no header.
        byte[] bContent = StringUtil.str2bytesGBK(script);
        byte[] mask = new byte[8];
        java.util.Arrays.fill(mask, (byte) 0xFF);
        // The byte from transformPrintRespCode widens to int with its sign, so unmapped codes come
        // back as -1 and Printer_Vol_TooLow as -128.
        return transformPrintRespCode(PrinterCommand.getInstance().printData((byte) 0x4a, (byte) 0xff, (byte) 0x00, null,
                mask, bContent));
    }

    public PrintRespCode printBlack() throws SDKException {
        byte[] mask = new byte[8];
        java.util.Arrays.fill(mask, (byte) 0xFF);
        // Command 0x4f carries the eight 0xFF mask bytes as both mask and data.
        PrintRespCode printData=PrinterCommand.getInstance().printData((byte) 0x4f, (byte) 0xff, (byte) 0x00, null, mask,
                mask);
        return printData;
    }

    public int printImg(int pix, int rows, int covertype) throws SDKException {
        if (pix == 0 || rows == 0)
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        // Width is rounded up to a multiple of 8, so 380 becomes 384 and is accepted, while 385
        // becomes 392 and is rejected.
        int pixtemp = pix;
        if (pix % 8 != 0) {
            pixtemp = pix + 8 - (pix % 8);
        }
        if (pixtemp > 384)
            throw new SDKException(SDKException.COMMUNICATE_ERR_IMG_WIDTH);
        byte[] mask = new byte[8];
        java.util.Arrays.fill(mask, (byte) 0xFF);
        byte[] btemp1 = LengthUtil.len2LLVAR(pixtemp);
        byte[] btemp2 = LengthUtil.len2LLVAR(rows);
        byte[] btemp3 = LengthUtil.len2LLVAR(covertype);
        // The header is the first two bytes of each LLVAR length: width, rows and conversion type,
        // in that order.
        byte[] head = new byte[] { btemp1[0], btemp1[1], btemp2[0], btemp2[1], btemp3[0], btemp3[1] };
        return transformPrintRespCode(PrinterCommand.getInstance().printData((byte) 0xff, (byte) 0xff, (byte) 0x00, head,
                mask, mask));
    }

    public int printBitmap(int pix, int rows, int covertype, byte[] data) throws SDKException {
        // Data of 5000 bytes or more is rejected, and a null array throws NullPointerException
        // from the length read.
        if (pix == 0 || rows == 0 || data.length >= 5000)
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        int pixtemp = pix;
        if (pix % 8 != 0) {
            pixtemp = pix + 8 - (pix % 8);
        }
        if (pixtemp > 384)
            throw new SDKException(SDKException.COMMUNICATE_ERR_IMG_WIDTH);
        byte[] mask = new byte[8];
        java.util.Arrays.fill(mask, (byte) 0xFF);
        byte[] btemp1 = LengthUtil.len2LLVAR(pixtemp);
        byte[] btemp2 = LengthUtil.len2LLVAR(rows);
        byte[] btemp3 = LengthUtil.len2LLVAR(covertype);
        byte[] head = new byte[] { btemp1[0], btemp1[1], btemp2[0], btemp2[1], btemp3[0], btemp3[1] };
        // Uses the same command, 0x4d, that startPrint sends for text lines, with the caller's
        // bitmap as data.
        return transformPrintRespCode(PrinterCommand.getInstance().printData((byte) 0x4d, (byte) 0xff, (byte) 0x00, head,
                mask, data));
    }

    /**
     * 黑标检测
     */
    public int checkBlackmark() throws SDKException {
        // Runs the paper-feed command and reports its response as a status byte.
        return transformPrintRespCode(PrinterCommand.getInstance().feedPaper());
    }

    /**
     * @param algorithm
     *            :选择条码打印算法 0x00 code128A 0x01 code128B 0x02 code128C
     * @param codeType
     *            :条码类型 0x00 一维条码
     *            0x01 二维条码
     * @param height
     *            :条码高度
     * @param alignment
     *            :居中方式
     */
    public int printDimensionalBarCode(int algorithm, int codeType, int height, int alignment, String content)
            throws SDKException {
        // Height goes out as LLVAR bytes and content as GBK bytes; the other arguments pass
        // through unchanged.
        return transformPrintRespCode(PrinterCommand.getInstance()
                .printImage(algorithm, codeType, LengthUtil.len2LLVAR(height), alignment,
                        StringUtil.str2bytesGBK(content)));
    }

    /**
     * Maps each known response to one bit value, success to 0x00, and every other response,
     * including null, to 0xFF.
     */
    private byte transformPrintRespCode(PrintRespCode ipRespCode) {
        byte respCode = (byte) 0xFF;

        if (PrintRespCode.Print_Success == ipRespCode) {
            respCode = (byte) 0x00;
        } else if (PrintRespCode.Printer_PaperLack == ipRespCode) {
            respCode = (byte) 0x08;
        } else if (PrintRespCode.Printer_PaperTypeError == ipRespCode) {
            respCode = (byte) 0x10;
        } else if (PrintRespCode.Printre_TooHot == ipRespCode) {
            respCode = (byte) 0x20;
        } else if (PrintRespCode.Printer_Busy == ipRespCode) {
            respCode = (byte) 0x40;
        } else if (PrintRespCode.Printer_Vol_TooLow == ipRespCode) {
            respCode = (byte) 0x80;
        }
        return respCode;
    }
}
