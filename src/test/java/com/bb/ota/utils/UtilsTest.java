package com.bb.ota.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fenmevio.common.CryptTools;
import com.fenmevio.common.security.AESTools;
import com.google.gson.Gson;
import com.peltalia.metric.sender.util.DeflateUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import me.ew.rdns.lib.rdm.RdmRecord;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private static final String KEY = "AAECAwQFBgcICQoLDA0ODw==";
    private static final String IV = "EBESExQVFhcYGRobHB0eHw==";
    private static final String TEXT = "OTA 升级 ü";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void md5OfFileAndNullForFolder() throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Utils.fileMD5(file));
        assertNull(MD5Utils.fileMD5(tmp.getRoot()));
        assertFalse(Utils.isSupportTranparentBackground());
    }

    @Test
    public void aesUtilsDecryptsWhatAesToolsEncrypts() {
        String data = AESTools.encryptToBase64(TEXT, KEY, IV);
        assertEquals(TEXT, AESUtils.decryptString(data, KEY, IV));
        assertNull(AESUtils.decryptString(data, "AAECAwQFBgcICQoLDA0ODg==", IV));
        assertEquals(TEXT, AESTools.decryptToString(data, AESTools.decodeBase64UrlSafe(KEY), AESTools.decodeBase64UrlSafe(IV)));
    }

    @Test
    public void cryptToolsRoundTrip() {
        String data = CryptTools.encrypt(TEXT);
        assertFalse(data.isEmpty());
        assertEquals(TEXT, CryptTools.decrypt(data));
        assertEquals("", CryptTools.encrypt(""));
    }

    @Test(timeout = 5000)
    public void deflateRoundTripTruncatedInputEndsAndCorruptInputThrows() throws Exception {
        byte[] compressed = DeflateUtil.compressStr(TEXT + TEXT);
        assertEquals(TEXT + TEXT, DeflateUtil.unCompress(compressed));
        assertTrue(DeflateUtil.unCompress(Arrays.copyOf(compressed, compressed.length / 2)).length() < 2 * TEXT.length());
        assertThrows(IOException.class, () -> DeflateUtil.unCompress(TEXT.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void rdmRecordReadByGson() {
        RdmRecord record = new Gson().fromJson("{\"type\":\"CNAME\",\"payload\":\"p\",\"hostname\":\"h.example\"}", RdmRecord.class);
        assertEquals(RdmRecord.TYPE.CNAME, record.getType());
        assertEquals("p", record.getPayload());
        assertEquals("h.example", record.getHostname());
    }
}
