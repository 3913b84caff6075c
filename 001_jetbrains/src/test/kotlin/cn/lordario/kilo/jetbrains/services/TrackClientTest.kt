package cn.lordario.kilo.jetbrains.services

import cn.lordario.kilo.jetbrains.StandInFixture
import cn.lordario.kilo.jetbrains.autocomplete.totalBytesChanged
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.services.CoderiderTrackClient.CommandType
import cn.lordario.kilo.jetbrains.services.CoderiderTrackClient.SceneType
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * Events are queued and, once ten wait (checked every 10 s), posted in one batch with the
 * auth token to the stand-in backend (which refuses calls without a valid one); while the
 * dashboard is off a batch is dropped.
 */
class TrackClientTest {
    @Test
    fun `usage events go out in batches only while the dashboard is on`() = StandInFixture().use { f ->
        val state = CockpitConfiguration.getInstance().state
        state.dashboardOpen = false
        repeat(10) { CoderiderTrackClient.recordCommandUsage(CommandType.chat, "m") }
        Thread.sleep(11_000)
        assertEquals(0, f.server.metricsEventCount())

        state.dashboardOpen = true
        totalBytesChanged.set(5)
        CoderiderTrackClient.recordAICodeGenerationEvent(SceneType.LOOM, 120, "m")
        repeat(9) { CoderiderTrackClient.recordCommandUsage(CommandType.explain_code, "m") }
        val end = System.currentTimeMillis() + 15_000
        while (f.server.metricsEventCount() < 10 && System.currentTimeMillis() < end) Thread.sleep(100)
        val events = f.server.metricsEvents()
        assertEquals(10, events.size)
        assertEquals(0, totalBytesChanged.get())
        val generation = events.single { it["event_type"].asString == "ai_code_generation" }["data"].asJsonObject
        assertEquals(5, generation["user_input_chars"].asInt)
        assertEquals("explain-code", events.last()["data"].asJsonObject["command"].asString)
    }
}
