/*
 * Gathers terminal hardware, software, storage, network and usage facts as strings, each getter
 * computing its value on demand when it is called. Values come from Android system services, /proc
 * and sysfs files, system properties, StatFs on mount points, and singletons such as
 * TerminalManager, UsageRecordManager and UsageRecord. Camera descriptions and the Bluetooth MAC
 * are cached in SharedPreferences through SPUtiils and looked up again only while the stored value
 * is empty. Module names come from one hardware-info blob, fetched from TerminalManager, parsed
 * into infoMap by HardWareInfoUtil and reused by each module getter, which maps short codes to
 * part names. Most failures are caught and reported as an empty string, "0" or a field's earlier
 * value.
 */
package com.evretec.smartposapi.device;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.evretec.SoSDKManager;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.barcode.camera.CameraInfo;
import com.evretec.smartposapi.device.terminalmessage.TrafficInfo;
import com.evretec.smartposapi.device.usagerecord.UsageRecord;
import com.evretec.smartposapi.device.usagerecord.UsageRecordManager;
import com.evretec.smartposapi.terminal.TerminalManager;
import com.evretec.utils.HardWareInfoUtil;
import com.evretec.utils.Log;
import com.evretec.utils.SPUtiils;
import com.evretec.utils.SdPath;
import com.evretec.utils.StringUtil;
import com.evretec.utils.SysProp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Map;

/**
 * 采集设备信息<br>
 * 根据不同的Model设置不同的硬件信息<br>
 */
public class TerminalMessage {

    /**
     * Model ids returned by getBuildModel, which returns -1 for an unrecognised model; only
     * printer_info switches on them.
     */
    private final static int MODEL_X990 = 1;
    private final static int MODEL_X950 = 2;
    private final static int MODEL_X970 = 3;

    /**
     * SharedPreferences keys under which getFront_camera, getRear_camera and getMac_bluetooth
     * store their results.
     */
    private final String KEY_FRONT_CAMERA = "keyFrontCamera";
    private final String KEY_REAR_CAMERA = "keyRearCamera";
    private final String KEY_MAC_BLUETOOTH = "keyMacBluetooth";

    /**
     * Lazily filled by getHardwareInfo; it stays null when parsing fails, so the next lookup
     * fetches and parses the blob again.
     */
    private Map<String, String> infoMap = null;
    /**
     * Per-instance result fields; a getter that assigns one overwrites it on each call, and one
     * whose lookup fails may return the value left by an earlier call.
     */
    private String product_name;
    private String model_num;
    private String android_ver;
    private String boot_ver = "";
    private String baseband_ver;
    private String firmware_ver = "";
    private String kernel_ver;
    private String sdk_ver = "";
    private String imei;
    private String meid;
    private String screen_info = "";
    private String mac_ether;
    private String mac_wlan = "";
    private String cpu_clock_speed;
    private String ram_total;
    private String ram_available;
    private String rom_total;
    private String rom_available;
    private String sd_total;
    private String sd_available;
    private String tf_total;
    private String tf_available;
    private String front_camera = "";
    private String rear_camera = "";
    private String mac_bluetooth = "";
    private String ip_address = "";
    private String running_time;
    private String print_paper_len;
    private String mobilenetwork_flow;
    private String communication_mode = "";
    private String boot_counts;
    private String cycle_counts;
    private String cycle_time;
    private String flashlamp_counts;
    private String magneti_counts;
    private String ic_counts;
    private String rf_counts;
    private String frontcamera_opend_counts;
    private String rearcamera_opend_counts;
    private String buetooth_opend_counts;
    private String log_path = "";

    /**
     * 获取产品名称：如X900；<br>
     * 通过android.os.Build.MODEL来获取
     *
     * @return
     */
    public String getProduct_name() {
        // Read straight from the build properties on each call.
        product_name = android.os.Build.MODEL;
        return product_name;
    }

    /**
     * 获取终端型号
     *
     * @return
     */
    public String getModel_num() {
        try {
            // If the SDK throws, the exception is printed and the field's previous value is
            // returned, which is null until one call has succeeded.
            model_num = TerminalManager.getInstance().getProductCmd((byte) 0x01);
        } catch (SDKException e) {
            e.printStackTrace();
        }
        return model_num;
    }

    /**
     * 获取安卓系统的版本号
     *
     * @return
     */
    public String getAndroid_ver() {
        android_ver = android.os.Build.VERSION.RELEASE;
        return android_ver;
    }

    /**
     * 获取基带版本
     *
     * @return
     */
    public String getBaseband_ver() {
        String ril = "";
        try {
            // SystemProperties is a hidden class, so it is reached by reflection; its get(key,
            // default) is static, so the created instance only satisfies invoke.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Object instance = c.newInstance();
            Method getMethod = c.getMethod("get", new Class[] {
                    String.class, String.class
            });
            // Returns "no message" when the property is unset; any reflection or invocation
            // failure instead yields "".
            ril = (String) getMethod.invoke(instance, "gsm.version.baseband", "no message");
        } catch (Exception ex) {
            ril = "";
        }
        return ril;
    }

