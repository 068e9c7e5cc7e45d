/*
 * Defines the results and the callback interface through which the A/B module reports receiving a
 * remote config, preparing to change it and changing it.
 */
package com.eltenix.analytics.external.abtest

enum class DTDRemoteConfigReceiveResult { Success, Failure }

enum class DTDRemoteConfigChangeResult { Success, Failure }

interface DTDRemoteConfigListener {
    fun onReceived(result: DTDRemoteConfigReceiveResult)
    fun onPrepareToChange()
    fun onChanged(result: DTDRemoteConfigChangeResult, exception: Exception? = null)
}
