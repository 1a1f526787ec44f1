/*
 * Draws the app's top level: a dark Material theme built from Brand colours, a switch over
 * vm.screen that picks the boot spinner or one of the auth, list or detail screens, and a layer of
 * dialogs composed over whichever screen is current. Each dialog is driven only by a flag or
 * nullable value on MainViewModel, so opening or closing one means changing that state, and
 * several can be composed at once. The login, signup and pending screens share AuthCard, Field and
 * ErrorAndBusy. They keep typed text in rememberSaveable state and pass it to view model calls on
 * button press.
 */
package net.lorledor.portinglauncher

import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 앱 최상위: 테마, 화면 라우팅, 토스트, 전역 다이얼로그. */
@Composable
fun Root(vm: MainViewModel) {
    // Colour slots not listed here, such as error, keep the darkColorScheme defaults, so the error
    // text in ErrorAndBusy takes its colour from those defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Brand.Primary,
            onPrimary = Color.White,
            secondary = Brand.PrimarySoft,
            tertiary = Brand.Lime,
            background = Brand.Bg,
            onBackground = Brand.Text,
            surface = Brand.Surface,
            onSurface = Brand.Text,
            surfaceVariant = Brand.SurfaceHigh,
            onSurfaceVariant = Brand.Muted,
            outline = Brand.Line,
        )
    ) {
        Surface(Modifier.fillMaxSize(), color = Brand.Bg, contentColor = Brand.Text) {
            // Binding the subject to s lets the Detail branch read s.slug after the smart cast.
            when (val s = vm.screen) {
                // Boot shows only a centred spinner, with no screen content behind it.
                Screen.Boot -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Brand.PrimarySoft)
                }
                Screen.Login -> LoginScreen(vm)
                Screen.Signup -> SignupScreen(vm)
                Screen.Pending -> PendingScreen(vm)
                Screen.List -> ListScreen(vm)
                is Screen.Detail -> {
                    // Only the Detail branch registers a BackHandler here, so within this function
                    // system back is routed to vm.back() just while a detail page is shown.
                    BackHandler { vm.back() }
                    DetailScreen(vm, s.slug)
                }
            }
            // Composed after the screen, so the dialogs belong to whichever screen is current,
            // including the boot spinner.
            RootDialogs(vm)
        }
    }
    // 토스트는 한 번만 띄우고 비운다.
    val context = LocalContext.current
    // Keyed on vm.toast: a new message restarts the effect, which shows it and sets toast back to
    // null. That null restarts the effect again, and it returns at once, so each message appears
    // once and the same text can be shown again later.
    LaunchedEffect(vm.toast) {
        val t = vm.toast ?: return@LaunchedEffect
        Toast.makeText(context, t, Toast.LENGTH_SHORT).show()
        vm.toast = null
    }
}

/**
 * Each dialog below is an independent if or let on view model state, so none excludes another.
 * Only exportReport and tidyResult are cleared directly here; every other dialog closes when the
 * view model changes the flag or value that opened it.
 */
