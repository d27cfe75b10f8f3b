package scheduling

import persistence.MetricsStore

/** Uploads the dropped-event metrics of [eventStore]; its counters are reset after each upload. */
class MetricsUploadTask(val eventStore: MetricsStore)
