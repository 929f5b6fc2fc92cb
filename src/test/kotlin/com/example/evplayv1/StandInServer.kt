package com.example.evplayv1

import org.json.JSONObject
import org.junit.rules.ExternalResource
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

/**
 * The backend stand-in (stubs/server/server.py) for one test: python3 on this class's port with a
 * fresh data folder, stopped after. [use] (from @BeforeClass) points evplay.api.url at it before
 * the app is created.
 */
class StandInServer : ExternalResource() {
    companion object {
        val port = ServerSocket(0).use { it.localPort }

        fun use() { System.setProperty("evplay.api.url", "http://127.0.0.1:$port/") }
        fun release() { System.clearProperty("evplay.api.url") }
    }

    lateinit var data: File
    private lateinit var process: Process

    override fun before() {
        data = Files.createTempDirectory("evplay-server").toFile()
        process = ProcessBuilder("python3", "stubs/server/server.py", "$port", data.path)
            .redirectErrorStream(true).redirectOutput(File(data.parentFile, data.name + ".log")).start()
        repeat(100) {
            check(process.isAlive) { "stand-in server exited: " + File(data.parentFile, data.name + ".log").readText() }
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return
            Thread.sleep(100)
        }
        error("stand-in server did not start")
    }

    /** What the server keeps for the account with this email: its preferences and their timestamp. */
    fun settingsOf(email: String): JSONObject {
        val accounts = JSONObject(File(data, "accounts.json").readText())
        val id = accounts.keys().asSequence().first { accounts.getJSONObject(it).getString("email") == email }
        return JSONObject(File(data, "settings.json").readText()).getJSONObject(id)
    }

    override fun after() {
        process.destroy()
        process.waitFor()
        data.deleteRecursively()
        File(data.parentFile, data.name + ".log").delete()
    }
}
