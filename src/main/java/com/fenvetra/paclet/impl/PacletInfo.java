/*
 * Holds the metadata of one paclet and moves it between three forms: the name, version, platform
 * qualifier, descriptive strings, category and system lists, flags and an array of extensions.
 * Getters return raw fields or fill in defaults for unset ones, and the match methods pass those
 * defaulted values on to Utils. toFormattedString renders a rule list, either indented with long
 * keys or unindented with short keys, and toString and writeToFile reuse it; validate checks the
 * required fields and then each extension. writeExternal and readExternal carry the same fields
 * over a binary stream that starts with a format code, and both must keep one field order.
 * Equality and hashing rest only on the cached qualified name.
 */
package com.fenvetra.paclet.impl;

import com.fenvetra.paclet.IPacletInfo;
import com.fenvetra.paclet.PacletInfoException;
import com.fenvetra.paclet.Utils;
import com.fenvetra.paclet.extension.DemonstrationExtension;
import com.fenvetra.paclet.extension.DocumentationExtension;
import com.fenvetra.paclet.extension.Extension;
import com.fenvetra.paclet.extension.FrontEndExtension;
import com.fenvetra.paclet.extension.GenericExtension;
import com.fenvetra.paclet.extension.KernelExtension;
import com.fenvetra.paclet.extension.ResourceExtension;
import com.fenvetra.paclet.extension.TextResourceExtension;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.regex.Pattern;

/**
 * Fields are package-private and set by readExternal or by other code in this package. For the
 * optional fields, null in a String, -1 in buildNumber, 0 in loadingState, false in isInternal and
 * an empty array all mean unset, and each of these is left out of the formatted text.
 */
public class PacletInfo implements IPacletInfo, Cloneable
{
    String  name                = null;             // 'name' of paclet
    String  version             = null;             // version of paclet

    /**
     * -1 marks no build number, and toFormattedString writes BuildNumber only for other values.
     * writeExternal always writes the int, including -1.
     */
    int     buildNumber         = -1;               // build number, relative to version
    String  qualifier           = null;             // platform qualifier of paclet

    String  description         = null;             // description, 0 or more lines
    String  mathematicaVersion  = null;             // mathematica kernel versions supported by paclet
    /**
     * Starts as the shared static empty array, which is created with the class before any
     * instance, so this initialiser never sees null. readExternal replaces it only when the stored
     * count is above zero.
     */
    String  [] systemIDs        = EMPTY_STRING_ARRAY;
                                                    // platforms supported by paclet
    String  backwardCompatible  = null;             // backward compatible paclet version
    String  root                = null;             // root
    
    /**
     * Tri-state: null leaves the entry out of formatted output and is serialised as the null
     * marker. isInstallFromDocRequest folds null into false.
     */
    Boolean installFromDocRequest
                                = null;             // flag: install on documentation request (null = not set)

    String  id                  = null;             // paclet id
    /**
     * Like systemIDs, this shares the empty array until readExternal reads a positive count. One
     * entry prints bare and more print in braces.
     */
    String  [] categories       = EMPTY_STRING_ARRAY;
                                                    // categories
    String  creator             = null;             // paclet author
    String  url                 = null;             // author URL
    String  publisher           = null;             // publisher of paclet
    String  supportContact      = null;             // contact for paclet support

    String  thumbnailFile       = null;             // 'thumbnail' file
    String  copyrightFile       = null;             // 'copyright' file
    String  licenseFile         = null;             // 'license' file

    /**
     * Only true appears in formatted text, but the flag is always written as the last boolean of
     * serialised data.
     */
    boolean isInternal          = false;            // flag: is paclet internal only

    // Loading state: 0 = not set (reported as 3), 1 = Startup, 2 = Automatic, 3 = Manual.
    int     loadingState        = 0;
    
    /**
     * Not null anywhere in this class: it starts empty and readExternal always assigns a new array
     * of the stored length, so loops over it need no null check.
     */
    Extension               [] extensions       = new Extension[0];

    /**
     * Cached result of hashCode, where 0 means not yet computed. A hash that happens to compute to
     * 0 is therefore just recomputed on each call.
     */
    private volatile int    hashValue           = 0;
    /**
     * Built lazily by getQualifiedName and never reset. Name, qualifier and version must be final
     * before the first call to getQualifiedName, hashCode or equals, or the cached key goes stale.
     */
    private String          qualifiedName       = null;

