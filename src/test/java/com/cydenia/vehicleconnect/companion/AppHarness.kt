package com.cydenia.vehicleconnect.companion

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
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
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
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
    init {
        // The host's part: Android starts the manifest's FirebaseInitProvider before the app; Robolectric does not.
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.cydenia.vehicleconnect.companion.firebaseinitprovider")
        }
    }

    val controller: ActivityController<MainActivity> =
        (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)).setup()
    val activity: MainActivity get() = controller.get()

    /** Lets the main looper run for the given (fake) time while background network calls run in real time. */
    fun idle(millis: Long = 100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        // As Compose's own test rule does: lay out what changed before the semantics are read.
        composeRoot()?.measureAndLayoutForTest()
        Thread.sleep(10)
    }

    private fun composeRoot(): ViewRootForTest? {
        fun find(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(activity.window.decorView)
    }

    private fun root(): SemanticsNode = requireNotNull(composeRoot()) { "no Compose root" }.semanticsOwner.rootSemanticsNode

    private fun nodes(node: SemanticsNode = root()): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun shows(text: String) = texts().any { text in it }

    /** Waits until a text shows, or fails with what the screen shows instead. */
    fun waitFor(text: String, seconds: Int = 20): AppScreen {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (runCatching { nodeWith(text) }.isFailure) {
            check(System.currentTimeMillis() < end) { "\"$text\" not on screen: ${texts()}" }
            idle()
        }
        return this
    }

    /** The node that holds the text, scrolling the screen's lists down (then back up) until it shows. */
    private fun nodeWith(text: String): SemanticsNode {
        fun found() = nodes().firstOrNull { node -> node.texts().any { text in it } }
        for (step in listOf(600f, -600f)) {
            for (attempt in 1..20) {
                found()?.let { return it }
                val list = nodes().lastOrNull { SemanticsActions.ScrollBy in it.config } ?: break
                val before = texts()
                list.config[SemanticsActions.ScrollBy].action?.invoke(0f, step)
                idle()
                if (texts() == before) break
            }
        }
        return found() ?: error("\"$text\" not on screen: ${texts()}")
    }

    /** Clicks the clickable node that holds the text (or its nearest clickable parent). */
    fun click(text: String): AppScreen {
        var node: SemanticsNode? = nodeWith(text)
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        requireNotNull(node?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "\"$text\" is not clickable" }()
        idle()
        return this
    }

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

    /** Starts the app, which restores the pairing and shows the product. */
    fun open(intent: Intent? = null) = AppScreen(intent).waitFor("Controles")
}
