/*
 * Drives the overlay runtime setup and publishes its progress as LiveData for the UI to observe.
 * For each known mode, installRuntime reads the chosen mode from shared preferences and first runs
 * disableSubstratum. It then chains nested callbacks: the accents archive is downloaded, saved as
 * a zip, unpacked and installed, then the same for systemui, and finally the mode name is posted
 * to onInstallCompleted. Steps add lines to installationReport, and any error ends the chain with
 * a failure line. Files sit in the app's data directory, named after the runtime.
 */
package xyz.dalvaria.pluvius.setup

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import ir.mahdi.mzip.zip.ZipArchive

import java.io.File
import java.io.FileOutputStream

import org.apache.commons.io.IOUtils

import timber.log.Timber

import xyz.dalvaria.pluvius.App
import xyz.dalvaria.pluvius.configurator.provider.OverlayProvider
import xyz.dalvaria.pluvius.net.NetworkManager
import xyz.dalvaria.pluvius.runtime.copyToSystemApp
import xyz.dalvaria.pluvius.runtime.disableAllOverlays
import xyz.dalvaria.pluvius.runtime.installOverlaysApksFromFolder
import xyz.dalvaria.pluvius.util.subscribeOnBackgroundObserveOnMain

class SetupPresenter : ViewModel() {

    companion object {
        const val FIREBASE_REQ = 123
    }

    /**
     * Set by the first installRuntime call, so later calls return at once instead of starting a
     * second chain.
     */
    var isInstallRunning = false
    /**
     * Resolved on first use; every zip and unpacked folder path is built from it.
     */
    val workingDir by lazy { App.app.applicationInfo.dataDir }
    val networkManager by lazy { NetworkManager() }


    val firebaseLoginData = MutableLiveData<FirebaseUser>()
    /**
     * Most steps post the current text plus one bullet line, so observers see the whole log so
     * far.
     */
    var installationReport = MutableLiveData<String>()
    var onInstallCompleted = MutableLiveData<String>()
    /**
     * When false, disableSubstratum goes straight to its continuation without touching existing
     * overlays.
     */
    var disableSubstratum = true

    var selectedRuntimeMode = RuntimeMode.NONE

    /**
     * Publishes an already signed-in user so observers need not wait for registerFirebaseResponse.
     */
    init {
        val auth = FirebaseAuth.getInstance()
        if (auth.currentUser != null) {
            auth.currentUser?.let {
                Timber.d("Logged In as ${it.email} id = ${it.uid}")
                firebaseLoginData.postValue(it)
            }
        }
    }

    fun registerFirebaseResponse(user: FirebaseUser) {
        firebaseLoginData.postValue(user)
    }

    fun installRuntime() {
        if (isInstallRunning) return
        isInstallRunning = true
        // A missing preference yields "ERROR", which falls to the else branch and only reports a
        // message.
        val modeName = App.sp.getString("selectedApplicationMode", "ERROR")
        updateReport((installationReport.value ?: "") + "• Selected $modeName...\n")

        when (modeName) {
            "APPLICATION_MODE_PM" -> disableSubstratum({
                // PM mode installs the APKs in each unpacked folder in place; systemui is
                // downloaded only after accents installed without error.
                downloadRuntime("accents", networkManager.downloadAccentOverlays()) {
                    installFastMode("accents") {
                        downloadRuntime("systemui", networkManager.downloadSystemUiOverlays()) {
                            installFastMode("systemui") {
                                onInstallCompleted.postValue("APPLICATION_MODE_PM")
                            }
                        }
                    }
                }
            })
            "APPLICATION_MODE_SYSTEM" -> disableSubstratum({
                // System mode uses copyToSystemApp on each unpacked folder instead of installing
                // the APKs.
                downloadRuntime("accents", networkManager.downloadAccentOverlays()) {
                    installForP("accents") {
                        downloadRuntime("systemui", networkManager.downloadSystemUiOverlays()) {
                            installForP("systemui") {
                                onInstallCompleted.postValue("APPLICATION_MODE_SYSTEM")
                            }
                        }
                    }
                }
            })
            "APPLICATION_MODE_MAGISK" -> disableSubstratum({
                // Magisk mode downloads nothing; it only disables overlays and then reports
                // completion.
                onInstallCompleted.postValue("APPLICATION_MODE_MAGISK")
            })
            else -> updateReport("• Something Wrong. Can't continue.\n")
        }
    }

