package cn.lordario.kilo.jetbrains.composer.util

import cn.lordario.kilo.jetbrains.common.CustomException

/**
 * Utility for applying SEARCH/REPLACE blocks to file content.
 * given a string of file contents and a string of SEARCH/REPLACE blocks, will apply the changes and return the new content.
 */
class NewFileContentConstructor(private val originalContent: String, private val isFinal: Boolean) {
    // Internal state for processing
    private var state = ProcessingState.IDLE
    /**
     * Lines seen while idle that are not exact markers. The repair methods search them for
     * near-miss markers.
     */
    private val pendingNonStandardLines = mutableListOf<String>()
    private var result = ""
    /**
     * result holds the new content up to this index in originalContent. Original text from this
     * index on has not been written yet.
     */
    private var lastProcessedIndex = 0
    private var currentSearchContent = ""
    /**
     * Start and exclusive end of the current match in originalContent, or -1 when no block is
     * open.
     */
    private var searchMatchIndex = -1
    private var searchEndIndex = -1

    // Internal states for tags labeling during the analysis process
    enum class ProcessingState { IDLE, SEARCH, REPLACE }

    /**
     * Processes the next chunk of output from the language model.
     *
     * NOTE: search-replace blocks should be generated in-order, as they are ordered in the file.
     */
    fun processLine(line: String) {
        // At top level the limit is the whole pending list, and lines may be added to it or
        // cleared from it.
        internalProcessLine(line, true, pendingNonStandardLines.size)
    }

    /**
     * Returns the processed file content and any remaining standard output to send to the user.
     */
    fun getResult(): Pair<String, String> {
        // Snapshot taken before the untouched tail is appended, so the second value never includes
        // the file remainder.
        val final = result
        if (isFinal && lastProcessedIndex < originalContent.length) {
            result += originalContent.substring(lastProcessedIndex)
        }

        // This runs after the tail is appended, so result already holds the tail when this throws.
        if (isFinal && state != ProcessingState.IDLE) {
            throw CustomException("File processing incomplete - SEARCH/REPLACE operations still active during finalization")
        }

        return result to final
    }

    /**
     * Processes a single line of input (which may or may not have a newline character) and updates the internal state accordingly.
     * @return removed new line count
     */
    private fun internalProcessLine(
        line: String, canWritePendingNonStandardLines: Boolean, pendingNonStandardLineLimit: Int
    ): Int {
        // Markers must match the whole line exactly. A marker with trailing spaces or a "\r" falls
        // to else and becomes content or a pending line.
        when (line) {
            SEARCH_BLOCK_START -> {
                var removeLineCount = 0

                // Blank pending lines just before a SEARCH marker are dropped, and the limit
                // shrinks by the number removed.
                removeLineCount += trimPendingNonStandardTrailingEmptyLines(pendingNonStandardLineLimit)
                val newLimit = pendingNonStandardLineLimit - removeLineCount

                // At top level the trimmed limit equals the list size, so this only fires during a
                // repair replay.
                if (hasPendingNonStandardLines(newLimit)) {
                    tryFixSearchReplaceBlock(newLimit)
                    // A replay must not clear the list, because it is iterating a subList view of
                    // it.
                    if (canWritePendingNonStandardLines) {
                        pendingNonStandardLines.clear()
                    }
                }
                activateSearchState()

                return removeLineCount
            }

            SEARCH_BLOCK_END -> {
                // A separator outside SEARCH means the opening marker was misspelled. Look back
                // through pending lines for a near-miss SEARCH marker and replay from there.
                if (!isSearchingActive()) {
                    tryFixSearchBlock(pendingNonStandardLineLimit)
                    if (canWritePendingNonStandardLines) {
                        pendingNonStandardLines.clear()
                    }
                }
                activateReplaceState()
                // Locates the match and writes the original text before it, so replacement lines
                // are appended at the right place.
                beforeReplace()
                return 0
            }

            REPLACE_BLOCK_END -> {
                // A REPLACE end outside REPLACE: look back for a near-miss separator and replay
                // from it.
                if (!isReplacingActive()) {
                    tryFixReplaceBlock(pendingNonStandardLineLimit)
                    if (canWritePendingNonStandardLines) {
                        pendingNonStandardLines.clear()
                    }
                }
                // The matched original text is skipped, and the replacement lines already written
                // take its place.
                lastProcessedIndex = searchEndIndex
                resetForNextBlock()

                return 0
            }

            else -> {
                if (isReplacingActive()) {
                    // Handle content after the replace marker
                    if (searchMatchIndex != -1) {
                        // Each line gets "\n", so the replacement text always ends with a newline.
                        result += "$line\n"
                    }
                    // Content before replace is irrelevant
                } else if (isSearchingActive()) {
                    // Collect content for SEARCH section
                    currentSearchContent += "$line\n"
                } else if (canWritePendingNonStandardLines) {
                    // Only top-level calls record pending lines, because replays re-feed lines
                    // already in the list.
                    pendingNonStandardLines.add(line)
                }

                return 0
            }
        }
    }

