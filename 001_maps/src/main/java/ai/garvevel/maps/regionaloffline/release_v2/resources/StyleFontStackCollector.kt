/*
 * Walks a style JSON's layers, reads each layout "text-font" value, and turns font-name arrays
 * into comma-joined stack strings such as "Open Sans Regular,Arial Unicode MS Regular".
 * collectFromStyleJson passes each layer through collectFromLayer and collectFromTextFont into the
 * recursive collectFontStacksFromExpression, which takes either a ["literal", [...]] pair or a
 * plain array of names, and otherwise descends into nested arrays such as step or match branches.
 * LinkedHashSet drops duplicates while keeping first-seen order, and isValidFontStack removes
 * stacks containing brackets or starting with an expression operator name.
 */
package ai.garvevel.maps.regionaloffline.release_v2.resources

import org.json.JSONArray
import org.json.JSONObject

/**
 * Collects text-font stacks from a style.json (layout.text-font literals and nested expression values).
 */
object StyleFontStackCollector {

    /**
     * Collects font stacks from multiple style payloads, deduplicated in first-seen order.
     */
    fun collectFromStyles(styleJsons: Iterable<JSONObject>): List<String> {
        // Stacks from all styles share one set, so a stack used by several styles appears once, at
        // the position where it was first seen.
        val stacks = LinkedHashSet<String>()
        for (styleJson in styleJsons) {
            stacks.addAll(collectFromStyleJson(styleJson))
        }
        return stacks.filter(::isValidFontStack)
    }

    fun collectFromStyleJson(styleJson: JSONObject): Set<String> {
        val stacks = LinkedHashSet<String>()
        // A style with no "layers" array gives an empty set instead of failing.
        val layers = styleJson.optJSONArray("layers") ?: return stacks
        for (i in 0 until layers.length()) {
            collectFromLayer(layers.optJSONObject(i), stacks)
        }
        return stacks.filterTo(LinkedHashSet(), ::isValidFontStack)
    }

    private fun collectFromLayer(layer: JSONObject?, stacks: MutableSet<String>) {
        if (layer == null) return
        val layout = layer.optJSONObject("layout") ?: return
        collectFromTextFont(layout.opt("text-font"), stacks)
    }

    /**
     * Only array values are examined, so a bare string text-font or any other type adds nothing.
     */
    private fun collectFromTextFont(value: Any?, stacks: MutableSet<String>) {
        when (value) {
            is JSONArray -> collectFontStacksFromExpression(value, stacks)
        }
    }

    /**
     * Example: ["step", ["zoom"], ["literal", ["A"]], 10, ["literal", ["B","C"]]] fails both
     * checks because "step" is an operator, so its array children are visited; ["zoom"] adds
     * nothing, and the two literals add "A" and "B,C".
     */
    private fun collectFontStacksFromExpression(arr: JSONArray, stacks: MutableSet<String>) {
        when {
            isLiteralFontStack(arr) -> {
                fontNamesToStack(arr.optJSONArray(1))?.let(stacks::add)
            }
            isSimpleFontNameArray(arr) -> {
                fontNamesToStack(arr)?.let(stacks::add)
            }
            else -> {
                for (i in 0 until arr.length()) {
                    val child = arr.opt(i)
                    if (child is JSONArray) {
                        collectFontStacksFromExpression(child, stacks)
                    }
                }
            }
        }
    }

    private fun isLiteralFontStack(arr: JSONArray): Boolean {
        if (arr.length() < 2) return false
        return arr.opt(0) == "literal" && arr.opt(1) is JSONArray
    }

    /**
     * Arrays headed by an operator name, such as ["get", "font"], are rejected so expressions are
     * not read as font lists; every element must be a non-blank string.
     */
    private fun isSimpleFontNameArray(arr: JSONArray): Boolean {
        if (arr.length() == 0) return false
        val first = arr.opt(0) as? String ?: return false
        if (isExpressionOperator(first)) return false
        for (i in 0 until arr.length()) {
            val name = arr.opt(i) as? String ?: return false
            if (name.isBlank()) return false
        }
        return true
    }

    private fun isExpressionOperator(value: String): Boolean {
        return value in expressionOperators
    }

    /**
     * Names are trimmed and empty ones skipped, so [" A ", "", "B"] becomes "A,B"; if no name
     * remains, null is returned and nothing is added.
     */
    private fun fontNamesToStack(arr: JSONArray?): String? {
        if (arr == null || arr.length() == 0) return null
        val names = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val name = arr.optString(i).trim()
            if (name.isNotEmpty()) names.add(name)
        }
        return names.takeIf { it.isNotEmpty() }?.joinToString(",")
    }

    private val expressionOperators = setOf(
        "step", "interpolate", "match", "case",
        "coalesce", "get", "has", "literal", "format",
        "number", "string", "boolean", "object", "array",
        "length", "concat", "downcase", "upcase",
        "zoom", "heatmap-density", "line-progress",
        "geometry-type", "id", "properties", "feature-state",
        "at", "in", "slice", "config", "var", "let", "all", "any",
        "==", "!=", ">", ">=", "<", "<=",
        "min", "max", "round", "floor", "ceil", "abs",
        "distance", "within",
    )

    /**
     * Catches what the parsing let through, e.g. "match,Foo" is dropped because its first token is
     * an operator.
     */
    private fun isValidFontStack(stack: String): Boolean {
        if (stack.isBlank()) return false
        if (stack.any { it == '[' || it == ']' }) return false
        val firstToken = stack.substringBefore(',').trim()
        return firstToken.isNotEmpty() && !isExpressionOperator(firstToken)
    }
}
