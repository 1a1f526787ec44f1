package net.lorledor.portinglauncher

/** 새 런처 버전 있나 서버 한 번 찔러봐요. */
internal fun MainViewModel.fetchLauncherInfo(): LauncherInfo? = api.launcher()
