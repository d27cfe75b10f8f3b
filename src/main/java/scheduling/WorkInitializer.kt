package scheduling

import persistence.EventStore

/** At start-up, schedules an upload for every transport context that has stored events. */
class WorkInitializer(val eventStore: EventStore, val workScheduler: WorkScheduler, val guard: Any)
