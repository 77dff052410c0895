package com.cydenia.vehicleconnect.companion

import android.content.Intent
import java.time.Instant
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The paired product's jobs, driven through the UI against the stand-in backend. Screens that format the car's
 * readings (home's charge card, the control tiles, vehicle status, settings) stop on PressureUnit's hidden strings
 * once a car reports readings, so the jobs reached only through them (location among them: it needs the car's
 * CarLinko connection, whose readings then reach home) have no test here.
 */
@RunWith(RobolectricTestRunner::class)
class ProductJobsTest {
    @After
    fun closeScreens() = AppScreen.closeAll()

    private fun AppScreen.settle() = apply { repeat(20) { idle() } }

    /** Opens the CarLinko connection as a "connection paused" push does, connects the car's account and selects the car. */
    private fun connectCarlinko(car: PairedCar) =
        car.open(Intent(Intent.ACTION_MAIN).putExtra("type", "connection_paused"), until = "CarLinko · não conectada")
            .type("E-mail", "dono@carlinko.example").type("Senha", "senha-carlinko-1")
            .click("O login pode encerrar minha sessão no aplicativo CarLinko.").click("Conectar")
            .waitFor("JAECOO J7 SHS-PHEV").click("JAECOO J7 SHS-PHEV").waitFor("Última consulta")

    @Test
    fun comfortProfileCreatedAndDeleted() {
        // The stand-in car starts with one profile, "Principal"; the new one is listed after it.
        val screen = PairedCar().open().click("Controles").click("Perfis").waitFor("Novo perfil").click("Novo perfil")
            .type("Nome", "Viagem").click("Criar").waitFor("Viagem")
        screen.click("Excluir", nth = 1).waitFor("Excluir Viagem?").click("Excluir").settle()
        assertFalse(screen.shows("Viagem"))
    }

    @Test
    fun chargeLimitChanged() {
        val screen = PairedCar().open().click("Bateria e recarga").waitFor("LIMITE DE CARGA")
        assertTrue(screen.selected("90 %"))
        screen.click("80 %").waitFor("Enviado à nuvem")
        screen.click("Voltar").click("Bateria e recarga").waitFor("LIMITE DE CARGA")
        assertTrue(screen.selected("80 %"))
    }

    @Test
    fun chargingHistoryShown() {
        PairedCar().open().click("Bateria e recarga").click("Recargas anteriores").waitFor("Energia").waitFor("Estimada")
    }

    @Test
    fun activityPaged() {
        val screen = PairedCar().open().click("Atividade").waitFor("Carregar mais leituras")
        // The first page holds the last 20 readings (two every 15 minutes); the 15th slot back is on the second.
        val slot = 900L
        val older = CLOUD_TIME.format(Instant.ofEpochSecond(Instant.now().epochSecond / slot * slot - 14 * slot))
        assertFalse(runCatching { screen.waitFor(older, seconds = 0) }.isSuccess)
        screen.click("Carregar mais leituras").waitFor(older)
    }

    @Test
    fun pushCategoryChanged() {
        val car = PairedCar()
        // A "test" push opens the notices' settings.
        val push = Intent(Intent.ACTION_MAIN).putExtra("type", "test")
        val screen = car.open(push, until = "Estacionou aberto").settle()
        assertTrue(screen.on("Estacionou aberto"))
        screen.click("Estacionou aberto").settle()
        assertFalse(car.open(push, until = "Estacionou aberto").settle().on("Estacionou aberto"))
    }

    @Test
    fun carlinkoConnectedAndCarSelected() {
        val screen = connectCarlinko(PairedCar())
        assertTrue(screen.shows("Últimos dados disponíveis"))
    }
}
