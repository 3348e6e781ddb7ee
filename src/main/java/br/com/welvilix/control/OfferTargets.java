/*
 * Maps three driver-app package names to a support flag and a display label.
 */
package br.com.welvilix.control;

/** Pacotes dos apps de corrida suportados. */
public final class OfferTargets {
    private OfferTargets() {}

    public static boolean supports(String packageName) {
        return "com.ubercab.driver".equals(packageName)
                || "com.app99.driver".equals(packageName)
                || "sinet.startup.inDriver".equals(packageName);
    }

    /** Nome da plataforma pelo pacote. */
    public static String label(String packageName) {
        // Any other package, including null, is labelled Simulada, and supports returns false for
        // it.
        if ("com.ubercab.driver".equals(packageName)) return "Uber";
        if ("com.app99.driver".equals(packageName)) return "99";
        if ("sinet.startup.inDriver".equals(packageName)) return "inDrive";
        return "Simulada";
    }
}
