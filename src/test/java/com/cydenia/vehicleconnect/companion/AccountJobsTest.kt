/*
 * Drives the account flow through the real MainActivity with AppScreen, against the StandIn server
 * started before each test. It covers sign-up and its field rules, log-in and log-out, an
 * unreachable backend, a restart and a stored pairing.
 */
package com.cydenia.vehicleconnect.companion

import java.util.UUID
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account jobs through MainActivity, the real controller and the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * Runs after every test, so no activity outlives it.
     */
    @After
    fun closeScreens() = AppScreen.closeAll()

    /**
     * Random for each test instance, since one StandIn server process serves every test in the
     * JVM.
     */
    private val email = "conta-${UUID.randomUUID()}@exemplo.com"
    private val password = "senha-segura-1"

    @Before
    fun standIn() = StandIn.start()

    private fun AppScreen.signUp(name: String = "Ana", password: String = this@AccountJobsTest.password) =
        waitFor("Entre para conectar").click("Criar uma conta").type("Nome", name).type("E-mail", email).type("Senha", password)
            .click("Criar conta")

    /**
     * Destroys this activity and builds a fresh MainActivity in the same application, so the test
     * sees what survives a restart.
     */
    private fun AppScreen.restart(): AppScreen {
        controller.pause().stop().destroy()
        return AppScreen()
    }

    @Test
    fun signUpSignsInAndAsksForTheInvitation() {
        AppScreen().signUp().waitFor("Informe o convite do carro").waitFor("Conta: $email")
    }

    @Test
    fun signUpNeedsANameAndAPasswordOf10To128Characters() {
        val rule = "Preencha nome, e-mail e senha"
        // A blank name, a 9-character password and a 129-character password each show the same
        // rule; 10 characters signs up.
        val screen = AppScreen().signUp(name = " ").waitFor(rule)
        screen.type("Nome", "Ana").type("Senha", "a".repeat(9)).click("Criar conta").waitFor(rule)
        screen.type("Senha", "a".repeat(129)).click("Criar conta").waitFor(rule)
        screen.type("Senha", "a".repeat(10)).click("Criar conta").waitFor("Informe o convite do carro")
    }

    @Test
    fun logInRefusesAWrongPasswordThenLogsInAndOut() {
        val screen = AppScreen().signUp().waitFor("Informe o convite do carro").click("Sair").waitFor("Entre para conectar")
        screen.type("E-mail", email).type("Senha", "senha-errada-1").click("Entrar").waitFor("E-mail ou senha inválidos.")
        screen.type("Senha", password).click("Entrar").waitFor("Informe o convite do carro")
    }

    @Test
    fun backendOfflineThenRetry() {
        // The server is stopped before the screen is built, so the app's first backend call
        // already finds nothing listening.
        StandIn.stop()
        val screen = AppScreen().waitFor("Backend indisponível")
        StandIn.start()
        screen.click("Tentar novamente").waitFor("Entre para conectar")
    }

    @Test
    fun aRestartKeepsTheAccount() {
        AppScreen().signUp().waitFor("Informe o convite do carro").restart().waitFor("Informe o convite do carro")
    }

    @Test
    fun aStoredPairingRestoresThePairedStateOnStart() {
        PairedCar().open().waitFor("Atividade").waitFor("Online")
    }
}
