/*
 * Describes a paclet "Resource" extension: the package-private constructor reads the extension's
 * rule expressions into public fields, and the getters, toFormattedString, serialize and restore
 * all work from those same fields. Rules are matched by their long or short key name, and parsing
 * failures surface as PacletInfoException. serialize and restore share a fixed binary layout, so
 * any change to the field order in one must be mirrored in the other. The no-argument constructor
 * leaves every field at its default, ready for restore to fill in.
 */
package com.fenvetra.paclet.extension;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.paclet.PacletInfoException;
import com.fenvetra.paclet.Utils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ResourceExtension extends Extension
{
  public ResourceExtension()
  {
  }

  /**
   * Rules are read from part 2 onward, so part 1 is never treated as a rule; keys matching no
   * known name are ignored, and a later rule with the same key overwrites an earlier one.
   */
  ResourceExtension( MNormal e, String piFileLocation )
    throws PacletInfoException
  {
    try
    {
      int len = e.length();
      for ( int i = 2; i <= len; ++i )
      {
        MExpr rule = e.part( i );
        // Any part that is not a rule aborts the whole parse, rather than being skipped.
        if ( !rule.head().sameQ( MExpr.RULEexpr ) )
          throw new PacletInfoException( PacletInfoException.MALFORMED_RES_EXT_RULE, piFileLocation );
        String lhs = Utils.trimQuotes( rule.part( 1 ).toString() );
        MExpr rhs = rule.part( 2 );
        if ( lhs.equals( RESEXT_MATHEMATICAVERSION_SHORT )
                || lhs.equals( RESEXT_MATHEMATICAVERSION ) )
          mVersion = Utils.trimQuotes( rhs.toString() );
        else if ( lhs.equals( RESEXT_ROOT_SHORT )
                || lhs.equals( RESEXT_ROOT ) )
          root = ((MString) rhs).toJavaString();
        else if ( lhs.equals( RESEXT_SYSTEMID_SHORT )
                || lhs.equals( RESEXT_SYSTEMID ) )
        {
          // A single string or symbol gives a one-element array; a list gives one entry per
          // element; any other value leaves systemIDs as it was.
          if ( (rhs instanceof MString) || (rhs instanceof MSymbol) )
          {
            systemIDs = new String[1];
            systemIDs[0] = Utils.trimQuotes( rhs.toString() );
          }
          else if ( rhs.head().sameQ( MExpr.LISTexpr ) )
          {
            int numIDs = rhs.length();
            systemIDs = new String[numIDs];
            for ( int j = 0; j < numIDs; ++j )
            {
              systemIDs[j] = Utils.trimQuotes( rhs.part( j+1 ).toString() );
            }
          }
        }
        else if ( lhs.equals( RESEXT_LANGUAGE_SHORT )
                  || lhs.equals( RESEXT_LANGUAGE ) )
          language = Utils.trimQuotes( rhs.toString() );
        else if ( lhs.equals( RESEXT_RESOURCES_SHORT )
          || lhs.equals( RESEXT_RESOURCES ) )
        {
          MExpr resList = rhs;
          int resLength = resList.length();
          // Each element is either a bare string, giving a resource with a null path, or a
          // two-element list of strings giving name and path; anything else throws
          // MALFORMED_RES_EXT.
          resources = new Resource[resLength];
          for ( int j = 0; j < resLength; ++j )
          {
            MExpr resExpr = resList.part( j+1 );
            String resourceName, resourcePath;
            if ( resExpr instanceof MString )
            {
              resourceName = ((MString) resExpr).toJavaString();
              resourcePath = null;
            }
            else if ( !resExpr.head().sameQ( MExpr.LISTexpr ) || resExpr.length() != 2 )
              throw new PacletInfoException( PacletInfoException.MALFORMED_RES_EXT, piFileLocation );
            else
            {
              resourceName = ((MString) resExpr.part( 1 )).toJavaString();
              resourcePath = ((MString) resExpr.part( 2 )).toJavaString();
            }
            resources[j] = new Resource( resourceName, resourcePath );
          }
        }
      }
    }
    catch ( PacletInfoException e1 )
    {
      throw e1;
    }
    catch ( Exception e2 )
    {
      throw new PacletInfoException( PacletInfoException.MALFORMED_RES_EXT, piFileLocation );
    }
  }

  public String getName()
  {
    return RESEXT;
  }

  public String getMathematicaVersion()
  {
    return mVersion;
  }

  public String[] getSystemIDs()
  {
    return systemIDs;
  }

  public String getLanguage()
  {
    return language;
  }

  /**
   * "." is returned when no Root rule was given, but the field itself stays null so
   * toFormattedString omits it.
   */
  public String getRoot()
  {
    return (root != null) ? root : ".";
  }

  public String[] getResourceNames()
  {
    String[] result = new String[resources.length];
    for ( int i = 0; i < resources.length; ++i )
      result[i] = resources[i].name;
    return result;
  }

  /**
   * The name match ignores case, and the first match wins; null means no resource has that name.
   */
  public String getResourcePath( String resourceName )
  {
    for ( int i = 0; i < resources.length; ++i )
    {
      if ( resources[i].name.equalsIgnoreCase( resourceName ) )
      {
        String path = resources[i].path;
        if ( path != null )
        {
          // Only the first '#' is replaced, and it is replaced by the argument rather than the
          // stored name, so "docs/#.nb" asked for as "Guide" gives "docs/Guide.nb".
          int hashPos = path.indexOf( '#' );
          if ( hashPos >= 0 )
            path = new StringBuffer( path ).replace( hashPos, hashPos + 1,
                    resourceName ).toString();
        }
        // A resource declared without a path resolves to its own name, as passed in.
        return (path != null) ? path : resourceName;
      }
    }
    return null;
  }

  public void attach()
  {
  }

  /**
   * Each part is written with a trailing comma, and the final comma is removed at the end; with no
   * optional fields set the output is {"Resource"} (or its short form).
   */
  public void toFormattedString( StringBuffer s, int indentLevel,
          boolean shortForm )
  {
    s.append( "{\"" );
    s.append( shortForm ? RESEXT_SHORT : RESEXT );
    s.append( "\"," );
    if ( mVersion != null )
    {
      s.append( shortForm ? RESEXT_MATHEMATICAVERSION_SHORT :
              RESEXT_MATHEMATICAVERSION );
      s.append( "->\"" );
      s.append( mVersion );
      s.append( "\"," );
    }
    if ( systemIDs.length > 0 )
    {
      s.append( shortForm ? RESEXT_SYSTEMID_SHORT : RESEXT_SYSTEMID );
      s.append( "->" );
      if ( systemIDs.length == 1 )
      {
        s.append( "\"" );
        s.append( systemIDs[0] );
        s.append( "\"," );
      }
      else
      {
        s.append( "{" );
        for ( int i = 0; i < systemIDs.length; ++i )
        {
          s.append( "\"" );
          s.append( systemIDs[i] );
          s.append( "\"," );
        }
        // Drops the comma after the last ID before closing the list.
        s.setLength( s.length()-1 );
        s.append( "}," );
      }
    }
    if ( language != null )
    {
      s.append( shortForm ? RESEXT_LANGUAGE_SHORT : RESEXT_LANGUAGE );
      s.append( "->\"" );
      s.append( language );
      s.append( "\"," );
    }
    if ( root != null )
    {
      s.append( shortForm ? RESEXT_ROOT_SHORT : RESEXT_ROOT );
      s.append( "->\"" );
      s.append( root );
      s.append( "\"," );
    }
    if ( resources.length > 0 )
    {
      s.append( shortForm ? RESEXT_RESOURCES_SHORT : RESEXT_RESOURCES );
      s.append( "->{" );
      for ( int i = 0; i < resources.length; ++i )
      {
        Resource d = resources[i];
        if ( d.path == null )
        {
          s.append( "\"" );
          s.append( d.name );
          s.append( "\"," );
        }
        else
        {
          s.append( "{\"" );
          s.append( d.name );
          s.append( "\",\"" );
          s.append( d.path );
          s.append( "\"}," );
        }
      }
      s.setLength( s.length()-1 );
      s.append( "}," );
    }

    // Removes the trailing comma of the last item written, which is at least the comma after the
    // extension name.
    s.setLength( s.length()-1 );
    s.append( "}" );
  }

  /**
   * Layout: version byte; mVersion flag and text; ID count byte and IDs; language code; root flag
   * and text; resource count short, then each name with a path flag and optional path.
   */
  public void serialize( ObjectOutput out ) throws IOException
  {
    out.writeByte( SERIALIZATION_VERSION_CODE );

    if ( mVersion == null )
      out.writeByte( 0 );
    else
    {
      out.writeByte( 1 );
      out.writeUTF( mVersion );
    }

    out.writeByte( (byte) systemIDs.length );
    for ( int i = 0; i < systemIDs.length; ++i )
    {
      out.writeUTF( systemIDs[i] );
    }

    // Three common languages are written as single codes (1, 2, 4); any other non-null value uses
    // code 3 followed by its text.
    if ( language == null )
      out.writeByte( 0 );
    else if ( language.equals( "English" ) )
      out.writeByte( 1 );
    else if ( language.equals( "Japanese" ) )
      out.writeByte( 2 );
    else if ( language.equals( "All" ) )
      out.writeByte( 4 );
    else
    {
      out.writeByte( 3 );
      out.writeUTF( language );
    }

    if ( root == null )
      out.writeByte( 0 );
    else
    {
      out.writeByte( 1 );
      out.writeUTF( root );
    }

    // The count is written as a short, matching the readShort in restore.
    out.writeShort( resources.length );
    for ( int i = 0; i < resources.length; ++i )
    {
      out.writeUTF( resources[i].name );
      String path = resources[i].path;
      if ( path == null )
        out.writeByte( 0 );
      else
      {
        out.writeByte( 1 );
        out.writeUTF( path );
      }
    }
  }

  public void restore( ObjectInput in ) throws ClassNotFoundException, IOException
  {
    // The version byte is read only to keep the stream aligned; its value is not checked.
    in.readByte(); // serialization version code, unused

    byte code = in.readByte();
    // Any code other than 1 leaves mVersion as it was.
    if ( code == 1 )
      mVersion = in.readUTF();

    byte numSystemIDs = in.readByte();
    systemIDs = new String[numSystemIDs];
    for ( int i = 0; i < numSystemIDs; ++i )
      systemIDs[i] = in.readUTF();

    byte langType = in.readByte();
    // A code outside 0 to 4 leaves language unchanged and reads nothing more for it.
    switch ( langType )
    {
      case 0:
        language = null;
        break;
      case 1:
        language = "English";
        break;
      case 2:
        language = "Japanese";
        break;
      case 3:
        language = in.readUTF();
        break;
      case 4:
        language = "All";
        break;
    }

    byte rootTag = in.readByte();
    if ( rootTag != 0 )
      root = in.readUTF();

    short numResources = in.readShort();
    resources = new Resource[numResources];
    for ( int i = 0; i < numResources; ++i )
    {
      String name = in.readUTF();
      String path = (in.readByte() == 0) ? null : in.readUTF();
      resources[i] = new Resource( name, path );
    }
  }


  public static final String RESEXT = "Resource";

  public static final String RESEXT_SHORT = "R";
  public static final String RESEXT_MATHEMATICAVERSION = "MathematicaVersion";
  public static final String RESEXT_MATHEMATICAVERSION_SHORT = "MV";
  public static final String RESEXT_SYSTEMID = "SystemID";
  public static final String RESEXT_SYSTEMID_SHORT = "S";
  public static final String RESEXT_ROOT = "Root";
  public static final String RESEXT_ROOT_SHORT = "R";
  public static final String RESEXT_LANGUAGE = "Language";
  public static final String RESEXT_LANGUAGE_SHORT = "L";
  public static final String RESEXT_RESOURCES = "Resources";
  public static final String RESEXT_RESOURCES_SHORT = "RS";

  private static final int SERIALIZATION_VERSION_CODE = 2;


  /**
   * Defaults of empty arrays instead of null let the length checks in toFormattedString and
   * serialize run on an object that was never parsed or restored.
   */
  public String mVersion = null;
  public String[] systemIDs = new String[0];
  public String language = null;
  public String root = null;
  public Resource[] resources = new Resource[0];
}