    /**
     * Keys of the rule list. Each *_SHORT value replaces its long form when toFormattedString runs
     * with shortForm true; ID and Paclet have no short form, so they print the same either way.
     */
    public static final String PACLET = "Paclet";
    public static final String PACLET_GROUP = "PacletGroup";
    public static final String PACLET_NAME = "Name";
    public static final String PACLET_NAME_SHORT = "N";
    public static final String PACLET_QUALIFIER = "PlatformQualifier";
    public static final String PACLET_QUALIFIER_SHORT = "PQ";
    public static final String PACLET_VERSION = "Version";
    public static final String PACLET_VERSION_SHORT = "V";
    public static final String PACLET_BUILD_NUMBER = "BuildNumber";
    public static final String PACLET_BUILD_NUMBER_SHORT = "B";
    public static final String PACLET_ROOT = "Root";
    public static final String PACLET_ROOT_SHORT = "R";
    public static final String PACLET_MATHEMATICAVERSION = "MathematicaVersion";
    public static final String PACLET_MATHEMATICAVERSION_SHORT = "MV";
    public static final String PACLET_SYSTEMID = "SystemID";
    public static final String PACLET_SYSTEMID_SHORT = "S";
    public static final String PACLET_BACKWARDCOMPATIBLE = "BackwardCompatible";
    public static final String PACLET_BACKWARDCOMPATIBLE_SHORT = "BC";
    public static final String PACLET_DESCRIPTION = "Description";
    public static final String PACLET_DESCRIPTION_SHORT = "D";
    public static final String PACLET_INSTALLFROMDOCREQUEST = "InstallFromDocRequest";
    public static final String PACLET_INSTALLFROMDOCREQUEST_SHORT = "IDR";
    public static final String PACLET_ID = "ID";
    public static final String PACLET_CREATOR = "Creator";
    public static final String PACLET_CREATOR_SHORT = "CR";
    public static final String PACLET_URL = "URL";
    public static final String PACLET_URL_SHORT = "U";
    public static final String PACLET_PUBLISHER = "Publisher";
    public static final String PACLET_PUBLISHER_SHORT = "P";
    public static final String PACLET_SUPPORT = "Support";
    public static final String PACLET_SUPPORT_SHORT = "SU";
    public static final String PACLET_CATEGORIES = "Category";
    public static final String PACLET_CATEGORIES_SHORT = "C";
    public static final String PACLET_THUMBNAIL = "Thumbnail";
    public static final String PACLET_THUMBNAIL_SHORT = "TH";
    public static final String PACLET_COPYRIGHT = "Copyright";
    public static final String PACLET_COPYRIGHT_SHORT = "CY";
    public static final String PACLET_LICENSE = "License";
    public static final String PACLET_LICENSE_SHORT = "L";
    public static final String PACLET_INTERNAL = "Internal";
    public static final String PACLET_INTERNAL_SHORT = "IN";
    public static final String PACLET_LOADING = "Loading";
    public static final String PACLET_LOADING_SHORT = "LD";
    public static final String PACLET_EXTENSIONS = "Extensions";
    public static final String PACLET_EXTENSIONS_SHORT = "E";
    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * Get the name of the paclet. Primary key.
     * 
     * @return the name of the paclet.
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Return the paclet version.
     * 
     * @return paclet version.
     */
    public String getVersion()
    {
        // No default here: null until set or read, unlike most getters in this class.
        return this.version;
    }

    /**
     * Get the paclet *internal* build number. Not usually visible to most users.
     * 
     * @return build number, or -1 if not set.
     */
    public int getBuildNumber()
    {
        return this.buildNumber;
    }

    /**
     * Get the paclet description. Description can be more than one line.
     * 
     * @return description.
     */
    public String getDescription()
    {
        // Unset reads as the empty string here, but toFormattedString and writeExternal test the
        // raw field. An explicit empty description is therefore still written, while null is left
        // out.
        return ( this.description == null ) ? "" : this.description;
    }

    /**
     * Return the full paclet name, built from the name, the platform
     * qualifier and the version.
     * 
     * @return a full, qualified paclet name (hash lookups)
     */
    public String getQualifiedName()
    {
        // Built once and cached with no reset, so later changes to name, qualifier or version do
        // not reach this value, hashCode or equals.
        if ( this.qualifiedName == null )
        {
            this.qualifiedName = Utils.pacletNameToQualifiedName(
                getName(), this.qualifier, getVersion() );
        }
        return this.qualifiedName;
    }
    
    /**
     * Return the Mathematica version supported by a given paclet,
     * "6.0+" if not set.
     * 
     * @return Mathematica versions supported by paclet.
     */
    public String getMathematicaVersion()
    {
        // Both null and "" fall back to "6.0+". toFormattedString omits only null, so an empty
        // value still prints as an entry with "" and the default is never written out.
        return ( this.mathematicaVersion == null || this.mathematicaVersion.equals("") ) ? "6.0+" : this.mathematicaVersion;
    }
    
    /**
     * Determine if a paclet is compatible with the supplied version of Mathematica.
     * 
     * @param mVersion Mathematica version.
     *          
     * @return <code>true</code> if paclet is mathematica version compatible,
     *      <code>false</code> otherwise.
     */
    public boolean matchesMathematicaVersion( String mVersion )
    {
        // The defaulted range is passed on, so a paclet with no range set is tested against
        // "6.0+".
        return Utils.kernelVersionMatches( mVersion, getMathematicaVersion() );
    }

    /**
     * Retrieve the system IDs supported by a given paclet.
     * 
     * @return Strings representing the systemIDs supported by a given paclet.
     */
    public String [] getSystemIDs()
    {
        // Returns the field itself, not a copy. A caller that writes into the array changes this
        // paclet's data and its formatted and serialised forms.
        return this.systemIDs;
    }

    /**
     * Check if the supplied system id matches a system platform supported by a
     * given paclet.
     * 
     * @param systemID String representing a platform.
     * 
     * @return <code>true</code> if supplied system platform is supported, 
     *        <code>false</code> otherwise.
     */
    public boolean matchesSystemID( String systemID )
    {
        // Passes the raw array, which is empty rather than null when no system IDs are set.
        return Utils.systemIDMatches( systemID, getSystemIDs() );
    }