    /**
     * 获取引导版本<br>
     * 获取boot_ver;
     *
     * @return
     */
    public String getBoot_ver() {
        // Empty when the property is absent, because the default passed is "".
        boot_ver = SysProp.get("ro.bootloader.version", "");
        return boot_ver;
    }

    /**
     * 获取固件版本，获取firmware_ver;<br>
     * 通过获取完整拼接版本号得到
     *
     * @return
     */
    public String getFirmware_ver() {
        try {
            // On SDKException the earlier firmware_ver is kept, which starts as "".
            firmware_ver = TerminalManager.getInstance().getDeviceInfo().getSpliceVersion();
        } catch (SDKException e) {
            e.printStackTrace();
        }
        return firmware_ver;
    }

    /**
     * 获取系统内核版本<br>
     * 从/proc/version 中解析
     *
     * @return
     */
    public String getKernel_ver() {
        String kernelVer = "";
        Process process = null;
        try {
            // Runs cat as a child process and reads its stdout instead of opening the file
            // directly.
            process = Runtime.getRuntime().exec("cat /proc/version");
        } catch (IOException e) {
            e.printStackTrace();
        }
        InputStream inputStream = process.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8 * 1024);
        String result = "";
        String line;
        try {
            // Lines are joined with no separator, so only the first line's text matters for the
            // parse below.
            while ((line = bufferedReader.readLine()) != null) {
                result += line;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (result != "") {
            try {
                // Takes the token after "version ": for "Linux version 4.9.112 (builder@host) ..."
                // the cut starts 8 chars after the match, giving "4.9.112 (builder...", and the
                // next substring stops at the first space, giving "4.9.112"; if no space follows,
                // indexOf returns -1 and the caught exception leaves "".
                String tem = result.substring(result.indexOf("version ") + 8);
                kernelVer = tem.substring(0, tem.indexOf(" "));
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return kernelVer;
    }

    /**
     * 获取SDK版本号，获取sdk_ver;
     *
     * @return
     */
    public String getSdk_ver() {
        // A fixed value; nothing is queried.
        sdk_ver = "22";
        return sdk_ver;
    }

    /**
     * 获取IMEI
     *
     * @return
     */
    public String getImei(Context context) {
        // Any exception escaping the reflective lookup becomes an empty string.
        try {
            return getIMEI(context);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * 通过反射调用TelephonyManager的getImei()获取IMEI
     */
    private String getIMEI(Context context) {
        // The local named meid holds the IMEI read below.
        String meid = "";
        try {
            // 通过反射取出TelephonyManager类
            Class<?> telephonyClass = Class.forName("android.telephony.TelephonyManager");

            Log.d("TEST", "Class = " + telephonyClass.getName());

            // 取出TelephonyManager以Context为参数的构造方法
            Constructor<?> constructor = telephonyClass
                    .getConstructor(Context.class);

            Object telephonyManager = constructor.newInstance(context);
            Log.d("TEST", "Object = " + telephonyManager);

            // getDeclaredMethod only finds a no-argument getImei declared on TelephonyManager
            // itself; a missing method, denied permission or failed call is caught below and gives
            // "".
            Method getImei = telephonyClass.getDeclaredMethod("getImei");
            Log.d("TEST", "getImei = " + getImei.invoke(telephonyManager));
            // getImei is invoked a second time here; the call on the line above only feeds the
            // log.
            meid = (String) getImei.invoke(telephonyManager);


        } catch (Exception e) {
            e.printStackTrace();

            meid = "";
        }
        return meid;
    }

    /**
     * 获取MEID.
     * 方式：通过SoSDKManager服务获取
     *
     * @return
     */
    public String getMeid(Context context) {
        try {
            // Looks up a vendor system service by the name "SoSDKService"; if it is absent the
            // null cast makes getMEID throw, which is caught and returns "".
            return ((SoSDKManager) context.getSystemService("SoSDKService")).getMEID();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * 获取屏幕宽高值
     *
     * @return
     */
    public String getScreen_info(Context context) {
        // Formatted width first, e.g. a 720 by 1440 panel gives "720*1440".
        screen_info = getScreenWidth(context) + "*" + getScreenHeight(context);
        return screen_info;
    }

    /**
     * On API 17 and above getRealSize reports the full panel including system bars; older releases
     * use getSize, which leaves them out. Without a WindowManager the resource DisplayMetrics
     * width is used.
     */
    private static int getScreenWidth(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            return dm.widthPixels;
        }
        Point outSize = new Point();
        if (Build.VERSION.SDK_INT >= 17) {
            windowManager.getDefaultDisplay().getRealSize(outSize);
        } else {
            windowManager.getDefaultDisplay().getSize(outSize);
        }
        return outSize.x;
    }

    /**
     * Same steps as getScreenWidth, returning the y size.
     */
    private static int getScreenHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            return dm.heightPixels;
        }
        Point outSize = new Point();
        if (Build.VERSION.SDK_INT >= 17) {
            windowManager.getDefaultDisplay().getRealSize(outSize);
        } else {
            windowManager.getDefaultDisplay().getSize(outSize);
        }
        return outSize.y;
    }

    /**
     * 获取以太网Mac号
     *
     * @return
     */
    public String getMac_ether() {
        return mac_ether;
    }

    /**
     * 获取wifi mac
     *
     * @return
     */
    public String getMac_wlan(Context context) {
        mac_wlan = getWifiMacForAndroid(context);
        return mac_wlan;
    }

    /**
     * 获取wifi mac地址，为空时临时开启wifi等待获取，之后关闭wifi
     */
    public static String getWifiMacForAndroid(Context context) {
        // The Wi-Fi service is taken from the application context.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String addr = wm.getConnectionInfo().getMacAddress();
        // A null MAC triggers a temporary enable: up to 10 polls 500 ms apart, about 5 s at most,
        // then Wi-Fi is switched off again whether or not an address appeared.
        if (addr == null) {
            boolean waiting = true;
            wm.setWifiEnabled(true);
            // Overwritten by the first poll, so this placeholder is never returned; if all polls
            // give null, null is returned.
            addr = "Turning on...";
            for (int i = 0; waiting && i < 10; i++) {
                SystemClock.sleep(500);
                addr = wm.getConnectionInfo().getMacAddress();
                if (addr != null) {
                    waiting = false;
                }
            }
            wm.setWifiEnabled(false);
        }
        return addr;
    }

    /**
     * 获取CPU主频
     *
     * @return
     */
    public String getCpu_clock_speed() {
        String cpu_name = getCpuName();
        String max_clock_speed = getMaxCpuFreq();
        // Joins the CPU name from /proc/cpuinfo and the max frequency; a fixed vendor prefix in
        // the name is swapped for a short Chinese label.
        return cpu_name.replace("Qualcomm Technologies, Inc ", "高通") + " " + max_clock_speed;
    }

    /**
     * 得到cpu频率，保留一位小数
     */
    public static String getMaxCpuFreq() {
        String result = "";
        ProcessBuilder cmd;
        try {
            // cpuinfo_max_freq holds cpu0's maximum frequency in kHz, so dividing by 1,000,000
            // yields GHz: 1804800 becomes 1.8048 and then "1.8GHZ".
            String[] args = {
                    "/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"
            };
            cmd = new ProcessBuilder(args);
            Process process = cmd.start();
            InputStream in = process.getInputStream();
            // Each read decodes the whole 24-byte buffer; trim below strips the trailing newline
            // and the NUL chars left in the unused part.
            byte[] re = new byte[24];
            while (in.read(re) != -1) {
                result = result + new String(re);
            }
            in.close();
        } catch (IOException ex) {
            result = "N/A";
            ex.printStackTrace();
        }
        float max_clock_speed;
        max_clock_speed = Integer.valueOf(result.trim()) / 1000000f;
        return totalMoney(max_clock_speed) + "GHZ";
    }

    /**
     * 保留一位小数
     */
    public static String totalMoney(double censusMoney) {
        // Rounding mode 4 is BigDecimal.ROUND_HALF_UP at one decimal place, so 1.8048 becomes 1.8
        // and 1.25 becomes 1.3.
        double f1 = new BigDecimal(censusMoney).setScale(1, 4).doubleValue();
        // 保留一位小数
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        // format 返回的是字符串
        String money = decimalFormat.format(f1);
        return money;
    }

    /**
     * 获取cpu名称
     */
    public String getCpuName() {
        try {
            // Returns the text after the first colon of the first line containing "Hardware",
            // leading space included, e.g. "Hardware\t: ABC" gives " ABC"; "" if no such line or
            // on IOException.
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr);
            String text;
            while ((text = br.readLine()) != null) {
                if (text.contains("Hardware")) {
                    return text.split(":")[1];
                }
            }
            br.close();
        } catch (IOException e) {}
        return "";
    }

    /**
     * 获取前摄像头像素
     * 获取front_camera;
     *
     * @return
     */
    public String getFront_camera(Context context) {
        // Only an empty stored value triggers a CameraInfo lookup; the stored result always ends
        // with the "像素" suffix, so even an empty description is cached and not queried again.
        front_camera = (String) SPUtiils.getParam(context, KEY_FRONT_CAMERA, "");
        if (StringUtil.isEmpty(front_camera)) {
            front_camera = CameraInfo.getCameraDescription(CameraInfo.getFrontCameraId());
            front_camera = front_camera + "像素";
            SPUtiils.setParam(context, KEY_FRONT_CAMERA, front_camera);
        }
        return front_camera;
    }

    /**
     * 获取后摄像头像素
     * 获取rear_camera;
     *
     * @return
     */
    public String getRear_camera(Context context) {
        // Same caching as getFront_camera, using the rear camera id and its own key.
        rear_camera = (String) SPUtiils.getParam(context, KEY_REAR_CAMERA, "");
        if (StringUtil.isEmpty(rear_camera)) {
            rear_camera = CameraInfo.getCameraDescription(CameraInfo.getRearCameraId());
            rear_camera = rear_camera + "像素";
            SPUtiils.setParam(context, KEY_REAR_CAMERA, rear_camera);
        }
        return rear_camera;
    }

    /**
     * 获取蓝牙Mac地址
     * 获取bluetooth_mac;
     *
     * @return
     */
    public String getMac_bluetooth(Context context) {
        // An empty result from getBtMac is stored too, but since it is empty the next call tries
        // the adapter again.
        mac_bluetooth = (String) SPUtiils.getParam(context, KEY_MAC_BLUETOOTH, "");
        if (StringUtil.isEmpty(mac_bluetooth)) {
            mac_bluetooth = getBtMac();
            SPUtiils.setParam(context, KEY_MAC_BLUETOOTH, mac_bluetooth);
        }
        return mac_bluetooth;
    }

    /**
     * 获取蓝牙Mac地址，蓝牙未开启时先尝试开启，读取后关闭蓝牙
     */
    public static String getBtMac() {
        String addressString = "";
        // getDefaultAdapter returns null on a device without Bluetooth, giving "".
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            return addressString;
        }
        boolean wasEnabled = mBluetoothAdapter.isEnabled();
        if (!wasEnabled) {
            // If enable() refuses, the address is read at once without waiting for the adapter.
            if (mBluetoothAdapter.enable()) {
                int total = 0;
                // The first clause implies the second, so this loops while the state is not
                // STATE_ON, sleeping 500 ms up to 10 times (about 5 s) before reading the address
                // anyway.
                while (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON
                        || mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                    if (total < 10) {
                        total++;
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else
                        break;
                }
            }
        }
        addressString = mBluetoothAdapter.getAddress();
        if (!wasEnabled) {
            // The adapter is disabled only if Bluetooth was off before this call.
            mBluetoothAdapter.disable();
        }
        return addressString;
    }

    /**
     * 获取开机次数
     *
     * @return
     */
    public String getBoot_counts() {
        // Adds the two stored counters, e.g. bootEntry 3 and normal shutdowns 5 give "8".
        int bootCounts = UsageRecordManager.getInstance().getBootEntry()
                + UsageRecordManager.getInstance().getNormalShuntdownCounts();
        return bootCounts + "";
    }

    /**
     * 获取开机次数bootEntry
     *
     * @return
     */
    public String getBootEntry() {
        int bootEntry = UsageRecordManager.getInstance().getBootEntry();
        return bootEntry + "";
    }

    /**
     * 获取正常关机次数
     *
     * @return
     */
    public String getNormal_shountdown_counts() {
        int normalShuntdownCounts = UsageRecordManager.getInstance().getNormalShuntdownCounts();
        return normalShuntdownCounts + "";
    }

    /**
     * 更新正常关机次数
     */
    public void updateNormalShountdownCounts() {
        // Increments by 1 the usage field named "normal_shuntdown_counts"; the string must match
        // the field that getNormalShuntdownCounts reads.
        UsageRecordManager.getInstance().updateUsage("normal_shuntdown_counts", 1);
    }

    /**
     * 更新bootEntry字段
     */
    public void updateBootEntry() {
        // Increments the "bootEntry" usage field by 1, the value getBootEntry and getBoot_counts
        // read.
        UsageRecordManager.getInstance().updateUsage("bootEntry", 1);
    }

    /**
     * 获取开机时长
     * 获取running_time;
     *
     * @return
     */
    public String getRunning_time() {
        return running_time;
    }

    /**
     * 获取充放电次数
     *
     * @return
     */
    public String getCycle_counts() {
        return cycle_counts;
    }

    /**
     * 获取充放电时长
     *
     * @return
     */
    public String getCycle_time() {
        return cycle_time;
    }

    /**
     * 获取打印机里程
     * 获取print_paper_len;
     *
     * @return
     */
    public String getPrint_paper_len() {
        double printerLength = UsageRecord.getPrinterLength();
        // Scales the stored printer length by 0.125; a stored 800 gives 100.0, and string
        // concatenation of a double yields "100.0".
        return (printerLength * 0.125) + "";
    }

    /**
     * 获取闪光灯使用次数
     *
     * @return
     */
    public String getFlashlamp_counts() {
        return flashlamp_counts;
    }

    /**
     * 获取内存总量
     * 获取ram_total;
     *
     * @return
     */
    public String getRam_total() {
        return getRamSize();
    }

    /**
     * 从/proc/meminfo 读取内存总量，返回数据以字节为单位。
     *
     * @return 内存总量。
     */
    public static String getRamSize() {
        String rom = "";
        try {
            File file = new File("/proc/meminfo");
            BufferedReader bufferedReader;
            // Only the first line is read, which /proc/meminfo gives as e.g. "MemTotal:
            // 3809604 kB".
            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)), 32);
            String line = bufferedReader.readLine();
            int startIndex = line.indexOf(":");
            int endIndex = line.lastIndexOf("k");
            // Keeps the text between the colon and the last 'k', here "       3809604 ", which
            // trim turns into 3809604 kB.
            line = line.substring(startIndex + 1, endIndex);
            // Integer division floors the kB value to whole MiB: 3809604 / 1024 = 3720, then 3720
            // * 1024 * 1024 = 3900702720 bytes, so up to 1023 kB is dropped.
            long totalRom = Long.parseLong(line.trim()) / 1024;
            bufferedReader.close();
            rom = totalRom * 1024 * 1024 + "";
        } catch (IOException e) {
            return rom;
        }
        return rom;
    }

