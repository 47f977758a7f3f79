/*
 * Requests VAST ads for one AdRequest and resolves wrapper chains down to inline ads. fetchAds
 * checks the request host, then fetchAdTree downloads the root document and recursively fetches
 * each wrapper's tag URI, hanging the parsed ads as AdNode children under the document that
 * returned them. A Phaser counts outstanding downloads; when the last one deregisters,
 * RequestStarter schedules processFinalAdTree on the main dispatcher. That step turns each inline
 * leaf into an AdDataImpl with its wrapper ancestors, groups document error URLs, fires wrapper
 * error URLs for failed leaves and hands the outcome to the caller. requestAds wraps the outcome
 * in an AdManagerImpl, and cancelAll cancels downloads still tracked by the fetcher manager.
 */
package com.ad.core.adFetcher

import adfetch.AdFetcherManager
import adfetch.AdFetcherManagerImplementer
import admanager.AdManagerImpl
import analyticsmap.AnalyticsDataHelper
import com.ad.core.AdSDK
import com.ad.core.AdvertisementSettings
import com.ad.core.adBaseManager.internal.AdDataImpl
import com.ad.core.adFetcher.model.Ad
import com.ad.core.adFetcher.model.VastContainer
import com.ad.core.adFetcher.model.Wrapper
import com.ad.core.adManager.AdManager
import com.ad.core.macro.MacroContext
import com.ad.core.macro.UrlEventDispatcher
import com.ad.core.macro.internal.replaceMacros
import com.ad.core.module.AdDataForModules
import com.ad.core.utils.phone.ResultIO
import com.ad.core.utils.phone.URLDataTask
import com.obleno.common.CommonContext
import com.obleno.common.SDKError
import com.obleno.common.SDKError.SDKErrorCode
import com.obleno.common.Utils
import com.obleno.common.analytics.AnalyticsCollector
import com.obleno.common.analytics.AnalyticsEvent
import com.obleno.common.macro.VASTErrorCode
import java.net.URL
import java.util.UUID
import java.util.concurrent.Phaser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import playerstate.PlayerStateMapper

class AdRequestConnection(val adRequest: AdRequest) {
    /**
     * Milliseconds between sending and answering the most recently completed fetch. Each callback
     * overwrites it, and it stays null until a response or failure arrives, so events logged
     * before that omit responseTime.
     */
    private var responseTime: Long? = null
    /**
     * Seconds allowed per HTTP fetch, turned into milliseconds when each task is built. The setter
     * clamps to a floor: assigning 1.5 stores 3.0, while assigning 5.0 keeps 5.0.
     */
    var timeout: Double = 3.0
        set(value) {
            field = Math.max(value, 3.0)
        }
    val maxAds: Int = adRequest.maxAds
    /**
     * fetchAdTree and cancelAll both cast this to AdFetcherManagerImplementer to reach its lock
     * and request list, so any replacement must be that type or the cast throws.
     */
    internal var adFetcherManager: AdFetcherManager = AdFetcherManagerImplementer()
    /**
     * Hosts the request URI may use. fetchAds accepts a host equal to an entry, or ending with a
     * dot plus the entry, ignoring case.
     */
    private val allowedHosts = listOf(
        "adserver-one.example", "adserver-two.example", "adserver-three.example", "localhost"
    )

    // Runs the starter once every registered request has arrived
    private class RequestPhaser(private val starter: RequestStarter) : Phaser() {
        // Called when the last registered fetch arrives and deregisters. Returning true from the
        // starter moves the phaser into termination, so later register calls have no effect and
        // onAdvance is not reached again.
        override fun onAdvance(phase: Int, registeredParties: Int): Boolean = starter()
    }

    /**
     * Holds the root and the caller's handler so the phaser callback, which only receives phase
     * numbers, can start tree processing.
     */
    private class RequestStarter(
        private val connection: AdRequestConnection,
        private val node: AdNode,
        private val handler: (List<AdDataForModules>?, Map<Int, List<String>>?, Error?, Pair<String, Map<String, List<String>>>?) -> Unit) {
        operator fun invoke(): Boolean {
            // onAdvance runs on the thread that made the final arrival, so processing is moved to
            // the main dispatcher instead of running inside the phaser callback.
            CoroutineScope(Dispatchers.Main).launch {
                connection.processFinalAdTree(node, handler)
            }
            return true
        }
    }