@Composable
private fun RootDialogs(vm: MainViewModel) {
    val context = LocalContext.current
    // Confirm starts the activity from vm.permissionSettingsIntent() and then calls
    // vm.permissionDialogAccepted(). A back or outside tap goes to dismissPermission, the same as
    // Cancel.
    if (vm.needPermission) {
        AlertDialog(
            onDismissRequest = { vm.dismissPermission() },
            title = { Text("설치 권한이 필요해요") },
            text = { Text("게임을 설치하려면 이 앱의 '알 수 없는 앱 설치'를 허용해 주세요.") },
            confirmButton = {
                TextButton(onClick = {
                    context.startActivity(vm.permissionSettingsIntent())
                    vm.permissionDialogAccepted()
                }) { Text("설정 열기") }
            },
            dismissButton = { TextButton(onClick = { vm.dismissPermission() }) { Text("취소") } },
        )
    }
    // VERSION_CODES.R is API 30. Below it, the runtime storage permission is requested through the
    // hosting MainActivity, found by casting context, and a failed cast requests nothing. From API
    // 30 up, vm.openStorageSettings() is called instead. storageDialogAccepted() runs on every
    // path.
    if (vm.storageDialog) {
        AlertDialog(
            onDismissRequest = { vm.storageDialogDismissed() },
            title = { Text("파일 접근 권한이 필요해요") },
            text = { Text("게임 데이터를 저장하려면 '모든 파일 접근'을 허용해 주세요.") },
            confirmButton = {
                TextButton(onClick = {
                    // 안드로이드 10 이하는 저장소 권한을 바로 묻고, 그 위는 '모든 파일 접근' 설정을 연다
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) (context as? MainActivity)?.requestStoragePermission()
                    else vm.openStorageSettings()
                    vm.storageDialogAccepted()
                }) { Text("설정 열기") }
            },
            dismissButton = { TextButton(onClick = { vm.storageDialogDismissed() }) { Text("취소") } },
        )
    }
    // Copied to a local val so the smart cast to non-null holds inside the dialog lambdas that
    // read versionName and size.
    val up = vm.launcherUpdate
    // onDismissRequest is empty, so back and outside taps leave this dialog open. It closes only
    // through the two button actions or when launcherUpdate or launcherUpdateModal change.
    if (up != null && vm.launcherUpdateModal) {
        AlertDialog(
            onDismissRequest = {},
            title = { Text("새 런처 v${up.versionName}") },
            text = { Text("새 버전이 나왔어요. 지금 업데이트할까요? (${mb(up.size)})") },
            confirmButton = { Button(onClick = LauncherUpdateDownloadAction(vm)) { Text("업데이트") } },
            dismissButton = { TextButton(onClick = LauncherUpdateDismissAction(vm)) { Text("나중에") } },
        )
    }
    // Shown while compressOffer is non-null, with its size formatted by mb. Cancel and dismissing
    // both call declineCompress.
    vm.compressOffer?.let { o ->
        AlertDialog(
            onDismissRequest = { vm.declineCompress() },
            title = { Text("영상이 너무 커요") },
            text = { Text("영상이 ${mb(o.size)} 예요. 압축해서 보낼까요?") },
            confirmButton = { Button(onClick = { vm.startCompress() }) { Text("압축해서 보내기") } },
            dismissButton = { TextButton(onClick = { vm.declineCompress() }) { Text("취소") } },
        )
    }
    // Back and outside taps do nothing here, so the Cancel button calling cancelCompress is the
    // only way out from this dialog.
    if (vm.compressing) {
        AlertDialog(
            onDismissRequest = {},
            title = { Text("영상 압축 중") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Progress is passed as a lambda, so compressProgress is read when the bar
                    // draws. The value is treated as a fraction from 0 to 1.
                    LinearProgressIndicator(
                        progress = { vm.compressProgress },
                        color = Brand.Lime,
                        trackColor = Brand.Line,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // toInt truncates, so 0.999 shows as 99% and 100% appears only at exactly 1.0.
                    Text("${(vm.compressProgress * 100).toInt()}%")
                }
            },
            confirmButton = { TextButton(onClick = { vm.cancelCompress() }) { Text("취소") } },
        )
    }
    // The body scrolls because saved and notes can be lists of any length. Dismissing and OK both
    // clear exportReport directly.
    vm.exportReport?.let { r ->
        AlertDialog(
            onDismissRequest = { vm.exportReport = null },
            title = { Text("내보내기 완료") },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The counts come first in bold, then each saved line, then each note line in
                    // the muted colour.
                    Text("게임 ${r.games}개 · 커버 ${r.covers}개", fontWeight = FontWeight.Bold)
                    r.saved.forEach { Text(it, fontSize = 13.sp) }
                    r.notes.forEach { Text(it, color = Brand.Muted, fontSize = 13.sp) }
                }
            },
            confirmButton = { TextButton(onClick = { vm.exportReport = null }) { Text("확인") } },
        )
    }
    // tidyResult is a plain message, and setting it to null is what closes this dialog.
    vm.tidyResult?.let { t ->
        AlertDialog(
            onDismissRequest = { vm.tidyResult = null },
            title = { Text("폴더 정리") },
            text = { Text(t) },
            confirmButton = { TextButton(onClick = { vm.tidyResult = null }) { Text("확인") } },
        )
    }
}

/**
 * Divides by 1,048,576 (2^20) and keeps one decimal, so 5,242,880 bytes gives "5.0MB" and
 * 1,500,000 gives "1.4MB". String.format uses the default locale, so some locales print a decimal
 * comma.
 */
private fun mb(bytes: Long): String = "%.1fMB".format(bytes / 1048576.0)

