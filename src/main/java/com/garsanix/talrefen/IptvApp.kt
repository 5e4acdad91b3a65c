/*
 * Application entry point that initializes the settings, credential, library and download
 * singletons once at process start, before any screen runs.
 */
package com.garsanix.talrefen

import android.app.Application
import com.garsanix.talrefen.data.CredentialVault
import com.garsanix.talrefen.data.LibraryStore
import com.garsanix.talrefen.download.DownloadStore
import com.garsanix.talrefen.i18n.AppSettings

class IptvApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppSettings.init(this)
        CredentialVault.init(this)
        LibraryStore.init(this)
        DownloadStore.init(this)
    }
}