    /**
     * Return the backward compatible version string for a given paclet.
     * 
     * @return backward compatible version string.
     */
    public String getBackwardCompatible()
    {
        // Unset reads as "*", the same value that isBackwardCompatible treats as accepting any
        // older version.
        return ( this.backwardCompatible == null ) ? "*" : this.backwardCompatible;
    }
    
    /**
     * Return true if paclet is backward compatible with supplied version, i.e.
     * backward compatible property is '*' or older version is equal to paclet
     * version.
     * 
     * @param olderVersion Older paclet version.
     * 
     * @return if paclet is backward compatible with supplied version.
     */
    public boolean isBackwardCompatible( String olderVersion )
    {
        // Only a set value other than "*" restricts the result, and then only an exact string
        // match with this paclet's own version passes. With backwardCompatible "2.0" and version
        // "1.5", "1.5" returns true and "1.4" returns false; olderVersion must be non-null on this
        // path because equals is called on it.
        if ( this.backwardCompatible != null && !this.backwardCompatible.equals("*") )
        {
            if ( olderVersion.equals( this.getVersion() ) )
            {
                return true;
            }
            return false;
        }
        return true;
    }
    

    /**
     * Get paclet root directory.
     * 
     * @return root.
     */
    public String getRoot()
    {
        // Unset root reads as ".", but only an explicit root appears in formatted or serialised
        // output.
        return ( this.root == null ) ? "." : this.root;
    }
    
    /**
     * Return paclet id.
     * 
     * @return id string.
     */
    public String getID()
    {
        // Returns "" when unset. The ID key is written the same way in both long and short form.
        return ( this.id == null ) ? "" : this.id;
    }
    
    /**
     * Return the paclet creator's name.
     * 
     * @return the paclet creator's name.
     */
    public String getCreator()
    {
        return ( this.creator == null ) ? "" : this.creator ;
    }

    /**
     * Return a URL associated with the paclet creator.
     * 
     * @return URL associated with the paclet creator.
     */
    public String getCreatorURL()
    {
        return ( this.url == null ) ? "" : this.url;
    }
    
    /**
     * Return the company that publishes the paclet.
     * 
     * @return the company that publishes the paclet.
     */
    public String getPublisher()
    {
        return ( this.publisher == null ) ? "" : this.publisher;
    }
        
    /**
     * Get paclet support contact info.
     * 
     * @return paclet support contact info.
     */
    public String getSupportContact()
    {
        return ( this.supportContact == null ) ? "" : 
            this.supportContact;
    }
    
    /**
     * Return the category strings associated with a given paclet.
     * 
     * @return category strings associated with a given paclet.
     */
    public String [] getCategories()
    {
        // Returns the internal array itself, which is empty rather than null when no categories
        // are set.
        return this.categories;
    }
    
    /**
     * Return the thumbnail information for a given paclet.
     * 
     * @return thumbnail information for a given paclet.
     */
    public String getThumbnail()
    {
        return ( this.thumbnailFile == null ) ? "" : 
            this.thumbnailFile;
    }
    
    /**
     * Return the copyright information for a given paclet.
     * 
     * @return copyright information for a given paclet.
     */
    public String getCopyright()
    {
        return ( this.copyrightFile == null ) ? "" : 
            this.copyrightFile;
    }
    
    /**
     * Return the license information for a given paclet.
     * 
     * @return license information for a given paclet.
     */
    public String getLicense()
    {
        return ( this.licenseFile == null ) ? "" : 
            this.licenseFile;
    }
    
    /**
     * Return internal paclet flag.
     * 
     * @return internal paclet flag.
     */
    public boolean isInternal()
    {
        return this.isInternal;
    }
    
    /**
     * Return loading state value.
     * 
     * @return loading state value.
     */
    public int getLoadingState()
    {
        // Unset (0) is reported as 3, Manual, so callers never see 0. toFormattedString and
        // writeExternal use the raw field, so an unset state is left out of text and written to
        // the stream as 0.
        return ( this.loadingState == 0 ) ? 3 :
            this.loadingState;
    }

    /**
     * Return paclet extensions.
     * 
     * @return paclet extensions.
     */
    public Extension [] getExtensions()
    {
        // Returns the internal array; it is not null here but may be empty.
        return this.extensions;
    }
    
    /**
     * Returns the install-from-documentation-request flag, false if not set.
     * 
     * @return boolean flag.
     */
    public boolean isInstallFromDocRequest()
    {
        // Null is folded into false, so callers cannot tell unset from an explicit false.
        // toFormattedString checks the field itself to tell them apart.
        return ( this.installFromDocRequest == null ) ? false : this.installFromDocRequest.booleanValue();
    }

    /**
     * Get a complete list of properties, one per line, for a paclet.
     * 
     * @return a complete list of properties, one per line, for a paclet.
     */
    public String toString()
    {
        // Long-form rendering at indent level 0, the same text that writeToFile produces with
        // shortForm false.
        StringBuffer s = new StringBuffer();
        toFormattedString( s, 0, false );
        return s.toString();
    }
    