    /**
     * Same fetch as requestAds, but without advertising settings and returning raw ad data. The
     * error map is passed only when ads were found, and only the body string of the root response
     * is forwarded.
     */
    internal fun requestAdsList(macroContext: MacroContext, responseHandler: ((List<AdDataForModules>?, Map<Int, List<String>>?, Error?, String?) -> Unit)) {
        fetchAds(macroContext) { adDataList, errors, error, response ->
            if (adDataList != null) {
                responseHandler(adDataList, errors, null, response?.first)
            } else {
                responseHandler(null, null, error, response?.first)
            }
        }
    }

    fun requestAds(responseHandler: ((AdManager?, Error?) -> Unit)) {
        // A fresh random lifecycle ID per call ties the request-ads event, and errors reported
        // with this context, to one request.
        val mc = MacroContext(
            adRequestLifecycleId = UUID.randomUUID().toString()
        )

        val event = AnalyticsEvent(
            "request-ads",
            "ADRET",
            AnalyticsCollector.Level.INFO,
            mutableMapOf(
                *(AnalyticsDataHelper.getFlattenedMap(null, null, mc)).toList().toTypedArray(),
                "adsLifecycleId" to this.adRequest.analyticsLifecycle.id
            ),
            this.adRequest.analyticsLifecycle.customData?.params?.toMap()
        )
        AdSDK.analytics?.log(event)

        // Fetching starts only inside this callback, after the advertising identifier and tracking
        // limit have been written into the context, so the context handed to fetchAds carries
        // them.
        AdvertisementSettings.getAdvertisingSettings { ifa, limitAdTracking ->
            mc.ifa = ifa
            mc.limitAdTracking = limitAdTracking
            fetchAds(mc) { adDataList, _, error, _ ->
                if (adDataList != null) {
                    // A non-null list means at least one inline ad was found; the error map from
                    // processing is dropped on this path.
                    val adManager = AdManagerImpl(adDataList)
                    logAdManagerCreated(adManager)
                    responseHandler(adManager, null)
                } else {
                    responseHandler(null, error)
                }
            }
        }
    }

    companion object {
        /**
         * Response header name whose first value updateXPaidValue stores in AdSDK.xpaid.
         */
        const val XPAID_HEADER_KEY = "aw_0_awz.xpaid"

        /**
         * Returns a deep copy of base with the wrapper's blocked categories appended, or base
         * itself when the wrapper has none or the copy fails, so base is never modified. Each
         * value is split on commas, trimmed, and empty entries are dropped: existing [a] plus the
         * value "b, ,c" gives [a, b, c]. Duplicates are kept.
         */
        fun applyBlockedCategories(base: MacroContext, wrapper: Wrapper?): MacroContext {
            val cur = Utils.deepCopy(base) ?: return base
            val blocked = wrapper?.blockedAdCategories
            if (blocked != null) {
                val blockedFromWrapper = blocked
                    .mapNotNull {
                        it.value?.split(",")
                            ?.map { s -> s.trim() }
                            ?.filter { s -> s.isNotEmpty() }
                    }
                    .flatten()
                val existing = mutableListOf<String>()
                cur.blockedAdCategories?.let { existing.addAll(it) }
                existing.addAll(blockedFromWrapper)
                cur.blockedAdCategories = existing.toList()
                return cur
            }
            return base
        }
    }

    // One node per fetched VAST document; children are the ads it returned, next is the node that led to it
    private class AdNode(
        var content: NodeContent? = null,
        var children: ArrayList<AdNode>? = null,
        var next: AdNode? = null,
        var response: Pair<String, Map<String, List<String>>>? = null,
        var error: SDKError? = null
    ) {
        /**
         * A node holds an ad when it came from a parent document, and only an error list when it
         * is the root. A wrapper node's AdContent also receives the error list of the document
         * fetched from its tag URI.
         */
        sealed class NodeContent(val ad: Ad?, var errors: List<String>?) {
            class AdContent(ad: Ad) : NodeContent(ad, null)
            class ErrorContent(errors: List<String>?) : NodeContent(null, errors)
        }
        /**
         * Collects nodes with no children list, depth first. An inline ad, a failed fetch or a
         * refused wrapper is a leaf. A node whose document returned an empty ads list has a list,
         * so it is not a leaf and contributes none.
         */
        fun flattenLeaves(): ArrayList<AdNode> {
            val result = ArrayList<AdNode>()
            val kids = this.children
            if (kids == null) {
                result.add(this)
            } else {
                for (c in kids) {
                    result.addAll(c.flattenLeaves())
                }
            }
            return result
        }

        /**
         * Pre-order walk: a node comes before its children, and each child's whole subtree comes
         * before the next child. This gives processFinalAdTree its ordering of inline ads.
         */
        fun flattenAll(): ArrayList<AdNode> {
            val result = ArrayList<AdNode>(listOf(this))
            val kids = this.children
            if (kids != null) {
                for (c in kids) {
                    result.addAll(c.flattenAll())
                }
            }
            return result
        }
    }

