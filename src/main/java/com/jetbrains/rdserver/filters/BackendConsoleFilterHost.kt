/*
 * Answers console-filter requests from a remote client for one project session. Once the service
 * starts, it binds two handlers on the session's filter provider model. applyFilter runs the
 * chosen platform filters over the sent text and returns highlighter or hyperlink models, each
 * with a fresh id. navigate runs the same filters again over the text and picks the item whose
 * rebuilt model equals the clicked hyperlink. calculateItems does the filtering on a throwaway
 * read-only document, and createModel turns each filter result into a protocol model. Both
 * handlers run as non-blocking read actions that expire with the service lifetime, and the
 * companion supplies the text of one warning message.
 */
package com.jetbrains.rdserver.filters

import com.intellij.execution.filters.CompositeFilter
import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.execution.impl.EditorHyperlinkSupport
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.unscramble.AnalyzeStacktraceUtil
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.FilterHighlighterModel
import com.jetbrains.rd.ide.model.FilterHighlighterModelBase
import com.jetbrains.rd.ide.model.FilterHyperlinkModel
import com.jetbrains.rd.ide.model.FilterKind
import com.jetbrains.rd.ide.model.filterProviderModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.daemon.BackendHighlighterRegistrationsHost
import com.jetbrains.rdserver.daemon.toModel
import java.util.concurrent.atomic.AtomicLong

/**
 * One instance serves one ClientProjectSession; serviceLifetime, inherited from LifetimedService,
 * bounds the handler subscriptions and every background read action started here.
 */
class BackendConsoleFilterHost(private val session: ClientProjectSession) : LifetimedService() {

