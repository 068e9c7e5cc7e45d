package com.eltenix.analytics.internal.modues.abtest

/** Функция применяет данные пользователя и вызывает обработку без события
 */
internal class ResetExperimentsOnChange(private val logic: AbTestLogic) : Function0<Unit> {
    override fun invoke() {
        // Same order as at start: apply user data, then run a pass with no event.
        logic.applyUserData(null)
        logic.processEvent(null)
    }
}
