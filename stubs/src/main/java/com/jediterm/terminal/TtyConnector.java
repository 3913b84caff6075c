// Stand-in for JediTerm's TtyConnector (called members only).
package com.jediterm.terminal;

public interface TtyConnector {
    void close();
}
