// Stand-in for the terminal's driver-update service app (package com.evretec.updateservice, action
// com.evretec.aidlserver.UpdateService), which can't be had here.
package devices.smartpos;

import android.os.RemoteException;

import com.evretec.aidl.driveupdate.DriveUpdate;
import com.evretec.aidl.driveupdate.DriveUpdateServiceEngine;
import com.evretec.aidl.driveupdate.UpdateInfo;
import com.evretec.aidl.driveupdate.UpdateListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The driver-update service: keeps the terminal's drivers and their versions, and installs a
 * driver package, a zip file holding one file per driver named {@code <name>_<version>.<ext>}
 * (e.g. {@code k21_2.1.0.bin}). The update runs on a thread of its own and reports each step to
 * the client's listener.
 */
public class DriveUpdateServiceApp extends DriveUpdateServiceEngine.Stub {

    private final Map<String, String> drivers = new TreeMap<>();
    private List<UpdateInfo> before;
    private List<UpdateInfo> installed = new ArrayList<>();
    private final Updater updater = new Updater();

    /** @param nameThenVersion the drivers on the terminal when the service starts, as pairs */
    public DriveUpdateServiceApp(String... nameThenVersion) {
        for (int i = 0; i + 1 < nameThenVersion.length; i += 2) {
            drivers.put(nameThenVersion[i], nameThenVersion[i + 1]);
        }
        before = list(drivers);
    }

    @Override
    public DriveUpdate getDriveUpdate() {
        return updater;
    }

    private static List<UpdateInfo> list(Map<String, String> versions) {
        List<UpdateInfo> out = new ArrayList<>();
        for (Map.Entry<String, String> e : versions.entrySet()) {
            out.add(new UpdateInfo(e.getKey(), e.getValue()));
        }
        return out;
    }

    /** The drivers in the package at path, by name; empty when it holds none. */
    private static Map<String, String> readPackage(String path) throws IOException {
        Map<String, String> found = new TreeMap<>();
        try (ZipFile zip = new ZipFile(new File(path))) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String file = new File(entry.getName()).getName();
                int sep = file.indexOf('_');
                int ext = file.lastIndexOf('.');
                if (entry.isDirectory() || sep <= 0 || ext <= sep + 1) {
                    continue;
                }
                found.put(file.substring(0, sep), file.substring(sep + 1, ext));
            }
        }
        return found;
    }

    private class Updater extends DriveUpdate.Stub {

        @Override
        public synchronized List<UpdateInfo> checkUpdateResult() {
            return new ArrayList<>(installed);
        }

        @Override
        public void updatePackage(final String path, final UpdateListener listener) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        install(path, listener);
                    } catch (RemoteException e) {
                        // the client is gone; nothing to tell
                    }
                }
            }, "DriveUpdateService").start();
        }

        private void install(String path, UpdateListener listener) throws RemoteException {
            listener.onProgressMessage("checking " + new File(path).getName());
            Map<String, String> update;
            try {
                update = readPackage(path);
            } catch (IOException e) {
                listener.onEndUpdate(false, "not a driver package: " + path);
                return;
            }
            if (update.isEmpty()) {
                listener.onEndUpdate(false, "no driver in " + path);
                return;
            }
            List<UpdateInfo> done = list(update);
            synchronized (this) {
                before = list(drivers);
                drivers.putAll(update);
                installed = done;
            }
            for (UpdateInfo driver : done) {
                listener.onProgressMessage("installed " + driver.getName() + " " + driver.getVersion());
            }
            listener.onEndUpdate(true, update.size() + " drivers updated");
        }

        @Override
        public synchronized String getTmDriveVer() {
            StringBuilder out = new StringBuilder();
            for (Map.Entry<String, String> e : drivers.entrySet()) {
                out.append(out.length() == 0 ? "" : ";").append(e.getKey()).append('=').append(e.getValue());
            }
            return out.toString();
        }

        @Override
        public synchronized List<UpdateInfo> getTmDriveVerOri() {
            return new ArrayList<>(before);
        }
    }
}
