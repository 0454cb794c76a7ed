package events

/** A source of events, as the caller's providers yield it. */
interface EventSource
