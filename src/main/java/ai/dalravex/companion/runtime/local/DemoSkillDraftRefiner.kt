/*
 * Turns a recorded demo trace, or an existing skill markdown, into a refined skill draft by asking
 * a configured model, and falls back to a rule-based draft when the model is unconfigured, throws,
 * or returns something not recognised as skill markdown. Each public suspend method of
 * DemoSkillDraftRefiner cleans the reply with cleanSkillMarkdown, carries frontmatter package
 * metadata and replay sections over from its source, and ends with
 * sanitizeGeneratedDemoSkillMarkdown. refine and addDemoToSkill also call
 * withSynthesizedLocalFastPathPlan, which requests a JSON fast path, validates it locally and
 * allows one repair round. The top-level helpers edit markdown as lists of lines, with frontmatter
 * between the first two "---" lines and "## " sections that end at the next "## " heading.
 */
package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.SkillRunSummary
import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the model client and the evidence enricher from the application context; the constructor
 * parameter is not kept as a property.
 */
class DemoSkillDraftRefiner(context: Context) {
    private val modelClient = LocalModelClient(context.applicationContext)
    private val replayEvidenceEnricher = DemoReplayEvidenceEnricher(context.applicationContext)

    /**
     * Converts the trace to replay evidence and lets the enricher add to it. refine and
     * withSynthesizedLocalFastPathPlan call this only when the caller supplied no evidence.
     */
    suspend fun prepareReplayEvidence(trace: DemoTraceSnapshot): DemoReplayEvidence {
        return replayEvidenceEnricher.enrich(trace.toDemoReplayEvidence())
    }

    suspend fun refine(
        trace: DemoTraceSnapshot,
        fallbackMarkdown: String,
        replayEvidence: DemoReplayEvidence? = null,
    ): DemoSkillDraftResult {
        // The fallback keeps its embedded evidence sections (stripEmbeddedEvidence is false), so
        // every early return below still carries the full recorded trace.
        val fallback = fallbackMarkdown.sanitizeGeneratedDemoSkillMarkdown(false)
        // Without a model, the rule-based draft is returned and any supplied evidence gets a
        // NotAttempted diagnostic. Null evidence stays null, because withFastPathDiagnostic is
        // null-safe.
        if (!modelClient.isConfigured()) {
            val diagnostic = DemoFastPathDiagnostic(
                outcome = DemoFastPathOutcome.NotAttempted,
                detail = "A model was not configured, so fast path generation was not attempted.",
            )
            return DemoSkillDraftResult(
                markdown = fallback,
                refined = false,
                message = "Saved a rule-based draft. Configure a model to refine recorded demos.",
                replayEvidence = replayEvidence.withFastPathDiagnostic(diagnostic),
            )
        }

        // Any Throwable from the model call leads to the fallback draft. Both texts are trimmed so
        // that an empty error message leaves no trailing space.
        val completion = try {
            modelClient.refineDemoSkill(trace, fallback)
        } catch (error: Throwable) {
            Log.w(TAG, "Demo skill model refinement failed", error)
            val diagnostic = DemoFastPathDiagnostic(
                outcome = DemoFastPathOutcome.NotAttempted,
                detail = "Skill refinement failed before fast path generation: ${error.message.orEmpty()}".trim(),
            )
            return DemoSkillDraftResult(
                markdown = fallback,
                refined = false,
                message = "Model refinement failed; saved a rule-based draft. ${error.message.orEmpty()}".trim(),
                replayEvidence = replayEvidence.withFastPathDiagnostic(diagnostic),
            )
        }
        // Evidence is prepared only after the refinement call succeeds, so the enricher runs only
        // on the model path.
        val enrichedReplayEvidence = replayEvidence ?: prepareReplayEvidence(trace)

        // cleanSkillMarkdown returns the fallback string itself when the reply is not usable, so
        // inequality with the fallback is the acceptance test.
        val refined = completion.content.cleanSkillMarkdown(fallback)
        val accepted = refined != fallback
        // Package metadata from the trace is written into the frontmatter, replacing any
        // appPackage, appPackages and scope values the model produced.
        val recordedMetadataDraft = refined.withDemoWorkflowMetadata(trace)
        // Evidence sections are stripped only from an accepted model draft. A rejected reply
        // leaves the fallback with its recorded trace sections.
        val recordedDraft = recordedMetadataDraft.sanitizeGeneratedDemoSkillMarkdown(
            stripEmbeddedEvidence = accepted,
        )
        // A blank trace goal is replaced by one inferred from the draft's Primary Use section,
        // description or name, in that order, skipping generic placeholder texts. The result may
        // still be empty.
        val inferredGoal = trace.goal.ifBlank {
            recordedDraft.inferredDemoSkillGoal().orEmpty()
        }
        // The goal is copied into the evidence that synthesis and validation receive, so the fast
        // path model sees the inferred goal as well.
        val exactTraceReplayEvidence = enrichedReplayEvidence
            .copy(goal = inferredGoal)
            .bounded()
        // replaceExisting stays false here, so a failed or declined synthesis removes any fast
        // path sections the refined draft carried.
        val synthesisResult = recordedDraft.withSynthesizedLocalFastPathPlan(
            trace = trace,
            replayEvidence = exactTraceReplayEvidence,
        )
        // After synthesis, a generic name or description is replaced from the fast path JSON
        // title, status and source are set to draft and demo, and repeated guidance sections
        // collapse to their first occurrence.
        val deduplicated = synthesisResult.markdown.withFastPathMetadataForGenericDemo().withRecordedDemoDraftMetadata()
            .deduplicateSkillGuidanceSections()
        val finalDraft = deduplicated.sanitizeGeneratedDemoSkillMarkdown(
            stripEmbeddedEvidence = accepted,
        )
        // The goal is inferred a second time from the final draft, because
        // withFastPathMetadataForGenericDemo may have replaced a generic name with a concrete fast
        // path title.
        val finalReplayEvidence = exactTraceReplayEvidence.copy(
            goal = exactTraceReplayEvidence.goal.ifBlank {
                finalDraft.inferredDemoSkillGoal().orEmpty()
            },
            fastPathDiagnostic = synthesisResult.diagnostic,
        ).bounded()
        // Reaching this point with accepted false means the model call succeeded but its content
        // was rejected, not that it threw.
        if (!accepted) {
            Log.w(TAG, "Demo skill model response was not usable; saved fallback draft.")
        }
        // The goal counts as missing only if both the recorded goal and the evidence goal are
        // blank after both inference attempts.
        val missingSkillGoal = trace.goal.isBlank() && finalReplayEvidence.goal.isBlank()
        // refined is true when the model reply was accepted or when later steps changed the
        // fallback. For example, a rejected reply followed by a synthesized fast path still
        // reports refined.
        return DemoSkillDraftResult(
            markdown = finalDraft,
            refined = accepted || finalDraft != fallback,
            message = when {
                // The missing-goal message takes precedence over both the rejection message and
                // the success message.
                missingSkillGoal ->
                    "Saved the full demo evidence, but the model did not infer a concrete skill goal. " +
                        "Add another demo or refine the draft before relying on it. ${synthesisResult.diagnostic.userMessage()}"
                !accepted ->
                    "Saved a rule-based draft because the model did not return a usable skill. " +
                        synthesisResult.diagnostic.userMessage()
                else ->
                    "Refined with ${completion.providerLabel}. ${synthesisResult.diagnostic.userMessage()}"
            },
            replayEvidence = finalReplayEvidence,
        )
    }

