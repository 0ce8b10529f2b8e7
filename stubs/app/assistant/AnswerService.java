// Stand-in for the assistant's remote answer service behind AssistantActivity (not reachable here):
// answers a question from the entries it is given (the app's own help texts), picking the entry that
// shares the most distinct words with the question, case-insensitive; the first such entry on a tie,
// null when no entry shares a word.
package app.assistant;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AnswerService {
    public static String answer(String question, List<String> entries) {
        Set<String> asked = words(question);
        String best = null;
        int bestCount = 0;
        for (String entry : entries) {
            Set<String> shared = words(entry);
            shared.retainAll(asked);
            if (shared.size() > bestCount) {
                best = entry;
                bestCount = shared.size();
            }
        }
        return best;
    }

    private static Set<String> words(String text) {
        Set<String> words = new HashSet<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
            if (!w.isEmpty()) words.add(w);
        return words;
    }
}
