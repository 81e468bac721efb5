package ai.nordaza.application

import ai.nordaza.data.LocalDiagnosticRepository
import org.junit.Assert.assertEquals
import org.junit.Test

class DiagnosticRunnerTest {
    @Test
    fun reportsBothRejectionsAndAnIntactMasterValue() {
        val report = DiagnosticRunner(LocalDiagnosticRepository()).run()

        assertEquals(
            DiagnosticReport(
                rejection = "RECHAZO: Vacante sin Puesto + RECHAZO: Vacante sin Posicion",
                overrideIntegrity = "OK: override=OVERRIDE_EDITADO; maestro=MAESTRO_INTACTO",
            ),
            report,
        )
    }
}
