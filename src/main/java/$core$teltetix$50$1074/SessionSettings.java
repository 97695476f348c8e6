package $core$teltetix$50$1074;

/**
 * Marker for a component's session settings; no member is called through this type.
 */
public interface SessionSettings {
}
