/*
 * Extends the generic extension parsing with an optional Alias rule, given as a string or as a
 * two-element list of alias and alias version. The superclass constructor parses the expression
 * first, then this class scans the same rules again for only the Alias key. Formatting,
 * serialization and restore each call the superclass and add the alias data, keeping the byte
 * order shared by serialize and restore.
 */
package com.fenvetra.paclet.extension;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.paclet.PacletInfoException;
import com.fenvetra.paclet.Utils;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class TextResourceExtension extends GenericExtension
{
  // Extension interface -------------------------------------------------------
  public TextResourceExtension()
  {
    alias = null;
    aliasVersion = null;
  }

  public TextResourceExtension( MNormal e, String piFileLocation )
          throws PacletInfoException
  {
    // Errors raised by the superclass parse propagate before any alias parsing starts.
    super( e, piFileLocation );
    try
    {
      int len = e.length();
      for ( int i = 2; i <= len; ++i )
      {
        MExpr rule = e.part( i );
        if ( !rule.head().sameQ( MExpr.RULEexpr ) )
          throw new PacletInfoException( PacletInfoException.MALFORMED_GEN_EXT_RULE, piFileLocation );
        String lhs = Utils.trimQuotes( rule.part( 1 ).toString() );
        MExpr rhs = rule.part( 2 );
        if ( lhs.equals( TREXT_ALIAS ) || lhs.equals( TREXT_ALIAS_SHORT ) )
        {
          // A list whose length is not 2, or any other value, is ignored and leaves alias unset.
          if ( rhs instanceof MString )
            alias = Utils.trimQuotes( rhs.toString() );
          else if ( rhs.head().sameQ( MExpr.LISTexpr ) && rhs.length() == 2 )
          {
            alias = Utils.trimQuotes( rhs.part( 1 ).toString() );
            aliasVersion = Utils.trimQuotes( rhs.part( 2 ).toString() );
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
      throw new PacletInfoException( PacletInfoException.MALFORMED_GEN_EXT, piFileLocation );
    }
  }

  /**
   * root is inherited; a null value falls back to "TextResources" instead of the superclass's
   * default.
   */
  public String getRoot()
  {
    return (root != null) ? root : DEFAULT_TR_ROOT;
  }

  // addl methods
  public String getAlias()
  {
    return alias;
  }

  public String getAliasVersion()
  {
    return aliasVersion;
  }

  public void toFormattedString( StringBuffer s, int indentLevel,
          boolean shortForm )
  {
    super.toFormattedString( s, indentLevel, shortForm );
    if ( getAlias() != null )
    {
      // Removes the last character written by the superclass so the alias rule can be added inside
      // it, followed by a new closing brace; for example, with alias "a" and version "1" the
      // output ends in ,Alias->{"a","1"}}.
      s.setLength( s.length()-1 );
      s.append( ",Alias->" );
      if ( getAliasVersion() != null )
      {
        s.append( "{\"" );
        s.append( getAlias() );
        s.append( "\",\"" );
        s.append( getAliasVersion() );
        s.append( "\"}" );
      }
      else
      {
        s.append( "\"" );
        s.append( getAlias() );
        s.append( "\"" );
      }
      s.append( "}" );
    }
  }

  public void serialize( ObjectOutput out ) throws IOException
  {
    // The version code, alias and alias version come before the superclass data, and restore reads
    // them in that same order.
    out.writeByte( SERIALIZATION_VERSION_CODE );
    if ( alias == null )
      out.writeByte( 0 );
    else
    {
      // The tag records what follows: 1 for the alias alone, 2 for the alias and then its version.
      out.writeByte( aliasVersion == null ? 1 : 2 );
      out.writeUTF( alias );
      if ( aliasVersion != null )
        out.writeUTF( aliasVersion );
    }
    super.serialize( out );
  }

  public void restore( ObjectInput in ) throws ClassNotFoundException, IOException
  {
    int serializationCode = in.readByte();
    // A mismatched version code stops the restore with InvalidClassException before any alias or
    // superclass data is read.
    if ( serializationCode != SERIALIZATION_VERSION_CODE )
      throw new InvalidClassException( 
              "A TextResourceExtension object was stored in a format that is not compatible " +
              "with this version of the PacletManager." );

    // The presence byte is 0 when no alias follows, and 2 when the alias version follows it.
    int aliasTag = in.readByte();
    if ( aliasTag != 0 )
      alias = in.readUTF();
    if ( aliasTag == 2 )
      aliasVersion = in.readUTF();
    super.restore( in );
  }


  public static final String TREXT = "TextResource";
  public static final String TREXT_SHORT = "TR";
  public static final String DEFAULT_TR_ROOT = "TextResources";

  public static final String TREXT_ALIAS = "Alias";
  public static final String TREXT_ALIAS_SHORT = "A";

  private static final int SERIALIZATION_VERSION_CODE = 1;



  protected String alias;
  protected String aliasVersion;
}
