package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.RuntimeClient
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.MediaStore

@Suppress("TooManyFunctions")
class LocalAppRuntimeClient internal constructor(
    private val appContext: Context,
    private val artifactStore: LocalArtifactStore,
) : RuntimeClient {

    private companion object

    private fun launchAndroidIntent(request: LocalAndroidIntentRequest): String {
        // Accessibility settings are never opened from here. The caller gets a message pointing to
        // the in-app disclosure instead, so this check must run before any intent is built.
        if (request.kind == LocalAndroidIntentKind.Settings &&
            request.settingsPage.requiresAccessibilityDisclosure()
        ) {
            return "Open DalraVex Settings and choose Accessibility to review the required disclosure before opening Android Accessibility settings."
        }
        val intent = when (request.kind) {
            LocalAndroidIntentKind.ViewUri -> {
                val uri = request.uri?.takeUnless { it.isBlank() }
                    ?: return "Android intent needs a URL or URI."
                Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
                    request.packageName?.takeIf { it.isNotBlank() }?.let { setPackage(it) }
                }
            }

            LocalAndroidIntentKind.Settings -> settingsIntent(request)
            LocalAndroidIntentKind.ShareText -> {
                val text = request.text?.takeUnless { it.isBlank() }
                    ?: return "Share sheet needs text to share."
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, text)
                        request.subject?.takeUnless { it.isBlank() }?.let {
                            putExtra(Intent.EXTRA_SUBJECT, it)
                        }
                    },
                    request.title?.takeIf { it.isNotBlank() } ?: "Share with",
                )
            }

            LocalAndroidIntentKind.ShareFile -> {
                val stream = request.streamUri?.takeUnless { it.isBlank() }
                    ?: return "Share sheet needs a file URI."
                val uri = Uri.parse(stream) ?: return "Share sheet needs a file URI."
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).apply {
                        // A missing MIME type defaults to text/plain, which matches the text
                        // artifacts written by this client.
                        type = request.mimeType?.takeUnless { it.isBlank() } ?: "text/plain"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        request.to?.takeUnless { it.isBlank() }?.let {
                            putExtra(Intent.EXTRA_EMAIL, arrayOf(it))
                        }
                        request.subject?.takeUnless { it.isBlank() }?.let {
                            putExtra(Intent.EXTRA_SUBJECT, it)
                        }
                        request.text?.takeUnless { it.isBlank() }?.let {
                            putExtra(Intent.EXTRA_TEXT, it)
                        }
                        request.packageName?.takeUnless { it.isBlank() }?.let { setPackage(it) }
                        // The read grant from FLAG_GRANT_READ_URI_PERMISSION covers the data and
                        // ClipData URIs, not EXTRA_STREAM. Putting the URI in ClipData lets the
                        // grant reach the app picked in the chooser.
                        clipData = ClipData.newUri(
                            appContext.contentResolver,
                            request.title ?: "DalraVex artifact",
                            uri,
                        )
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    },
                    request.title?.takeIf { it.isNotBlank() } ?: "Share file",
                )
            }

            LocalAndroidIntentKind.Dial -> {
                // Only digits and + * # are kept, so "(555) 123-4567" becomes "5551234567". If
                // nothing remains, an error message is returned and no dialer opens.
                val phone = request.to?.filter { it.isDigit() || it == '+' || it == '*' || it == '#' }
                    ?.takeUnless { it.isBlank() }
                    ?: return "Dial intent needs a phone number."
                Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
            }

            LocalAndroidIntentKind.Sms -> {
                // Unlike Dial, an empty number is allowed here. "smsto:" with no number opens the
                // composer so the user picks the recipient.
                val phone = request.to.orEmpty().filter { it.isDigit() || it == '+' || it == '*' || it == '#' }
                Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$phone")).apply {
                    request.text.takeUnless { it.isNullOrBlank() }?.let {
                        // "sms_body" is the extra key that SMS apps read for the draft text; there
                        // is no Intent constant for it.
                        putExtra("sms_body", it)
                    }
                }
            }

            LocalAndroidIntentKind.Email -> {
                val to = request.to.orEmpty().trim()
                // The address is percent-encoded so characters like '?' or '&' cannot add extra
                // mailto fields. An empty `to` gives "mailto:" and the user fills in the
                // recipient.
                Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${Uri.encode(to)}")).apply {
                    request.subject.takeUnless { it.isNullOrBlank() }?.let {
                        putExtra(Intent.EXTRA_SUBJECT, it)
                    }
                    request.text.takeUnless { it.isNullOrBlank() }?.let {
                        putExtra(Intent.EXTRA_TEXT, it)
                    }
                }
            }

            LocalAndroidIntentKind.Calendar -> {
                Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI).apply {
                    putExtra(CalendarContract.Events.TITLE, request.title?.takeUnless { it.isBlank() } ?: "New event")
                    request.text.takeUnless { it.isNullOrBlank() }?.let {
                        putExtra(CalendarContract.Events.DESCRIPTION, it)
                    }
                    request.location.takeUnless { it.isNullOrBlank() }?.let {
                        putExtra(CalendarContract.Events.EVENT_LOCATION, it)
                    }
                    // Begin and end are epoch milliseconds and are only set when given, so the
                    // calendar app supplies its own defaults otherwise.
                    request.beginTimeMillis?.let { putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, it) }
                    request.endTimeMillis?.let { putExtra(CalendarContract.EXTRA_EVENT_END_TIME, it) }
                    request.allDay?.let { putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, it) }
                }
            }

            LocalAndroidIntentKind.Contact -> {
                Intent(Intent.ACTION_INSERT).apply {
                    type = ContactsContract.Contacts.CONTENT_TYPE
                    request.title.takeUnless { it.isNullOrBlank() }?.let {
                        putExtra(ContactsContract.Intents.Insert.NAME, it)
                    }
                    request.phone.takeUnless { it.isNullOrBlank() }?.let {
                        putExtra(ContactsContract.Intents.Insert.PHONE, it)
                    }
                    request.email.takeUnless { it.isNullOrBlank() }?.let {
                        putExtra(ContactsContract.Intents.Insert.EMAIL, it)
                    }
                }
            }

            LocalAndroidIntentKind.File -> {
                val uri = request.uri?.takeUnless { it.isBlank() }
                    ?: return "File intent needs a content://, file://, or web URI."
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(Uri.parse(uri), request.mimeType?.takeUnless { it.isBlank() } ?: "*/*")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            }
        }.apply {
            // Every kind, the chooser wrappers included, gets this flag because the launch comes
            // from a plain Context rather than an Activity, and starting an activity from one
            // without NEW_TASK throws.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return startIntentWithFallback(intent, request.fallbackUri)
    }

    private fun shareArtifactFile(
        title: String,
        content: String,
        to: String? = null,
        subject: String? = null,
        body: String? = null,
        target: String? = null,
    ): String {
        val artifact = artifactForHandoff(title, content)
            ?: return "No artifact file is available to share yet."

        // An explicit `to` wins. Otherwise `target` becomes the recipient only when it looks like
        // an email address, so a package-style target is never put in EXTRA_EMAIL.
        val recipientAddress = to?.takeUnless { it.isBlank() }
            ?: target?.takeIf { it.looksLikeEmailAddress() }
        val packageName = target.emailSharePackageName()
        // The "Email" title is used whenever a recipient or an email package is known, even though
        // the launch still goes through a chooser.
        val chooserTitle = if (recipientAddress != null || packageName != null) {
            "Email ${artifact.fileName}"
        } else {
            "Share ${artifact.fileName}"
        }
        val result = launchAndroidIntent(
            LocalAndroidIntentRequest(
                kind = LocalAndroidIntentKind.ShareFile,
                packageName = packageName,
                title = chooserTitle,
                text = body?.takeUnless { it.isBlank() } ?: "DalraVex artifact: ${artifact.fileName}",
                subject = subject?.takeUnless { it.isBlank() } ?: artifact.fileName,
                mimeType = artifact.mimeType,
                streamUri = artifact.uri.toString(),
                to = recipientAddress,
            ),
        )
        // The file name and workspace lines are appended even when the launch returned an error
        // message.
        return "$result\nFile: ${artifact.fileName}\nWorkspace: DalraVex app-private workspace."
    }

    private fun writeWorkspaceArtifact(title: String, content: String): String {
        val artifact = artifactStore.writeArtifact(title, content)
        return "File: ${artifact.fileName}\nWorkspace: DalraVex app-private workspace."
    }

    private fun exportArtifactFile(title: String, content: String): String {
        val artifact = artifactForHandoff(title, content)
            ?: return "No artifact file is available to export yet."

        // MediaStore.Downloads needs Android Q (API 29). Older devices fall back to the share
        // sheet with the file's text.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return shareArtifactFile(artifact.title, artifact.file.readText())
        }

        val resolver = appContext.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, artifact.fileName)
            put(MediaStore.Downloads.MIME_TYPE, artifact.mimeType)
            put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/DalraVex")
            // IS_PENDING=1 keeps the new Downloads entry hidden from other apps while bytes are
            // still being copied in.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: return "Could not create a Downloads entry for ${artifact.fileName}."
        return runCatching {
            resolver.openOutputStream(uri)?.use { out ->
                artifact.file.inputStream().use { input -> input.copyTo(out) }
            } ?: error("Could not open Downloads output stream.")
            // The entry is published only after the copy finishes. Any failure before this point
            // goes to the delete below instead.
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            // The export is recorded only once the entry is visible, so a failed export leaves no
            // record.
            artifactStore.recordExport(artifact, uri)
            "Saved ${artifact.fileName} to Downloads/DalraVex.\nURI: $uri"
        }.getOrElse { error ->
            // Remove the half-written pending entry so it does not linger in Downloads.
            runCatching { resolver.delete(uri, null, null) }
            "Export failed for ${artifact.fileName}: ${error.message ?: error.javaClass.simpleName}"
        }
    }

    private fun openArtifactFile(title: String): String {
        val artifact = artifactStore.findArtifact(title, title.isBlank())
            ?: return "No artifact file is available to open yet."
        val result = launchAndroidIntent(
            LocalAndroidIntentRequest(
                kind = LocalAndroidIntentKind.File,
                uri = artifact.uri.toString(),
                mimeType = artifact.mimeType,
            ),
        )
        return "$result\nFile: ${artifact.fileName}\nWorkspace: DalraVex app-private workspace."
    }
}
