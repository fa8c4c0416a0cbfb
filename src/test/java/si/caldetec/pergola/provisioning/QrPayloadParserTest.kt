package si.caldetec.pergola.provisioning

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import si.caldetec.pergola.domain.model.ProvSecurity
import si.caldetec.pergola.domain.model.ProvTransport
import si.caldetec.pergola.domain.model.QrPayload
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.domain.util.PergolaError

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class QrPayloadParserTest {
    private val parser = QrPayloadParser()

    @Test
    fun readsTheUriAndJsonFormsAndRefusesTheRest() {
        // The leading space and trailing newline make this also a check that surrounding
        // whitespace is ignored; t=SoftAP and sec=1 select SOFTAP and SECURITY_1.
        assertEquals(
            QrPayload("C21C11", "abc", "CL-1", "MP-Pergola-C21C", ProvTransport.SOFTAP, ProvSecurity.SECURITY_1),
            (parser.parse(" pergola://prov?id=C21C11&pop=abc&claim=CL-1&name=MP-Pergola-C21C&t=SoftAP&sec=1\n") as DataResult.Success).data,
        )
        // No t or sec: BLE with SECURITY_2.
        assertEquals(QrPayload("C21C11", "abc"), (parser.parse("pergola://prov?id=C21C11&pop=abc&t=x") as DataResult.Success).data)
        // The JSON form uses the keys device_id, claim_code and name, and the unknown key extra
        // does not make the parse fail.
        assertEquals(
            QrPayload("C21C11", "abc", claimCode = "CL-1", provName = "Roof"),
            (parser.parse("""{"device_id":"C21C11","pop":"abc","claim_code":"CL-1","name":"Roof","extra":1}""") as DataResult.Success).data,
        )
        for (bad in listOf("pergola://prov?id=C21C11", "pergola://prov?pop=abc", "https://example.invalid/?id=1&pop=2", "")) {
            assertEquals(bad, "bad_qr", ((parser.parse(bad) as DataResult.Failure).error as PergolaError.Api).code)
        }
        // JSON without device_id fails with PergolaError.Unknown, not with the Api code bad_qr
        // that the loop above expects.
        assertTrue((parser.parse("""{"pop":"abc"}""") as DataResult.Failure).error is PergolaError.Unknown)
    }
}
