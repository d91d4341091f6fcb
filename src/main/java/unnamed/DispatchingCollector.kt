package unnamed

import ai.koog.prompt.streaming.StreamFrame
import android.content.Intent
import app.knotwork.android.presentation.ui.MainActivity
import io.ktor.sse.ServerSentEvent
import java.io.File
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// One collector class shared by several flows: [kind] selects the behaviour,
// [downstream] and [owner] hold whatever that behaviour works with.
class DispatchingCollector(@JvmField val kind: Byte) : FlowCollector<Any?> {
    /**
     * What this field and owner hold depends on kind. Each branch casts them to the type it
     * expects.
     */
    @JvmField var downstream: Any? = null
    @JvmField var owner: Any? = null

    // Reads the saved server list (JSON) or, when there is none, the plain URL set.
    private suspend fun parseServers(v: Any?) {
        val collector = downstream as FlowCollector<Any?>
        val src = v as v55
        val json = src.c(ServerPreferenceKeys.serversJson) as String?
        val out: Any = if (json != null && !json.isBlank()) {
            val store = owner as ServerConfigStore
            try {
                val arr = JSONArray(json)
                buildList(arr.length()) {
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        // Entries with a missing or blank url are skipped, so the list can be
                        // shorter than the array.
                        val url = o.optString("url").takeIf { !it.isBlank() } ?: continue
                        val name = o.optString("name").takeIf { !it.isBlank() }
                        val transportName = o.optString("transport").takeIf { !it.isBlank() }
                        // An unknown or missing transport falls back to SSE.
                        val t = Transport.entries.firstOrNull { it.id == transportName } ?: Transport.SSE
                        val authJson = o.optJSONObject("auth")
                        // Auth and headers given in the entry win. Otherwise they are looked up in
                        // the store by url.
                        val auth = if (authJson != null) ServerConfigStore.parseAuth(authJson) else store.authFor(url)
                        val headersJson = o.optJSONObject("headers")
                        val headers = if (headersJson != null) ServerConfigStore.parseHeaders(headersJson) else store.headersFor(url)
                        add(
                            ServerConfig(
                                url = url,
                                name = name,
                                transport = t,
                                auth = auth,
                                headers = headers,
                            ),
                        )
                    }
                }
            } catch (e: JSONException) {
                // A JSONException anywhere discards the whole list, not only the bad entry. Only
                // the exception class name is logged, never its message.
                Logging.logger.warn(e.javaClass.simpleName)
                emptyList<ServerConfig>()
            }
        } else {
            // A missing set yields an empty list. Each URL gets SSE, no auth and no headers.
            val defaultUrls = src.c(ServerPreferenceKeys.serverUrls) as Set<String>? ?: emptySet()
            defaultUrls.map { ServerConfig(it, null, Transport.SSE, NoAuth, emptyMap()) }
        }
        collector.emit(out)
    }

    public override suspend fun emit(value: Any?) {
        when (kind.toInt()) {
            0 -> {
                val store = owner as Ref.IntRef
                val collector = downstream as FlowCollector<Any?>
                // This stays null when there is no candidate, no file tag or no state, and null is
                // still emitted.
                var event: ModelDownload? = null
                // First unfinished work item that carries a model file tag.
                val candidate = (value as List<*>).firstOrNull { !(it as im9).b.a() } as im9?
                if (candidate != null) {
                    // Only the first tag with this prefix counts.
                    val file = candidate.c.firstOrNull { (it as String).startsWith("model-download-file:") } as String?
                    val fileName = file?.removePrefix("model-download-file:")
                    if (fileName != null) {
                        val binding = ModelDownloads.stateOf(candidate, store.element)
                        if (binding != null) {
                            // Only a running download updates the stored progress. Other states
                            // keep the last value, which is passed back in on the next call.
                            if (binding is DownloadRunning) store.element = binding.progress
                            event = ModelDownload(fileName, binding)
                        }
                    }
                }
                collector.emit(event)
            }

            1 -> {
                val response = value as ScreenEvent
                val clear = owner as ScreenEventSink
                val stop = downstream as Ref.BooleanRef
                // Right after a reset, these events are dropped once.
                if (stop.element) {
                    // The flag is cleared on the first event whether or not that event is dropped,
                    // so only the event right after a reset can be skipped.
                    stop.element = false
                    if (response is ScreenShown || response is ScreenRestored || response == ScreenIdle) {
                        return
                    }
                }
                clear.send(response)
            }

            2 -> {
                val collector = downstream as FlowCollector<Any?>
                val decode = owner as FailureStore
                val entries = decode.preferences.invoke().all
                val failures = ArrayList<Pair<ServerFailure, Long>>()
                for ((key, raw) in entries) {
                    // Non-string preference values are skipped. The preference key becomes the
                    // server URL.
                    val json = raw as? String ?: continue
                    val failure = try {
                        val row = JSONObject(json)
                        val type = FailureKind.entries.firstOrNull { it.name == row.optString("failure") }
                        val url = row.optString("url")
                        // A row is dropped when its failure name matches no enum name exactly or
                        // its url is empty. A missing "at" reads as 0.
                        if (type == null || url.isEmpty()) {
                            null
                        } else {
                            Pair(
                                ServerFailure(
                                    serverUrl = key,
                                    errorUrl = url,
                                    tag = type,
                                    rawResponseSnippet = row.optString("message"),
                                ),
                                row.optLong("at"),
                            )
                        }
                    } catch (e: JSONException) {
                        // A malformed row is dropped alone, and only the exception class name is
                        // logged.
                        Logging.logger.warn(e.javaClass.simpleName)
                        null
                    }
                    if (failure != null) failures += failure
                }
                // The timestamps are removed after sorting, so only the failures are emitted.
                collector.emit(failures.sortedWith(KindComparator(17.toByte())).map { it.first })
            }

            3 -> {
                val text = value as String
                (downstream as StringBuilder).append(text)
                (owner as TextStreamHandler).onText(text)
            }

            4 -> {
                val scan = owner as Ref.ObjectRef<Throwable?>
                try {
                    (downstream as FlowCollector<Any?>).emit(value)
                } catch (e: Throwable) {
                    scan.element = e
                    throw e
                }
            }

            5 -> {
                val filter = owner as suspend (FlowCollector<Any?>, Any?) -> Boolean
                // A false result from the filter ends collection by throwing.
                if (!filter(downstream as FlowCollector<Any?>, value)) throw q0(this)
            }

            6 -> {
                val event = value as sh3
                val dispatch = owner as InteractionFlagsHolder
                val sink = downstream as q55<sh3>
                if (event !is b63 && event !is qq2 && event !is if6) {
                    when (event) {
                        is c63 -> sink.k(event.a)
                        is rq2 -> sink.k(event.a)
                        is jf6 -> sink.k(event.a)
                        is hf6 -> sink.k(event.a)
                    }
                } else {
                    sink.a(event)
                }
                val items = sink.a
                val size = sink.b
                // Flags are rebuilt from every held item on each event, so a bit clears once its
                // last item is removed: b63 sets 2, qq2 sets 1 and if6 sets 4. For example, qq2
                // and if6 together give 5.
                var flags = 0
                for (i in 0 until size) {
                    when (items[i]) {
                        is b63 -> flags = flags or 2
                        is qq2 -> flags = flags or 1
                        is if6 -> flags = flags or 4
                    }
                }
                dispatch.flags.i(flags)
            }

            7 -> {
                val collector = downstream as FlowCollector<Any?>
                val candidate = value as DownloadRecord?
                val asset = candidate?.let { file ->
                    val updatedAt = runCatching { File(file.path) }
                        .getOrNull()
                        ?.takeIf(File::exists)
                        ?.lastModified()
                    DownloadedModel(
                        file.id,
                        file.fileName,
                        file.sizeBytes,
                        FormatLookup.find(LocalModelRepository.formats, file.fileName)?.displayName()?.uppercase(),
                        updatedAt,
                    )
                }
                collector.emit(asset)
            }

            8 -> {
                val collector = downstream as FlowCollector<Any?>
                val catalog = owner as ModelCatalog
                // Items the catalog cannot map are dropped rather than emitted as null.
                collector.emit(
                    (value as List<*>).mapNotNull { catalog.toModel(it as CatalogItem) },
                )
            }

            9 -> {
                val forward = value as Intent
                val queue = downstream as ChatEntryQueue
                val relay = (owner as MainActivity).chatEntryRequestRelay
                ChatEntryIntents.handle(queue, forward, relay)
            }

            10 -> {
                val pointerId = owner as PressOffsetMapper
                val handle = pointerId.presses
                val collector = downstream as FlowCollector<Any?>
                var bases = value as sh3
                // Presses are re-emitted with a shifted position; releases and
                // cancels are mapped to the shifted press they belong to.
                when (bases) {
                    is if6 -> {
                        // The shifted event is stored under the incoming one, so later events that
                        // refer to it can be rewritten to the shifted one.
                        val delta = if6(tk5.f(bases.a, pointerId.offset))
                        handle[bases] = delta
                        bases = delta
                    }

                    is hf6 -> {
                        // Without a stored entry, the event passes through unchanged.
                        val weighted = handle.remove(bases.a) as if6?
                        if (weighted != null) bases = hf6(weighted)
                    }

                    is jf6 -> {
                        val weighted = handle.remove(bases.a) as if6?
                        if (weighted != null) bases = jf6(weighted)
                    }

                    else -> Unit
                }
                collector.emit(bases)
            }

            11 -> {
                val sink = downstream as FlowCollector<Any?>
                val accept = value as List<*>
                val limit = (owner as BatchEvaluator).evaluate(accept)
                sink.emit(Pair(accept, limit))
            }

            12 -> {
                val id = value as String
                val effect = owner as k65
                val plan = (effect.value as MapScreenState).layout.nodes
                val node = plan.firstOrNull { (it as MapNode).id == id } as MapNode?
                if (node != null) {
                    val clear = downstream as CanvasController
                    val column = UiHelpers.nodeWidth(node, (effect.value as MapScreenState).layout.scale)
                    clear.selectedIds.value = setOf(node.id)
                    clear.setFollowing(false)
                    // The camera only recentres when the viewport has positive width and height.
                    // Selection and follow mode change either way.
                    if (!(clear.viewportWidth <= 0f) && !(clear.viewportHeight <= 0f)) {
                        // The target is the node's horizontal centre and a point 48 below its top.
                        // For example, width 200 at x 100 gives 200.
                        clear.cameraTarget.value = clear.camera().centeredOn(
                            column / 2f + node.x,
                            node.y + 48f,
                            clear.viewportWidth,
                            clear.viewportHeight,
                        )
                    }
                }
            }

            13 -> {
                val head = value as String?
                (downstream as FlowCollector<Any?>).emit(head?.takeIf { !it.isBlank() }?.let { owner as PromptReady })
            }

            14 -> {
                val frame = value as StreamFrame
                val ghost = owner as Ref.BooleanRef
                // The flag is set before forwarding, so it stays true even if the downstream emit
                // throws.
                ghost.element = true
                (downstream as FlowCollector<Any?>).emit(frame)
            }

            15 -> {
                val event = value as sh3
                val sink = downstream as rj
                if (event is kf6) {
                    if (sink.F) sink.R0(event) else sink.G.a(event)
                } else {
                    val animate = owner as CoroutineScope
                    var source = sink.C
                    // The holder is created lazily on the first non-kf6 event and kept in sink.C
                    // for later events.
                    if (source == null) {
                        source = en().also {
                            it.a = sink.y
                            it.b = sink.B
                            it.c = to1.a(0f)
                            it.d = ArrayList<sh3>()
                        }
                        f58.c0(sink)
                        sink.C = source
                    }
                    val stack = source.d as ArrayList<sh3>
                    // Events outside these types return here without touching the stack or the
                    // animation. Removal uses the event's own a, so it must equal the instance
                    // that was pushed.
                    when (event) {
                        is b63 -> stack += event
                        is c63 -> stack.remove(event.a)
                        is qq2 -> stack += event
                        is rq2 -> stack.remove(event.a)
                        is s22 -> stack += event
                        is t22 -> stack.remove(event.a)
                        is r22 -> stack.remove(event.a)
                        else -> return
                    }
                    val bases = stack.lastOrNull()
                    // The animation runs only when the top of the stack changes, not on every push
                    // or pop.
                    if (source.e != bases) {
                        if (bases != null) {
                            (source.b as bt1).invoke()
                            val progress = when (bases) {
                                is b63 -> 0.08f
                                is qq2 -> 0.1f
                                is s22 -> 0.16f
                                else -> 0f
                            }
                            val easing = when (bases) {
                                is b63 -> v67.a
                                is qq2 -> a69(45, 0, q42.c)
                                is s22 -> a69(45, 0, q42.c)
                                else -> v67.a
                            }
                            animate.launch(block = h95(source, progress, easing, null, 1.toByte()))
                        } else {
                            val previous = source.e
                            // Only a previous top of s22 gets the slower 150 easing when the stack
                            // empties.
                            val easing = if (previous !is b63 && previous !is qq2 && previous is s22) {
                                a69(150, 0, q42.c)
                            } else {
                                v67.a
                            }
                            animate.launch(block = lu7(source, easing, null, 8.toByte()))
                        }
                        source.e = bases
                    }
                }
            }

            16 -> {
                val delta = value as DraftEdit
                val sink = downstream as EditorSession
                val transcript = (sink.state.value as EditorUiState).composer.draft
                // With no draft, every edit is ignored.
                if (transcript != null) {
                    val draft = owner as DraftReducer
                    val blocks = transcript.blocks
                    sink.update(
                        when (delta) {
                            is ProgressEdit -> {
                                // The blocks are copied, so the draft's own list is never mutated.
                                val updated = ArrayList(blocks)
                                val total = delta.total
                                val done = delta.done
                                // The block only advances while done < total, and the stored
                                // progress is done + 1. For example, done 2 of 5 is stored as 3 of
                                // 5. The index must lie within the blocks, or the list access
                                // throws.
                                if (done < total) {
                                    val index = delta.index
                                    updated[index] = Block.withState(updated[index] as Block, BlockProgress(done + 1, total))
                                }
                                val line = delta.line
                                Draft.copyOf(transcript, Cursor(line, delta.column, draft.labelFor(line)), updated, 7)
                            }

                            is BlockValueEdit -> {
                                val updated = ArrayList(blocks)
                                val index = delta.index
                                val current = updated[index] as Block
                                val values = delta.value
                                val patch = when (values) {
                                    is NumberInput -> NumberValue(values.value)
                                    is TextInput -> TextValue(values.position, values.length, values.text, values.label)
                                    else -> throw NoWhenBranchMatchedException()
                                }
                                updated[index] = Block.withState(current, patch)
                                // After a value edit the blocks are normalised; mask 15 keeps the
                                // focus, so the null is only a placeholder.
                                Draft.copyOf(transcript, null, draft.normalize(updated), 15)
                            }

                            is SelectionEdit -> Draft.copyOf(
                                transcript,
                                when (val selection = delta.selection) {
                                    is RangeSelection -> RangeFocus(selection.start, selection.end)
                                    is EntrySelection -> EntryFocus(
                                        selection.position,
                                        ((draft.catalog as Catalog).entries[selection.entryIndex] as CatalogEntry).name,
                                        selection.start,
                                        selection.end,
                                    )
                                    NoSelection -> NoFocus
                                    else -> throw NoWhenBranchMatchedException()
                                },
                                null,
                                23,
                            )

                            is ScheduleEdit -> Draft.copyOf(
                                transcript,
                                ScheduleFocus(delta.start, delta.end, Schedules.from(delta.spec)),
                                DraftReducer.resetBlocks(blocks),
                                7,
                            )

                            is NoteEdit -> Draft.copyOf(
                                transcript,
                                NoteFocus(delta.text, delta.detail),
                                DraftReducer.resetBlocks(blocks),
                                7,
                            )

                            else -> throw NoWhenBranchMatchedException()
                        },
                    )
                }
            }

            17 -> {
                val targetX = (value as tk5).a
                val fling = downstream as ll
                // Each value packs two floats into a Long. The mask clears the sign bit of both
                // halves before comparing with the constant, so a sign difference alone does not
                // change that check.
                val x = (fling.d() as tk5).a
                // Animate only when both offsets are specified and their y differs.
                if ((x and 0x7fffffff7fffffffL) != 9205357640488583168L &&
                    (targetX and 0x7fffffff7fffffffL) != 9205357640488583168L &&
                    Float.fromBits((x and 0xffffffffL).toInt()) != Float.fromBits((targetX and 0xffffffffL).toInt())
                ) {
                    (owner as CoroutineScope).launch(block = c64(fling, targetX, null, 4.toByte()))
                } else {
                    // When the check fails, the target is applied at once with no animation.
                    fling.f(tk5.a(targetX))
                }
            }

            18 -> {
                val event = value as ServerSentEvent
                val infer = owner as d58
                (downstream as CoroutineScope).ensureActive()
                when (event.event) {
                    "open" -> {
                        return
                    }

                    "error" -> {
                        // An "error" event goes to the callback, then aborts collection.
                        val error = IllegalStateException("SSE error: " + event.data)
                        infer.c.invoke(error)
                        throw error
                    }

                    "endpoint" -> {
                        var endpoint = event.data ?: ""
                        val publish = infer.k
                        try {
                            // Relative endpoints are resolved against the server's origin or base URL.
                            endpoint = when {
                                endpoint.startsWith("http://") || endpoint.startsWith("https://") -> endpoint
                                endpoint.startsWith("/") -> (infer.o.value as String) + endpoint
                                else -> (infer.p.value as String) + "/" + endpoint
                            }
                            publish.complete(endpoint)
                            infer.j.debug(f(14.toByte()).also { it.i = endpoint })
                            return
                        } catch (error: Throwable) {
                            // A failure while resolving or publishing is reported to both the
                            // callback and the publisher, then rethrown.
                            infer.c.invoke(error)
                            publish.completeExceptionally(error)
                            throw error
                        }
                    }

                    else -> {
                        // Any other event name passes its data on, with null sent as "".
                        infer.l(event.data ?: "")
                        return
                    }
                }
            }

            19 -> {
                val event = value as sh3
                val tap = owner as Ref.IntRef
                when (event) {
                    is if6 -> tap.element += 1
                    is jf6 -> tap.element -= 1
                    is hf6 -> tap.element -= 1
                }
                // The count can drop below zero if ends outnumber starts. Since only a count above
                // zero means pressed, that case reads as not pressed.
                val fullButtonPressed = tap.element > 0
                val trigger = downstream as PressStateNode
                // The node is invalidated only when the pressed state actually changes.
                if (trigger.pressed != fullButtonPressed) {
                    trigger.pressed = fullButtonPressed
                    UiHelpers.invalidate(trigger)
                }
            }

            20 -> parseServers(value)

            else -> {
                val event = value as SourceEvent
                (downstream as EventReceiver).receive(owner as EventSource, event)
            }
        }
    }
}