    /**
     * Unlike refine, this method runs no fast path synthesis. The original draft's runnable fast
     * path is copied back exactly, so the model cannot add or alter one.
     */
    suspend fun refineExisting(markdown: String): DemoSkillDraftResult {
        if (!modelClient.isConfigured()) {
            return DemoSkillDraftResult(
                markdown = markdown,
                refined = false,
                message = "Configure a model before refining this draft.",
            )
        }

        // On failure the input markdown is returned untouched, with no sanitizing applied.
        val completion = try {
            modelClient.refineSkillMarkdown(markdown)
        } catch (error: Throwable) {
            return DemoSkillDraftResult(
                markdown = markdown,
                refined = false,
                message = "Model refinement failed. ${error.message.orEmpty()}".trim(),
            )
        }

        // The reply is judged against the current markdown. A reply that cleans to exactly the
        // input also counts as not accepted.
        val refined = completion.content.cleanSkillMarkdown(markdown)
        val accepted = refined != markdown
        // Restores frontmatter package metadata, restores replay trace sections the model dropped,
        // and replaces every fast path section with the original's runnable one. When the original
        // has none, model-added fast path sections are removed.
        val finalDraft = refined
            .preserveWorkflowMetadataFrom(markdown)
            .preserveLocalReplaySectionsFrom(markdown)
            .withExactLocalFastPathSectionsFrom(markdown)
            .sanitizeGeneratedDemoSkillMarkdown(stripEmbeddedEvidence = accepted)
        // Both acceptance and an actual change to the markdown are needed for refined to be true.
        return DemoSkillDraftResult(
            markdown = finalDraft,
            refined = accepted && finalDraft != markdown,
            message = if (accepted) {
                "Refined with ${completion.providerLabel}."
            } else {
                "The model did not return a usable update."
            },
        )
    }

    /**
     * Merges one more recorded demo into an existing skill. The fallback is the skill with an
     * Additional Demo Evidence section appended and its package lists merged.
     */
    suspend fun addDemoToSkill(
        markdown: String,
        trace: DemoTraceSnapshot,
        replayEvidence: DemoReplayEvidence?,
    ): DemoSkillDraftResult {
        // Evidence sections are kept in the fallback so the new demo is still recorded if the
        // model path fails.
        val fallback = markdown
            .withAdditionalDemoEvidence(trace)
            .withMergedDemoWorkflowMetadata(markdown, trace)
            .sanitizeGeneratedDemoSkillMarkdown(stripEmbeddedEvidence = false)
        // Without a model, refined compares with the input, so appending the evidence section
        // alone counts as a refinement.
        if (!modelClient.isConfigured()) {
            val diagnostic = DemoFastPathDiagnostic(
                outcome = DemoFastPathOutcome.NotAttempted,
                detail = "A model was not configured, so the merged demo could not be reevaluated for a fast path.",
            )
            return DemoSkillDraftResult(
                markdown = fallback,
                refined = fallback != markdown,
                message = "Added the demo as local evidence. Configure a model and record another demo to retry fast path generation.",
                replayEvidence = replayEvidence.withFastPathDiagnostic(diagnostic),
            )
        }

        // The model receives the original skill, the new trace and the prepared fallback.
        val completion = try {
            modelClient.mergeDemoIntoSkill(markdown, trace, fallback)
        } catch (error: Throwable) {
            Log.w(TAG, "Additional demo merge failed", error)
            val diagnostic = DemoFastPathDiagnostic(
                outcome = DemoFastPathOutcome.NotAttempted,
                detail = "The additional demo merge failed before fast path generation: ${error.message.orEmpty()}".trim(),
            )
            return DemoSkillDraftResult(
                markdown = fallback,
                refined = fallback != markdown,
                message = "Model merge failed; added the demo as local evidence. ${error.message.orEmpty()}".trim(),
                replayEvidence = replayEvidence.withFastPathDiagnostic(diagnostic),
            )
        }

        // A rejected reply yields the fallback, which still contains the appended evidence section
        // at this point.
        val merged = completion.content.cleanSkillMarkdown(fallback)
        val accepted = merged != fallback
        // Replay sections are restored from the original markdown, not from the fallback, and only
        // for headings the merged reply lacks.
        val sourcePreservedDraft = merged
            .withMergedDemoWorkflowMetadata(markdown, trace)
            .preserveLocalReplaySectionsFrom(markdown)
            .sanitizeGeneratedDemoSkillMarkdown(stripEmbeddedEvidence = accepted)
        // replaceExisting is true, so on any synthesis failure the skill keeps its existing fast
        // path sections. When replayEvidence is null, synthesis uses the trace overload and
        // validation prepares its own evidence.
        val synthesisResult = sourcePreservedDraft.withSynthesizedLocalFastPathPlan(
            trace = trace,
            replayEvidence = replayEvidence,
            replaceExisting = true,
        )
        // Sanitizing with accepted true drops the evidence sections, including the Additional Demo
        // Evidence section added above.
        val finalDraft = synthesisResult.markdown.sanitizeGeneratedDemoSkillMarkdown(stripEmbeddedEvidence = accepted)
        // refined is measured against the original skill. The evidence returned is the caller's
        // evidence, or null, with the synthesis diagnostic attached.
        return DemoSkillDraftResult(
            markdown = finalDraft,
            refined = finalDraft != markdown,
            message = if (!accepted) {
                "The model did not return a usable update. ${synthesisResult.diagnostic.userMessage()}"
            } else {
                "Merged additional demo with ${completion.providerLabel}. ${synthesisResult.diagnostic.userMessage()}"
            },
            replayEvidence = replayEvidence.withFastPathDiagnostic(synthesisResult.diagnostic),
        )
    }

    /**
     * Asks the model to revise the skill from selected run summaries. The original fast path is
     * copied back exactly, as in refineExisting.
     */
    suspend fun improveFromHistory(
        markdown: String,
        runs: List<SkillRunSummary>,
    ): DemoSkillDraftResult {
        // The empty-run check comes before the configuration check, so an empty selection is
        // reported even when no model is configured.
        if (runs.isEmpty()) {
            return DemoSkillDraftResult(
                markdown = markdown,
                refined = false,
                message = "Select at least one run before asking for improvements.",
            )
        }
        if (!modelClient.isConfigured()) {
            return DemoSkillDraftResult(
                markdown = markdown,
                refined = false,
                message = "Configure a model before improving this skill from history.",
            )
        }

        val completion = try {
            modelClient.improveSkillFromHistory(markdown, runs)
        } catch (error: Throwable) {
            return DemoSkillDraftResult(
                markdown = markdown,
                refined = false,
                message = "History improvement failed. ${error.message.orEmpty()}".trim(),
            )
        }

        // cleanSkillMarkdown already restores replay trace sections from the original markdown,
        // which serves as its fallback here.
        val refined = completion.content.cleanSkillMarkdown(markdown)
        val accepted = refined != markdown
        val finalDraft = refined
            .preserveWorkflowMetadataFrom(markdown)
            .withExactLocalFastPathSectionsFrom(markdown)
            .sanitizeGeneratedDemoSkillMarkdown(stripEmbeddedEvidence = accepted)
        // The draft is returned for review; this method applies nothing itself.
        return DemoSkillDraftResult(
            markdown = finalDraft,
            refined = accepted && finalDraft != markdown,
            message = if (accepted) {
                "Improvement draft generated with ${completion.providerLabel}. Review before applying."
            } else {
                "The model did not return a usable skill update."
            },
        )
    }

