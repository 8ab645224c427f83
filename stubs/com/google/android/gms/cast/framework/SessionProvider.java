package com.google.android.gms.cast.framework;

/**
 * Stand-in for the Cast framework's SessionProvider (no cast device here): the type of the extra
 * session providers an OptionsProvider may list; this stand-in creates none.
 */
public abstract class SessionProvider {
}
