/*
 * Computes a file's MD5 as a 32-character lowercase hex string by streaming its bytes through a
 * MessageDigest in 10 MB chunks. A null file gives an empty string, as does a missing algorithm,
 * an open failure or a read failure, since those are caught and printed.
 */
package com.evretec.smartposapi.systemupdate.util;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RandomAccessFileMd5 {
    
    public static String getFileMd5(File file) {
        RandomAccessFile reader = null;
        String md5Str = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            if (file == null) {
                return md5Str;
            }
            reader = new RandomAccessFile(file, "r"); // 用来读取文件的
            // A fresh 10 MB buffer is allocated on every call, whatever the file size.
            byte[] byteArr = new byte[10485760]; // 每次读10MB文件里的内容
            int len = -1;
            while ((len = reader.read(byteArr)) != -1) {
                // Only the first len bytes are hashed, so a short final read does not mix in stale
                // bytes from the previous chunk.
                digest.update(byteArr, 0, len);
                Log.d("---->",len+"");
            }
            // Signum 1 makes the digest read as a positive number, so toString(16) never yields a
            // minus sign.
            BigInteger bigInt = new BigInteger(1, digest.digest());
            md5Str = bigInt.toString(16);
            // toString(16) drops leading zeros, so a digest starting with 0x0a gives 31 characters
            // and one "0" is prepended here.
            while (md5Str.length() < 32) {
                md5Str = "0" + md5Str;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return md5Str;
    }
}
