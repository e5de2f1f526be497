/*
 * Collects identifying and environmental facts about the terminal into a string map and serializes
 * that map as a request body for authorization. Each setter writes one fixed key, so a key shows
 * up in the output only once it has been set, and setting it again overwrites it. createDeviceInfo
 * gathers values from the system (serial, IMEI via reflection, installed packages, build display,
 * a branch id, last GPS fix, cell location, Wi-Fi MAC), and createDeviceInfoWithLib adds the
 * library type and extended value on top. createTestInfo fills fixed values instead. toJsonString
 * produces the body AuthDownloader posts; toFormString gives a key=value line form.
 */
package com.evretec.smartposapi.authorization;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.evretec.smartposapi.device.TerminalMessage;
import com.evretec.smartposapi.systemupdate.util.CommonHelper;
import com.evretec.smartposapi.terminal.TerminalManager;
import com.evretec.utils.DateUtil;
import com.evretec.utils.FileUtils;
import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * DeviceInfo domain
 */
public class DeviceInfo2 {

    private static final String KEY_OPTYPE = "optype";
    private static final String KEY_SN = "sn";
    private static final String KEY_IMEI = "IMEI";
    private static final String KEY_LIBTYPE = "libtype";
    private static final String KEY_SOFTWARE_LIST = "software_list";
    private static final String KEY_ROM_VERSION = "rom_version";
    private static final String KEY_ROM_ID = "rom_id";
    private static final String KEY_GPS_INFO = "gps_info";
    private static final String KEY_CELL_INFO = "cell_info";
    private static final String KEY_WIFI_MAC = "wifi_mac";
    private static final String KEY_EXTENDED = "extended";
    private static final String KEY_DEVICE_INFO_3RD = "device_info_3rd";

    private static final String KEY_MANUFACTURER = "manufacturer";
    private static final String KEY_MODEL = "model";
    private static final String KEY_CAPACITY = "capacity";

    private static final String KEY_AUTHFILE_HASH = "authfile_hash";
    private static final String KEY_AUTHFILE_VALID = "authfile_valid";
    private static final String KEY_AUTHFILE_SUPPLIER = "authfile_supplier";


    //the data map
    private Map<String, String> infoMap = new HashMap<>(11);


    public void setAuthfileHash(String authfile_hash) {
        infoMap.put(KEY_AUTHFILE_HASH, authfile_hash);
    }

    public String getAuthfileHash() {
        return infoMap.get(KEY_AUTHFILE_HASH);
    }


    public void setAuthfileValid(String authfileValid) {
        infoMap.put(KEY_AUTHFILE_VALID, authfileValid);
    }

    public String getAuthfileValid() {
        return infoMap.get(KEY_AUTHFILE_VALID);
    }


    public void setAuthfileSupplier(String authfile_supplier) {
        infoMap.put(KEY_AUTHFILE_SUPPLIER, authfile_supplier);
    }

    public String getAuthfileSupplier() {
        return infoMap.get(KEY_AUTHFILE_SUPPLIER);
    }


    public String getCapacity() {
        return infoMap.get(KEY_CAPACITY);
    }

    public void setCapacity(String mCapacity) {
        infoMap.put(KEY_CAPACITY, mCapacity);
    }

    public String getManufacturer() {
        return infoMap.get(KEY_MANUFACTURER);
    }

    public void setManufacturer(String mManufacturer) {
        infoMap.put(KEY_MANUFACTURER, mManufacturer);
    }

    public String getModel() {
        return infoMap.get(KEY_MODEL);
    }

    public void setModel(String mModel) {
        infoMap.put(KEY_MODEL, mModel);
    }


    public String getOperationType() {
        return infoMap.get(KEY_OPTYPE);
    }

    public void setOperationType(String operationType) {
        infoMap.put(KEY_OPTYPE, operationType);
    }

    /**
     * Reads the same key as getOperationType.
     */
    public String getOpType() {
        return infoMap.get(KEY_OPTYPE);
    }

    public void setSerialNumber(String serialNumber) {
        infoMap.put(KEY_SN, serialNumber);
    }

    public String getImei() {
        return infoMap.get(KEY_IMEI);
    }

    public void setImei(String imei) {
        infoMap.put(KEY_IMEI, imei);
    }

