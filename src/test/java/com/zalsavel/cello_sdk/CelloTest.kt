package com.zalsavel.cello_sdk

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub

@RunWith(RobolectricTestRunner::class)
class CelloTest {

    @After
    fun tearDown() {
        Cello.shutdown()
        waitFor { true }
    }

    @Test
    fun initializeReachesReadyAndReplaysQueuedCalls() {
        val activity = startHost()
        val token = BackendStub.token(USER_ID, 3600)
        Cello.initialize(activity, PRODUCT_ID, token, "sandbox")
        Cello.client()!!.showFab()

        waitFor { fab(activity) != null }
        val configuration = Cello.client()!!.getConfiguration()
        assertEquals(token, configuration.getString("token"))
        assertEquals(USER_ID, configuration.getString("referrerId"))
    }

    @Test
    fun blankProductIdOrTokenStartsNothing() {
        val activity = startHost()
        Cello.initialize(activity, " ", "token")
        Cello.initialize(activity, PRODUCT_ID, "")
        assertNull(Cello.client())
    }
}
