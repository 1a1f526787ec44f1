/*
 * Returns KitData straight from api.emukit(), suspending until that call finishes.
 */
package net.lorledor.portinglauncher

suspend fun MainViewModel.fetchKitData(): KitData = api.emukit()