    /**
     * Builds a context carrying only the VAST error code, used when expanding error URL macros;
     * the code may be null.
     */
    private fun buildErrorContext(vastErrorCode: VASTErrorCode?): MacroContext =
        MacroContext(
            vastErrorCode = vastErrorCode
        )

    /**
     * Starts the tree walk and delivers the outcome through onResult, either directly when the
     * host is rejected or through the phaser once every fetch has finished. A null URI skips the
     * host check, and fetchAdTree then reports it as BAD_URL.
     */
    private fun fetchAds(context: MacroContext, onResult: (List<AdDataForModules>?, Map<Int, List<String>>?, Error?, Pair<String, Map<String, List<String>>>?) -> Unit) {
        var host: String? = null
        var hostError = false
        val uri = this.adRequest.uri
        if (uri != null) {
            host = uri.host
        }
        if (host != null) {
            hostError = !allowedHosts.any {
                host.equals(it, ignoreCase = true) || host.endsWith(".$it", ignoreCase = true)
            }
        }
        if (hostError) {
            println("request uri = $host")
            // A rejected host is reported and returned to the caller at once, before any node or
            // phaser is built.
            val error = SDKError.buildSdkError(SDKErrorCode.UNSUPPORTED_HOST)
            reportError(error = error, context = context)
            onResult(null, null, error, null)
            return
        }
        val root = AdNode()
        val starter = RequestStarter(connection = this, node = root, handler = onResult)
        val phaser = RequestPhaser(starter)
        fetchAdTree(node = root, timeout = this.timeout, phaser = phaser, context = context)
        // fetchAdTree registers a party before each download, so zero parties means the root
        // failed validation, and the starter is run here instead. The phase check matters: a
        // download that completes before this line terminates the phaser and makes its phase
        // negative, so the starter is not run a second time.
        if (phaser.registeredParties == 0 && phaser.phase == 0) {
            starter()
        }
    }

