/*
 * Queued action that clears the stored user through the repository, once the manager has one.
 */
package com.eltenix.analytics.internal.modues.people

class ClearUserAction(private val owner: PeopleManager) : () -> Unit {

    private val methodName = "clearUser"

    override fun invoke() {
        if (!owner.isInitialized(methodName)) return

        owner.repository?.clearUser()
    }
}
