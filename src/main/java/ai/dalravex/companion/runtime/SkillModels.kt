package ai.dalravex.companion.runtime

/**
 * Copies the summary fields unchanged and passes capabilities through; overview gets
 * only primaryUse. The default confirmationPolicy follows requiresConfirmation: true gives the
 * ask-before text, false the preview text.
 */
fun SkillSummary.toDetail(
  inputs: List<SkillInputSpec> = emptyList(),
  outputs: List<String> = emptyList(),
  capabilities: List<String> = emptyList(),
  confirmationPolicy: String = if (requiresConfirmation) "Ask before external side effects." else "Preview recommended.",
  privacyUsage: List<String> = emptyList(),
  recentRuns: List<SkillRunSummary> = emptyList(),
): SkillDetail =
  SkillDetail(
    id = id,
    name = name,
    description = description,
    status = status,
    risk = risk,
    source = source,
    scope = scope,
    tags = tags,
    primaryUse = primaryUse,
    appPackage = appPackage,
    appPackages = appPackages,
    routeCount = routeCount,
    fastPathCount = fastPathCount,
    knowledgeCount = knowledgeCount,
    lastRunAt = lastRunAt,
    successCount = successCount,
    failureCount = failureCount,
    requiresConfirmation = requiresConfirmation,
    overview = SkillOverview(primaryUse = primaryUse),
    inputs = inputs,
    outputs = outputs,
    capabilities = capabilities,
    confirmationPolicy = confirmationPolicy,
    privacyUsage = privacyUsage,
    recentRuns = recentRuns,
  )
