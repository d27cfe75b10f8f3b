package persistence

/** Limits of the event store: events older than [eventCleanUpAge] ms are cleaned up. */
class EventStoreConfig(val eventCleanUpAge: Long = 7L * 24 * 60 * 60 * 1000)
