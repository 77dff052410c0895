package com.cydenia.vehicleconnect.companion

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.RemoteViews
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.util.UUID
import java.time.Duration
import org.json.JSONObject
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.keystore.install as installAndroidKeyStore

/** Starts the stand-in server (stubs/server) as its own process, once per test JVM, and calls its test hooks. */
object StandIn {
    private var process: Process? = null

    @Synchronized
    fun start() {
        installAndroidKeyStore()
        if (process != null || listening()) return
        val stubs = File("target/stubs").absoluteFile
        process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "-cp", "$stubs/classes:$stubs/lib/json.jar",
            "standin.server.StandInServer", "$stubs/server.p12", "changeit",
        ).redirectErrorStream(true).redirectOutput(File(stubs, "server.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process?.apply { destroy(); waitFor() } })
        repeat(100) { if (listening()) return else Thread.sleep(100) }
        error("stand-in server did not start; see target/stubs/server.log")
    }

    /** Stops the server, as a backend outage would. */
    @Synchronized
    fun stop() {
        process?.apply { destroy(); waitFor() }
        process = null
        repeat(50) { if (listening()) Thread.sleep(100) }
    }

    private fun listening() = runCatching { Socket("127.0.0.1", 443).close() }.isSuccess

    fun hook(method: String, path: String, body: JSONObject = JSONObject()): JSONObject {
        val connection = URL("https://api.companion.example/_standin$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        check(connection.responseCode in 200..299) { "hook $path: HTTP ${connection.responseCode}" }
        return JSONObject(connection.inputStream.bufferedReader().readText().ifBlank { "{}" })
    }
}

@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
/** Runs the real MainActivity under Robolectric and reads and drives its Compose screen through semantics. */
class AppScreen(intent: Intent? = null) {
    /** What the main thread threw past the app (a coroutine's failure reaches the thread's handler, not the test). */
    private var crash: Throwable? = null

    init {
        Thread.currentThread().setUncaughtExceptionHandler { _, error -> crash = crash ?: error }
        // The host's part: Android starts the manifest's FirebaseInitProvider before the app; Robolectric does not.
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.cydenia.vehicleconnect.companion.firebaseinitprovider")
        }
    }

    val controller: ActivityController<MainActivity> =
        (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)).setup().also { open += this }
    val activity: MainActivity get() = controller.get()

    companion object {
        private val open = mutableListOf<AppScreen>()

        /**
         * Call after each test (@After): closes the screens still open and lets the main looper run what they posted.
         * A Compose dispatch still queued when Robolectric resets the looper between tests is lost, and then no later
         * test in the JVM recomposes.
         */
        fun closeAll() {
            open.filterNot { it.activity.isDestroyed }.forEach { runCatching { it.controller.pause().stop().destroy() } }
            open.clear()
            repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
        }
    }

    /** Lets the main looper run for the given (fake) time while background network calls run in real time. */
    fun idle(millis: Long = 100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        crash?.let { throw AssertionError("the app crashed", it) }
        // As Compose's own test rule does: lay out what changed before the semantics are read.
        composeRoots().forEach { it.measureAndLayoutForTest() }
        Thread.sleep(10)
    }

    /** The Compose roots of every window (the activity's, then dialogs and sheets above it). */
    private fun composeRoots(): List<ViewRootForTest> {
        fun find(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").mapNotNull(::find)
    }

    /** Nodes of the top window first. */
    private fun nodes(): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return composeRoots().reversed().flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun shows(text: String) = texts().any { text in it }

    /** Waits until a text shows, or fails with what the screen shows instead. */
    fun waitFor(text: String, seconds: Int = 20): AppScreen = apply { nodeWith(text, seconds = seconds) }

    /** The node that holds the text (its nth occurrence, exact matches first), scrolling the screen's lists and waiting. */
    private fun nodeWith(text: String, nth: Int = 0, seconds: Int = 5): SemanticsNode {
        fun found() = nodes().let { all ->
            all.filter { text in it.texts() }.getOrNull(nth) ?: all.filter { node -> node.texts().any { text in it } }.getOrNull(nth)
        }
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            for (step in listOf(600f, -600f)) {
                for (attempt in 1..20) {
                    found()?.let { return it }
                    val list = nodes().firstOrNull { SemanticsActions.ScrollBy in it.config && SemanticsProperties.VerticalScrollAxisRange in it.config } ?: break
                    val before = texts()
                    list.config[SemanticsActions.ScrollBy].action?.invoke(0f, step)
                    idle()
                    if (texts() == before) break
                }
            }
            found()?.let { return it }
            check(System.currentTimeMillis() < end) { "\"$text\" not on screen: ${texts()}" }
            idle()
        }
    }

