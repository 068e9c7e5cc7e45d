package com.eltenix.analytics.internal.domain.events.people

/**
 * PeopleJson and PropertiesEvent list each subtype by hand, so a new subtype needs a branch in
 * both to be written.
 */
internal sealed class PeopleParam
