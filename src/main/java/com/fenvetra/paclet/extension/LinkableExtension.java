/*
 * Adds only the getLinkBase requirement to Extension; each subclass supplies the value.
 */
package com.fenvetra.paclet.extension;

/**
 * LinkableExtension
 *
 * An extension whose resources are reached through a link base
 * (documentation and demonstrations).
 */
public abstract class LinkableExtension extends Extension {

    public abstract String getLinkBase();
}
