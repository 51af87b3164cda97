/*
 * Intercepts Compose runtime calls that are routed here in place of the matching Composer methods:
 * restart, defaults and skip group boundaries, and composition-context registration. Each event is
 * tagged with the current RecomposeScope and passed to a per-composition list of
 * ProcessableGroupCallProcessor built from processorFactories. Every hook makes the real Composer
 * call itself and keeps capture work off that path: the scope and processors are read on the
 * calling thread, then processor callbacks are queued through executeSafely. It also supplies
 * drop-in clickable, toggleable, testTag and semantics modifiers and listener wrappers, whose
 * relays report user interactions before calling the app's own callback, with text changes
 * filtered through gates. Any Throwable other than ThreadDeath goes to Bailer.bail, and while
 * Bailer.hasBailed() is true each entry point falls back to plain Compose behavior.
 */
package io.heap.autocapture.compose.instrumentation

import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.ControlledComposition
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.runtime.RecomposeScope
import androidx.compose.runtime.ScopeUpdateScope
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import com.contentsquare.proto.unifiedanalytics.ingest.v1.UnifiedAnalyticsCommonProtos
import io.heap.autocapture.compose.ComposeAutocaptureSource
import io.heap.autocapture.compose.LocalHeapIgnore
import io.heap.autocapture.compose.tree.TrackedSemantics
import io.heap.autocapture.compose.tree.interfaces.AttributedProcessableGroupCallProcessor
import io.heap.autocapture.compose.tree.interfaces.ProcessableGroupCallProcessor
import io.heap.autocapture.compose.tree.processing.CompositionProcessableGroupCallProcessor
import io.heap.autocapture.compose.util.FaultInjector
import io.heap.autocapture.compose.util.paViewHierarchy
import io.heap.core.api.model.InteractionType
import io.heap.core.common.bail.Bailer
import io.heap.core.common.util.JobRunnerService
import io.heap.core.logs.HeapLogger
import java.util.WeakHashMap
import org.jetbrains.annotations.TestOnly

/**
 * Singleton holding all shared capture state: the factory list, the weak composition-to-processor
 * map with its lock, the job runner and the two text-change gates. Every public hook has the same
 * shape. It makes the real Composer call at the point Compose needs it. Then, inside try/catch and
 * only while Bailer.hasBailed() is false, it passes a fault-injection checkpoint, resolves the
 * recompose scope (skipping capture if that is null), fetches the processors and queues a job. The
 * suppressions cover the repetition and long signatures this shape produces.
 */
@Suppress(
    "ComplexMethod",
    "CyclomaticComplexMethod",
    "ComposableLambdaParameterPosition",
    "ComposableNaming",
    "ComposeComposableUpdate",
    "ComposeParameterOrder",
    "FunctionNaming",
    "KDocMissingDocumentation",
    "KotlinMangledFunction",
    "LambdaParameterInRestartableEffect",
    "LongMethod",
    "LongParameterList",
    "LongTypeMapKeyClash",
    "MethodLength",
    "MissingModifier",
    "LocalVariableName",
    "MemberVisibilityCanBePrivate",
    "ModifierComposable",
    "OptionalComposedModifier",
    "ParameterOrder",
    "ParameterSize",
    "ReturnCount",
    "ThrowingExceptionsWithoutMessageOrCause",
    "ThrowingErrors",
    "TooGenericExceptionCaught",
    "ExplicitItLambdaParameter",
    "DoubleMutabilityForCollection",
    "LongNamedMethodParameter",
)
object HeapInstrumentation {
    /**
     * Factories consulted the first time a composition is seen; each composition gets one
     * processor per factory, in list order. The list starts with a
     * CompositionProcessableGroupCallProcessor factory, so that processor comes first and is the
     * one buildElementNodeList reads. Factories added later through addProcessorFactoriesForTests
     * only affect compositions not yet in compositionToProcessorsMap, because a stored list is
     * never rebuilt.
     */
    internal val processorFactories: MutableList<ProcessableGroupCallProcessor.Factory> = mutableListOf(
        CompositionProcessableGroupCallProcessor.Factory()
    )

    // Runs the capture jobs queued by [executeSafely].
    private val executor = JobRunnerService()

    /**
     * One lock guards both compositionToProcessorsMap and processorFactories. WeakHashMap is not
     * thread-safe, so every read-create-write of an entry and every factory addition happens under
     * this lock. The map holds its keys weakly, so a composition that is no longer referenced
     * elsewhere drops out together with its processors.
     */
    private val mapLock = Any()

    /**
     * Maps compositions to processable group call processors.
     */
    private val compositionToProcessorsMap = WeakHashMap<Composition, List<ProcessableGroupCallProcessor>>()

    /**
     * Gate shared by every String text-field relay created in wrapOnValueChangeString. Before
     * anything is dispatched, a relay's gateCheck asks this gate whether the new value counts as a
     * text-change interaction.
     */
    private val stringTextChangeEventGate = StringTextChangeEventGate()

    /**
     * Gate for TextFieldValue relays. It receives the stringTextChangeEventGate instance at
     * construction, so the two gates share that object. wrapOnValueChangeTextFieldValue registers
     * each scope's initial text with it.
     */
    private val textFieldValueTextChangeEventGate = TextFieldValueTextChangeEventGate(
        stringTextChangeEventGate
    )

    /**
     * Gets the existing ProcessableGroupCallProcessors for a given [composition] or
     * instantiates instances.
     */
    internal fun getOrCreateProcessorsForComposition(
        composition: Composition
    ): List<ProcessableGroupCallProcessor> {
        // The check and the insert happen under one hold of the lock, so two threads asking for
        // the same new composition get one shared list. On a miss, each factory's create() is
        // called once, in factory order, and the resulting list is stored. Example: with the
        // default single factory, the first hook for composition C creates [P1] and stores C ->
        // [P1]; every later hook for C returns that same [P1].
        return synchronized(mapLock) {
            compositionToProcessorsMap[composition] ?: processorFactories.map {
                it.create()
            }.also {
                compositionToProcessorsMap[composition] = it
            }
        }
    }

    @TestOnly
    @JvmStatic
    internal fun addProcessorFactoriesForTests(vararg factories: ProcessableGroupCallProcessor.Factory) {
        // Taken with mapLock so the factory list is not modified while
        // getOrCreateProcessorsForComposition is mapping over it.
        synchronized(mapLock) {
            processorFactories.addAll(factories)
        }
    }

    @TestOnly
    @JvmStatic
    internal fun addInjectorForTests(
        faultInjector: FaultInjector
    ) {
        // Sets the process-wide injector consulted by every
        // FaultInjector.registeredInjector?.inject(...) checkpoint in this object. Until one is
        // set, those null-safe calls do nothing.
        FaultInjector.registeredInjector = faultInjector
    }

    /**
     * Throws IllegalStateException when the composer has no current recompose scope; the message
     * carries only the composer's hashCode. The hooks in this object use the null-returning
     * variant below instead, so that a missing scope only skips capture.
     */
    internal fun Composer.recomposeScopeOrThrow(): RecomposeScope {
        return this.recomposeScope
            ?: throw IllegalStateException(
                "Missing current recompose scope for composer: ${this.hashCode()}."
            )
    }

    internal fun Composer.recomposeScopeOrNullWithDebug(
        callDescription: String
    ): RecomposeScope? {
        // A composer with no current recompose scope yields null plus a debug log naming
        // callDescription. Every caller treats null as a signal to skip capture for this call, and
        // still completes its Composer call.
        return this.recomposeScope ?: run {
            HeapLogger.debug(
                "(HeapInstrumentation) Missing current recompose scope for composer " +
                    "${this.hashCode()} at $callDescription. Skipping capture for this call; " +
                    "the underlying Composer call is unaffected."
            )
            null
        }
    }

    internal fun executeSafely(
        runnable: () -> Unit
    ) {
        // The catch lives inside the queued job, so a failing processor callback is handled
        // wherever the executor runs it. ThreadDeath is rethrown so thread-stop requests are not
        // swallowed; anything else goes to Bailer.bail. Values the runnable uses, such as
        // recomposeScope and the processor list, were resolved before queuing, so the job itself
        // never reads the Composer.
        executor.execute {
            try {
                runnable()
            } catch (t: Throwable) {
                if (t is ThreadDeath) {
                    throw t
                }
                Bailer.bail(t)
            }
        }
    }