/** 로그인·가입·대기 화면의 가운데 정렬 글래스 카드. */
@Composable
private fun AuthCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    // imePadding shrinks the box by the keyboard height, so the centred card moves above the
    // keyboard instead of sitting under it.
    Box(Modifier.fillMaxSize().imePadding(), contentAlignment = Alignment.Center) {
        // Modifier order matters here: a 24dp outer margin, then width capped at 420dp and filled
        // up to that cap, then glass drawn on that area, then 20dp inner padding. On a 360dp-wide
        // screen the card is 312dp wide; on a 600dp screen it stays 420dp.
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(24.dp)
                .widthIn(max = 420.dp).fillMaxWidth().glass(RoundedCornerShape(24.dp)).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, color = Brand.Text, fontWeight = FontWeight.Black, fontSize = 24.sp)
            content()
        }
    }
}

@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit, password: Boolean = false) {
    // password switches the masking transformation and the password keyboard type together.
    // singleLine keeps Enter from adding line breaks.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = if (password) KeyboardOptions(keyboardType = KeyboardType.Password) else KeyboardOptions.Default,
        shape = RoundedCornerShape(16.dp),
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Written as a ColumnScope extension so the spinner can use align. It places vm.error and, while
 * vm.busy is true, a small spinner in the caller's column between the fields and the buttons.
 */
@Composable
private fun ColumnScope.ErrorAndBusy(vm: MainViewModel) {
    vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 14.sp) }
    if (vm.busy) {
        CircularProgressIndicator(
            Modifier.size(22.dp).align(Alignment.CenterHorizontally),
            strokeWidth = 2.dp,
            color = Brand.PrimarySoft,
        )
    }
}

@Composable
fun LoginScreen(vm: MainViewModel) {
    // rememberSaveable keeps the typed id and password across configuration changes and process
    // recreation. The values go to vm.login exactly as typed, with no checks in this screen.
    var id by rememberSaveable { mutableStateOf("") }
    var pw by rememberSaveable { mutableStateOf("") }
    AuthCard("로그인") {
        Field("아이디", id, { id = it })
        Field("비밀번호", pw, { pw = it }, password = true)
        ErrorAndBusy(vm)
        Button(onClick = { vm.login(id, pw) }, modifier = Modifier.fillMaxWidth().height(48.dp)) {
            Text("로그인", fontWeight = FontWeight.Bold)
        }
        OutlinedButton(onClick = { vm.startKakao() }, modifier = Modifier.fillMaxWidth()) {
            Text("카카오로 로그인", color = Brand.Text)
        }
        OutlinedButton(onClick = { vm.startGoogle() }, modifier = Modifier.fillMaxWidth()) {
            Text("구글로 로그인", color = Brand.Text)
        }
        // The GotoSignupAction instance itself is passed as the click handler.
        TextButton(onClick = GotoSignupAction(vm), modifier = Modifier.align(Alignment.CenterHorizontally)) {
            Text("회원가입", color = Brand.PrimarySoft)
        }
    }
}

@Composable
fun SignupScreen(vm: MainViewModel) {
    // This screen does not compare pw with confirm; all four values go to vm.signup exactly as
    // typed.
    var id by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var pw by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    AuthCard("회원가입") {
        Field("아이디", id, { id = it })
        Field("이름", name, { name = it })
        Field("비밀번호", pw, { pw = it }, password = true)
        Field("비밀번호 확인", confirm, { confirm = it }, password = true)
        ErrorAndBusy(vm)
        Button(onClick = { vm.signup(id, name, pw, confirm) }, modifier = Modifier.fillMaxWidth().height(48.dp)) {
            Text("가입 신청", fontWeight = FontWeight.Bold)
        }
        TextButton(onClick = SignupGotoLogin(vm), modifier = Modifier.align(Alignment.CenterHorizontally)) {
            Text("로그인으로", color = Brand.PrimarySoft)
        }
    }
}

@Composable
fun PendingScreen(vm: MainViewModel) {
    AuthCard("승인 대기") {
        Text("관리자 승인을 기다리고 있어요", color = Brand.Text, fontSize = 16.sp)
        // The member's name is shown only when vm.member is non-null.
        vm.member?.let { Text(it.name, color = Brand.Muted, fontSize = 14.sp) }
        // The label comes from a PendingButtonText instance invoked with the button's RowScope.
        // The click handler is a RefreshMeAction instance.
        Button(onClick = RefreshMeAction(vm), modifier = Modifier.fillMaxWidth()) { PendingButtonText(vm).invoke(this) }
        TextButton(onClick = LogoutAction(vm), modifier = Modifier.fillMaxWidth()) {
            Text("로그아웃", color = Brand.Muted)
        }
    }
}