    /**
     * Prepares for replacing retrieve matched search parts and content.
     */
    private fun beforeReplace() {
        // Use a more robust search algorithm
        if (currentSearchContent.isEmpty()) {
            // Empty search block means replace entire content
            searchMatchIndex = 0
            // Whole file. This only works while lastProcessedIndex is 0; otherwise the order check
            // below throws.
            searchEndIndex = if (originalContent.isEmpty()) 0 else originalContent.length
        } else {
            // First try exact match
            val exactIndex = originalContent.indexOf(currentSearchContent, lastProcessedIndex)
            // The search starts at lastProcessedIndex, so blocks must follow file order. Every
            // collected line ends in "\n", so a last file line without a newline never matches
            // here.
            if (exactIndex != -1) {
                searchMatchIndex = exactIndex
                // Example: original "a\nb\nc\n" with search "b\n" gives index 2 and end 4.
                searchEndIndex = exactIndex + currentSearchContent.length
            } else {
                // Use fallback matching strategies
                val lineMatch = lineTrimmedFallbackMatch(originalContent, currentSearchContent, lastProcessedIndex)
                // Each fallback returns a start/end pair or null. The anchor match is only tried
                // when the line match fails.
                val anchorMatch = if (lineMatch == null) blockAnchorFallbackMatch(originalContent, currentSearchContent, lastProcessedIndex) else null

                if (lineMatch != null) {
                    searchMatchIndex = lineMatch.first
                    searchEndIndex = lineMatch.second
                } else if (anchorMatch != null) {
                    searchMatchIndex = anchorMatch.first
                    searchEndIndex = anchorMatch.second
                } else {
                    throw IllegalStateException("The SEARCH block:\n${
                        currentSearchContent.trimEnd()
                    }\n...does not match anything in the file.")
                }
            }
        }

// Output everything up to the match location
        if (searchMatchIndex < lastProcessedIndex) {
            // Fallback matches can still land before text already consumed.
            throw CustomException("The SEARCH block:\n${currentSearchContent.trimEnd()}\n...matched an incorrect content in the file.")
        }

        // In the example this appends "a\n". After the REPLACE end, lastProcessedIndex becomes 4,
        // and a final getResult adds "c\n".
        result += originalContent.substring(lastProcessedIndex, searchMatchIndex)
    }

    /**
     * Resets internal state after processing a complete SEARCH/REPLACE block pair.
     * Prepares the system to handle subsequent blocks by clearing temporary states while
     * maintaining the result up to the current processing point.
     */
    private fun resetForNextBlock() {
        // Set directly, because updateProcessingState does not accept REPLACE -> IDLE.
        state = ProcessingState.IDLE
        currentSearchContent = ""
        searchMatchIndex = -1
        searchEndIndex = -1
    }

    /**
     * Transitions the processor into search collection mode.
     */
    private fun activateSearchState() {
        updateProcessingState(ProcessingState.SEARCH)
        currentSearchContent = ""
    }