    /**
     * Appends a Paclet[...] rule list to s. Name and Version are always written, with an optional
     * PlatformQualifier between them; every other entry appears only when its field is set, in a
     * fixed order. Each entry ends with ",\n", and the tail trim removes the last one. In long
     * form, lines are indented by Utils.indent at indentLevel+1; short form indents nothing.
     * String values go between quotes exactly as stored.
     */
    public void toFormattedString( StringBuffer s, int indentLevel, boolean shortForm )
    {
        if ( !shortForm )
        {
            Utils.indent( s, indentLevel );
        }
    
        s.append( PACLET );
        s.append( "[\n" );
    
        if ( !shortForm )
        {
            Utils.indent( s, indentLevel + 1 );
        }
    
        s.append( shortForm ? PACLET_NAME_SHORT : PACLET_NAME );
        s.append( "->\"" );
        // Written unconditionally from getName, so a null name is appended as the text null;
        // validate is what rejects a missing name.
        s.append( getName() );
        s.append( "\"," ).append( '\n' );
    
        if ( this.qualifier != null )
        {
            if ( !shortForm )
            {
                Utils.indent( s, indentLevel + 1 );
            }
            s.append( shortForm ? PACLET_QUALIFIER_SHORT : PACLET_QUALIFIER );
            s.append( "->\"" );
            s.append( this.qualifier );
            s.append( "\"," ).append( '\n' );
        }
    
        if ( !shortForm )
        {
            Utils.indent( s, indentLevel + 1 );
        }
        
        s.append( shortForm ? PACLET_VERSION_SHORT : PACLET_VERSION );
        s.append( "->\"" );
        s.append( getVersion() );
        s.append( "\"," ).append( '\n' );
    
        // Appended unquoted because it is an int.
        if ( this.buildNumber != -1 )
        {
            if ( !shortForm )
            {
                Utils.indent( s, indentLevel + 1 );
            }
    
            s.append( shortForm ? PACLET_BUILD_NUMBER_SHORT
                : PACLET_BUILD_NUMBER );
            s.append( "->" );
            s.append( this.buildNumber );
            s.append( "," ).append( '\n' );
        }
    
        if ( this.creator != null )
        {
            if ( !shortForm )
            {
                Utils.indent( s, indentLevel + 1 );
            }
            s.append( shortForm ? PACLET_CREATOR_SHORT : PACLET_CREATOR );
            s.append( "->\"" );
            s.append( this.creator );
            s.append( "\"," ).append( '\n' );
        }
    
        if ( this.url != null )
        {
            if ( !shortForm )
            {
                Utils.indent( s, indentLevel + 1 );
            }
            s.append( shortForm ? PACLET_URL_SHORT : PACLET_URL );
            s.append( "->\"" );
            s.append( this.url );
            s.append( "\"," ).append( '\n' );
        }
    
        if ( this.publisher != null )
        {
            if ( !shortForm )
            {
                Utils.indent( s, indentLevel + 1 );
            }
            s.append( shortForm ? PACLET_PUBLISHER_SHORT : PACLET_PUBLISHER );
            s.append( "->\"" );
            s.append( this.publisher );
            s.append( "\"," ).append( '\n' );
        }
    
        if ( this.supportContact != null )
        {
            if ( !shortForm )
            {
                Utils.indent( s, indentLevel + 1 );
            }
            s.append( shortForm ? PACLET_SUPPORT_SHORT : PACLET_SUPPORT );
            s.append( "->\"" );
            s.append( this.supportContact );
            s.append( "\"," ).append( '\n' );
        }
    
        if ( this.description != null )
        {
            if ( !shortForm )
            {
                Utils.indent( s, indentLevel + 1 );
            }
            s.append( shortForm ? PACLET_DESCRIPTION_SHORT : PACLET_DESCRIPTION );
            s.append( "->\"" );
            s.append( this.description );
            s.append( "\"," ).append( '\n' );
        }
    
        if ( this.id != null )
        {
            if ( !shortForm )
            {
                Utils.indent( s, indentLevel + 1 );
            }
            s.append( PACLET_ID );
            s.append( "->\"" );
            s.append( this.id );
            s.append( "\"," ).append( '\n' );
        }
    
        // One category prints as a bare quoted string; two or more print as a brace list with
        // commas and no spaces, for example {"a","b"}.
        if ( this.categories.length > 0 )
        {
            if ( !shortForm )
            {
                Utils.indent( s, indentLevel + 1 );
            }
            s.append( shortForm ? PACLET_CATEGORIES_SHORT : PACLET_CATEGORIES );
            s.append( "->" );
            if ( this.categories.length == 1 )
            {
                s.append( '\"' ).append( this.categories[ 0 ] ).append( '\"' );
            }
            else
            {
                s.append( "{" );
                for ( int i = 0; i < this.categories.length; i++ )
                {
                    s.append( '\"' ).append( this.categories[ i ] ).append( '\"' );
                    if ( i < this.categories.length - 1 )
                    {
                        s.append( "," );
                    }
                }
                s.append( "}" );
            }
            s.append( "," ).append( '\n' );
        }
    
        // Tests the raw field, so the "6.0+" default from getMathematicaVersion is never written
        // out.
        if ( this.mathematicaVersion != null )
        {
            if ( !shortForm )
            {
                Utils.indent( s, indentLevel + 1 );
            }
            s.append( shortForm ? PACLET_MATHEMATICAVERSION_SHORT
                : PACLET_MATHEMATICAVERSION );
            s.append( "->\"" );
            s.append( this.mathematicaVersion );
            s.append( "\"," ).append( '\n' );
        }
    
        // Same single-versus-list layout as categories.
        if ( this.systemIDs.length > 0 )
        {
            if ( !shortForm )
            {
                Utils.indent( s, indentLevel + 1 );
            }
            s.append( shortForm ? PACLET_SYSTEMID_SHORT : PACLET_SYSTEMID );
            s.append( "->" );
            if ( this.systemIDs.length == 1 )
            {
                s.append( '\"' ).append( this.systemIDs[ 0 ] ).append( '\"' );
            }
            else
            {
                s.append( "{" );
                for ( int i = 0; i < this.systemIDs.length; i++ )
                {
                    s.append( '\"' ).append( this.systemIDs[ i ] ).append( '\"' );
                    if ( i < this.systemIDs.length - 1 )
                    {
                        s.append( "," );
                    }
                }
                s.append( "}" );
            }
            s.append( "," ).append( '\n' );
        }
    
        if ( this.backwardCompatible != null )
        {
            if ( !shortForm )
            {
                Utils.indent( s, indentLevel + 1 );
            }
            s.append( shortForm ? PACLET_BACKWARDCOMPATIBLE_SHORT
                : PACLET_BACKWARDCOMPATIBLE );
            s.append( "->\"" );
            s.append( this.backwardCompatible );
            s.append( "\"," ).append( '\n' );
        }
    
        if ( this.root != null )
        {
            if ( !shortForm )
            {
                Utils.indent( s, indentLevel + 1 );
            }
            s.append( shortForm ? PACLET_ROOT_SHORT : PACLET_ROOT );
            s.append( "->\"" );
            s.append( this.root );
            s.append( "\"," ).append( '\n' );
        }
    
        if ( this.thumbnailFile != null )
        {
            if ( !shortForm )
            {
                Utils.indent( s, indentLevel + 1 );
            }
            s.append( shortForm ? PACLET_THUMBNAIL_SHORT : PACLET_THUMBNAIL );
            s.append( "->\"" );
            s.append( this.thumbnailFile );
            s.append( "\"," ).append( '\n' );
        }
    
        if ( this.copyrightFile != null )
        {
            if ( !shortForm )
            {
                Utils.indent( s, indentLevel + 1 );
            }
            s.append( shortForm ? PACLET_COPYRIGHT_SHORT : PACLET_COPYRIGHT );
            s.append( "->\"" );
            s.append( this.copyrightFile );
            s.append( "\"," ).append( '\n' );
        }
    
        if ( this.licenseFile != null )
        {
            if ( !shortForm )
            {
                Utils.indent( s, indentLevel + 1 );
            }
            s.append( shortForm ? PACLET_LICENSE_SHORT : PACLET_LICENSE );
            s.append( "->\"" );
            s.append( this.licenseFile );
            s.append( "\"," ).append( '\n' );
        }
    
        // Only true is written; false is the default and is left out.
        if ( this.isInternal )
        {
            if ( !shortForm )
            {
                Utils.indent( s, indentLevel + 1 );
            }
            s.append( shortForm ? PACLET_INTERNAL_SHORT : PACLET_INTERNAL );
            s.append( "->" );
            s.append( "True" );
            s.append( "," ).append( '\n' );
        }
    
        if ( this.loadingState != 0 )
        {
            if ( !shortForm )
            {
                Utils.indent( s, indentLevel + 1 );
            }
            // Maps stored codes 1, 2 and 3 to Startup, Automatic and Manual; any other non-zero
            // value prints as None.
            String loading =
                (this.loadingState == 2) ?
                    "Automatic" :
                ( this.loadingState == 3 ) ?
                    "Manual" :
                ( this.loadingState == 1 ) ?
                    "Startup" :
                "None";
            s.append( shortForm ? PACLET_LOADING_SHORT : PACLET_LOADING );
            s.append( "->\"" );
            s.append( loading );
            s.append( "\"," ).append( '\n' );
        }
        
        if ( installFromDocRequest != null )
        {
            if ( !shortForm )
            {
                Utils.indent( s, indentLevel + 1 );
            }
            s.append( shortForm ? PACLET_INSTALLFROMDOCREQUEST_SHORT : PACLET_INSTALLFROMDOCREQUEST );
            s.append( "->" );
            // A set value prints as True or False, since null was excluded by the test above.
            s.append( isInstallFromDocRequest() ? "True" : "False" );
            s.append( "," ).append( '\n' );
        }
    
        if ( this.extensions.length > 0 )
        {
            if ( !shortForm )
            {
                Utils.indent( s, indentLevel + 1 );
            }
            s.append( shortForm ? PACLET_EXTENSIONS_SHORT : PACLET_EXTENSIONS );
            s.append( "->{" );
            // Each extension renders itself two levels deep, one level below the Extensions key,
            // and entries are joined by ",\n". The list closes with "},", so the tail trim treats
            // it like any other entry.
            for ( int i = 0; i < this.extensions.length; i++ )
            {
                this.extensions[ i ].toFormattedString( s, indentLevel + 2,
                    shortForm );
                if ( i < this.extensions.length - 1 )
                {
                    s.append( ",\n" );
                }
            }
            s.append( "}," ).append( '\n' );
        }
    
        // Drop the trailing ",\n" of the last entry.
        s.setLength(s.length() - 2);
        // The trim always has a ",\n" to remove, because Name and Version are written
        // unconditionally. For name "Foo" and version "1.0" in short form, the result is Paclet[
        // newline N->"Foo", newline V->"1.0" newline ].
        s.append( '\n' );
        if ( !shortForm )
        {
            Utils.indent( s, indentLevel );
        }
        s.append( "]" );
    }
    
