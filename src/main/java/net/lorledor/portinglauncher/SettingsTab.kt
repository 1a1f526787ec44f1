/*
 * Builds the settings tab as one scrolling column of glass cards: the member's avatar, name and
 * username, a switch for update notifications, a radio list of frontends and a logout button.
 * Every control reads its current value from MainViewModel and changes it only through a view
 * model call. The tab keeps no state of its own beyond its scroll position.
 */
package net.lorledor.portinglauncher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Pairs of stored key and shown label, in display order. The key is compared with vm.frontendKey
 * and passed to changeFrontend, so keys must match what the view model stores. If frontendKey
 * equals none of them, no radio is selected.
 */
private val Frontends = listOf(
    "esde" to "ES-DE",
    "pegasus" to "Pegasus",
    "retroarch" to "RetroArch",
    "none" to "사용 안 함",
)

/** 설정 탭: 회원 정보, 업데이트 알림, 프론트엔드, 로그아웃. */
@Composable
fun SettingsTab(vm: MainViewModel) {
    // The bottom padding equals the tab bar's inset read from barInsets, so the last card can
    // scroll clear of the bar. Outside a provider the inset is zero.
    val insets = barInsets.current
    val m = vm.member
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = insets.calculateBottomPadding()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            "설정",
            color = Brand.Text,
            fontWeight = FontWeight.Black,
            fontSize = 26.sp,
            modifier = Modifier.padding(top = 16.dp),
        )
        Row(
            Modifier.fillMaxWidth().glass(RoundedCornerShape(24.dp)).padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            AvatarCircle(vm, 56.dp)
            Column {
                // A null member shows an empty name and username instead of failing.
                Text(m?.name ?: "", color = Brand.Text, fontWeight = FontWeight.Bold, fontSize = 17.sp)
                Text(m?.username ?: "", color = Brand.Muted, fontSize = 14.sp)
            }
        }
        Row(
            Modifier.fillMaxWidth().glass(RoundedCornerShape(24.dp)).padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("업데이트 알림", color = Brand.Text, fontSize = 15.sp, modifier = Modifier.weight(1f))
            // The switch mirrors vm.notifyEnabled and changes only when setNotify updates that
            // value.
            Switch(checked = vm.notifyEnabled, onCheckedChange = vm::setNotify)
        }
        Column(Modifier.fillMaxWidth().glass(RoundedCornerShape(24.dp)).padding(14.dp)) {
            Text("프론트엔드", color = Brand.Muted, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            Frontends.forEach { (key, label) ->
                val selected = vm.frontendKey == key
                // The whole row is the selectable target with the radio role, and the
                // RadioButton's own onClick is null. A tap anywhere on the row therefore calls
                // changeFrontend once, and accessibility services see a single radio item.
                Row(
                    Modifier.fillMaxWidth()
                        .selectable(selected, onClick = { vm.changeFrontend(key) }, role = Role.RadioButton)
                        .padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(
                        selected = selected,
                        onClick = null,
                        colors = RadioButtonDefaults.colors(selectedColor = Brand.Lime, unselectedColor = Color.White),
                    )
                    Text(label, color = Brand.Text, fontSize = 15.sp)
                }
            }
        }
        OutlinedButton(onClick = LogoutAction(vm), modifier = Modifier.fillMaxWidth()) {
            Text("로그아웃", color = Brand.Text)
        }
        // Adds space so the logout button does not sit flush against the bottom padding.
        Spacer(Modifier.height(16.dp))
    }
}
