/*
 * Compresses a string's UTF-8 bytes with zlib-format Deflater at best compression, and the other
 * method inflates such bytes back to text. Both methods copy output through a 1024-byte buffer
 * into a ByteArrayOutputStream until the codec reports finished.
 */
package com.peltalia.metric.sender.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * 压缩/解压缩工具类
 */
public class DeflateUtil {

    /**
     * 压缩字符串
     */
    public static byte[] compressStr(String data) throws IOException {

        byte[] input = data.getBytes(StandardCharsets.UTF_8);
        Deflater compresser = new Deflater(Deflater.BEST_COMPRESSION);
        compresser.setInput(input);
        // Without finish(), finished() never turns true and the loop below would not end.
        compresser.finish();
        byte[] output = new byte[1024];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while (!compresser.finished()) {
            int compressedDataLength = compresser.deflate(output);
            bos.write(output, 0, compressedDataLength);
        }
        compresser.end();
        bos.close();
        return bos.toByteArray();

    }

    /**
     * 解压缩
     */
    public static String unCompress(byte[] input) throws IOException {

        Inflater decompresser = new Inflater();
        decompresser.setInput(input);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try {
            while (!decompresser.finished()) {
                int len = decompresser.inflate(buf);
                // A zero return means the input ran out before the stream ended, as with truncated
                // data. The loop then stops and returns the text decoded so far.
                if (len == 0) {
                    break;
                }
                bos.write(buf, 0, len);
            }
        } catch (Exception e) {
            // Corrupt data raises DataFormatException, which is rethrown wrapped as IOException.
            throw new IOException(e);
        } finally {
            decompresser.end();
            bos.close();
        }
        return bos.toString("UTF-8");

    }

}