    // Asks the model for a structured fast path, validates it locally and requests one compact repair if needed.
    private suspend fun String.withSynthesizedLocalFastPathPlan(
        trace: DemoTraceSnapshot,
        replayEvidence: DemoReplayEvidence? = null,
        replaceExisting: Boolean = false,
    ): DemoFastPathSynthesisResult {
        // When there are no interactions or snapshots, the draft is returned exactly as given. Its
        // fast path sections are not stripped, unlike the fallbackMarkdownFor paths below.
        if (!trace.hasDemoReplayEvidence()) {
            val diagnostic = DemoFastPathDiagnostic(
                outcome = DemoFastPathOutcome.NotAttempted,
                detail = "The recording contained no replayable UI evidence.",
            )
            return DemoFastPathSynthesisResult(
                markdown = this,
                diagnostic = diagnostic,
            )
        }

        // Evidence, when present, is preferred over the raw trace as the model input.
        val synthesized = try {
            if (replayEvidence == null) {
                modelClient.synthesizeLocalFastPathPlan(trace, this).content
            } else {
                modelClient.synthesizeLocalFastPathPlan(replayEvidence, this).content
            }
        } catch (error: Throwable) {
            Log.w(TAG, "Demo fast path synthesis failed", error)
            // The detail falls back to the exception class's simple name when the message is null.
            return DemoFastPathSynthesisResult(
                markdown = fallbackMarkdownFor(replaceExisting),
                diagnostic = DemoFastPathDiagnostic(
                    outcome = DemoFastPathOutcome.SynthesisFailed,
                    detail = error.message ?: error.javaClass.simpleName,
                ),
            )
        }
        // The plan is empty for NO_FAST_PATH replies, for replies with neither a fast path heading
        // nor a bare JSON object, and for plans that fail the runnable check.
        val plan = synthesized.cleanLocalFastPathPlanSection()
        if (plan.isBlank()) {
            // reason is non-null for any NO_FAST_PATH reply, even one without text, which
            // separates a deliberate decline from a malformed reply.
            val reason = synthesized.noFastPathReasonOrNull()
            val explicitlyUnsafe = reason != null
            if (explicitlyUnsafe) {
                Log.i(TAG, "Demo fast path synthesis returned no reliable candidate.")
            } else {
                Log.w(TAG, "Demo fast path synthesis returned no runnable plan.")
            }
            return DemoFastPathSynthesisResult(
                markdown = fallbackMarkdownFor(replaceExisting),
                diagnostic = DemoFastPathDiagnostic(
                    outcome = if (explicitlyUnsafe) {
                        DemoFastPathOutcome.ModelDeclined
                    } else {
                        DemoFastPathOutcome.InvalidResponse
                    },
                    detail = if (explicitlyUnsafe) {
                        // A bare NO_FAST_PATH gives an empty reason, which is replaced by the
                        // default text.
                        reason.orEmpty().ifBlank {
                            "The synthesis model returned NO_FAST_PATH without a reason."
                        }
                    } else {
                        "The synthesis response did not contain a supported structured fast path."
                    },
                    candidatePreview = synthesized,
                ),
            )
        }

        // The same evidence is used for the first validation, the repair request and the second
        // validation.
        val evidence = replayEvidence ?: prepareReplayEvidence(trace)
        // Validation compares the candidate with the evidence and the current draft; its issues
        // are both logged and sent to the repair request.
        val validation = validateGeneratedLocalFastPath(plan, evidence, this)
        val validPlan = if (validation.isValid) {
            Log.i(TAG, "Demo fast path passed local validation.")
            plan
        } else {
            Log.w(
                TAG,
                "Demo fast path needs compact repair: ${validation.issues.joinToString("; ")}",
            )
            // Exactly one repair request is made. Its result is validated once and is never
            // repaired again.
            val repaired = try {
                modelClient.repairLocalFastPathPlan(
                    evidence = evidence,
                    candidateSection = plan,
                    validationIssues = validation.issues,
                    skillMarkdown = this,
                ).content
            } catch (error: Throwable) {
                Log.w(TAG, "Demo fast path repair failed", error)
                return DemoFastPathSynthesisResult(
                    markdown = fallbackMarkdownFor(replaceExisting),
                    diagnostic = DemoFastPathDiagnostic(
                        outcome = DemoFastPathOutcome.RepairFailed,
                        detail = error.message ?: error.javaClass.simpleName,
                        validationIssues = validation.issues,
                        candidatePreview = plan,
                    ),
                )
            }
            val repairedPlan = repaired.cleanLocalFastPathPlanSection()
            if (repairedPlan.isBlank()) {
                Log.w(TAG, "Demo fast path repair returned no runnable plan.")
                // The reason is read from the raw repair reply, since cleaning discards
                // NO_FAST_PATH replies as empty.
                val reason = repaired.noFastPathReasonOrNull()
                return DemoFastPathSynthesisResult(
                    markdown = fallbackMarkdownFor(replaceExisting),
                    diagnostic = DemoFastPathDiagnostic(
                        outcome = DemoFastPathOutcome.RepairDeclined,
                        detail = if (reason != null) {
                            reason.ifBlank {
                                "The repair model returned NO_FAST_PATH without a reason."
                            }
                        } else {
                            "The repair response did not contain a supported structured fast path."
                        },
                        validationIssues = validation.issues,
                        candidatePreview = buildString {
                            // The preview holds the rejected first candidate, a label, and then
                            // the raw repair reply, so both rounds can be inspected.
                            append(plan)
                            append("\n\nRepair response:\n")
                            append(repaired)
                        },
                    ),
                )
            }
            // Failing this second validation ends synthesis with ValidationFailed, keeping the
            // repaired candidate as the preview.
            val repairedValidation = validateGeneratedLocalFastPath(repairedPlan, evidence, this)
            if (!repairedValidation.isValid) {
                Log.w(
                    TAG,
                    "Demo fast path repair did not pass local validation: ${repairedValidation.issues.joinToString("; ")}",
                )
                return DemoFastPathSynthesisResult(
                    markdown = fallbackMarkdownFor(replaceExisting),
                    diagnostic = DemoFastPathDiagnostic(
                        outcome = DemoFastPathOutcome.ValidationFailed,
                        detail = "The repaired candidate did not pass deterministic local validation.",
                        validationIssues = repairedValidation.issues,
                        candidatePreview = repairedPlan,
                    ),
                )
            }
            repairedPlan
        }

        // The plan replaces the first fast path section and removes any others, or is appended
        // when none exists. The title metadata is then updated and a Suggested Fast Path preview
        // that points at a structured plan is dropped only if no runnable plan remains.
        val markdown = replaceLocalFastPathSections(
            replacement = validPlan,
        ).withFastPathMetadataForGenericDemo().withoutOrphanedStructuredFastPathPreview()
        // The outcome depends on the first validation. GeneratedAfterRepair keeps the first-round
        // issues that caused the repair.
        return DemoFastPathSynthesisResult(
            markdown = markdown,
            diagnostic = if (validation.isValid) {
                DemoFastPathDiagnostic(
                    outcome = DemoFastPathOutcome.Generated,
                    detail = "The initial structured candidate passed local validation.",
                )
            } else {
                DemoFastPathDiagnostic(
                    outcome = DemoFastPathOutcome.GeneratedAfterRepair,
                    detail = "The initial candidate needed repair and the repaired candidate passed local validation.",
                    validationIssues = validation.issues,
                )
            },
        )
    }

    // Keeps the existing fast path sections when replacing, otherwise strips them.
    private fun String.fallbackMarkdownFor(replaceExisting: Boolean): String =
        if (replaceExisting) {
            this.withoutOrphanedStructuredFastPathPreview()
        } else {
            // An empty replacement deletes every fast path section. Any Suggested Fast Path
            // section that refers to the structured plan then counts as orphaned and is removed.
            replaceLocalFastPathSections(
                replacement = "",
            ).withoutOrphanedStructuredFastPathPreview()
        }

    private companion object {
        /**
         * Log tag shared by every warning and info message in this class.
         */
        const val TAG = "DemoSkillDraftRefiner"
    }
}

/**
 * Both the runnable check and normalization compare a plan's schema version against this exact
 * string.
 */
private const val LOCAL_FAST_PATH_SCHEMA_VERSION = "dalravex.local_fast_path.v1"

/**
 * Compared after trimming and lowercasing, so a heading or name matches regardless of case.
 */
private val GENERIC_DEMO_NAMES = setOf(
    "recorded android demo",
    "recorded android app workflow",
    "recorded android workflow",
)