    /** Clicks the clickable node that holds the text (its nth occurrence, exact matches first), or its nearest clickable parent. */
    fun click(text: String, nth: Int = 0): AppScreen {
        var node: SemanticsNode? = nodeWith(text, nth)
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        requireNotNull(node?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "\"$text\" is not clickable" }()
        idle()
        return this
    }

    /**
     * Long-presses the node that holds the text, or its nearest parent that takes a long press. What opens is a popup
     * menu: frames then run only as the clock advances, since Robolectric's instant vsync spins forever under one,
     * until [resumeFrames] once the menu has closed.
     */
    fun longClick(text: String): AppScreen {
        ShadowChoreographer.setPaused(true)
        var node: SemanticsNode? = nodeWith(text)
        while (node != null && SemanticsActions.OnLongClick !in node.config) node = node.parent
        requireNotNull(node?.config?.getOrNull(SemanticsActions.OnLongClick)?.action) { "\"$text\" takes no long press" }()
        idle()
        return this
    }

    fun resumeFrames(): AppScreen {
        repeat(5) { idle() }
        ShadowChoreographer.setPaused(false)
        idle()
        return this
    }

    fun selected(text: String) = nodeWith(text).config.getOrNull(SemanticsProperties.Selected) == true

    /** Whether the switch labelled with the text is on. */
    fun on(text: String) = nodeWith(text).let {
        nodes().first { node -> text in node.texts() && SemanticsProperties.ToggleableState in node.config }
    }.config[SemanticsProperties.ToggleableState] == ToggleableState.On

    /** Types into the text field labelled with the text. */
    fun type(label: String, value: String): AppScreen {
        requireNotNull(nodeWith(label).config.getOrNull(SemanticsActions.SetText)?.action) { "\"$label\" is no text field" }(AnnotatedString(value))
        idle()
        return this
    }
}

/** A new account signed up through the app, with this phone registered on the stand-in as a paired device of a new car. */
class PairedCar {
    val email = "conta-${UUID.randomUUID()}@exemplo.com"
    val accountId: String
    val vehicleId: String

    init {
        StandIn.start()
        val screen = AppScreen().waitFor("Entre para conectar").click("Criar uma conta").type("Nome", "Ana")
            .type("E-mail", email).type("Senha", "senha-segura-1").click("Criar conta").waitFor("Informe o convite do carro")
        val store = SecureStore(RuntimeEnvironment.getApplication())
        accountId = JSONObject(store.get("account_session")!!).getString("accountId")
        vehicleId = StandIn.hook("POST", "/devices", JSONObject().put("accountId", accountId)
            .put("publicKey", DeviceIdentity.publicKeyBase64()).put("displayName", "Celular de teste")).getString("vehicleId")
        store.put("vehicle_id", vehicleId)
        store.put("vehicle_account_id", accountId)
        screen.controller.pause().stop().destroy()
    }

    /** Starts the app, which restores the pairing and shows the product (until: a text the first screen shows). */
    fun open(intent: Intent? = null, until: String = "Controles") = AppScreen(intent).waitFor(until)
}

/**
 * The home screen's part that Robolectric's AppWidgetManager leaves out: an update for a provider
 * (updateAppWidget(ComponentName, RemoteViews)) reaches each of its placed widgets. Use with @Config(shadows = [WidgetHost::class]).
 */
@Implements(AppWidgetManager::class)
class WidgetHost : ShadowAppWidgetManager() {
    @Implementation
    protected fun updateAppWidget(provider: ComponentName, views: RemoteViews) = updateAppWidget(getAppWidgetIds(provider), views)
}
