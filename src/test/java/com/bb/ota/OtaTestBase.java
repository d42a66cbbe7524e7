/*
 * Base for Robolectric tests of the OTA service. Before each test it clears the OtaDao and
 * DBHelper singletons and the profile flag. It then writes a server folder with profile.txt and a
 * packages directory, starts stubs.OtaServer on that folder and points OTA_URL at it. Tests add
 * packages with addPackage, start OtaService with startService and wait with settle; small helpers
 * read a type's stored task or state.
 */
package com.bb.ota;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.bb.ota.model.DBHelper;
import com.bb.ota.model.EUpdateState;
import com.bb.ota.model.EUpdateType;
import com.bb.ota.model.OtaDao;
import com.bb.ota.model.OtaTask;
import com.bb.ota.service.OtaService;
import com.bb.ota.utils.Constant;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import stubs.OtaServer;

/**
 * Each test gets a new app: the process-wide singletons start anew, and the OTA server stand-in
 * serves a folder of this test's own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class OtaTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected Path folder;
    protected Path packages;
    protected HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Sets each private static instance field back to null by reflection, so the next
        // getInstance() builds a new object for this test's application.
        for (Class<?> type : new Class<?>[]{OtaDao.class, DBHelper.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Reset by hand because a static field outlives a single test.
        Constant.OTA_PROFILE_SYNC_FLAG = false;
        folder = tmp.newFolder("server").toPath();
        packages = Files.createDirectories(folder.resolve("packages"));
        Files.write(folder.resolve("profile.txt"), "SAMPLE_NAME=sample value\n".getBytes(StandardCharsets.UTF_8));
        server = OtaServer.start(0, folder);
        // The URL uses the port the server reports, not the 0 passed at start.
        setting("OTA_URL", "http://127.0.0.1:" + server.getAddress().getPort());
        setting("DCON_PRO_SERVER", "127.0.0.1");
        setting("DCON_PRO_PORT", "9");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    protected static void setting(String name, String value) {
        // commit() writes synchronously, so the value is in place before the service reads it.
        MyApplication.getInstance().getSp().edit().putString(name, value).commit();
    }

    protected void addPackage(EUpdateType type, int version, String method, String content) throws Exception {
        String name = type.getTypeName() + "-" + version + ".bin";
        Files.write(packages.resolve(name), content.getBytes(StandardCharsets.UTF_8));
        // For type typeName and version 3 this writes typeName-3.bin with the content, plus
        // typeName-3.bin.info holding the method line and "en=update 3".
        Files.write(packages.resolve(name + ".info"), ("method=" + method + "\nen=update " + version + "\n").getBytes(StandardCharsets.UTF_8));
    }

    protected static ServiceController<OtaService> startService(String action) {
        // Creates the service and delivers one start command with this action, flags 0 and start
        // id 1.
        return Robolectric.buildService(OtaService.class, new Intent(action)).create().startCommand(0, 1);
    }

    protected static OtaTask task(EUpdateType type) {
        return OtaDao.getInstance().getOtaTask(type);
    }

    protected static EUpdateState state(EUpdateType type) {
        return task(type).getState();
    }

    /** Runs the main looper until done, for 20 s at most. */
    public static void settle(BooleanSupplier done) throws InterruptedException {
        // A wall-clock deadline of 20 s, checked before each round.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("not settled in time", System.currentTimeMillis() < end);
            // Runs everything queued on the main looper, then sleeps 10 ms so that work on other
            // threads can post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
