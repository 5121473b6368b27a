/*
 * Splits the SearchInput's text into the ranges between successive finder matches, working each
 * one out lazily on the first hasNext or next call after the previous range was taken. The finder
 * gives a match index and length from a start index, or null when there is none. The text after
 * the last match always comes last, so text with no match yields one whole range.
 */
package app.text

        class MatchIterator(private val input: SearchInput) : Iterator<IntRange> {
            private var nextSearchIndex = 0.coerceIn(0, input.text.length)
            private var nextRange: IntRange? = null
            /**
             * Start of the piece being collected; it moves past each match.
             */
            private var searchStart = 0.coerceIn(0, input.text.length)
            // -1: next range not computed yet, 0: exhausted, 1: next range ready
            private var state = -1

            private fun calculateNext() {
                val text = input.text
                if (nextSearchIndex < 0) {
                    state = 0
                    nextRange = null
                    return
                }
                // Reached only after an empty match at the end: for text "ab" matched empty at 2,
                // nextSearchIndex is 3, so the last range is 2..1, which is empty.
                if (nextSearchIndex > text.length) {
                    nextRange = searchStart .. text.lastIndex
                    nextSearchIndex = -1
                    state = 1
                    return
                }
                val finder = input.finder
                val (index, matchedLength) = finder(text, nextSearchIndex) ?: run {
                    nextRange = searchStart .. text.lastIndex
                    nextSearchIndex = -1
                    state = 1
                    return
                }
                // For "a,b" with a comma found at 1, this yields 0 until 1, then searching resumes
                // at 2.
                nextRange = searchStart until index
                searchStart = index + matchedLength
                // An empty match must still advance, or the search would loop forever.
                nextSearchIndex = searchStart + if (matchedLength == 0) 1 else 0
                state = 1
            }

            override fun hasNext(): Boolean {
                if (state == -1) calculateNext()
                return state == 1
            }

            override fun next(): IntRange {
                if (state == -1) calculateNext()
                if (state == 0) throw NoSuchElementException()
                val result = nextRange!!
                nextRange = null
                state = -1
                return result
            }

        }
