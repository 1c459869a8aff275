package top.drararen.blackboxa.activation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import top.drararen.blackboxa.network.ReuseDnsManager

@RunWith(RobolectricTestRunner::class)
class ActivationGateManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun evaluationWithoutTheOfficialCertificateIsRefusedAndStoresNothing() {
        ReuseDnsManager.setProvider(app, "system")
        TestAndroidKeyStore.install()

        assertEquals(GateResult.IntegrityError, ActivationGateManager(app).evaluate())
        assertNull(ActivationStateStore(app).load())
        assertFalse(ActivationAccess.isGranted(app))
    }
}