/**
 * The last entry also appears among the names, so a body line with that text is treated as a
 * generic description.
 */
private val GENERIC_DEMO_DESCRIPTIONS = setOf(
    "app-local skill draft generated from a recorded phone demonstration.",
    "reusable guidance generated from an app-local accessibility demonstration.",
    "recorded android app workflow",
)

/**
 * Consulted only by isConcreteDemoGoal, in addition to the name and description sets.
 */
private val GENERIC_DEMO_GOALS = setOf(
    "recorded android app workflow",
    "recorded android workflow",
    "app-local android workflow",
)

/**
 * Titles are lowercase because sectionTitle lowercases headings before they are compared with this
 * set.
 */
private val UNIQUE_SKILL_GUIDANCE_SECTIONS = setOf(
    "primary use",
    "when to use",
    "reusable knowledge",
    "how agent uses this skill",
    "app-local demo trace",
    "demo steps",
    "ui transition trace",
    "ui snapshot timeline",
    "suggested fast path",
    "execution guidance",
    "repair guidance",
)

/**
 * Mixed case is allowed here because withoutMarkdownSections lowercases these titles before
 * comparing.
 */
private val GENERATED_DEMO_EVIDENCE_SECTIONS = setOf(
    "App-Local Demo Trace",
    "UI Transition Trace",
    "UI Snapshot Timeline",
    "Final External App State",
    "Terminal External App Evidence",
    "Additional Demo Evidence",
)

/**
 * Bounds the diagnostic and then the whole evidence; a null receiver returns null without building
 * anything.
 */
internal fun DemoReplayEvidence?.withFastPathDiagnostic(
    diagnostic: DemoFastPathDiagnostic,
): DemoReplayEvidence? = this?.copy(
    fastPathDiagnostic = diagnostic.bounded(),
)?.bounded()

/**
 * Only the first 18 events are listed as steps, while the captured line reports the full event and
 * frame counts.
 */
internal fun String.withAdditionalDemoEvidence(trace: DemoTraceSnapshot): String {
    val actions = trace.events.take(18).mapIndexed { index, event ->
        val label = event.label.ifBlank { event.className.substringAfterLast('.').ifBlank { "unlabeled control" } }
        val point = event.point?.let { "${it.x}, ${it.y}]" }.orEmpty()
        val resourceId = event.resourceId.takeIf { it.isNotBlank() }?.let { " (`$it`)" }.orEmpty()
        "${index + 1}. ${event.type.displayName} `$label`$point$resourceId"
    }
    val workflowPackages = trace.workflowPackages()
    val section = buildString {
        appendLine("## Additional Demo Evidence")
        appendLine()
        // A trace that was never stopped is stamped with the current time instead.
        append("- recordedAt: ").append(trace.stoppedAt ?: System.currentTimeMillis())
        appendLine()
        if (trace.goal.isNotBlank()) {
            append("- goal: ").append(trace.goal)
            appendLine()
        }
        trace.primaryPackage()?.let {
            append("- primary package: `").append(it).append('`')
            appendLine()
        }
        if (workflowPackages.isNotEmpty()) {
            append("- workflow packages: ")
                .append(workflowPackages.joinToString(" -> ") { "`$it`" })
            appendLine()
        }
        append("- captured: ").append(trace.events.size).append(" events, ")
            .append(trace.uiSnapshots.size).append(" timeline frames")
        appendLine()
        appendLine()
        if (actions.isEmpty()) {
            appendLine("- No reusable steps were captured.")
        } else {
            actions.forEach {
                append("- ").append(it)
                appendLine()
            }
        }
    }.trim()
    // The section is appended after one blank line and existing sections are untouched, so each
    // merged demo adds another section with the same heading.
    return trimEnd() + "\n\n" + section
}

/**
 * Leaves the markdown unchanged when the trace names no packages. The primary package falls back
 * to the first workflow package.
 */
internal fun String.withDemoWorkflowMetadata(trace: DemoTraceSnapshot): String {
    val packages = trace.workflowPackages()
    if (packages.isEmpty()) return this
    return withWorkflowMetadata(
        primaryPackage = trace.primaryPackage() ?: packages.first(),
        packages = packages,
    )
}

/**
 * Packages from the original frontmatter come first and the trace's packages follow, with
 * duplicates dropped. For example, original [a] and trace [a, b] give [a, b] and scope "scenario".
 */
fun String.withMergedDemoWorkflowMetadata(
    original: String,
    trace: DemoTraceSnapshot,
): String {
    val packages = (
        workflowPackagesFromFrontmatter(original) +
            trace.workflowPackages()
    ).distinct()
    if (packages.isEmpty()) return this
    return withWorkflowMetadata(
        primaryPackage = frontmatterValue(original, "appPackage")
            ?: frontmatterValue(original, "app_package")
            ?: trace.primaryPackage()
            ?: packages.first(),
        packages = packages,
        scope = if (packages.size > 1) {
            "scenario"
        } else {
            // A single-package merge keeps the original scope, or defaults to "app" when none is
            // set.
            frontmatterValue(original, "scope") ?: "app"
        },
    )
}

/**
 * Unlike the merged variant, an explicit scope in the original wins even when several packages are
 * listed.
 */
internal fun String.preserveWorkflowMetadataFrom(original: String): String {
    val packages = workflowPackagesFromFrontmatter(original)
    if (packages.isEmpty()) return this
    return withWorkflowMetadata(
        primaryPackage = frontmatterValue(original, "appPackage")
            ?: frontmatterValue(original, "app_package")
            ?: packages.first(),
        packages = packages,
        scope = frontmatterValue(original, "scope")
            ?: if (packages.size > 1) "scenario" else "app",
    )
}

/**
 * Needs real frontmatter. It removes the snake_case keys, then writes scope, appPackage and
 * appPackages on one line each, with the list joined as "[a, b]". The result is trimmed, so a
 * trailing newline is lost.
 */
private fun String.withWorkflowMetadata(
    primaryPackage: String,
    packages: List<String>,
    scope: String = if (packages.size > 1) "scenario" else "app",
): String {
    val lines = lines().toMutableList()
    // Markdown whose first line is not "---", or that has no closing marker, is returned
    // unchanged.
    if (lines.firstOrNull()?.trim() != "---" || frontmatterEndIndex(lines) <= 0) return this
    removeFrontmatterField(lines, "app_package")
    removeFrontmatterField(lines, "app_packages")
    upsertFrontmatterField(lines, "scope", scope)
    upsertFrontmatterField(lines, "appPackage", primaryPackage)
    upsertFrontmatterField(lines, "appPackages", packages.joinToString(prefix = "[", postfix = "]"))
    return lines.joinToString("\n").trim()
}

/**
 * The camelCase list wins over the snake_case one, and the primary package is added only if the
 * list lacks it.
 */
private fun workflowPackagesFromFrontmatter(markdown: String): List<String> {
    val explicit = frontmatterListValues(markdown, "appPackages")
        .ifEmpty { frontmatterListValues(markdown, "app_packages") }
    val primary = frontmatterValue(markdown, "appPackage")
        ?: frontmatterValue(markdown, "app_package")
    return (explicit + listOfNotNull(primary)).distinct()
}

/**
 * Reads only the key's first line, takes everything after the first colon and trims it; quotes are
 * kept as written. A blank value gives null.
 */
private fun frontmatterValue(markdown: String, key: String): String? {
    val lines = markdown.lines()
    val range = frontmatterFieldRange(lines, key) ?: return null
    return lines[range.first].substringAfter(':').trim().takeIf { it.isNotBlank() }
}

/**
 * Acts only when a runnable plan with a non-generic title exists; otherwise it returns the
 * markdown unchanged.
 */
fun String.withFastPathMetadataForGenericDemo(): String {
    val metadata = runnableFastPathMetadata() ?: return this
    return withFastPathMetadataForGenericDemo(metadata.title, metadata.description)
}

