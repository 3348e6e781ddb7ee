/*
 * Records the camera into a chain of MP4 segments as a foreground service with a stop action in
 * its notification. The first start command reads the front, segment, limit and quality extras,
 * marks the camera active in the "driver" preferences and queues open on a worker thread. open
 * picks a lens and a size and opens the device, then record builds a MediaRecorder and a capture
 * session that feeds its surface. A timer on the same worker closes each segment with finishFile
 * and calls record again. Errors go through fail, which stores a message and stops the service,
 * and onDestroy queues the final teardown on the worker.
 */
package br.com.welvilix.control;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Size;
import android.view.Surface;

import java.io.File;
import java.util.Collections;

/**
 * Grava a viagem em segmentos usando MediaRecorder em modo Surface.
 * Em Android 10+, o serviço escreve somente por descritor obtido no MediaStore,
 * diretamente na coleção de vídeos; em versões anteriores, no diretório Movies do app.
 */
public class CameraService extends Service {
    /**
     * Camera callbacks, the segment timer, the time limit and the teardown all run on this
     * worker's looper.
     */
    private HandlerThread worker; private Handler handler;
    private CameraDevice camera; private CameraCaptureSession session; private MediaRecorder recorder;
    private ParcelFileDescriptor descriptor; private Uri currentUri;
    /**
     * stopping is set only in onDestroy and makes late callbacks and timers back off. started
     * makes sure only the first start command is acted on.
     */
    private boolean stopping = false, front = false, started = false;
    /**
     * These are defaults only. onStartCommand overwrites all four from the intent extras, and
     * quality may become null there.
     */
    private int segment = 5, limit = 60; private String quality = "medium";
    private String cameraId; private Size size;

