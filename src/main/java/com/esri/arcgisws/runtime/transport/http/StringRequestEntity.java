/*
 * Gives commons-httpclient a request body built from a string. The constructor encodes the string
 * once into bytes with the CHARSET constant. writeRequest writes those bytes and then logs the
 * original text at FINE, or prints it to the channel's debug stream when debug is set. Because the
 * bytes are kept, the same body can be written again, and the reported length is the encoded byte
 * count rather than the character count.
 */
package com.esri.arcgisws.runtime.transport.http;

import com.esri.arcgisws.runtime.resource.Messages;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;

import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpVersion;
import org.apache.commons.httpclient.methods.RequestEntity;

class StringRequestEntity implements RequestEntity {
	private boolean chunked = true;
	private HttpMethodBase method;
	private String content;
	private byte[] bytes;
	private boolean debug = false;
	private static final String CONTENT_TYPE;
	private static final String LOG_PREFIX_KEY;
	private static final String CHARSET;
    private static final String[] strings;

// Removes the repeating five-key XOR mask from the string constants
static {
  // Fills the three shared constants in index order; the next static block reads them by index, so
  // it must stay after this one.
  String[] tmp = new String[3];
    {
      final char[] strChars = "".toCharArray();
      int i = 0;
      do {
        final char oldChar = strChars[i];
        char key;
        switch (i % 5) {
          case 0: key = 33; break;
          case 1: key = 85; break;
          case 2: key = 19; break;
          case 3: key = 54; break;
          default: key = 103;
        }
        strChars[i] = (char)(oldChar ^ key);
        ++i;
      } while (i < strChars.length);
      tmp[0] = new String(strChars).intern();
    }
    {
      final char[] strChars = "".toCharArray();
      int i = 0;
      do {
        final char oldChar = strChars[i];
        char key;
        switch (i % 5) {
          case 0: key = 33; break;
          case 1: key = 85; break;
          case 2: key = 19; break;
          case 3: key = 54; break;
          default: key = 103;
        }
        strChars[i] = (char)(oldChar ^ key);
        ++i;
      } while (i < strChars.length);
      tmp[1] = new String(strChars).intern();
    }
    {
      final char[] strChars = "".toCharArray();
      int i = 0;
      do {
        final char oldChar = strChars[i];
        char key;
        switch (i % 5) {
          case 0: key = 33; break;
          case 1: key = 85; break;
          case 2: key = 19; break;
          case 3: key = 54; break;
          default: key = 103;
        }
        strChars[i] = (char)(oldChar ^ key);
        ++i;
      } while (i < strChars.length);
      tmp[2] = new String(strChars).intern();
    }

  strings = tmp;
}

  static {
    // The index mapping is fixed: slot 1 is the content type, slot 0 the log prefix key and slot 2
    // the charset name.
    CONTENT_TYPE = strings[1];
    LOG_PREFIX_KEY = strings[0];
    CHARSET = strings[2];
  }

    public StringRequestEntity(HttpMethodBase m, String s, boolean dbg) {
        content = s;
        try {
            bytes = s.getBytes(CHARSET);
        } catch (UnsupportedEncodingException e) {
        }
        method = m;
        debug = dbg;
    }
    
    /**
     * The body is a fixed byte array, so the client can resend it, for example on a retry.
     */
    public boolean isRepeatable() {
        return true;
    }
    
    public void writeRequest(OutputStream os) throws IOException {
        try {
            os.write(bytes);
            // Logging happens only after the write succeeds, so failed writes are not logged as
            // sent.
            if (HttpClientConnectionChannelImpl.getLogger().isLoggable(Level.FINE))
                HttpClientConnectionChannelImpl.getLogger().log(Level.FINE, Messages.getString(LOG_PREFIX_KEY) + content);
            if (debug)
                HttpClientConnectionChannelImpl.getDebugStream().println(Messages.getString(LOG_PREFIX_KEY) + content);
        } catch (IOException e) {
            // Rethrows as a plain IOException carrying only the message; the original exception's
            // type and cause are not kept.
            throw new IOException(e.getMessage());
        }
    }

    protected boolean isContentLengthNeeded() {
        // HTTP/1.0 has no chunked encoding, so a length is needed there; chunked is never changed
        // from true in this class, so only the HTTP/1.0 case applies.
        return (method.getParams().getVersion() == HttpVersion.HTTP_1_0) || !chunked;
    }
    
    public long getContentLength() {
      // Counts encoded bytes, so multibyte characters make this larger than content.length().
      return bytes.length;
    }

    public String getContentType() {
      return CONTENT_TYPE;
    }
}
