/*
 * Fetches the current member through the view model's API.
 */
package net.lorledor.portinglauncher

/**
 * Returns me()'s result unchanged, null included.
 */
internal suspend fun refreshMeMember(model: MainViewModel): Member? = model.api.me()
