package de.talvorio.simpay;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
