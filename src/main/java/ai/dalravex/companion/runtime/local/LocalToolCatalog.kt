/*
 * Holds a fixed registry of local runtime tools and turns it into Markdown-style text for tool
 * lookups. Each entry pairs a stable id with a display name, a description that also serves as the
 * tool's usage contract, a risk level, an approval flag and, for some entries, a permission group.
 * Two id lists sit beside the registry: one is derived from it and one is written out by hand.
 * catalogText and describeText search a caller-supplied list of specs that defaults to the full
 * registry, so a caller can narrow which tools are visible without changing the catalog. The lists
 * are read-only vals built when the object is initialised, and nothing here changes them
 * afterwards.
 */
package ai.dalravex.companion.runtime.local

/**
 * Because this is an internal object, the registry is visible only inside its module and is
 * initialised once, on first access. Property initialisers run in declaration order, so tools must
 * stay declared above allowedToolIds. allowedToolIds maps over tools during initialisation and
 * would find it unset if the two were swapped.
 */
internal object LocalToolCatalog {
    /**
     * Order in this list matters. spec and describeText return the first match, and catalog lines
     * and group examples follow this order. Ids are the lookup keys and are compared
     * case-sensitively for exact matches, so they must stay unique; a duplicate would be shadowed
     * by the earlier entry. The first four arguments are positional: id, name, description, risk.
     * requiresApproval and permissionGroup are passed by name only where set. Descriptions are
     * emitted verbatim by catalogText and as the Boundary line of describeText, so editing one
     * changes what readers of those strings see.
     */
    val tools: List<LocalToolSpec> = listOf(
        LocalToolSpec("read_current_input", "Read Current Input", "Read the text currently attached to this task.", LocalToolRisk.Low),
        LocalToolSpec("extract_text_from_input", "Extract Text from Input", "Normalize user-provided content into text.", LocalToolRisk.Low),
        LocalToolSpec("fetch_url_text", "Fetch URL Text", "Fetch readable context from a user-provided URL.", LocalToolRisk.Medium),
        LocalToolSpec("url_metadata", "URL Metadata", "Extract URL metadata from user-provided text.", LocalToolRisk.Low),
        LocalToolSpec("web_fetch", "Web Fetch", "OpenClaw-style web fetch for a user-provided URL.", LocalToolRisk.Medium),
        LocalToolSpec("web_search", "Web Search", "Search the web in the background when possible; do not open a browser UI.", LocalToolRisk.Medium),
        LocalToolSpec("web_research", "Web Research", "Search and fetch default web sources to prepare compact research notes.", LocalToolRisk.Medium),
        LocalToolSpec("image_understand", "Image Understand", "Use a configured vision model to understand a shared screenshot or photo.", LocalToolRisk.Medium),
        LocalToolSpec("ocr_image", "OCR Image", "Extract text from the first image shared into DalraVex using on-device ML Kit OCR.", LocalToolRisk.Medium),
        LocalToolSpec("extract_pdf_text", "Extract PDF Text", "Extract PDF context when text is available to the app.", LocalToolRisk.Medium),
        LocalToolSpec("llm_complete", "LLM Complete", "Create a user-facing completion from visible task context.", LocalToolRisk.Medium),
        LocalToolSpec("llm_summarize", "LLM Summarize", "Summarize visible text into concise Markdown.", LocalToolRisk.Low),
        LocalToolSpec("llm_structured_extract", "LLM Structured Extract", "Extract a structured Markdown record.", LocalToolRisk.Medium),
        LocalToolSpec("llm_classify", "LLM Classify", "Classify task intent or content type.", LocalToolRisk.Low),
        LocalToolSpec("llm_rewrite", "LLM Rewrite", "Rewrite visible text for clarity.", LocalToolRisk.Low),
        LocalToolSpec("llm_repair_json", "LLM Repair JSON", "Repair malformed JSON-like text.", LocalToolRisk.Low),
        LocalToolSpec(
            "create_artifact",
            "Create File Preview",
            "Create an in-app Markdown file preview and workspace file for reports, documents, saved summaries, canvases, or structured records.",
            LocalToolRisk.Low
        ),
        LocalToolSpec(
            "list_artifacts",
            "List Files",
            "List recent DalraVex workspace files and top-level folders. Use this before reading, opening, saving, sharing, or archiving when the user refers to an existing item by name, topic, or recency.",
            LocalToolRisk.Low
        ),
        LocalToolSpec(
            "read_artifact",
            "Read File",
            "Read a DalraVex workspace file by title, filename, query, or latest recency so the final answer can attach it again as an in-app preview card.",
            LocalToolRisk.Low
        ),
        LocalToolSpec(
            "update_artifact",
            "Update File Draft",
            "Prepare and save an edited workspace draft for the current DalraVex file/artifact.",
            LocalToolRisk.Medium,
            requiresApproval = true
        ),
        LocalToolSpec(
            "delete_artifact",
            "Delete File",
            "Delete a DalraVex workspace file by filename/title/query. This only removes the app-private workspace copy and does not delete any external Downloads export.",
            LocalToolRisk.Medium,
            requiresApproval = true
        ),
        LocalToolSpec(
            "delete_exported_artifact",
            "Delete Saved File",
            "Delete a file that DalraVex previously exported to Downloads/DalraVex by filename/title/query. This only works for exports recorded by DalraVex; if no record exists, explain that Android scoped storage prevents deleting arbitrary Downloads files by name.",
            LocalToolRisk.High,
            requiresApproval = true
        ),
        LocalToolSpec(
            "create_zip_artifact",
            "Create Zip",
            "Create a zip archive from DalraVex workspace files or top-level folders. Input JSON can include title/filename for the zip and query/source/files to choose a workspace source. Folders are archived recursively with their directory structure preserved; use query `all` to zip all non-zip workspace sources. Does not read arbitrary phone folders such as Downloads.",
            LocalToolRisk.Medium,
            requiresApproval = true
        ),
        LocalToolSpec(
            "share_artifact",
            "Share File",
            "Share an existing DalraVex workspace file/artifact through Android. For email delivery, pass JSON with `query` or `filename`, `to`, optional `subject`, and optional `body`; the file attachment and email fields are handed to the mail composer when supported.",
            LocalToolRisk.Medium,
            requiresApproval = true
        ),
        LocalToolSpec("tool_search", "Tool Search", "List available runtime tools.", LocalToolRisk.Low),
        LocalToolSpec("tool_describe", "Tool Describe", "Describe one exact runtime tool.", LocalToolRisk.Low),
        LocalToolSpec("runtime_status", "Runtime Status", "Read runtime status.", LocalToolRisk.Low),
        LocalToolSpec("runtime_log", "Runtime Log", "Read runtime log.", LocalToolRisk.Low),
        LocalToolSpec(
            "accessibility_snapshot",
            "Accessibility Snapshot",
            "Read or query an indexed inventory of visible Android UI candidates when Accessibility is enabled. Use returned refs such as n12/i1/a3/t2 for follow-up actions.",
            LocalToolRisk.Low,
            permissionGroup = LocalToolPermissionGroup.ScreenContent
        ),
        LocalToolSpec(
            "android_live_screenshot",
            "Android Live Screenshot",
            "Capture the current screen to a temporary PNG using Accessibility screenshots.",
            LocalToolRisk.Medium,
            requiresApproval = true,
            permissionGroup = LocalToolPermissionGroup.ScreenContent
        ),
        LocalToolSpec(
            "android_screen_ocr",
            "Android Screen OCR",
            "Capture the current Android screen and extract visible text blocks or query matches with bounding boxes using on-device ML Kit OCR.",
            LocalToolRisk.Medium,
            requiresApproval = true,
            permissionGroup = LocalToolPermissionGroup.ScreenContent
        ),
        LocalToolSpec(
            "android_visual_check",
            "Android Target Check",
            "Check whether a text target is visible in one tool call. Internally tries Accessibility text first, then bounded OCR lookup. Input JSON: {\"query\":\"Text\"}. Use only for final confirmation, not launch readiness or intermediate polling.",
            LocalToolRisk.Medium,
            requiresApproval = true,
            permissionGroup = LocalToolPermissionGroup.ScreenContent
        ),
        LocalToolSpec(
            "android_visual_tap",
            "Android Target Tap",
            "Tap a visible text/ref target in one tool call. Internally tries Accessibility ref/query first, including nearby context for icon-only controls, then short OCR locate plus tap when Accessibility exposes no usable target. Input JSON: {\"query\":\"Text\"}.",
            LocalToolRisk.High,
            requiresApproval = true,
            permissionGroup = LocalToolPermissionGroup.ScreenContent
        ),
        LocalToolSpec(
            "android_run_mobile_plan",
            "DalraVex Plan",
            "Execute a short phone UI segment whose starting state and selectors are already known. Stop before an unseen or ambiguous destination screen; recorded fast paths may be longer when they include transition checkpoints. Ordinary plans pause at an internal segment boundary and return the current screen state when more actions remain. Supports open_app, tap, type, press, press_until, wait, wait_for, scroll_until, verify, scroll, and swipe with Accessibility, ADB, and OCR fallbacks. Selectors can use current-screen refs and roles; swipe accepts absolute start/end coordinates or start/end ratios. Use press_until with a destination target when Back may first dismiss a keyboard or nested surface. Use scroll_until for off-screen targets in long pages or clipped action rows; set axis to `horizontal` for a horizontal strip, optionally with container/ref and crossAxisRatio. Type steps can set `replace:true` when editing an existing field. For tasks with a visible final result, include one or more trailing verify steps after the last UI-changing action; verify supports `condition:present`, `absent`, `checked`, `unchecked`, `selected`, and `unselected`. Use checked-state verification for checkboxes and toggles, and selected-state verification for selectable rows or tabs. Assertions provide final-review evidence but do not replace comparison with the original task goal. When paused or blocked, returns compact current-screen candidates for a revised remaining segment.",
            LocalToolRisk.High,
            requiresApproval = true,
            permissionGroup = LocalToolPermissionGroup.ScreenContent
        ),
        LocalToolSpec(
            "android_current_app",
            "Android Current App",
            "Read the current visible package/window class from Accessibility events.",
            LocalToolRisk.Low,
            permissionGroup = LocalToolPermissionGroup.ScreenContent
        ),
        LocalToolSpec("adb_status", "ADB Status", "Read built-in ADB configuration and last connection result.", LocalToolRisk.Medium),
        LocalToolSpec(
            "adb_shell",
            "ADB Input Command",
            "Run only low-level ADB input tap, swipe, or keyevent commands through DalraVex's built-in ADB TCP client.",
            LocalToolRisk.Critical,
            requiresApproval = true
        ),
        LocalToolSpec(
            "adb_command_catalog",
            "ADB Command Catalog",
            "List the structured ADB actions supported by DalraVex. Use this before adb_command when unsure. It is a registry, not raw shell.",
            LocalToolRisk.Low
        ),
        LocalToolSpec(
            "adb_command",
            "ADB Command",
            "Run one supported structured ADB registry action as JSON. Read-only diagnostics include settings_get, getprop, wm_size, wm_density, cmd_list, dumpsys_list, dumpsys, current_window, current_activity, and package_list. Does not run arbitrary shell.",
            LocalToolRisk.Critical,
            requiresApproval = true
        ),
        LocalToolSpec(
            "android_system_setting",
            "Android System Setting",
            "Use built-in ADB to apply one supported system setting without manual UI navigation. JSON only. Supported actions: set_brightness, set_screen_timeout, set_auto_rotate, set_rotation_lock, set_dark_mode, set_wifi. Does not expose arbitrary shell or privileged account/security changes.",
            LocalToolRisk.Critical,
            requiresApproval = true
        ),
        LocalToolSpec(
            "android_open_app",
            "Android Open App",
            "Open an installed Android app by package name or explicit component.",
            LocalToolRisk.High,
            requiresApproval = true
        ),
        LocalToolSpec(
            "android_open_uri",
            "Android Open URI",
            "Launch a visible Android ACTION_VIEW intent for a URL, deep link, or Android URI. Success means the destination opened, not that a downstream action was completed.",
            LocalToolRisk.Medium,
            requiresApproval = true
        ),
        LocalToolSpec(
            "android_open_store",
            "Android Open Store",
            "Open a Play Store search or app detail page using market:// with web fallback. This does not install the app; continue with visible UI tools if installation was requested.",
            LocalToolRisk.Medium,
            requiresApproval = true
        ),
        LocalToolSpec(
            "android_open_settings",
            "Android Open Settings",
            "Open a visible Android settings page such as accessibility, app info, notifications, Wi-Fi, Bluetooth, battery, location, or defaults. This does not toggle settings by itself.",
            LocalToolRisk.Medium,
            requiresApproval = true
        ),
        LocalToolSpec(
            "android_open_maps",
            "Android Open Maps",
            "Open a visible maps/search/navigation URI for a place or address. Success means the destination/search screen opened.",
            LocalToolRisk.Medium,
            requiresApproval = true
        ),
        LocalToolSpec(
            "android_open_media",
            "Android Open Media",
            "Open a visible media or YouTube link/search in the matching app when available. Continue with UI tools if the user asked to start playback or choose a result.",
            LocalToolRisk.Medium,
            requiresApproval = true
        ),
        LocalToolSpec(
            "android_share_text",
            "Android Share Text",
            "Open the Android share sheet with user-visible text. Success means the share chooser is ready, not that a recipient received it.",
            LocalToolRisk.Medium,
            requiresApproval = true
        ),
        LocalToolSpec(
            "android_dial",
            "Android Dial",
            "Open the dialer with a number without placing the call.",
            LocalToolRisk.Medium,
            requiresApproval = true
        ),
        LocalToolSpec(
            "android_sms_draft",
            "Android SMS Draft",
            "Open the SMS composer with optional recipient/body without sending.",
            LocalToolRisk.Medium,
            requiresApproval = true
        ),
        LocalToolSpec(
            "android_email_draft",
            "Android Email Draft",
            "Open the email composer with optional recipient/subject/body without sending.",
            LocalToolRisk.Medium,
            requiresApproval = true
        ),
        LocalToolSpec(
            "android_open_file",
            "Android Open File",
            "Open a content/file/web URI or the latest DalraVex artifact in a visible viewer app.",
            LocalToolRisk.Medium,
            requiresApproval = true
        ),
        LocalToolSpec(
            "accessibility_click",
            "Phone Click",
            "Click a visible node by accessibility_snapshot ref such as n12/i1/a3/t2, text/id, or exact coordinates. May use built-in ADB when enabled, then Accessibility fallback.",
            LocalToolRisk.High,
            requiresApproval = true,
            permissionGroup = LocalToolPermissionGroup.ScreenContent
        ),
        LocalToolSpec(
            "accessibility_tap",
            "Phone Tap",
            "Tap exact screen coordinates. May use built-in ADB when enabled, then Accessibility fallback.",
            LocalToolRisk.High,
            requiresApproval = true
        ),
        LocalToolSpec(
            "accessibility_type_text",
            "Phone Type Text",
            "Enter text in the focused or matched editable field. Prefer accessibility_snapshot input refs such as i1/n12 for target fields. Focused ADB input is preferred when available, including explicit replacement of a real existing value for update/edit tasks. During an explicit create/new-item task, populated editable fields are protected so an existing item cannot be overwritten as a substitute for creation. Successful ADB dispatch is trusted without an immediate OCR/readback check; committed task state is reviewed at a later boundary. Falls back to Accessibility when ADB is unavailable.",
            LocalToolRisk.High,
            requiresApproval = true,
            permissionGroup = LocalToolPermissionGroup.ScreenContent
        ),
        LocalToolSpec(
            "accessibility_press",
            "Phone Global Action",
            "Perform a global or focused editing action such as back, home, recents, notifications, quick settings, enter, or select_all. May use built-in ADB for supported key events when enabled.",
            LocalToolRisk.High,
            requiresApproval = true
        ),
        LocalToolSpec(
            "accessibility_scroll",
            "Accessibility Scroll",
            "Scroll a visible scrollable area forward or backward by accessibility_snapshot ref or query when Accessibility is enabled.",
            LocalToolRisk.High,
            requiresApproval = true,
            permissionGroup = LocalToolPermissionGroup.ScreenContent
        ),
        LocalToolSpec(
            "accessibility_swipe",
            "Phone Swipe",
            "Swipe exact screen coordinates. May use built-in ADB when enabled, then Accessibility fallback.",
            LocalToolRisk.High,
            requiresApproval = true
        ),
        LocalToolSpec("memory_context", "Memory Context", "Read recent local task memory.", LocalToolRisk.Low, permissionGroup = LocalToolPermissionGroup.AppLocalMemory),
        LocalToolSpec("memory_search", "Memory Search", "Search recent local task memory.", LocalToolRisk.Low, permissionGroup = LocalToolPermissionGroup.AppLocalMemory),
        LocalToolSpec("memory_get", "Memory Get", "Read saved task context.", LocalToolRisk.Low, permissionGroup = LocalToolPermissionGroup.AppLocalMemory),
        LocalToolSpec("memory_write_user_visible", "Memory Write User Visible", "Save a user-visible task summary into local history.", LocalToolRisk.Medium, permissionGroup = LocalToolPermissionGroup.AppLocalMemory),
        LocalToolSpec("list_skills", "List Skills", "List local skills.", LocalToolRisk.Low),
        LocalToolSpec("run_skill", "Run Skill", "Prepare a skill run inside the runtime.", LocalToolRisk.Medium),
        LocalToolSpec("propose_skill", "Propose Skill", "Create a draft skill proposal from the task.", LocalToolRisk.Medium),
        LocalToolSpec("update_skill_draft", "Update Skill Draft", "Prepare a draft skill update.", LocalToolRisk.Medium),
        LocalToolSpec("ask_user", "Ask User", "Ask one missing question in the task conversation.", LocalToolRisk.Low),
        LocalToolSpec("show_choice", "Show Choice", "Prepare a choice request for the user.", LocalToolRisk.Low),
        LocalToolSpec("show_approval", "Show Approval", "Prepare a user approval request.", LocalToolRisk.Medium, requiresApproval = true),
        LocalToolSpec("open_url", "Open URL", "Launch a visible Android ACTION_VIEW intent for a URL.", LocalToolRisk.Medium, requiresApproval = true),
        LocalToolSpec("open_share_sheet", "Open Share Sheet", "Open the Android share sheet with visible text.", LocalToolRisk.Medium, requiresApproval = true),
        LocalToolSpec("heartbeat", "Heartbeat", "Confirm the tool loop is alive.", LocalToolRisk.Low),
        LocalToolSpec("sessions_list", "Sessions List", "List recent task sessions.", LocalToolRisk.Low, permissionGroup = LocalToolPermissionGroup.AppLocalMemory),
        LocalToolSpec("sessions_history", "Sessions History", "Read recent task history.", LocalToolRisk.Low, permissionGroup = LocalToolPermissionGroup.AppLocalMemory),
        LocalToolSpec("sessions_send", "Sessions Send", "Append a message-style observation to the current task.", LocalToolRisk.Medium),
        LocalToolSpec("sessions_spawn", "Sessions Spawn", "Prepare a child task plan without starting a hidden task.", LocalToolRisk.Medium),
        LocalToolSpec("sessions_yield", "Sessions Yield", "Yield a concise status update to the user.", LocalToolRisk.Low),
        LocalToolSpec("session_status", "Session Status", "Read the current session status.", LocalToolRisk.Low),
        LocalToolSpec("read", "Read", "Read the current artifact or shared input visible to DalraVex.", LocalToolRisk.Low),
        LocalToolSpec(
            "write",
            "Write",
            "Create or update a DalraVex workspace file from title/filename and content. Use this before saving, opening, or sharing a newly requested file.",
            LocalToolRisk.Medium,
            requiresApproval = true
        ),
        LocalToolSpec("edit", "Edit", "Prepare an edit to the current artifact draft.", LocalToolRisk.Medium, requiresApproval = true),
        LocalToolSpec("apply_patch", "Apply Patch", "Prepare a patch-style artifact edit for user review.", LocalToolRisk.Medium, requiresApproval = true),
        LocalToolSpec("message", "Message", "Create a user-visible message in the task conversation.", LocalToolRisk.Low),
        LocalToolSpec("image", "Image", "Understand a shared screenshot or photo with configured vision input.", LocalToolRisk.Medium),
        LocalToolSpec("tts", "TTS", "Prepare text for Android text-to-speech handoff.", LocalToolRisk.Medium, requiresApproval = true),
        LocalToolSpec("canvas", "Canvas", "Prepare a simple canvas/artifact schema as Markdown.", LocalToolRisk.Low),
        LocalToolSpec("tool_search_code", "Tool Search Code", "Search available tool ids and capability names.", LocalToolRisk.Low),
        LocalToolSpec("agents_list", "Agents List", "List local and optional backend agent surfaces.", LocalToolRisk.Low),
        LocalToolSpec("update_plan", "Update Plan", "Create or update a visible task plan.", LocalToolRisk.Low),
        LocalToolSpec("goal", "Goal", "Record a visible task goal summary.", LocalToolRisk.Low),
        LocalToolSpec("cron", "Cron", "Prepare a recurring schedule request without registering it.", LocalToolRisk.Medium, requiresApproval = true),
        LocalToolSpec("schedules_list", "Schedules List", "List local schedule capabilities.", LocalToolRisk.Low),
        LocalToolSpec("channels_list", "Channels List", "List supported local and optional backend communication channels.", LocalToolRisk.Low),
        LocalToolSpec("channels_send", "Channels Send", "Prepare a message for a selected channel.", LocalToolRisk.Medium, requiresApproval = true),
        LocalToolSpec("audio", "Audio", "Prepare audio input/output handling notes.", LocalToolRisk.Medium),
        LocalToolSpec("video", "Video", "Prepare video input/output handling notes.", LocalToolRisk.Medium),
        LocalToolSpec("classify_input", "Classify Input", "Classify visible task input before routing.", LocalToolRisk.Low),
        LocalToolSpec("read_user_selected_file", "Read User Selected File", "Read metadata for a user-selected file shared into DalraVex.", LocalToolRisk.Low),
        LocalToolSpec("read_shared_input", "Read Shared Input", "Read content shared into DalraVex.", LocalToolRisk.Low),
        LocalToolSpec(
            "create_calendar_event",
            "Create Calendar Event",
            "Open Android's calendar event editor with structured fields pre-filled. Prefer JSON input with title, startTime or beginTimeMillis, optional endTime or endTimeMillis, location, description, and allDay. The editor still needs a visible Save action when the user asked to create the event.",
            LocalToolRisk.Medium,
            requiresApproval = true
        ),
        LocalToolSpec(
            "create_contact",
            "Create Contact",
            "Open Android's contact editor with structured name, phone, and email fields pre-filled. Use JSON such as {\"name\":\"Alice Test\",\"phone\":\"+971 50 000 9999\",\"email\":\"alice@test.com\"}. The editor still needs a visible Save action, and the saved contact must be verified by field association before claiming completion.",
            LocalToolRisk.Medium,
            requiresApproval = true
        ),
        LocalToolSpec("search_contacts_with_permission", "Search Contacts With Permission", "Explain contact lookup permission requirements.", LocalToolRisk.Medium, requiresApproval = true),
        LocalToolSpec("get_location_with_permission", "Get Location With Permission", "Explain location permission requirements.", LocalToolRisk.Medium, requiresApproval = true),
        LocalToolSpec(
            "run_app_intent",
            "Run App Intent",
            "Launch a visible Android ACTION_VIEW intent from a URL, deep link, or Android URI. Treat it as a handoff/open action, not final task completion.",
            LocalToolRisk.Medium,
            requiresApproval = true
        ),
        LocalToolSpec("donate_shortcut", "Donate Shortcut", "Prepare an Android shortcut suggestion.", LocalToolRisk.Medium, requiresApproval = true),
        LocalToolSpec("show_form_for_confirmation", "Show Form for Confirmation", "Prepare a confirmation form request.", LocalToolRisk.Medium, requiresApproval = true),
        LocalToolSpec("export_artifact", "Save File", "Export an existing DalraVex workspace file to Downloads/DalraVex. Input can include filename/title/query; include content only when creating and exporting in one step.", LocalToolRisk.Medium, requiresApproval = true),
        LocalToolSpec("save_skill_draft", "Save Skill Draft", "Prepare a generated skill draft for review.", LocalToolRisk.Medium, requiresApproval = true),
    )

