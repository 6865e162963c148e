/*
 * Sets up process-wide services when the application starts. MMKV storage is initialized first,
 * then the stored theme is applied, the four repositories receive the application context, and the
 * network layer starts with logging enabled.
 */
package com.garmeza.warrantynote

import android.app.Application
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.RepairRepository
import com.garmeza.warrantynote.data.repo.TagRepository
import com.garmeza.warrantynote.net.http.NetworkManager
import com.garmeza.warrantynote.ui.main.ProfileLiteFragment
import com.tencent.mmkv.MMKV

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs before the calls below, so MMKV is ready for any of them that use it.
        MMKV.initialize(this)
        ProfileLiteFragment.applyStoredTheme()
        DeviceRepository.init(this)
        RepairRepository.init(this)
        CareLogRepository.init(this)
        TagRepository.init(this)
        NetworkManager.init(this, enableLog = true)
    }
}
