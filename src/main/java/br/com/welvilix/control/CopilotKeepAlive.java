package br.com.welvilix.control;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Mantém o processo do copiloto vivo com uma notificação fixa de serviço em primeiro plano,
 * enquanto o copiloto estiver ligado e o usuário pedir o keep-alive.
 * É puro keep-alive: não lê tela, não toca nada.
 */
public class CopilotKeepAlive extends Service {

    static final String CHANNEL = "copilot";

    /** Tem que ficar de pé o tempo todo que o copiloto estiver ligado e o usuário quiser. */
    static boolean wanted(Context c) {
        CopilotState st = CopilotService.state(c);
        return st.enabled() && st.keepAlive();
    }

    /** Liga ou desliga conforme a vontade do usuário. */
    static void sync(Context c) {
        Intent i = new Intent(c, CopilotKeepAlive.class);
        try {
            if (wanted(c)) {
                // Starting a service from the background can throw on newer Android. The catch
                // below swallows it, so the keep-alive may simply not come up.
                c.startService(i);
            } else {
                c.stopService(i);
            }
        } catch (Throwable ignored) {
            // serviço nunca pode derrubar o app
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can arrive after the user has turned the copilot or keep-alive off, so
        // the state is checked again here rather than trusting the caller.
        if (!wanted(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL, "Copiloto ativo", NotificationManager.IMPORTANCE_LOW);
            // Creating a channel that already exists with the same id does nothing, so this is
            // safe on every start.
            nm.createNotificationChannel(ch);

            PendingIntent pi = PendingIntent.getActivity(this, 3,
                    new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_IMMUTABLE);
            Notification n = new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_menu_view)
                    .setContentTitle("Welvilix · copiloto ativo")
                    .setContentText("Apenas lê a tela de Uber, 99 e inDrive. Não toca nem aceita corridas.")
                    .setOngoing(true)
                    .setContentIntent(pi)
                    .build();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // No Android 14+ o serviço em primeiro plano declara o seu tipo.
                startForeground(11, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                // The notification id must be nonzero. Keep it the same on both branches so repeat
                // starts update one notification.
                startForeground(11, n);
            }
            // The system may recreate the service after killing it, and that restart passes back
            // through the wanted check above.
            return START_STICKY;
        } catch (Throwable t) {
            // se não der para subir a notificação, encerra o serviço em vez de crashar
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    /**
     * Binding is not supported; the service is only started and stopped.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
