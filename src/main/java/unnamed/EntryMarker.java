package unnamed;

/**
 * Marker type passed as an extra constructor argument.
 */
public final class EntryMarker
{
}