/**
 * Marks the draft's frontmatter with status draft and source demo, replacing any existing values;
 * markdown without frontmatter is returned as is.
 */
fun String.withRecordedDemoDraftMetadata(): String {
    val lines = lines().toMutableList()
    if (lines.firstOrNull()?.trim() != "---" || frontmatterEndIndex(lines) <= 0) return this
    upsertFrontmatterField(lines, "status", "draft")
    upsertFrontmatterField(lines, "source", "demo")
    return lines.joinToString("\n").trim()
}

/**
 * Keeps the first occurrence of each listed guidance section and drops later ones, together with
 * their "### " subsections, up to the next "## " heading. Titles compare in lowercase, so "Demo
 * Steps" and "demo steps" count as duplicates.
 */
fun String.deduplicateSkillGuidanceSections(): String {
    val output = mutableListOf<String>()
    val seen = mutableSetOf<String>()
    val lines = lines()
    var index = 0
    while (index < lines.size) {
        val title = sectionTitle(lines[index])
        if (title != null && title in UNIQUE_SKILL_GUIDANCE_SECTIONS) {
            if (!seen.add(title)) {
                index += 1
                while (index < lines.size && !lines[index].trim().startsWith("## ")) index += 1
                continue
            }
        }
        output += lines[index]
        index += 1
    }
    return output.joinToString("\n").trim()
}

/**
 * Changes nothing unless the current name is generic and the offered title is neither blank nor
 * generic.
 */
fun String.withFastPathMetadataForGenericDemo(
    title: String,
    description: String,
): String {
    val currentName = frontmatterValue(this, "name").orEmpty()
    if (!isGenericDemoName(currentName)) return this
    if (title.isBlank() || isGenericDemoName(title)) return this
    val currentDescription = frontmatterValue(this, "description").orEmpty()
    val lines = lines().toMutableList()
    if (lines.firstOrNull()?.trim() != "---" || frontmatterEndIndex(lines) <= 0) return this
    // Only the first line of each value is used, capped at 80 and 240 characters. A blank
    // description falls back to the title.
    val cleanTitle = title.lineSequence().firstOrNull()?.trim()?.take(80).orEmpty()
    val cleanDescription = description.lineSequence().firstOrNull()?.trim()?.take(240).orEmpty()
        .ifBlank { cleanTitle }
    // The name is written as a double-quoted YAML scalar so that colons or quotes in the title
    // stay valid.
    upsertFrontmatterField(lines, "name", cleanTitle.quoteDemoYamlScalar())
    // A description the author made concrete is left alone; only a generic one is replaced.
    if (isGenericDemoDescription(currentDescription)) {
        upsertFrontmatterField(lines, "description", cleanDescription.quoteDemoYamlScalar())
    }
    val frontmatterEnd = frontmatterEndIndex(lines)
    // Only the first top-level heading after the frontmatter is considered.
    val headingIndex = lines.indices.firstOrNull { index ->
        index > frontmatterEnd &&
            lines[index].trimStart().startsWith("# ")
    }
    // The heading is rewritten only if its text is itself a generic demo name.
    if (headingIndex != null && isGenericDemoName(lines[headingIndex].trim().removePrefix("# "))) {
        lines[headingIndex] = "# $cleanTitle"
    }
    // Every line after the frontmatter that equals a generic description, ignoring case and
    // surrounding whitespace, becomes the new description.
    lines.indices
        .filter { it > frontmatterEnd && isGenericDemoDescription(lines[it].trim()) }
        .forEach { lines[it] = cleanDescription }
    return lines.joinToString("\n").trim()
}

/**
 * Takes the first JSON block that parses and has a non-generic title, reading "title" and then
 * "name". Blocks that fail to parse are skipped.
 */
private fun String.runnableFastPathMetadata(): FastPathSkillMetadata? {
    if (!hasRunnableLocalFastPathPlan()) return null
    return localFastPathJsonBlocks(this)
        .firstNotNullOfOrNull { raw ->
            val plan = runCatching { JSONObject(raw) }.getOrNull() ?: return@firstNotNullOfOrNull null
            val title = plan.optString("title")
                .ifBlank { plan.optString("name") }
                .lineSequence().firstOrNull()?.trim()?.take(80).orEmpty()
            if (title.isBlank() || isGenericDemoName(title)) return@firstNotNullOfOrNull null
            val description = plan.optString("description")
                .lineSequence().firstOrNull()?.trim()?.take(240).orEmpty()
                .ifBlank { title }
            FastPathSkillMetadata(title = title, description = description)
        }
}

private fun isGenericDemoName(value: String): Boolean {
    return value.trim().lowercase() in GENERIC_DEMO_NAMES
}

private fun isGenericDemoDescription(value: String): Boolean {
    return value.trim().lowercase() in GENERIC_DEMO_DESCRIPTIONS
}

/**
 * Tries the Primary Use text, then the description, then the name. Each is whitespace-collapsed
 * and capped at 320 characters, and the first concrete one wins.
 */
fun String.inferredDemoSkillGoal(): String? {
    return sequenceOf(
        firstMarkdownSectionContent("Primary Use"),
        frontmatterValue(this, "description"),
        frontmatterValue(this, "name"),
    )
        .mapNotNull { candidate ->
            candidate
                ?.replace(Regex("\\s+"), " ")
                ?.trim()
                ?.take(320)
                ?.takeIf { it.isConcreteDemoGoal() }
        }
        .firstOrNull()
}

/**
 * Returns the first non-blank line under the section with a leading "-" removed, skipping lines
 * that start with "#". For example, "- Send a note" gives "Send a note".
 */
private fun String.firstMarkdownSectionContent(title: String): String? {
    val lines = lines()
    val start = lines.indexOfFirst { it.trim().equals("## $title", ignoreCase = true) }
    if (start < 0) return null
    return lines.drop(start + 1)
        .takeWhile { !it.trimStart().startsWith("## ") }
        .map { it.trim().removePrefix("-").trim() }
        .firstOrNull { it.isNotBlank() && !it.startsWith("#") }
}

/**
 * Rejects blank text and any member of the generic name, description or goal sets after
 * lowercasing.
 */
private fun String.isConcreteDemoGoal(): Boolean {
    val normalized = trim().lowercase()
    return normalized.isNotBlank() &&
        !isGenericDemoName(normalized) &&
        !isGenericDemoDescription(normalized) &&
        normalized !in GENERIC_DEMO_GOALS
}

/**
 * Backslashes are escaped first so the backslashes added for quotes are not doubled. For example,
 * He said "hi" becomes "He said \"hi\"". Line breaks are dropped.
 */
private fun String.quoteDemoYamlScalar(): String {
    val escaped = replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\r", "")
        .replace("\n", "")
    return "\"$escaped\""
}

/**
 * An inline value after the colon is split on separators. Otherwise the "- " items on the field's
 * continuation lines are collected.
 */
private fun frontmatterListValues(markdown: String, key: String): List<String> {
    val lines = markdown.lines()
    val range = frontmatterFieldRange(lines, key) ?: return emptyList()
    val firstValue = lines[range.first].substringAfter(':').trim()
    if (firstValue.isNotBlank()) return firstValue.splitFrontmatterList()
    return lines.subList(range.first + 1, range.last + 1)
        .map { it.trim() }
        .filter { it.startsWith("- ") }
        .map { it.drop(2).trim() }
        .filter { it.isNotBlank() }
}

/**
 * Comma, semicolon and pipe all act as separators, and blank items are removed.
 */
private fun String.splitFrontmatterList(): List<String> {
    return trim()
        .split(',', ';', '|')
        .map { it.trim() }
        .filter { it.isNotBlank() }
}

/**
 * Returns the first "---" line after the opening line, or -1. It does not check the opening line
 * itself; callers do.
 */
