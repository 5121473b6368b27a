/*
 * Checks MatchIterator over a SearchInput whose finder takes the text and a start index and
 * returns the next match as a (start, length) pair. Each yielded IntRange is the inclusive span
 * between matches, printed as first..last.
 */
package app.text;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.ranges.IntRange;

import org.junit.Test;

public class MatchIteratorTest {
    private static List<String> ranges(String text, kotlin.jvm.functions.Function2<CharSequence, Integer, Pair<Integer, Integer>> finder) {
        List<String> out = new ArrayList<>();
        MatchIterator iterator = new MatchIterator(new SearchInput(text, finder));
        while (iterator.hasNext()) {
            IntRange range = iterator.next();
            out.add(range.getFirst() + ".." + range.getLast());
        }
        return out;
    }

    @Test
    public void splitsTextIntoTheRangesBetweenMatches() {
        // Two commas: the gaps before, between and after them.
        assertEquals(List.of("0..1", "3..3", "5..6"), ranges("ab,c,de", (text, start) -> {
            int index = text.toString().indexOf(',', start);
            // Returning null means no further match, so the text after the last comma becomes the
            // final range.
            return index < 0 ? null : new Pair<>(index, 1);
        }));
    }

    /**
     * Empty ranges print with last one below first: the gap before the match at 0 is 0..-1, and
     * the gap after the match at 2 is 2..1.
     */
    @Test
    public void emptyMatchesStillAdvanceAndEndWithAnEmptyRange() {
        // A match of length 0 at every index, as an empty pattern gives: "", "a", "b", "".
        assertEquals(List.of("0..-1", "0..0", "1..1", "2..1"), ranges("ab", (text, start) -> new Pair<>(start, 0)));
    }
}