    /**
     * Fetches the document behind one node and recurses into the ads it returns. The root fetches
     * the request URI, a wrapper fetches its tag URI, and an inline ad fetches nothing. Every
     * early return records the error on the node, so processing treats that node as a failed leaf.
     */
    private fun fetchAdTree(
        node: AdNode,
        timeout: Double,
        phaser: Phaser,
        context: MacroContext
    ) {
        val errorTemplate = SDKErrorCode.BAD_VAST_WRAPPER_URL
        var uri: String? = null
        val wrapper = (node.content as? AdNode.NodeContent.AdContent)?.ad?.wrapper
        if (wrapper != null) {
            uri = wrapper.vastAdTagUri
            val nxt = node.next?.content as? AdNode.NodeContent.AdContent
            // Only the parent's wrapper can forbid following. Top-level ads have the root as
            // parent, and the root never holds AdContent, so they skip this check.
            if (nxt != null && nxt.ad?.wrapper?.followAdditionalWrappers == false) {
                val error = SDKError.buildSdkError(SDKErrorCode.WRAPPER_NOT_ALLOWED)
                node.error = error
                reportError(error = error, context = context)
                return
            }
            // Stop once the chain of wrappers above this node is five deep
            var count = 0
            // Counts ancestors, excluding the root: a top-level wrapper gets 0 and a wrapper under
            // one wrapper gets 1. A sixth nested wrapper reaches 5 and is refused without a fetch.
            var ptr = node.next
            while (ptr?.next != null) {
                count++
                ptr = ptr.next
            }
            if (count == 5) {
                val error = SDKError.buildSdkError(SDKErrorCode.WRAPPER_LIMIT)
                node.error = error
                reportError(error = error, context = context)
                return
            }
        }
        val inline = (node.content as? AdNode.NodeContent.AdContent)?.ad?.inLine
        // Inline ads are leaves and need no fetch. Everything else, including an ad with neither
        // wrapper nor inline, takes the download path.
        if (inline == null) {
            val err: SDKErrorCode
            val finalUri: String
            // Only the root, which has no next node, fetches the request URI.
            if (node.next == null) {
                finalUri = this.adRequest.uri.toString()
                err = SDKErrorCode.BAD_URL
            } else {
                // A missing tag URI likewise becomes "null" and is reported as a bad wrapper URL.
                finalUri = uri.toString()
                err = errorTemplate
            }
            try {
                // Constructing java.net.URL only validates the string. A MalformedURLException,
                // which the text "null" also raises, marks the node failed before any party is
                // registered.
                URL(finalUri)
            } catch (e: Exception) {
                val error = SDKError.buildSdkError(err)
                node.error = error
                reportError(error = error, context = context)
                return
            }
            val currentTime = AdSDK.integratorContext?.contentPlayer?.getCurrentTime()
            // Player position, state and capabilities are read at fetch time, then merged with the
            // request context before the macros in the URL are expanded.
            val mc = MacroContext(
                contentPlayhead = currentTime,
                time = currentTime,
                adCount = 1,
                adType = AdSDK.integratorContext?.adType,
                playerState = PlayerStateMapper.stateOf(AdSDK.integratorContext?.contentPlayer),
                playerCapabilities = AdSDK.integratorContext?.contentPlayer?.playerCapabilities
            )
            mc.updateContext(context)
            val urlStr = replaceMacros(finalUri, mc)
            // Registering before execute, and before returning, keeps the party count above zero
            // until this download's callback deregisters, and lets fetchAds see that work is
            // pending.
            phaser.register()
            val t0 = System.currentTimeMillis()
            val manager = adFetcherManager as AdFetcherManagerImplementer
            // Seconds to milliseconds: the minimum of 3.0 gives 3000.
            val timeoutMillis = (timeout * 1000).toInt()
            val headers = CommonContext.userAgent?.let {
                mapOf("User-Agent" to it)
            }
            val task = URLDataTask(urlStr, Utils.HttpMethodEnum.GET, headers, null, timeoutMillis)
            // The task is added under the manager's lock so cancelAll, which takes the same lock,
            // can reach it.
            manager.lock.lock()
            try {
                manager.requests.add(task)
            } finally {
                manager.lock.unlock()
            }
            task.execute { result ->
                try {
                    this.responseTime = System.currentTimeMillis() - t0
                    if (result is ResultIO.Failure<*>) {
                        // A failure carrying an SDKError keeps its code; any other failure becomes
                        // UNDEFINED.
                        val e = result.failure as? SDKError
                            ?: SDKError.buildSdkError(SDKErrorCode.UNDEFINED)
                        node.error = e
                        reportError(error = e, context = mc)
                        return@execute
                    }
                    val succ = result.success
                    val xml = succ?.first
                    if (xml == null) {
                        val e = SDKError.buildSdkError(SDKErrorCode.BAD_DATA_FROM_REMOTE)
                        node.error = e
                        reportError(error = e, context = mc)
                        return@execute
                    }
                    val vc = VastContainer.Builder().vastXMLContentString(xml).build()
                    // The raw response is stored before the parse result is checked, so a document
                    // that fails to parse still leaves its body and headers on the node.
                    node.response = result.success
                    if (vc == null) {
                        val e = SDKError.buildSdkError(SDKErrorCode.PARSING_ERROR)
                        node.error = e
                        reportError(error = e, context = mc)
                        return@execute
                    }
                    val errs = vc.errorList
                    val ads = vc.ads
                    // Document errors go on the wrapper's own AdContent when it exists. The root
                    // instead gets an ErrorContent holding them.
                    if (errs != null) {
                        val c = node.content
                        if (c != null) c.errors = errs else node.content = AdNode.NodeContent.ErrorContent(errs)
                    }
                    if (ads != null) {
                        // Each returned ad becomes a child whose next points back here; the
                        // wrapper depth check and the wrapper-chain walks follow these links.
                        val kids = ads.map { ad ->
                            AdNode(
                                next = node,
                                content = AdNode.NodeContent.AdContent(ad)
                            )
                        }
                        node.children = ArrayList(kids)
                        updateXPaidValue(
                            nodes = node.children,
                            response = node.response
                        )
                        node.children?.forEach {
                            val inner = it.content as? AdNode.NodeContent.AdContent
                            val wr = inner?.ad?.wrapper
                            // Each child gets this node's context plus its own wrapper's blocked
                            // categories, not the fetch-time mc, so categories accumulate down a
                            // wrapper chain.
                            val childContext = applyBlockedCategories(base = context, wrapper = wr)
                            // The recursive call registers any child download before this callback
                            // deregisters in finally, so the count cannot reach zero while deeper
                            // fetches are pending.
                            fetchAdTree(
                                node = it,
                                timeout = timeout,
                                phaser = phaser,
                                context = childContext
                            )
                        }
                    }
                    // A document may carry errors, ads or both; only a document with neither is an
                    // error.
                    if (errs == null && ads == null) {
                        val e = SDKError.buildSdkError(SDKErrorCode.NO_ADS_OR_ERRORS_IN_VAST)
                        node.error = e
                        reportError(error = e, context = mc)
                    }
                } finally {
                    // Deregistering in finally means an exception still counts as an arrival.
                    // Without it the phaser would never advance and the handler would never be
                    // called.
                    phaser.arriveAndDeregister()
                }
            }
        }
    }

