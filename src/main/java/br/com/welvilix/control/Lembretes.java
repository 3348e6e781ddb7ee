package br.com.welvilix.control;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives both daily alarms: slot 0 for due bills at 9, slot 1 for the evening reminder to log
 * earnings at 19.
 */
public final class Lembretes extends BroadcastReceiver {
    static final String ACTION = "br.com.welvilix.LEMBRETES";

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("lembretes", Context.MODE_PRIVATE);
    }

    private static NotificationManager notificationManager(Context c) {
        return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static void channel(Context c) {
        NotificationChannel ch = new NotificationChannel(ReminderLogic.CHANNEL_ID, ReminderLogic.CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("Contas cadastradas vencendo amanhã e lembrete de registrar os ganhos.");
        notificationManager(c).createNotificationChannel(ch);
    }

    static boolean permitted(Context c) {
        channel(c);
        NotificationChannel ch = notificationManager(c).getNotificationChannel(ReminderLogic.CHANNEL_ID);
        // Posting requires the runtime permission on API 33 and above, app notifications enabled,
        // and the channel not blocked by the user.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)
                && notificationManager(c).areNotificationsEnabled() && ch != null
                && ch.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    private static PendingIntent alarm(Context c, int slot) {
        // Request code 830 plus the slot keeps one PendingIntent per slot, so cancel and re-set
        // replace that slot's alarm instead of stacking copies.
        return PendingIntent.getBroadcast(c, 830 + slot,
                new Intent(c, Lembretes.class).setAction(ACTION).putExtra("slot", slot),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void schedule(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        am.cancel(alarm(c, 0));
        am.cancel(alarm(c, 1));
        // setAndAllowWhileIdle fires once only; onReceive reschedules both slots each time so the
        // reminders repeat daily.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ReminderLogic.nextAt(now, ReminderLogic.MORNING_HOUR), alarm(c, 0));
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ReminderLogic.nextAt(now, ReminderLogic.EVENING_HOUR), alarm(c, 1));
    }

    static void markOpen(Context c) {
        // Opening the app resets the idle streak and removes any visible evening reminder (id
        // 851).
        prefs(c).edit().putLong("lastOpen", System.currentTimeMillis()).putInt("idleStreak", 0).apply();
        notificationManager(c).cancel(851);
        schedule(c);
    }

    static void sync(Context c, JSONObject root) {
        JSONArray input = root.optJSONArray("bills");
        JSONArray stored = new JSONArray();
        // At most 200 bills with a valid date are kept; bad entries are skipped without counting
        // toward the limit.
        if (input != null) for (int i = 0; i < input.length() && stored.length() < 200; i++) {
            JSONObject bill = input.optJSONObject(i);
            if (bill == null) continue;
            String date = bill.optString("date", "");
            if (!ReminderLogic.validDate(date)) continue;
            try {
                stored.put(new JSONObject()
                        .put("key", bill.optString("key", "").substring(0, Math.min(120, bill.optString("key", "").length())))
                        .put("nome", ReminderLogic.clean(bill.optString("nome", "")))
                        .put("cents", Math.max(0, Math.min(100_000_000L, bill.optLong("valorCents", 0))))
                        .put("date", date).put("paid", bill.optBoolean("paid", false)));
            } catch (JSONException ignored) { }
        }
        prefs(c).edit().putString("bills", stored.toString()).apply();
        schedule(c);
    }

    private static void show(Context c, int id, String title, String body) {
        if (!permitted(c)) return;
        Intent open = new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(c, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Bitmap logo = BitmapFactory.decodeResource(c.getResources(), R.drawable.welvilix_logo_large);
        notificationManager(c).notify(id, new Notification.Builder(c, ReminderLogic.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_welvilix).setColor(0xFF0A0A0A).setLargeIcon(logo)
                .setContentTitle(title).setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body)).setContentIntent(pi)
                .setAutoCancel(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_REMINDER)
                .build());
    }

    static void morning(Context c, long now) {
        SharedPreferences p = prefs(c);
        String today = ReminderLogic.today(now);
        Set<String> done = new HashSet<>();
        for (String old : p.getStringSet("done", new HashSet<>())) {
            // Done markers start with a yyyy-MM-dd-style day; markers older than today, or too
            // short to hold one, are dropped so the set doesn't grow forever.
            if (old.length() < 10 || old.substring(0, 10).compareTo(today) < 0) continue;
            done.add(old);
        }
        try {
            JSONArray bills = new JSONArray(p.getString("bills", "[]"));
            for (int i = 0; i < bills.length(); i++) {
                JSONObject b = bills.getJSONObject(i);
                String date = b.getString("date");
                String id = date + "|bill|" + b.optString("key");
                // The done set stops a repeat notification for the same bill on the same day if
                // the alarm fires more than once.
                if (!ReminderLogic.billDue(date, b.optBoolean("paid"), today) || done.contains(id)) continue;
                // Ids 900..1923 come from the low 10 hash bits; collisions just replace a
                // notification.
                show(c, 900 + (id.hashCode() & 0x3FF), ReminderLogic.BILL_TITLE,
                        ReminderLogic.billText(b.optString("nome"), b.optLong("cents")));
                done.add(id);
            }
        } catch (JSONException ignored) { }
        // Saved even after a JSON error, which keeps the pruned set and any ids already shown.
        p.edit().putStringSet("done", done).apply();
    }

    static void evening(Context c, long now) {
        SharedPreferences p = prefs(c);
        if (!ReminderLogic.idleDue(p.getLong("lastOpen", 0), now, p.getString("lastIdleDay", ""),
                p.getInt("idleStreak", 0))) return;
        show(c, 851, ReminderLogic.IDLE_TITLE, ReminderLogic.IDLE_TEXT);
        // The streak counts evenings reminded without an app open; idleDue decides how it limits
        // further reminders.
        p.edit().putString("lastIdleDay", ReminderLogic.today(now)).putInt("idleStreak",
                p.getInt("idleStreak", 0) + 1).apply();
    }

    /** Indisponível neste APK. */
    static void test(Context c) {
        throw new IllegalStateException("Teste disponível somente no APK de prévia.");
    }

    @Override public void onReceive(Context c, Intent intent) {
        if (ACTION.equals(intent.getAction())) {
            long now = System.currentTimeMillis();
            try {
                // A failure in either handler is swallowed so the rescheduling below still runs.
                if (intent.getIntExtra("slot", 0) == 0) morning(c, now); else evening(c, now);
            } catch (Exception ignored) { }
        }
        schedule(c);
    }
}