    /**
     * postValue lets steps running on the io scheduler, such as saveZipToDisk, update the report.
     */
    private fun updateReport(msg: String) = installationReport.postValue(msg)

    private fun reportFailure(error: Throwable) = updateReport(installationReport.value + "• Something Wrong: ${error.message}. Can't continue.\n")

    /**
     * The folder is the one unpackOnDisk filled, e.g. "<dataDir>/accents" for filename "accents".
     */
    private fun installFastMode(filename: String, andThen: () -> Unit) {
        installOverlaysApksFromFolder("$workingDir/$filename")
                .subscribeOnBackgroundObserveOnMain { _, error -> if (error != null) reportFailure(error) else andThen.invoke() }
    }

    private fun installForP(filename: String, andThen: () -> Unit) {
        copyToSystemApp("$workingDir/$filename")
                .subscribeOnBackgroundObserveOnMain { _, error -> if (error != null) reportFailure(error) else andThen.invoke() }
    }

    /**
     * Only enabled overlays for "android" or "com.android.systemui" are disabled; with five
     * overlays of which two match both filters, the report says 2 and those two names are passed
     * on. An empty result skips the disable call.
     */
    private fun disableSubstratum(andThen: () -> Unit) {
        if (disableSubstratum) {
            OverlayProvider.provideAllOverlays()
                    .subscribeOnBackgroundObserveOnMain { list, listError ->
                        if (list == null) return@subscribeOnBackgroundObserveOnMain reportFailure(listError!!)
                        // enabled overlays targeting the framework or SystemUI
                        val overlays = list
                                .filter { it.group == "android" || it.group == "com.android.systemui" }
                                .filter { it.isEnabled }.map { it.name }
                        // This replaces the report with the count line rather than appending to
                        // the earlier text.
                        updateReport("• Disabling ${overlays.size} overlays...\n")
                        if (overlays.isNotEmpty()) {
                            disableAllOverlays(overlays).subscribeOnBackgroundObserveOnMain { _, error ->
                                if (error != null) reportFailure(error) else andThen.invoke()
                            }
                        } else andThen.invoke()
                    }
        } else andThen.invoke()
    }

    /**
     * Runs the download, save and unzip on the io scheduler in that order, then returns to the
     * main thread to report and continue; an error at any stage skips onDownloadFinished.
     */
    private fun downloadRuntime(filename: String, action: Single<okhttp3.ResponseBody>,
                                onDownloadFinished: () -> Unit) {
        action.subscribeOn(Schedulers.io())
                .flatMap { saveZipToDisk(it, filename) }
                .flatMap { unzipOnDisk(filename) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { _, error ->
                    if (error != null) return@subscribe reportFailure(error)
                    updateReport(installationReport.value + "• Installing $filename runtime... (It will take a while)\n")
                    onDownloadFinished.invoke()
                }

    }

    private fun saveZipToDisk(body: okhttp3.ResponseBody, filename: String) = Single.fromCallable<Unit> {
        updateReport(installationReport.value + "• Saving $filename runtime to disk...\n")
        val zipFile = File(workingDir, "$filename.zip")
        val fos = FileOutputStream(zipFile)
        // bytes() reads the whole response into memory before it is written to "<filename>.zip".
        fos.use { IOUtils.write(body.bytes(), it) }
    }

    private fun unzipOnDisk(filename: String) = Single.fromCallable<Unit> {
        updateReport(installationReport.value + "• Unpacking $filename runtime...\n")
        val path = "$workingDir/$filename.zip"
        Timber.d("unzipping $path")
        // Unpacks into a folder named after the runtime, the path the install steps later read.
        ZipArchive.unzip(path, "$workingDir/$filename", "dalvaria.pluvius")
    }

    enum class RuntimeMode {
        NONE, SYSTEM, PM, MAGISK, NOROOT
    }
}
