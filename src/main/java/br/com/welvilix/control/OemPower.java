/*
 * Maps a device's manufacturer and model strings to a vendor family key, then uses that key to
 * build candidate Intents for vendor settings screens that control auto-start or background
 * battery limits, and to pick a short Portuguese hint for the user. family() produces the key that
 * autostart() and tip() switch on. Keys with no case of their own fall back to an empty list or
 * the default hint. Each family can get several candidate screens, in a fixed order, because
 * nothing here checks which target activity exists on the device.
 */
package br.com.welvilix.control;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class OemPower{
    /**
     * Only static helpers, so instances are never created.
     */
    private OemPower(){}
    /**
     * Null parts become empty strings, and the two parts are joined with a space. Lowercasing with
     * Locale.ROOT keeps matching independent of the device's default locale. The tests run top to
     * bottom and the first match wins, so a string matching several tests gets the earliest key.
     * For example, a null manufacturer and model "Redmi Note" give " redmi note", which returns at
     * the first test.
     */
    static String family(String manufacturer,String model){
        String s=((manufacturer==null?"":manufacturer)+" "+(model==null?"":model)).toLowerCase(Locale.ROOT);
        if(s.contains("xiaomi")||s.contains("redmi")||s.contains("poco"))return "xiaomi";
        if(s.contains("samsung"))return "samsung";
        if(s.contains("huawei")||s.contains("honor"))return "huawei";
        if(s.contains("oneplus"))return "oneplus";
        if(s.contains("realme"))return "realme";
        if(s.contains("oppo"))return "oppo";
        if(s.contains("vivo")||s.contains("iqoo"))return "vivo";
        if(s.contains("motorola")||s.contains("lenovo"))return "motorola";
        if(s.contains("asus"))return "asus";
        if(s.contains("lge")||s.contains("lg"))return "lg";
        if(s.contains("meizu"))return "meizu";
        if(s.contains("nokia")||s.contains("hmd"))return "nokia";
        if(s.contains("tecno")||s.contains("infinix")||s.contains("itel")||s.contains("transsion"))return "transsion";
        // No test matched. autostart() has no case for this key, so it returns an empty list, and
        // tip() returns its default text.
        return "other";
    }
    /**
     * Explicit component Intent with FLAG_ACTIVITY_NEW_TASK, which Android needs when the activity
     * is started from a context that is not an Activity.
     */
    private static Intent component(String packageName,String className){
        return new Intent().setComponent(new ComponentName(packageName,className)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    /**
     * Returns a new mutable list that is empty for any key without a case, including "other". The
     * switch has no default branch. A null family throws NullPointerException, because a switch on
     * a String dereferences it.
     */
    static List<Intent> autostart(String family){
        List<Intent> intents=new ArrayList<>();
        switch(family){
            case "xiaomi":
                intents.add(component("com.miui.securitycenter","com.miui.permcenter.autostart.AutoStartManagementActivity"));
                // Resolved by action and category instead of a fixed component, as a second
                // candidate after the explicit screen.
                intents.add(new Intent("miui.intent.action.OP_AUTO_START").addCategory(Intent.CATEGORY_DEFAULT));
                break;
            case "samsung":
                intents.add(component("com.samsung.android.lool","com.samsung.android.sm.battery.ui.BatteryActivity"));
                intents.add(component("com.samsung.android.lool","com.samsung.android.sm.ui.battery.BatteryActivity"));
                intents.add(component("com.samsung.android.sm","com.samsung.android.sm.ui.battery.BatteryActivity"));
                break;
            case "huawei":
                intents.add(component("com.huawei.systemmanager","com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
                intents.add(component("com.huawei.systemmanager","com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"));
                intents.add(component("com.huawei.systemmanager","com.huawei.systemmanager.optimize.process.ProtectActivity"));
                intents.add(component("com.hihonor.systemmanager","com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
                break;
            // Three family keys share one candidate list through case fall-through.
            case "oneplus":case "realme":case "oppo":
                intents.add(component("com.coloros.safecenter","com.coloros.safecenter.permission.startup.StartupAppListActivity"));
                intents.add(component("com.coloros.safecenter","com.coloros.safecenter.startupapp.StartupAppListActivity"));
                intents.add(component("com.oppo.safe","com.oppo.safe.permission.startup.StartupAppListActivity"));
                intents.add(component("com.oplus.battery","com.oplus.powermanager.fuelgaue.PowerUsageModelActivity"));
                intents.add(component("com.coloros.oppoguardelf","com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"));
                intents.add(component("com.oneplus.security","com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"));
                break;
            case "vivo":
                intents.add(component("com.iqoo.secure","com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"));
                intents.add(component("com.vivo.permissionmanager","com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
                intents.add(component("com.iqoo.secure","com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"));
                break;
            case "meizu":intents.add(component("com.meizu.safe","com.meizu.safe.security.SHOW_APPSEC"));break;
            case "asus":
                intents.add(component("com.asus.mobilemanager","com.asus.mobilemanager.autostart.AutoStartActivity"));
                intents.add(component("com.asus.mobilemanager","com.asus.mobilemanager.entry.FunctionActivity"));
                break;
            case "nokia":intents.add(component("com.evenwell.powersaving.g3","com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity"));break;
            case "transsion":intents.add(component("com.transsion.phonemaster","com.cyin.himgr.autostart.AutoStartActivity"));break;
            case "lg":intents.add(component("com.lge.settings.easy","com.lge.settings.easy.EasySettingsActivity"));break;
        }
        return intents;
    }
    /**
     * Targets a per-app battery configuration screen. It passes this app's package name and its
     * user-visible label as extras, and the label is loaded through the PackageManager.
     */
    static Intent xiaomiBattery(Context context){
        return component("com.miui.powerkeeper","com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
            .putExtra("package_name",context.getPackageName())
            .putExtra("package_label",context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
    }
    /**
     * Only the xiaomi, samsung, huawei, vivo and oneplus/realme/oppo keys get specific text; every
     * other key gets the default line. As in autostart(), a null family throws.
     */
    static String tip(String family){
        switch(family){
            case "xiaomi":return "Escolha \u201cSem restri\u00e7\u00f5es\u201d e ligue \u201cIn\u00edcio autom\u00e1tico\u201d.";
            case "samsung":return "Samsung: Bateria \u203a Uso em segundo plano \u203a Welvilix \u201cSem restri\u00e7\u00f5es\u201d e fora de \u201cApps em suspens\u00e3o\u201d.";
            case "huawei":return "Huawei/Honor: Inicializa\u00e7\u00e3o de apps \u203a Welvilix \u203a gerenciar manualmente (tudo ligado).";
            case "oneplus":case "realme":case "oppo":return "Ative \u201cIn\u00edcio autom\u00e1tico\u201d e \u201cPermitir atividade em segundo plano\u201d para o Welvilix.";
            case "vivo":return "Vivo: permita \u201cIn\u00edcio autom\u00e1tico\u201d e \u201cAlto consumo em segundo plano\u201d para o Welvilix.";
            default:return "Deixe a bateria do Welvilix como \u201cSem restri\u00e7\u00f5es\u201d.";
        }
    }
}
