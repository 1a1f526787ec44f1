package net.lorledor.portinglauncher

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels

/** 앱의 시작점. 소셜 로그인 복귀 링크(portinglauncher://auth?...)도 여기로 들어온다. */
class MainActivity : ComponentActivity() {
    private val vm: MainViewModel by viewModels()

    private val storagePermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { vm.onStoragePermissionResult(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { Root(vm) }
        if (!handleAuth(intent)) vm.start()
        // 알림 권한은 한 번만 묻는다
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !vm.prefs.notifyAsked) {
            vm.prefs.notifyAsked = true
            registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
                .launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleAuth(intent)
    }

    override fun onResume() {
        super.onResume()
        vm.onResume()
    }

    /** 안드로이드 10 이하: 저장소 쓰기 권한을 묻는다. 결과는 대기 중인 작업으로 이어진다. */
    fun requestStoragePermission() = storagePermission.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)

    private fun handleAuth(intent: Intent?): Boolean {
        val data = intent?.data ?: return false
        if (data.scheme != "portinglauncher" || data.host != "auth") return false
        vm.onSocialResult(data.getQueryParameter("token"), data.getQueryParameter("error"), data.getQueryParameter("provider"))
        return true
    }
}