private fun frontmatterEndIndex(lines: List<String>): Int {
    return lines.indices
        .drop(1)
        .firstOrNull { lines[it].trim() == "---" }
        ?: -1
}

/**
 * The key line must be unindented and have exactly the key before its first colon. For
 * ["---","appPackages:","  - a","  - b","scope: app","---"], the key appPackages gives 1 until 4.
 */
private fun frontmatterFieldRange(lines: List<String>, key: String): IntRange? {
    if (lines.firstOrNull()?.trim() != "---") return null
    val end = frontmatterEndIndex(lines)
    if (end <= 0) return null
    val start = (1 until end).firstOrNull { index ->
        val line = lines[index]
        line == line.trimStart() &&
            line.substringBefore(':').trim() == key &&
            line.contains(':')
    } ?: return null
    // Blank, list-item and indented lines belong to the field's value.
    var stop = start + 1
    while (stop < end) {
        val line = lines[stop]
        if (line.trim().isBlank() || line.trim().startsWith("- ") || line.firstOrNull()?.isWhitespace() == true) {
            stop += 1
        } else {
            break
        }
    }
    return start until stop
}

/**
 * Loops because a key may occur more than once; each removal shifts the indices, so the range is
 * recomputed every time.
 */
private fun removeFrontmatterField(lines: MutableList<String>, key: String) {
    while (true) {
        val range = frontmatterFieldRange(lines, key) ?: return
        lines.subList(range.first, range.last + 1).clear()
    }
}

private fun upsertFrontmatterField(lines: MutableList<String>, key: String, value: String) {
    // Re-insert at the position of the earliest removed occurrence, or before the closing marker.
    var firstMatchIndex: Int? = null
    // Every occurrence, including its continuation lines, is removed and the new value is written
    // as one inline line.
    while (true) {
        val range = frontmatterFieldRange(lines, key) ?: break
        firstMatchIndex = firstMatchIndex?.let { minOf(it, range.first) } ?: range.first
        lines.subList(range.first, range.last + 1).clear()
    }
    val end = frontmatterEndIndex(lines)
    // Since only lines at or after firstMatchIndex were removed, that index still points where the
    // first old entry began.
    if (end > 0) lines.add(minOf(firstMatchIndex ?: end, end), "$key: $value")
}

/**
 * Drops any preface before the first "---", for example a sentence such as "Here is the skill:",
 * before checking the shape.
 */
internal fun String.cleanSkillMarkdown(fallback: String): String {
    val unwrapped = unwrapOuterCodeFence()
    val start = unwrapped.indexOf("---")
    val cleaned = if (start >= 0) unwrapped.substring(start).trim() else unwrapped
    return if (looksLikeSkillMarkdown(cleaned)) {
        // An accepted reply gets missing replay sections back from the fallback, a normalized fast
        // path section, deduplicated guidance, and orphan preview cleanup.
        cleaned.preserveLocalReplaySectionsFrom(fallback).normalizeLocalFastPathPlanSection()
            .deduplicateSkillGuidanceSections()
            .withoutOrphanedStructuredFastPathPreview()
    } else {
        fallback
    }
}

/**
 * Passing false keeps every section and only redacts and trims. The default true also removes the
 * generated evidence sections.
 */
fun String.sanitizeGeneratedDemoSkillMarkdown(
    stripEmbeddedEvidence: Boolean = true,
): String {
    val normalized = redactDemoPromptAccountIdentity()
    if (!stripEmbeddedEvidence) return normalized.trim()
    return normalized.withoutMarkdownSections(GENERATED_DEMO_EVIDENCE_SECTIONS)
}

/**
 * Removes each listed section from its "## " heading to the next one, case-insensitively; "### "
 * subsections inside it go too.
 */
private fun String.withoutMarkdownSections(titles: Set<String>): String {
    val normalizedTitles = titles.map { it.lowercase() }.toSet()
    val output = mutableListOf<String>()
    val lines = lines()
    var index = 0
    while (index < lines.size) {
        val title = sectionTitle(lines[index])
        if (title != null && title in normalizedTitles) {
            index += 1
            while (index < lines.size && !lines[index].trim().startsWith("## ")) index += 1
            continue
        }
        output += lines[index]
        index += 1
    }
    return output.joinToString("\n").trim()
}

/**
 * Only level-two headings count; "### Title" and "#Title" give null.
 */
private fun sectionTitle(line: String): String? {
    val trimmed = line.trim()
    if (!trimmed.startsWith("## ")) return null
    return trimmed.removePrefix("## ").trim().lowercase()
}

/**
 * Heuristic check: at least 160 characters, a frontmatter start or a heading, a name: field, a
 * "##" section, and either Demo Steps or Execution Guidance text.
 */
private fun looksLikeSkillMarkdown(markdown: String): Boolean {
    val lower = markdown.lowercase()
    return markdown.length >= 160 &&
        (markdown.startsWith("---") || markdown.contains("# ")) &&
        markdown.contains("name:") &&
        markdown.contains("##") &&
        (lower.contains("demo steps") || lower.contains("execution guidance"))
}

/**
 * The plural heading is checked before the singular one, and a bare JSON object is wrapped as a
 * singular section. Everything from the heading onward is passed to normalization, which keeps
 * only the JSON blocks.
 */
fun String.cleanLocalFastPathPlanSection(): String {
    val cleaned = unwrapOuterCodeFence()
    if (cleaned.noFastPathReasonOrNull() != null) return ""
    val rawSection = when {
        cleaned.contains("## Local Fast Paths", ignoreCase = true) ->
            cleaned.substring(cleaned.indexOf("## Local Fast Paths", ignoreCase = true)).trim()
        cleaned.contains("## Local Fast Path Plan", ignoreCase = true) ->
            cleaned.substring(cleaned.indexOf("## Local Fast Path Plan", ignoreCase = true)).trim()
        cleaned.startsWith("{") -> ("## Local Fast Path Plan\n\n```json\n" + cleaned + "\n```").trim()
        else -> ""
    }
    val normalized = rawSection.normalizeLocalFastPathPlanSection()
    return normalized.takeIf { it.hasRunnableLocalFastPathPlan() }.orEmpty()
}

/**
 * The whole unwrapped reply must be NO_FAST_PATH, optionally followed by a colon and a reason,
 * matched case-insensitively with the reason allowed to span lines. "NO_FAST_PATH: anchors
 * ambiguous" gives "anchors ambiguous", and a bare token gives "".
 */
fun String.noFastPathReasonOrNull(): String? {
    val match = Regex("""(?is)^NO_FAST_PATH(?:\s*:\s*(.*))?$""")
        .matchEntire(unwrapOuterCodeFence())
        ?: return null
    return match.groupValues.getOrNull(1)?.trim().orEmpty()
}

/**
 * Removes one outer fence only. The first line must be ``` alone or with markdown, md or json, and
 * the last "\n```" must have only whitespace after it; otherwise the trimmed text is returned.
 */
fun String.unwrapOuterCodeFence(): String {
    var current = trim()
    val opening = Regex("""```(?:markdown|md|json)?""", RegexOption.IGNORE_CASE)
    val firstLineBreak = current.indexOf('\n')
    if (firstLineBreak >= 0 && opening.matches(current.substring(0, firstLineBreak).trimEnd(' ', '\t', '\r'))) {
        val closing = current.lastIndexOf("\n```")
        if (closing > firstLineBreak && current.substring(closing + 4).isBlank()) {
            current = current.substring(firstLineBreak + 1, closing).trim()
        }
    }
    return current
}

/**
 * The first fast path section of either heading is replaced and later ones are dropped. With none
 * present, the replacement is appended after a blank line. The result always ends with one
 * newline.
 */
