/*
 * Decides, for each segment the player asks for, whether it comes from the local cache, from peers
 * or over HTTP, and prefetches later segments from peers ahead of playback. Two indexes drive
 * these choices: loadedMap records what this node holds, with a state per level and sn, and
 * requestingMap records what some peer has advertised that this node lacks. Segments from peers
 * are assembled by Synthesizer objects kept in synthesizerManager under the key
 * SegmentKeys.build(sn, level), with at most a forward (Fast) and a reverse (Slow) peer each.
 * Every route ends by putting the segment into SegmentDownloadCache, where loadSegment is blocked
 * in await. Finished segments are announced to peers through notifyAllPeers, and in live mode
 * playlists are also relayed between peers.
 */
package com.alravo.core.hls

import com.google.gson.JsonObject
import com.alravo.core.abs.PlaylistEntry
import com.alravo.core.download.SegmentDownloadCache
import com.alravo.core.logger.Logger
import com.alravo.core.logger.LoggerUtil
import com.alravo.core.p2p.DataChannel
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.P2pScheduler
import com.alravo.core.p2p.P2pStatisticsListener
import com.alravo.core.p2p.PeerPair
import com.alravo.core.p2p.PeerSelector
import com.alravo.core.p2p.PieceMsg
import com.alravo.core.p2p.PieceSource
import com.alravo.core.p2p.Synthesizer
import com.alravo.core.p2p.SynthesizerExtra
import com.alravo.core.p2p.SynthesizerListener
import com.alravo.core.p2p.SynthesizerOutput
import com.alravo.core.segment.HlsSegment
import com.alravo.core.segment.SegmentBase
import com.alravo.core.segment.SegmentBuilder
import com.alravo.core.segment.SegmentKeys
import com.alravo.core.segment.SegmentLoader
import com.alravo.core.segment.SegmentLoaderCallback
import com.alravo.core.segment.SegmentManager
import com.alravo.core.segment.SegmentState
import com.alravo.core.tracking.StreamingType
import com.alravo.core.tracking.TrackerClient
import com.alravo.core.utils.BufferedPredictor
import com.alravo.core.utils.DataUtils
import com.alravo.core.utils.JsonUtils
import java.io.InputStream
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * Core scheduler that coordinates HLS segment loading, P2P swarms and caching.
 *
 * Responsibilities:
 * - Manage segment builders and synthesizers
 * - Load from cache or decide peers/HTTP route
 * - Take part in P2P negotiation while updating cache state
 */
