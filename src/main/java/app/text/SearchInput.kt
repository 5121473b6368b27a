package app.text

/** The text that MatchIterator splits; [finder] gives (index, length) of the next match from a start index, or null. */
class SearchInput(val text: CharSequence, val finder: (CharSequence, Int) -> Pair<Int, Int>?)
