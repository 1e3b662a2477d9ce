package unnamed;

/** Created once by GameDoMidlet; nothing uses its members. */
final class ZeroDivisionProbe {
}