    companion object {
        /**
         * Holds the packed entries after unpackStrings unmasks them; decodeString reads from it by
         * index, so the 11 slots cap how many entries either unpacking call may write.
         */
        private val lookupStrings = arrayOfNulls<String>(11)

        init {
            // The first call fills from slot 0 and returns the next free slot, and the second call
            // appends from there, so the two calls must run in this order with the returned count
            // passed on.
            val count = unpackStrings("", 7, 97, lookupStrings, 0)
            unpackStrings("", 19, 14, lookupStrings, count)
        }

        /**
         * Same size as lookupStrings and indexed the same way; a non-null slot means decodeString
         * already finished that index, and later calls return the cached value without decoding
         * again.
         */
        private val cachedStrings = arrayOfNulls<String>(11)

        /**
         * Receives exceptions from applyFilter computations and warnings about highlight
         * attributes that createModel cannot map to a key.
         */
        private val LOG = logger<BackendConsoleFilterHost>()

        // Splits a packed source into entries (each following one prefixed by its length) and unmasks them
        private fun unpackStrings(source: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var pos = 0
            var length = firstLength
            while (true) {
                // An entry that would run past the end of the source is dropped, and the count
                // written so far is returned.
                if (pos + length > source.length) return count
                val chars = source.substring(pos, pos + length).toCharArray()
                for (i in chars.indices) {
                    // The mask cycles through seven values by character position within the entry,
                    // so position 7 reuses the mask of position 0; the position restarts at 0 for
                    // each entry.
                    val mask = when (i % 7) {
                        0 -> 15
                        1 -> 89
                        2 -> 44
                        3 -> 73
                        4 -> 28
                        5 -> 81
                        else -> 94
                    }
                    // XOR with key xor mask undoes itself, so running the same masking twice with
                    // the same key restores the input.
                    chars[i] = (chars[i].code xor (key xor mask)).toChar()
                }
                // count advances once per stored entry, and the final value is what the caller
                // passes as the start of the next batch.
                target[count++] = String(chars).intern()
                pos += length
                if (pos >= source.length) {
                    return count
                }
                // The character right after an entry gives the next entry's length as its code
                // value. For example, with firstLength 7, entry one covers positions 0 to 6, the
                // character at 7 holds the next length, and reading resumes at 8.
                length = source[pos].code
                pos++
            }
        }

        // Decodes one of the packed string constants, caching the result
        private fun decodeString(input: Int, shift: Int, transformIndex: Int): String {
            // Kotlin infix xor and and share precedence and group left to right, so this is
            // ((transformIndex xor input) xor 46356) and 65535, which keeps 16 bits; the result
            // must fall within the 11 slots of both arrays.
            val index = transformIndex xor input xor 46356 and 65535
            if (cachedStrings[index] == null) {
                // A slot that unpacking never filled yields an empty result, and that result is
                // not cached.
                var chars = lookupStrings.getOrNull(index)?.toCharArray() ?: return ""

                // The when picks a starting value from the low byte of the first character; 255
                // has no branch, so that byte keeps the default of 178.
                var rudimentaryHash = 178
                when (chars[0].code and 255) {
                    0 -> { rudimentaryHash = 149 }
                    1 -> { rudimentaryHash = 26 }
                    2 -> { rudimentaryHash = 245 }
                    3 -> { rudimentaryHash = 57 }
                    4 -> { rudimentaryHash = 165 }
                    5 -> { rudimentaryHash = 229 }
                    6 -> { rudimentaryHash = 100 }
                    7 -> { rudimentaryHash = 48 }
                    8 -> { rudimentaryHash = 36 }
                    9 -> { rudimentaryHash = 218 }
                    10 -> { rudimentaryHash = 158 }
                    11 -> { rudimentaryHash = 35 }
                    12 -> { rudimentaryHash = 71 }
                    13 -> { rudimentaryHash = 151 }
                    14 -> { rudimentaryHash = 34 }
                    15 -> { rudimentaryHash = 106 }
                    16 -> { rudimentaryHash = 123 }
                    17 -> { rudimentaryHash = 95 }
                    18 -> { rudimentaryHash = 230 }
                    19 -> { rudimentaryHash = 43 }
                    20 -> { rudimentaryHash = 191 }
                    21 -> { rudimentaryHash = 154 }
                    22 -> { rudimentaryHash = 25 }
                    23 -> { rudimentaryHash = 30 }
                    24 -> { rudimentaryHash = 144 }
                    25 -> { rudimentaryHash = 16 }
                    26 -> { rudimentaryHash = 238 }
                    27 -> { rudimentaryHash = 206 }
                    28 -> { rudimentaryHash = 82 }
                    29 -> { rudimentaryHash = 77 }
                    30 -> { rudimentaryHash = 11 }
                    31 -> { rudimentaryHash = 39 }
                    32 -> { rudimentaryHash = 41 }
                    33 -> { rudimentaryHash = 216 }
                    34 -> { rudimentaryHash = 88 }
                    35 -> { rudimentaryHash = 22 }
                    36 -> { rudimentaryHash = 240 }
                    37 -> { rudimentaryHash = 50 }
                    38 -> { rudimentaryHash = 241 }
                    39 -> { rudimentaryHash = 66 }
                    40 -> { rudimentaryHash = 194 }
                    41 -> { rudimentaryHash = 204 }
                    42 -> { rudimentaryHash = 180 }
                    43 -> { rudimentaryHash = 60 }
                    44 -> { rudimentaryHash = 189 }
                    45 -> { rudimentaryHash = 99 }
                    46 -> { rudimentaryHash = 5 }
                    47 -> { rudimentaryHash = 73 }
                    48 -> { rudimentaryHash = 221 }
                    49 -> { rudimentaryHash = 170 }
                    50 -> { rudimentaryHash = 29 }
                    51 -> { rudimentaryHash = 124 }
                    52 -> { rudimentaryHash = 103 }
                    53 -> { rudimentaryHash = 174 }
                    54 -> { rudimentaryHash = 118 }
                    55 -> { rudimentaryHash = 183 }
                    56 -> { rudimentaryHash = 32 }
                    57 -> { rudimentaryHash = 188 }
                    58 -> { rudimentaryHash = 102 }
                    59 -> { rudimentaryHash = 141 }
                    60 -> { rudimentaryHash = 117 }
                    61 -> { rudimentaryHash = 227 }
                    62 -> { rudimentaryHash = 23 }
                    63 -> { rudimentaryHash = 208 }
                    64 -> { rudimentaryHash = 164 }
                    65 -> { rudimentaryHash = 58 }
                    66 -> { rudimentaryHash = 125 }
                    67 -> { rudimentaryHash = 75 }
                    68 -> { rudimentaryHash = 85 }
                    69 -> { rudimentaryHash = 90 }
                    70 -> { rudimentaryHash = 37 }
                    71 -> { rudimentaryHash = 225 }
                    72 -> { rudimentaryHash = 239 }
                    73 -> { rudimentaryHash = 222 }
                    74 -> { rudimentaryHash = 133 }
                    75 -> { rudimentaryHash = 236 }
                    76 -> { rudimentaryHash = 64 }
                    77 -> { rudimentaryHash = 44 }
                    78 -> { rudimentaryHash = 207 }
                    79 -> { rudimentaryHash = 182 }
                    80 -> { rudimentaryHash = 150 }
                    81 -> { rudimentaryHash = 187 }
                    82 -> { rudimentaryHash = 112 }
                    83 -> { rudimentaryHash = 226 }
                    84 -> { rudimentaryHash = 114 }
                    85 -> { rudimentaryHash = 233 }
                    86 -> { rudimentaryHash = 146 }
                    87 -> { rudimentaryHash = 53 }
                    88 -> { rudimentaryHash = 98 }
                    89 -> { rudimentaryHash = 220 }
                    90 -> { rudimentaryHash = 84 }
                    91 -> { rudimentaryHash = 12 }
                    92 -> { rudimentaryHash = 192 }
                    93 -> { rudimentaryHash = 184 }
                    94 -> { rudimentaryHash = 105 }
                    95 -> { rudimentaryHash = 38 }
                    96 -> { rudimentaryHash = 69 }
                    97 -> { rudimentaryHash = 86 }
                    98 -> { rudimentaryHash = 108 }
                    99 -> { rudimentaryHash = 243 }
                    100 -> { rudimentaryHash = 138 }
                    101 -> { rudimentaryHash = 253 }
                    102 -> { rudimentaryHash = 61 }
                    103 -> { rudimentaryHash = 28 }
                    104 -> { rudimentaryHash = 1 }
                    105 -> { rudimentaryHash = 196 }
                    106 -> { rudimentaryHash = 2 }
                    107 -> { rudimentaryHash = 13 }
                    108 -> { rudimentaryHash = 3 }
                    109 -> { rudimentaryHash = 173 }
                    110 -> { rudimentaryHash = 51 }
                    111 -> { rudimentaryHash = 87 }
                    112 -> { rudimentaryHash = 234 }
                    113 -> { rudimentaryHash = 24 }
                    114 -> { rudimentaryHash = 153 }
                    115 -> { rudimentaryHash = 119 }
                    116 -> { rudimentaryHash = 127 }
                    117 -> { rudimentaryHash = 186 }
                    118 -> { rudimentaryHash = 113 }
                    119 -> { rudimentaryHash = 202 }
                    120 -> { rudimentaryHash = 195 }
                    121 -> { rudimentaryHash = 59 }
                    122 -> { rudimentaryHash = 101 }
                    123 -> { rudimentaryHash = 255 }
                    124 -> { rudimentaryHash = 115 }
                    125 -> { rudimentaryHash = 107 }
                    126 -> { rudimentaryHash = 132 }
                    127 -> { rudimentaryHash = 135 }
                    128 -> { rudimentaryHash = 83 }
                    129 -> { rudimentaryHash = 96 }
                    130 -> { rudimentaryHash = 7 }
                    131 -> { rudimentaryHash = 197 }
                    132 -> { rudimentaryHash = 40 }
                    133 -> { rudimentaryHash = 4 }
                    134 -> { rudimentaryHash = 55 }
                    135 -> { rudimentaryHash = 232 }
                    136 -> { rudimentaryHash = 94 }
                    137 -> { rudimentaryHash = 80 }
                    138 -> { rudimentaryHash = 49 }
                    139 -> { rudimentaryHash = 254 }
                    140 -> { rudimentaryHash = 217 }
                    141 -> { rudimentaryHash = 252 }
                    142 -> { rudimentaryHash = 139 }
                    143 -> { rudimentaryHash = 62 }
                    144 -> { rudimentaryHash = 120 }
                    145 -> { rudimentaryHash = 228 }
                    146 -> { rudimentaryHash = 137 }
                    147 -> { rudimentaryHash = 78 }
                    148 -> { rudimentaryHash = 199 }
                    149 -> { rudimentaryHash = 45 }
                    150 -> { rudimentaryHash = 6 }
                    151 -> { rudimentaryHash = 17 }
                    152 -> { rudimentaryHash = 121 }
                    153 -> { rudimentaryHash = 10 }
                    154 -> { rudimentaryHash = 166 }
                    155 -> { rudimentaryHash = 42 }
                    156 -> { rudimentaryHash = 156 }
                    157 -> { rudimentaryHash = 177 }
                    158 -> { rudimentaryHash = 126 }
                    159 -> { rudimentaryHash = 210 }
                    160 -> { rudimentaryHash = 172 }
                    161 -> { rudimentaryHash = 181 }
                    162 -> { rudimentaryHash = 175 }
                    163 -> { rudimentaryHash = 140 }
                    164 -> { rudimentaryHash = 72 }
                    165 -> { rudimentaryHash = 67 }
                    166 -> { rudimentaryHash = 235 }
                    167 -> { rudimentaryHash = 46 }
                    168 -> { rudimentaryHash = 110 }
                    169 -> { rudimentaryHash = 231 }
                    170 -> { rudimentaryHash = 185 }
                    171 -> { rudimentaryHash = 18 }
                    172 -> { rudimentaryHash = 190 }
                    173 -> { rudimentaryHash = 134 }
                    174 -> { rudimentaryHash = 20 }
                    175 -> { rudimentaryHash = 209 }
                    176 -> { rudimentaryHash = 54 }
                    177 -> { rudimentaryHash = 193 }
                    178 -> { rudimentaryHash = 33 }
                    179 -> { rudimentaryHash = 223 }
                    180 -> { rudimentaryHash = 213 }
                    181 -> { rudimentaryHash = 89 }
                    182 -> { rudimentaryHash = 56 }
                    183 -> { rudimentaryHash = 19 }
                    184 -> { rudimentaryHash = 131 }
                    185 -> { rudimentaryHash = 155 }
                    186 -> { rudimentaryHash = 8 }
                    187 -> { rudimentaryHash = 147 }
                    188 -> { rudimentaryHash = 157 }
                    189 -> { rudimentaryHash = 215 }
                    190 -> { rudimentaryHash = 244 }
                    191 -> { rudimentaryHash = 81 }
                    192 -> { rudimentaryHash = 14 }
                    193 -> { rudimentaryHash = 237 }
                    194 -> { rudimentaryHash = 109 }
                    195 -> { rudimentaryHash = 242 }
                    196 -> { rudimentaryHash = 203 }
                    197 -> { rudimentaryHash = 63 }
                    198 -> { rudimentaryHash = 200 }
                    199 -> { rudimentaryHash = 167 }
                    200 -> { rudimentaryHash = 65 }
                    201 -> { rudimentaryHash = 219 }
                    202 -> { rudimentaryHash = 70 }
                    203 -> { rudimentaryHash = 0 }
                    204 -> { rudimentaryHash = 214 }
                    205 -> { rudimentaryHash = 93 }
                    206 -> { rudimentaryHash = 246 }
                    207 -> { rudimentaryHash = 129 }
                    208 -> { rudimentaryHash = 160 }
                    209 -> { rudimentaryHash = 248 }
                    210 -> { rudimentaryHash = 224 }
                    211 -> { rudimentaryHash = 247 }
                    212 -> { rudimentaryHash = 76 }
                    213 -> { rudimentaryHash = 9 }
                    214 -> { rudimentaryHash = 104 }
                    215 -> { rudimentaryHash = 47 }
                    216 -> { rudimentaryHash = 122 }
                    217 -> { rudimentaryHash = 212 }
                    218 -> { rudimentaryHash = 201 }
                    219 -> { rudimentaryHash = 116 }
                    220 -> { rudimentaryHash = 171 }
                    221 -> { rudimentaryHash = 179 }
                    222 -> { rudimentaryHash = 159 }
                    223 -> { rudimentaryHash = 91 }
                    224 -> { rudimentaryHash = 205 }
                    225 -> { rudimentaryHash = 74 }
                    226 -> { rudimentaryHash = 130 }
                    227 -> { rudimentaryHash = 31 }
                    228 -> { rudimentaryHash = 145 }
                    229 -> { rudimentaryHash = 163 }
                    230 -> { rudimentaryHash = 143 }
                    231 -> { rudimentaryHash = 169 }
                    232 -> { rudimentaryHash = 152 }
                    233 -> { rudimentaryHash = 15 }
                    234 -> { rudimentaryHash = 148 }
                    235 -> { rudimentaryHash = 111 }
                    236 -> { rudimentaryHash = 250 }
                    237 -> { rudimentaryHash = 68 }
                    238 -> { rudimentaryHash = 79 }
                    239 -> { rudimentaryHash = 21 }
                    240 -> { rudimentaryHash = 52 }
                    241 -> { rudimentaryHash = 128 }
                    242 -> { rudimentaryHash = 92 }
                    243 -> { rudimentaryHash = 211 }
                    244 -> { rudimentaryHash = 162 }
                    245 -> { rudimentaryHash = 27 }
                    246 -> { rudimentaryHash = 198 }
                    247 -> { rudimentaryHash = 161 }
                    248 -> { rudimentaryHash = 249 }
                    249 -> { rudimentaryHash = 168 }
                    250 -> { rudimentaryHash = 97 }
                    251 -> { rudimentaryHash = 136 }
                    252 -> { rudimentaryHash = 176 }
                    253 -> { rudimentaryHash = 251 }
                    254 -> { rudimentaryHash = 142 }
                }

                // This takes the low byte of shift xor transformIndex minus the starting value,
                // wrapped into 0..255. For example, a low byte of 10 with a starting value of 178
                // gives -168, and adding 256 gives 88.
                var hashBase1 = ((shift xor transformIndex) and 255) - rudimentaryHash
                if (hashBase1 < 0) {
                    hashBase1 += 256
                }
                // Left-to-right grouping makes this ((shift xor transformIndex) and 65535) ushr 8,
                // which is the second byte, and it is wrapped into 0..255 the same way as
                // hashBase1.
                var hashBase2 = (shift xor transformIndex and 65535 ushr 8) - rudimentaryHash
                if (hashBase2 < 0) {
                    hashBase2 += 256
                }

                // Even positions use hashBase1 and odd positions use hashBase2. After each
                // character, its stream rotates left by 5 within 8 bits and XORs in the character
                // just produced, so every output depends on the ones before it and the loop must
                // run front to back.
                for (i in chars.indices) {
                    val char = chars[i]
                    if (i % 2 == 0) {
                        chars[i] = char.code.xor(hashBase1).toChar()
                        hashBase1 = 255 and (hashBase1 shl 5 or (hashBase1 ushr 3) xor chars[i].code)
                    } else {
                        chars[i] = char.code.xor(hashBase2).toChar()
                        hashBase2 = 255 and (hashBase2 shl 5 or (hashBase2 ushr 3) xor chars[i].code)
                    }
                }
                // Interning and storing in cachedStrings makes later calls with the same index
                // return this exact instance.
                cachedStrings[index] = String(chars).intern()
            }
            // The slot is non-null here because it was filled either just above or by an earlier
            // call.
            return cachedStrings[index]!!
        }
    }

