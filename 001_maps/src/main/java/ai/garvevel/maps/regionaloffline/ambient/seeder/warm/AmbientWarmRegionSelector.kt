/*
 * Picks a bounded, repeatable set of regions to warm from a catalog listing and packages them into
 * a plan grouped by country. select groups items by country and gets up to five per-province
 * representatives for each from buildCountryCandidates. It spends the cap first on one region per
 * country, then, if room remains, on further candidates taken round-robin. A shared selectedIds
 * set stops any region id being picked twice, and all randomness comes from seed, so equal inputs
 * give equal plans.
 */
package ai.garvevel.maps.regionaloffline.ambient.seeder.warm

import kotlin.random.Random

/**
 * 国家-省级选择器。纯逻辑：
 *  1) 候选池：每国按省分组，每省取大小最大的区域；再按国家播种的随机序抽至多 5 个省，作为该国候选。
 *  2) 轮 1 国家覆盖：国家数 > cap 时随机抽 cap 个国家，每国取一个候选；否则每个国家都取一个候选。
 *  3) 轮 2 填充（仅国家数 ≤ cap 时）：按随机国家顺序轮转，每国依次补下一个候选，直到满 cap 或候选耗尽。
 *
 * 同输入恒等；不做 IO；确定性由 [seed]（国家播种的省抽样 + 国家洗牌）保证。
 */
internal object AmbientWarmRegionSelector {

