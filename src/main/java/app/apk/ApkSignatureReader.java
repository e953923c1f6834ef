package app.apk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Reads custom ID-value pairs kept in the APK Signing Block. Every lookup returns "" when a marker
 * or an expected ID is not found.
 */
public abstract class ApkSignatureReader {

    /**
     * 读 Channel
     *
     * @param path apk 路径
     * @return Channel
     */
    public static String readChannel(String path) {
        //Channel
        String channel_pattern = "cnl:";

        // The end-of-central-directory record is taken to be the last 22 bytes of the file. That
        // holds only for an APK whose ZIP comment is empty.
        File file = new File(path);
        // Read [magic - APK Signing Block - central directory - end of central directory]
        byte[] bytes = readReversedBytes(file, file.length() - 22, 4);
        // ZIP fields are little-endian. Reversing the bytes lets ByteBuffer's big-endian getInt
        // read them.
        int magic = ByteBuffer.wrap(bytes).getInt();

        // LE 应该是 0x06054b50
        if (magic != 0x06054b50) {
            // 没有签名信息
            return "";
        }
        // Read [end of central directory]
        bytes = readReversedBytes(file, file.length() - 22 + 16, 4);
        // Offset 16 of the EOCD record holds the start of the central directory. The 16-byte
        // signing block magic must end right there.
        int offset = ByteBuffer.wrap(bytes).getInt();
        bytes = readBytes(file, offset - 16, 16);
        String blockMagic = new String(bytes, StandardCharsets.UTF_8);
        if (!TextUtils.equals(blockMagic, "APK Sig Block 42")) {
            // 没有签名信息
            return "";
        }
        // Read [APK Signing Block]
        offset -= 32;
        bytes = readReversedBytes(file, offset, 8);
        // This value is taken as the block size. Pairs are read from (offset - 32) minus this
        // value.
        long blockSize = ByteBuffer.wrap(bytes).getLong();

        long pairOffset = offset - blockSize;
        //读取 ID-value pair head
        bytes = readBytes(file, pairOffset, 4);
        String id = new String(bytes, StandardCharsets.UTF_8);
        // Only the first 4 bytes are compared, so the pair must begin with the ASCII text "cnl:".
        if (!id.startsWith(channel_pattern)) {
            //没有channel信息
            return "";
        }
        //读取 ID-value pair size
        bytes = readBytes(file, pairOffset += 4, 4);
        // The pair length is read without reversal, so it is big-endian, unlike the ZIP fields.
        int len = ByteBuffer.wrap(bytes).getInt();

        //读取 ID-value pair
        bytes = readBytes(file, pairOffset += 4, len);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * 解析 游戏ID [new]
     */
    public static String readGameId(String path) {
        //Channel
        String channel_pattern = "cnl:";
        //游戏ID
        String gameId_pattern = "sig:";
        //游戏ID [new]
        String gameId_new_pattern = "new:";

        File file = new File(path);
        // Read [magic - APK Signing Block - central directory - end of central directory]
        byte[] bytes = readReversedBytes(file, file.length() - 22, 4);
        int magic = ByteBuffer.wrap(bytes).getInt();

        // LE 应该是 0x06054b50
        if (magic != 0x06054b50) {
            // 没有签名信息
            return "";
        }
        // Read [end of central directory]
        bytes = readReversedBytes(file, file.length() - 22 + 16, 4);
        int offset = ByteBuffer.wrap(bytes).getInt();
        bytes = readBytes(file, offset - 16, 16);
        String blockMagic = new String(bytes, StandardCharsets.UTF_8);
        if (!TextUtils.equals(blockMagic, "APK Sig Block 42")) {
            // 没有签名信息
            return "";
        }
        // Read [APK Signing Block]
        offset -= 32;
        bytes = readReversedBytes(file, offset, 8);
        long blockSize = ByteBuffer.wrap(bytes).getLong();

        // Pairs must appear in the order cnl:, sig:, new:. If one is missing or out of order, the
        // result is "".
        long pairOffset = offset - blockSize;
        //读取 ID-value pair head
        bytes = readBytes(file, pairOffset, 4);
        String id = new String(bytes, StandardCharsets.UTF_8);
        if (!id.startsWith(channel_pattern)) {
            //没有channel信息
            return "";
        }
        //读取 ID-value pair size
        bytes = readBytes(file, pairOffset + 4, 4);
        int len = ByteBuffer.wrap(bytes).getInt();
        // Values are padded to 8-byte multiples. With len 5, the step is 8 + 8, so the next pair
        // starts 16 bytes on.
        pairOffset += 8L + ((len + 7) / 8) * 8;

        //读取 ID-value pair head
        bytes = readBytes(file, pairOffset, 4);
        id = new String(bytes, StandardCharsets.UTF_8);
        if (!id.startsWith(gameId_pattern)) {
            //没有gameId信息
            return "";
        }
        //读取 ID-value pair size
        bytes = readBytes(file, pairOffset + 4, 4);
        len = ByteBuffer.wrap(bytes).getInt();
        pairOffset += 8L + ((len + 7) / 8) * 8;

        //读取 ID-value pair head
        bytes = readBytes(file, pairOffset, 4);
        id = new String(bytes, StandardCharsets.UTF_8);
        if (!id.startsWith(gameId_new_pattern)) {
            //没有gameId信息
            return "";
        }
        //读取 ID-value pair size
        bytes = readBytes(file, pairOffset + 4, 4);
        len = ByteBuffer.wrap(bytes).getInt();

        //读取 ID-value pair
        bytes = readBytes(file, pairOffset + 8, len);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * 读取当前已安装 APK 中的游戏 ID [new]。
     *
     * <p>任何异常都返回空字符串。
     *
     * @return 游戏 ID；读取失败时返回空字符串
     */
    public static String getInstalledGameId(Context context) {
        if (context == null) {
            return "";
        }
        // A RuntimeException from readBytes lands here too, so an unreadable file also yields "".
        try {
            String sourceDir = context.getPackageCodePath();
            // Falls back to ApplicationInfo.sourceDir when the package code path is empty.
            if (TextUtils.isEmpty(sourceDir) && context.getApplicationInfo() != null) {
                sourceDir = context.getApplicationInfo().sourceDir;
            }
            if (TextUtils.isEmpty(sourceDir)) {
                return "";
            }
            return readGameId(sourceDir);
        } catch (Exception e) {
            Log.w("Login", "getInstalledApkGameId failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * Swaps in place. For odd lengths the middle byte stays put, e.g. {1,2,3} becomes {3,2,1}.
     */
    private static void reverseBytes(byte[] bytes) {
        for (int i = 0; i < bytes.length / 2; i++) {
            byte t = bytes[i];
            int oppositeIndex = bytes.length - 1 - i;
            bytes[i] = bytes[oppositeIndex];
            bytes[oppositeIndex] = t;
        }
    }

    private static byte[] readReversedBytes(File file, long skip, int byteCount) {
        byte[] bytes = readBytes(file, skip, byteCount);
        reverseBytes(bytes);
        return bytes;
    }

    /**
     * Opens a new stream on every call. An IOException is rethrown unchecked.
     */
    private static byte[] readBytes(File file, long skip, int byteCount) {
        try {
            FileInputStream fis = new FileInputStream(file);
            fis.skip(skip);
            byte[] bytes = new byte[byteCount];
            fis.read(bytes, 0, byteCount);
            fis.close();
            return bytes;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