    /**
     * Runs on the main dispatcher once all downloads are done, and turns the tree into the
     * handler's arguments.
     */
    private fun processFinalAdTree(
        node: AdNode,
        handler: (List<AdDataForModules>?, Map<Int, List<String>>?, Error?, Pair<String, Map<String, List<String>>>?) -> Unit
    ) {
        val all = node.flattenAll()
        val errorsMap = mutableMapOf<Int, MutableList<String>>()
        // Index of the last inline ad added to results. It starts at -1, so the first one found is
        // 0.
        var wrapperIndex = -1
        val results = mutableListOf<AdDataImpl>()

        all.forEach { n ->
            n.content?.errors?.takeIf { it.isNotEmpty() }?.let { errs ->
                val idx = wrapperIndex + 1
                val list = errorsMap[idx] ?: mutableListOf()
                // Every document error URL is expanded with this same fixed code, whatever went
                // wrong.
                val ctx = buildErrorContext(VASTErrorCode.NO_VAST_RESPONSE_AFTER_WRAPPER)
                errs.forEach { m -> list.add(replaceMacros(m, ctx)) }
                errorsMap[idx] = list
            }
            var adData: AdDataImpl? = null
            // Only leaves holding an inline ad produce results; failed leaves and the root produce
            // none.
            if (n.children == null) {
                val ad = (n.content as? AdNode.NodeContent.AdContent)?.ad
                if (ad?.inLine != null) {
                    wrapperIndex += 1
                    val wrappers = mutableListOf<AdNode>()
                    // Follows next pointers up to the root, so the list runs from the nearest
                    // wrapper outward. mapNotNull drops the root because it never holds AdContent.
                    var p = n.next
                    while (p != null) {
                        wrappers.add(p)
                        p = p.next
                    }
                    val wrapperAds = wrappers.mapNotNull {
                        (it.content as? AdNode.NodeContent.AdContent)?.ad
                    }
                    adData = AdDataImpl(ad.id, ad, wrapperAds)
                }
            }
            adData?.let { results.add(it) }
        }

        // Second pass: for each failed leaf, the error URLs of the leaf and of every wrapper above
        // it are fired with the VAST code mapped from the leaf's SDK error.
        val leaves = node.flattenLeaves()
        leaves.forEach { n ->
            val err = n.error
            if (err != null) {
                val errCode = err.sdkErrorCode
                val ctx = buildErrorContext(errCode?.vastErrorCode())
                // The chain starts with the leaf itself, so a wrapper that was refused, or whose
                // fetch failed, also fires its own error URLs.
                val chain = listOf(n) + generateSequence(n.next) { it.next }.toList()
                chain.forEach { m ->
                    val ad = (m.content as? AdNode.NodeContent.AdContent)?.ad
                    ad?.wrapper?.errors?.forEach { urlStr ->
                        UrlEventDispatcher.fireWithMacroExpansion(urlStr, ctx) { }
                    }
                }
            }
        }
        // The handler is posted as a separate main-dispatcher task rather than called inline.
        // node.response is the root document's response.
        CoroutineScope(Dispatchers.Main).launch {
            if (results.isNotEmpty()) {
                handler(results, errorsMap, null, node.response)
            } else {
                // With no inline ads, the first failed leaf in depth-first order supplies the
                // error. It is null when no leaf recorded one, for example when the root document
                // returned an empty ads list.
                handler(null, errorsMap, leaves.firstNotNullOfOrNull { it.error }, node.response)
            }
        }
    }

