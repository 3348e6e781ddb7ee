package br.com.welvilix.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Size;
import android.webkit.WebResourceResponse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private MainActivity activity;
    private MainActivity.Bridge bridge;

    @Before public void open() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (MainActivity.Bridge) shadowOf(activity.web).getJavascriptInterface("Welvilix");
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test public void opensTheBundledPageAndRecordsTheOpen() throws Exception {
        assertEquals(MainActivity.HOME, shadowOf(activity.web).getLastLoadedUrl());
        WebResourceResponse page = activity.serve(Uri.parse(MainActivity.HOME));
        assertEquals("text/html", page.getMimeType());
        assertTrue(WebUpdate.validIndex(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8)));
        assertEquals(404, activity.serve(Uri.parse("https://" + MainActivity.HOST + "/missing.js")).getStatusCode());
        assertNull(activity.serve(Uri.parse("https://welvilix.example/index.html")));
        assertTrue(activity.getSharedPreferences("lembretes", Context.MODE_PRIVATE).getLong("lastOpen", 0) > 0);
        // The floating button's history opens the page on its history section.
        assertEquals(MainActivity.HOME + "#historico", shadowOf(
                Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                        .putExtra(MainActivity.SECTION, "historico")).setup().get().web).getLastLoadedUrl());
    }

    @Test public void copilotControlsReachTheStateAndTheKeepAlive() throws Exception {
        CopilotState state = CopilotService.state(app);
        bridge.copilot("enable");
        assertFalse(state.enabled());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextActivity().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.setupService(CopilotService.class).onServiceConnected();
        assertEquals(CopilotKeepAlive.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("paused", new JSONObject(bridge.copilot("pause")).getString("health"));
        assertTrue(state.paused());
        bridge.copilot("resume");
        assertFalse(state.paused());
        JSONObject off = new JSONObject(bridge.copilot("disable"));
        assertEquals("off", off.getString("health"));
        assertEquals(CopilotKeepAlive.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        bridge.copilot("enable");
        assertTrue(state.enabled());
        assertEquals(CopilotKeepAlive.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        bridge.keepAlive(false);
        assertEquals(CopilotKeepAlive.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("ocr", new JSONObject(bridge.readMode("ocr")).getString("readMode"));

        JSONObject saved = new JSONObject(bridge.settings("{\"minPerKm\":2.5,\"targetPerHour\":-4,\"theme\":\"light\"}"));
        assertEquals(2.5, CopilotService.settings(app).getDouble("minPerKm"), 1e-9);
        assertEquals(0, saved.getDouble("targetPerHour"), 1e-9);
        assertTrue(saved.getBoolean("showRating"));
    }

    @Test public void setupStepsOpenTheirScreens() {
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setModel("Redmi Note 12");
        assertEquals(OemPower.tip("xiaomi"), bridge.setup(SetupGate.BATTERY));
        assertEquals("com.miui.powerkeeper", nextActivity().getComponent().getPackageName());

        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-A546E");
        bridge.setup(SetupGate.BATTERY);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextActivity().getAction());
        bridge.setup(SetupGate.OVERLAY);
        Intent overlay = nextActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());
        bridge.setup(SetupGate.NOTIFICATIONS);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        nextActivity();

        // Autostart tries each screen of the family until one opens, then the app's details.
        shadowOf(app).checkActivities(true);
        ComponentName third = new ComponentName("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(third);
        bridge.setup(SetupGate.AUTOSTART);
        assertEquals(third, nextActivity().getComponent());
        shadowOf(app).checkActivities(false);
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 8");
        assertEquals(OemPower.tip("other"), bridge.setup(SetupGate.AUTOSTART));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextActivity().getAction());

        assertEquals("", bridge.setup("root"));
        assertNull(nextActivity());
    }

    @Test public void billsFromThePageGiveTheMorningAndEveningReminders() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        bridge.bills("{\"bills\":[{\"key\":\"luz\",\"nome\":\"Conta de luz\",\"valorCents\":12345,\"date\":\"2026-03-11\",\"paid\":false},"
                + "{\"key\":\"agua\",\"nome\":\"Água\",\"valorCents\":5000,\"date\":\"2026-03-11\",\"paid\":true},"
                + "{\"key\":\"gas\",\"nome\":\"Gás\",\"valorCents\":5000,\"date\":\"2026-03-12\",\"paid\":false}]}");
        long morning = ZonedDateTime.of(2026, 3, 10, 9, 0, 0, 0, ReminderLogic.SP).toInstant().toEpochMilli();
        Lembretes.morning(app, morning);
        assertEquals(1, shadowOf(nm).size());
        assertEquals("Lembrete: a conta Conta de luz vence amanhã (R$ 123,45).",
                shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
        nm.cancelAll();
        Lembretes.morning(app, morning + 60_000);
        assertEquals(0, shadowOf(nm).size());

        long opened = app.getSharedPreferences("lembretes", Context.MODE_PRIVATE).getLong("lastOpen", 0);
        Lembretes.evening(app, opened + 3_600_000);
        assertEquals(0, shadowOf(nm).size());
        Lembretes.evening(app, opened + ReminderLogic.DAY + 1);
        assertEquals(ReminderLogic.IDLE_TEXT, shadowOf(shadowOf(nm).getNotification(851)).getContentText());

        assertEquals("Teste disponível somente no APK de prévia.", bridge.testReminder());
    }

    @Test public void cameraStartsWithItsOptionsAndStops() throws Exception {
        bridge.camera("{\"front\":true,\"segment\":3,\"limit\":30,\"quality\":\"high\"}");
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(MainActivity.REQUEST_CAMERA, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(CameraService.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getBooleanExtra("front", false));
        assertEquals(3, start.getIntExtra("segment", 0));
        assertEquals(30, start.getIntExtra("limit", 0));
        assertEquals("high", start.getStringExtra("quality"));

        CameraService camera = Robolectric.buildService(CameraService.class, start).create().startCommand(0, 1).get();
        assertTrue(new JSONObject(bridge.status()).getBoolean("cameraActive"));
        bridge.stopCamera();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("STOP", stop.getAction());
        camera.onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(camera).isStoppedBySelf());
    }

    @Test public void cameraStoppedWhileOpeningClosesTheDevice() throws Exception {
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1280, 720)).build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ServiceController<CameraService> service = Robolectric.buildService(CameraService.class,
                new Intent(app, CameraService.class).putExtra("limit", 30)).create();
        Looper worker = ((Handler) ReflectionHelpers.getField(service.get(), "handler")).getLooper();
        shadowOf(worker).pause();
        service.startCommand(0, 1);
        shadowOf(worker).runOneTask(); // open(): the device's open callback is now queued
        service.destroy();             // the user stops before that callback runs
        shadowOf(worker).unPause();
        worker.getThread().join(5_000);
        CameraDevice device = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        assertThrows(IllegalStateException.class, () -> device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD));
    }

    @Test public void externalPagesOpenOnlyOverHttps() {
        bridge.open("https://welvilix.example/privacidade");
        Intent page = nextActivity();
        assertEquals(ExternalPageActivity.class.getName(), page.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(ExternalPageActivity.class, page).setup().get().isFinishing());
        bridge.open("http://welvilix.example/privacidade");
        assertTrue(Robolectric.buildActivity(ExternalPageActivity.class, nextActivity()).setup().get().isFinishing());
    }
}
