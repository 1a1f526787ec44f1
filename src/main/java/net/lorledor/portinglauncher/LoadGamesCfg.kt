package net.lorledor.portinglauncher

// NAS 설정을 받아 온다
suspend fun MainViewModel.loadGamesCfg(): NasConfig? = api.nas()
