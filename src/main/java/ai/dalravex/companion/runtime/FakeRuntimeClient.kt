package ai.dalravex.companion.runtime

private fun SkillDetail.toSummary(): SkillSummary {
    // Copies field by field, so a field added to both SkillDetail and SkillSummary must be added
    // here too.
    return SkillSummary(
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
    )
}
