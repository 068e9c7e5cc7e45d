/*
 * Compares dotted version strings and returns a negative, zero or positive result, or null when
 * they can't be compared. `compare` splits both strings on dots and pads the shorter list with "0"
 * parts. `compareParts` then walks the pairs in order. For each differing pair it compares the
 * digits of each part as numbers first, then the non-digit letters. The first difference decides
 * the result. `parseVersionPart` splits one part into its digits and its other characters, and
 * returns null when the part has no digits.
 */
package com.eltenix.analytics.internal.helpfultools

internal object VersionUtils {
    val comparator = VersionComparator()

    class VersionComparator {
        fun compare(first: String, second: String): Int? {
            // Identical strings return 0 without parsing, even when they have parts without
            // digits.
            if (first == second)
                return 0
            val aList = first.split().toMutableList()
            val bList = second.split().toMutableList()
            val diff = aList.size - bList.size

            if (diff == 0) {
                return compareParts(aList, bList)
            }

            val reserve: MutableList<String> = mutableListOf()
            repeat(kotlin.math.abs(diff)) { reserve.add("0") }
            if (diff > 0) {
                bList.addAll(reserve)
            } else {
                aList.addAll(reserve)
            }
            return compareParts(aList, bList)
        }

        private fun compareParts(aList: MutableList<String>, bList: MutableList<String>): Int? {
            aList.zip(bList).forEach { (aPart, bPart) ->
                if (aPart == bPart)
                    return@forEach
                val aVersionPart = parseVersionPart(aPart) ?: return null
                val bVersionPart = parseVersionPart(bPart) ?: return null
                if (aVersionPart.first != bVersionPart.first)
                    // Digits are compared as `Int`. "1a2" against "13" compares 12 with 13. A
                    // digit run too long for `Int` makes `toInt` throw.
                    return aVersionPart.first.toInt().compareTo(bVersionPart.first.toInt())
                if (aVersionPart.second == bVersionPart.second)
                    return@forEach
                // When the numbers match, a part with no letters ranks lower: "2" against "2rc"
                // returns -1.
                if (aVersionPart.second.isEmpty()) {
                    return -1
                } else if (bVersionPart.second.isEmpty()) {
                    return 1
                }
                var aSecond = aVersionPart.second.lowercase()
                var bSecond = bVersionPart.second.lowercase()
                // The shorter suffix is padded with '0' characters and compared character by
                // character after lowercasing. "rc" against "rc1" becomes "rc0" against "rc1", and
                // '0' is less than '1', so the result is negative.
                val secondDiff = aSecond.length - bSecond.length
                var zeros = ""
                repeat(kotlin.math.abs(secondDiff)) { zeros += "0" }
                if (secondDiff > 0) {
                    bSecond += zeros
                } else if (secondDiff < 0) {
                    aSecond += zeros
                }
                val zippedVersionSecond = aSecond zip bSecond
                zippedVersionSecond.forEach { (aSymbol, bSymbol) ->
                    if (aSymbol == bSymbol)
                        return@forEach
                    return aSymbol.compareTo(bSymbol)
                }
            }
            // Reached when every pair matched, e.g. "1.0" against "1" after padding.
            return 0
        }

        // Calls without arguments reach this extension, which splits on '.' only.
        private fun String.split(): List<String> {
            return split('.')
        }

        // Digits and other characters are collected separately, each in its original order, so
        // "10b2" gives ("102", "b").
        private fun parseVersionPart(part: String): Pair<String, String>? {
            var number = ""
            var symbols = ""
            part.forEach { char ->
                number = when (char.isDigit()) {
                    true -> number + char
                    else -> number
                }
                symbols = when (char.isDigit()) {
                    false -> symbols + char
                    else -> symbols
                }
            }
            return if (number.isNotEmpty()) {
                number to symbols
            } else {
                null
            }
        }
    }
}
