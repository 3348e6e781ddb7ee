/*
 * Grades a ride offer from 0 to 2 by money per km and money per hour against minimum and target
 * thresholds, uses -1 when the inputs can't be graded, and maps each grade to a display label.
 */
package br.com.welvilix.control;

/** Avaliacao matematica conservadora de ganho/hora e frete minimo/km. */
public final class OfferMath {
    public static int grade(double value, double km, double minutes,
                     double floorPerKm, double minPerKm, double targetPerKm,
                     double minPerHour, double targetPerHour) {
        if (km <= 0 || value <= 0) return -1;
        double perKm = value / km;
        if (floorPerKm > 0 && perKm < floorPerKm) return 0;
        if (minutes <= 0) return -1;
        int byKm = perKm < minPerKm ? 0 : perKm < Math.max(minPerKm, targetPerKm) ? 1 : 2;
        double perHour = value * 60.0 / minutes;
        int byHour = perHour < minPerHour ? 0 : perHour < Math.max(minPerHour, targetPerHour) ? 1 : 2;
        // Both measures must reach their target to give 2, and one at target gives 1. Otherwise
        // the lower grade wins: byKm 1 and byHour 0 give 0.
        if (byKm == 2 && byHour == 2) return 2;
        if (byKm != 2 && byHour != 2) return Math.min(byKm, byHour);
        return 1;
    }

    public static String label(int grade) {
        if (grade == 2) return "Dentro da meta";
        if (grade == 1) return "Entre mínimo e meta";
        if (grade == 0) return "Abaixo do mínimo";
        return "Confira o tempo";
    }
}
