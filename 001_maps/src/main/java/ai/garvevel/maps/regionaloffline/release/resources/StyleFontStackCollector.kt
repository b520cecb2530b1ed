/*
 * Scans the `layers` of style JSON and gathers each distinct font stack named by a layer's
 * `layout.text-font`, with font names joined by commas. Arrays are walked recursively. A
 * `["literal", [...]]` pair, or an array of non-blank strings whose first entry is not an operator
 * name, yields a stack. Any other array is treated as an expression, and its nested arrays are
 * searched. Linked sets keep first-seen order, and a final filter drops blank stacks, stacks
 * containing brackets and stacks headed by an operator name.
 */
package ai.garvevel.maps.regionaloffline.release.resources

import org.json.JSONArray
import org.json.JSONObject

internal object StyleFontStackCollector {

    /**
     * Matched against an array's first element so that expression calls such as ["get", "font"]
     * are not taken for lists of font names.
     */
    private val expressionOperators = setOf(
        "step", "interpolate", "match", "case", "coalesce",
        "get", "has", "literal", "format", "number", "string", "boolean", "object", "array",
        "length", "concat", "downcase", "upcase", "zoom", "heatmap-density", "line-progress",
        "geometry-type", "id", "properties", "feature-state", "at", "in", "slice",
        "config", "var", "let", "all", "any", "==", "!=", ">", ">=", "<", "<=",
        "min", "max", "round", "floor", "ceil", "abs", "distance", "within"
    )

    /**
     * A stack found in several styles appears once, at its first position: styles giving {"A,B"}
     * and {"A,B","C"} yield ["A,B","C"].
     */
    fun collectFromStyles(styleJsons: Iterable<JSONObject>): List<String> {
        val stacks = linkedSetOf<String>()
        for (styleJson in styleJsons) {
            stacks.addAll(collectFromStyleJson(styleJson))
        }
        return stacks.filter { isValidFontStack(it) }
    }

    fun collectFromStyleJson(styleJson: JSONObject): Set<String> {
        val stacks = linkedSetOf<String>()
        // A style with no layers array yields an empty set.
        val layers = styleJson.optJSONArray("layers") ?: return stacks
        for (i in 0 until layers.length()) {
            collectFromLayer(layers.optJSONObject(i), stacks)
        }
        return stacks.filterTo(linkedSetOf()) { isValidFontStack(it) }
    }

    private fun collectFromLayer(layer: JSONObject?, stacks: MutableSet<String>) {
        if (layer == null) return
        val layout = layer.optJSONObject("layout") ?: return
        collectFromTextFont(layout.opt("text-font"), stacks)
    }

    /**
     * A plain string value is ignored; only arrays are examined.
     */
    private fun collectFromTextFont(value: Any?, stacks: MutableSet<String>) {
        when (value) {
            is JSONArray -> collectFontStacksFromExpression(value, stacks)
            else -> Unit
        }
    }

    /**
     * The literal check runs first, so ["literal", ["Noto Sans","Arial"]] gives "Noto Sans,Arial".
     * In ["step", ["zoom"], ["literal",["A"]], 10, ["literal",["B"]]], "step" makes it an
     * expression, and recursion yields "A" and "B" while ["zoom"] adds nothing.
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

        for (i in 0 until arr.length()) {
            val child = arr.opt(i)
            if (child is JSONArray) {
                collectFontStacksFromExpression(child, stacks)
            }
        }
    }

    /**
     * The inner array's elements are later read through optString, so non-string entries become
     * their text form.
     */
    private fun isLiteralFontStack(arr: JSONArray): Boolean {
        if (arr.length() < 2) return false
        return arr.opt(0) == "literal" && arr.opt(1) is JSONArray
    }

    /**
     * A single number, null or nested array among the entries makes the array count as an
     * expression.
     */
    private fun isSimpleFontNameArray(arr: JSONArray): Boolean {
        if (arr.length() == 0) return false
        val first = arr.opt(0) as? String ?: return false
        if (isExpressionOperator(first)) return false
        for (i in 0 until arr.length()) {
            val entry = arr.opt(i) as? String ?: return false
            if (entry.isBlank()) return false
        }
        return true
    }

    private fun isExpressionOperator(value: String): Boolean = value in expressionOperators

    /**
     * Names are trimmed and empty ones dropped: [" A ", "", "B"] gives "A,B". The result is null
     * when no name remains.
     */
    private fun fontNamesToStack(arr: JSONArray?): String? {
        if (arr == null || arr.length() == 0) return null
        val names = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val name = arr.optString(i).trim()
            if (name.isNotEmpty()) names.add(name)
        }
        if (names.isEmpty()) return null
        return names.joinToString(",")
    }

    /**
     * Brackets appear when optString has turned a nested array into JSON text, so such stacks are
     * rejected.
     */
    private fun isValidFontStack(stack: String): Boolean {
        if (stack.isBlank()) return false
        if (stack.any { it == '[' || it == ']' }) return false
        val firstToken = stack.substringBefore(',').trim()
        if (firstToken.isEmpty()) return false
        return !isExpressionOperator(firstToken)
    }
}