    /**
     * Transitions the processor into replacement mode.
     */
    private fun activateReplaceState() {
        updateProcessingState(ProcessingState.REPLACE)
    }

    /**
     * Checks whether the processor is currently in search collection mode.
     */
    private fun isSearchingActive() = state == ProcessingState.SEARCH

    /**
     * Checks whether the processor is currently in replacement mode.
     */
    private fun isReplacingActive() = state == ProcessingState.REPLACE

    /**
     * Updates the current processing state according to the state machine rules.
     *
     * State transitions are strictly enforced:
     * IDLE -> SEARCH (when starting new search)
     * SEARCH -> REPLACE (after collecting search content)
     *
     * @param newState The target state to transition to
     * @throws CustomException if attempting an invalid state transition
     */
    private fun updateProcessingState(newState: ProcessingState) {
        // Only allow valid state transitions
        val isValidTransition = (state == ProcessingState.IDLE && newState == ProcessingState.SEARCH) ||
                (state == ProcessingState.SEARCH && newState == ProcessingState.REPLACE)

        // For example, a SEARCH marker while in SEARCH or REPLACE throws here.
        if (!isValidTransition) {
            throw CustomException(
                """
                Invalid state transition.
                Valid transitions are:
                - Idle → Search
                - Search → Replace
            """.trimIndent()
            )
        }

        state = newState
    }

    private fun hasPendingNonStandardLines(pendingNonStandardLineLimit: Int): Boolean {
        // The limit is an exclusive end into the pending list. This is true when lines exist past
        // it and the last line before it looks like a REPLACE end.
        return pendingNonStandardLineLimit < pendingNonStandardLines.size &&
                pendingNonStandardLineLimit > 0 &&
                REPLACE_BLOCK_END_REGEX.matches(pendingNonStandardLines[pendingNonStandardLineLimit - 1])
    }

    /**
     * This method searches backwards from the end of the provided lines
     * to find the last occurrence of a line matching the given regular expression.
     * The search starts from the end of the pendingLines and moves to the beginning.
     *
     * @param regex The regular expression pattern to match against each line
     * @return The index of the last line matching the pattern, or -1 if no match is found
     */
    private fun findLastMatchingLineIndex(regex: Regex, lineLimit: Int): Int {
        // lineLimit is exclusive and must not exceed the list size.
        for (i in lineLimit - 1 downTo 0) {
            if (regex.matches(pendingNonStandardLines[i])) {
                return i
            }
        }

        return -1
    }

    private fun tryFixSearchBlock(lineLimit: Int): Int {
        var removeLineCount = 0

        // A negative limit means the whole pending list.
        val actualLimit = if (lineLimit < 0) pendingNonStandardLines.size else lineLimit

        if (actualLimit == 0) {
            throw CustomException("Invalid SEARCH/REPLACE block structure - no lines available to process")
        }

        // Treat the last line resembling a SEARCH tag as the block start and replay the lines from there
        val searchTagRegex = SEARCH_BLOCK_START_REGEX
        val searchTagIndex = findLastMatchingLineIndex(searchTagRegex, actualLimit)

        if (searchTagIndex != -1) {
            // subList is a view, so writing index 0 replaces the pending line itself with the
            // exact marker.
            val fixLines = pendingNonStandardLines.subList(searchTagIndex, actualLimit)
            fixLines[0] = SEARCH_BLOCK_START

            for (line in fixLines.toList()) {
                // Replays without writing to pending. The tag's index is passed as the limit, so
                // nested repairs only see lines before it.
                val lineRemoved = internalProcessLine(line, false, searchTagIndex)
                removeLineCount += lineRemoved
            }

            return removeLineCount
        }

        throw CustomException("Invalid REPLACE marker detected - could not find matching SEARCH block starting from line ${searchTagIndex + 1}")
    }

