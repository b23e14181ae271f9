/*
 * Stores each error report as a JSON file named after its id, in an "xmediator-errors" folder
 * under the app cache directory, and reads the files back. A report with an id that is already
 * stored overwrites the earlier file. Failures are swallowed: save and delete then do nothing, and
 * findAll returns an empty list.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.crash.infrastructure

import android.content.Context
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.core.nowInSeconds
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.repository.ErrorReportsRepository
import com.drabenex.xmediator.core.infrastructure.errortracking.domain.model.ErrorReport
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

class FileErrorReportsRepository(
    private val context: Context,
    private val timeProvider: TimeProvider,
) : ErrorReportsRepository {

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun save(errorReport: ErrorReport) {
        runCatching {
            val json = errorReport.toJSONObject()
            val file = getErrorReportFile(errorReport.id)
            FileWriter(file).use { writer ->
                writer.write(json.toString())
            }
        }
    }

    /**
     * Reports without a stored timestamp get the current time in seconds. A file that fails to
     * parse, including one that lacks "id" or "type", throws JSONException and is deleted and
     * skipped. Any other read error makes the whole result empty.
     */
    override fun findAll(): List<ErrorReport> = runCatching {
        getAllErrorReportsFiles().mapNotNull { file ->
            try {
                FileReader(file).use { reader ->
                    JSONObject(reader.readText()).toErrorReport(nowInSeconds(timeProvider))
                }
            } catch (_: JSONException) {
                file.delete()
                null
            }
        }
    }.getOrDefault(emptyList())

    override fun delete(errorReport: ErrorReport) {
        runCatching { getErrorReportFile(errorReport.id).delete() }
    }

    /**
     * For example, id "abc" maps to "error-abc.json".
     */
    private fun getErrorReportFile(id: String) = File(getErrorsDirectory(), "error-$id.json")

    private fun getAllErrorReportsFiles(): List<File> {
        val directory = getErrorsDirectory()
        // list() returns null when the directory can't be read, which gives an empty list.
        return directory.list()?.filter { fileName ->
            fileName.startsWith("error-") && fileName.endsWith(".json")
        }?.map { fileName ->
            File(directory, fileName)
        } ?: emptyList()
    }

    private fun getErrorsDirectory(): File {
        val directory = File(context.applicationContext.cacheDir, "xmediator-errors")
        // The mkdir result is ignored. If it fails, later file calls fail inside the callers'
        // runCatching.
        if (!directory.exists()) {
            directory.mkdir()
        }
        return directory
    }
}