    /**
     * This list is written by hand and is not derived from tools. It contains every catalogued id
     * except adb_shell, with tool_search and tool_describe moved to the front; the rest follow the
     * registry order. A new spec added to tools is absent here unless its id is added too. An id
     * listed here with no matching spec would make spec return null for it. Nothing in this object
     * reads this list.
     */
    val modelPlannableToolIds: List<String> = listOf(
        "tool_search",
        "tool_describe",
        "read_current_input",
        "extract_text_from_input",
        "fetch_url_text",
        "url_metadata",
        "web_fetch",
        "web_search",
        "web_research",
        "image_understand",
        "ocr_image",
        "extract_pdf_text",
        "llm_complete",
        "llm_summarize",
        "llm_structured_extract",
        "llm_classify",
        "llm_rewrite",
        "llm_repair_json",
        "create_artifact",
        "list_artifacts",
        "read_artifact",
        "update_artifact",
        "delete_artifact",
        "delete_exported_artifact",
        "create_zip_artifact",
        "share_artifact",
        "runtime_status",
        "runtime_log",
        "accessibility_snapshot",
        "android_live_screenshot",
        "android_screen_ocr",
        "android_visual_check",
        "android_visual_tap",
        "android_run_mobile_plan",
        "android_current_app",
        "adb_status",
        "adb_command_catalog",
        "adb_command",
        "android_system_setting",
        "android_open_app",
        "android_open_uri",
        "android_open_store",
        "android_open_settings",
        "android_open_maps",
        "android_open_media",
        "android_share_text",
        "android_dial",
        "android_sms_draft",
        "android_email_draft",
        "android_open_file",
        "accessibility_click",
        "accessibility_tap",
        "accessibility_type_text",
        "accessibility_press",
        "accessibility_scroll",
        "accessibility_swipe",
        "memory_context",
        "memory_search",
        "memory_get",
        "memory_write_user_visible",
        "list_skills",
        "run_skill",
        "propose_skill",
        "update_skill_draft",
        "ask_user",
        "show_choice",
        "show_approval",
        "open_url",
        "open_share_sheet",
        "heartbeat",
        "sessions_list",
        "sessions_history",
        "sessions_send",
        "sessions_spawn",
        "sessions_yield",
        "session_status",
        "read",
        "write",
        "edit",
        "apply_patch",
        "message",
        "image",
        "tts",
        "canvas",
        "tool_search_code",
        "agents_list",
        "update_plan",
        "goal",
        "cron",
        "schedules_list",
        "channels_list",
        "channels_send",
        "audio",
        "video",
        "classify_input",
        "read_user_selected_file",
        "read_shared_input",
        "create_calendar_event",
        "create_contact",
        "search_contacts_with_permission",
        "get_location_with_permission",
        "run_app_intent",
        "donate_shortcut",
        "show_form_for_confirmation",
        "export_artifact",
        "save_skill_draft",
    )

