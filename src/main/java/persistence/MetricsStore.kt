package persistence

/** Keeps the counts of dropped events until the next metrics upload. */
interface MetricsStore
