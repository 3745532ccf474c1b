/*
 * Part of the stand-in for the maker's expression library (see com.fenvetra.mexpr.MExpr):
 * a filter the parser calls for each bracket form h[...]. startNode gets the head when the
 * brackets open; endNode gets the finished node (inner ones first) and returns what replaces it.
 */
package com.fenvetra.mexpr.visitors;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;

public interface MExprFilter {
    void startNode(MExpr expr);
    MExpr endNode(MNormal expr);
}
