/*
 * Formats a positive trip count as Portuguese text, and returns null for null or a count below
 * one.
 */
package br.com.welvilix.control;

public final class CopilotServiceLabels {
  private CopilotServiceLabels(){}

  public static String trips(Integer value){
    if(value == null || value < 1) return null;
    if(value == 1) return "1 corrida";
    StringBuilder text = new StringBuilder(Integer.toString(value));
    // Dots are inserted every three digits from the right, so 1234567 becomes "1.234.567".
    for(int index = text.length() - 3; index > 0; index -= 3) text.insert(index, '.');
    return text + " corridas";
  }
}
