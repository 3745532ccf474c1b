package com.fenvetra.paclet;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.visitors.MExprFilter;
import com.fenvetra.paclet.impl.PacletInfo;
import com.fenvetra.paclet.impl.PacletInfoVisitor;

import java.util.ArrayList;

/**
 * Custom filter for reading PacletInfo.m files.
 */
class PacletInfoFilter implements MExprFilter {
    
    // The filter collects the PacletInfo data here
    public ArrayList pacletInfos = new ArrayList(1000);
    
    // Here's where any exceptions are stored
    public Exception exc;
   
    // For messages about location, etc.
    private String location = null;
    
    // constructor
    public PacletInfoFilter(String location) {
        // The location names the file or URL in error messages and is passed on to each
        // PacletInfoVisitor.
        this.location = location;
    }

    
    /**
     * Called at the start of a normal subexpression. Nothing is done here.
     */
    public void startNode(MExpr expr) {
    }

    
    /**
     * The important method in this class, called back at the end of 
     * a normal subexpression. In this implementation, we do 
     * all the work here and then return the empty expression so that the 
     * main parser never sees the PacletInfo expressions.
     */    
    public MExpr endNode(MNormal expr) {
       
        // The head is compared as plain text, so only exact, case-sensitive names are recognized.
        String head = expr.head().toString();
        
        // Run the PacletInfoVisitor on each Paclet expression, appending the
        // results to the pacletInfos list.
        if (head.equals("Paclet")) {
            // A fresh visitor is used for each Paclet node, so results from earlier nodes are
            // never repeated.
            PacletInfoVisitor visitor = new PacletInfoVisitor(location);
            try {
                expr.accept(visitor);
                // A later error overwrites an earlier one. Results are still collected, but the
                // caller discards them whenever exc is set.
                if (visitor.exc != null) exc = visitor.exc;
                PacletInfo[] pis = visitor.pacletInfos;
                for (int i=0; i<pis.length; i++) {
                    pacletInfos.add(pis[i]);
                }
            } 
            catch (Exception e) { exc = e; }
        }
        
        // PacletGroup and PacletSite expressions wrap Paclet expressions,
        // which have already been handled as their own nodes, so they are
        // accepted without error.
        else if (head.equals("PacletGroup") || head.equals("PacletSite")) {
        } else {
            // Parsing continues after a bad head; the error only surfaces when the caller checks
            // exc after generate.
            exc = new PacletInfoException(PacletInfoException.BAD_HEAD, location);
        }
        
        // return an empty expression, so that the standard parser never sees
        // the results of the PacletInfo.m file.
        return MExpr.ENULLexpr;
        
    }
    

}