    /**
     * Derived from tools in the same order during initialisation, so it always matches the
     * registry. That includes adb_shell, which modelPlannableToolIds leaves out.
     */
    val allowedToolIds: List<String> = tools.map { it.id }

    /**
     * A linear scan that matches the id exactly and case-sensitively. It returns null for unknown
     * or differently cased ids; for example "Web_Search" gives null. It always searches the full
     * registry and ignores any availableTools narrowing that the text functions accept.
     */
    fun spec(toolId: String): LocalToolSpec? = tools.firstOrNull { it.id == toolId }

    /**
     * Returns one of three shapes: the fixed sentence "No matching tools.", a grouped summary, or
     * a flat list with one bullet per tool. The summary appears only for a broad, non-detailed
     * query. Detailed or specific queries get the flat list. availableTools defaults to the whole
     * registry, and only its entries are counted, grouped or listed.
     */
    fun catalogText(input: String, availableTools: List<LocalToolSpec> = tools): String {
        // Trimming makes whitespace-only input count as blank, and therefore broad. It also stops
        // stray spaces from breaking the substring matches below.
        val query = input.trim()
        // The detail flag uses case-insensitive substring tests. "Details", "FULL list", "raw" and
        // "verbose" all set it, as does any longer word that contains one of these fragments.
        val detailed = query.contains("detail", ignoreCase = true) ||
            query.contains("full", ignoreCase = true) ||
            query.contains("raw", ignoreCase = true) ||
            query.contains("verbose", ignoreCase = true)
        // "all" is also a case-insensitive substring test, so "ALL", "all tools", "install" and
        // "call" all make the query broad, and the filter below then keeps every tool. For
        // example, with "install", broad is true and detailed is false, so the result is the
        // grouped summary of every available tool. A blank query behaves the same way.
        val broad = query.contains("all", ignoreCase = true) || query.isBlank()
        // When broad is false, a tool is kept if its id or display name contains the whole trimmed
        // query, ignoring case. Descriptions are not searched. For example, "phone" matches by
        // name only: Phone Click, Phone Tap, Phone Type Text, Phone Global Action and Phone Swipe.
        // When broad is true, the query text is ignored entirely.
        val filtered = availableTools.filter { tool ->
            broad ||
                tool.id.contains(query, ignoreCase = true) ||
                tool.name.contains(query, ignoreCase = true)
        }
        // This check runs before either format is built. An empty availableTools list, or a
        // specific query with no hits, therefore yields this fixed sentence instead of an empty
        // summary or list.
        if (filtered.isEmpty()) return "No matching tools."
        // Only the broad, non-detailed combination is summarised. "all details" is both broad and
        // detailed, so it prints the flat list of every available tool. A specific query such as
        // "open" prints the flat list of its matches.
        if (!detailed && broad) {
            // Each tool falls into exactly one bucket. The when branches are checked top to bottom
            // and the first match wins. groupBy keeps keys in the order they first appear in
            // filtered. With the default registry, "Artifacts and handoffs" therefore comes first,
            // because read_current_input, the first entry, falls through to the else branch.
            val grouped = filtered.groupBy { tool ->
                when {
                    // A prefix rule. Every android_, accessibility_ and adb_ id lands here,
                    // including adb_command_catalog and adb_status, before any later rule is
                    // tried.
                    tool.id.startsWith("android_") ||
                        tool.id.startsWith("accessibility_") ||
                        tool.id.startsWith("adb_") -> "Android control and screen"
                    // Covers the llm_ prefix plus four named media ids. ocr_image does not start
                    // with android_, so it lands here. android_screen_ocr was already taken by the
                    // previous branch.
                    tool.id.startsWith("llm_") ||
                        tool.id in setOf("image", "image_understand", "ocr_image", "extract_pdf_text") ->
                        "Model and media"
                    // session_status is singular, so the sessions_ prefix misses it and it needs
                    // an explicit equality test to join this group.
                    tool.id.startsWith("memory_") ||
                        tool.id.startsWith("sessions_") ||
                        tool.id == "session_status" -> "Memory and sessions"
                    // Covers the web_ prefix plus two link tools whose ids do not share that
                    // prefix.
                    tool.id.startsWith("web_") ||
                        tool.id in setOf("fetch_url_text", "url_metadata") -> "Web and links"
                    // This is a substring test, not a prefix test. list_skills, run_skill,
                    // propose_skill, update_skill_draft and save_skill_draft all match. Any future
                    // id containing "skill" lands here unless an earlier branch claims it first.
                    tool.id.contains("skill") -> "Skills"
                    // An exact set. tool_search_code and agents_list are not in it, so they fall
                    // to the else bucket together with ids such as ask_user, cron, tts and the
                    // artifact tools.
                    tool.id in setOf("tool_search", "tool_describe", "runtime_status", "runtime_log", "heartbeat") ->
                        "Runtime and catalog"
                    else -> "Artifacts and handoffs"
                }
            }
            // Builds a header and then one line per group. The trailing trim removes the newline
            // appended after the last group, so the result never ends in a blank line.
            return buildString {
                append("Tool catalog summary: ")
                // Because this branch is only reached when the query is broad, this count equals
                // the size of availableTools.
                append(filtered.size)
                append(" tools available.\n")
                // A fixed hint line. It does not change with the query or with which tools are
                // available.
                append("For exact contracts, call `tool_describe` with a tool id. For full raw list, call `tool_search` with `details`.\n")
                // The lambda parameter named tools shadows the object's tools property. Inside
                // this block it refers only to the current group's members, not to the registry.
                grouped.forEach { (group, tools) ->
                    append("- ")
                    // Group labels come straight from the when expression above. Renaming a label
                    // there changes this output directly.
                    append(group)
                    append(": ")
                    // Per-group count. The group counts add up to the total printed in the header.
                    append(tools.size)
                    append(" tools; examples: ")
                    // Lists the first six ids of the group in filtered order, each wrapped in
                    // backticks. With the default registry, the Android group shows
                    // accessibility_snapshot, android_live_screenshot, android_screen_ocr,
                    // android_visual_check, android_visual_tap and android_run_mobile_plan.
                    append(tools.take(6).joinToString(", ") { "`${it.id}`" })
                    // The ellipsis appears only when a group has more than six tools. A group of
                    // exactly six shows all of them with no ellipsis.
                    if (tools.size > 6) append(", ...")
                    // Ends each group line. The last newline is removed by the trim after
                    // buildString.
                    append('\n')
                }
            }.trim()
        }
        // Flat format: one Markdown bullet per tool, with the id in backticks and the name in
        // bold. Risk is the enum constant's name in lowercase, so Critical prints as "critical".
        // Approval prints as "required" or "no", followed by the full description. joinToString
        // puts newlines only between entries, so the result has no trailing newline.
        return filtered.joinToString("\n") { tool ->
            "- `${tool.id}`: **${tool.name}**. Risk: ${tool.risk.name.lowercase()}. Approval: ${if (tool.requiresApproval) "required" else "no"}. ${tool.description}"
        }
    }

