package audio

import kotlin.math.abs
import kotlin.math.sign

/**
 * Orders sample rates by their distance from [defaultRate], nearest first. Equally distant rates
 * are ordered by [tieBreakSign]: 1 puts the lower rate first, -1 the higher.
 */
class SampleRateComparator(private val defaultRate: Int, private val tieBreakSign: Int) : Comparator<Int> {
    override fun compare(first: Int, second: Int): Int {
        val distanceDifference = abs(first - defaultRate) - abs(second - defaultRate)
        if (distanceDifference != 0) return distanceDifference.sign
        return tieBreakSign * (first - second).sign
    }
}
