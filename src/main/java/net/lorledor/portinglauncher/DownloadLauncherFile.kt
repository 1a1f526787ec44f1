package net.lorledor.portinglauncher

import java.io.File

/** 새 런처 파일을 받아요. 다 받으면 그 자리 그대로 돌려줘요. */
internal fun MainViewModel.downloadLauncherFile(info: LauncherInfo, key: String): File =
    api.download(
        info.url,
        downloadDir(),
        key,
        "porting-launcher-${info.versionCode}.apk",
        info.size,
    ) { progress[key] = it.toFloat() }