    /**
     * Resolves one tool in two passes and renders it as a small Markdown block. Input may be
     * wrapped in backticks, because catalogText shows ids that way and a caller may pass one back
     * unchanged.
     */
    fun describeText(input: String, availableTools: List<LocalToolSpec> = tools): String {
        // Trims first, then strips at most one backtick from each end. For example, "`web_search`"
        // becomes web_search. Spaces inside the backticks survive, because trimming happens before
        // the backticks are removed.
        val key = input.trim().removePrefix("`").removeSuffix("`")
        // The exact, case-sensitive match is tried first so that a full id wins over longer ids
        // containing it. For example, "read" returns the read tool, not read_current_input, even
        // though read_current_input comes earlier in the registry. The fallback takes the first id
        // containing the key ignoring case, in availableTools order, so "WEB" gives web_fetch.
        // Every id contains the empty string, so an empty key returns the first available tool.
        // Display names are not consulted here.
        val tool = availableTools.firstOrNull { it.id == key }
            ?: availableTools.firstOrNull { it.id.contains(key, ignoreCase = true) }
            ?: return "No matching tool for `$key`."
        // trimIndent removes the common leading indentation of the literal, so the heading and
        // bullets start at column zero. Risk is printed with the enum name as declared, such as
        // Medium, whereas catalogText lowercases it. Approval prints as yes or no, and the
        // description appears under the Boundary label.
        return """
            # ${tool.name}

            - Tool id: `${tool.id}`
            - Risk: ${tool.risk.name}
            - Approval required: ${if (tool.requiresApproval) "yes" else "no"}
            - Boundary: ${tool.description}
            """.trimIndent()
    }
}
