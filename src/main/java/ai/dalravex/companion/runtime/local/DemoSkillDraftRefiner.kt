package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.SkillRunSummary
import android.content.Context
import android.util.Log

class DemoSkillDraftRefiner(context: Context) {
    /**
     * The application context is held so the clients do not keep a short-lived context such as an
     * Activity alive.
     */
    private val modelClient = LocalModelClient(context.applicationContext)
    private val replayEvidenceEnricher = DemoReplayEvidenceEnricher(context.applicationContext)

    suspend fun prepareReplayEvidence(trace: DemoTraceSnapshot): DemoReplayEvidence {
        return replayEvidenceEnricher.enrich(trace.toDemoReplayEvidence())
    }

    suspend fun refine(
        trace: DemoTraceSnapshot,
        fallbackMarkdown: String,
        replayEvidence: DemoReplayEvidence? = null,
    ): DemoSkillDraftResult {
        // Sanitized up front so that acceptance below compares against the same text that is saved
        // on failure.
        val fallback = sanitizeGeneratedDemoSkillMarkdown(fallbackMarkdown, false)
        if (!modelClient.isConfigured()) {
            val diagnostic = DemoFastPathDiagnostic(
                outcome = DemoFastPathOutcome.NotAttempted,
                reason = "A model was not configured, so fast path generation was not attempted.",
            )
            return DemoSkillDraftResult(
                markdown = fallback,
                fastPathAccepted = false,
                message = "Saved a rule-based draft. Configure a model to refine recorded demos.",
                replayEvidence = replayEvidence.withFastPathDiagnostic(diagnostic),
            )
        }

        val completion = try {
            modelClient.refineDemoSkill(trace, fallback)
        } catch (error: Throwable) {
            Log.w(TAG, "Demo skill model refinement failed", error)
            val diagnostic = DemoFastPathDiagnostic(
                outcome = DemoFastPathOutcome.NotAttempted,
                reason = "Skill refinement failed before fast path generation: ${error.message.orEmpty()}".trim(),
            )
            return DemoSkillDraftResult(
                markdown = fallback,
                fastPathAccepted = false,
                message = "Model refinement failed; saved a rule-based draft. ${error.message.orEmpty()}".trim(),
                replayEvidence = replayEvidence.withFastPathDiagnostic(diagnostic),
            )
        }
        // Enrichment runs only after the model call succeeds, so the unconfigured and failure
        // paths return without preparing evidence.
        val enrichedReplayEvidence = replayEvidence ?: prepareReplayEvidence(trace)

        val refined = cleanSkillMarkdown(completion.content, fallback)
        // Acceptance means cleaning produced text different from the fallback; a response that
        // cleans to exactly the fallback counts as unusable.
        val accepted = refined != fallback
        val recordedMetadataDraft = withDemoWorkflowMetadata(refined, trace)
        val recordedDraft = sanitizeGeneratedDemoSkillMarkdown(
            markdown = recordedMetadataDraft,
            fastPathAccepted = accepted,
        )
        // A goal recorded in the trace wins; the draft is consulted only when the trace goal is
        // blank.
        val inferredGoal = trace.goal.ifBlank {
            inferredDemoSkillGoal(recordedDraft).orEmpty()
        }
        // Bounded again after each copy because the goal may change between them.
        val exactTraceReplayEvidence = enrichedReplayEvidence
            .copy(goal = inferredGoal)
            .bounded()
        val synthesisResult = recordedDraft.withSynthesizedLocalFastPathPlan(
            trace = trace,
            replayEvidence = exactTraceReplayEvidence,
        )
        // Deduplication runs after the metadata steps so sections they add are included in the
        // check.
        val deduplicated = deduplicateSkillGuidanceSections(
            markdown = synthesisResult.markdown.withFastPathMetadataForGenericDemo().withRecordedDemoDraftMetadata(),
        )
        // Sanitized again because the metadata, synthesis and deduplication steps run after the
        // earlier sanitize.
        val finalDraft = sanitizeGeneratedDemoSkillMarkdown(
            markdown = deduplicated,
            fastPathAccepted = accepted,
        )
        // The goal is inferred again from the final draft, since synthesis and deduplication can
        // add text the earlier inference lacked.
        val finalReplayEvidence = exactTraceReplayEvidence.copy(
            goal = exactTraceReplayEvidence.goal.ifBlank {
                inferredDemoSkillGoal(finalDraft).orEmpty()
            },
            fastPathDiagnostic = synthesisResult.diagnostic,
        ).bounded()
        if (!accepted) {
            Log.w(TAG, "Demo skill model response was not usable; saved fallback draft.")
        }
        // Takes precedence in the message below, even when the model's draft was accepted.
        val missingSkillGoal = trace.goal.isBlank() && finalReplayEvidence.goal.isBlank()
        return DemoSkillDraftResult(
            markdown = finalDraft,
            fastPathAccepted = accepted || finalDraft != fallback,
            message = when {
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

    suspend fun refineExisting(markdown: String): DemoSkillDraftResult {
        if (!modelClient.isConfigured()) {
            return DemoSkillDraftResult(
                markdown = markdown,
                fastPathAccepted = false,
                message = "Configure a model before refining this draft.",
            )
        }

        val completion = try {
            modelClient.refineSkillMarkdown(markdown)
        } catch (error: Throwable) {
            return DemoSkillDraftResult(
                markdown = markdown,
                fastPathAccepted = false,
                message = "Model refinement failed. ${error.message.orEmpty()}".trim(),
            )
        }

        val refined = cleanSkillMarkdown(completion.content, markdown)
        val accepted = refined != markdown
        // The original's metadata, replay sections and exact fast path sections are carried over
        // so the model's rewrite cannot drop them.
        val finalDraft = sanitizeGeneratedDemoSkillMarkdown(
            markdown = refined
                .preserveWorkflowMetadataFrom(markdown)
                .preserveLocalReplaySectionsFrom(markdown)
                .withExactLocalFastPathSectionsFrom(markdown),
            fastPathAccepted = accepted,
        )
        // If preservation and sanitizing turn the reply back into the original, nothing is
        // reported as changed.
        return DemoSkillDraftResult(
            markdown = finalDraft,
            fastPathAccepted = accepted && finalDraft != markdown,
            message = if (accepted) {
                "Refined with ${completion.providerLabel}."
            } else {
                "The model did not return a usable update."
            },
        )
    }

    suspend fun addDemoToSkill(
        markdown: String,
        trace: DemoTraceSnapshot,
        replayEvidence: DemoReplayEvidence?,
    ): DemoSkillDraftResult {
        // Built locally before any model call, so every later failure path can still save the new
        // demo as evidence.
        val fallback = sanitizeGeneratedDemoSkillMarkdown(
            markdown = markdown
                .withAdditionalDemoEvidence(trace)
                .withMergedDemoWorkflowMetadata(markdown, trace),
            fastPathAccepted = false,
        )
        if (!modelClient.isConfigured()) {
            val diagnostic = DemoFastPathDiagnostic(
                outcome = DemoFastPathOutcome.NotAttempted,
                reason = "A model was not configured, so the merged demo could not be reevaluated for a fast path.",
            )
            // True whenever appending the demo evidence or metadata changed the skill, even
            // without a model.
            return DemoSkillDraftResult(
                markdown = fallback,
                fastPathAccepted = fallback != markdown,
                message = "Added the demo as local evidence. Configure a model and record another demo to retry fast path generation.",
                replayEvidence = replayEvidence.withFastPathDiagnostic(diagnostic),
            )
        }

        val completion = try {
            modelClient.mergeDemoIntoSkill(markdown, trace, fallback)
        } catch (error: Throwable) {
            Log.w(TAG, "Additional demo merge failed", error)
            val diagnostic = DemoFastPathDiagnostic(
                outcome = DemoFastPathOutcome.NotAttempted,
                reason = "The additional demo merge failed before fast path generation: ${error.message.orEmpty()}".trim(),
            )
            return DemoSkillDraftResult(
                markdown = fallback,
                fastPathAccepted = fallback != markdown,
                message = "Model merge failed; added the demo as local evidence. ${error.message.orEmpty()}".trim(),
                replayEvidence = replayEvidence.withFastPathDiagnostic(diagnostic),
            )
        }

        val merged = cleanSkillMarkdown(completion.content, fallback)
        val accepted = merged != fallback
        val sourcePreservedDraft = sanitizeGeneratedDemoSkillMarkdown(
            markdown = merged
                .withMergedDemoWorkflowMetadata(markdown, trace)
                .preserveLocalReplaySectionsFrom(markdown),
            fastPathAccepted = accepted,
        )
        // replaceExisting keeps the skill's current fast path sections when synthesis, repair or
        // validation fails, so merging a demo never strips a plan the skill already had.
        val synthesisResult = sourcePreservedDraft.withSynthesizedLocalFastPathPlan(
            trace = trace,
            replayEvidence = replayEvidence,
            replaceExisting = true,
        )
        val finalDraft = sanitizeGeneratedDemoSkillMarkdown(
            markdown = synthesisResult.markdown,
            fastPathAccepted = accepted,
        )
        // Reported from the final text alone, so a new fast path counts even when the model merge
        // itself was unusable.
        return DemoSkillDraftResult(
            markdown = finalDraft,
            fastPathAccepted = finalDraft != markdown,
            message = if (!accepted) {
                "The model did not return a usable update. ${synthesisResult.diagnostic.userMessage()}"
            } else {
                "Merged additional demo with ${completion.providerLabel}. ${synthesisResult.diagnostic.userMessage()}"
            },
            replayEvidence = replayEvidence.withFastPathDiagnostic(synthesisResult.diagnostic),
        )
    }

    suspend fun improveFromHistory(
        markdown: String,
        runs: List<SkillRunSummary>,
    ): DemoSkillDraftResult {
        // Checked before model configuration, so an empty selection gets its own message
        // regardless of setup.
        if (runs.isEmpty()) {
            return DemoSkillDraftResult(
                markdown = markdown,
                fastPathAccepted = false,
                message = "Select at least one run before asking for improvements.",
            )
        }
        if (!modelClient.isConfigured()) {
            return DemoSkillDraftResult(
                markdown = markdown,
                fastPathAccepted = false,
                message = "Configure a model before improving this skill from history.",
            )
        }

        val completion = try {
            modelClient.improveSkillFromHistory(markdown, runs)
        } catch (error: Throwable) {
            return DemoSkillDraftResult(
                markdown = markdown,
                fastPathAccepted = false,
                message = "History improvement failed. ${error.message.orEmpty()}".trim(),
            )
        }

        val refined = cleanSkillMarkdown(completion.content, markdown)
        val accepted = refined != markdown
        val finalDraft = sanitizeGeneratedDemoSkillMarkdown(
            markdown = refined
                .preserveWorkflowMetadataFrom(markdown)
                .withExactLocalFastPathSectionsFrom(markdown),
            fastPathAccepted = accepted,
        )
        return DemoSkillDraftResult(
            markdown = finalDraft,
            fastPathAccepted = accepted && finalDraft != markdown,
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
        // Returns the markdown untouched rather than through fallbackMarkdownFor, so existing fast
        // path sections survive even when replaceExisting is false.
        if (!trace.hasDemoReplayEvidence()) {
            val diagnostic = DemoFastPathDiagnostic(
                outcome = DemoFastPathOutcome.NotAttempted,
                reason = "The recording contained no replayable UI evidence.",
            )
            return DemoFastPathSynthesisResult(
                markdown = this,
                diagnostic = diagnostic,
            )
        }

        val synthesized = try {
            // Without prepared evidence the prompt is built from the raw trace; otherwise the
            // bounded, enriched evidence is sent.
            if (replayEvidence == null) {
                modelClient.synthesizeLocalFastPathPlan(trace, this).content
            } else {
                modelClient.synthesizeLocalFastPathPlan(replayEvidence, this).content
            }
        } catch (error: Throwable) {
            Log.w(TAG, "Demo fast path synthesis failed", error)
            return DemoFastPathSynthesisResult(
                markdown = fallbackMarkdownFor(replaceExisting),
                diagnostic = DemoFastPathDiagnostic(
                    outcome = DemoFastPathOutcome.SynthesisFailed,
                    reason = error.message ?: error.javaClass.simpleName,
                ),
            )
        }
        val plan = cleanLocalFastPathPlanSection(synthesized)
        if (plan.isBlank()) {
            // A non-null reason means the model declined explicitly, which is logged at info level
            // and reported as ModelDeclined rather than an invalid response.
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
                    reason = if (explicitlyUnsafe) {
                        reason.orEmpty().ifBlank {
                            "The synthesis model returned NO_FAST_PATH without a reason."
                        }
                    } else {
                        "The synthesis response did not contain a supported structured fast path."
                    },
                    rawResponse = synthesized,
                ),
            )
        }

        // Evidence is prepared only once a candidate plan exists, and is shared by validation and
        // repair.
        val evidence = replayEvidence ?: prepareReplayEvidence(trace)
        // Validation checks the plan against the recorded evidence and the current markdown.
        val validation = validateGeneratedLocalFastPath(plan, evidence, this)
        val validPlan = if (validation.isValid) {
            Log.i(TAG, "Demo fast path passed local validation.")
            plan
        } else {
            Log.w(
                TAG,
                "Demo fast path needs compact repair: ${validation.issues.joinToString("; ")}",
            )
            // Only one repair attempt is made; a repaired plan that fails validation ends the
            // synthesis instead of asking again.
            val repaired = try {
                modelClient.repairLocalFastPathPlan(
                    replayEvidence = evidence,
                    invalidCandidateJson = plan,
                    issues = validation.issues,
                    markdown = this,
                ).content
            } catch (error: Throwable) {
                Log.w(TAG, "Demo fast path repair failed", error)
                return DemoFastPathSynthesisResult(
                    markdown = fallbackMarkdownFor(replaceExisting),
                    diagnostic = DemoFastPathDiagnostic(
                        outcome = DemoFastPathOutcome.RepairFailed,
                        reason = error.message ?: error.javaClass.simpleName,
                        validationIssues = validation.issues,
                        rawResponse = plan,
                    ),
                )
            }
            val repairedPlan = cleanLocalFastPathPlanSection(repaired)
            if (repairedPlan.isBlank()) {
                Log.w(TAG, "Demo fast path repair returned no runnable plan.")
                val reason = repaired.noFastPathReasonOrNull()
                return DemoFastPathSynthesisResult(
                    markdown = fallbackMarkdownFor(replaceExisting),
                    diagnostic = DemoFastPathDiagnostic(
                        outcome = DemoFastPathOutcome.RepairDeclined,
                        reason = if (reason != null) {
                            reason.ifBlank {
                                "The repair model returned NO_FAST_PATH without a reason."
                            }
                        } else {
                            "The repair response did not contain a supported structured fast path."
                        },
                        validationIssues = validation.issues,
                        rawResponse = buildString {
                            append(plan)
                            append("\n\nRepair response:\n")
                            append(repaired)
                        },
                    ),
                )
            }
            // The repaired plan goes through the same validation as the first candidate.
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
                        reason = "The repaired candidate did not pass deterministic local validation.",
                        validationIssues = repairedValidation.issues,
                        rawResponse = repairedPlan,
                    ),
                )
            }
            repairedPlan
        }

        // The validated plan replaces any existing fast path sections, and preview text left
        // without a plan is removed.
        val markdown = replaceLocalFastPathSections(
            markdown = this,
            localFastPathPlanSection = validPlan,
        ).withFastPathMetadataForGenericDemo().withoutOrphanedStructuredFastPathPreview()
        return DemoFastPathSynthesisResult(
            markdown = markdown,
            diagnostic = if (validation.isValid) {
                DemoFastPathDiagnostic(
                    outcome = DemoFastPathOutcome.Generated,
                    reason = "The initial structured candidate passed local validation.",
                )
            } else {
                DemoFastPathDiagnostic(
                    outcome = DemoFastPathOutcome.GeneratedAfterRepair,
                    reason = "The initial candidate needed repair and the repaired candidate passed local validation.",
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
            // An empty plan section is passed so the existing fast path sections are replaced with
            // nothing.
            replaceLocalFastPathSections(
                markdown = this,
                localFastPathPlanSection = "",
            ).withoutOrphanedStructuredFastPathPreview()
        }

    private companion object {
        const val TAG = "DemoSkillDraftRefiner"
    }
}
