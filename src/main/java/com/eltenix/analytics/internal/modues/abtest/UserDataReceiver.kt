/*
 * Takes user data from the server, fills a missing appVersion from the local app data and applies
 * it. It reprocesses with no event only when no experiment marker is cached.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.internal.backend.repository.UserData

internal class UserDataReceiver(private val logic: AbTestLogic) :
    Function1<UserData, Unit> {
    override fun invoke(userData: UserData) {
        if (userData.appVersion == null) userData.appVersion =
            logic.userService.appData.appVersion
        logic.applyUserData(userData)
        val marker = logic.involvedExperimentsService.tryLoadExperimentMarker()
        if (marker == null) {
            logic.processEvent(null)
        }
    }
}
