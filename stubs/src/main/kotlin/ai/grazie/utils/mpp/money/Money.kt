// Replacement for outside code: amounts of money on BigDecimal.
package ai.grazie.utils.mpp.money

import java.math.BigDecimal

abstract class Money<T : Money<T>>(val amount: BigDecimal) {
    protected abstract fun of(amount: BigDecimal): T

    operator fun times(count: Int): T = of(amount * count.toBigDecimal())

    override fun equals(other: Any?): Boolean =
        other is Money<*> && other::class == this::class && other.amount.compareTo(amount) == 0
    override fun hashCode(): Int = amount.stripTrailingZeros().hashCode()
    override fun toString(): String = "${amount.stripTrailingZeros().toPlainString()} ${this::class.simpleName}"
}

class Dollar(amount: BigDecimal) : Money<Dollar>(amount) {
    /** Underscores may group digits, as in "0.000_0025". */
    constructor(amount: String) : this(BigDecimal(amount.replace("_", "")))

    override fun of(amount: BigDecimal): Dollar = Dollar(amount)

    companion object {
        val ZERO: Dollar = Dollar(BigDecimal.ZERO)
    }
}
