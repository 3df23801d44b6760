/*
 * Creates a new IPTVRepository on every call, as a no-argument function.
 */
package com.belnoren.haqiptv

import com.belnoren.haqiptv.data.repository.IPTVRepository

object ListUsersRepositoryFactory : () -> IPTVRepository {
    override fun invoke(): IPTVRepository = IPTVRepository()
}