    /**
     * Binding runs in a coroutine on the UI thread tied to serviceLifetime, so the handlers are
     * registered after construction and removed when the service lifetime ends.
     */
    init {
        serviceLifetime.launchOnUi {
            bindWithModel()
        }
    }

    private fun bindWithModel() {
        // Both handlers attach to this per-session model, so requests from this client reach only
        // this instance.
        val model = session.protocolModel.filterProviderModel

        // Each navigate request carries the text, the filter kind and the hyperlink model the
        // client clicked.
        model.navigate.advise(serviceLifetime) { context ->
            ReadAction.nonBlocking<Filter.ResultItem?> {
                // Ids are not stored on the backend, so the item is found again by rebuilding each
                // model with the clicked hyperlink's own id; equality then rests on the other
                // fields, such as offsets and attributes. This works only if the same text and
                // kind produce the same items as in the earlier applyFilter call, and no match
                // leaves item null so nothing happens.
                calculateItems(context.text, context.filterKind)
                    .firstOrNull { createModel(it, context.hyperlink.id) == context.hyperlink }
            }.expireWhen { serviceLifetime.isNotAlive }
                .withDocumentsCommitted(session.project)
                .finishOnUiThread(ModalityState.any()) { item ->
                    item?.hyperlinkInfo?.navigate(session.project)
                }
                .submit(AppExecutorUtil.getAppExecutorService())
        }

        // The handler returns an RdTask at once; a background read action completes it later with
        // the models for the request.
        model.applyFilter.set { lifetime, context ->
            val task = RdTask<List<FilterHighlighterModelBase>>()
            // Runs on the application executor as a non-blocking read action, with the same expiry
            // and commit conditions as navigate.
            ReadAction.nonBlocking(Runnable {
                val models = runCatching {
                    calculateItems(context.text, context.filterKind)
                        .mapNotNull { createModel(it, idCounter.getAndIncrement()) }
                }.getOrLogException(LOG)
                task.set(models ?: emptyList())
            }).expireWhen { serviceLifetime.isNotAlive }
                .withDocumentsCommitted(session.project)
                .submit(AppExecutorUtil.getAppExecutorService())
            task
        }
    }