    /**
     * 获取当前可用内存，返回数据以字节为单位。 当前系统可用内存 ,获取ram_available
     *
     * @param context 可传入应用程序上下文。
     *
     * @return 当前可用内存。
     */
    public String getRam_available(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // availMem is in bytes; the println only logs it in MiB while the byte count is returned.
        activityManager.getMemoryInfo(memoryInfo);
        System.out.println("可用内存---->>>" + memoryInfo.availMem / (1024 * 1024));
        return memoryInfo.availMem + "";
    }

    /**
     * 获取内部存储总量，返回数据以字节为单位。 手机内部存储总量 ,获取rom_total
     *
     * @param context 可传入应用程序上下文。
     *
     * @return 手机内部存储总量。
     */
    public String getRom_total(Context context) {
        // /dev,/sys/fs/cgroup,/mnt/asec,/mnt/obb,/system,/data,/cache,/persist,/firmware,/oem
        String totalSize = "";
        long result = 0;

        // Sums total size, not free space, of a fixed mount list. A mount point other than /dev,
        // /system and /data that does not exist on the device counts as 0.
        StatFs dev = new StatFs("/dev");
        // /dev, /system and /data are read with StatFs directly, so any of them missing makes the
        // constructor throw out of this method; the other mounts go through statFsOrNull.
        long devBlockSize = dev.getBlockSizeLong(); // block大小
        long devBlockCount = dev.getBlockCountLong(); // block数目
        // Each size is block size times block count in long, e.g. 4096-byte blocks times 1,000,000
        // blocks give 4,096,000,000.
        long devSize = devBlockSize * devBlockCount; // 总大小
        Log.d("", "dev block大小:" + devBlockSize + ",block数目:" + devBlockCount + ",总大小:" + devSize + "B");

        StatFs sysfs = statFsOrNull("/sys/fs/cgroup");
        long sysfsBlockSize = sysfs == null ? 0 : sysfs.getBlockSizeLong(); // block大小
        long sysfsBlockCount = sysfs == null ? 0 : sysfs.getBlockCountLong(); // block数目
        long sysfsSize = sysfsBlockSize * sysfsBlockCount; // 总大小
        Log.d("", "cgroup block大小:" + sysfsBlockSize + ",block数目:" + sysfsBlockCount + ",总大小:" + sysfsSize + "B");

        StatFs asec = statFsOrNull("/mnt/asec");
        long asecBlockSize = asec == null ? 0 : asec.getBlockSizeLong(); // block大小
        long asecBlockCount = asec == null ? 0 : asec.getBlockCountLong(); // block数目
        long asecSize = asecBlockSize * asecBlockCount; // 总大小
        Log.d("", "asec block大小:" + asecBlockSize + ",block数目:" + asecBlockCount + ",总大小:" + asecSize + "B");

        StatFs obb = statFsOrNull("/mnt/obb");
        long obbBlockSize = obb == null ? 0 : obb.getBlockSizeLong(); // block大小
        long obbBlockCount = obb == null ? 0 : obb.getBlockCountLong(); // block数目
        long obbSize = obbBlockSize * obbBlockCount; // 总大小
        Log.d("", "obb block大小:" + obbBlockSize + ",block数目:" + obbBlockCount + ",总大小:" + obbSize + "B");

        StatFs system = new StatFs("/system");
        long systemBlockSize = system.getBlockSizeLong(); // block大小
        long systemBlockCount = system.getBlockCountLong(); // block数目
        long systemSize = systemBlockSize * systemBlockCount; // 总大小
        Log.d("", "system block大小:" + systemBlockSize + ",block数目:" + systemBlockCount + ",总大小:" + systemSize + "B");

        StatFs data = new StatFs("/data");
        long dataBlockSize = data.getBlockSizeLong(); // block大小
        long dataBlockCount = data.getBlockCountLong(); // block数目
        long dataSize = dataBlockSize * dataBlockCount; // 总大小
        Log.d("", "data block大小:" + dataBlockSize + ",block数目:" + dataBlockCount + ",总大小:" + dataSize + "B");

        StatFs cache = statFsOrNull("/cache");
        long cacheBlockSize = cache == null ? 0 : cache.getBlockSizeLong(); // block大小
        long cacheBlockCount = cache == null ? 0 : cache.getBlockCountLong(); // block数目
        long cacheSize = cacheBlockSize * cacheBlockCount; // 总大小
        Log.d("", "cache block大小:" + cacheBlockSize + ",block数目:" + cacheBlockCount + ",总大小:" + cacheSize + "B");

        StatFs persist = statFsOrNull("/persist");
        long persistBlockSize = persist == null ? 0 : persist.getBlockSizeLong(); // block大小
        long persistBlockCount = persist == null ? 0 : persist.getBlockCountLong(); // block数目
        long persistSize = persistBlockSize * persistBlockCount; // 总大小
        Log.d("", "persist block大小:" + persistBlockSize + ",block数目:" + persistBlockCount + ",总大小:" + persistSize + "B");

        StatFs firmware = statFsOrNull("/firmware");
        long firmwareBlockSize = firmware == null ? 0 : firmware.getBlockSizeLong(); // block大小
        long firmwareBlockCount = firmware == null ? 0 : firmware.getBlockCountLong(); // block数目
        long firmwareSize = firmwareBlockSize * firmwareBlockCount; // 总大小
        Log.d("", "firmware block大小:" + firmwareBlockSize + ",block数目:" + firmwareBlockCount + ",总大小:" + firmwareSize + "B");

        StatFs oem = statFsOrNull("/oem");
        long oemBlockSize = oem == null ? 0 : oem.getBlockSizeLong(); // block大小
        long oemBlockCount = oem == null ? 0 : oem.getBlockCountLong(); // block数目
        long oemSize = oemBlockSize * oemBlockCount; // 总大小
        Log.d("", "oem block大小:" + oemBlockSize + ",block数目:" + oemBlockCount + ",总大小:" + oemSize + "B");

        // 计算内部存储器的总大小
        result = devSize + sysfsSize + asecSize + obbSize + systemSize + dataSize + cacheSize + persistSize
                + firmwareSize + oemSize;
        Log.d("", "totalSize: " + result + "B");

        totalSize = result + "";
        return totalSize;
    }

