/*
 * Gives a voice a stable human name from a fixed list for its language, picked by hashing the
 * voice code, or null when the language has no list.
 */
package app.core;

import java.util.HashMap;
import java.util.Locale;

public class VoiceNames
{
  static HashMap<String, String[]> voicesByLanguage = new HashMap<>();
  /**
   * Only eng and fra are mapped, to the keys used in voicesByLanguage.
   */
  static HashMap<String, String> languageCodes = new HashMap<>(); // Maps 3 char language codes to 2 char codes
  static
  {
    languageCodes.put("eng", "en");
    languageCodes.put("fra", "fr");
    voicesByLanguage.put("en", new String[] { "Addison", "Ainsley", "Alex", "Ali", "Amari", "Ashley", "Asher", "Avery", "Bailey", "Billie", "Blaine",
        "Blair", "Blake", "Bobby", "Cameron", "Casey", "Charlie", "Chris", "Cole", "Courtney", "Dale", "Dallas", "Dana", "Dane", "Darcy", "Dawson",
        "Drew", "Dylan", "Eden", "Elliot", "Emerson", "Finley", "Francis", "Frankie", "Gene", "Harley", "Harper", "Hayden", "Hilary", "Hudson",
        "Jesse", "Jordan", "Kelsey", "Kelly", "Kendall", "Kim", "Kit", "Kyle", "Landon", "Lane", "Laurie", "Lee", "Leslie", "Lindon", "Lou",
        "Logan", "Mackenzie", "Madison", "Mason", "Max", "Morqan", "Pat", "Perry", "Piper", "Ray", "Reese", "Remi", "Riley", "Robin", "Ryan",
        "Sam", "Sasha", "Sidney", "Spencer", "Stevie", "Tatum", "Taylor", "Tyler", "Val", "Vivian", "Wallis" });
    voicesByLanguage.put("fr", new String[] { "Adel", "Agathon", "Alix", "Ames", "Ange", "Aramis", "Avignon", "Axel", "Beau", "Blaise", "Camille", "Cécile", "Céleste",
        "Chandell", "Charlie", "Claude", "Clef", "Dominique", "Eden", "Florence", "France", "Francis", "Gene", "Jeryn", "Jules", "Lavern", "Lou", "Louison", "Maxime", "Palma",
        "Rusti", "Sacha", "Simone" });
  }
  public static String pickVoiceName(Locale locale, String voiceCode)
  {
    // Three-letter codes are mapped to two-letter ones, so both en and eng reach the English list;
    // other languages return null.
    String code = locale.getLanguage().toLowerCase(locale);
    String mapped = languageCodes.get(code);
    if (mapped != null)
      code = mapped;
    String[] names = voicesByLanguage.get(code);
    if (names == null)
      return null;
    // Taking the remainder before abs keeps the index in range: a hash of -40 with 33 names gives
    // -7 and index 7. Equal codes always get the same name, and different codes may share one.
    int i = Math.abs(voiceCode.hashCode() % names.length);
    return names[i];
  }
}