fun String.replaceLocalFastPathSections(replacement: String): String {
    val lines = lines()
    val output = mutableListOf<String>()
    var index = 0
    var inserted = false
    while (index < lines.size) {
        val current = lines[index].trim()
        if (current.equals("## Local Fast Path Plan", ignoreCase = true) ||
            current.equals("## Local Fast Paths", ignoreCase = true)
        ) {
            if (!inserted) {
                output += replacement.trim().lines()
                inserted = true
            }
            index += 1
            while (index < lines.size && !lines[index].trim().startsWith("## ")) index += 1
            continue
        }
        output += lines[index]
        index += 1
    }
    if (!inserted) {
        if (output.lastOrNull()?.isNotBlank() == true) output += ""
        output += replacement.trim().lines()
    }
    return output.joinToString("\n").trim() + "\n"
}

/**
 * The source's runnable plan, or an empty string, replaces every fast path section, so the
 * receiver ends up with exactly the source's plan.
 */
fun String.withExactLocalFastPathSectionsFrom(source: String): String {
    val section = source.normalizedLocalFastPathPlanSection()
        .takeIf { it.hasRunnableLocalFastPathPlan() }
        .orEmpty()
    return replaceLocalFastPathSections(section).withoutOrphanedStructuredFastPathPreview()
}

/**
 * Runs only when no runnable plan exists. It drops Suggested Fast Path sections that mention the
 * structured plan or the title/body inputs, and keeps the other sections.
 */
internal fun String.withoutOrphanedStructuredFastPathPreview(): String {
    if (hasRunnableLocalFastPathPlan()) return this
    val output = mutableListOf<String>()
    val lines = lines()
    var index = 0
    while (index < lines.size) {
        if (lines[index].trim().equals("## Suggested Fast Path", ignoreCase = true)) {
            val end = (index + 1 until lines.size)
                .firstOrNull { lines[it].trim().startsWith("## ") }
                ?: lines.size
            val block = lines.subList(index, end)
            val text = block.joinToString("\n")
            if (!text.contains("structured Local Fast Path Plan", ignoreCase = true) &&
                !text.contains("provided title/body inputs", ignoreCase = true)
            ) {
                output += block
            }
            index = end
            continue
        }
        output += lines[index]
        index += 1
    }
    return output.joinToString("\n").trim()
}

/**
 * True if any snapshot text is non-blank, or any event is an interaction or content change, or
 * carries before or after UI data.
 */
internal fun DemoTraceSnapshot.hasDemoReplayEvidence(): Boolean {
    return uiSnapshots.any { it.uiSnapshot.isNotBlank() } || events.any { event ->
        event.type == DemoTraceEventType.ViewClicked ||
            event.type == DemoTraceEventType.ViewLongClicked ||
            event.type == DemoTraceEventType.ViewSelected ||
            event.type == DemoTraceEventType.ViewTextChanged ||
            event.type == DemoTraceEventType.ViewScrolled ||
            event.type == DemoTraceEventType.WindowContentChanged ||
            event.beforeUiSnapshot.isNotBlank() ||
            event.afterUiSnapshot.isNotBlank() ||
            event.afterUiSamples.isNotEmpty()
    }
}

/**
 * A block counts if it parses, its schema version matches (camelCase read first, snake_case as
 * fallback), navigation precedes the first typed parameter, and at least one step is concrete.
 * Parse errors count as false.
 */
private fun String.hasRunnableLocalFastPathPlan(): Boolean {
    return localFastPathJsonBlocks(this).any { raw ->
        runCatching {
            val plan = JSONObject(raw)
            val schemaVersion = plan.optString("schemaVersion", plan.optString("schema_version"))
            if (schemaVersion != LOCAL_FAST_PATH_SCHEMA_VERSION) return@runCatching false
            val anchors = plan.optJSONObject("anchors") ?: JSONObject()
            val steps = plan.optJSONArray("steps") ?: JSONArray()
            steps.hasNavigationBeforeFirstTypeParameter(anchors) && (0 until steps.length()).any { index ->
                steps.optJSONObject(index)?.isConcreteReplayStep(anchors) == true
            }
        }.getOrDefault(false)
    }
}

/**
 * Returns at the first type_parameter whether a navigating step came before it; with no
 * type_parameter it returns true. For example, [tap_text "Title", type_parameter] gives false,
 * because tapping "Title" looks like focusing a field.
 */
internal fun JSONArray.hasNavigationBeforeFirstTypeParameter(anchors: JSONObject): Boolean {
    val steps = (0 until length()).mapNotNull { optJSONObject(it) }
    var navigated = false
    steps.forEach { step ->
        when (step.replayActionName()) {
            "type_parameter" -> return navigated
            "tap_anchor" -> if (!step.isLikelyTextInputFocusStep(anchors)) navigated = true
            "tap_text" -> if (!step.isLikelyTextInputFocusStep(anchors)) navigated = true
            "press", "scroll", "press_until" -> navigated = true
        }
    }
    return true
}

/**
 * A tap_anchor counts as focusing a field if its anchor has role focus or an EditText class name.
 * Otherwise, the tap's text or the anchor's first text hint is checked against input-field labels.
 */
private fun JSONObject.isLikelyTextInputFocusStep(anchors: JSONObject): Boolean {
    val textHint = when (replayActionName()) {
        "tap_anchor" -> {
            val anchorName = optString("anchor").trim().ifBlank { optString("name").trim() }
            val anchor = anchors.optJSONObject(anchorName)
            if (anchor?.optString("role").equals("focus", ignoreCase = true) ||
                anchor?.optString("className").orEmpty().contains("EditText", ignoreCase = true)
            ) {
                return true
            }
            anchor?.anchorTextHint().orEmpty()
        }
        "tap_text" -> optString("text")
        else -> ""
    }
    return isLikelyInputFieldLabel(textHint)
}

/**
 * Reads "action" and falls back to "type", lowercased so that case variants match.
 */
private fun JSONObject.replayActionName(): String {
    return optString("action").ifBlank { optString("type") }.trim().lowercase()
}

private fun JSONObject.anchorTextHint(): String {
    return anchorTextHints().firstOrNull().orEmpty()
}

/**
 * Collects hints from all listed keys in order, accepting either arrays or single strings, with
 * blanks and duplicates removed.
 */
private fun JSONObject.anchorTextHints(): List<String> {
    return listOf(
        "texts",
        "text",
        "textOrDescriptionAny",
        "text_or_description_any",
        "visibleAny",
        "visible_any",
        "contentDescription",
        "content_description",
    ).flatMap { key ->
        optJSONArray(key)?.let { array ->
            (0 until array.length()).map { index -> array.optString(index).trim() }
        } ?: listOf(optString(key).trim())
    }
        .filter { it.isNotBlank() }
        .distinct()
}

/**
 * Collects parameter names in the same way as anchorTextHints, from camelCase and snake_case keys.
 */
private fun JSONObject.anchorParameterNames(): List<String> {
    return listOf(
        "textFromParameter",
        "text_from_parameter",
        "textFromParameters",
        "text_from_parameters",
        "parameterText",
        "parameter_text",
    ).flatMap { key ->
        optJSONArray(key)?.let { array ->
            (0 until array.length()).map { index -> array.optString(index).trim() }
        } ?: listOf(optString(key).trim())
    }
        .filter { it.isNotBlank() }
        .distinct()
}

/**
 * Lowercases, collapses spaces and trims colons, asterisks and spaces. For example, "Enter title:"
 * becomes "enter title", which matches the "enter " prefix.
 */
private fun isLikelyInputFieldLabel(value: String): Boolean {
    val normalized = value.trim().lowercase()
        .replace(Regex("\\s+"), " ")
        .trim(':', '*', ' ')
    if (normalized.isBlank()) return false
    return normalized in setOf("note", "title", "subject", "body", "content", "description", "message", "comment") ||
        normalized.endsWith(" field") ||
        normalized.endsWith(" input") ||
        normalized.startsWith("enter ") ||
        normalized.startsWith("write ") ||
        normalized.startsWith("type ")
}