    /**
     * Attributed processors also receive the composable's className and methodName; plain ones get
     * the attribute-free overload. Processors are called in list order. The dispatch helpers below
     * repeat this split for their own callbacks.
     */
    private fun dispatchAfterStartDefaultsGroup(
        processors: List<ProcessableGroupCallProcessor>,
        className: String,
        methodName: String
    ) {
        processors.forEach {
            if (it is AttributedProcessableGroupCallProcessor) {
                it.afterStartDefaultsGroup(className, methodName)
            } else {
                it.afterStartDefaultsGroup()
            }
        }
    }

    /**
     * Sends the pre-skip notice with the scope whose group is about to be skipped.
     * instrumentSkipToGroupEnd calls this before composer.skipToGroupEnd().
     */
    private fun dispatchBeforeSkipToGroupEnd(
        processors: List<ProcessableGroupCallProcessor>,
        recomposeScope: RecomposeScope,
        className: String,
        methodName: String
    ) {
        processors.forEach {
            if (it is AttributedProcessableGroupCallProcessor) {
                it.beforeSkipToGroupEnd(recomposeScope, className, methodName)
            } else {
                it.beforeSkipToGroupEnd(recomposeScope)
            }
        }
    }

    /**
     * Post-skip counterpart. It is called after composer.skipToGroupEnd() has run, with a scope
     * that was resolved again at that point.
     */
    private fun dispatchAfterSkipToGroupEnd(
        processors: List<ProcessableGroupCallProcessor>,
        recomposeScope: RecomposeScope,
        className: String,
        methodName: String
    ) {
        processors.forEach {
            if (it is AttributedProcessableGroupCallProcessor) {
                it.afterSkipToGroupEnd(recomposeScope, className, methodName)
            } else {
                it.afterSkipToGroupEnd(recomposeScope)
            }
        }
    }

    /**
     * Notice queued from instrumentEndDefaults before composer.endDefaults() runs.
     */
    private fun dispatchBeforeEndDefaultsGroup(
        processors: List<ProcessableGroupCallProcessor>,
        className: String,
        methodName: String
    ) {
        processors.forEach {
            if (it is AttributedProcessableGroupCallProcessor) {
                it.beforeEndDefaultsGroup(className, methodName)
            } else {
                it.beforeEndDefaultsGroup()
            }
        }
    }

    /**
     * className and methodName are nullable here because instrumentEndRestartGroupWithLambdaObject
     * passes null for both when its block is null, so attributed processors must accept nulls.
     */
    private fun dispatchBeforeEndRestartGroup(
        processors: List<ProcessableGroupCallProcessor>,
        recomposeScope: RecomposeScope,
        className: String?,
        methodName: String?
    ) {
        processors.forEach {
            if (it is AttributedProcessableGroupCallProcessor) {
                it.beforeEndRestartGroup(recomposeScope, className, methodName)
            } else {
                it.beforeEndRestartGroup(recomposeScope)
            }
        }
    }

