/*
 * Stand-in for the native 7-Zip library, which no registry serves. It runs the one command that the
 * app builds, "7z x '<archive>' '-o<folder>' -aoa", with java.util.zip, which reads JARs and ZIPs.
 */
package com.hzy.libp7zip

import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

object P7ZipApi {
    /** Returns 0 when the archive was extracted, 2 (7-Zip's fatal error) when it could not be. */
    @JvmStatic
    fun executeCommand(command: String): Int {
        val args = Regex("'([^']*)'|(\\S+)").findAll(command).map { it.groupValues[1] + it.groupValues[2] }.toList()
        val archive = args.drop(2).firstOrNull { !it.startsWith("-") }
        val out = args.firstOrNull { it.startsWith("-o") }?.substring(2)
        // Any command but x gives 2 here; 7-Zip runs other commands and reports command-line
        // errors as 7.
        if (args.getOrNull(1) != "x" || archive == null || out == null) return 2
        return try {
            ZipFile(archive).use { zip ->
                for (entry in zip.entries()) {
                    val target = File(out, entry.name)
                    if (entry.isDirectory) {
                        target.mkdirs()
                    } else {
                        target.parentFile!!.mkdirs()
                        zip.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
                    }
                }
            }
            0
        } catch (e: IOException) {
            2
        }
    }
}
