package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DalraVexGatewayClientTest {
    @Test
    fun inviteIsRedeemedAtTheFixedGatewayHost() = runBlocking {
        StandIns.startHttps()
        val access = DalraVexGatewayClient().redeemInvite(" BETA-INVITE ")
        assertTrue(access.accessToken.isNotBlank())
        assertEquals(200L, access.quota.dailyRequestSoftLimit)
    }
}
