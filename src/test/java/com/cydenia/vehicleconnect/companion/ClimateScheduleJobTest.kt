package com.cydenia.vehicleconnect.companion

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The climate schedule job through the UI; a class of its own, since its popup menu spoils the JVM for later tests. */
@RunWith(RobolectricTestRunner::class)
class ClimateScheduleJobTest {
    @After
    fun closeScreens() = AppScreen.closeAll()

    @Test
    fun climateScheduleCreatedToggledAndDeleted() {
        val screen = PairedCar().open().click("Controles").click("Clima agendado").click("Criar agendamento")
            .click("Entendi e o carro fica em local aberto").click("Salvar").waitFor("Clima às 07:00")
        assertTrue(screen.on("Clima às 07:00"))
        screen.click("Clima às 07:00").waitFor("Desativar agendamento?").click("Entendi e o carro fica em local aberto")
            .click("Salvar").waitFor("Agendamento desativado")
        assertFalse(screen.on("Clima às 07:00"))
        screen.longClick("seg a sex").click("Excluir").resumeFrames().waitFor("Excluir").click("Excluir", nth = 1)
            .waitFor("Nenhum agendamento de clima.")
    }
}