    fun select(
        items: List<AmbientWarmListItem>,
        dataSourceId: Int,
        mapsBaseUrl: String,
        catalogTotal: Int,
        maxRegions: Int = 30,
        seed: Long = 20260618L,
    ): AmbientWarmPlan {
        // A cap of zero or less throws IllegalArgumentException before any work.
        require(maxRegions > 0)

        fun addPick(
            selectedIds: LinkedHashSet<Int>,
            picks: MutableList<AmbientWarmRegionPick>,
            item: AmbientWarmListItem,
            province: String,
            reason: AmbientWarmPickReason,
        ) {
            // Returns quietly when the id is already picked, so an id reachable from two countries
            // or two rounds is added once.
            if (selectedIds.contains(item.regionId)) return
            selectedIds.add(item.regionId)
            val country = item.adminL0.ifBlank { "?" }
            // adminL3 空 → 用 item.name；再空 → id 占位
            val name = item.adminL3.ifBlank { item.name }.ifBlank { "region ${item.regionId}" }
            picks.add(AmbientWarmRegionPick(item.regionId, country, province, name, item.totalSize, reason))
        }

        // 国家 → 候选（每个抽中的省取最大区域）；adminL0 空 → 归入 '?'
        val byCountry = items.groupBy { it.adminL0.ifBlank { "?" } }
        val countryCandidates = byCountry.mapValues { (country, countryItems) ->
            buildCountryCandidates(country, countryItems, seed)
        }

        val selectedIds = LinkedHashSet<Int>()   // 防跨轮重复
        val picks = ArrayList<AmbientWarmRegionPick>()
        // groupBy keeps first-seen order, so sorting first makes the shuffles below independent of
        // input order.
        val countries = byCountry.keys.sorted()  // 确定性国家顺序（恒等）
        val rng = Random(seed)

        // 轮 1：国家真超限才筛（cap<国家数),否则全量国家
        if (countries.size > maxRegions) {
            // Shuffle then take gives a random cap-sized subset; sorting again adds the picks in
            // country order.
            countries.shuffled(rng).take(maxRegions).sorted().forEach { country ->
                val best = countryCandidates[country]
                    ?.maxWithOrNull(
                        compareBy<Pair<AmbientWarmListItem, String>> { it.first.totalSize }
                            .thenBy { -it.first.regionId }
                    ) ?: return@forEach
                addPick(selectedIds, picks, best.first, best.second, AmbientWarmPickReason.COUNTRY_COVERAGE)
            }
            // 此分支每国只取一个，不做轮 2
        } else {
            // 轮 1：每个国家取一个(候选中最大的区域),保证该国一定入选
            for (country in countries) {
                // Largest totalSize wins; on equal sizes the negated id makes the smallest
                // regionId win, e.g. ids 7 and 3 at size 10 give 3.
                val best = countryCandidates[country]
                    ?.maxWithOrNull(
                        compareBy<Pair<AmbientWarmListItem, String>> { it.first.totalSize }
                            .thenBy { -it.first.regionId }
                    ) ?: continue
                addPick(selectedIds, picks, best.first, best.second, AmbientWarmPickReason.COUNTRY_COVERAGE)
            }

            // 轮 2：国家轮转 — 每国按候选顺序补下一个未选区域，往复直到满 cap 或候选耗尽
            val countryOrder = countries.shuffled(rng)
            // Round 1 removed each country's best candidate, so these queues hold only its
            // remaining provinces, in shuffled province order.
            val lists = countryOrder.associateWith { country ->
                (countryCandidates[country] ?: emptyList())
                    .filter { it.first.regionId !in selectedIds }
                    .toMutableList<Pair<AmbientWarmListItem, String>>()
            }.filterValues { it.isNotEmpty() }.toMutableMap()

            // Example: cap 5 and two countries with three candidates each; round 1 takes 2, the
            // first pass takes 2 more, and the second pass stops after 1.
            while (picks.size < maxRegions && lists.isNotEmpty()) {
                val empty = mutableListOf<String>()
                for (country in countryOrder) {
                    if (picks.size >= maxRegions) break
                    val queue = lists[country] ?: continue
                    if (queue.isEmpty()) { empty.add(country); continue }
                    val (item, province) = queue.removeAt(0)
                    addPick(selectedIds, picks, item, province, AmbientWarmPickReason.PROVINCE_LARGEST)
                    if (queue.isEmpty()) empty.add(country)
                }
                // Countries whose queues ran out are dropped after the pass, so the loop ends once
                // every queue is gone.
                empty.forEach { lists.remove(it) }
            }
        }

        // toSortedMap orders groups by country; each group keeps its picks in selection order.
        val groups = picks.groupBy { it.country }
            .toSortedMap()
            .map { (country, cps) -> AmbientWarmCountryGroup(country, cps) }

        // countriesInCatalog counts every input country, including those left out when there are
        // more countries than the cap.
        return AmbientWarmPlan(
            dataSourceId = dataSourceId,
            mapsBaseUrl = mapsBaseUrl,
            seed = seed,
            maxRegions = maxRegions,
            catalogTotal = catalogTotal,
            countriesInCatalog = countries.size,
            groups = groups,
        )
    }

    /**
     * Returns up to five (item, province) pairs for one country, one per province, with blank
     * provinces pooled under '?'.
     */
    private fun buildCountryCandidates(
        country: String,
        countryItems: List<AmbientWarmListItem>,
        seed: Long,
    ): List<Pair<AmbientWarmListItem, String>> {
        val byProvince = countryItems.groupBy { it.adminL1.ifBlank { "?" } }
        // 省内代表：totalSize 最大，并列取 regionId 最小 → 决定性（恒等），不依赖输入顺序
        val provinceBests = byProvince.mapValues { (_, provinceItems) ->
            provinceItems.maxWithOrNull(
                compareBy<AmbientWarmListItem> { it.totalSize }.thenBy { -it.regionId }
            )
        }.filterValues { it != null }.mapValues { it.value!! }

        // 按国家播种的随机序抽至多 5 个省
        val rng = Random(seed xor country.hashCode().toLong())
        // Mixing the country's hash into the seed gives each country a stable province sample
        // whatever other countries are present; a country with fewer than five provinces keeps all
        // of them.
        return provinceBests.keys.shuffled(rng).take(5).mapNotNull { province ->
            provinceBests[province]?.let { it to province }
        }
    }
}