    /**
     * The whole text is filtered at once, and every returned item has offsets into that text.
     */
    private fun calculateItems(text: String, filterKind: FilterKind) : List<Filter.ResultItem> {
        // A separate document built from the request text lets filters that need a Document, such
        // as heavy filters, run without touching any open editor; read-only keeps filters from
        // changing it.
        val document = DocumentImpl(text, true)
        document.setReadOnly(true)

        val filter = createFilter(filterKind)

        val result = mutableListOf<Filter.ResultItem>()
        for (line in 0 until document.lineCount) {
            val delta = document.getLineStartOffset(line)
            val lineText = EditorHyperlinkSupport.getLineText(document, line, true)
            filter.applyFilter(lineText, delta + lineText.length)?.let { filterResult ->
                result.addAll(filterResult.resultItems)
            }
        }

        if (filter.shouldRunHeavy()) {
            filter.applyHeavyFilter(document, 0, 0) {
                result.addAll(it.resultItems)
            }
        }

        return result
    }

    /**
     * StackTrace picks only stack-trace filters, Console picks only console provider filters, and
     * All picks both; any other kind gives an empty CompositeFilter, so calculateItems returns no
     * items.
     */
    private fun createFilter(filterKind: FilterKind): CompositeFilter {
        val project = session.project
        val showStackTrace = filterKind == FilterKind.StackTrace || filterKind == FilterKind.All
        val showConsole =  filterKind == FilterKind.Console || filterKind == FilterKind.All

        // These are the stack-trace filter extensions registered for this project.
        val stackFilters = if (showStackTrace) AnalyzeStacktraceUtil.EP_NAME.getExtensions(project) else emptyList()
        // Each registered console filter provider contributes its default filters for the project,
        // and the arrays are flattened into one list.
        val filters = if (showConsole) ConsoleFilterProvider.FILTER_PROVIDERS.extensionList.flatMap { it.getDefaultFilters(project).toList() } else emptyList()
        // Stack-trace filters come first, then console filters; this order is the order in which
        // the composite applies them.
        return CompositeFilter(project, stackFilters + filters)
    }