    /**
     * Creates or truncates f and writes the formatted text as UTF-8. The writer is closed in
     * finally, so the file is released even when the write throws.
     */
    public void writeToFile( File f, boolean shortForm ) throws IOException
    {
        StringBuffer s = new StringBuffer();
        this.toFormattedString(s, 0, shortForm);
        Writer pacletInfoWriter = new OutputStreamWriter( new FileOutputStream( f ), "UTF-8" );
        try
        {
            pacletInfoWriter.write( s.toString() );
        } finally
        {
            pacletInfoWriter.close();
        }
    }

    /**
     * Validate the PacletInfo file.
     * 
     * @throws PacletInfoException If PacletInfo is not correctly formed, e.g missing
     *      required field(s).
     */
    public void validate() throws PacletInfoException
    {
        // Validate contents of Paclet object.
        if ( this.name == null )
        {
            // Checks run in order: name, version presence, version syntax, then each extension, so
            // the first failure decides the exception. With no name there is nothing to report,
            // hence the empty second argument.
            throw new PacletInfoException( PacletInfoException.NO_NAME,
                    "" );
        }
        if ( this.version == null )
        {
            throw new PacletInfoException( PacletInfoException.NO_VERSION_NUMBER,
                    this.name );
        }
        // matches() requires the whole version string to fit the pattern, not just a prefix.
        if ( !versionNumberPattern.matcher( this.version ).matches() )
        {
            throw new PacletInfoException(
                    PacletInfoException.BAD_VERSION_NUMBER, this.name );
        }

        if ( this.mathematicaVersion != null )
        {
        }
        
        // Extension checks run only after all paclet-level checks have passed.
        for ( int i = 0; i < this.extensions.length; i++ )
        {
            this.extensions[i].validate();
        }
    }

    
    // True if same name-PQ-version.
    public boolean equals( Object obj )
    {
        if ( obj == this )
        {
            return true;
        }

        if ( !(obj instanceof PacletInfo) )
        {
            return false;
        }
        PacletInfo otherPI = (PacletInfo)obj;
        
        // Hash comparison is a cheap reject: unequal hashes imply unequal qualified names, because
        // hashCode is derived only from that string.
        if ( this.hashCode() != otherPI.hashCode() )
        {
            return false;
        }

        // Build number, description, extensions and the other fields take no part, so two objects
        // that differ only in those are equal.
        return this.getQualifiedName().equals( otherPI.getQualifiedName() );
    }
    
