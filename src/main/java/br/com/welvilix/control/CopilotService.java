package br.com.welvilix.control;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.accessibility.AccessibilityEvent;

/** Serviço de acessibilidade do copiloto: lê o texto das telas dos apps de corrida. */
public class CopilotService extends AccessibilityService {
    private static Context stateOwner;
    private static CopilotState shared;

    /**
     * One state per process, kept in SharedPreferences "copilot"; a new application context (a
     * new process, or a new test application) gets a new one.
     */
    static synchronized CopilotState state(Context c) {
        Context app = c.getApplicationContext();
        if (shared == null || stateOwner != app) {
            SharedPreferences p = app.getSharedPreferences("copilot", MODE_PRIVATE);
            stateOwner = app;
            shared = new CopilotState(new CopilotState.Store() {
                @Override public boolean getBoolean(String key, boolean def) { return p.getBoolean(key, def); }
                @Override public void putBoolean(String key, boolean value) { p.edit().putBoolean(key, value).apply(); }
                @Override public String getString(String key, String def) { return p.getString(key, def); }
                @Override public void putString(String key, String value) { p.edit().putString(key, value).apply(); }
            });
        }
        return shared;
    }

    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        state(this).onServiceConnected(System.currentTimeMillis());
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}

    @Override public void onInterrupt() {}

    @Override public boolean onUnbind(android.content.Intent intent) {
        state(this).onServiceDisconnected();
        return super.onUnbind(intent);
    }

    @Override public void onDestroy() {
        state(this).onServiceDisconnected();
        super.onDestroy();
    }
}
