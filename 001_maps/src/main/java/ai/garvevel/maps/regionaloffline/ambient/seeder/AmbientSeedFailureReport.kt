/*
 * Gathers the state of an ambient seeder run into one immutable record and exports it as several
 * files in a single directory. writeToDir is the only public entry point and calls each private
 * builder in turn: a full JSON report, a text summary built by AmbientSeederDiagnostics, a CSV
 * that joins per-step failures with readiness issues from the diagnostics, the raw diagnostics
 * JSON and, only when present, a catalog snapshot.
 */
package ai.garvevel.maps.regionaloffline.ambient.seeder

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * reportVersion defaults to 2 and is written unchanged as the first key of the JSON report.
 */
data class AmbientSeedFailureReport(
    val reportVersion: Int = 2,
    val generatedAt: String,
    val seederRunId: String,
    val failures: List<AmbientSeedFailure>,
    val environment: JSONObject,
    val ambientDatabase: JSONObject,
    val lastSeedConfig: AmbientSeederConfig?,
    val lastSeedFinishedAt: String?,
    val progress: AmbientSeederProgressSnapshot,
    val seedResults: List<AmbientSeedResultSnapshot>,
    val diagnostics: JSONObject,
    val catalogSnapshot: JSONObject?,
) {
    /**
     * Existing files with these names are overwritten. The result of mkdirs is ignored, so a
     * directory that cannot be created shows up as an exception from the first writeText. Because
     * the files are written in order, a failure stops every later file from being written.
     */
    fun writeToDir(dir: File) {
        dir.mkdirs()
        File(dir, "failure-report.json").writeText(toJson().toString(2))
        File(dir, "failure-summary.txt").writeText(toSummaryText())
        File(dir, "failure-report.csv").writeText(toCsv())
        File(dir, "readiness-diagnostics.json").writeText(diagnostics.toString(2))
        // With a null catalogSnapshot no catalog file is written at all.
        catalogSnapshot?.let { File(dir, "catalog-snapshot.json").writeText(it.toString(2)) }
    }

    private fun toSummaryText(): String {
        return AmbientSeederDiagnostics.buildSummaryText(
            generatedAt = generatedAt,
            environment = environment,
            ambientDb = ambientDatabase,
            config = lastSeedConfig,
            seedFinishedAt = lastSeedFinishedAt,
            progress = progress,
            seedResults = seedResults,
            diagnostics = diagnostics,
            failures = failures,
        )
    }

    /**
     * org.json's put with a null value stores nothing for that key, so a null lastSeedConfig,
     * lastSeedFinishedAt or per-failure field is missing from the output rather than written as
     * JSON null.
     */
    private fun toJson(): JSONObject {
        val failureArr = JSONArray()
        failures.forEach { f ->
            failureArr.put(
                JSONObject()
                    .put("dataSourceId", f.dataSourceId)
                    .put("step", f.step)
                    .put("label", f.label)
                    .put("cacheKey", f.cacheKey)
                    .put("downloadUrl", f.downloadUrl)
                    .put("attempts", f.attempts)
                    .put("lastErrorCode", f.lastErrorCode)
                    .put("lastErrorMessage", f.lastErrorMessage)
            )
        }
        val seedArr = JSONArray()
        // Only the probe's readiness flags and the region count are kept for each seed result; the
        // other fields of the snapshot are not exported.
        seedResults.forEach { r ->
            seedArr.put(
                JSONObject()
                    .put("dataSourceId", r.dataSourceId)
                    .put("success", r.success)
                    .put("partialFailure", r.partialFailure)
                    .put("warmPlanRegionCount", r.warmPlanRegionCount)
                    .put(
                        "probe",
                        JSONObject()
                            .put("ambientReady", r.probe.ambientReady)
                            .put("downloadReady", r.probe.downloadReady)
                            .put("glyphComplete", r.probe.glyphComplete)
                            .put("spritesReady", r.probe.spritesReady)
                            .put("tileJsonReady", r.probe.tileJsonReady)
                            .put("urlsValid", r.probe.urlsValid)
                            .put("seedReady", r.probe.seedReady)
                    )
            )
        }
        return JSONObject()
            .put("reportVersion", reportVersion)
            .put("generatedAt", generatedAt)
            .put("seederRunId", seederRunId)
            .put("environment", environment)
            .put("ambientDatabase", ambientDatabase)
            .put("lastSeedConfig", lastSeedConfig?.let { cfg ->
                JSONObject()
                    .put("mapsBaseUrl", cfg.mapsBaseUrl)
                    .put("warmSeed", cfg.warmSeed)
                    .put("maxWarmRegionsPerDs", cfg.maxWarmRegionsPerDs)
            })
            .put("lastSeedFinishedAt", lastSeedFinishedAt)
            .put("progress", progressToJson(progress))
            .put("seedResults", seedArr)
            .put("diagnostics", diagnostics)
            .put("failures", failureArr)
    }

    /**
     * Only the two data source slots ds1 and ds2 are serialized, each through
     * dataSourceProgressToJson.
     */
    private fun progressToJson(p: AmbientSeederProgressSnapshot): JSONObject =
        JSONObject()
            .put("running", p.running)
            .put("ds1", dataSourceProgressToJson(p.ds1))
            .put("ds2", dataSourceProgressToJson(p.ds2))

    private fun dataSourceProgressToJson(p: AmbientDataSourceProgress): JSONObject =
        JSONObject()
            .put("dataSourceId", p.dataSourceId)
            .put("providerLabel", p.providerLabel)
            .put("status", p.status.name)
            .put("currentStep", p.currentStep?.name)
            .put("stepProgressCurrent", p.stepProgressCurrent)
            .put("stepProgressTotal", p.stepProgressTotal)
            .put("overallPercent", p.overallPercent)
            .put("lastError", p.lastError)
            .put("message", p.message)
            .put("warmPlanRegionCount", p.warmPlanRegionCount)
            .put("currentWarmCountry", p.currentWarmCountry)
            .put("currentWarmRegionLabel", p.currentWarmRegionLabel)

    /**
     * The output has two sections separated by a blank line. Every failure field is quoted and its
     * inner quotes are doubled, so the value a"b becomes "a""b". A null value is written as the
     * quoted text null, because toString is applied first.
     */
    private fun toCsv(): String {
        val header = "dataSourceId,step,label,cacheKey,downloadUrl,attempts,lastErrorCode,lastErrorMessage"
        val stepRows = failures.joinToString("\n") { f ->
            listOf(
                f.dataSourceId,
                f.step,
                f.label,
                f.cacheKey,
                f.downloadUrl,
                f.attempts,
                f.lastErrorCode,
                f.lastErrorMessage,
            ).joinToString(",") { "\"${it.toString().replace("\"", "\"\"")}\"" }
        }
        // The second header starts with '#' and follows an empty line, so the readiness rows form
        // their own table after the failure table.
        val diagHeader = "\n\n# readiness (generated at export; tile server aligned per ds)\ndataSourceId,category,url,issue"
        val diagRows = buildDiagnosticCsvRows()
        return (header + "\n" + stepRows + diagHeader + "\n" + diagRows)
    }

    private fun buildDiagnosticCsvRows(): String {
        val rows = mutableListOf<String>()
        // Keys are sorted so rows come out in the same order on every export. Entries that are not
        // JSON objects are skipped.
        val dsKeys = diagnostics.keys().asSequence().toList().sorted()
        for (key in dsKeys) {
            val ds = diagnostics.optJSONObject(key) ?: continue
            // optInt returns 0 when dataSourceId is missing or not numeric.
            val dsId = ds.optInt("dataSourceId")
            ds.optJSONArray("incompatibleKeys")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Only the URL is quoted and escaped. dsId is a number and the category and
                    // issue are fixed tokens, so they need no quoting.
                    rows.add("$dsId,incompatible,\"${csvEscape(arr.optString(i))}\",URL_INCOMPATIBLE")
                }
            }
            ds.optJSONObject("missingByCategory")?.let { missing ->
                for (cat in listOf("style", "sprite", "glyph", "tileJson")) {
                    missing.optJSONArray(cat)?.let { arr ->
                        for (i in 0 until arr.length()) {
                            rows.add("$dsId,$cat,\"${csvEscape(arr.optString(i))}\",NOT_CACHED")
                        }
                    }
                }
            }
        }
        // With no rows this returns an empty string, so the CSV ends with the readiness header
        // followed by a newline.
        return rows.joinToString("\n")
    }

    /**
     * Doubles quotes only. The caller adds the surrounding quotes.
     */
    private fun csvEscape(value: String): String =
        value.replace("\"", "\"\"")
}