    public int hashCode()
    {
        // Computes 37*17 + h, that is 629 + h with int wraparound, where h is the qualified name's
        // String hash, and stores it in the volatile cache.
        if ( hashValue == 0 )
        {
            int result = 17;
            result = 37 * result + getQualifiedName().hashCode();
            hashValue = result;
        }
        return this.hashValue;
    }
    
    /**
     * Object.clone makes a shallow copy: arrays and Extension objects are shared with the
     * original, and the cached hash and qualified name carry over. The class implements Cloneable,
     * so this call does not raise the declared exception.
     */
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    /**
     * Accepts a run of digits, dots or plus signs that ends in at least one digit. "1.2.3" and
     * "10" pass; "1.2." and "1.x" fail.
     */
    private static Pattern versionNumberPattern = Pattern
        .compile( "[\\d+\\.]*\\d+" );

    /**
     * Format code written at the start of serialized paclet data.
     */
    private static final int  SERIALIZATION_VERSION_CODE = 9;
    
    private static final long serialVersionUID           = 1234572295622776l;

    /**
     * Marker byte written before each nullable string: 0 means absent and nothing follows.
     * readExternal treats any other byte as present and then reads one UTF string.
     */
    private static final int  STRING_TYPE_NULL           = 0;
    private static final int  STRING_TYPE_UTF            = 1;

    /**
     * Same scheme for installFromDocRequest: 0 means absent, and any other byte is followed by the
     * boolean.
     */
    private static final int  OBJECT_TYPE_NULL           = 0;

    /**
     * Type code written before each extension and mapped back to a class in readExternal. The two
     * mappings must stay in step, and changing an existing code makes stored data unreadable.
     */
    private static final int  DOC_EXT_TYPE               = 0;
    private static final int  KERN_EXT_TYPE              = 1;
    private static final int  RES_EXT_TYPE               = 2;
    private static final int  DEMO_EXT_TYPE              = 3;
    private static final int  FE_EXT_TYPE               = 4;
    private static final int  TR_EXT_TYPE               = 5;
    private static final int  GENERIC_EXT_TYPE           = 10;
    private static final int  OTHER_EXT_TYPE             = 100;