    private fun tryFixReplaceBlock(lineLimit: Int): Int {
        var removeLineCount = 0
        val actualLimit = if (lineLimit < 0) pendingNonStandardLines.size else lineLimit
        if (actualLimit == 0) {
            throw CustomException("")
        }

        // Treat the last line resembling a separator as the REPLACE start and replay the lines from there
        val replaceBeginTagRegex = SEARCH_BLOCK_END_REGEX
        // The last separator-like line before the limit, e.g. "===" or "=========".
        val replaceBeginTagIndex = findLastMatchingLineIndex(replaceBeginTagRegex, actualLimit)
        if (replaceBeginTagIndex != -1) {
            // removeLineCount is still 0 here, so the view spans from the tag to the limit.
            val fixLines = pendingNonStandardLines.subList(
                replaceBeginTagIndex - removeLineCount,
                actualLimit - removeLineCount
            )

            fixLines[0] = SEARCH_BLOCK_END

            for (line in fixLines.toList()) {
                val lineRemoved = internalProcessLine(line, false, replaceBeginTagIndex - removeLineCount)
                removeLineCount += lineRemoved
            }

            return removeLineCount
        }

        throw CustomException("Malformed REPLACE block - missing valid separator after line ${replaceBeginTagIndex + 1}")
    }

    private fun tryFixSearchReplaceBlock(lineLimit: Int): Int {
        var removeLineCount = 0
        val actualLimit = if (lineLimit < 0) pendingNonStandardLines.size else lineLimit
        if (actualLimit == 0) {
            throw CustomException("")
        }

        val replaceEndTagRegex = REPLACE_BLOCK_END_REGEX
        val replaceEndTagIndex = findLastMatchingLineIndex(replaceEndTagRegex, actualLimit)
        // Repairs only when the final line before the limit looks like a REPLACE end. fixLines is
        // then just that one line.
        val likeReplaceEndTag = replaceEndTagIndex == actualLimit - 1

        if (likeReplaceEndTag) {
            val fixLines = pendingNonStandardLines.subList(
                replaceEndTagIndex - removeLineCount,
                actualLimit - removeLineCount
            )

            // Overwritten in the list with the exact marker, then replayed to close the block.
            fixLines[fixLines.size - 1] = REPLACE_BLOCK_END

            for (line in fixLines) {
                val lineRemoved = internalProcessLine(line, false, replaceEndTagIndex - removeLineCount)
                removeLineCount += lineRemoved
            }

            return removeLineCount
        }
        throw CustomException("Malformed SEARCH/REPLACE block structure: Missing valid closing REPLACE marker")
    }

    private fun trimPendingNonStandardTrailingEmptyLines(lineLimit: Int): Int {
        var removedCount = 0
        // Walks back from the limit over blank or whitespace-only lines. For example, ["x", "", "
        // "] with limit 3 loses its last two entries and returns 2.
        for (i in Math.min(lineLimit, pendingNonStandardLines.size) - 1 downTo 0) {
            if (pendingNonStandardLines[i].trim().isEmpty()) {
                pendingNonStandardLines.removeAt(i)
                removedCount++
            } else {
                break
            }
        }
        return removedCount
    }

    companion object {
        // Regex patterns for SEARCH/REPLACE block markers

        const val SEARCH_BLOCK_START = "<<<<<<< SEARCH"
        /**
         * internalProcessLine compares whole lines against these exact forms.
         */
        const val SEARCH_BLOCK_END = "======="
        const val REPLACE_BLOCK_END = ">>>>>>> REPLACE"

        // tag matching regex, allows at least 3 characters ending with white space
        val SEARCH_BLOCK_START_REGEX = Regex("^[<]{3,} SEARCH>?$")
        /**
         * These must match the whole line: "<<< SEARCH", "<<<<<<<< SEARCH>", "===" and ">>>
         * REPLACE>" all match, but leading or trailing spaces do not.
         */
        val SEARCH_BLOCK_END_REGEX = Regex("^[=]{3,}$")
        val REPLACE_BLOCK_END_REGEX = Regex("^[>]{3,} REPLACE>?$")
    }
}
