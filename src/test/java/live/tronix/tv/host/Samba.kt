/*
 * Starts one SMB server for the whole test run and hands out its port. The first read of [port]
 * runs [start], which writes a config that keeps every file under a temp directory, adds the test
 * user with [PASSWORD], launches the server and waits until it accepts connections.
 */
package live.tronix.tv.host

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

/**
 * Debian's samba, started once for the tests on 127.0.0.1 at a free port, with the share [SHARE]
 * in [share] and an account of the user running the tests with [PASSWORD].
 */
object Samba {
    const val SHARE = "Media"
    const val PASSWORD = "tronix-pw-1"
    val user: String = System.getProperty("user.name")
    private val dir: File = Files.createTempDirectory("tronix-samba").toFile()
    val share = File(dir, "share")
    /**
     * Being lazy, the server starts only when a test first reads the port, and that port is then
     * reused.
     */
    val port: Int by lazy { start() }

    /** A port on 127.0.0.1 that nothing answers. */
    fun closedPort(): Int = ServerSocket(0).use { it.localPort }

    private fun start(): Int {
        // closedPort binds a socket and closes it again, and the port that socket had becomes the
        // server's SMB port.
        val port = closedPort()
        // Creates each directory that the config below points at, so the server keeps its locks,
        // state and passwords inside the temp directory.
        for (name in listOf("lock", "state", "cache", "private", "run", "share")) File(dir, name).mkdirs()
        val conf = File(dir, "smb.conf")
        conf.writeText(
            """
            [global]
            server role = standalone server
            interfaces = 127.0.0.1
            bind interfaces only = yes
            smb ports = $port
            disable netbios = yes
            lock directory = $dir/lock
            state directory = $dir/state
            cache directory = $dir/cache
            private dir = $dir/private
            pid directory = $dir/run
            ncalrpc dir = $dir/run/ncalrpc
            passdb backend = tdbsam:$dir/private/passdb.tdb
            log file = $dir/log.%m
            load printers = no
            printcap name = /dev/null
            disable spoolss = yes
            map to guest = never
            [$SHARE]
            path = $share
            read only = no
            """.trimIndent(),
        )
        // With -t, pdbedit reads the new password from standard input twice, which is why it is
        // written twice below. Its output goes to a file so that a failure can show it.
        val account = ProcessBuilder("/usr/bin/pdbedit", "-s", conf.path, "-a", "-u", user, "-t")
            .redirectErrorStream(true).redirectOutput(File(dir, "pdbedit.out")).start()
        account.outputStream.use { it.write("$PASSWORD\n$PASSWORD\n".toByteArray()) }
        // A non-zero exit stops the start, with pdbedit's own output as the message.
        check(account.waitFor() == 0) { File(dir, "pdbedit.out").readText() }
        val smbd = ProcessBuilder("/usr/sbin/smbd", "-s", conf.path, "--foreground")
            .redirectErrorStream(true).redirectOutput(File(dir, "smbd.out")).start()
        // The shutdown hook stops the server when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { smbd.destroy() })
        // Tries to connect every 100 ms until the port accepts. It fails with the server's output
        // if the process dies or 20 s pass.
        val end = System.currentTimeMillis() + 20_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(smbd.isAlive && System.currentTimeMillis() < end) { File(dir, "smbd.out").readText() }
            Thread.sleep(100)
        }
        return port
    }
}
