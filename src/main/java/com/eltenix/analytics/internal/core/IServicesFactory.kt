/*
 * Builds the services that the A/B module and the rest of the library share, all from one
 * AnalyticsModule and Context. Kotlin initializes the properties in declaration order, so every
 * service is created after the ones passed into it, such as userService before
 * suitableExperimentsService. reportService is the module's own eventSender, not a new sender. The
 * stored A/B state of AbTestRemoteConfigService and InvolvedExperimentsService lives in the module
 * settings' prefs.
 */
package com.eltenix.analytics.internal.core

import android.content.Context
import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.helpfultools.VersionInfo
import com.eltenix.analytics.internal.modues.abtest.AbTestConfigService
import com.eltenix.analytics.internal.modues.abtest.AbTestRemoteConfigService
import com.eltenix.analytics.internal.modues.abtest.InvolvedExperimentsService
import com.eltenix.analytics.internal.modues.abtest.SuitableExperimentsService
import com.eltenix.analytics.internal.modues.abtest.TaskService
import com.eltenix.analytics.internal.modues.abtest.UserConfigService
import com.eltenix.analytics.internal.modues.analytics.AnalyticsModule
import com.eltenix.analytics.internal.modues.analytics.EventSender
import com.eltenix.analytics.internal.modues.analytics.Settings
import com.eltenix.analytics.internal.modues.people.PeopleService
import java.util.Locale
import kotlin.math.hypot

internal interface IServicesFactory {
    val abTestConfigService: AbTestConfigService
    val abTestRemoteConfigService: AbTestRemoteConfigService
    val involvedExperimentsService: InvolvedExperimentsService
    val suitableExperimentsService: SuitableExperimentsService
    val userConfigService: UserConfigService
    val taskService: TaskService
    val reportService: EventSender
    val userService: UserService
    val projectService: ProjectService
    val peopleService: PeopleService
    val activityService: ActivityService
}

internal class ServicesFactory(
    context: Context,
    analytics: AnalyticsModule,
    activationHoldUpTime: Double,
    configHoldUpTime: Double
) : IServicesFactory {
    override val userService = UserService(analytics, context)
    /**
     * Shares the module settings' prefs with InvolvedExperimentsService; the two write under
     * different keys.
     */
    override val abTestRemoteConfigService = AbTestRemoteConfigService(analytics.settings.prefs)
    override val suitableExperimentsService = SuitableExperimentsService(abTestRemoteConfigService, userService)
    override val abTestConfigService = AbTestConfigService(analytics.client, userService, suitableExperimentsService)
    override val involvedExperimentsService = InvolvedExperimentsService(analytics.settings.prefs, userService)
    override val userConfigService = UserConfigService(abTestRemoteConfigService)
    override val taskService = TaskService(activationHoldUpTime, configHoldUpTime)
    override val reportService = analytics.eventSender
    override val projectService = ProjectService(context)
    override val peopleService = PeopleService(analytics)
    override val activityService = ActivityService(analytics.settings)
}

/** The current user as the A/B module sees it, and the app's own version. */
internal class UserService(private val analytics: AnalyticsModule, context: Context) {
    /**
     * Re-read on every access, so after a user switch it returns the new current user.
     */
    val user get() = analytics.userStorage.current
    val userLevel get() = user.level.toLong()
    /**
     * Reads the config manager's tracking flag each time it is accessed.
     */
    val isUserCounting get() = analytics.configManager.trackingAvailable
    /**
     * Read once from the package manager; appVersion is null when versionName is null.
     */
    val appData = UserData(context.packageManager.getPackageInfo(context.packageName, 0).versionName?.let { VersionInfo(it) })

    fun identity() = analytics.userStorage.identity()
}

internal data class DeviceResolution(val screenInches: Double)
internal data class DeviceConstants(val language: String)

internal class ProjectService(context: Context) {
    /**
     * The screen diagonal in inches: each side's pixels divided by its dpi gives inches. For
     * example, 1080/400 = 2.7 and 2400/400 = 6.0 give hypot ≈ 6.58.
     */
    val deviceResolution = context.resources.displayMetrics.run { DeviceResolution(hypot(widthPixels / xdpi, heightPixels / ydpi).toDouble()) }
    /**
     * The default locale's language is read once, when the service is built.
     */
    val deviceConstants = DeviceConstants(Locale.getDefault().language)
}

internal class ActivityService(private val settings: Settings) {
    /**
     * Stores wall-clock milliseconds in the shared settings.
     */
    fun updateLastBackgroundTime() {
        settings.lastBackgroundTime = System.currentTimeMillis()
    }
}
