/*
 * Passes api.gamesRaw()'s String result straight through, with no parsing here.
 */
package net.lorledor.portinglauncher

suspend fun MainViewModel.loadGamesRaw(): String = api.gamesRaw()
