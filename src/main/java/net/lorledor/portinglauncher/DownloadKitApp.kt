package net.lorledor.portinglauncher

import java.io.File

// 앱(APK) 설치 전에 파일을 받고, 진행률을 kitProgress에 기록한다
suspend fun MainViewModel.downloadKitApp(app: KitApp, key: String): File {
    val url = api.emukitFileUrl(app.id)
    // Each progress value is stored under key, so progress is tracked per key.
    return api.download(url, downloadDir(), "kit${app.id}", "${app.title}.apk", app.size) { f ->
        kitProgress[key] = f
    }
}
