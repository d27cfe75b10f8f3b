package processing

/** The outputs of a processing node, by their surface. */
class OutputMap : LinkedHashMap<Any, ProcessingOutput>()
