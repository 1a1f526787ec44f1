/*
 * Returns the RomList from api.roms(), suspending until that call finishes.
 */
package net.lorledor.portinglauncher

suspend fun MainViewModel.fetchRomList(): RomList = api.roms()