class HlsScheduler(
    config: P2pConfig,
    listener: P2pStatisticsListener?,
    isLive: Boolean
) :
    P2pScheduler(config, listener, isLive), SynthesizerListener {
    /**
     * Last playlist known for each URL. broadcastPlaylist writes it, matchPeerPlaylist replaces it
     * with a newer copy held by a peer, and getPlaylistFromPeer reads it.
     */
    private val playlistCache: MutableMap<String, PlaylistEntry> =
        HashMap()
    /**
     * Set only by a successful matchPeerPlaylist and cleared after the single 250 ms retry in
     * getPlaylistFromPeer, so a miss waits once only when the previous lookup succeeded.
     */
    private var waitingForPlaylist = false

    /**
     * Maps sn to segId once a segment is in cacheManager, from an HTTP response or synthesizer
     * output. onDataChannelRequest uses it when a peer sends no id. The key has no level, so
     * levels with the same sn share one entry.
     */
    private val segIdBySN: MutableMap<Long, String> = ConcurrentHashMap()

    /**
     * Segments some peer advertised that this node does not yet hold. checkPeers and
     * loadWithNoPrefetch only ask peers for sns present here at the wanted level.
     */
    private var requestingMap = RequestingMap()

    /**
     * This node's own holdings with their states. Its snapshot is sent in the handshake, and it is
     * checked to avoid re-announcing or re-requesting segments.
     */
    private var loadedMap = SegmentIndex(isLive)
    /**
     * VOD-only upper sn limit for prefetch, read from TrackerClient in init. It stays -1 in live
     * mode, where checkPeers never reads it.
     */
    private var forwardBoundSN: Long = -1

    /**
     * sn of the most recent cache removal. In VOD, checkPeers pauses prefetch while loadingSN is
     * within 30 of it.
     */
    private var lastRemovedSN: Long = -1
    /**
     * VOD prefetch restarts from this sn once playback has passed forwardBoundSN.
     */
    private var latestSN: Long = 0

    /**
     * Live mode allows 2 peers and VOD allows 150; both allow 1 segment. The sn bounds are read
     * only for VOD.
     */
    init {
        if (isLive) {
            setPeerLimit(2)
            setSegmentLimit(1)
        } else {
            setPeerLimit(150)
            setSegmentLimit(1)
            forwardBoundSN = TrackerClient.forwardBoundSN()
            latestSN = TrackerClient.latestSN()
        }
    }

    /**
     * Assign the selected peers to the segment's synthesizer and arm its timeout.
     */
    @Synchronized
    private fun dispatchSegment(
        sn: Long,
        level: Int,
        segId: String,
        segment: SegmentBase,
        point: PeerPair,
        remain: Long,
        square: String
    ) {
        // Fast is always asked in the forward direction and Slow in reverse, which is the last
        // argument of requestSegment below.
        val fastPeer = point.Fast
        val slowPeer = point.Slow
        // A prefetch from checkPeers may already have created a synthesizer under this key. If
        // not, one is created only when the pair holds a peer; with an empty pair the segment goes
        // straight to HTTP.
        var syn = synthesizerManager.get(square) as Synthesizer?
        if (syn == null) {
            val extra = SynthesizerExtra(segment, TrackerClient.httpLoadTime)
            if (point.isEmpty()) {
                loadFromHttp(segment)
                return
            }
            syn = Synthesizer(
                listener,
                config,
                sn,
                level,
                segId,
                TrackerClient.isStrictHttp,
                this,
                extra
            )
            synthesizerManager.put(square, syn)
        } else {
            // A reused synthesizer gets a fresh extra holding this call's segment and HTTP load
            // time, replacing whatever the prefetch had.
            syn.setExtra(SynthesizerExtra(segment, TrackerClient.httpLoadTime))
        }
        // A timed-out prefetch with no new peers and less than loadDeadline left gets a zero
        // timeout and no requests. For example, with httpLoadTime 1000, loadDeadline is 2500, so
        // remain 2000 takes this exit.
        if (point.timeout && remain < loadDeadline && point.isEmpty()) {
            syn.setTimeout(0L)
            return
        }

        var requested = false
        // New peers are asked only when more than 700 ms remain. setForwardPeer and setReversePeer
        // can refuse a slot, and then no request is sent to that peer.
        if (remain > 700) {
            if (fastPeer != null) {
                if (syn.setForwardPeer(fastPeer)) {
                    fastPeer.requestSegment(segId, sn, level, true, false)
                    requested = true
                }
            }
            if (slowPeer != null) {
                if (syn.setReversePeer(slowPeer)) {
                    slowPeer.requestSegment(segId, sn, level, true, true)
                    requested = true
                }
            }
        }
        // A synthesizer with no peers gets timeout 0, otherwise the remaining time. The flag tells
        // it whether a request actually went out in this call.
        syn.setTimeout(if (syn.isEmpty) 0L else remain, requested)
    }

    /**
     * Read the segment lists advertised by a new peer and mark the missing ones as requestable.
     */
    override fun addPeer(peer: DataChannel, metadata: JsonObject) {
        // metadata.field maps a level string to an array of sns, so {"0":[12,13]} becomes
        // loadedHls[0] = [12, 13]. An element that fails asLong keeps its default of 0.
        val field = JsonUtils.getObject(metadata, "field")
        val loadedHls = LinkedHashMap<Int, Array<Long>>()
        for (sn in field.keySet()) {
            val arr = field.get(sn).asJsonArray
            val sequences = Array<Long>(arr.size()) { 0L }
            var j = 0
            for (e in arr) {
                try {
                    sequences[j] = e.asLong
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                j++
            }
            loadedHls[sn.toInt()] = sequences
        }
        // The peer's own index is built from the advertised lists before the base class registers
        // the peer with the raw field object.
        val hlsPeer = peer as HlsDataChannel
        hlsPeer.segmentIndex = SegmentIndex(hlsPeer.peerIsLive, loadedHls)
        super.addPeer(peer, field)
        // Each advertised segment that is not already in loadedMap becomes requestable.
        for ((key, value) in loadedHls) {
            for (sequence in value) {
                if (!loadedMap.has(sequence, key)) {
                    requestingMap.add(sequence, key)
                }
            }
        }
    }

    /**
     * Load a segment that has no prefetch in progress, from peers if one has it, else over HTTP.
     */
    private fun loadWithNoPrefetch(
        sn: Long,
        level: Int,
        segId: String,
        seg: SegmentBase,
        loadTimeout: Long,
        square: String
    ) {
        Logger.info("loadWithNoPrefetch $level-$sn loadTimeout $loadTimeout")

        // The pair stays empty, which means HTTP, unless idle peers exist and some peer advertised
        // this sn at this level.
        var peers = PeerPair(null, null)

        if (this.hasIdlePeers() && requestingMap.forLevel(level).containsKey(sn)) {
            val peerList = dataChannels.snapshot()
            // The snapshot is sorted by the channels' natural order before the selector picks from
            // it.
            Collections.sort(peerList)
            peers = peerSelector.select(peerList, sn, level, segId, false)
        }

        if (peers.isEmpty()) {
            loadFromHttp(seg)
            return
        }
        dispatchSegment(sn, level, segId, seg, peers, loadTimeout, square)
    }

    /**
     * After the base class drops the peer, every sn and level it had advertised is removed from
     * requestingMap.
     */
    override fun breakOffPeer(peer: DataChannel) {
        super.breakOffPeer(peer)
        val lpPeer = peer as HlsDataChannel
        val peerDatabase = lpPeer.segmentIndex
        if (peerDatabase != null) {
            for ((key, value) in peerDatabase.snapshot()) {
                for (sequence in value) {
                    requestingMap.remove(sequence, key)
                }
            }
        }
    }

    /**
     * Live only. Playlists are pushed to peers only when streaming is disabled. A peer whose
     * recorded seq is already at or above sn is skipped, and each peer's record is updated before
     * the send, so one seq reaches a peer at most once. The local cache is updated in either case.
     */
    fun broadcastPlaylist(url: String, data: String, sn: Long) {
        if (!isLive) return
        if (!TrackerClient.streamEnabled) {
            Logger.info("broadcast playlist seq $sn")
            for (peer in dataChannels.all()) {
                val cache = peer.playlists[url]
                if (cache != null && cache.seq >= sn) continue
                val message: MutableMap<String, Any?> = LinkedHashMap()
                message["event"] = "PLAYLIST"
                message["url"] = url
                message["data"] = data
                message["seq"] = sn
                peer.playlists[url] =
                    PlaylistEntry(sn, data)
                peer.sendMessage(message)
            }
        }
        playlistCache[url] =
            PlaylistEntry(sn, data)
    }

    /**
     * Prefetch upcoming segments from peers that have them.
     */
    @Synchronized
    override fun checkPeers() {
        // With more than 5 synthesizers this only warns; with more than 9 prefetch stops. For
        // example, 7 continues and 10 returns.
        if (synthesizerManager.items.size > 5) {
            Logger.warn("requestingMap size " + synthesizerManager.items.size)
            if (synthesizerManager.items.size > 9) return
        }

        val reqLevel = TrackerClient.currentLevel
        if (peersNum == 0) return
        // loadingSN is set by loadSegment, and while it is 0 nothing is prefetched.
        if (loadingSN == 0L) return
        if (requestingMap.forLevel(reqLevel).size == 0) return
        if (!isLive) {
            // VOD backs off near recent evictions: with lastRemovedSN 100, loadingSN 125 returns
            // and loadingSN 131 proceeds.
            if (lastRemovedSN > 0 && (loadingSN - lastRemovedSN) <= 30) return
        }

        if (LoggerUtil.isDebug()) Logger.debug("-------check peers--------")
        var peerList = dataChannels.snapshot()
        Collections.sort(peerList)
        if (peerList.size == 0) return
        // Number of peer slots this pass may use; one prefetch can consume two slots.
        val maxConcurrentRequest = if (isLive) 2 else 3
        val sn: Long
        // Live starts at loadingSN + lookahead. VOD does the same until playback reaches
        // forwardBoundSN, then jumps to latestSN unless the cache is full.
        if (isLive) {
            sn = loadingSN + lookahead
        } else {
            if (loadingSN >= forwardBoundSN) {
                if (cacheManager.isFull) return
                sn = latestSN
            } else {
                sn = loadingSN + lookahead
            }
        }

        var requestSN: Long
        // In prefetchOnly mode the first candidate is one sn further on.
        if (config.prefetchOnly) {
            requestSN = sn + 1
        } else {
            requestSN = sn
        }
        var peerUsed = 0
        var i = 0
        // i counts only the sns that are actually examined, because already-loaded sns continue
        // without incrementing it. && binds tighter than ||, so VOD stops past forwardBoundSN and
        // live stops past loadingSN + 2. With loadingSN 50 and lookahead 1, live tries only 51 and
        // 52.
        while (peerUsed < maxConcurrentRequest && i < maxRequests) {
            if (!isLive && requestSN > forwardBoundSN || isLive && requestSN > loadingSN + 2) {
                break
            }
            if (loadedMap.has(requestSN, reqLevel)) {
                requestSN++
                continue
            }

            val square = SegmentKeys.build(requestSN, reqLevel)

            // A prefetch starts only for an advertised sn that has no synthesizer yet.
            if (requestingMap.forLevel(reqLevel)
                    .containsKey(requestSN) && !synthesizerManager.contains(square)
            ) {
                var selected = PeerPair(null, null)
                // Live uses the selector. VOD takes the first sorted peer holding the segment with
                // a known state and fills one side only: COMPLETE goes to either side at random,
                // PARTIAL_REVERSE to Slow, and any other state to Fast.
                if (isLive) {
                    selected = this.peerSelector.select(peerList, requestSN, reqLevel, null, true)
                } else {
                    for (peer in peerList) {
                        val lpPeer = peer as HlsDataChannel
                        if (lpPeer.hasSegment(requestSN, reqLevel)) {
                            val db = lpPeer.segmentIndex
                            val seg = db?.forLevel(reqLevel)?.get(requestSN)
                            val state = seg?.state
                            if (state != null) {
                                val isReverse = when (state) {
                                    SegmentState.COMPLETE -> Math.random() > 0.5
                                    SegmentState.PARTIAL_REVERSE -> true
                                    else -> false
                                }
                                if (isReverse) {
                                    selected.Slow = peer
                                } else {
                                    selected.Fast = peer
                                }
                                break
                            }
                        }
                    }
                }
                if (!selected.isEmpty()) {
                    // The prefetch synthesizer has a null segId. loadSegment accepts a null id and
                    // discards the synthesizer only when a non-null id differs.
                    val syn = Synthesizer(
                        listener,
                        config,
                        requestSN,
                        reqLevel,
                        null,
                        TrackerClient.isStrictHttp,
                        this
                    )
                    synthesizerManager.put(square, syn)
                    val peers = listOf(selected.Fast, selected.Slow)
                    // Index 0 is Fast, asked forward, and index 1 is Slow, asked in reverse.
                    // peerUsed counts a slot even when setPeer refuses it.
                    for ((index, p) in peers.withIndex()) {
                        if (p != null && peerUsed < maxConcurrentRequest) {
                            peerUsed++
                            val isReverse = index == 1
                            if (syn.setPeer(p, isReverse)) {
                                Logger.info("request prefetch " + reqLevel + "-" + requestSN + " from peer " + p.peerId)
                                p.requestSegment(null, requestSN, reqLevel, false, isReverse)
                            }
                        }
                    }
                    // The list is re-read after requesting so later sns see current channels; an
                    // empty list ends the loop.
                    peerList = dataChannels.snapshot()
                    Collections.sort(peerList)
                }
            }
            i++
            requestSN++
            if (peerList.size == 0) break
        }
        // Records how many peer slots this pass consumed.
        prefetchCount = peerUsed
    }

    /**
     * Keys parse as "level-sn", so "2-105" gives level 2 and sn 105. For each synthesizer using
     * the peer, the peer is removed, the sn stops being requestable and the peer is told to
     * cancel. A missing or non-HLS channel does nothing.
     */
    override fun cleanRequestingMap(peerIdToDelete: String) {
        val p = this.dataChannels.channels[peerIdToDelete]
        if (p !is HlsDataChannel) {
            return
        }
        for ((key, value) in synthesizerManager.items) {
            val token = key.split("-")
            val level = token[0].toInt()
            val sn = token[1].toLong()

            val syn = value as Synthesizer
            if (syn.hasPeerId(peerIdToDelete)) {
                Logger.info("delete " + peerIdToDelete + " in synthesizer " + key)
                syn.deletePeer(p)
                requestingMap.remove(sn, level)
                p.cancelSegment(sn, level)
            }
        }
    }

    override fun destroy() {
        super.destroy()
        Logger.info("destroy HlsScheduler")
    }

    /**
     * Live only, and only after a local playlist exists. It returns a peer's playlist that is 1 or
     * 2 seq ahead of the cached one, retrying once after 250 ms when the previous lookup had
     * matched.
     */
    fun getPlaylistFromPeer(url: String): PlaylistEntry? {
        if (!isLive) return null
        val cache = playlistCache[url] ?: return null
        var rsp: PlaylistEntry? = matchPeerPlaylist(this, url, cache)
        if (rsp == null && waitingForPlaylist) {
            Logger.info("getPlaylist wait 250ms")
            try {
                Thread.sleep(250)
            } catch (e: Exception) {
            }
            waitingForPlaylist = false
            rsp = matchPeerPlaylist(this, url, cache)
        }
        return rsp
    }

    override fun getStreamingType(): StreamingType {
        return StreamingType.HLS
    }

    /**
     * The peer receives a snapshot of loadedMap, the current peer count and the tracker's
     * HTTP-only and streaming flags.
     */
    override fun handshakePeer(peer: DataChannel) {
        if (LoggerUtil.isDebug()) Logger.debug("sendMetaData to " + peer.peerId)
        (peer as HlsDataChannel).sendHandshake(
            loadedMap.snapshot(),
            true,
            peersNum,
            TrackerClient.isHttpOnly,
            TrackerClient.streamEnabled
        )
    }

    /**
     * Blocks until the chosen route puts the segment into SegmentDownloadCache or
     * config.downloadTimeout passes. It returns null on timeout or on a concurrent duplicate
     * request.
     */
    override fun loadSegment(segment: SegmentBase): SegmentBase? {
        val seg = segment as HlsSegment
        loadMediaTs = System.currentTimeMillis()

        val segId = segment.getSegId()

        val sn = segment.getSN()
        val level = segment.getLevel()

        // The waiter for segId is taken before any route starts. Each route below ends in
        // SegmentDownloadCache.put with this segId.
        val task = SegmentDownloadCache.instance.get(segId)

        val playerBufferedDuration = playerBufferedDuration()
        // The player's reported buffer is used when positive, otherwise the predictor's estimate.
        val bufferedDuration =
            if (playerBufferedDuration > 0) playerBufferedDuration else BufferedPredictor.getInstance().predict()

        Logger.info("load segment bufferTime: $bufferedDuration playerBufferedDuration: $playerBufferedDuration")

        loadingSN = segment.getSN()

        // loadingSN is updated even for a duplicate. Since currentSegment is cleared after await,
        // only a request overlapping an unfinished one for the same segId is rejected.
        if ((segment.getSegId()) == currentSegment?.getSegId()) {
            Logger.warn("duplicateRequest $loadingSN")
            return null
        }

        mediaRequests.incrementAndGet()
        currentSegment = segment

        val isSynthesizerEnabled = TrackerClient.isStrictHttp
        // Minimum buffer, in ms, for trusting peers: with httpLoadTime 800, loadDeadline is 2300.
        loadDeadline = TrackerClient.httpLoadTime + 1500

        val syn = SegmentKeys.build(sn, level)

        // Time peers have before HTTP must start. For example, buffer 6000 minus httpLoadTime 800
        // leaves 5200.
        var remainLoadTime = bufferedDuration - TrackerClient.httpLoadTime

        if (cacheManager.contains(segId)) {
            loadFromCache(segment)
        } else {

            // The low-buffer path gets at most 2500. With buffer 2000 and httpLoadTime 800, it
            // receives 1200.
            if (config.prefetchOnly || bufferedDuration < loadDeadline) {
                loadWithLowBuffer(
                    sn, level, segId, segment, if (remainLoadTime > 2500L) 2500L else remainLoadTime, syn
                )
            } else {
                // Clamps to dcDownloadTimeout first, then raises values below 3800 to 3800. For
                // example, 3000 becomes 3800 when dcDownloadTimeout is at least 3000.
                if (remainLoadTime > config.dcDownloadTimeout) {
                    remainLoadTime = config.dcDownloadTimeout
                } else if (remainLoadTime < 3800L) {
                    remainLoadTime = 3800L
                }

                // No prefetch for this key means a fresh peer selection.
                if (!synthesizerManager.contains(syn)) {
                    loadWithNoPrefetch(sn, level, segId, segment, remainLoadTime, syn)
                } else {
                    Logger.info("loadWithPrefetch $level-$sn remainLoadTime $remainLoadTime")
                    val synthesizer =
                        synthesizerManager.get(syn) as Synthesizer?
                    if (synthesizer == null) {
                        loadWithNoPrefetch(sn, level, segId, segment, remainLoadTime, syn)
                    } else {
                        var selected = PeerPair(null, null)
                        val targetId = synthesizer.segId
                        // A synthesizer prefetched for a different segId at this sn and level is
                        // discarded and selection starts again.
                        if (targetId != null && targetId != segId) {
                            Logger.warn("syn segId $targetId not match $segId")
                            synthesizerManager.remove(syn)
                            loadWithNoPrefetch(sn, level, segId, segment, remainLoadTime, syn)
                        } else if (!synthesizer.shouldWaitForRemain(remainLoadTime)) {
                            Logger.info("syn prefetch timeout at $sn")
                            selected.timeout = true
                            if (synthesizer.isFull) {
                                Logger.warn("syn is full")
                                loadWithLowBuffer(sn, level, segId, segment, remainLoadTime, syn)
                            } else {
                                val peerList = dataChannels.snapshot()
                                Collections.sort(peerList)

                                // Candidates are split by the state they advertise for this
                                // segment. The cast lets the other lists be appended to the
                                // COMPLETE list.
                                val peerFulls = peerSelector.filter(
                                    peerList,
                                    SegmentState.COMPLETE,
                                    sn,
                                    level,
                                    segId
                                ) as MutableList<DataChannel>
                                val peerFastHalfs = peerSelector.filter(
                                    peerList,
                                    SegmentState.PARTIAL_FORWARD,
                                    sn,
                                    level,
                                    segId
                                )
                                val peerSlowHalfs = peerSelector.filter(
                                    peerList,
                                    SegmentState.PARTIAL_REVERSE,
                                    sn,
                                    level,
                                    segId
                                )
                                var allocated = false
                                // Fills only the missing side. With a reverse peer present,
                                // complete or forward-half peers become Fast; with a forward peer
                                // present, complete or reverse-half peers become Slow. With
                                // neither, a complete peer goes to Slow if forward data already
                                // exists, else to Fast, and without complete peers
                                // PeerSelector.pick chooses.
                                if (synthesizer.hasReversePeer()) {
                                    peerFulls.addAll(peerFastHalfs)
                                    if (peerFulls.isNotEmpty()) {
                                        selected.Fast = peerFulls.first()
                                        allocated = true
                                    }
                                } else if (synthesizer.hasForwardPeer()) {
                                    peerFulls.addAll(peerSlowHalfs)
                                    if (peerFulls.isNotEmpty()) {
                                        selected.Slow = peerFulls.first()
                                        allocated = true
                                    }
                                } else {
                                    if (peerFulls.isNotEmpty()) {
                                        if (synthesizer.hasForwardBuffer()) {
                                            selected.Slow = peerFulls.first()
                                        } else {
                                            selected.Fast = peerFulls.first()
                                        }
                                        allocated = true
                                    } else {
                                        selected = PeerSelector.pick(
                                            peerFulls,
                                            peerFastHalfs,
                                            peerSlowHalfs
                                        )
                                        allocated = !selected.isEmpty()
                                    }
                                }

                                // HTTP is used when nothing was allocated and synthesizing is off
                                // or time is short. Otherwise dispatchSegment runs even with an
                                // empty pair; because remain exceeds loadDeadline here, it only
                                // re-arms the timeout.
                                if (!allocated && (!isSynthesizerEnabled || remainLoadTime <= loadDeadline)) {
                                    loadWithLowBuffer(
                                        sn, level, segId, segment, remainLoadTime, syn
                                    )
                                } else {
                                    dispatchSegment(sn, level, segId, segment, selected, remainLoadTime, syn)
                                }
                            }
                        } else {
                            // The prefetch is expected to finish in time, so the empty pair just
                            // refreshes the extra and the timeout.
                            Logger.info("prefetch $sn wait for remain")
                            dispatchSegment(sn, level, segId, segment, selected, remainLoadTime, syn)
                        }
                    }
                }
            }
        }
        // currentSegment is cleared whether or not a result arrived, allowing the same segId to be
        // requested again.
        val seg_ = task.await(config.downloadTimeout)
        if (seg_ != null) {
            Logger.info("load segment ret sn $sn size ${seg_.bufLength}")
        } else {
            Logger.warn("load segment $sn ret is null")
        }
        currentSegment = null

        // An empty content type is replaced with HlsSegment.M3u8ContentType before the segment is
        // returned.
        if (seg_ != null && seg_.getContentType() == "") {
            seg_.setContentType(HlsSegment.M3u8ContentType)
        }

        return seg_
    }

    override fun onDataChannelDownloadError(
        peer: DataChannel,
        peerId: String?,
        sn: Long,
        level: Int
    ) {
        Logger.warn("datachannel download error $sn from ${peer.peerId}")
    }

    override fun onDataChannelHave(
        peer: DataChannel,
        sn: Long,
        segId: String,
        level: Int,
        reverse: Boolean,
        complete: Boolean
    ) {
        val p = peer as HlsDataChannel
        val peerId = peer.peerId
        if (LoggerUtil.isDebug()) Logger.debug("dc $peerId have $sn level $level complete $complete")
        var segState: SegmentState
        // reverse takes precedence over complete when mapping to a state.
        if (reverse) {
            segState = SegmentState.PARTIAL_REVERSE
        } else if (complete) {
            segState = SegmentState.COMPLETE
        } else {
            segState = SegmentState.PARTIAL_FORWARD
        }
        // The peer's index is written under the peer's lock.
        synchronized(p) {
            p.segmentIndex?.put(sn, level, segId, segState)
        }
        // Anything this node lacks becomes requestable from that peer.
        if (!loadedMap.has(sn, level)) {
            requestingMap.add(sn, level)
        }

        // Only interested peers go through dispatchHave, and in live mode a new advertisement
        // immediately triggers a prefetch pass.
        if (peer.isInterested()) {
            dispatchHave(peer, SegmentKeys.build(sn, level), segId, sn, level, segState)
            if (isLive) checkPeers()
        }
    }

    override fun onDataChannelLost(peer: DataChannel, sn: Long, segId: String?, level: Int) {
        if (LoggerUtil.isDebug()) Logger.debug("dc " + peer.peerId + " lost " + sn)

        val p = peer as HlsDataChannel
        // Only a segment the peer was recorded as having is forgotten and stops being requestable.
        if (p.hasSegment(sn, level)) {
            p.segmentIndex?.forLevel(level)?.remove(sn)
            requestingMap.remove(sn, level)
        }
    }

    override fun onDataChannelPiece(peer: DataChannel, pieceMsg: PieceMsg) {
        if (LoggerUtil.isDebug()) Logger.debug(
            ("receive piece " + pieceMsg.sn + " from " + peer.peerId + " size " + pieceMsg.size
                    + " source: " + pieceMsg.source?.name + " incompletes: "
                    + pieceMsg.source?.incompletes)
        )

        // Pieces for a segment with no synthesizer are not stored, but the announcement below
        // still happens.
        val square = SegmentKeys.build(pieceMsg.sn, pieceMsg.level)
        if (synthesizerManager.contains(square)) {
            val syn = synthesizerManager.get(square) as Synthesizer?
            syn?.receivePiece(peer, pieceMsg)
        }
        // Peers already inside this segment's synthesizer are skipped by notifyAllPeers.
        notifyAllPeers(
            pieceMsg.sn,
            pieceMsg.segId,
            pieceMsg.level,
            if (pieceMsg.reverse) SegmentState.PARTIAL_REVERSE else SegmentState.PARTIAL_FORWARD
        )
    }

    override fun onDataChannelPieceCancel(
        peer: DataChannel,
        segId: String?,
        sn: Long,
        level: Int
    ) {
        // The peer stops receiving streamed packets from both the HTTP builder and the synthesizer
        // for this key. Failures are only logged.
        try {
            val square = SegmentKeys.build(sn, level)
            val builder = this.segmentBuilders.get(square) as SegmentBuilder?
            builder?.removeStreamListener(peer.peerId)
            val syn = this.synthesizerManager.get(square) as Synthesizer?
            syn?.removeStreamListener(peer.peerId)
        } catch (e: Exception) {
            Logger.error(DataUtils.stackTrace(e))
        }
    }

    override fun onDataChannelPieceNotFound(
        peer: DataChannel,
        peerId: String?,
        sn: Long,
        level: Int
    ) {
        Logger.info("piece %d not found", sn)

        // The peer's claim is withdrawn, the sn stops being requestable, the peer is choked and
        // the synthesizer is told through receivePieceNotFound.
        val square = SegmentKeys.build(sn, level)
        (peer as HlsDataChannel).segmentIndex?.forLevel(level)?.remove(sn)
        requestingMap.remove(sn, level)

        peer.setChoked(true)
        if (synthesizerManager.contains(square)) {
            val syn =
                synthesizerManager.get(square) as Synthesizer?
            syn?.receivePieceNotFound(peer)
        }
    }

    /**
     * Serve a requested segment from the cache, an ongoing builder or a downloading synthesizer.
     */
    override fun onDataChannelRequest(
        peer: DataChannel,
        peerId: String?,
        sn: Long,
        level: Int,
        isStreamMode: Boolean,
        reverse: Boolean
    ) {
        if (LoggerUtil.isDebug()) Logger.debug("onDataChannelRequest $sn from ${peer.peerId}")
        var senderId = peerId

        // senderId holds a segId; without one from the peer, it is looked up by sn in segIdBySN.
        if (null == senderId) senderId = segIdBySN[sn]

        // lookup bufMgr
        var seg = if (senderId == null) null else cacheManager.get(senderId)
        val square = SegmentKeys.build(sn, level)
        val builder =
            segmentBuilders.get(square) as SegmentBuilder?
        val syn =
            synthesizerManager.get(square) as Synthesizer?
        val isSynDownloading = syn != null && syn.isDownloading && syn.pieceMsg.packetCount > 0

        // In live mode an expired cached segment is treated as absent.
        if (isLive && seg != null) {
            if (seg.isExpired()) {
                Logger.error("onDataChannelRequest seg $senderId is expired for " + (System.currentTimeMillis() - seg.getTimestamp()))
                seg = null
            }
        }
        // A cache hit must also match the level. The source label is native_Disk or native_Cache,
        // prefixed by the ext name as "name->native_Cache" when that name is under 2500
        // characters, and replaced by the name otherwise.
        if (seg != null && seg.getLevel() == level) {
            Logger.info("found seg $level-$sn from bufMgr, fromDisk " + seg.getFromDisk())
            var source = if (seg.getFromDisk()) "native_Disk" else "native_Cache"
            val ext = seg.getExt()
            if (ext != null) {
                source = if (ext.name.length < 2500) {
                    ext.name + "->" + source
                } else ext.name
            }
            seg.buffer?.let { peer.sendPiece(it, seg.segId, seg.sn, seg.level, reverse, PieceSource(source)) }
        } else if (!reverse && builder != null) {
            synchronized(builder) {
                Logger.info("peer request $sn wait from builder, sent " + builder.packets.size)
                peer.sendPieceInfo(builder.pieceMsg)
                val info = builder.pieceMsg
                builder.addStreamListener(false, StreamListenerAdapter(peer, info))
            }
        } else if (isSynDownloading && syn != null) {
            val info = syn.getStreamInfo(reverse)
            peer.sendPieceInfo(info)
            syn.addStreamListener(reverse, StreamListenerAdapter(peer, info))
            Logger.info("syn had " + syn.loadedPackets() + "/" + info.packetCount + " packets, wait for remain from upstream " + syn.fromPeerId)
        } else {
            Logger.warn("seg.level " + (seg?.getLevel()) + " level " + level)
            loadedMap.forLevel(level).remove(sn)
            segIdBySN.remove(sn)
            peer.rejectRequest(senderId, sn, level)
        }
    }


    override fun onSynthesizerAbort(pieceMsg: PieceMsg) {
        Logger.warn("syn abort with partial buffer")

        // Only synthesizers for sns at or before the current loading sn are dropped; later
        // prefetches are kept.
        if (pieceMsg.sn <= loadingSN) {
            synthesizerManager.remove(
                SegmentKeys.build(
                    pieceMsg.sn,
                    pieceMsg.level
                )
            )
        }
        if (isLive) checkPeers()
    }

    override fun onSynthesizerError(pieceMsg: PieceMsg, segment: SegmentBase?) {
        // The failed synthesizer is dropped. If it was building the segment loadSegment is waiting
        // on, HTTP takes over so the wait can still end.
        synthesizerManager.remove(SegmentKeys.build(pieceMsg.sn, pieceMsg.level))
        if (segment != null) {
            Logger.warn("onSynthesizerError sn " + segment.getSN())
            if (currentSegment?.getSegId() == segment.getSegId()) {
                loadFromHttp(segment)
            }
        }
        if (isLive && checkPeersEnabled) checkPeers()
    }

    /**
     * Handle finished synthesis output and back-fill HTTP/P2P caches.
     */
    override fun onSynthesizerOutput(segment: SegmentBase, info: SynthesizerOutput) {
        val fromPeerId = info.fromPeerId
        val httpTimeouts = info.httpTimeouts
        val downloadFromPeer = info.downloadFromPeer

        // Counter moves up by one on any HTTP timeout, otherwise down by one, never below 0. For
        // example, 2 with a clean output becomes 1.
        if (httpTimeouts > 0) {
            this.httpTimeouts = this.httpTimeouts + 1
        } else if (this.httpTimeouts > 0) {
            this.httpTimeouts = this.httpTimeouts - 1
        }
        val sn = segment.getSN()
        val level = segment.getLevel()
        val segId = segment.getSegId()

        Logger.info("onSynthesizerOutput sn $sn http $httpTimeouts p2p $downloadFromPeer")
        // Throws if the segment has no buffer, before it is published anywhere.
        segment.buffer!!

        segment.setContentType(HlsSegment.M3u8ContentType)
        // Publishing here wakes loadSegment's await for this segId.
        SegmentDownloadCache.instance.put(segId, segment)

        // P2P statistics are reported only the first time this sn and level completes.
        if (!loadedMap.has(sn, level)) {
            reportP2pDownloaded(downloadFromPeer, fromPeerId)
        }

        this.loadFromHttpCompleted(httpTimeouts)

        // On first arrival the segment is mapped by sn, stored under cacheLock, announced as
        // COMPLETE and marked loaded.
        if (!cacheManager.contains(segId)) {
            segIdBySN[sn] = segId
            synchronized(cacheLock) {
                if (LoggerUtil.isDebug()) {
                    Logger.debug("segment manager add seg $segId")
                }
                cacheManager.put(segId, segment)
            }
            notifyAllPeers(sn, segId, level, SegmentState.COMPLETE)
            markComplete(sn, level, segId)
        }
        // The synthesizer is removed after output in every case; in live mode another prefetch
        // pass follows.
        synthesizerManager.remove(SegmentKeys.build(sn, level))
        if (isLive) {
            checkPeers()
        }
    }

    override fun setupCacheManager() {
        cacheManager.observer = object : SegmentManager.Observer {
            override fun onDiskSegmentRemoved(sn: Long, segId: String, level: Int) {
                // Recorded in both modes, but only VOD withdraws the segment below and tells ready
                // peers it is gone.
                lastRemovedSN = sn
                if (!isLive && loadedMap.has(sn, level)) {
                    this@HlsScheduler.loadedMap.forLevel(level).remove(sn)
                    this@HlsScheduler.requestingMap.forLevel(level).remove(sn)
                    segIdBySN.remove(sn)
                    for (peer in this@HlsScheduler.dataChannels.all()) {
                        if (peer.isReady) peer.sendSegmentRemoved(sn, segId, level)
                    }
                }
            }

            override fun onMemorySegmentRemoved(sn: Long, segId: String, level: Int) {
                // Live mode withdraws entries on memory eviction without messaging peers.
                if (isLive) {
                    this@HlsScheduler.loadedMap.forLevel(level).remove(sn)
                    this@HlsScheduler.requestingMap.forLevel(level).remove(sn)
                    segIdBySN.remove(sn)
                }
            }

            override fun onSegmentAdded(segId: String, segment: SegmentBase) {
                if (LoggerUtil.isDebug()) {
                    Logger.debug("cacheManager onSegmentAdded " + segment.getSN())
                }
                // Once the cache holds the segment, the HTTP builder for that key is dropped.
                segmentBuilders.remove(
                    SegmentKeys.build(
                        segment.getSN(),
                        segment.getLevel()
                    )
                )
            }
        }
    }

    private fun loadFromCache(segment: SegmentBase) {
        Logger.info("hit cache " + segment.getSegId())
        // Runs on the executor. The cached buffer is copied into the requested segment, and it is
        // published to the download cache 100 ms later.
        executor.execute {
            // copy the cached buffer into the requested segment, then hand it to the waiting loader
            val cached: SegmentBase? = cacheManager.get(segment.getSegId())
            if (cached?.buffer != null) {
                segment.setBuffer(cached.buffer)
            }
            try {
                Thread.sleep(100)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            SegmentDownloadCache.instance.put(segment.getSegId(), segment)
        }
    }

    private fun loadWithLowBuffer(
        sn: Long,
        level: Int,
        segId: String,
        segment: SegmentBase,
        remainLoadTime: Long,
        syn: String
    ) {
        Logger.info(
            "loadWithLowBuffer " + level + "-" + sn + " remainLoadTime " + remainLoadTime + " prefetchOnly " + config.prefetchOnly
        )

        val synthesizer =
            synthesizerManager.get(syn) as Synthesizer?
        val isSynthesizerEnabled = TrackerClient.isStrictHttp
        // With synthesizing on, a synthesizer for this segId that already has partial data or a
        // reverse peer is terminated with this segment instead of starting HTTP.
        if (isSynthesizerEnabled && synthesizer != null && synthesizer.segId == segId && (synthesizer.hasPartialBuffer() || synthesizer.hasReversePeer())
        ) {
            Logger.info("syn has partial buffer for $segId, terminate it")
            synthesizer.terminate(segment)
            return
        }
        Logger.info("low buffer time, http loadSegment $segId")
        loadFromHttp(segment)
    }

    private fun loadFromHttp(segment: SegmentBase) {
        val segId = segment.getSegId()

        val sn = segment.getSN()
        val level = segment.getLevel()
        var headers = segment.getHeaders()
        if (headers == null) {
            headers = LinkedHashMap()
        }

        // A synthesizer with no stream listeners is removed before HTTP starts; one still feeding
        // peers is kept.
        val synthesizer =
            synthesizerManager.get(SegmentKeys.build(sn, level)) as Synthesizer?
        if (synthesizer != null) {
            if (0 == synthesizer.streamListeners()) {
                Logger.warn("http loading $segId, destroy syn")
                synthesizerManager.remove(SegmentKeys.build(sn, level))
            }
        }

        SegmentLoader.load(
            segment,
            headers,
            LoaderCallback(segment, this, sn, level, segId),
            config.okHttpClient,
            this.httpStreamEnabled,
            null
        )
    }

    /**
     * One instance per HTTP request, carrying its segment and key. onFailure publishes the segment
     * with the status code so the waiting loader ends.
     */
    private class LoaderCallback(
        private val segment: SegmentBase,
        private val scheduler: HlsScheduler,
        private val sn: Long,
        private val level: Int,
        private val segId: String
    ) : SegmentLoaderCallback {
        override fun onHeader(
            contentType: String, len: Long, packetSize: Long
        ) {
        }

        override fun onFailure(
            segId: String, code: Int, timeout: Boolean
        ) {
            Logger.warn("failed to request ts from " + segment.getSegId() + ", code " + code)

            // The builder registered by onResponseStream for this key is dropped.
            scheduler.segmentBuilders.remove(SegmentKeys.build(sn, level))
            segment.setStatusCode(code)
            SegmentDownloadCache.instance.put(segId, segment)
        }

        override fun onResponse(
            segData: ByteArray,
            contentType: String,
            timeCost: Long
        ) {
            segment.setContentType(contentType)
            if (LoggerUtil.isDebug() && timeCost > 0) {
                Logger.debug("HTTP loaded " + segId + " time " + timeCost + " speed " + segData.size / timeCost)
            }

            // Only valid content is buffered, mapped by sn and cached. Invalid content is logged
            // further down and not announced.
            val valid = DataUtils.isValidContent(contentType, segData.size)
            if (valid) {
                segment.setBuffer(segData)
                scheduler.segIdBySN[segment.getSN()] = segId

                if (!scheduler.cacheManager.contains(segment.getSegId())) {
                    synchronized(scheduler.cacheLock) {
                        scheduler.cacheManager.put(segId, segment)
                    }
                }
            }

            // Publishing is skipped here when httpStreamEnabled; onResponseStream is the callback
            // that publishes with a stream.
            if (!scheduler.httpStreamEnabled) {
                SegmentDownloadCache.instance.put(segId, segment)
            }

            // The synthesizer for this key is dropped unless peers are streaming from it.
            val square = SegmentKeys.build(sn, level)
            val syn =
                scheduler.synthesizerManager.get(square) as? Synthesizer
            if (syn != null) {
                if (0 == syn.streamListeners()) {
                    scheduler.synthesizerManager.remove(square)
                }
            }
            if (!valid) {
                Logger.error("loaded segment $segId contentType is $contentType size ${segData.size}")
                return
            }
            // A segment already in loadedMap is not announced again.
            if (scheduler.loadedMap.has(segment.getSN(), segment.getLevel())) {
                return
            }
            scheduler.notifyAllPeers(segment.getSN(), segId, segment.getLevel(), SegmentState.COMPLETE)
            scheduler.markComplete(segment.getSN(), segment.getLevel(), segId)
            scheduler.loadFromHttpCompleted(segData.size)
        }

        /**
         * Publishes the segment with its stream at once and registers the builder so forward peer
         * requests can attach. Peers are told of a forward half unless streaming is enabled.
         */
        override fun onResponseStream(
            inputStream: InputStream,
            contentType: String,
            length: Long,
            builder: SegmentBuilder?
        ) {
            segment.setStream(inputStream)
            segment.setContentType(contentType)
            segment.setContentLength(length)

            SegmentDownloadCache.instance.put(segId, segment)
            if (builder != null) {
                scheduler.segmentBuilders.put(SegmentKeys.build(sn, level), builder)
            }
            if (!TrackerClient.streamEnabled) {
                scheduler.notifyAllPeers(segment.getSN(), segId, segment.getLevel(), SegmentState.PARTIAL_FORWARD)
            }
        }
    }

    private fun notifyAllPeers(sn: Long, segId: String, level: Int, state: SegmentState) {
        // Nothing is sent when announcements are disabled or loadedMap already holds the segment
        // in this state.
        if (TrackerClient.announceDisabled) {
            return
        }
        if (LoggerUtil.isDebug()) Logger.debug("notifyAllPeers $sn level $level state $state")

        if (loadedMap.has(sn, level, state)) return
        // One key per sn, level and state, such as sn 105, level 2 and its state, records what a
        // peer was told.
        val sentKey = "" + sn + "-" + level + "-" + state
        val synthesizer =
            synthesizerManager.get(SegmentKeys.build(sn, level)) as Synthesizer?

        for (peer in dataChannels.all()) {
            val hlsPeer = peer as HlsDataChannel
            // Skips peers in this segment's synthesizer, peers not ready, peers already told this
            // key and peers whose index already has this state.
            if (synthesizer != null && synthesizer.hasPeer(peer)) {
                continue
            }
            if (!peer.isReady) {
                continue
            }
            if (peer.sentKeys.contains(sentKey)) {
                continue
            }
            val db = hlsPeer.segmentIndex
            if (db != null && db.hasState(sn, level, state)) {
                continue
            }
            // Busy peers are skipped without recording the key, so a later call can still tell
            // them.
            if (!peer.isBusy) {
                val reverse = (state == SegmentState.PARTIAL_REVERSE)
                peer.sendHave(
                    sn, segId, level, reverse, state == SegmentState.COMPLETE
                )
                peer.sentKeys.add(sentKey)
                // In live mode the per-peer record is trimmed to 20 by removing first() until 20
                // remain.
                if (isLive && peer.sentKeys.size > 20) {
                    while (peer.sentKeys.size > 20) {
                        peer.sentKeys.remove(peer.sentKeys.first())
                    }
                }
            }
        }
    }

    protected fun markComplete(sn: Long, level: Int, segId: String) {
        // Repeat calls do nothing. Otherwise the segment becomes COMPLETE in loadedMap and stops
        // being requestable.
        if (loadedMap.hasState(sn, level, SegmentState.COMPLETE)) {
            return
        }
        loadedMap.put(sn, level, segId, SegmentState.COMPLETE)
        requestingMap.forLevel(level).remove(sn)
    }

    companion object {
        /**
         * Walks peers for the first playlist on this URL whose seq is 1 or 2 above the cached one.
         * With cached seq 40, 41 or 42 is accepted and 40 or 43 is skipped. A match replaces the
         * cache and sets waitingForPlaylist; with no match, null is returned and nothing changes.
         */
        private fun matchPeerPlaylist(
            scheduler: HlsScheduler,
            url: String,
            cache: PlaylistEntry
        ): PlaylistEntry? {
            val seq = cache.seq
            var cacheOnPeer: PlaylistEntry?
            val iterator =
                scheduler.dataChannels.all().iterator()
            while (true) {
                var peer: DataChannel
                do {
                    if (!iterator.hasNext()) {
                        return null
                    }
                    peer = iterator.next()
                    cacheOnPeer = peer.playlists[url]
                } while (cacheOnPeer == null)
                val seqOnPeer = cacheOnPeer.seq
                if (seqOnPeer <= seq || seqOnPeer > seq + 2) {
                    cacheOnPeer = null
                }
                if (cacheOnPeer != null) {
                    break
                }
            }
            scheduler.playlistCache[url] = cacheOnPeer
            scheduler.waitingForPlaylist = true
            return cacheOnPeer
        }
    }
}
