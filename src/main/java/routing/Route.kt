package routing

/** Where a link leads. */
interface Route