    /**
     * Copies the first value of the XPAID_HEADER_KEY header into AdSDK.xpaid. This happens only
     * when the header has values and at least one of the given child nodes is an inline ad.
     * getValue throws for a missing key, and the catch absorbs that.
     */
    private fun updateXPaidValue(nodes: List<AdNode>?, response: Pair<String, Map<String, List<String>>>?) {
        try {
            val map = response?.second
            val xpaid = if (response == null || map == null) null else map.getValue(XPAID_HEADER_KEY)
            if (xpaid == null || xpaid.isEmpty()) {
                return
            }
            val inline = nodes?.filter { n ->
                (n.content as? AdNode.NodeContent.AdContent)?.ad?.inLine != null
            }
            if (inline == null || inline.isEmpty()) {
                return
            }
            AdSDK.xpaid = xpaid.firstOrNull()
            println("Setting new xpaid header: ${AdSDK.xpaid}")
        } catch (e: Exception) {
            // A missing or malformed header leaves the current xpaid unchanged
        }
    }

    /**
     * Logs one analytics event per error, chosen by code: cancellations as an info event, missing
     * ads as no-ad-manager, and everything else as request-ads-error with the mapped VAST code. A
     * null code or mapping is logged as the text "null".
     */
    private fun reportError(error: SDKError, context: MacroContext) {
        val event = when (error.sdkErrorCode) {
            SDKErrorCode.REQUEST_CANCELED -> {
                AnalyticsEvent(
                    "cancel-request-ads",
                    "ADRET",
                    AnalyticsCollector.Level.INFO,
                    mutableMapOf(
                        *(AnalyticsDataHelper.getFlattenedMap(null, null, context)).toList().toTypedArray(),
                        "adsLifecycleId" to this.adRequest.analyticsLifecycle.id
                    ),
                    this.adRequest.analyticsLifecycle.customData?.params?.toMap()
                )
            }
            SDKErrorCode.NO_ADS_OR_ERRORS_IN_VAST, SDKErrorCode.NO_ADS ->
                AnalyticsEvent(
                    "no-ad-manager",
                    "ADRET",
                    AnalyticsCollector.Level.ERROR,
                    mutableMapOf(
                        *(AnalyticsDataHelper.getFlattenedMap(null, null, context)).toList().toTypedArray(),
                        "adsLifecycleId" to this.adRequest.analyticsLifecycle.id,
                        "error" to error.sdkErrorCode?.rawValue.toString()
                    ).apply {
                        // responseTime belongs to the latest completed fetch, not necessarily the
                        // one that failed.
                        if (responseTime != null) {
                            put("responseTime", responseTime!!)
                        }
                    },
                    this.adRequest.analyticsLifecycle.customData?.params?.toMap()
                )
            else -> AnalyticsEvent(
                "request-ads-error",
                "ADRET",
                AnalyticsCollector.Level.ERROR,
                mutableMapOf(
                    *(AnalyticsDataHelper.getFlattenedMap(null, null, context)).toList().toTypedArray(),
                    "adsLifecycleId" to this.adRequest.analyticsLifecycle.id,
                    "error" to error.sdkErrorCode?.rawValue.toString()
                ).apply {
                    if(responseTime != null) {
                        put("responseTime", responseTime!!)
                    }
                    put("vastError", error.sdkErrorCode?.vastErrorCode()?.toInt().toString())
                },
                this.adRequest.analyticsLifecycle.customData?.params?.toMap()
            )
        }
        AdSDK.analytics?.log(event)
    }

    /**
     * Cancels every tracked download under the fetcher manager's lock, then empties the list, so
     * tasks added afterwards are not affected.
     */
    fun cancelAll() {
        val manager = adFetcherManager as AdFetcherManagerImplementer
        manager.lock.lock()
        val requests = manager.requests
        try {
            for (task in requests) {
                task.cancel()
            }
            requests.clear()
        } finally {
            manager.lock.unlock()
        }
    }

    /**
     * Logs manager creation with fields derived from the manager plus the latest responseTime.
     */
    private fun logAdManagerCreated(adManager: AdManagerImpl) {
        val event = AnalyticsEvent(
            "ad-manager-created",
            "ADRET",
            AnalyticsCollector.Level.INFO,
            mutableMapOf(
                *(AnalyticsDataHelper.getFlattenedMap(adManager, null, null)).toList().toTypedArray()
            ).apply {
                if (responseTime != null) {
                    put("responseTime", responseTime!!)
                }
            },
            adRequest.analyticsLifecycle.customData?.params?.toMap()
        )
        AdSDK.analytics?.log(event)
    }
}