    public String getLibType() {
        return infoMap.get(KEY_LIBTYPE);
    }

    public void setLibType(String libType) {
        infoMap.put(KEY_LIBTYPE, libType);
    }

    public String getSoftwareList() {
        return infoMap.get(KEY_SOFTWARE_LIST);
    }

    public void setSoftwareList(String softwareList) {
        infoMap.put(KEY_SOFTWARE_LIST, softwareList);
    }

    public String getRomVersion() {
        return infoMap.get(KEY_ROM_VERSION);
    }

    public void setRomVersion(String romVersion) {
        infoMap.put(KEY_ROM_VERSION, romVersion);
    }

    public String getRomId() {
        return infoMap.get(KEY_ROM_ID);
    }

    public void setRomId(String romId) {
        // Upper-cases the id, e.g. ums is stored as UMS; a null argument throws
        // NullPointerException.
        infoMap.put(KEY_ROM_ID, romId.toUpperCase());
    }

    public String getGpsInfo() {
        return infoMap.get(KEY_GPS_INFO);
    }

    public void setGpsInfo(String gpsInfo) {
        infoMap.put(KEY_GPS_INFO, gpsInfo);
    }

    public String getCellInfo() {
        return infoMap.get(KEY_CELL_INFO);
    }

    public void setCellInfo(String cellInfo) {
        infoMap.put(KEY_CELL_INFO, cellInfo);
    }

    public String getWifiMac() {
        return infoMap.get(KEY_WIFI_MAC);
    }

    public void setWifiMac(String wifiMac) {
        infoMap.put(KEY_WIFI_MAC, wifiMac);
    }

    public String getExtended() {
        return infoMap.get(KEY_EXTENDED);
    }

    public void setExtended(String mExtended) {
        infoMap.put(KEY_EXTENDED, mExtended);
    }

    public String getDeviceInfo3rd() {
        return infoMap.get(KEY_DEVICE_INFO_3RD);
    }

    public void setDeviceInfo3rd(String mDeviceInfo3rd) {
        infoMap.put(KEY_DEVICE_INFO_3RD, mDeviceInfo3rd);
    }