    private fun createModel(item: Filter.ResultItem, id: Long): FilterHighlighterModelBase? {
        // The global color scheme is used to map an item's raw highlight attributes back to a
        // named key, which the client can resolve on its side.
        val globalScheme = EditorColorsManager.getInstance().globalScheme

        // Items that have followed-hyperlink attributes always use the followed-hyperlink key;
        // otherwise tryRecoverKey looks for a key in the global scheme and may find none.
        val textAttrsKey = if (item.followedHyperlinkAttributes != null) CodeInsightColors.FOLLOWED_HYPERLINK_ATTRIBUTES
                           else tryRecoverKey(globalScheme, item.highlightAttributes)
        val hyperlinkInfo = item.hyperlinkInfo
        // An item without hyperlink info becomes a plain highlighter when a key was found.
        // Otherwise it is logged and returns null, which applyFilter drops and which never matches
        // in navigate.
        if (hyperlinkInfo == null) {
            return if (textAttrsKey != null) {
                val properties = BackendHighlighterRegistrationsHost.createDefaultProperties(textAttrsKey)
                FilterHighlighterModel(textAttrsKey.toModel(), id, properties, item.highlightStartOffset, item.highlightEndOffset)
            } else {
                LOG.warn(decodeString(-621583423, -621584552, 621598416) + item.highlightAttributes)
                null
            }
        }

        // The client receives this flag to decide whether the hyperlink counts when it moves
        // between occurrences.
        val includeInOccurrenceNavigation = hyperlinkInfo.includeInOccurenceNavigation()

        // A hyperlink whose attributes match no key falls back to the standard hyperlink key, so
        // every item with hyperlink info produces a model.
        val key = textAttrsKey ?: CodeInsightColors.HYPERLINK_ATTRIBUTES
        val keyModel = key.toModel()
        val properties = BackendHighlighterRegistrationsHost.createDefaultProperties(key)
        return FilterHyperlinkModel(includeInOccurrenceNavigation, keyModel, id, properties, item.highlightStartOffset, item.highlightEndOffset)
    }

    /**
     * This counter is shared by every applyFilter call of this service and starts at 0. It is
     * atomic because requests run on pool threads and may overlap, and each id taken is unique
     * within this service instance.
     */
    private val idCounter = AtomicLong()
}
