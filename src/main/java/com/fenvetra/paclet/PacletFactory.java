package com.fenvetra.paclet;

import com.fenvetra.mexprparser.MExprParser;
import com.fenvetra.paclet.client.FileUtils;
import com.fenvetra.paclet.impl.Paclet;
import com.fenvetra.paclet.impl.PacletInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class that provides methods for creating IPaclet instances.
 */
public class PacletFactory {
   
   
/**
 * Creates instances of IPaclet from the given paclet file. This method accepts the path
 * name for a .paclet file or a directory containing the contents of an
 * extracted .paclet file. If there are multiple paclets in a site then the resulting
 * array of IPaclet instances will contain more than one element.
 *
 * @param pacletFileOrDir The path name for a .paclet file or a directory containing 
 * the contents of an extracted .paclet file.
 * 
 * @return An array of IPaclet instances.
 * 
 * @exception FileNotFoundException if the given file or directory cannot be located.
 * 
 * @exception PacletException if any other error occurs.
 */   
    public static IPaclet[] createPaclets(String pacletFileOrDir) throws FileNotFoundException, PacletException {
        return createPaclets(new File(pacletFileOrDir));
    }
    

/**
 * Creates instances of IPaclet from the given paclet file. This method accepts a 
 * File description for a .paclet file or a directory containing the contents of an
 * extracted .paclet file. If there are multiple paclets in a site then the resulting
 * array of IPaclet instances will contain more than one element.
 *
 * @param pacletFileOrDir The File description for a .paclet file or a directory containing 
 * the contents of an extracted .paclet file.
    * 
 * @return An array of IPaclet instances.
 * 
 * @exception FileNotFoundException if the given file or directory cannot be located.
 * 
 * @exception PacletException if any other error occurs.
 */   
    public static IPaclet[] createPaclets(File pacletFileOrDir) throws FileNotFoundException, PacletException {
        try {
            if (!pacletFileOrDir.exists()) {
                throw new FileNotFoundException("Paclet file or directory does not exist: "+pacletFileOrDir.getAbsolutePath());
            }
            // The extension test is case-sensitive and only applies to regular files, so
            // "x.PACLET" or a directory named "y.paclet" is not treated as packed.
            String path = FileUtils.safeCanonicalPath(pacletFileOrDir);
            boolean isFile    = pacletFileOrDir.isFile();
            boolean isPacked  = isFile && (path.endsWith(".paclet") || path.endsWith(".cdf"));
            IPaclet[] result;
            
            // if .paclet or .cdf file
            if (isPacked) {
                result = new Paclet[1];
                result[0] = new Paclet(pacletFileOrDir);
            }
            
            // else find locations and file names for PacletInfo.m and site location
            else {
                File piFile;
                String location;
                // Any other regular file is parsed as PacletInfo.m or PacletSite.m text, with its
                // parent directory as the location.
                if (isFile) {
                    piFile = pacletFileOrDir;
                    File locationFile = pacletFileOrDir.getParentFile();
                    // A bare relative name such as "PacletInfo.m" has no parent in its path and
                    // ends here with NOT_FOUND.
                    if (locationFile == null) 
                        throw new PacletInfoException(PacletInfoException.NOT_FOUND, pacletFileOrDir.getAbsolutePath());
                    location = FileUtils.safeCanonicalPath(locationFile);
                }
                else {
                    // The PacletInfo.m file must sit directly in the given directory;
                    // subdirectories are not searched.
                    piFile = new File(pacletFileOrDir, "PacletInfo.m");
                    if (!piFile.exists()) throw new PacletInfoException(PacletInfoException.NOT_FOUND, 
                        pacletFileOrDir.getAbsolutePath());
                    location = FileUtils.safeCanonicalPath(pacletFileOrDir);
                }
                IPacletInfo[] pis = createPacletInfos(piFile);
                // Every paclet read from one file shares the same location.
                result = createPaclets(pis, location);
            }
            return result;
        }
        
        catch (PacletException e) { throw e; }
        
        catch (FileNotFoundException e) { throw e; }
        
        catch (Exception ee) {
        	throw new PacletException("Error creating paclets from location "+pacletFileOrDir.getAbsolutePath(),ee);
        }
    }

    
    
/**
 * Creates instances of IPaclet from the given PacletInfo.m or PacletSite.m file.
 *
 * @param pacletInfoOrSite The reader containing the PacletInfo.m or PacletSite.m file.
 * @param location The file path or URL for the location of the paclet(s).
 * 
 * @return An array of IPaclet instances.
 * 
 * @exception PacletInfoException if the PacletInfo data is malformed.
 * 
 * @exception IOException if an I/O error occurs while reading the PacletInfo data.
 */   
    public static IPaclet[] createPaclets(Reader pacletInfoOrSite, String location) throws PacletInfoException, IOException {
        IPacletInfo[] pis = createPacletInfos(pacletInfoOrSite, location);
        IPaclet[] result = createPaclets(pis, location);
        return result;
    }
    
    
    public static IPaclet[] createPaclets(IPacletInfo[] pis, String location) {
        // The runtime type is Paclet[], so storing any other IPaclet implementation here would
        // throw ArrayStoreException. An empty pis gives an empty array.
        IPaclet[] result = new Paclet[pis.length];
        for (int i=0; i<result.length; i++) {
            result[i] = new Paclet(pis[i], location);
        }
        return result;
    }