    /**
     * Writes the format code, then name, version and build number, then nullable strings as marker
     * plus UTF, then the extensions as a short count followed by a type code and the extension's
     * own data for each. Fields added for later format codes follow in exactly the order
     * readExternal reads them.
     */
    public void writeExternal( ObjectOutput out ) throws IOException
    {
        // Write out the serialization 'version' first, followed by the fields.
        out.writeByte(SERIALIZATION_VERSION_CODE);
        
        out.writeUTF( this.name );
        out.writeUTF( this.version );
        out.writeInt( this.buildNumber );

        if (this.description == null )
            out.writeByte(STRING_TYPE_NULL);
        else {
            out.writeByte(STRING_TYPE_UTF);
            out.writeUTF( this.description );
        }
        if (this.mathematicaVersion == null )
            out.writeByte(STRING_TYPE_NULL);
        else {
            out.writeByte(STRING_TYPE_UTF);
            out.writeUTF( this.mathematicaVersion );
        }
        if (this.root == null )
            out.writeByte(STRING_TYPE_NULL);
        else {
            out.writeByte(STRING_TYPE_UTF);
            out.writeUTF( this.root );
        }

        if ( this.installFromDocRequest == null )
        {
            out.writeByte( OBJECT_TYPE_NULL );
        }
        else
        {
            // Any non-zero byte marks a present value; readExternal only compares it with
            // OBJECT_TYPE_NULL.
            out.writeByte( 42 );
            out.writeBoolean( this.installFromDocRequest );
        }

        // Written as a short, so readExternal can size the array before reading any entries.
        out.writeShort( this.extensions.length );
        Extension ext;
        for ( int i = 0; i < this.extensions.length; i++ )
        {
            ext = this.extensions[ i ];
            // The first instanceof that matches decides the code, so this order matters only if
            // one extension class extends another.
            if (ext instanceof DocumentationExtension)
                out.writeByte(DOC_EXT_TYPE);
            else if (ext instanceof KernelExtension)
                out.writeByte(KERN_EXT_TYPE);
            else if (ext instanceof ResourceExtension)
                out.writeByte(RES_EXT_TYPE);
            else if (ext instanceof DemonstrationExtension)
                out.writeByte(DEMO_EXT_TYPE);
            else if (ext instanceof FrontEndExtension)
                out.writeByte(FE_EXT_TYPE);
            else if (ext instanceof TextResourceExtension)
                out.writeByte(TR_EXT_TYPE);
            else if (ext instanceof GenericExtension)
                out.writeByte(GENERIC_EXT_TYPE);
            
            // The extension writes its own fields right after its type code, and restore on the
            // reading side must consume exactly the same bytes.
            ext.serialize( out);
        }

        // Add more fields on the end. Existing ones must never come out!
        if (this.qualifier == null )
            out.writeByte(STRING_TYPE_NULL);
        else {
            out.writeByte(STRING_TYPE_UTF);
            out.writeUTF( this.qualifier );
        }
        // systemIDs and categories are each a count byte followed by that many UTF strings.
        out.writeByte( this.systemIDs.length );
        for ( int i = 0; i < this.systemIDs.length; i++ )
        {
            out.writeUTF( this.systemIDs[ i ] );
        }

        if (this.backwardCompatible == null )
            out.writeByte(STRING_TYPE_NULL);
        else {
            out.writeByte(STRING_TYPE_UTF);
            out.writeUTF( this.backwardCompatible );
        }

        if (this.id == null )
            out.writeByte(STRING_TYPE_NULL);
        else {
            out.writeByte(STRING_TYPE_UTF);
            out.writeUTF( this.id );
        }

        if (this.creator == null )
            out.writeByte(STRING_TYPE_NULL);
        else {
            out.writeByte(STRING_TYPE_UTF);
            out.writeUTF( this.creator );
        }

        if (this.url == null )
            out.writeByte(STRING_TYPE_NULL);
        else {
            out.writeByte(STRING_TYPE_UTF);
            out.writeUTF( this.url );
        }

        if (this.supportContact == null )
            out.writeByte(STRING_TYPE_NULL);
        else {
            out.writeByte(STRING_TYPE_UTF);
            out.writeUTF( this.supportContact );
        }
        
        out.writeByte( this.categories.length );
        for ( int i = 0; i < this.categories.length; i++ )
        {
            out.writeUTF( this.categories[ i ] );
        }

        if (this.thumbnailFile == null )
            out.writeByte(STRING_TYPE_NULL);
        else {
            out.writeByte(STRING_TYPE_UTF);
            out.writeUTF( this.thumbnailFile );
        }
        
        if (this.copyrightFile == null )
            out.writeByte(STRING_TYPE_NULL);
        else {
            out.writeByte(STRING_TYPE_UTF);
            out.writeUTF( this.copyrightFile );
        }
        
        if (this.licenseFile == null )
            out.writeByte(STRING_TYPE_NULL);
        else {
            out.writeByte(STRING_TYPE_UTF);
            out.writeUTF( this.licenseFile );
        }
        
        // The raw state is written, so 0 survives a round trip and is still reported as 3 by
        // getLoadingState.
        out.writeByte(this.loadingState);
        
        // Publisher follows loadingState in the stream rather than the other descriptive strings,
        // and readExternal reads it in the same place under format code above 7.
        if (this.publisher == null )
            out.writeByte(STRING_TYPE_NULL);
        else {
            out.writeByte(STRING_TYPE_UTF);
            out.writeUTF( this.publisher );
        }
        // Last field in the stream, read only from format code 9 data.
        out.writeBoolean(this.isInternal);
    }

