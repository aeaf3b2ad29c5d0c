/*
 * Runs root shell commands against Android's overlay manager (`cmd overlay`), the package manager
 * and /system, and wraps most of them in RxJava Singles. Those Singles queue commands on the one
 * shared su shell and emit the raw output lines from the result callback; the exit code is not
 * examined. Group-aware operations first fetch and parse the overlay list, then queue all their
 * disable/enable commands as one batch. Every name or path put into a command goes through
 * shellQuote first.
 */
package xyz.dalvaria.pluvius.runtime

import eu.chainfire.libsuperuser.Shell
import io.reactivex.Single
import timber.log.Timber
import xyz.dalvaria.pluvius.App
import xyz.dalvaria.pluvius.util.subscribeOnBackgroundObserveOnMain
import java.io.File

/**
 * Opened on first access and shared by every command below, so commands from different calls run
 * one after another in the order they were added.
 */
val shell: Shell.Interactive by lazy {
    Shell.Builder()
            .setShell("su")
            .open()
}

/**
 * Each ' becomes '\'' (close quote, escaped quote, reopen), so it's turns into 'it'\''s' and the
 * shell sees one literal word.
 */
private fun shellQuote(arg: String): String {
    return "'" + arg.replace("'", "'\\''") + "'"
}

/**
 * The availability check runs only when the Single is subscribed, on whichever scheduler the
 * caller chooses.
 */
fun isSU() : Single<Boolean> {
    return Single.fromCallable { Shell.SU.available() }
}

fun getOverlayList(): Single<List<OverlayItem>> {
    return Single.create { emitter ->
        shell.addCommand("cmd overlay list", 1, object : Shell.OnCommandResultListener {
            override fun onCommandResult(commandCode: Int, exitCode: Int, output: MutableList<String>) {
                // The item list is built only from the output lines; exitCode is not consulted.
                emitter.onSuccess(OverlayParser.parse(output))
            }
        })
    }
}

fun enableOverlay(overlay: String): Single<List<String>> {
    return Single.create { emitter ->
        shell.addCommand("cmd overlay enable " + shellQuote(overlay), 1, object : Shell.OnCommandResultListener {
            override fun onCommandResult(commandCode: Int, exitCode: Int, output: MutableList<String>) {
                Timber.d("enabled overlay $overlay - $output")
                emitter.onSuccess(output)
            }
        })
    }
}

fun enableExclusive(overlay: OverlayItem): Single<List<String>> {
    // The outer Single emits only after the list has been fetched and the whole disable/enable
    // batch has reported back.
    return Single.create { emitter ->
        getOverlayList().subscribeOnBackgroundObserveOnMain { list, _ ->
            // an overlay without a group competes with every other overlay
            val filteredList = list!!.filter { if (overlay.group != DEFAULT_GROUP_NAME) it.group.equals(overlay.group) else true }
            // The target is left out, so it is never disabled and then re-enabled within the same
            // batch.
            val disableCommands = filteredList.filter { it.isEnabled }.filter { !it.name.equals(overlay.name) }
                    .map { "cmd overlay disable " + shellQuote(it.name) }
                    .toTypedArray()
            // Disables come before the enable in one batch. For example, target A with B and C
            // enabled in its group gives: disable B, disable C, enable A.
            shell.addCommand(arrayOf(*disableCommands, "cmd overlay enable " + shellQuote(overlay.name)), 1, object : Shell.OnCommandResultListener {
                override fun onCommandResult(commandCode: Int, exitCode: Int, output: MutableList<String>) {
                    emitter.onSuccess(output)
                }
            })
        }
    }
}

fun disableOverlay(overlay: String): Single<List<String>> {
    return Single.create { emitter ->
        shell.addCommand("cmd overlay disable " + shellQuote(overlay), 1, object : Shell.OnCommandResultListener {
            override fun onCommandResult(commandCode: Int, exitCode: Int, output: MutableList<String>) {
                Timber.d("disabled overlay $overlay - $output")
                emitter.onSuccess(output)
            }
        })
    }
}

fun disableAllOverlaysForGroup(groupName: String): Single<List<String>> {
    return Single.create { single ->
        getOverlayList().subscribeOnBackgroundObserveOnMain { list, _ ->
            val commands = list!!.filter { it.group.equals(groupName) }
                    .filter { it.isEnabled }
                    .map { "cmd overlay disable " + shellQuote(it.name) }
                    .toTypedArray()
            shell.addCommand(commands, 1, object : Shell.OnCommandResultListener {
                override fun onCommandResult(commandCode: Int, exitCode: Int, output: MutableList<String>) {
                    single.onSuccess(output)
                }
            })
        }
    }
}