    /**
     * Hook used in place of Composer.startRestartGroup. The real call comes first and sits outside
     * the try, so its result and any exception it throws are exactly those of plain Compose, and
     * the scope read afterwards is the scope of the group just started. The returned Composer is
     * the one startRestartGroup returned, and the caller must use it for the rest of the group.
     */
    @JvmStatic
    fun instrumentStartRestartGroup(
        composer: Composer,
        key: Int,
        className: String,
        methodName: String
    ): Composer {
        val composerInternal = composer.startRestartGroup(key)
        try {
            // After a bail this whole block is skipped, but the group has already been started
            // normally.
            if (!Bailer.hasBailed()) {
                FaultInjector.registeredInjector?.inject(
                    FaultInjector.Type.COMPOSE_START_RESTART_GROUP_GENERAL_FAULT
                )
                val recomposeScope = composerInternal.recomposeScopeOrNullWithDebug(
                    "startRestartGroup"
                )
                if (recomposeScope != null) {
                    // Processors are fetched now, on the composing thread, and captured by the
                    // job, so the job never touches the composer.
                    val processors = getOrCreateProcessorsForComposition(composerInternal.composition)
                    executeSafely {
                        FaultInjector.registeredInjector?.inject(
                            FaultInjector.Type.COMPOSE_START_RESTART_GROUP_GENERAL_JOB_RUNNER_FAULT
                        )
                        HeapLogger.trace(
                            "(HeapInstrumentation) startRestartGroup called with key: $key. " +
                                "class = $className. method = $methodName. recompose scope = " +
                                "${recomposeScope.hashCode()}."
                        )
                        // The positional arguments are scope, className, methodName, text,
                        // contentDescription, redact and key. This plain variant leaves all three
                        // nullable slots null; the text, content-description and redact variants
                        // below differ only in which slot they fill.
                        processors.forEach {
                            it.afterStartRestartGroup(
                                recomposeScope,
                                className,
                                methodName,
                                null,
                                null,
                                null,
                                key
                            )
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            // Any failure in the capture part is handed to Bailer.bail instead of reaching the
            // composition, and the already-started composer is still returned below.
            if (t is ThreadDeath) {
                throw t
            }
            Bailer.bail(t)
        }
        return composerInternal
    }

    /**
     * Same flow as instrumentStartRestartGroup for calls that carry a String text. The text fills
     * the fourth slot of afterStartRestartGroup and appears in the trace log. This variant has its
     * own TEXT_STRING fault checkpoints, so tests can fail it alone.
     */
    @JvmStatic
    fun instrumentStartRestartGroupWithTextString(
        composer: Composer,
        key: Int,
        className: String,
        methodName: String,
        text: String
    ): Composer {
        val composerInternal = composer.startRestartGroup(key)
        try {
            if (!Bailer.hasBailed()) {
                FaultInjector.registeredInjector?.inject(
                    FaultInjector.Type.COMPOSE_START_RESTART_GROUP_TEXT_STRING_FAULT
                )
                val recomposeScope = composerInternal.recomposeScopeOrNullWithDebug(
                    "startRestartGroup"
                )
                if (recomposeScope != null) {
                    val processors = getOrCreateProcessorsForComposition(composerInternal.composition)
                    executeSafely {
                        FaultInjector.registeredInjector?.inject(
                            FaultInjector.Type.COMPOSE_START_RESTART_GROUP_TEXT_STRING_JOB_RUNNER_FAULT
                        )
                        HeapLogger.trace(
                            "(HeapInstrumentation) startRestartGroup called with key (text " +
                                "string): $key. class = $className. method = $methodName. text = " +
                                "$text. recompose scope = ${recomposeScope.hashCode()}."
                        )
                        processors.forEach {
                            it.afterStartRestartGroup(
                                recomposeScope,
                                className,
                                methodName,
                                text,
                                null,
                                null,
                                key
                            )
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            if (t is ThreadDeath) {
                throw t
            }
            Bailer.bail(t)
        }
        return composerInternal
    }

    /**
     * AnnotatedString variant. Only text.text, the plain characters, is passed on, so span and
     * paragraph styles never reach the processors. Example: an AnnotatedString reading "Buy" with
     * a bold span is reported as "Buy".
     */
    @JvmStatic
    fun instrumentStartRestartGroupWithTextAnnotatedString(
        composer: Composer,
        key: Int,
        className: String,
        methodName: String,
        text: AnnotatedString
    ): Composer {
        val composerInternal = composer.startRestartGroup(key)
        try {
            if (!Bailer.hasBailed()) {
                FaultInjector.registeredInjector?.inject(
                    FaultInjector.Type.COMPOSE_START_RESTART_GROUP_TEXT_ANNOTATED_STRING_FAULT
                )
                val recomposeScope = composerInternal.recomposeScopeOrNullWithDebug(
                    "startRestartGroup"
                )
                if (recomposeScope != null) {
                    val processors = getOrCreateProcessorsForComposition(composerInternal.composition)
                    executeSafely {
                        FaultInjector.registeredInjector?.inject(
                            FaultInjector.Type.COMPOSE_START_RESTART_GROUP_TEXT_ANNOTATED_STRING_JOB_RUNNER_FAULT
                        )
                        HeapLogger.trace(
                            "(HeapInstrumentation) startRestartGroup called with key (text " +
                                "annotated string): $key. class = $className. method = $methodName." +
                                " text = ${text.text}. recompose scope = ${recomposeScope.hashCode()}."
                        )
                        processors.forEach {
                            it.afterStartRestartGroup(
                                recomposeScope,
                                className,
                                methodName,
                                text.text,
                                null,
                                null,
                                key
                            )
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            if (t is ThreadDeath) {
                throw t
            }
            Bailer.bail(t)
        }
        return composerInternal
    }

    /**
     * contentDescription fills the fifth slot and may be null. In that case processors get null in
     * both the text and content-description slots.
     */
    @JvmStatic
    fun instrumentStartRestartGroupWithContentDescription(
        composer: Composer,
        key: Int,
        className: String,
        methodName: String,
        contentDescription: String?
    ): Composer {
        val composerInternal = composer.startRestartGroup(key)
        try {
            if (!Bailer.hasBailed()) {
                FaultInjector.registeredInjector?.inject(
                    FaultInjector.Type.COMPOSE_START_RESTART_GROUP_CONTENT_DESCRIPTION_FAULT
                )
                val recomposeScope = composerInternal.recomposeScopeOrNullWithDebug(
                    "startRestartGroup"
                )
                if (recomposeScope != null) {
                    val processors = getOrCreateProcessorsForComposition(composerInternal.composition)
                    executeSafely {
                        FaultInjector.registeredInjector?.inject(
                            FaultInjector.Type.COMPOSE_START_RESTART_GROUP_CONTENT_DESCRIPTION_JOB_RUNNER_FAULT
                        )
                        HeapLogger.trace(
                            "(HeapInstrumentation) startRestartGroup called with key " +
                                "(contentDescription): $key. class = $className. method = " +
                                "$methodName contentDescription = $contentDescription. recompose " +
                                "scope = ${recomposeScope.hashCode()}."
                        )
                        processors.forEach {
                            it.afterStartRestartGroup(
                                recomposeScope,
                                className,
                                methodName,
                                null,
                                contentDescription,
                                null,
                                key
                            )
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            if (t is ThreadDeath) {
                throw t
            }
            Bailer.bail(t)
        }
        return composerInternal
    }

    /**
     * Variant for composable lambda groups. There is no class or method name, so processors get
     * the lambda object itself through the three-argument afterStartRestartGroup overload. block
     * may be null, and the trace log then shows null for its class.
     */
    @JvmStatic
    fun instrumentStartRestartGroupWithLambdaObject(
        composer: Composer,
        key: Int,
        block: Any?
    ): Composer {
        val composerInternal = composer.startRestartGroup(key)
        try {
            if (!Bailer.hasBailed()) {
                FaultInjector.registeredInjector?.inject(
                    FaultInjector.Type.COMPOSE_START_RESTART_GROUP_LAMBDA_FAULT
                )
                val recomposeScope = composerInternal.recomposeScopeOrNullWithDebug(
                    "startRestartGroup"
                )
                if (recomposeScope != null) {
                    val processors = getOrCreateProcessorsForComposition(composerInternal.composition)
                    executeSafely {
                        FaultInjector.registeredInjector?.inject(
                            FaultInjector.Type.COMPOSE_START_RESTART_GROUP_LAMBDA_JOB_RUNNER_FAULT
                        )
                        HeapLogger.trace(
                            "(HeapInstrumentation) startRestartGroup called with key (lambda): " +
                                "$key. block = ${block?.javaClass?.name}. recompose scope = " +
                                "${recomposeScope.hashCode()}."
                        )
                        processors.forEach {
                            it.afterStartRestartGroup(
                                recomposeScope,
                                block,
                                key
                            )
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            if (t is ThreadDeath) {
                throw t
            }
            Bailer.bail(t)
        }
        return composerInternal
    }

    /**
     * Redact variant: the Boolean redact fills the sixth slot. It reuses the GENERAL fault
     * checkpoints of instrumentStartRestartGroup instead of having its own.
     */
    @JvmStatic
    fun instrumentStartRestartGroupHeapRedact(
        composer: Composer,
        key: Int,
        className: String,
        methodName: String,
        redact: Boolean
    ): Composer {
        val composerInternal = composer.startRestartGroup(key)
        try {
            if (!Bailer.hasBailed()) {
                FaultInjector.registeredInjector?.inject(
                    FaultInjector.Type.COMPOSE_START_RESTART_GROUP_GENERAL_FAULT
                )
                val recomposeScope = composerInternal.recomposeScopeOrNullWithDebug(
                    "startRestartGroup"
                )
                if (recomposeScope != null) {
                    val processors = getOrCreateProcessorsForComposition(composerInternal.composition)
                    executeSafely {
                        FaultInjector.registeredInjector?.inject(
                            FaultInjector.Type.COMPOSE_START_RESTART_GROUP_GENERAL_JOB_RUNNER_FAULT
                        )
                        HeapLogger.trace(
                            "(HeapInstrumentation) startRestartGroup called with key: $key. " +
                                "class = $className. method = $methodName. redact = $redact. " +
                                "recompose scope = ${recomposeScope.hashCode()}."
                        )
                        processors.forEach {
                            it.afterStartRestartGroup(
                                recomposeScope,
                                className,
                                methodName,
                                null,
                                null,
                                redact,
                                key
                            )
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            if (t is ThreadDeath) {
                throw t
            }
            Bailer.bail(t)
        }
        return composerInternal
    }

    /**
     * Runs composer.startDefaults() first, then queues afterStartDefaultsGroup, so processors hear
     * about the defaults group only after Compose has opened it. A failure in capture never
     * prevents the defaults group from starting.
     */
    @JvmStatic
    fun instrumentStartDefaults(composer: Composer, className: String, methodName: String) {
        composer.startDefaults()
        try {
            if (!Bailer.hasBailed()) {
                FaultInjector.registeredInjector?.inject(
                    FaultInjector.Type.COMPOSE_START_DEFAULTS_GROUP_FAULT
                )
                val recomposeScope = composer.recomposeScopeOrNullWithDebug(
                    "group lifecycle call"
                )
                if (recomposeScope != null) {
                    val processors = getOrCreateProcessorsForComposition(composer.composition)
                    executeSafely {
                        FaultInjector.registeredInjector?.inject(
                            FaultInjector.Type.COMPOSE_START_DEFAULTS_GROUP_JOB_RUNNER_FAULT
                        )
                        HeapLogger.trace(
                            "(HeapInstrumentation) startDefaults called. class = $className. " +
                                "method = $methodName. recompose scope = " +
                                "${recomposeScope.hashCode()}."
                        )
                        dispatchAfterStartDefaultsGroup(processors, className, methodName)
                    }
                }
            }
        } catch (t: Throwable) {
            if (t is ThreadDeath) {
                throw t
            }
            Bailer.bail(t)
        }
    }

    /**
     * Brackets composer.skipToGroupEnd() with two independent capture phases, each with its own
     * try, bail check and scope lookup. The real skip sits between them, outside both try blocks,
     * so a failure in the first phase neither prevents the skip nor escapes.
     */
    @JvmStatic
    fun instrumentSkipToGroupEnd(composer: Composer, className: String, methodName: String) {
        try {
            if (!Bailer.hasBailed()) {
                FaultInjector.registeredInjector?.inject(
                    FaultInjector.Type.COMPOSE_BEFORE_SKIP_TO_GROUP_FAULT
                )
                val recomposeScope = composer.recomposeScopeOrNullWithDebug(
                    "group lifecycle call"
                )
                if (recomposeScope != null) {
                    val processors = getOrCreateProcessorsForComposition(composer.composition)
                    executeSafely {
                        FaultInjector.registeredInjector?.inject(
                            FaultInjector.Type.COMPOSE_BEFORE_SKIP_TO_GROUP_JOB_RUNNER_FAULT
                        )
                        HeapLogger.trace(
                            "(HeapInstrumentation) skipToGroupEnd started. class = $className. " +
                                "method = $methodName. recompose scope = " +
                                "${recomposeScope.hashCode()}."
                        )
                        dispatchBeforeSkipToGroupEnd(
                            processors,
                            recomposeScope,
                            className,
                            methodName
                        )
                    }
                }
            }
        } catch (t: Throwable) {
            if (t is ThreadDeath) {
                throw t
            }
            Bailer.bail(t)
        }
        // Runs whether or not the first phase failed; this is the only effect plain Compose would
        // have had.
        composer.skipToGroupEnd()
        try {
            if (!Bailer.hasBailed()) {
                FaultInjector.registeredInjector?.inject(
                    FaultInjector.Type.COMPOSE_AFTER_SKIP_TO_GROUP_FAULT
                )
                // The scope is read again after the skip rather than reusing the earlier value. If
                // it is null now, only the post-skip notice is dropped.
                val recomposeScope = composer.recomposeScopeOrNullWithDebug(
                    "group lifecycle call"
                )
                if (recomposeScope != null) {
                    val processors = getOrCreateProcessorsForComposition(composer.composition)
                    executeSafely {
                        FaultInjector.registeredInjector?.inject(
                            FaultInjector.Type.COMPOSE_AFTER_SKIP_TO_GROUP_JOB_RUNNER_FAULT
                        )
                        // Unlike the other hooks, this one dispatches before writing the trace
                        // log, so the "ended" line follows the processors' handling.
                        dispatchAfterSkipToGroupEnd(processors, recomposeScope, className, methodName)
                        HeapLogger.trace(
                            "(HeapInstrumentation) skipToGroupEnd ended. class = $className. " +
                                "method = $methodName. recompose scope = ${recomposeScope.hashCode()}."
                        )
                    }
                }
            }
        } catch (t: Throwable) {
            if (t is ThreadDeath) {
                throw t
            }
            Bailer.bail(t)
        }
    }

    /**
     * Capture is queued before composer.endDefaults(), so processors are told while the defaults
     * group is still open. endDefaults runs last, after any bail, exactly as it would in plain
     * Compose.
     */
    @JvmStatic
    fun instrumentEndDefaults(composer: Composer, className: String, methodName: String) {
        try {
            if (!Bailer.hasBailed()) {
                FaultInjector.registeredInjector?.inject(
                    FaultInjector.Type.COMPOSE_END_DEFAULTS_GROUP_FAULT
                )
                val recomposeScope = composer.recomposeScopeOrNullWithDebug(
                    "group lifecycle call"
                )
                if (recomposeScope != null) {
                    val processors = getOrCreateProcessorsForComposition(composer.composition)
                    executeSafely {
                        FaultInjector.registeredInjector?.inject(
                            FaultInjector.Type.COMPOSE_END_DEFAULTS_GROUP_JOB_RUNNER_FAULT
                        )
                        HeapLogger.trace(
                            "(HeapInstrumentation) endDefaults called. class = $className. " +
                                "method = $methodName. recompose scope = ${recomposeScope.hashCode()}."
                        )
                        dispatchBeforeEndDefaultsGroup(processors, className, methodName)
                    }
                }
            }
        } catch (t: Throwable) {
            if (t is ThreadDeath) {
                throw t
            }
            Bailer.bail(t)
        }
        composer.endDefaults()
    }

    /**
     * Capture is queued before composer.endRestartGroup(), while the composer's current recompose
     * scope is still that of the group being closed. The ScopeUpdateScope from the real call is
     * returned untouched, including when it is null, so the caller can register its restart lambda
     * with it as usual.
     */
    @JvmStatic
    fun instrumentEndRestartGroup(
        composer: Composer,
        className: String,
        methodName: String
    ): ScopeUpdateScope? {
        try {
            if (!Bailer.hasBailed()) {
                FaultInjector.registeredInjector?.inject(
                    FaultInjector.Type.COMPOSE_END_RESTART_GROUP_GENERAL_FAULT
                )
                val recomposeScope = composer.recomposeScopeOrNullWithDebug(
                    "group lifecycle call"
                )
                if (recomposeScope != null) {
                    val processors = getOrCreateProcessorsForComposition(composer.composition)
                    executeSafely {
                        FaultInjector.registeredInjector?.inject(
                            FaultInjector.Type.COMPOSE_END_RESTART_GROUP_GENERAL_JOB_RUNNER_FAULT
                        )
                        HeapLogger.trace(
                            "(HeapInstrumentation) endRestartGroup called. class = $className. " +
                                "method = $methodName. recompose scope = ${recomposeScope.hashCode()}."
                        )
                        dispatchBeforeEndRestartGroup(
                            processors,
                            recomposeScope,
                            className,
                            methodName
                        )
                    }
                }
            }
        } catch (t: Throwable) {
            if (t is ThreadDeath) {
                throw t
            }
            Bailer.bail(t)
        }
        return composer.endRestartGroup()
    }

    /**
     * Lambda variant of instrumentEndRestartGroup. With a non-null block, processors get the
     * block's runtime class name as className and "invoke", the name of Function0.invoke, as
     * methodName. With a null block, both are null. Example: a block whose class is named
     * MyScreenKt$content$1 is reported as ("MyScreenKt$content$1", "invoke").
     */
    @JvmStatic
    fun instrumentEndRestartGroupWithLambdaObject(
        composer: Composer,
        block: Any?
    ): ScopeUpdateScope? {
        try {
            if (!Bailer.hasBailed()) {
                FaultInjector.registeredInjector?.inject(
                    FaultInjector.Type.COMPOSE_END_RESTART_GROUP_LAMBDA_FAULT
                )
                val recomposeScope = composer.recomposeScopeOrNullWithDebug(
                    "group lifecycle call"
                )
                if (recomposeScope != null) {
                    val processors = getOrCreateProcessorsForComposition(composer.composition)
                    executeSafely {
                        FaultInjector.registeredInjector?.inject(
                            FaultInjector.Type.COMPOSE_END_RESTART_GROUP_LAMBDA_JOB_RUNNER_FAULT
                        )
                        HeapLogger.trace(
                            "(HeapInstrumentation) endRestartGroup called (lambda): block = " +
                                "${block?.javaClass?.name}. recompose scope = " +
                                "${recomposeScope.hashCode()}."
                        )
                        dispatchBeforeEndRestartGroup(
                            processors,
                            recomposeScope,
                            block?.javaClass?.name,
                            if (block != null) Function0<Any>::invoke.name else null
                        )
                    }
                }
            }
        } catch (t: Throwable) {
            if (t is ThreadDeath) {
                throw t
            }
            Bailer.bail(t)
        }
        return composer.endRestartGroup()
    }

    @Composable
    @JvmStatic
    fun instrumentRememberCompositionContext(): CompositionContext {
        val compositionContext = rememberCompositionContext()
        val composer = currentComposer
        try {
            if (!Bailer.hasBailed()) {
                FaultInjector.registeredInjector?.inject(
                    FaultInjector.Type.COMPOSE_REMEMBER_COMPOSITION_CONTEXT_FAULT
                )
                val recomposeScope = composer.recomposeScopeOrNullWithDebug(
                    "rememberCompositionContext"
                )
                if (recomposeScope != null) {
                    val processors = getOrCreateProcessorsForComposition(
                        composer.composition
                    )
                    executeSafely {
                        FaultInjector.registeredInjector?.inject(
                            FaultInjector.Type.COMPOSE_REMEMBER_COMPOSITION_CONTEXT_JOB_RUNNER_FAULT
                        )
                        HeapLogger.trace(
                            "(HeapInstrumentation) instrumentRememberCompositionContext called. " +
                                "recompose scope = ${recomposeScope.hashCode()}. composition " +
                                "context = ${compositionContext.hashCode()}."
                        )
                        processors.forEach {
                            it.associateCompositionContextWithComposition(
                                compositionContext,
                                recomposeScope
                            )
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            if (t is ThreadDeath) {
                throw t
            }
            Bailer.bail(t)
        }
        return compositionContext
    }

    /**
     * Receives a CompositionContext and a Composer. Unlike the group hooks, it needs no recompose
     * scope: processors for the composer's composition are fetched, and created on first sight,
     * then each is told to associate with the given context. Nothing is queued after a bail.
     */
    @JvmStatic
    fun interceptRegisterComposer(compositionContext: CompositionContext, composer: Composer) {
        try {
            if (!Bailer.hasBailed()) {
                FaultInjector.registeredInjector?.inject(
                    FaultInjector.Type.COMPOSE_REGISTER_COMPOSER_FAULT
                )
                val processors = getOrCreateProcessorsForComposition(composer.composition)
                executeSafely {
                    FaultInjector.registeredInjector?.inject(
                        FaultInjector.Type.COMPOSE_REGISTER_COMPOSER_JOB_RUNNER_FAULT
                    )
                    HeapLogger.trace(
                        "(HeapInstrumentation) interceptRegisterComposer called. composition " +
                            "context = ${compositionContext.hashCode()}."
                    )
                    processors.forEach {
                        it.associateChildCompositionWithParent(compositionContext)
                    }
                }
            }
        } catch (t: Throwable) {
            if (t is ThreadDeath) {
                throw t
            }
            Bailer.bail(t)
        }
    }

    /**
     * Counterpart of interceptRegisterComposer. Processors for the composer's composition are told
     * to drop their parent association. unassociateChildCompositionWithParent takes no argument,
     * so compositionContext appears only in the log. Fetching processors here creates them if the
     * composition was never seen. This hook has no fault-injection checkpoints.
     */
    @JvmStatic
    fun interceptUnregisterComposer(compositionContext: CompositionContext, composer: Composer) {
        try {
            if (!Bailer.hasBailed()) {
                val processors = getOrCreateProcessorsForComposition(composer.composition)
                executeSafely {
                    HeapLogger.trace(
                        "(HeapInstrumentation) interceptUnregisterComposer called. composition " +
                            "context = ${compositionContext.hashCode()}."
                    )
                    processors.forEach {
                        it.unassociateChildCompositionWithParent()
                    }
                }
            }
        } catch (t: Throwable) {
            if (t is ThreadDeath) {
                throw t
            }
            Bailer.bail(t)
        }
    }

    /**
     * Returns the element path for a recompose scope in the ingest proto format, or null when
     * ignore is set, capture has bailed, or the composition has no processors. It runs directly on
     * the calling thread, not through executeSafely. Because the sequence is lazy, only the first
     * processor's buildNodeInfoList is ever called. Its nodes are converted with
     * forUnifiedAnalytics and returned as a reversed view. Example: nodes [A, B, C] become [C',
     * B', A'].
     */
    internal fun buildElementNodeList(
        recomposeScope: RecomposeScope,
        composition: ControlledComposition,
        isModifierListener: Boolean,
        ignore: Boolean,
    ): List<UnifiedAnalyticsCommonProtos.ElementNode>? {

        return if (ignore) {
            null
        } else if (Bailer.hasBailed()) {
            null
        } else {
            getOrCreateProcessorsForComposition(composition)
                .asSequence()
                // Map recompose scope to node info.
                .map { it.buildNodeInfoList(recomposeScope, isModifierListener) }
                // Only the first processor's node info takes effect.
                .firstOrNull()
                // Convert to internal proto format.
                ?.map { it.forUnifiedAnalytics() }
                // Reverse the node order.
                ?.asReversed()
        }
    }

    /**
     * Creates a [Modifier.paViewHierarchy] that remembers its generated data for a particular
     * [RecomposeScope]. The key for the [remember] call contains the [RecomposeScope].
     */
    @Composable
    internal fun rememberPaViewHierarchyModifier(
        recomposeScope: RecomposeScope,
        composition: ControlledComposition,
        isModifierListener: Boolean,
        ignore: Boolean,
    ): Modifier {
        // Lets the remembered lambda read the newest ignore value without the modifier being
        // rebuilt when ignore changes.
        val latestIgnore = rememberUpdatedState(ignore)
        // Keyed by recomposeScope only, so the same modifier instance is kept across
        // recompositions of that scope. The element list is built each time
        // Modifier.paViewHierarchy calls the lambda, not when this function runs.
        return remember(recomposeScope) {
            Modifier.paViewHierarchy {
                buildElementNodeList(
                    recomposeScope,
                    composition,
                    isModifierListener,
                    latestIgnore.value
                )
            }
        }
    }

    /**
     * The element-path modifier for the composable that applies a modifier listener, or no
     * modifier when the composer has no current recompose scope.
     */
    @Composable
    private fun paViewHierarchyModifier(composer: Composer, ignore: Boolean): Modifier =
        composer.recomposeScopeOrNullWithDebug("Modifier.paViewHierarchy")?.let {
            rememberPaViewHierarchyModifier(it, composer.composition, isModifierListener = true, ignore = ignore)
        } ?: Modifier

    /**
     * Instrumented version of [Modifier.clickable] built with [composed], so it can hold state.
     */
    internal fun Modifier.instrumentModifierClickableInternal(
        enabled: Boolean = true,
        onClickLabel: String? = null,
        role: Role? = null,
        onClick: () -> Unit
    ): Modifier {
        // After a bail, the stock clickable is appended with then, with no composed wrapper and no
        // relay.
        return if (Bailer.hasBailed()) {
            then(
                Modifier.clickable(
                    enabled = enabled,
                    onClickLabel = onClickLabel,
                    role = role,
                    onClick = onClick
                )
            )
        } else {
            // The try covers the checkpoint and the building of the composed modifier. composed
            // only records its factory, which runs later when the modifier is applied in
            // composition.
            try {
                FaultInjector.registeredInjector?.inject(
                    FaultInjector.Type.MODIFIER_INSTRUMENT_CLICKABLE_XHW0XAI_FAULT
                )
                // composed supplies a composable scope. That is needed because wrapOnClick uses
                // remember and reads currentComposer and LocalHeapIgnore for the composable that
                // applies this modifier. The relay is marked as a modifier listener and reports
                // USER_CLICK.
                composed {
                    clickable(
                        enabled = enabled,
                        onClickLabel = onClickLabel,
                        role = role,
                        onClick = wrapOnClick(
                            composer = currentComposer,
                            isModifierListener = true,
                            interactionType = InteractionType.USER_CLICK,
                            ignore = LocalHeapIgnore.current,
                            onClick = onClick
                        )
                    ).then(paViewHierarchyModifier(currentComposer, LocalHeapIgnore.current))
                }
            } catch (t: Throwable) {
                if (t is ThreadDeath) {
                    throw t
                }
                Bailer.bail(t)
                // After a failure the bail is recorded, and the caller still gets a stock
                // clickable with the same arguments, so the click handler works as it did before.
                then(
                    Modifier.clickable(
                        enabled = enabled,
                        onClickLabel = onClickLabel,
                        role = role,
                        onClick = onClick
                    )
                )
            }
        }
    }

    /**
     * Instrumented version of [Modifier.clickable] with [interactionSource] and [indication]
     * arguments, built with [composed], so it can hold state.
     */
    internal fun Modifier.instrumentModifierClickableInternal(
        interactionSource: MutableInteractionSource?,
        indication: Indication?,
        enabled: Boolean = true,
        onClickLabel: String? = null,
        role: Role? = null,
        onClick: () -> Unit
    ): Modifier {
        // Same as the overload above, but interactionSource and indication, either of which may be
        // null, are passed through to both the stock and the instrumented clickable.
        return if (Bailer.hasBailed()) {
            then(
                Modifier.clickable(
                    interactionSource = interactionSource,
                    indication = indication,
                    enabled = enabled,
                    onClickLabel = onClickLabel,
                    role = role,
                    onClick = onClick
                )
            )
        } else {
            try {
                FaultInjector.registeredInjector?.inject(
                    FaultInjector.Type.MODIFIER_INSTRUMENT_CLICKABLE_O2VRCR0_FAULT
                )
                composed {
                    clickable(
                        interactionSource = interactionSource,
                        indication = indication,
                        enabled = enabled,
                        onClickLabel = onClickLabel,
                        role = role,
                        onClick = wrapOnClick(
                            composer = currentComposer,
                            isModifierListener = true,
                            interactionType = InteractionType.USER_CLICK,
                            ignore = LocalHeapIgnore.current,
                            onClick = onClick
                        )
                    ).then(paViewHierarchyModifier(currentComposer, LocalHeapIgnore.current))
                }
            } catch (t: Throwable) {
                if (t is ThreadDeath) {
                    throw t
                }
                Bailer.bail(t)
                then(
                    Modifier.clickable(
                        interactionSource = interactionSource,
                        indication = indication,
                        enabled = enabled,
                        onClickLabel = onClickLabel,
                        role = role,
                        onClick = onClick
                    )
                )
            }
        }
    }

    /**
     * Instrumented version of [Modifier.toggleable] built with [composed], so it can hold state.
     */
    internal fun Modifier.instrumentModifierToggleableInternal(
        value: Boolean,
        enabled: Boolean = true,
        role: Role? = null,
        onValueChange: ((Boolean) -> Unit)
    ): Modifier {
        // After a bail, the stock toggleable is appended unchanged.
        return if (Bailer.hasBailed()) {
            then(
                Modifier.toggleable(
                    value = value,
                    enabled = enabled,
                    role = role,
                    onValueChange = onValueChange
                )
            )
        } else {
            try {
                FaultInjector.registeredInjector?.inject(
                    FaultInjector.Type.MODIFIER_INSTRUMENT_TOGGLEABLE_XHW0XAI_FAULT
                )
                // Toggle changes go through wrapOnValueChangeBoolean and are reported as
                // USER_CLICK, the same interaction type as clicks. The new Boolean is then passed
                // on to the app's onValueChange.
                composed {
                    toggleable(
                        value = value,
                        enabled = enabled,
                        role = role,
                        onValueChange = wrapOnValueChangeBoolean(
                            composer = currentComposer,
                            isModifierListener = true,
                            interactionType = InteractionType.USER_CLICK,
                            ignore = LocalHeapIgnore.current,
                            onValueChange = onValueChange
                        )
                    ).then(paViewHierarchyModifier(currentComposer, LocalHeapIgnore.current))
                }
            } catch (t: Throwable) {
                if (t is ThreadDeath) {
                    throw t
                }
                Bailer.bail(t)
                // Fallback after a failure: the stock toggleable with the original onValueChange.
                then(
                    Modifier.toggleable(
                        value = value,
                        enabled = enabled,
                        role = role,
                        onValueChange = onValueChange
                    )
                )
            }
        }
    }

    /**
     * Instrumented version of [Modifier.toggleable] with [interactionSource] and [indication]
     * arguments, built with [composed], so it can hold state.
     */
    internal fun Modifier.instrumentModifierToggleableInternal(
        value: Boolean,
        interactionSource: MutableInteractionSource?,
        indication: Indication?,
        enabled: Boolean = true,
        role: Role? = null,
        onValueChange: ((Boolean) -> Unit)
    ): Modifier {
        // Overload that also forwards interactionSource and indication to toggleable in every
        // branch.
        return if (Bailer.hasBailed()) {
            then(
                Modifier.toggleable(
                    value = value,
                    interactionSource = interactionSource,
                    indication = indication,
                    enabled = enabled,
                    role = role,
                    onValueChange = onValueChange
                )
            )
        } else {
            try {
                FaultInjector.registeredInjector?.inject(
                    FaultInjector.Type.MODIFIER_INSTRUMENT_TOGGLEABLE_O2VRCR0_FAULT
                )
                composed {
                    toggleable(
                        value = value,
                        interactionSource = interactionSource,
                        indication = indication,
                        enabled = enabled,
                        role = role,
                        onValueChange = wrapOnValueChangeBoolean(
                            composer = currentComposer,
                            isModifierListener = true,
                            interactionType = InteractionType.USER_CLICK,
                            ignore = LocalHeapIgnore.current,
                            onValueChange = onValueChange
                        )
                    ).then(paViewHierarchyModifier(currentComposer, LocalHeapIgnore.current))
                }
            } catch (t: Throwable) {
                if (t is ThreadDeath) {
                    throw t
                }
                Bailer.bail(t)
                then(
                    Modifier.toggleable(
                        value = value,
                        interactionSource = interactionSource,
                        indication = indication,
                        enabled = enabled,
                        role = role,
                        onValueChange = onValueChange
                    )
                )
            }
        }
    }

    /**
     * Instrumented version of [Modifier.testTag] built with [composed], so it can hold state.
     */
    @JvmStatic
    @Suppress("JvmStaticProvidesInObjectDeclaration")
    internal fun Modifier.instrumentModifierTestTagInternal(mod: Modifier, tag: String): Modifier {
        // After a bail, the stock testTag on mod is returned.
        return if (Bailer.hasBailed()) {
            mod.testTag(tag)
        } else {
            try {
                FaultInjector.registeredInjector?.inject(
                    FaultInjector.Type.MODIFIER_INSTRUMENT_SEMANTICS_FAULT
                )
                // Everything in this factory runs during composition of the modifier. Each early
                // return still yields the plain testTag modifier, so the tag is applied even when
                // nothing is reported.
                mod.composed {
                    val testTagModifier = testTag(tag)

                    // Read inside the factory, so the ignore flag of the composable applying the
                    // modifier is the one used.
                    val ignore = LocalHeapIgnore.current

                    /**
                     * Do not attempt capture when the [LocalHeapIgnore] is set.
                     */
                    if (ignore) return@composed testTagModifier

                    val composition = currentComposer.composition

                    // A missing scope skips reporting but still applies the tag.
                    val recomposeScope = currentComposer.recomposeScopeOrNullWithDebug(
                        "Modifier.testTag"
                    ) ?: return@composed testTagModifier

                    // Remembered per composition, so the locked map lookup runs once per
                    // composition rather than on every recomposition.
                    val processors = remember(composition) {
                        getOrCreateProcessorsForComposition(composition)
                    }

                    val semanticsProcessors = remember(processors) {
                        processors.filterIsInstance<ProcessableGroupCallProcessor>()
                    }

                    // With no processors to notify, only the tag is applied.
                    if (semanticsProcessors.isEmpty()) return@composed testTagModifier

                    // Holds the last tag that was reported for this call site.
                    class Last {
                        /**
                         * A plain mutable field, not Compose state, so updating it never triggers
                         * recomposition.
                         */
                        var tag: String? = null
                    }

                    // Remembered without a key, so it survives recompositions of this call site
                    // and keeps the last tag reported from it.
                    val last = remember { Last() }

                    // Only report when the tag changes.
                    @Suppress("LambdaParameterInRestartableEffect")
                    if (last.tag != tag) {
                        // The first composition always reports, because last.tag starts null. The
                        // tag is recorded before queuing. Example: tags "a", "a", "b" over three
                        // compositions report "a" and then "b"; the second pass only reapplies the
                        // tag.
                        last.tag = tag
                        executeSafely {
                            semanticsProcessors.forEach {
                                it.onSemanticsObserved(recomposeScope, TrackedSemantics(testTag = tag, contentDescription = null))
                            }
                        }
                    }

                    testTagModifier
                }
            } catch (t: Throwable) {
                if (t is ThreadDeath) {
                    throw t
                }
                Bailer.bail(t)
                mod.testTag(tag)
            }
        }
    }

    /**
     * Drop-in replacement for [Modifier.semantics].
     *
     * Falls back to the stock modifier when:
     * - [Bailer] has bailed
     * - [ComposeAutocaptureSource.isSemanticsCaptureDisabled] is set
     */
    @Suppress("LocalVariableName")
    internal fun Modifier.instrumentSemanticsModifierSemanticsInternal(
        mergeDescendants: Boolean = false,
        properties: SemanticsPropertyReceiver.() -> Unit
    ): Modifier {
        // Both fallback checks run when this function is called, not when the modifier is later
        // applied, so a bail afterwards does not change a modifier that was already built.
        if (Bailer.hasBailed()) {
            HeapLogger.debug("(HeapInstrumentation) semantics: bailed; using stock Modifier.semantics")
            return then(Modifier.semantics(mergeDescendants, properties))
        }
        if (ComposeAutocaptureSource.isSemanticsCaptureDisabled()) {
            HeapLogger.debug("(HeapInstrumentation) semantics: capture is disabled; using stock Modifier.semantics")
            return then(Modifier.semantics(mergeDescendants, properties))
        }
        return try {
            FaultInjector.registeredInjector?.inject(
                FaultInjector.Type.MODIFIER_INSTRUMENT_SEMANTICS_FAULT
            )
            // SemanticsComposedModifier reports the test tag and content description to the
            // processors, then applies the same semantics.
            composed {
                SemanticsComposedModifier(mergeDescendants, properties)(this)
            }
        } catch (t: Throwable) {
            if (t is ThreadDeath) {
                throw t
            }
            // The log line carries no throwable; the throwable goes only to Bailer.bail.
            HeapLogger.error(
                "(HeapInstrumentation) semantics: exception; bailing and falling back to stock Modifier.semantics"
            )
            // Bail, then fall back to the stock semantics modifier.
            Bailer.bail(t)
            then(Modifier.semantics(mergeDescendants, properties))
        }
    }

    /**
     * Shared reporting step for both relay types. The gate, when given, is evaluated on the
     * calling thread before anything is queued; null means always report. Processors for the
     * composition are then fetched, and each gets receiveUserInteraction from a queued job.
     * Failures in the checkpoint, the gate or the lookup go to Bailer.bail and never reach the
     * relay, which calls its delegate afterwards in any case.
     */
    private fun dispatchUserInteraction(
        composition: Composition,
        recomposeScope: RecomposeScope,
        isModifierListener: Boolean,
        interactionType: InteractionType,
        gateCheck: (() -> Boolean)?
    ) {
        try {
            if (!Bailer.hasBailed()) {
                FaultInjector.registeredInjector?.inject(
                    FaultInjector.Type.RECEIVE_USER_INTERACTION_FAULT
                )
                // Example: a String relay whose gate returns false for a value skips the report
                // entirely, while a click relay passes null and always reports.
                if (gateCheck == null || gateCheck()) {
                    val processors = getOrCreateProcessorsForComposition(composition)
                    executeSafely {
                        processors.forEach {
                            it.receiveUserInteraction(
                                recomposeScope,
                                isModifierListener,
                                interactionType
                            )
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            if (t is ThreadDeath) {
                throw t
            }
            Bailer.bail(t)
        }
    }

    @Composable
    internal fun wrapOnClick(
        composer: Composer,
        isModifierListener: Boolean,
        interactionType: InteractionType,
        ignore: Boolean,
        onClick: () -> Unit
    ): () -> Unit {
        // After a bail, the app's onClick is returned as is, with no relay.
        if (Bailer.hasBailed()) return onClick

        val latestIgnore = rememberUpdatedState(ignore)
        val latestOnClick = rememberUpdatedState(onClick)

        // Only the checkpoint and the scope lookup are guarded. A failure bails and yields null,
        // which returns the original onClick below, so capture problems never replace the app's
        // handler.
        val recomposeScope: RecomposeScope? = try {
            FaultInjector.registeredInjector?.inject(
                FaultInjector.Type.ON_CLICK_LISTENER_WRAPPER_FAULT
            )
            composer.recomposeScopeOrNullWithDebug(
                "wrapOnClick"
            )
        } catch (t: Throwable) {
            if (t is ThreadDeath) {
                throw t
            }
            Bailer.bail(t)
            null
        }
        // Without a scope there is nothing to attribute the click to, so the original lambda is
        // returned.
        if (recomposeScope == null) return onClick

        return remember(recomposeScope) {
            // composer.composition is captured once per scope, so reports go to the processors of
            // the composition the listener was composed in.
            HeapClickRelay(
                recomposeScope = recomposeScope,
                composition = composer.composition,
                ignore = latestIgnore,
                delegate = latestOnClick,
                isModifierListener = isModifierListener,
                interactionType = interactionType
            )
        }
    }

    /**
     * Function object passed to Compose in place of the app's onClick. All fields are fixed at
     * creation except the two State holders, which track the latest values from wrapOnClick's
     * rememberUpdatedState.
     */
    private class HeapClickRelay(
        private val recomposeScope: RecomposeScope,
        private val composition: Composition,
        private val ignore: State<Boolean>,
        private val delegate: State<() -> Unit>,
        private val isModifierListener: Boolean,
        private val interactionType: InteractionType
    ) : () -> Unit {
        override fun invoke() {
            // Checked at click time, not at composition time, so a bail or an ignore set after the
            // relay was built still stops reporting. The report is queued before the app's handler
            // runs, so it is sent even if the handler throws.
            if (!Bailer.hasBailed() && !ignore.value) {
                dispatchUserInteraction(
                    composition = composition,
                    recomposeScope = recomposeScope,
                    isModifierListener = isModifierListener,
                    interactionType = interactionType,
                    gateCheck = null
                )
            }
            try {
                // Exceptions from the app's own handler are logged and rethrown unchanged, not
                // bailed, so they surface exactly as they would without the relay.
                delegate.value()
            } catch (t: Throwable) {
                HeapLogger.error(
                    "User-caused error in composable `onClick()` function. Rethrowing exception. " +
                        "Check your code.",
                    ComposeAutocaptureSource.SOURCE_NAME
                )
                throw t
            }
        }
    }

    /**
     * Counterpart of wrapOnClick for (Boolean) -> Unit callbacks, with the same fallbacks and
     * remembering. It produces a Boolean HeapValueChangeRelay with no text gate, so every change
     * is reported.
     */
    @Composable
    internal fun wrapOnCheckedChange(
        composer: Composer,
        isModifierListener: Boolean,
        interactionType: InteractionType,
        ignore: Boolean,
        onCheckedChange: (Boolean) -> Unit
    ): (Boolean) -> Unit {
        if (Bailer.hasBailed()) return onCheckedChange

        val latestIgnore = rememberUpdatedState(ignore)
        val latestOnCheckedChange = rememberUpdatedState(onCheckedChange)

        val recomposeScope: RecomposeScope? = try {
            FaultInjector.registeredInjector?.inject(
                FaultInjector.Type.ON_CHECKED_CHANGE_LISTENER_WRAPPER_FAULT
            )
            composer.recomposeScopeOrNullWithDebug(
                "wrapOnCheckedChange"
            )
        } catch (t: Throwable) {
            if (t is ThreadDeath) {
                throw t
            }
            Bailer.bail(t)
            null
        }

        if (recomposeScope == null) return onCheckedChange

        return remember(recomposeScope) {
            HeapValueChangeRelay<Boolean>(
                recomposeScope = recomposeScope,
                composition = composer.composition,
                ignore = latestIgnore,
                delegate = latestOnCheckedChange,
                isModifierListener = isModifierListener,
                interactionType = interactionType,
                textChangeEventGate = null,
                callbackDescription = "onCheckedChange(Boolean)"
            )
        }
    }

    /**
     * Private Boolean wrapper used by the toggleable modifiers. It differs from
     * wrapOnCheckedChange only in its fault checkpoint, its log label and the callback name used
     * in error messages.
     */
    @Composable
    private fun wrapOnValueChangeBoolean(
        composer: Composer,
        isModifierListener: Boolean,
        interactionType: InteractionType,
        ignore: Boolean,
        onValueChange: (Boolean) -> Unit
    ): (Boolean) -> Unit {
        if (Bailer.hasBailed()) return onValueChange

        val latestIgnore = rememberUpdatedState(ignore)
        val latestOnValueChange = rememberUpdatedState(onValueChange)

        val recomposeScope: RecomposeScope? = try {
            FaultInjector.registeredInjector?.inject(
                FaultInjector.Type.ON_VALUE_CHANGE_BOOLEAN_LISTENER_WRAPPER_FAULT
            )
            composer.recomposeScopeOrNullWithDebug(
                "wrapOnValueChange"
            )
        } catch (t: Throwable) {
            if (t is ThreadDeath) {
                throw t
            }
            Bailer.bail(t)
            null
        }

        if (recomposeScope == null) return onValueChange

        return remember(recomposeScope) {
            HeapValueChangeRelay<Boolean>(
                recomposeScope = recomposeScope,
                composition = composer.composition,
                ignore = latestIgnore,
                delegate = latestOnValueChange,
                isModifierListener = isModifierListener,
                interactionType = interactionType,
                textChangeEventGate = null,
                callbackDescription = "onValueChange(...)"
            )
        }
    }

    /**
     * String text-field wrapper. Its relay consults the shared stringTextChangeEventGate on every
     * change, so only values the gate accepts are reported, while the app's onValueChange still
     * receives every value.
     */
    @Composable
    internal fun wrapOnValueChangeString(
        composer: Composer,
        isModifierListener: Boolean,
        interactionType: InteractionType,
        ignore: Boolean,
        onValueChange: (String) -> Unit
    ): (String) -> Unit {
        if (Bailer.hasBailed()) return onValueChange

        val latestIgnore = rememberUpdatedState(ignore)
        val latestOnValueChange = rememberUpdatedState(onValueChange)

        val recomposeScope: RecomposeScope? = try {
            FaultInjector.registeredInjector?.inject(
                FaultInjector.Type.ON_VALUE_CHANGE_STRING_LISTENER_WRAPPER_FAULT
            )
            composer.recomposeScopeOrNullWithDebug(
                "wrapOnValueChange"
            )
        } catch (t: Throwable) {
            if (t is ThreadDeath) {
                throw t
            }
            Bailer.bail(t)
            null
        }

        if (recomposeScope == null) return onValueChange

        return remember(recomposeScope) {
            HeapValueChangeRelay<String>(
                recomposeScope = recomposeScope,
                composition = composer.composition,
                ignore = latestIgnore,
                delegate = latestOnValueChange,
                isModifierListener = isModifierListener,
                interactionType = interactionType,
                textChangeEventGate = stringTextChangeEventGate,
                callbackDescription = "onValueChange(...)"
            )
        }
    }

    /**
     * TextFieldValue wrapper. Besides the usual fallbacks, it registers initialText for the scope
     * with textFieldValueTextChangeEventGate on every composition pass that reaches it, before the
     * relay is remembered. So the gate already holds the scope's initial text when the first
     * change reaches shouldFireEvent.
     */
    @Composable
    internal fun wrapOnValueChangeTextFieldValue(
        composer: Composer,
        isModifierListener: Boolean,
        interactionType: InteractionType,
        ignore: Boolean,
        onValueChange: (TextFieldValue) -> Unit,
        initialText: String
    ): (TextFieldValue) -> Unit {
        if (Bailer.hasBailed()) return onValueChange

        val latestIgnore = rememberUpdatedState(ignore)
        val latestOnValueChange = rememberUpdatedState(onValueChange)

        val recomposeScope: RecomposeScope? = try {
            FaultInjector.registeredInjector?.inject(
                FaultInjector.Type.ON_VALUE_CHANGE_TEXT_FIELD_VALUE_LISTENER_WRAPPER_FAULT
            )
            // A null scope returns onValueChange from the whole function here, inside the try, so
            // the gate registration is skipped.
            val recomposeScope = composer.recomposeScopeOrNullWithDebug(
                "wrapOnValueChangeTextFieldValue"
            ) ?: return onValueChange
            // Register the initial text of this scope with the gate.
            textFieldValueTextChangeEventGate.registerInitialTextFieldValueString(
                recomposeScope = recomposeScope,
                initialText = initialText
            )
            recomposeScope
        } catch (t: Throwable) {
            if (t is ThreadDeath) {
                throw t
            }
            Bailer.bail(t)
            null
        }

        // Null here means a failure was caught and bailed above; the original callback is
        // returned.
        if (recomposeScope == null) return onValueChange

        return remember(recomposeScope) {
            HeapValueChangeRelay<TextFieldValue>(
                recomposeScope = recomposeScope,
                composition = composer.composition,
                ignore = latestIgnore,
                delegate = latestOnValueChange,
                isModifierListener = isModifierListener,
                interactionType = interactionType,
                textChangeEventGate = textFieldValueTextChangeEventGate,
                callbackDescription = "onValueChange(...)"
            )
        }
    }

    /**
     * Hook called in place of the String overload of [BasicTextField], with its parameters and
     * defaults. Each change goes through the shared String gate, so a burst of typing is reported
     * once, and then reaches the app's onValueChange. The hook has no restart group of its own, so
     * a change belongs to the composable that calls it, as a modifier listener's does.
     */
    @Composable
    @NonRestartableComposable
    @JvmStatic
    fun FoundationBasicTextFieldHeapWrapper(
        value: String,
        onValueChange: (String) -> Unit,
        modifier: Modifier = Modifier,
        enabled: Boolean = true,
        readOnly: Boolean = false,
        textStyle: TextStyle = TextStyle.Default,
        keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
        keyboardActions: KeyboardActions = KeyboardActions.Default,
        singleLine: Boolean = false,
        maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
        minLines: Int = 1,
        visualTransformation: VisualTransformation = VisualTransformation.None,
        onTextLayout: (TextLayoutResult) -> Unit = StringTextFieldDefaultOnTextLayout,
        interactionSource: MutableInteractionSource? = null,
        cursorBrush: Brush = SolidColor(Color.Black),
        decorationBox: @Composable (innerTextField: @Composable () -> Unit) -> Unit =
            DefaultDecorationBoxes.stringTextField
    ) {
        BasicTextField(
            value = value,
            onValueChange = wrapOnValueChangeString(
                composer = currentComposer,
                isModifierListener = true,
                interactionType = InteractionType.CHANGE,
                ignore = LocalHeapIgnore.current,
                onValueChange = onValueChange
            ),
            modifier = modifier,
            enabled = enabled,
            readOnly = readOnly,
            textStyle = textStyle,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            maxLines = maxLines,
            minLines = minLines,
            visualTransformation = visualTransformation,
            onTextLayout = onTextLayout,
            interactionSource = interactionSource,
            cursorBrush = cursorBrush,
            decorationBox = decorationBox
        )
    }

    /**
     * Hook called in place of the TextFieldValue overload of [BasicTextField]. As the String hook,
     * but the gate first drops changes that leave the text as it was, such as selection moves.
     */
    @Composable
    @NonRestartableComposable
    @JvmStatic
    fun FoundationBasicTextFieldHeapWrapper(
        value: TextFieldValue,
        onValueChange: (TextFieldValue) -> Unit,
        modifier: Modifier = Modifier,
        enabled: Boolean = true,
        readOnly: Boolean = false,
        textStyle: TextStyle = TextStyle.Default,
        keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
        keyboardActions: KeyboardActions = KeyboardActions.Default,
        singleLine: Boolean = false,
        maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
        minLines: Int = 1,
        visualTransformation: VisualTransformation = VisualTransformation.None,
        onTextLayout: (TextLayoutResult) -> Unit = TextFieldValueTextFieldDefaultOnTextLayout,
        interactionSource: MutableInteractionSource? = null,
        cursorBrush: Brush = SolidColor(Color.Black),
        decorationBox: @Composable (innerTextField: @Composable () -> Unit) -> Unit =
            DefaultDecorationBoxes.textFieldValueTextField
    ) {
        BasicTextField(
            value = value,
            onValueChange = wrapOnValueChangeTextFieldValue(
                composer = currentComposer,
                isModifierListener = true,
                interactionType = InteractionType.CHANGE,
                ignore = LocalHeapIgnore.current,
                onValueChange = onValueChange,
                initialText = value.text
            ),
            modifier = modifier,
            enabled = enabled,
            readOnly = readOnly,
            textStyle = textStyle,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            maxLines = maxLines,
            minLines = minLines,
            visualTransformation = visualTransformation,
            onTextLayout = onTextLayout,
            interactionSource = interactionSource,
            cursorBrush = cursorBrush,
            decorationBox = decorationBox
        )
    }

    /**
     * Generic relay standing in for value-change callbacks. recomposeScope is internal rather than
     * private, so it can be read from outside the class. On each change the relay passes its
     * scope, the current time and the new value to its gate.
     */
    private class HeapValueChangeRelay<T>(
        internal val recomposeScope: RecomposeScope,
        private val composition: Composition,
        private val ignore: State<Boolean>,
        private val delegate: State<(T) -> Unit>,
        private val isModifierListener: Boolean,
        private val interactionType: InteractionType,
        private val textChangeEventGate: TextChangeEventGate<T>?,
        private val callbackDescription: String
    ) : (T) -> Unit {
        override fun invoke(newValue: T) {
            // Checked on each change, at call time. When a gate is present, it is wrapped in a
            // lambda so dispatchUserInteraction evaluates it only after its own bail check. The
            // gate receives the scope, the current time and the new value.
            if (!Bailer.hasBailed() && !ignore.value) {
                dispatchUserInteraction(
                    composition = composition,
                    recomposeScope = recomposeScope,
                    isModifierListener = isModifierListener,
                    interactionType = interactionType,
                    gateCheck = textChangeEventGate?.let {
                        { it.shouldFireEvent(recomposeScope, System.currentTimeMillis(), newValue) }
                    }
                )
            }
            try {
                // The app's callback always gets newValue, whether or not the change was reported.
                // Its exceptions are logged with callbackDescription and rethrown.
                delegate.value(newValue)
            } catch (t: Throwable) {
                HeapLogger.error("User-caused error in composable `$callbackDescription` function. " + "Rethrowing exception. Check your code.", ComposeAutocaptureSource.SOURCE_NAME)
                throw t
            }
        }
    }
}
