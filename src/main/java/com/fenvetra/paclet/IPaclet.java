/*
 * Declares what callers can ask of one paclet: its identity, where it lives, and whether it is
 * packed or remote. It also covers lookups of extensions, documentation resources, named resources
 * and context paths, matched against a version, system ID and language. Finally, it covers removal
 * of its files and conversion to an Expr.
 */
package com.fenvetra.paclet;

import com.fenvetra.jlink.Expr;

import java.io.Externalizable;
import java.util.List;

/**
 * A paclet: its PacletInfo data plus the location (directory, .paclet file or URL) it lives at.
 * Paclets are serialized by the paclet collections, hence Externalizable.
 *
 * @see com.fenvetra.paclet.impl.Paclet
 */
public interface IPaclet extends Externalizable {

    public IPacletInfo getPacletInfo();
    public String getName();
    public String getVersion();
    public String getLocation();
    public String getRoot();
    public boolean isPacked();
    public boolean isRemote();
    public boolean hasContext(String context);
    public List getExtension(String extType, String curMVersion, String curSystemID, String language);
    public List getDocResource(String linkBase, String context, String resourceName, String language, boolean ignoreCase);
    public String getResource(String resourceName, String curMVersion, String curSystemID, String curLanguage);
    public List getContextPath(String context);
    public void deleteContents() throws PacletException;
    public Expr toExpressionForm();
}
