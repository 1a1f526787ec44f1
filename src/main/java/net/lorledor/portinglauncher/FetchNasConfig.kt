package net.lorledor.portinglauncher

// NAS 설정을 받아 온다
suspend fun MainViewModel.fetchNasConfig(): NasConfig? = api.nas()
