/*
 * Gathers the distinct font stacks that map styles request through each layer's layout text-font
 * value. Each text-font array is searched recursively. A literal wrapper or a plain list of names
 * becomes one comma-joined stack, and any other array is treated as an expression whose nested
 * arrays are searched. Insertion-ordered sets collapse duplicates while keeping first-seen order,
 * and each stack must pass a validity check.
 */
package ai.garvevel.maps.offline

import org.json.JSONArray
import org.json.JSONObject

/**
 * Collects glyph **fontstack names** (e.g. `Noto Sans Medium`) from the `text-font`
 * layout property of the layers in style.json.
 */
object OfflineStyleFontStackCollector {

    /**
     * These are first elements that mark an array as an expression rather than a list of font
     * names.
     */
    private val expressionOperators = setOf(
        "step", "interpolate", "match", "case", "coalesce", "get", "has", "literal",
        "format", "number", "string", "boolean", "object", "array", "length", "concat",
        "downcase", "upcase", "zoom", "heatmap-density", "line-progress", "geometry-type", "id", "properties",
        "feature-state", "at", "in", "slice", "config", "var", "let", "all", "any", "==", "!=",
        ">", ">=", "<", "<=", "min", "max", "round", "floor", "ceil", "abs", "distance", "within",
    )

    /**
     * A stack used by several styles appears once, at its first position.
     */
    fun collectFromStyles(styleJsons: Iterable<JSONObject>): List<String> {
        val out = linkedSetOf<String>()
        for (style in styleJsons) {
            out.addAll(collectFromStyleJson(style))
        }
        return out.filter { isValidFontStack(it) }
    }

    fun collectFromStyleJson(styleJson: JSONObject): Set<String> {
        val out = linkedSetOf<String>()
        // A style without a layers array yields an empty set, and non-object layer entries arrive
        // as null and are skipped.
        val layers = styleJson.optJSONArray("layers") ?: return out
        for (i in 0 until layers.length()) {
            collectFromLayer(layers.optJSONObject(i), out)
        }
        return out.filterTo(linkedSetOf()) { isValidFontStack(it) }
    }

    private fun collectFromLayer(layer: JSONObject?, out: MutableSet<String>) {
        if (layer == null) return
        val layout = layer.optJSONObject("layout") ?: return
        collectFromTextFont(layout.opt("text-font"), out)
    }

    private fun collectFromTextFont(value: Any?, out: MutableSet<String>) {
        // A text-font given as anything but an array, such as a plain string, contributes nothing.
        when (value) {
            is JSONArray -> collectFontStacksFromExpression(value, out)
            else -> Unit
        }
    }

    /**
     * Walks style expressions recursively, e.g.
     * ["step", ["zoom"], ["literal", ["Noto Sans Medium"]]]
     * Nested font arrays start with a font family name, not an operator.
     */
    private fun collectFontStacksFromExpression(arr: JSONArray, out: MutableSet<String>) {
        // This is tested before the simple-name check, which literal would fail as an operator.
        // For example, ["literal", ["A", "B"]] yields "A,B".
        if (isLiteralFontStack(arr)) {
            fontNamesToStack(arr.optJSONArray(1))?.let { out.add(it) }
            return
        }
        if (isSimpleFontNameArray(arr)) {
            fontNamesToStack(arr)?.let { out.add(it) }
            return
        }
        // Other arrays, such as step or match, are searched only through their array children, so
        // bare strings and numbers among the arguments are ignored.
        for (i in 0 until arr.length()) {
            arr.opt(i).let { child ->
                when (child) {
                    is JSONArray -> collectFontStacksFromExpression(child, out)
                    else -> Unit
                }
            }
        }
    }

    private fun isLiteralFontStack(arr: JSONArray): Boolean =
        arr.length() >= 2 &&
            arr.opt(0) == "literal" &&
            arr.opt(1) is JSONArray

    private fun isSimpleFontNameArray(arr: JSONArray): Boolean {
        if (arr.length() == 0) return false
        val first = arr.opt(0) as? String ?: return false
        if (isExpressionOperator(first)) return false
        for (i in 0 until arr.length()) {
            // One number or nested array among the elements makes the whole array count as an
            // expression.
            val name = arr.opt(i) as? String ?: return false
            if (name.isBlank()) return false
        }
        return true
    }

    private fun isExpressionOperator(value: String): Boolean = value in expressionOperators

    private fun fontNamesToStack(arr: JSONArray?): String? {
        if (arr == null || arr.length() == 0) return null
        val parts = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            // Names are trimmed and empty ones dropped, so [" A ", "", "B"] becomes "A,B".
            arr.optString(i).trim().takeIf { it.isNotEmpty() }?.let { parts.add(it) }
        }
        return parts.takeIf { it.isNotEmpty() }?.joinToString(",")
    }

    private fun isValidFontStack(stack: String): Boolean {
        if (stack.isBlank()) return false
        // optString on a nested array returns its JSON text, so a stack containing brackets is
        // dropped here.
        if (stack.any { it == '[' || it == ']' }) return false
        val first = stack.substringBefore(',').trim()
        if (first.isEmpty()) return false
        if (isExpressionOperator(first)) return false
        return true
    }
}
