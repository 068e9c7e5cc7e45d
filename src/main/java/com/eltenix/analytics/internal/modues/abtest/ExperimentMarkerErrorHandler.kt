/*
 * As an (Exception) -> Unit callback, it logs the error, reports Failure to any remote config
 * listener and calls refuseExperiments. It does this only when no experiment marker is cached;
 * otherwise the error is ignored.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.internal.logger.Logger

internal class ExperimentMarkerErrorHandler(private val logic: AbTestLogic) :
    Function1<Exception, Unit> {
    override fun invoke(e: Exception) {
        val marker = logic.involvedExperimentsService.tryLoadExperimentMarker()
        if (marker == null) {
            Logger.error("", e)
            logic.remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Failure, e)
            refuseExperiments(logic)
        }
    }
}
