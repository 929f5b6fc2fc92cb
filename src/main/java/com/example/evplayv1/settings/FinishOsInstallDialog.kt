package com.example.evplayv1.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Success twin of runOsUpdateInstall's failure branch: keeps the dialog up 3 s, then closes it
internal suspend fun finishOsInstallDialog(
    showOSInstallDialog: MutableState<Boolean>,
    isInstallingOS: MutableState<Boolean>,
    osErrorMessage: MutableState<String>
) {
    delay(3000)
    showOSInstallDialog.value = false
    isInstallingOS.value = false
    osErrorMessage.value = "OS update installed successfully. Device will reboot in a few seconds."
}