    /**
     * The StatFs constructor throws IllegalArgumentException for a path it cannot stat; mapping
     * that to null lets getRom_total count such a mount as 0.
     */
    private static StatFs statFsOrNull(String path) {
        try {
            return new StatFs(path);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * 获取内部存储可用存储空间，返回数据以字节为单位。 手机内部存储可用空间存储 ,获取rom_available;
     *
     * @param context 可传入应用程序上下文。
     *
     * @return 当前可用内存。
     */
    public String getRom_available(Context context) {
        // getBlockSize and getAvailableBlocks return int, but blockSize is widened to long, so
        // 4096 * 600000 = 2457600000 does not overflow.
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return blockSize * availableBlocks + "";
    }

    /**
     * 获取总存储,返回字节为单位 Sd卡取出来的总存储
     * 获取sd_total;
     *
     * @return
     */
    public String getSd_total() {
        // Stays "0" when external storage is not mounted or any exception is thrown.
        String sdcardtotal = "0";
        try {
            if (android.os.Environment.MEDIA_MOUNTED.equals(
                    android.os.Environment.getExternalStorageState())) {
                File dir = android.os.Environment.getExternalStorageDirectory();
                StatFs sf = new StatFs(dir.getPath());
                long blockSize = sf.getBlockSize();
                long blockCount = sf.getBlockCount();// 注意这两个long
                sdcardtotal = blockSize * blockCount + "";
            }
        } catch (Exception e) {}
        return sdcardtotal;
    }

    /**
     * 获取可用存储
     * 获取sd_available;
     *
     * @return
     */
    public String getSd_available(Context context) {
        // Unlike getSd_total, the mount state is not checked before StatFs runs.
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return blockSize * availableBlocks + "";
    }

    /**
     * 获取总存储
     * 获取tf_total;
     *
     * @return
     */
    public String getTf_total(Context context) {
        // Reports the total of whatever volume SdPath gives as the real external SD path, as block
        // size times block count in bytes.
        String path = SdPath.getRealExternalSDpath();
        StatFs sf = new StatFs(path);
        long blockSize = sf.getBlockSize();
        long blockCount = sf.getBlockCount();
        return blockSize * blockCount + "";
    }

    /**
     * 获取可用存储
     * 获取tf_available;
     *
     * @return
     */
    public String getTf_available(Context context) {
        // Same path source as getTf_total, counting available blocks instead.
        String path = SdPath.getRealExternalSDpath();
        StatFs sf = new StatFs(path);
        long blockSize = sf.getBlockSize();
        long availableBlocks = sf.getAvailableBlocks();
        return blockSize * availableBlocks + "";
    }

    /**
     * 获取磁条卡使用次数
     *
     * @return
     */
    public String getMagneti_counts() {
        // Counts are read from static UsageRecord accessors; getIc_counts and getRf_counts below
        // follow the same pattern.
        int magCardOptCounts = UsageRecord.getMagCardOptCounts();
        return magCardOptCounts + "";

    }

    /**
     * 获取IC卡使用次数
     *
     * @return
     */
    public String getIc_counts() {
        int icCardOptCounts = UsageRecord.getIcCardOptCounts();
        return icCardOptCounts + "";
    }

    /**
     * 获取射频卡使用次数
     *
     * @return
     */
    public String getRf_counts() {
        int rfCardFindCounts = UsageRecord.getRfCardFindCounts();
        return rfCardFindCounts + "";
    }

    /**
     * 获取前摄像头开启次数,persist.frontcamera.count
     *
     * @return
     */
    public String getFrontcamera_opend_counts() {
        // Concatenating with "" converts the property value to a string, so a null result becomes
        // "null".
        return MessageHelper.getProperty("persist.frontcamera.count") + "";
    }

    /**
     * 获取后摄像头开启次数persist.backcamera.count
     *
     * @return
     */
    public String getRearcamera_opend_counts() {
        return MessageHelper.getProperty("persist.backcamera.count") + "";
    }

    /**
     * 获取蓝牙开启次数 persist.bluetoothenable.count
     *
     * @return
     */
    public String getBuetooth_opend_counts() {
        return MessageHelper.getProperty("persist.bluetoothenable.count") + "";

    }

    /**
     * 获取网络流量
     * 获取mobilenetwork_flow;
     *
     * @return
     */
    public String getMobilenetwork_flow() {
        // 下载和上传之和
        long flow = TrafficInfo.getNetworkRxBytes() + TrafficInfo.getNetworkTxBytes();
        return flow + "";
    }

    /**
     * 获取通信方式
     * 获取communication_mode; "0"=>"wifi"; "2"=>"移动网络"; "-1"=>"未知"
     *
     * @return return the connecting state
     */
    public String getCommunication_mode(Context context) {
        // "-1" stays when neither Wi-Fi nor mobile is connected.
        communication_mode = "-1";

        ConnectivityManager connectManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // getNetworkInfo returns null when the device lacks that network type; that type then
        // counts as not connected.
        NetworkInfo wifiInfo = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State wifiState = wifiInfo == null ? null : wifiInfo.getState();

        // A null state never equals CONNECTED, so a missing network type is skipped without a
        // check.
        if (wifiState == NetworkInfo.State.CONNECTED) {
            communication_mode = "0";
        }

        NetworkInfo mobileInfo = connectManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo.State mobileState = mobileInfo == null ? null : mobileInfo.getState();

        // Mobile is tested after Wi-Fi, so when both are connected the result is "2".
        if (mobileState == NetworkInfo.State.CONNECTED) {
            communication_mode = "2";
        }
        return communication_mode;
    }

    /**
     * 获取ip地址
     * 获取ip_address;
     */
    public String getIp_address(Context context) {
        ip_address = getIPAddress(context);
        return ip_address;
    }

    /**
     * 获取当前ip地址
     *
     * @param context
     * @return
     */
    public static String getIPAddress(Context context) {
        // Uses the active network: on mobile, the first non-loopback IPv4 address of any interface
        // in enumeration order; on Wi-Fi, the address from WifiInfo; any other connected type, or
        // a mobile search with no IPv4 match, returns "".
        NetworkInfo info = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {// 当前使用2G/3G/4G网络
                try {
                    Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                    while (en.hasMoreElements()) {
                        NetworkInterface nif = en.nextElement();
                        Enumeration<InetAddress> inet = nif.getInetAddresses();
                        while (inet.hasMoreElements()) {
                            InetAddress ip = inet.nextElement();
                            if (!ip.isLoopbackAddress() && ip instanceof Inet4Address) {
                                return ip.getHostAddress();
                            }
                        }
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                }

            } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {// 当前使用无线网络
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String ipAddress = intIP2StringIP(wifiInfo.getIpAddress());// 得到IPV4地址
                return ipAddress;
            }
        } else {
            // 当前无网络连接,请在设置中打开网络
            return "";
        }
        return "";
    }

    /**
     * 将得到的int类型的IP转换为String类型
     *
     * @param ip
     * @return
     */
    private static String intIP2StringIP(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + (ip >> 24 & 0xFF);
    }

    /**
     * 获取log_path;
     *
     * @return
     */
    public String getLog_path() {
        // Built fresh on each call under the internal SD root, ending with a slash.
        log_path = SdPath.getRealInternalSDpath() + "/mtms_log/systemlog/";
        return log_path;
    }

    /**
     * 获取emmc型号和大小
     */
    public String get_emmc_info() {
        getBuildModel();
        // Reads the "AND_Mod" hardware code; listed codes map to a storage part description, an
        // unlisted code is returned unchanged, and a missing code gives "".
        String hardwareEmmc = getHardwareInfo("AND_Mod");
        String emmcInfo = "";
        if (!TextUtils.isEmpty(hardwareEmmc)) {
            emmcInfo = hardwareEmmc;
        } else {
            emmcInfo = "";
        }
        if (!TextUtils.isEmpty(hardwareEmmc)) {
            switch (hardwareEmmc) {
                case "AYY":
                    emmcInfo = "海力士 H9TQ64A8GTCCUR 8G";
                    break;
                case "AYY_NF":
                case "AYF_NF":
                case "AGHT":
                    emmcInfo = "三星 KMFN60012M 8G";
                    break;
                case "AYF":
                case "AYF_NF1":
                case "AGHT_00_52":
                    emmcInfo = "镁光 MT29TZZZ8D5JKEZB 8G";
                    break;
            }
        }
        return emmcInfo;
    }

    /**
     * 获取安全模块型号
     */
    public String security_info() {
        getBuildModel();
        // Reads the "SOC" code; listed codes map to a module part name, unlisted codes are
        // returned as read, and a missing code gives "".
        String hardwareSecurity = getHardwareInfo("SOC");
        String securityInfo = "";
        if (!TextUtils.isEmpty(hardwareSecurity)) {
            securityInfo = hardwareSecurity;
        } else {
            securityInfo = "";
        }
        if (!TextUtils.isEmpty(hardwareSecurity)) {
            switch (hardwareSecurity) {
                case "K21D":
                    securityInfo = "MK21D";
                    break;
                case "K21F":
                    securityInfo = "MK21FN";
                    break;
                case "MH1902BGA":
                    securityInfo = "MH1902BGA";
                    break;
            }
        }
        return securityInfo;
    }

    /**
     * 获取非接模块型号
     */
    public String noncontact_info() {
        getBuildModel();
        String securityInfo = "";

        // Reads the "CTLS" code; unlike the storage and security lookups, an unlisted code yields
        // "" instead of the raw code, and the local named securityInfo carries this result.
        String hardwareNonContact = getHardwareInfo("CTLS");

        if (!TextUtils.isEmpty(hardwareNonContact)) {
            switch (hardwareNonContact) {
                case "CAS":
                    securityInfo = "ST25R3911";
                    break;
                case "CRC":
                    securityInfo = "RC631";
                    break;
                case "CMH":
                    securityInfo = "MH1608";
                    break;
            }
        }

        return securityInfo;
    }

    /**
     * 获取ncc模块型号
     */
    public String ncc_info() {
        getBuildModel();
        // Reads the "GM" code; only the three listed codes give a name, anything else gives "".
        String hardwareNcc = getHardwareInfo("GM");
        String nccInfo = "";
        if (!TextUtils.isEmpty(hardwareNcc)) {
            switch (hardwareNcc) {
                case "GTMC":
                    nccInfo = "THK88";
                    break;
                case "GHD":
                    nccInfo = "IS8U256A";
                    break;
                case "GMH":
                    nccInfo = "MH1902";
                    break;
            }
        }
        return nccInfo;
    }

    /**
     * 获取打印机模块型号
     */
    public String printer_info() {
        String SDK_Ver = "";
        // Only the MODEL_X990 and MODEL_X970 ids are handled, so MODEL_X950 and unrecognised
        // models give ""; the two models map "PJX" and "PDJ" to opposite part strings, and SDK_Ver
        // holds the printer part name.
        int model = getBuildModel();
        switch (model) {
            case MODEL_X990:
                String hardwareNonContact1 = getHardwareInfo("Prnt");
                if (!TextUtils.isEmpty(hardwareNonContact1)) {
                    switch (hardwareNonContact1) {
                        case "PJX":
                            SDK_Ver = "ATP2VSP6RNE";
                            break;
                        case "PDJ":
                            SDK_Ver = "ATP2VSP6RNEA";
                            break;
                        case "PDJR":
                            SDK_Ver = "ATP2VSP6RNE";
                            break;
                    }
                }
                break;

            case MODEL_X970:
                String hardwarePrinter = getHardwareInfo("Prnt");
                if (!TextUtils.isEmpty(hardwarePrinter)) {
                    switch (hardwarePrinter) {
                        case "PJX":
                            SDK_Ver = "ATP2VSP6RNEA";
                            break;
                        case "PDJ":
                            SDK_Ver = "ATP2VSP6RNE";
                            break;
                        case "PDJR":
                            SDK_Ver = "ATP2VSP6RNE";
                            break;
                    }
                }
                break;

        }
        return SDK_Ver;
    }

    private int getBuildModel() {
        // Exact, case-sensitive match on the build model string.
        String model = Build.MODEL;
        if ("X990".equals(model)) {
            return MODEL_X990;
        }
        if ("X950".equals(model)) {
            return MODEL_X950;
        }
        if ("X970".equals(model)) {
            return MODEL_X970;
        }
        return -1;
    }

    private String getHardwareInfo(String tag) {
        String resString = "";
        try {
            // The blob is fetched and parsed only while infoMap is null; if init fails the map
            // stays null and the get below throws, which is caught and leaves "".
            if (infoMap == null) {
                byte[] har = TerminalManager.getInstance().getHardwareInfo();
                if (HardWareInfoUtil.getInstance().init(har)) {
                    infoMap = HardWareInfoUtil.getInstance().parse();
                }
            }
            // A tag missing from the parsed map returns null; the calling methods test it with
            // TextUtils.isEmpty, which treats null as empty.
            resString = infoMap.get(tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resString;
    }
}
