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
     * Every branch casts these two fields to its own expected type, so they must be set to
     * matching objects before emit runs; a mismatch fails with ClassCastException at the cast.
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
                        val url = o.optString("url").takeIf { !it.isBlank() } ?: continue
                        val name = o.optString("name").takeIf { !it.isBlank() }
                        val transportName = o.optString("transport").takeIf { !it.isBlank() }
                        val t = Transport.entries.firstOrNull { it.id == transportName } ?: Transport.SSE
                        val authJson = o.optJSONObject("auth")
                        // Only the per-url lookups on the store are used when the entry carries no
                        // auth object of its own.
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
                // Only the exception's class name is logged, not its message or the JSON text.
                Logging.logger.warn(e.javaClass.simpleName)
                emptyList<ServerConfig>()
            }
        } else {
            // An absent URL set becomes an empty set, so an empty list is emitted rather than
            // nothing.
            val defaultUrls = src.c(ServerPreferenceKeys.serverUrls) as Set<String>? ?: emptySet()
            defaultUrls.map { ServerConfig(it, null, Transport.SSE, NoAuth, emptyMap()) }
        }
        collector.emit(out)
    }

    /**
     * Values of kind from 0 to 20 each pick one branch; every other value falls through to the
     * SourceEvent branch at the end.
     */
    public override suspend fun emit(value: Any?) {
        when (kind.toInt()) {
            0 -> {
                // owner holds the progress of the last DownloadRunning state seen, which is passed
                // into stateOf on the next list and updated afterwards.
                val lastProgress = owner as Ref.IntRef
                val collector = downstream as FlowCollector<Any?>
                var event: ModelDownload? = null
                // First unfinished work item that carries a model file tag.
                val candidate = (value as List<*>).firstOrNull { !(it as im9).b.a() } as im9?
                if (candidate != null) {
                    // The file tag is looked for only on that first unfinished item; if it has
                    // none, or stateOf returns null, null is emitted for this list.
                    val file = candidate.c.firstOrNull { it.startsWith("model-download-file:") }
                    val fileName = file?.removePrefix("model-download-file:")
                    if (fileName != null) {
                        val state = ModelDownloads.stateOf(candidate, lastProgress.element)
                        if (state != null) {
                            if (state is DownloadRunning) lastProgress.element = state.progress
                            event = ModelDownload(fileName, state)
                        }
                    }
                }
                collector.emit(event)
            }

            1 -> {
                // downstream is a one-shot flag: it is cleared by the first event after a reset
                // whether or not that event is dropped, so a second ScreenShown goes through.
                val event = value as ScreenEvent
                val sink = owner as ScreenEventSink
                val justReset = downstream as Ref.BooleanRef
                // Right after a reset, these events are dropped once.
                if (justReset.element) {
                    justReset.element = false
                    if (event is ScreenShown || event is ScreenRestored || event == ScreenIdle) {
                        return
                    }
                }
                sink.send(event)
            }

            2 -> {
                val collector = downstream as FlowCollector<Any?>
                val store = owner as FailureStore
                // Each preference key is a server url and each value a JSON string; values that
                // are not strings are skipped without logging.
                val entries = store.preferences.invoke().all
                val failures = ArrayList<Pair<ServerFailure, Long>>()
                for ((key, raw) in entries) {
                    val json = raw as? String ?: continue
                    val failure = try {
                        val row = JSONObject(json)
                        val type = FailureKind.entries.firstOrNull { it.name == row.optString("failure") }
                        val url = row.optString("url")
                        // Rows with an unknown failure name or an empty url are dropped silently;
                        // only malformed JSON is logged.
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
                        Logging.logger.warn(e.javaClass.simpleName)
                        null
                    }
                    if (failure != null) failures += failure
                }
                // The list is ordered by the comparator while the pairs still carry their "at"
                // timestamp, then the timestamp is stripped. An empty list is still emitted when
                // no rows survive.
                collector.emit(failures.sortedWith(KindComparator(17.toByte())).map { it.first })
            }

            3 -> {
                // Each chunk is appended to the shared StringBuilder before the handler sees it,
                // so the handler can read the text gathered so far including this chunk.
                val text = value as String
                (downstream as StringBuilder).append(text)
                (owner as TextStreamHandler).onText(text)
            }

            4 -> {
                // Only exceptions thrown by the downstream emit are stored in owner before being
                // rethrown, which lets the caller tell them apart from failures raised upstream.
                val fromDownstream = owner as Ref.ObjectRef<Throwable?>
                try {
                    (downstream as FlowCollector<Any?>).emit(value)
                } catch (e: Throwable) {
                    fromDownstream.element = e
                    throw e
                }
            }

            5 -> {
                // The filter receives the downstream collector as well as the value, so it can
                // emit on its own; a false result ends this collector by throwing.
                val filter = owner as suspend (FlowCollector<Any?>, Any?) -> Boolean
                if (!filter(downstream as FlowCollector<Any?>, value)) throw q0(this)
            }

            6 -> {
                val event = value as sh3
                val holder = owner as InteractionFlagsHolder
                val sink = downstream as q55<sh3>
                // b63, qq2 and if6 are added to the sink as themselves, while c63, rq2, jf6 and
                // hf6 hand their a field to sink.k.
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
                // The first size entries of sink.a are folded into a bit mask: qq2 sets 1, b63
                // sets 2 and if6 sets 4. For example a b63 and an if6 together give 6.
                var flags = 0
                for (i in 0 until size) {
                    when (items[i]) {
                        is b63 -> flags = flags or 2
                        is qq2 -> flags = flags or 1
                        is if6 -> flags = flags or 4
                    }
                }
                holder.flags.i(flags)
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
                // A null record emits null, not a DownloadedModel.
                collector.emit(asset)
            }

            8 -> {
                val collector = downstream as FlowCollector<Any?>
                val catalog = owner as ModelCatalog
                collector.emit(
                    (value as List<*>).mapNotNull { catalog.toModel(it as CatalogItem) },
                )
            }

            9 -> {
                val intent = value as Intent
                val queue = downstream as ChatEntryQueue
                val relay = (owner as MainActivity).chatEntryRequestRelay
                ChatEntryIntents.handle(queue, intent, relay)
            }

            10 -> {
                val mapper = owner as PressOffsetMapper
                val presses = mapper.presses
                val collector = downstream as FlowCollector<Any?>
                // owner keeps a map from each original press to its shifted copy, so a later
                // release or cancel can find the shifted press.
                var interaction = value as sh3
                // Presses are re-emitted with a shifted position; releases and
                // cancels are mapped to the shifted press they belong to.
                when (interaction) {
                    is if6 -> {
                        val shifted = if6(tk5.f(interaction.a, mapper.offset))
                        presses[interaction] = shifted
                        interaction = shifted
                    }

                    is hf6 -> {
                        // Removing the entry keeps the map limited to presses still in progress. A
                        // release whose press is not in the map is emitted unchanged.
                        val press = presses.remove(interaction.a)
                        if (press != null) interaction = hf6(press)
                    }

                    is jf6 -> {
                        val press = presses.remove(interaction.a)
                        if (press != null) interaction = jf6(press)
                    }

                    else -> Unit
                }
                collector.emit(interaction)
            }

            11 -> {
                val sink = downstream as FlowCollector<Any?>
                val batch = value as List<*>
                val fitting = (owner as BatchEvaluator).evaluate(batch)
                // The batch is emitted together with its evaluation, so downstream always sees
                // which input produced the result.
                sink.emit(Pair(batch, fitting))
            }

            12 -> {
                val id = value as String
                val state = owner as k65
                val nodes = (state.value as MapScreenState).layout.nodes
                // An id with no matching node does nothing at all, leaving the selection and
                // following state as they were.
                val node = nodes.firstOrNull { it.id == id }
                if (node != null) {
                    val canvas = downstream as CanvasController
                    val width = UiHelpers.nodeWidth(node, (state.value as MapScreenState).layout.scale)
                    canvas.selectedIds.value = setOf(node.id)
                    // Selection and following are changed even when the viewport has no size yet;
                    // only the camera move needs a positive width and height.
                    canvas.setFollowing(false)
                    if (!(canvas.viewportWidth <= 0f) && !(canvas.viewportHeight <= 0f)) {
                        // The target is the node's horizontal centre and 48 below its top. For
                        // example x 100 with width 60 aims at 130.
                        canvas.cameraTarget.value = canvas.camera().centeredOn(
                            width / 2f + node.x,
                            node.y + 48f,
                            canvas.viewportWidth,
                            canvas.viewportHeight,
                        )
                    }
                }
            }

            13 -> {
                val text = value as String?
                (downstream as FlowCollector<Any?>).emit(text?.takeIf { !it.isBlank() }?.let { owner as PromptReady })
            }

            14 -> {
                val frame = value as StreamFrame
                val started = owner as Ref.BooleanRef
                // The flag is set before forwarding, so it stays true even if the downstream emit
                // throws.
                started.element = true
                (downstream as FlowCollector<Any?>).emit(frame)
            }

            15 -> {
                val event = value as sh3
                val sink = downstream as rj
                if (event is kf6) {
                    if (sink.F) sink.R0(event) else sink.G.a(event)
                } else {
                    val scope = owner as CoroutineScope
                    // The layer is built only once per sink and cached in sink.C; f58.c0 is called
                    // on the sink at that moment.
                    var layer = sink.C
                    if (layer == null) {
                        layer = en().also {
                            it.a = sink.y
                            it.b = sink.B
                            it.c = to1.a(0f)
                            it.d = ArrayList<sh3>()
                        }
                        f58.c0(sink)
                        sink.C = layer
                    }
                    val stack = layer.d as ArrayList<sh3>
                    // b63, qq2 and s22 are pushed, while c63, rq2, t22 and r22 remove their paired
                    // event. Any other event returns here without touching the animation.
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
                    val top = stack.lastOrNull()
                    // layer.e keeps the top that was last animated, so a launch happens only when
                    // the top of the stack changes.
                    if (layer.e != top) {
                        if (top != null) {
                            (layer.b as bt1).invoke()
                            // The value launched depends on which kind sits on top: 0.08 for b63,
                            // 0.1 for qq2, 0.16 for s22.
                            val progress = when (top) {
                                is b63 -> 0.08f
                                is qq2 -> 0.1f
                                is s22 -> 0.16f
                                else -> 0f
                            }
                            val easing = when (top) {
                                is b63 -> v67.a
                                is qq2 -> a69(45, 0, q42.c)
                                is s22 -> a69(45, 0, q42.c)
                                else -> v67.a
                            }
                            scope.launch(block = h95(layer, progress, easing, null, 1.toByte()))
                        } else {
                            val previous = layer.e
                            // With the stack empty, the 150 variant is chosen only when the
                            // previous top was an s22 that is neither b63 nor qq2; every other
                            // case uses v67.a.
                            val easing = if (previous !is b63 && previous !is qq2 && previous is s22) {
                                a69(150, 0, q42.c)
                            } else {
                                v67.a
                            }
                            scope.launch(block = lu7(layer, easing, null, 8.toByte()))
                        }
                        layer.e = top
                    }
                }
            }

            16 -> {
                val delta = value as DraftEdit
                val sink = downstream as EditorSession
                val draft = (sink.state.value as EditorUiState).composer.draft
                // No update is made while the composer has no draft.
                if (draft != null) {
                    val reducer = owner as DraftReducer
                    val blocks = draft.blocks
                    sink.update(
                        when (delta) {
                            is ProgressEdit -> {
                                val updated = ArrayList(blocks)
                                val total = delta.total
                                val done = delta.done
                                // A block's progress moves to done + 1 only while done is below
                                // total. For example done 2 of 5 gives 3 of 5, while done 5 of 5
                                // leaves the block as it is, though the cursor is still updated.
                                if (done < total) {
                                    val index = delta.index
                                    // delta.index must be a valid index into the blocks, or this
                                    // indexing throws.
                                    updated[index] = Block.withState(updated[index], BlockProgress(done + 1, total))
                                }
                                val line = delta.line
                                Draft.copyOf(draft, Cursor(line, delta.column, reducer.labelFor(line)), updated, 7)
                            }

                            is BlockValueEdit -> {
                                val updated = ArrayList(blocks)
                                val index = delta.index
                                val current = updated[index]
                                val input = delta.value
                                val patch = when (input) {
                                    is NumberInput -> NumberValue(input.value)
                                    is TextInput -> TextValue(input.position, input.length, input.text, input.label)
                                }
                                updated[index] = Block.withState(current, patch)
                                // After a value edit the blocks are normalised; mask 15 keeps the
                                // focus, so the null is only a placeholder.
                                Draft.copyOf(draft, null, reducer.normalize(updated), 15)
                            }

                            is SelectionEdit -> Draft.copyOf(
                                draft,
                                when (val selection = delta.selection) {
                                    is RangeSelection -> RangeFocus(selection.start, selection.end)
                                    is EntrySelection -> EntryFocus(
                                        selection.position,
                                        reducer.catalog.entries[selection.entryIndex].name,
                                        selection.start,
                                        selection.end,
                                    )
                                    // A selection edit passes null blocks with mask 23, while
                                    // schedule and note edits reset every block.
                                    NoSelection -> NoFocus
                                },
                                null,
                                23,
                            )

                            is ScheduleEdit -> Draft.copyOf(
                                draft,
                                ScheduleFocus(delta.start, delta.end, Schedules.from(delta.spec)),
                                DraftReducer.resetBlocks(blocks),
                                7,
                            )

                            is NoteEdit -> Draft.copyOf(
                                draft,
                                NoteFocus(delta.text, delta.detail),
                                DraftReducer.resetBlocks(blocks),
                                7,
                            )

                        },
                    )
                }
            }

            17 -> {
                val target = (value as tk5).a
                val animatable = downstream as ll
                val current = (animatable.d() as tk5).a
                // Animate only when both offsets are specified and their y differs.
                if ((current and 0x7fffffff7fffffffL) != 9205357640488583168L &&
                    (target and 0x7fffffff7fffffffL) != 9205357640488583168L &&
                    Float.fromBits((current and 0xffffffffL).toInt()) != Float.fromBits((target and 0xffffffffL).toInt())
                ) {
                    (owner as CoroutineScope).launch(block = c64(animatable, target, null, 4.toByte()))
                } else {
                    // When no animation is launched, the target is applied directly through f.
                    animatable.f(tk5.a(target))
                }
            }

            18 -> {
                val event = value as ServerSentEvent
                val transport = owner as d58
                (downstream as CoroutineScope).ensureActive()
                when (event.event) {
                    "open" -> {
                        return
                    }

                    "error" -> {
                        // The event data is put into the message; a null data shows up as the text
                        // null.
                        val error = IllegalStateException("SSE error: " + event.data)
                        transport.c.invoke(error)
                        throw error
                    }

                    "endpoint" -> {
                        // A missing data field becomes an empty string, which takes the last
                        // branch below and resolves to the base value plus "/".
                        var endpoint = event.data ?: ""
                        val endpointReady = transport.k
                        try {
                            // Relative endpoints are resolved against the server's origin or base URL.
                            endpoint = when {
                                endpoint.startsWith("http://") || endpoint.startsWith("https://") -> endpoint
                                endpoint.startsWith("/") -> transport.o.value + endpoint
                                else -> transport.p.value + "/" + endpoint
                            }
                            endpointReady.complete(endpoint)
                            transport.j.debug(f(14.toByte()).also { it.i = endpoint })
                            return
                        } catch (error: Throwable) {
                            transport.c.invoke(error)
                            // The deferred is completed exceptionally so anything waiting for the
                            // endpoint fails too, instead of waiting forever.
                            endpointReady.completeExceptionally(error)
                            throw error
                        }
                    }

                    else -> {
                        // Every event other than open, error and endpoint passes its data on to
                        // transport.l, with null data passed as an empty string.
                        transport.l(event.data ?: "")
                        return
                    }
                }
            }

            19 -> {
                val event = value as sh3
                val pressCount = owner as Ref.IntRef
                // Presses raise the count while releases and cancels lower it, so several
                // overlapping presses keep the node pressed. For example two presses and one
                // release leave 1, still pressed.
                when (event) {
                    is if6 -> pressCount.element += 1
                    is jf6 -> pressCount.element -= 1
                    is hf6 -> pressCount.element -= 1
                }
                val pressed = pressCount.element > 0
                val node = downstream as PressStateNode
                // The node is invalidated only when the pressed state actually flips, not on every
                // event.
                if (node.pressed != pressed) {
                    node.pressed = pressed
                    UiHelpers.invalidate(node)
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
