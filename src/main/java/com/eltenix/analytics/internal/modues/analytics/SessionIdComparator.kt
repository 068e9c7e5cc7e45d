/*
 * Orders users by ascending session id, treating a null id as Long.MAX_VALUE so those users sort
 * after every smaller id.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.domain.User

internal class SessionIdComparator : Comparator<User> {
    override fun compare(user1: User, user2: User): Int {
        return compareValues(
            user1.sessionId ?: Long.MAX_VALUE,
            user2.sessionId ?: Long.MAX_VALUE
        )
    }
}
