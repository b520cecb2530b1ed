package ai.garvevel.maps.regionaloffline.ambient.catalog

import org.json.JSONArray
import org.json.JSONObject

/**
 * Collects unique symbol text fonts from merged style JSONs for offline fontstacks glyph download.
 *
 * Reads `layout.text-font` of each layer and handles these expression forms:
 * - Plain name arrays: ["Inter-Regular", "Arial-Unicode-Ms-Regular"]
 * - `["literal", ["Name-A", "Name-B"]]`
 * - Any other expression (e.g. `step`, `interpolate`, `case`) is descended into and
 *   nested arrays are checked for the forms above.
 *
 * Stacks containing brackets or starting with an expression operator are dropped.
 */
internal object StyleFontStackCollector {

    private val expressionOperators = setOf(
        "step", "interpolate", "match",
        "case", "coalesce",
        "get", "has", "literal", "format",
        "number", "string", "boolean", "object", "array",
        "length", "concat", "downcase", "upcase",
        "zoom", "heatmap-density", "line-progress",
        "geometry-type", "id", "properties",
        "feature-state", "at", "in", "slice",
        "config", "var", "let",
        "all", "any", "==", "!=", ">", ">=", "<", "<=",
        "min", "max", "round", "floor", "ceil", "abs", "distance",
        "within",
    )

    /**
     * Collect unique fontstack strings from multiple merged style JSONs (first seen order).
     */
    fun collectFromStyles(styleJsons: Iterable<JSONObject>): List<String> {
        // The LinkedHashSet drops a stack already seen in an earlier style and keeps first-seen
        // order.
        val stacks = LinkedHashSet<String>()
        styleJsons.forEach { styleJson ->
            stacks.addAll(collectFromStyleJson(styleJson))
        }
        // Entries from collectFromStyleJson have already passed this filter, so this second pass
        // changes nothing.
        return stacks.filter { it.isValidFontStack() }
    }

    fun collectFromStyleJson(styleJson: JSONObject): Set<String> {
        val stacks = linkedSetOf<String>()
        val layers = styleJson.optJSONArray("layers") ?: return stacks
        for (i in 0 until layers.length()) {
            collectFromLayer(layers.optJSONObject(i), stacks)
        }
        return stacks.filterTo(LinkedHashSet()) { it.isValidFontStack() }
    }

    private fun collectFromLayer(layer: JSONObject?, stacks: MutableSet<String>) {
        if (layer == null) return
        val layout = layer.optJSONObject("layout") ?: return
        collectFromTextFont(layout.opt("text-font"), stacks)
    }

    private fun collectFromTextFont(value: Any?, stacks: MutableSet<String>) {
        when (value) {
            is JSONArray -> collectFontStacksFromExpression(value, stacks)
        }
    }

    /**
     * The literal form is checked first because its operator would otherwise fail the simple-array
     * test and be descended into.
     */
    private fun collectFontStacksFromExpression(arr: JSONArray, stacks: MutableSet<String>) {
        if (isLiteralFontStack(arr)) {
            fontNamesToStack(arr.optJSONArray(1))?.let { stacks.add(it) }
            return
        }
        if (isSimpleFontNameArray(arr)) {
            fontNamesToStack(arr)?.let { stacks.add(it) }
            return
        }
        // Nested expression — descend, but do not treat [case, cond, "A", "B"] as a flat list
        for (i in 0 until arr.length()) {
            val child = arr.opt(i)
            if (child is JSONArray) {
                collectFontStacksFromExpression(child, stacks)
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
        // This stops an expression like ["get", "font"] from being read as the font list
        // "get,font".
        if (first.isExpressionOperator()) return false
        for (i in 0 until arr.length()) {
            // A single non-string or blank entry rejects the whole array, which then falls through
            // to descent.
            val name = arr.opt(i) as? String ?: return false
            if (name.isBlank()) return false
        }
        return true
    }

    private fun String.isExpressionOperator(): Boolean = this in expressionOperators

    private fun fontNamesToStack(arr: JSONArray?): String? {
        if (arr == null || arr.length() == 0) return null
        val names = ArrayList<String>()
        for (i in 0 until arr.length()) {
            // optString turns non-string entries into text, such as "1" for a number, and blank
            // names are dropped, so ["literal", [" ", ""]] yields no stack.
            val name = arr.optString(i).trim()
            if (name.isNotEmpty()) names.add(name)
        }
        // Names are joined with a bare comma, so ["A", "B"] becomes "A,B", the form
        // isValidFontStack splits on.
        return names.takeIf { it.isNotEmpty() }?.joinToString(",")
    }

    private fun String.isValidFontStack(): Boolean {
        if (isBlank()) return false
        // Brackets mean an array was turned into text, so the value is not a list of font names.
        if (any { it == '[' || it == ']' }) return false
        val firstToken = substringBefore(',').trim()
        return firstToken.isNotEmpty() && !firstToken.isExpressionOperator()
    }
}