    public static IPaclet createPaclet(IPacletInfo pi, String location) {
        return new Paclet(pi, location);
    }



/**
 * Creates PacletInfo instances from the given PacletInfo.m or PacletSite.m file.
 *
 * @param pacletInfoFile The path name for the PacletInfo.m or PacletSite.m file.
 * 
 * @return An array of IPacletInfo instances.
 * 
 * @exception PacletInfoException if the PacletInfo data is malformed.
 * 
 * @exception IOException if an I/O error occurs while reading the PacletInfo data.
 */   
    public static IPacletInfo[] createPacletInfos(String pacletInfoFile) throws PacletInfoException, IOException {
        return createPacletInfos(new File(pacletInfoFile));
    }

    

/**
 * Creates PacletInfo instances from the given PacletInfo.m or PacletSite.m file.
 *
 * @param pacletInfoFile The File description for the PacletInfo.m or PacletSite.m file.
 * 
 * @return An array of IPacletInfo instances.
 * 
 * @exception PacletInfoException if the PacletInfo data is malformed.
 * 
 * @exception IOException if an I/O error occurs while reading the PacletInfo data.
 */   
    public static IPacletInfo[] createPacletInfos(File pacletInfoFile) throws PacletInfoException, IOException {
        // The file is always decoded as UTF-8, whatever the platform default, and the reader is
        // closed even when parsing throws.
        Reader pacletInfoReader = new BufferedReader(new InputStreamReader(new FileInputStream(pacletInfoFile), "UTF-8"));
        try {
            // The absolute path becomes the location used in every error message and in each
            // PacletInfo.
            IPacletInfo[] result = createPacletInfos(pacletInfoReader, pacletInfoFile.getAbsolutePath());
            return result;
        } 
        finally { pacletInfoReader.close(); }
    }
    
    /**
     * Zero-length array used only to give toArray its runtime element type.
     */
    private static final PacletInfo[] PACLETINFO_ARRAY_TYPE = new PacletInfo[0];
    
    
/**
 * Creates PacletInfo instances from the given PacletInfo.m or PacletSite.m file.
 *
 * @param pacletInfoReader The reader providing access to the PacletInfo.m or PacletSite.m file.
 * @param filePathOrURL The file path or URL for the PacletInfo.m or PacletSite.m file.
 * 
 * @return An array of IPacletInfo instances.
 * 
 * @exception PacletInfoException if the PacletInfo data is malformed.
 * 
 * @exception IOException if an I/O error occurs while reading the PacletInfo data.
 */   
    public static IPacletInfo[] createPacletInfos(Reader pacletInfoReader, String filePathOrURL) throws PacletInfoException, IOException {
        PacletInfoFilter filter = new PacletInfoFilter(filePathOrURL);
        MExprParser p = new MExprParser();
        p.setMExprFilter(filter);
        // Filter problems are not thrown during parsing; they are recorded in filter.exc and
        // checked below.
        p.generate(pacletInfoReader);
        // A syntax error is reported first and hides any error recorded by the filter.
        if (p.isParseError()) {
            throw new PacletInfoException(PacletInfoException.PARSING_ERROR, 
                "Parsing error in PacletInfo.m file "+filePathOrURL+" at character position "+
                p.getCharPosition()+" ("+"line "+p.getLine()+", column "+p.getColumn()+")."
            );
        }
        // Only the last recorded error survives. Anything other than a PacletInfoException is
        // replaced by UNKNOWN_PARSING_ERROR without keeping the cause.
        if (filter.exc != null) {
            if (filter.exc instanceof PacletInfoException) {
                throw (PacletInfoException)filter.exc;
            }
            throw new PacletInfoException(PacletInfoException.UNKNOWN_PARSING_ERROR, filePathOrURL);
        } 

        ArrayList result = filter.pacletInfos;
        
        // Empty input, or wrappers with no Paclet inside, yields no data and is rejected.
        if (result.size() == 0) {
            throw new PacletInfoException (PacletInfoException.NO_PACLET_INFO_DATA, filePathOrURL);
        }
        Iterator iter = result.iterator();
        while (iter.hasNext()) {
            PacletInfo pi = (PacletInfo)iter.next();
            // An exception from validate aborts the whole call, so one bad paclet rejects the
            // entire file.
            pi.validate(); // do a quick sanity check here
        }
        // The array's runtime type is PacletInfo[], matching PACLETINFO_ARRAY_TYPE.
        return (PacletInfo[])result.toArray(PACLETINFO_ARRAY_TYPE);
    }
    
    
    
}
