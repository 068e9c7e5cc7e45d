package com.eltenix.analytics.internal.modues.abtest

/** Функция применяет данные пользователя и вызывает обработку без события.
 */
internal class ResetExperimentsOnStart(private val logic: AbTestLogic) : Function0<Unit> {
    override fun invoke() {
        // User data goes first so that the pass with no event checks the audience against the
        // current data.
        logic.applyUserData(null)
        logic.processEvent(null)
    }
}
