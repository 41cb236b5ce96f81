package app.moviecache;

/**
 * Where BoxParser stands in the current box header: before its size, after the size, after the type,
 * after the 64-bit size (or where it would be), or inside the payload.
 */
public enum BoxState {
    BeforeBox,
    AfterSize,
    AfterType,
    AfterExtendedSze,
    InBox
}
