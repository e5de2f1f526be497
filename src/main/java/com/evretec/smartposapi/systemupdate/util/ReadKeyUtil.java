/*
 * Returns a fixed PEM-formatted public key string, built line by line with a header, Base64 body
 * lines and a footer.
 */
package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;

public class ReadKeyUtil {
	public static String readKey(Context context) {
		try {
			StringBuilder builder = new StringBuilder();
			// Every line except the footer ends with CRLF, so the result has no trailing line
			// break.
			builder.append("-----BEGIN PUBLIC KEY-----\r\n");
			builder.append("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiYyzzKeJQlMhIBCrMSfr\r\n");
			builder.append("Ep8McMP+QCGRBFEHml7w1sLs5mLW0VjNz1MnMM6KG0isaa+LU4DxNFu5hV8S+PpU\r\n");
			builder.append("ZN3pJYSx3znfj83qkgZy4ScqBn0VxrHG3S6H2eyIwGt1blAMHl8vhjz5AYE/GUEW\r\n");
			builder.append("g+w6jF9c+CaKR2mIBYphkyq1viuDGa+nmA2KS9ERwE9afkCv6/N9wrliApNVU37Z\r\n");
			builder.append("92uoNch4pyVGNJb9gO/zrOCQib10jm/bKRW5a20GgahbmMtW6zzolC05/7Io7n4i\r\n");
			builder.append("eFFBlT2q+BB73S3hPxoHeTQegnfcFer85CKYEGE4QmXvRR2Zn9RpMrdGGJKRFYUx\r\n");
			builder.append("8QIDAQAB\r\n");
			builder.append("-----END PUBLIC KEY-----");
			return builder.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