fun disableAllOverlays(overlayList: List<String>): Single<List<String>> {
    return Single.create { single ->
        overlayList.map { "cmd overlay disable " + shellQuote(it) }
                .let {
                    shell.addCommand(it, 1, object : Shell.OnCommandResultListener {
                        override fun onCommandResult(commandCode: Int, exitCode: Int, output: MutableList<String>) {
                            single.onSuccess(output)
                        }
                    })
                }
    }
}

fun installOverlaysApksFromFolder(folder: String): Single<List<String>> {
    return Single.create { emitter ->
        val commands = File(folder).listFiles().map { "pm install ${shellQuote(it.toString())}" }
        shell.addCommand(commands, 1, object : Shell.OnCommandResultListener {
            override fun onCommandResult(commandCode: Int, exitCode: Int, output: MutableList<String>) {
                emitter.onSuccess(output)
            }
        })
    }
}

fun copyToSystemApp(folder: String): Single<List<String>> {
    return Single.create { emitter ->
        shell.addCommand(listOf(
                "chmod 644 -R ${shellQuote(folder)}",
                "mount -o rw,remount /system",
                "cp -rf ${shellQuote("$folder/.")} /system/app"), 1, object : Shell.OnCommandResultListener {
            override fun onCommandResult(commandCode: Int, exitCode: Int, output: MutableList<String>) {
                emitter.onSuccess(output)
            }
        })
    }
}

fun isMagiskModuleActive(): Single<Boolean> {
    return Single.create { emitter ->
        shell.addCommand(listOf("test -e /system/app/Pluvius/module && echo true || echo false"), 1, object : Shell.OnCommandResultListener {
            override fun onCommandResult(commandCode: Int, exitCode: Int, output: MutableList<String>) {
                // The && / || chain always echoes a single line, so comparing the first line with
                // "true" gives the answer.
                val result = output.first() == "true"
                Timber.d("isMagiskModuleActive = " + result)
                emitter.onSuccess(result)
            }
        })
    }
}

fun removePluviusFromSystem(): Single<List<String>> {
    return Single.create { emitter ->
        shell.addCommand(listOf(
                "mount -o rw,remount /system",
                "cd /system/app; \\rm -rf dalvaria.overlay*"), 1, object : Shell.OnCommandResultListener {
            override fun onCommandResult(commandCode: Int, exitCode: Int, output: MutableList<String>) {
                emitter.onSuccess(output)
            }
        })
    }
}

fun installOverlayApk(overlayName: String): Single<List<String>> {
    return Single.create { emitter ->
        val apkName = overlayName + ".apk"
        val dataDir = App.app.applicationInfo.dataDir
        // The APK is looked up under the app's data directory; for example, the name X resolves to
        // <dataDir>/accents/X.apk.
        shell.addCommand("pm install ${shellQuote("${dataDir}/accents/${apkName}")}", 1, object : Shell.OnCommandResultListener {
            override fun onCommandResult(commandCode: Int, exitCode: Int, output: MutableList<String>) {
                Timber.d("installed apk overlay $overlayName - $output")
                emitter.onSuccess(output)
            }
        })
    }
}

fun uninstallOverlays(overlayList: List<String>): Single<List<String>> {
    return Single.create { single ->
        overlayList.map { "pm uninstall " + shellQuote(it) }
                .let {
                    shell.addCommand(it, 1, object : Shell.OnCommandResultListener {
                        override fun onCommandResult(commandCode: Int, exitCode: Int, output: MutableList<String>) {
                            single.onSuccess(output)
                        }
                    })
                }
    }
}

fun uninstallOverlayApk(overlayName: String): Single<List<String>> {
    return Single.create { emitter ->
        shell.addCommand("pm uninstall ${shellQuote(overlayName)}", 1, object : Shell.OnCommandResultListener {
            override fun onCommandResult(commandCode: Int, exitCode: Int, output: MutableList<String>) {
                Timber.d("uninstalled apk overlay $overlayName - $output")
                emitter.onSuccess(output)
            }
        })
    }
}

fun rebootDevice() {
    // Returns nothing the caller can wait on; the callback only logs.
    shell.addCommand("reboot", 1, object : Shell.OnCommandResultListener {
        override fun onCommandResult(commandCode: Int, exitCode: Int, output: MutableList<String>) {
            Timber.d("Rebooting the device...")
        }
    })
}
