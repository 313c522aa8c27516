/*
 * Computes the MD5 digest of a string and returns it as 32 lowercase hex characters, or an empty
 * string if MD5 is unavailable.
 */
package adapter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    public  String MD5Str(String strInfo) {
        String result= "";

        try {
            // 获得MD5摘要算法的 MessageDigest 对象
            MessageDigest md = MessageDigest.getInstance("MD5");
            // 使用指定的字节更新摘要
            byte[] bytes = strInfo.getBytes();
            // 获得密文
            bytes = md.digest(bytes);

            // 把密文转换成十六进制的字符串形式
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // 获得的密文转换为16进制
                int d = b & 0xFF;
                String hex = Integer.toHexString(d);
                // Pads single digits, e.g. 0x0A becomes "0a", so each byte yields exactly two
                // characters.
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }

            result = sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return result;

    }

}