    // obj should be brand new here - fields still hold their initial values
    public void readExternal( ObjectInput in ) throws ClassNotFoundException,
        IOException
    {
        // Data with a higher code than this reader knows is rejected. Lower codes are accepted,
        // and the fields they lack keep their initial values.
        int serializationCode = in.readByte(); // serialization identifier value
        if (serializationCode > SERIALIZATION_VERSION_CODE)
        {
            // Stored in a format newer than this code understands.
            throw new InvalidClassException("A PacletInfo object was stored in a format that is not compatible with this version of the PacletManager.");
        }

        // Reads in the same order as writeExternal. Each nullable field is read only when its
        // marker is non-zero and otherwise keeps its initial value, which is why the object must
        // be brand new.
        this.name = in.readUTF();
        this.version = in.readUTF();
        this.buildNumber = in.readInt();

        if ( in.readByte() != STRING_TYPE_NULL )
        {
            this.description = in.readUTF();
        }
        if ( in.readByte() != STRING_TYPE_NULL )
        {
            this.mathematicaVersion = in.readUTF();
        }
        if ( in.readByte() != STRING_TYPE_NULL )
        {
            this.root = in.readUTF();
        }
        if ( in.readByte() != OBJECT_TYPE_NULL )
        {
            this.installFromDocRequest = in.readBoolean() ? Boolean.TRUE : Boolean.FALSE;
        }

        // The array is allocated at the stored length, so extensions ends up empty, not null, when
        // the count is 0.
        short numExt = in.readShort();
        this.extensions = new Extension[ numExt ];

        int extType;
        Extension ext;
        for ( int i = 0; i < numExt; i++ )
        {
            // Codes map back to the classes chosen in writeExternal. An unknown code aborts with
            // InvalidClassException and leaves this object partly filled.
            extType = in.readByte();
            switch ( extType )
            {
            case DOC_EXT_TYPE:
                ext = new DocumentationExtension();
                break;

            case KERN_EXT_TYPE:
                ext = new KernelExtension();
                break;

            case RES_EXT_TYPE:
                ext = new ResourceExtension();
                break;

            case DEMO_EXT_TYPE:
                ext = new DemonstrationExtension();
                break;

            case FE_EXT_TYPE:
                ext = new FrontEndExtension();
                break;

            case TR_EXT_TYPE:
                ext = new TextResourceExtension();
                break;

            case GENERIC_EXT_TYPE:
                ext = new GenericExtension();
                break;

            default:
                throw new InvalidClassException( "An unknown Extension type was encountered during deserialization." );
            }

            // Each extension reads its own data straight after its type code, so a restore that
            // reads too much or too little shifts every later field.
            ext.restore( in );
            this.extensions[ i ] = ext;
        }

        // Qualifier, system IDs, the backward compatible value and id are read for every accepted
        // format code, so all readable data must carry them.
        if ( in.readByte() != STRING_TYPE_NULL )
        {
            this.qualifier = in.readUTF();
        }

        // A count of 0 leaves the shared empty array in place.
        int numSystemIDs = in.readByte();
        if ( numSystemIDs > 0 )
        {
            this.systemIDs = new String[ numSystemIDs ];
            for ( int i = 0; i < numSystemIDs; i++ )
            {
                this.systemIDs[ i ] = in.readUTF();
            }
        }

        if ( in.readByte() != STRING_TYPE_NULL )
        {
            this.backwardCompatible = in.readUTF();
        }

        if ( in.readByte() != STRING_TYPE_NULL )
        {
            this.id = in.readUTF();
        }

        if ( serializationCode > 4 ) // Only get read if coming from new version.
        {
            if ( in.readByte() != STRING_TYPE_NULL )
            {
                this.creator = in.readUTF();
            }

            if ( in.readByte() != STRING_TYPE_NULL )
            {
                this.url = in.readUTF();
            }

            if ( in.readByte() != STRING_TYPE_NULL )
            {
                this.supportContact= in.readUTF();
            }

            int numCategories = in.readByte();
            if ( numCategories > 0 )
            {
                this.categories = new String[numCategories];
                for ( int i = 0; i < numCategories; i++ )
                {
                    this.categories[ i ] = in.readUTF();
                }
            }
        }
        
        if (serializationCode > 5)
        {
            if ( in.readByte() != STRING_TYPE_NULL )
            {
                this.thumbnailFile = in.readUTF();
            }
        }

        if (serializationCode > 6)
        {
            if ( in.readByte() != STRING_TYPE_NULL )
            {
                this.copyrightFile = in.readUTF();
            }
            
            if ( in.readByte() != STRING_TYPE_NULL )
            {
                this.licenseFile = in.readUTF();
            }
        }
        
        if (serializationCode > 7)
        {
            // Read as a signed byte and kept raw, including 0 for unset.
            this.loadingState = in.readByte();

            if ( in.readByte() != STRING_TYPE_NULL )
            {
                this.publisher = in.readUTF();
            }
        }
        
        if (serializationCode > 8)
        {
            this.isInternal = in.readBoolean();
        }
    }
}