    @Override public void onCreate(){
        super.onCreate(); worker = new HandlerThread("WelvilixCamera"); worker.start(); handler = new Handler(worker.getLooper());
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("camera", "Gravação da viagem", NotificationManager.IMPORTANCE_LOW));
        Intent stop = new Intent(this, CameraService.class).setAction("STOP");
        Notification.Builder builder = new Notification.Builder(this, "camera").setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle("Welvilix está gravando a viagem")
                .setContentText("Vídeos ficam no aparelho. Toque em parar para encerrar.")
                .setOngoing(true).addAction(new Notification.Action.Builder(android.R.drawable.ic_media_pause, "Parar", PendingIntent.getService(this, 1, stop, PendingIntent.FLAG_IMMUTABLE)).build());
        // Becomes a foreground service as soon as it is created, before any start command, with
        // the stop action built above.
        startForeground(7, builder.build());
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId){
        // The notification's "Parar" action sends the STOP intent here, so a tap ends the service
        // the same way a missing intent does.
        if(intent == null || "STOP".equals(intent.getAction())){ stopSelf(); return START_NOT_STICKY; }
        // A second start once one was taken is ignored, even while the camera is still opening, so
        // extras from later intents never change a recording in progress.
        if(started) return START_NOT_STICKY;
        started = true;
        front = intent.getBooleanExtra("front", false); segment = intent.getIntExtra("segment", 5);
        limit = intent.getIntExtra("limit", 60); quality = intent.getStringExtra("quality");
        getSharedPreferences("driver", MODE_PRIVATE).edit().putBoolean("cameraActive", true).putString("cameraError", "").apply();
        // The limit is in minutes. The default 60 gives 3,600,000 ms, after which the service
        // stops no matter how many segments have been written. onDestroy removes this timer if the
        // service ends first.
        handler.post(this::open); handler.postDelayed(() -> stopSelf(), limit * 60_000L); return START_NOT_STICKY;
    }

    @SuppressLint("MissingPermission")
    private void open(){
        try {
            // Every failure in this method is thrown so that the catch below passes its message to
            // fail.
            if(checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) throw new Exception("Câmera sem permissão");
            CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
            for(String id : manager.getCameraIdList()){
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // Lenses that report no facing are skipped. Because of the break, the first lens
                // that faces the requested way is used.
                if(facing == null || facing != (front ? CameraMetadata.LENS_FACING_FRONT : CameraMetadata.LENS_FACING_BACK)) continue;
                cameraId = id;
                Size[] sizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(MediaRecorder.class);
                // Any quality other than "high" or "low", including a null extra, asks for width
                // 1280.
                int wanted = "high".equals(quality) ? 1920 : "low".equals(quality) ? 640 : 1280;
                // This keeps the widest size that is not above wanted, and a current size above
                // wanted is always replaced. With wanted 1280 and sizes 1920, 1280, 640, it moves
                // from 1920 to 1280 and keeps 1280. If every size is wider than wanted, the last
                // one listed is kept.
                size = sizes[0]; for(Size candidate : sizes) if(candidate.getWidth() <= wanted && candidate.getWidth() > size.getWidth() || size.getWidth() > wanted) size = candidate;
                break;
            }
            // cameraId stays null only when no lens faced the requested way.
            if(cameraId == null) throw new Exception("Lente indisponível");
            // The open callback has a handler of its own on the worker, so teardown's purge of
            // pending work cannot drop it; one that lands after teardown closes the device itself.
            manager.openCamera(cameraId, new CameraDevice.StateCallback(){
                // If teardown already began, the late device is closed here because nothing else
                // would close it.
                @Override public void onOpened(CameraDevice opened){ if(stopping){ opened.close(); return; } camera = opened; record(); }
                // A lost device ends the service without storing an error message. onError instead
                // stores the code through fail.
                @Override public void onDisconnected(CameraDevice opened){ opened.close(); stopSelf(); }
                @Override public void onError(CameraDevice opened, int error){ opened.close(); fail("Erro da câmera " + error); }
            }, new Handler(worker.getLooper()));
        } catch(Exception e){ fail(e.getMessage()); }
    }

    @SuppressWarnings("deprecation")
    private void record(){
        // A segment rollover that fires after stopping, or before a device is held, does nothing.
        if(stopping || camera == null) return;
        try {
            // The millisecond timestamp gives each segment its own file name.
            String name = "welvilix-" + System.currentTimeMillis() + ".mp4";
            recorder = new MediaRecorder();
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE); recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // On API 29+ the file goes to the shared Movies/Welvilix collection through a
            // MediaStore descriptor, marked pending so other apps do not see it half written.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                ContentValues values = new ContentValues(); values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Welvilix");
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                currentUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                // The descriptor is kept in a field so that finishFile can close it after the
                // recorder has stopped.
                descriptor = getContentResolver().openFileDescriptor(currentUri, "w"); recorder.setOutputFile(descriptor.getFileDescriptor());
            } else recorder.setOutputFile(new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), name).toString());
            // Widths of 1280 and up get 4 Mbit/s. A 640-wide size gets 1.5 Mbit/s.
            recorder.setVideoEncodingBitRate(size.getWidth() >= 1280 ? 4_000_000 : 1_500_000); recorder.setVideoFrameRate(30);
            recorder.setVideoSize(size.getWidth(), size.getHeight());
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // MediaRecorder gives out its input surface only after prepare, so this must come
            // before getSurface.
            recorder.prepare();
            Surface surface = recorder.getSurface();
            CaptureRequest.Builder repeat = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            repeat.addTarget(surface);
            camera.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback(){
                @Override public void onConfigured(CameraCaptureSession configured){
                    // The session is stored even while stopping, so the teardown in finishFile
                    // still closes it.
                    session = configured; if(stopping) return;
                    try{
                        // The rollover delay below is at least one minute: a segment of 0 gives
                        // 60,000 ms and the default 5 gives 300,000 ms.
                        configured.setRepeatingRequest(repeat.build(), null, handler); recorder.start();
                        // Fecha o segmento atual e inicia o próximo
                        handler.postDelayed(() -> { if(!stopping){ finishFile(); record(); } }, Math.max(1, segment) * 60_000L);
                    } catch(Exception e){ fail(e.getMessage()); }
                }
                @Override public void onConfigureFailed(CameraCaptureSession failed){ fail("Não foi possível iniciar a gravação"); }
            }, handler);
        } catch(Exception e){ fail(e.getMessage()); }
    }

    /**
     * Closes the capture session before stopping the recorder, then releases the recorder and
     * closes the descriptor. On API 29+ it then publishes or removes the MediaStore entry.
     */
    private void finishFile(){
        if(session != null){ session.close(); session = null; }
        boolean completed = true;
        // MediaRecorder.stop throws when nothing valid was recorded. That segment is marked
        // incomplete, but the recorder is still reset and released.
        if(recorder != null){ try{ recorder.stop(); }catch(Exception ignored){ completed = false; } recorder.reset(); recorder.release(); recorder = null; }
        if(descriptor != null){ try{ descriptor.close(); }catch(Exception ignored){} descriptor = null; }
        if(currentUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            if(completed){
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Clearing IS_PENDING makes the finished video visible in the shared collection.
                getContentResolver().update(currentUri, done, null, null);
            } else {
                // An incomplete segment's MediaStore entry is deleted rather than published.
                getContentResolver().delete(currentUri, null, null);
            }
            currentUri = null;
        }
    }
    /**
     * A null message, such as from an exception with no text, is stored as a generic failure text.
     */
    private void fail(String message){ getSharedPreferences("driver", MODE_PRIVATE).edit().putString("cameraError", message == null ? "Falha na gravação" : message).apply(); stopSelf(); }

    @Override public void onDestroy(){
        // Clears cameraActive at once, while the files are still closed later on the worker.
        stopping = true; getSharedPreferences("driver", MODE_PRIVATE).edit().putBoolean("cameraActive", false).apply();
        // Drops the queued open, the time limit and the pending rollover, then queues teardown so
        // it runs on the thread that owns the recorder and camera.
        handler.removeCallbacksAndMessages(null); handler.post(() -> {
            finishFile();
            if(camera != null){ camera.close(); camera = null; }
            // quitSafely lets messages already due finish before the worker's looper ends.
            worker.quitSafely();
        });
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent){ return null; }
}
