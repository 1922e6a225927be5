/*
 * Parses the two release sources into GitHubAppRelease, checks their targets and compares dotted
 * numeric versions. Both parsers take the version from an APK file name pattern and require URLs
 * under the public releases prefix. compareReleaseVersions and isNewerReleaseVersion rank versions
 * through numericVersionParts, which strips a leading v and rejects anything that is not numeric.
 */
@file:JvmName("GitHubAppUpdateClientKt")

package ai.dalravex.companion.update

import org.json.JSONObject

internal const val LATEST_RELEASE_API_URL =
    "https://api.github.com/repos/DalraVex/DalraVex/releases/latest"
internal const val LATEST_RELEASE_MANIFEST_URL =
    "https://github.com/DalraVex/DalraVex/releases/latest/download/DalraVex-update.json"
private const val PUBLIC_RELEASE_DOWNLOAD_PREFIX =
    "https://github.com/DalraVex/DalraVex/releases/"
private const val PUBLIC_RELEASE_PAGE_PREFIX =
    "https://github.com/DalraVex/DalraVex/releases/"
private val NUMERIC_VERSION_PATTERN = Regex("""\d+(?:\.\d+)*""")
// Matches release APK file names and captures their version.
private val ANDROID_APK_NAME_PATTERN =
    Regex("""ClawMobile-v(\d+(?:\.\d+)*)\.apk""")

internal fun parseReleaseManifest(rawJson: String): GitHubAppRelease {
    val manifest = JSONObject(rawJson)
    val version = manifest.optString("version").trim().removePrefix("v").removePrefix("V")
    require(numericVersionParts(version) != null) {
        "The update manifest has an invalid version."
    }
    val apkUrl = manifest.optString("apk_url").trim()
    val releaseUrl = manifest.optString("release_url").trim()
    require(isValidReleaseManifestTarget(version, releaseUrl, apkUrl)) {
        "The update manifest contains an unexpected or mismatched release target."
    }
    // A blank name falls back to a label built from the version.
    val name = manifest.optString("name").trim().ifBlank { "DalraVex Android v$version" }
    val notes = manifest.optString("notes").trim()

    return GitHubAppRelease(
        version = version,
        name = name,
        notes = notes,
        releaseUrl = releaseUrl,
        apkUrl = apkUrl,
    )
}

/**
 * Passes only when the APK file name carries the same version text, matched as a string and not as
 * a number. For example, version 1.2.0 passes with ClawMobile-v1.2.0.apk, but ClawMobile-v1.2.apk
 * fails.
 */
internal fun isValidReleaseManifestTarget(
    version: String,
    releaseUrl: String,
    apkUrl: String,
): Boolean =
    numericVersionParts(version) != null &&
        releaseUrl.startsWith(PUBLIC_RELEASE_PAGE_PREFIX) &&
        apkUrl.startsWith(PUBLIC_RELEASE_DOWNLOAD_PREFIX) &&
        androidApkVersionFromName(apkUrl.substringAfterLast('/')) == version

internal fun parseLatestRelease(rawJson: String): GitHubAppRelease {
    val release = JSONObject(rawJson)
    val tag = release.optString("tag_name").trim()
    val assets = release.optJSONArray("assets")
        ?: throw IllegalArgumentException("The latest GitHub release has no APK asset.")
    // Keeps the assets whose name matches the APK pattern and whose content type is the Android
    // package MIME type, then picks the highest version. For example, v1.10 wins over v1.9 because
    // 10 is greater than 9 numerically.
    val asset = (0 until assets.length())
        .mapNotNull(assets::optJSONObject)
        .mapNotNull { candidate ->
            androidApkVersionFromName(candidate.optString("name"))
                ?.takeIf { candidate.optString("content_type") == "application/vnd.android.package-archive" }
                ?.let { version -> version to candidate }
        }
        .maxWithOrNull { left, right ->
            compareReleaseVersions(left.first, right.first)
        }
        ?: throw IllegalArgumentException("The latest public DalraVex release has no Android APK asset.")
    val version = asset.first
    val apkUrl = asset.second.optString("browser_download_url").trim()
    require(apkUrl.startsWith(PUBLIC_RELEASE_DOWNLOAD_PREFIX)) {
        "The latest release contains an unexpected APK URL."
    }
    val name = "DalraVex Android v$version"
    val notes = release.optString("body").trim()
    // Without html_url, the page URL is built from tag_name, which is never checked and may be
    // blank.
    val releaseUrl = release.optString("html_url").trim().ifBlank {
        "https://github.com/DalraVex/DalraVex/releases/tag/$tag"
    }

    return GitHubAppRelease(
        version = version,
        name = name,
        notes = notes,
        releaseUrl = releaseUrl,
        apkUrl = apkUrl,
    )
}

internal fun isNewerReleaseVersion(candidate: String, current: String): Boolean =
    compareReleaseVersions(candidate, current) > 0

internal fun androidApkVersionFromName(name: String): String? =
    ANDROID_APK_NAME_PATTERN.matchEntire(name.trim())?.groupValues?.get(1)

/**
 * Returns 0 when either side is not a numeric version, so isNewerReleaseVersion then reports
 * false. The shorter list is padded with zeros, so 1.2 equals 1.2.0, and 2.0 beats 1.9.9 at the
 * first part.
 */
private fun compareReleaseVersions(candidate: String, current: String): Int {
    val candidateParts = numericVersionParts(candidate) ?: return 0
    val currentParts = numericVersionParts(current) ?: return 0
    val max = maxOf(candidateParts.size, currentParts.size)
    for (index in 0 until max) {
        val comparison = candidateParts.getOrElse(index) { 0 }
            .compareTo(currentParts.getOrElse(index) { 0 })
        if (comparison != 0) return comparison
    }
    return 0
}

private fun numericVersionParts(version: String): List<Int>? {
    val normalized = version.trim().removePrefix("v").removePrefix("V")
    if (!NUMERIC_VERSION_PATTERN.matches(normalized)) return null
    // A part too large for Int makes toIntOrNull return null, and the non-local return then
    // rejects the whole version.
    return normalized.split('.').map { it.toIntOrNull() ?: return null }
}
