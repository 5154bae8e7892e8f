/*
 * Filters bytes on their way to another stream, dropping whitespace that follows whitespace,
 * except spaces inside braces. Brace depth and the previous byte persist across calls, so one
 * instance handles one continuous byte sequence.
 */
package com.esri.arcgis.rest.framework.util;

import java.io.IOException;
import java.io.OutputStream;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

/**
 * Drops repeated whitespace from the output, keeping spaces inside braces.
 */
public final class TrimmedResponseStream extends ServletOutputStream 
{
    OutputStream origStream;
    /**
     * Starts as true, so leading whitespace in the output is dropped.
     */
    boolean previousWasSpace = true;
    int numBraces = 0;

    public TrimmedResponseStream(OutputStream stream) {
        origStream = stream;
    }

    @Override
    public void write(int b) throws IOException {
        final int NEWLINE = '\n';
        final int CARRIAGE_RETURN = '\r';
        final int SPACE = ' ';
        final int TAB = '\t';
        boolean currentIsSpace = 
            b == NEWLINE || b == CARRIAGE_RETURN ||
            b == SPACE || b == TAB;
        
        switch(b) {
            case '{': numBraces++; break;
            case '}': numBraces--; break;
        }
    	
        // A byte is written if it is a space inside braces, is not whitespace, or follows
        // non-whitespace. For example, 'a \n  b' becomes 'a b'.
        if(
            (numBraces > 0 && b == SPACE) ||
            !currentIsSpace || 
            !previousWasSpace
        ) {
            origStream.write(b);
            // A kept carriage return is followed by a newline, so a lone CR still ends the line.
            if(b == CARRIAGE_RETURN)
                origStream.write(NEWLINE);
        }
        
        previousWasSpace = currentIsSpace;
    }

    @Override
    public void close() throws IOException {
        origStream.close();
        super.close();
    }

    @Override
    public void flush() throws IOException {
        origStream.flush();
        super.flush();
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void setWriteListener(WriteListener writeListener) {
        throw new UnsupportedOperationException();
    }
}
