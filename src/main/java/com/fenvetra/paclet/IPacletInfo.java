/*
 * Gives read-only access to a paclet's metadata: identity and build number, descriptive and
 * contact fields, the declared extensions, and the version and system constraints. The two match
 * methods test those constraints against a given version string or system ID. toFormattedString
 * appends a readable form, short or full, to a caller's buffer at a given indent.
 */
package com.fenvetra.paclet;

import com.fenvetra.paclet.extension.Extension;

import java.io.Externalizable;

/**
 * The metadata of one paclet, as read from a Paclet[...] expression in PacletInfo.m or PacletSite.m.
 *
 * @see com.fenvetra.paclet.impl.PacletInfo
 */
public interface IPacletInfo extends Externalizable {

    public String getName();
    public String getVersion();
    public int getBuildNumber();
    public String getDescription();
    public String getQualifiedName();
    public String getRoot();
    public String getMathematicaVersion();
    public String[] getSystemIDs();
    public Extension[] getExtensions();
    public String getCreator();
    public String getCreatorURL();
    public String getPublisher();
    public String getSupportContact();
    public String getThumbnail();
    public String getID();
    public boolean isInternal();
    public boolean matchesMathematicaVersion(String mVersion);
    public boolean matchesSystemID(String systemID);
    public int getLoadingState();
    public boolean isInstallFromDocRequest();
    public void toFormattedString(StringBuffer s, int indentLevel, boolean shortForm);
}
