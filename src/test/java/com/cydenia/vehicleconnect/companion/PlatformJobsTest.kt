/*
 * Starts the app the ways Android does besides the launcher and checks what each path shows. The
 * paths are an FCM token and message through CompanionMessagingService, the widget and its views,
 * the shortcuts in res/xml/shortcuts.xml, an invitation link as a new intent, and the update
 * offer, download, install session and installer answers. Background work runs in real time while
 * the test advances the main looper by hand, so most steps poll until a value appears.
 */
package com.cydenia.vehicleconnect.companion

import android.app.AlertDialog
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import br.com.cydenia.jconnect.update.UpdateInstallReceiver
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.xmlpull.v1.XmlPullParser

/** The entry points Android starts besides the launcher: push, widget, shortcuts, the invitation link and self-update. */
@RunWith(RobolectricTestRunner::class)
class PlatformJobsTest {
    /**
     * The one Robolectric application that the app and the test share.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun standIn() = StandIn.start()

    @After
    fun close() = AppScreen.closeAll()

    /** Lets the main looper run while background work runs in real time, until what() gives a value. */
    private fun <T : Any> waitUntil(what: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // Each round runs 100 ms of main-looper time, then sleeps 50 ms of real time for
            // background threads, for up to 20 real seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Any non-null value ends the wait; a Boolean condition must become null when false,
            // as takeIf does.
            what()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    /** The title of the confirm sheet (the top window lists its nodes first). */
    private fun AppScreen.sheetTitle() = texts().let { it[it.indexOf("Drag handle") + 1] }

    /** Plays FCM issuing a token: FCM holds it in its store while it calls onNewToken, and is unreachable after. */
    private fun issueToken(service: CompanionMessagingService, token: String) {
        // getStore is static, hence the null receiver, and is only reachable after isAccessible is
        // set.
        val store = FirebaseMessaging::class.java.getDeclaredMethod("getStore", Context::class.java)
            .apply { isAccessible = true }.invoke(null, app)
        fun call(name: String, vararg args: String) =
            store.javaClass.declaredMethods.single { it.name == name }.apply { isAccessible = true }.invoke(store, *args)
        val sender = app.getString(R.string.gcm_defaultSenderId)
        // The last argument is this package's version code as a string, read from the package
        // manager.
        call("saveToken", "", sender, token, app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode.toString())
        service.onNewToken(token)
        // Deleting the token afterwards leaves FCM with none, so only what onNewToken did with it
        // remains.
        call("deleteToken", "", sender)
    }

    /** A message as FCM hands it over (RemoteMessage's own Bundle keys). */
    private fun message(vehicleId: String, withNotification: Boolean = true) = RemoteMessage(Bundle().apply {
        putString("google.message_id", "m-${UUID.randomUUID()}")
        putString("vehicleId", vehicleId)
        putString("type", "test")
        putString("noticeId", "aviso-${UUID.randomUUID()}")
        if (withNotification) {
            // With these notification keys RemoteMessage carries a title and body; without them
            // the message holds only data.
            putString("gcm.n.e", "1")
            putString("gcm.notification.title", "Aviso de teste")
            putString("gcm.notification.body", "Os avisos chegam a este celular.")
        }
    })

    @Test
    fun aPushTokenIsRegisteredAndANoticeIsShownThatOpensItsScreen() {
        val notifications = app.getSystemService(NotificationManager::class.java)
        // The three channels must already exist before any message arrives.
        assertEquals(setOf("alertas", "recarga", "conexao"), notifications.notificationChannels.map { it.id }.toSet())
        val car = PairedCar()
        val screen = car.open()
        // The app links push to the car once its device session is up; FCM has no token for it until it issues one.
        waitUntil { app.companionPush.accepts(car.vehicleId).takeIf { it } }
        val service = Robolectric.buildService(CompanionMessagingService::class.java).create().get()
        issueToken(service, "token-${UUID.randomUUID()}")

        // A message for another vehicle and a data-only message for this one both post nothing.
        service.onMessageReceived(message("outro-carro"))
        service.onMessageReceived(message(car.vehicleId, withNotification = false))
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        service.onMessageReceived(message(car.vehicleId))
        val posted = shadowOf(notifications).allNotifications.single()
        assertEquals("alertas", posted.channelId)
        assertEquals("Aviso de teste", shadowOf(posted).contentTitle)
        // The intent saved inside the notification's PendingIntent, read without sending it.
        val open = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertEquals(PUSH_OPEN_ACTION, open.action)
        // The tap opens the notices screen; the stand-in queues its test push only for a registered token.
        screen.controller.newIntent(open)
        screen.waitFor("Avisos").click("Enviar aviso de teste").waitFor("Aviso de teste solicitado.")
    }

    /** Places the widget; the home screen then sends the provider its APPWIDGET_UPDATE. */
    private fun placeWidget(): View {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Binds widget id 1 to the provider in the AppWidgetManager shadow before the update
        // broadcast names that id.
        widgets.bindAppWidgetId(1, ComponentName(app, VehicleWidgetProvider::class.java))
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, VehicleWidgetProvider::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(1)))
        // getViewFor returns null until views are set for id 1, so the wait ends once the
        // provider's update lands.
        return waitUntil { widgets.getViewFor(1) }
    }

    @Test
    @Config(shadows = [WidgetHost::class])
    fun theWidgetShowsItsEmptyViewThenItsButtonsAskBeforeAControl() {
        val empty = placeWidget()
        // With no readings, only the empty view is visible, and tapping it starts MainActivity.
        assertEquals(View.GONE, empty.findViewById<View>(R.id.widget_content).visibility)
        empty.findViewById<View>(R.id.widget_empty).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // With readings the widget shows the car (WidgetUpdates renders these views); its buttons open the app.
        val car = vehicleWidgetViews(app, WidgetState("MEU J7 · AGORA", "78%", "96 km", homeLock(CloudDatum.Text("locked"))))
            .apply(app, FrameLayout(app))
        // These views come straight from vehicleWidgetViews, inflated into a plain FrameLayout, so
        // the clicks here bypass the provider.
        car.findViewById<View>(R.id.widget_lock).performClick()
        // nextStartedActivity pops the oldest started intent, so each click's intent is read right
        // after that click.
        val unlock = shadowOf(app).nextStartedActivity
        assertEquals(COMPANION_WIDGET_ACTION, unlock.action)
        car.findViewById<View>(R.id.widget_climate).performClick()
        val climate = shadowOf(app).nextStartedActivity
        // Signs up and pairs before the widget intents start the app, so the app opens signed in
        // and paired.
        PairedCar()
        val screen = AppScreen(unlock).waitFor("Confirmar")
        // The unlock intent opens a sheet titled Destravar; Cancelar closes it before the climate
        // intent arrives.
        assertEquals("Destravar", screen.sheetTitle())
        screen.click("Cancelar").controller.newIntent(climate)
        assertEquals("Ligar ar-condicionado", screen.waitFor("Confirmar").sheetTitle())
    }

    /** The intents of res/xml/shortcuts.xml by shortcut id, as the launcher builds them. */
    private fun shortcutIntents(): Map<String, Intent> {
        val ns = "http://schemas.android.com/apk/res/android"
        val xml = app.resources.getXml(R.xml.shortcuts)
        val intents = mutableMapOf<String, Intent>()
        var id = ""
        // Each intent tag is keyed by the id of the last shortcut tag read before it, so a second
        // intent in one shortcut would replace the first.
        while (xml.next() != XmlPullParser.END_DOCUMENT) {
            if (xml.eventType != XmlPullParser.START_TAG) continue
            if (xml.name == "shortcut") id = xml.getAttributeValue(ns, "shortcutId")
            if (xml.name == "intent") intents[id] = Intent(xml.getAttributeValue(ns, "action"))
                .setClassName(xml.getAttributeValue(ns, "targetPackage"), xml.getAttributeValue(ns, "targetClass"))
        }
        return intents
    }

    @Test
    fun shortcutsOpenTheirScreenAndAskBeforeAControl() {
        val shortcuts = shortcutIntents()
        assertEquals(setOf("location", "lock", "climate"), shortcuts.keys)
        PairedCar()
        // The location shortcut starts the app; lock and climate then reach the same activity as
        // new intents.
        val screen = AppScreen(shortcuts.getValue("location")).waitFor("Onde está o carro")
        screen.controller.newIntent(shortcuts.getValue("lock"))
        assertEquals("Travar", screen.waitFor("Confirmar").sheetTitle())
        screen.click("Cancelar").controller.newIntent(shortcuts.getValue("climate"))
        assertEquals("Ligar ar-condicionado", screen.waitFor("Confirmar").sheetTitle())
    }

    @Test
    fun theInvitationLinkFillsThePairingField() {
        val link = "jconnect://pair?convite=abc123"
        val screen = AppScreen().waitFor("Entre para conectar").click("Criar uma conta").type("Nome", "Ana")
            .type("E-mail", "conta-${UUID.randomUUID()}@exemplo.com").type("Senha", "senha-segura-1").click("Criar conta")
            .waitFor("Informe o convite do carro")
        screen.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        // The screen must show the full link text, so the field receives the URI as given and not
        // only its query value.
        screen.waitFor(link)
    }

    /** What updates.example offers; signer is the certificate whose SHA-256 the manifest names (default: the stand-in's). */
    private fun offer(versionCode: Long, signer: ByteArray? = null) = StandIn.hook("PUT", "/update", JSONObject()
        .put("versionCode", versionCode).put("versionName", "0.$versionCode.0")
        .put("signerSha256", signer?.let { MessageDigest.getInstance("SHA-256").digest(it).joinToString("") { b -> "%02x".format(b) } }))

    private fun installStatus(status: Int, extras: Intent.() -> Unit = {}) {
        // Plays the installer's callback: UpdateInstallReceiver gets a status, the fallback URL
        // and any extras, and idle runs it on the main looper before the caller asserts.
        app.sendBroadcast(Intent(app, UpdateInstallReceiver::class.java).setAction(UpdateInstallReceiver.ACTION)
            .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(UpdateInstallReceiver.EXTRA_FALLBACK_URL, "https://updates.example/install/")
            .apply(extras))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun anUpdateIsOfferedOnOpenThenVerifiedAndInstalled() {
        // An offer of 24 with the default signer brings up no prompt within about two seconds,
        // unlike the offer of 25 below.
        offer(24)
        val current = AppScreen()
        repeat(20) { current.idle(); Thread.sleep(100) }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // Arbitrary bytes: their SHA-256 in hex goes into the offer, and the same bytes become the
        // APK's signature below, so the two match.
        val signer = "certificado de teste do JConnect".toByteArray()
        offer(25, signer)
        val screen = AppScreen()
        fun prompt() = waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing && shadowOf(it).title == "Atualização disponível" } }
        prompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Installs are not allowed yet, so accepting opens the unknown-sources settings page for
        // this package.
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)

        // Allowed now. The host's part: Robolectric can't parse the stand-in APK, so the test registers its package info.
        val packages = shadowOf(app.packageManager)
        packages.setCanRequestPackageInstalls(true)
        // Registered for the path where the app saves version 25, inside its cache directory's
        // updates folder.
        packages.setPackageArchiveInfo(File(app.cacheDir, "updates/25.apk").path, PackageInfo().apply {
            packageName = app.packageName
            longVersionCode = 25
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(signer))) }
        })
        val installer = app.packageManager.packageInstaller
        val committed = mutableListOf<Int>()
        // onFinished adds the session id, so committed lists each install session that reached its
        // end.
        installer.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) = Unit
            override fun onBadgingChanged(sessionId: Int) = Unit
            override fun onActiveChanged(sessionId: Int, active: Boolean) = Unit
            override fun onProgressChanged(sessionId: Int, progress: Float) = Unit
            override fun onFinished(sessionId: Int, success: Boolean) { committed += sessionId }
        })
        // Back from the settings: the offer shows again on start. Closed during the download: nothing installs.
        screen.controller.pause().stop().start().resume()
        prompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs only the task the click posted, then finishes the activity before the download can
        // complete.
        shadowOf(Looper.getMainLooper()).runOneTask()
        screen.activity.finish()
        waitUntil { File(app.cacheDir, "updates/25.apk").takeIf { it.exists() } }
        repeat(20) { screen.idle(); Thread.sleep(100) }
        // The file arrived, but no install session finished, since the activity was gone.
        assertTrue(committed.isEmpty())
        AppScreen()
        prompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A new screen's prompt, once accepted, leads to exactly one finished session for this
        // package.
        val session = waitUntil { committed.singleOrNull() }
        assertEquals(app.packageName, installer.getSessionInfo(session)?.appPackageName)
        // Drains the started intents so that the asserts below see only those the receiver starts.
        while (shadowOf(app).nextStartedActivity != null) Unit

        // The installer's answers.
        installStatus(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")) }
        // The pending-action status starts the intent passed in EXTRA_INTENT.
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).nextStartedActivity.action)
        installStatus(PackageInstaller.STATUS_SUCCESS)
        assertEquals("JConnect atualizado.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
        installStatus(PackageInstaller.STATUS_FAILURE_BLOCKED)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("A política do Android"))
        // A blocked install shows a toast and opens the fallback URL given in the broadcast.
        assertEquals("https://updates.example/install/", shadowOf(app).nextStartedActivity.dataString)
        // Leaves the offer at 25 with the default signer, since the StandIn server process
        // outlives this test.
        offer(25)
    }
}
