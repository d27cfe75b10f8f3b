package persistence

/** Stores the events that wait for upload, by transport context. */
interface EventStore