/**
 * Uses exact section headings first. If none match, it takes the text from a singular heading
 * found anywhere up to the next "\n## ". Fenced block contents are then extracted and
 * deduplicated.
 */
private fun localFastPathJsonBlocks(markdown: String): List<String> {
    val sections = listOf("Local Fast Paths", "Local Fast Path Plan")
        .map { markdown.sectionMarkdown(it) }
        .filter { it.isNotBlank() }
        .ifEmpty {
            listOfNotNull(
                markdown.indexOf("## Local Fast Path Plan", ignoreCase = true)
                    .takeIf { it >= 0 }
                    ?.let { markdown.substring(it).substringBefore("\n## ", markdown.substring(it)) },
            )
        }
    return sections
        .asSequence()
        .flatMap { Regex("(?s)```\\s*(?:json)?\\s*\\n?(.*?)\\n?```").findAll(it) }
        .map { it.groupValues[1].trim() }
        .filter { it.isNotBlank() }
        .distinct()
        .toList()
}

/**
 * Leaves the markdown unchanged when it has no fast path section, or when that section holds no
 * plan with an acceptable schema.
 */
private fun String.normalizeLocalFastPathPlanSection(): String {
    val section = sectionMarkdown("Local Fast Paths").ifBlank {
        sectionMarkdown("Local Fast Path Plan")
    }
        .ifBlank {
            // Used when the heading text appears only inline rather than on its own line; the
            // whole string is then scanned for blocks.
            takeIf { it.contains("## Local Fast Path Plan", ignoreCase = true) }.orEmpty()
        }
        .takeIf { it.isNotBlank() }
    if (section == null) return this
    val normalized = section.normalizedLocalFastPathPlanSection()
    return if (normalized.isBlank()) this else replaceLocalFastPathSections(normalized)
}

/**
 * Plans with a blank schema version are given the current version, plans with another version are
 * dropped, and parse failures are skipped. One plan makes a singular section; several make "Local
 * Fast Paths" with one "###" subsection per plan.
 */
private fun String.normalizedLocalFastPathPlanSection(): String {
    val plans = localFastPathJsonBlocks(this).mapNotNull {
        runCatching {
            val plan = JSONObject(it)
            val schemaVersion = plan.optString("schemaVersion", plan.optString("schema_version"))
            when {
                schemaVersion.isBlank() -> {
                    plan.put("schemaVersion", LOCAL_FAST_PATH_SCHEMA_VERSION)
                    plan
                }
                schemaVersion == LOCAL_FAST_PATH_SCHEMA_VERSION -> {
                    // A plan with only the snake_case key also gets a camelCase key with the same
                    // value; the snake_case key stays.
                    if (plan.optString("schemaVersion").isBlank()) {
                        plan.put("schemaVersion", schemaVersion)
                    }
                    plan
                }
                else -> null
            }
        }.getOrNull()
    }

    if (plans.isEmpty()) return ""
    if (plans.size == 1) {
        return buildString {
            appendLine("## Local Fast Path Plan")
            appendLine()
            appendLine("```json")
            append(plans.first().toString(2)).append("\n```")
        }.trim()
    }

    return buildString {
        appendLine("## Local Fast Paths")
        appendLine()
        // Each subsection title is the plan's title, name or description, falling back to "Fast
        // Path N" with N starting at 1.
        plans.forEachIndexed { index, plan ->
            val title = plan.optString("title")
                .ifBlank { plan.optString("name") }
                .ifBlank { plan.optString("description") }
                .ifBlank { "Fast Path ${index + 1}" }
            append("### $title").append("\n\n```json\n")
            append(plan.toString(2)).append("\n```\n\n")
        }
    }.trim()
}

/**
 * A press_until step needs a non-blank target text field or a non-empty list of alternative
 * targets.
 */
private fun JSONObject.hasPressUntilTarget(): Boolean {
    return listOf("target", "query", "text", "untilTarget", "until_target", "untilText", "until_text")
        .any { optString(it).isNotBlank() } ||
        listOf("alternatives", "alternateTargets", "alternate_targets")
            .any { key -> (optJSONArray(key)?.length() ?: 0) > 0 }
}

/**
 * Each section is copied from the fallback only when the receiver lacks that heading. The fast
 * path is copied only when the fallback's plan is runnable and the receiver has none.
 */
internal fun String.preserveLocalReplaySectionsFrom(fallback: String): String {
    val sections = listOf(
        fallback.sectionMarkdown("UI Transition Trace")
            .takeIf { it.isNotBlank() && !contains("## UI Transition Trace", ignoreCase = true) }
            .orEmpty(),
        fallback.sectionMarkdown("UI Snapshot Timeline")
            .takeIf { it.isNotBlank() && !contains("## UI Snapshot Timeline", ignoreCase = true) }
            .orEmpty(),
        fallback.normalizedLocalFastPathPlanSection()
            .takeIf {
                it.isNotBlank() && it.hasRunnableLocalFastPathPlan() && !hasRunnableLocalFastPathPlan()
            }
            .orEmpty(),
        fallback.sectionMarkdown("Suggested Fast Path")
            .takeIf { it.isNotBlank() && !contains("## Suggested Fast Path", ignoreCase = true) }
            .orEmpty(),
    ).filter { it.isNotBlank() }
    if (sections.isEmpty()) return this
    val combined = sections.joinToString("\n\n")
    val lines = lines()
    val executionIndex = lines.indexOfFirst { it.trim().equals("## Execution Guidance", ignoreCase = true) }
    // Without an Execution Guidance section, the copied sections go at the end after a blank line.
    if (executionIndex < 0) return "${trimEnd()}\n\n$combined\n"
    return (
        lines.take(executionIndex) +
            combined.lines() +
            "" +
            lines.drop(executionIndex)
        ).joinToString("\n").trim() + "\n"
}

/**
 * Returns the first matching "## " section with its heading line, or "" when absent. The match
 * ignores case and surrounding whitespace.
 */
private fun String.sectionMarkdown(title: String): String {
    val lines = lines()
    val start = lines.indexOfFirst { it.trim().equals("## $title", ignoreCase = true) }
    if (start < 0) return ""
    val end = (start + 1 until lines.size)
        .firstOrNull { lines[it].trim().startsWith("## ") }
        ?: lines.size
    return lines.subList(start, end).joinToString("\n").trim()
}

/**
 * Decides whether a step carries enough information to run from the plan alone.
 */
private fun JSONObject.isConcreteReplayStep(anchors: JSONObject): Boolean {
    return when (replayActionName()) {
        "tap_anchor" -> {
            val anchorName = optString("anchor").ifBlank { optString("name") }.trim()
            val anchor = anchors.optJSONObject(anchorName)
            when {
                // A tap_anchor is concrete if its named anchor has coordinates, a fallback point,
                // a resource id, text hints or parameter names, or if the step itself has
                // coordinates, a fallback point or parameter names.
                anchor?.has("x") == true -> true
                anchor?.has("y") == true -> true
                anchor?.optJSONArray("fallbackPt") != null -> true
                anchor?.optJSONArray("fallback_pt") != null -> true
                anchor?.optJSONArray("") != null -> true
                anchor?.optString("resourceId")?.isNotBlank() == true -> true
                anchor?.optString("resource_id")?.isNotBlank() == true -> true
                anchor?.anchorTextHints()?.isNotEmpty() == true -> true
                anchor?.anchorParameterNames()?.isNotEmpty() == true -> true
                has("x") -> true
                has("y") -> true
                optJSONArray("fallbackPt") != null -> true
                optJSONArray("fallback_pt") != null -> true
                optJSONArray("") != null -> true
                anchorParameterNames().isNotEmpty() -> true
                else -> false
            }
        }
        "tap_text",
        "scroll",
        "press",
        -> true
        "press_until" -> hasPressUntilTarget()
        else -> false
    }
}