    public String toFormString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : infoMap.entrySet()) {
            // Each entry becomes key=value followed by CRLF; a null value prints as the text null.
            sb.append(e.getKey()).append("=").append(e.getValue()).append("\r\n");
        }
        Log.d("获取请求体：", sb.toString());
        return sb.toString();
    }

    public String toJsonString() {
        // Serializes the whole map as one flat JSON object.
        return new JSONObject(infoMap).toString();
    }

    public static DeviceInfo2 createDeviceInfo(Context context) {
        DeviceInfo2 deviceInfo = new DeviceInfo2();

        new TerminalMessage();
        // Set before the try, so the operation type is present even if every later step fails.
        deviceInfo.setOperationType("3");
        // All steps share one try: the first one that throws skips all the later ones, and the
        // partly filled object is still returned.
        try {
            deviceInfo.setSerialNumber(TerminalManager.getInstance().getSN());
            deviceInfo.setImei(readImei(context));
            deviceInfo.setSoftwareList(getInstalledPackageNames(context));
            deviceInfo.setRomVersion(Build.DISPLAY);
            deviceInfo.setRomId(getUmsBranch());
            deviceInfo.setGpsInfo(getLastLocation(context));
            deviceInfo.setCellInfo(getOperatorCellInfo(context));
            deviceInfo.setWifiMac(getWifiMacAddress(context));
            deviceInfo.setExtended("1.0.1");
            deviceInfo.setModel(Build.MODEL);
            deviceInfo.setManufacturer("Acme");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceInfo;
    }

    private static String getUmsBranch() {
        String branch = "";

        // Two exact display ids, compared ignoring case, map to JSUMS. Otherwise the dedicated
        // branch property is used, and if that is empty the last space-separated word of the
        // display id is used instead, e.g. V2.0 UMS gives UMS. An empty display id gives an empty
        // branch, since splitting an empty string yields one empty part.
        String display = CommonHelper.getprop("ro.build.display.id", "");
        if ("V1.1.1.201806011031 UMS".equalsIgnoreCase(display)
                || "V1.1.1.201806060904 UMS".equalsIgnoreCase(display)) {
            branch = "JSUMS";
        } else {
            branch = CommonHelper.getprop("ro.build.umsbranch.id", "");

            if (StringUtil.isEmpty(branch)) {
                String[] parts = display.split(" ");

                if (parts != null && parts.length > 0) {
                    branch = parts[parts.length - 1];
                }
            }

        }

        return branch;
    }

    /**
     * Loads TelephonyManager by name, builds it through a constructor that takes a Context and
     * calls getImei reflectively. Any exception along the way is caught and gives an empty string.
     * getImei is invoked twice: once for the log and once for the returned value.
     */
    public static String readImei(Context ct) {
        try {
            Class<?> telephonyManager = Class.forName("android.telephony.TelephonyManager");
            Log.d("TEST", "Class = " + telephonyManager.getName());

            Object telephonyManagerObjs = telephonyManager.getConstructor(Context.class).newInstance(ct);
            Log.d("TEST", "Object = " + telephonyManagerObjs);

            Method getImei = telephonyManager.getDeclaredMethod("getImei");
            Log.d("TEST", "getImei = " + getImei.invoke(telephonyManagerObjs));
            return (String) getImei.invoke(telephonyManagerObjs);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Serial, IMEI, MAC, ROM id and the third-party field are fixed literals, while the package
     * list, location and cell info still come from the device; unlike createDeviceInfo, nothing
     * here is inside a try.
     */
    public static DeviceInfo2 createTestInfo(Context context) {
        DeviceInfo2 deviceInfo = new DeviceInfo2();
        deviceInfo.setOperationType("3");
        deviceInfo.setSerialNumber("122420");
        deviceInfo.setImei("861163315249353");
        deviceInfo.setLibType("1");
        deviceInfo.setSoftwareList(getInstalledPackageNames(context));
        deviceInfo.setRomVersion(Build.DISPLAY);
        deviceInfo.setRomId("ums");
        deviceInfo.setGpsInfo(getLastLocation(context));
        deviceInfo.setCellInfo(getOperatorCellInfo(context));
        deviceInfo.setWifiMac("7C:91:22:E2:23:C7");
        deviceInfo.setExtended("");
        deviceInfo.setDeviceInfo3rd("dsfasdfadsfa");
        return deviceInfo;
    }

    /**
     * Joins package names with commas and no trailing comma, e.g. packages a, b, c give a,b,c; an
     * empty list gives an empty string.
     */
    private static String getInstalledPackageNames(Context context) {
        StringBuilder result = new StringBuilder();

        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
        int packageSize = packageInfoList.size();
        for (int i = 0; i < packageSize; i++) {
            result.append(packageInfoList.get(i).packageName);
            if (i != packageSize - 1)
                result.append(",");
        }
        return result.toString();
    }

    /**
     * libType and extended overwrite what createDeviceInfo set, so the extended value passed here
     * replaces the one written there.
     */
    public static DeviceInfo2 createDeviceInfoWithLib(Context context, String libType, String extended) {
        DeviceInfo2 deviceInfo2 = createDeviceInfo(context);
        deviceInfo2.setLibType(libType);
        deviceInfo2.setExtended(extended);
        return deviceInfo2;
    }

    /**
     * Uses only the GPS provider's cached fix and never asks for a new one. The result looks like
     * [31.2],[121.5]; both a missing service and a missing fix give [],[].
     */
    private static String getLastLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getApplicationContext().
                getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                return "[" + location.getLatitude() + "],[" + location.getLongitude() + "]";
            } else {
                //ERROR: location is null
                return "[],[]";
            }
        }
        return "[],[]";
    }

    /**
     * Get current cell info as "mcc.mnc.sid.bid"
     */
    private static String getOperatorCellInfo(Context context) {
        // The result is mcc.mnc.sid.bid, with 0 for any part not obtained, e.g. no ready SIM gives
        // 0.0.0.0.
        int mcc, mnc;
        int bid = 0, sid = 0;

        TelephonyManager tm = (TelephonyManager) context.getApplicationContext().
                getSystemService(Context.TELEPHONY_SERVICE);
        mcc = 0;
        mnc = 0;
        if (tm != null) {
            try {
                if (isSimReady(tm)) {
                    String operator = tm.getNetworkOperator();
                    // The first three characters of the operator string are the mcc and the rest
                    // the mnc, each parsed as an integer, e.g. 12345 gives mcc 123 and mnc 45.
                    mcc = Integer.parseInt(operator.substring(0, 3));
                    mnc = Integer.parseInt(operator.substring(3));
                    CarrierType carrierType = getCarrierType(context);
                    // For the CM and UNI types the sid and bid are the LAC and cell id; for UIM
                    // they are the network id and base station id; UNKOWN leaves both at 0.
                    if (carrierType == CarrierType.CM || carrierType == CarrierType.UNI) {
                        GsmCellLocation gsmCellLocation = (GsmCellLocation) tm.getCellLocation();
                        sid = gsmCellLocation.getLac();
                        bid = gsmCellLocation.getCid();

                    } else if (carrierType == CarrierType.UIM) {
                        CdmaCellLocation cdmacellLocation = (CdmaCellLocation) tm.getCellLocation();
                        sid = cdmacellLocation.getNetworkId();
                        bid = cdmacellLocation.getBaseStationId();
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a short operator string or a cell location of the other
                // kind causing a ClassCastException, is appended to the error file and keeps the
                // values parsed so far, e.g. mcc and mnc set while sid and bid stay 0.
                writeErrorLog(e.getMessage());
                e.printStackTrace();
            }
        }

        return mcc + "." + mnc + "." + sid + "." + bid;
    }

    private static void writeErrorLog(String error) {
        // Appends one timestamped line per error, so the file grows with each failure.
        FileUtils.writeFileFromString("/sdcard/interface.txt", DateUtil.getCurDateStr() + ":" + error + "\n", true);
    }

    private static boolean isSimReady(TelephonyManager telephonyManager) {
        int simState = telephonyManager.getSimState();

        if (simState == TelephonyManager.SIM_STATE_READY) {
            return true;
        } else {
            return false;
        }
    }


    public enum CarrierType {
        UNI,
        CM,
        UIM,
        UNKOWN;

        /**
         * Enum.valueOf needs an exact, case-sensitive constant name; any other name, e.g. cm,
         * throws IllegalArgumentException.
         */
        public static CarrierType fromName(String name) {
            return Enum.valueOf(CarrierType.class, name);
        }

        public static CarrierType[] getAll() {
            return values().clone();
        }
    }

    //服务类型
    private static CarrierType getCarrierType(Context context) {
        // Classifies the IMSI by its first five digits against fixed prefix lists; a null or empty
        // IMSI, or any prefix not listed, gives UNKOWN. Exceptions here, such as a missing
        // permission, propagate to getOperatorCellInfo's catch.
        String imsi = ((TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
        if (!TextUtils.isEmpty(imsi)) {
            if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007") || imsi.startsWith("46020")) {
                return CarrierType.CM;
            } else if (imsi.startsWith("46001") || imsi.startsWith("46006") || imsi.startsWith("46009")) {
                return CarrierType.UNI;
            } else if (imsi.startsWith("46003") || imsi.startsWith("46005") || imsi.startsWith("46011")) {
                return CarrierType.UIM;
            }
        }
        return CarrierType.UNKOWN;
    }

    private static String getWifiMacAddress(Context context) {
        String macSerial = "";
        // From Android M onward the MAC comes from WifiManager. On older versions it is read from
        // the wlan0 sysfs file and cut to 17 characters, the length of a colon-separated MAC like
        // 00:11:22:33:44:55.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WifiManager manager = (WifiManager) context.getApplicationContext().
                    getSystemService(Context.WIFI_SERVICE);
            if (manager != null) {
                return manager.getConnectionInfo().getMacAddress();
            } else {
                return "";
            }
        }
        try (BufferedReader reader = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"))) {

            StringBuilder response = new StringBuilder();
            char[] buf = new char[1024];
            int length;

            while ((length = reader.read(buf)) != -1) {
                response.append(String.valueOf(buf, 0, length));
            }
            // Content shorter than 17 characters throws here and is caught, leaving the result
            // empty.
            macSerial = response.toString().substring(0, 17);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return macSerial;
    }
}
