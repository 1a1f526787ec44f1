/*
 * Downloads a game file on the IO dispatcher, storing progress under its id, then installs it if
 * it is an APK or otherwise copies it to Downloads. Failures become a toast or go to onApiError,
 * and the progress entry is removed afterwards.
 */
package net.lorledor.portinglauncher

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 게임 파일을 받아서 APK면 설치하고, 아니면 다운로드 폴더에 저장해요. */
internal suspend fun MainViewModel.downloadAndInstall(f: GameFile, game: Game) {
    try {
        val file = withContext(Dispatchers.IO) {
            api.download(f.url, downloadDir(), f.id, f.name, f.size) { progress[f.id] = it.toFloat() }
        }
        if (f.isApk) {
            val info = Installer.apkInfo(app, file)
            // An unreadable APK is deleted rather than left in the download folder.
            if (info == null) {
                file.delete()
                toast = "APK 파일을 읽지 못했어요"
            } else {
                // The install record is saved before requesting the install.
                prefs.putRecord(game.slug, f.slot, InstallRecord(info.first, info.second, f.id))
                installTick++
                requestInstall(file)
            }
        } else {
            val path = withContext(Dispatchers.IO) { Installer.saveToDownloads(app, file, f.name) }
            toast = "다 받았어요. 저장 위치: $path"
        }
    } catch (e: IOException) {
        toast = "받다가 멈췄어요. 다시 누르면 이어서 받아요"
    } catch (e: Exception) {
        onApiError(e)
    }
    progress.remove(f.id)
}
