package tracing

/** Trace settings: when an instance holds one, its formatted messages go to the engine's trace. */
class TraceConfig
