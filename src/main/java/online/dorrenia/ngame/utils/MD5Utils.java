/*
 * Computes MD5 digests of files and strings, renders them as lowercase hex and compares them with
 * expected hex strings. Each digest call puts a fresh MD5 instance into the shared static field
 * and feeds it the bytes. The 16-byte result then goes to bufferToHex, which writes two characters
 * per byte through appendHexPair, so the output is always 32 characters.
 */
package online.dorrenia.ngame.utils;

import java.io.File;
import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

public class MD5Utils {

    private static MessageDigest messageDigest;
    private static char[] md5Chars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static String getFileMD5String(File file) throws Exception {
        messageDigest = MessageDigest.getInstance("MD5");
        FileInputStream in = new FileInputStream(file);
        try {
            FileChannel ch = in.getChannel();
            // Maps the whole file read-only, from offset 0 to file.length(), so update consumes
            // the file in one call without a manual read loop.
            MappedByteBuffer byteBuffer = ch.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            messageDigest.update(byteBuffer);
        } finally {
            in.close();
        }
        return bufferToHex(messageDigest.digest());
    }

    public static String getStringMD5String(String content) throws Exception {
        messageDigest = MessageDigest.getInstance("MD5");
        // getBytes() uses the platform default charset, so for non-ASCII text the digest depends
        // on that charset.
        messageDigest.update(content.getBytes());
        return bufferToHex(messageDigest.digest());
    }

    /**
     * Returns null instead of throwing when hashing fails.
     */
    public static String getStringMD5(String content) {
        String ret = null;

        try {
            ret = getStringMD5String(content);
        } catch (Exception e) {
        }
        return ret;
    }

    public static boolean check(String text, String md5) throws Exception {
        String tempMd5 = getStringMD5String(text);
        // The comparison is case-sensitive, so the expected value must be lowercase hex; a null
        // md5 gives false.
        if (tempMd5.equals(md5)) {
            return true;
        } else {
            return false;
        }

    }

    public static boolean check(File file, String md5) throws Exception {
        String tempMd5 = getFileMD5String(file);
        if (tempMd5.equals(md5)) {
            return true;
        } else {
            return false;
        }

    }

    private static String bufferToHex(byte bytes[]) {
        return bufferToHex(bytes, 0, bytes.length);

    }

    private static String bufferToHex(byte bytes[], int offset, int length) {
        // Two hex characters per byte, so 2 * length is the exact final length.
        StringBuffer stringBuffer = new StringBuffer(2 * length);
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            appendHexPair(bytes[i], stringBuffer);

        }
        return stringBuffer.toString();

    }

    private static void appendHexPair(byte bt, StringBuffer stringBuffer) {
        // Example: byte 0xAB (-85, widened to 0xFFFFFFAB) masks to 0xA0, shifts to 10 and gives
        // 'a'; the low mask gives 11 and 'b'. The masks keep both indexes within 0..15.
        char c0 = md5Chars[(bt & 0xf0) >> 4];
        char c1 = md5Chars[bt & 0xf];
        stringBuffer.append(c0);
        stringBuffer.append(c1);
    }
}
